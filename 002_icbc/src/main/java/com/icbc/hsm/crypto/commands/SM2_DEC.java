/*
 * Builds an SM2 decryption request from a 216-hex-character key blob, an output-format code and up
 * to 7932 data bytes, and reads the plaintext from the reply. Each setter validates its input and
 * returns false without storing anything on rejection. getCommandinByte puts the text prefix
 * (header, command id, key, mode, data length) ahead of the raw data and returns null if any piece
 * is missing or the total exceeds 8192 bytes. setResponse takes a four-hex-character length at
 * offset 68 and copies that many bytes from offset 72.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * 使用指定的SM2私钥对字节信息进行非对称解密计算
 */
public class SM2_DEC extends AbstractHsmCmd {

	// 待解密密钥
	private String sm2PrivKey  = null;
	// 设置解密后数据输出格式
	private String dataMode  = null;
	
	// 待解密数据长度
	private String dataLength = null;
	// 待解密数据
	private byte[] data  = null;
	
	// 返回解密原文数据的字节长度
	private Integer rOutLength;
	// 返回解密数据原文
	private byte[] rOutData = null;

	/**
     * 构建一个空对象
     */
	public SM2_DEC() {
		// CMDID is written into the request right after the header.
		this.CMDID = "SM2_DEC";				
	}

	/**
	 * 构建对象，并初始化命令中的SM2私钥、数据格式、待解密数据等数据要素。
	 * 对给定的字节信息，使用指定的SM2私钥进行计算，最后输出计算后的结果信息。
	 * 
	 * @param head			由于是密码机命令工作，命令中都带命令头，所以此参数通常无效
	 * @param sm2PrivKey    key blob,键文件加密主密钥加密保护的密钥结构
	 * @param hashMode      'C1C3C2',现国标； ‘ASN1’,老国标
	 * @param data			待解密数据，最大长度7932byte
	 */
	public void init(String  head, String  sm2PrivKey, String  hashMode, byte[] data)
	{
		// The head argument is never used. The setter results are ignored, so an invalid input
		// leaves its field null and the build returns null.
		setHead(this.CMDID);
		
		this.setSM2PrivKey(sm2PrivKey);
		// The parameter named hashMode is the output-format code, not a hash choice; it goes to
		// setDataMode.
		this.setDataMode(hashMode);
		this.setData(data);
	}
	
	/**
	 * 待解密使用的SM2私钥
	 * 
	 * @param sm2PrivKey  key blob,键文件加密主密钥加密保护的密钥结构
	 * @return 设置成功返回true；设置不成功返回false
	 */
	public boolean setSM2PrivKey(String sm2PrivKey){
		if(sm2PrivKey == null){
			return false;
		}
		// Exactly 216 characters, each a hex digit of either case; the length test rules out the
		// empty string that the pattern alone would accept.
		if((sm2PrivKey.length() != 216) || (!sm2PrivKey.matches("\\p{XDigit}*"))){
			return false;
		}
		
		this.sm2PrivKey = sm2PrivKey;
		return true;
	}
	
	/**
	 * 设置解密后数据输出格式
	 * 	“C1C3C2"或者"ASN1"
	 * 
	 * @param mode 数据格式
	 * @return 如果正确设置“数据模式”，返回true；否则放回false。
	 */
	public boolean setDataMode(String mode){
		if(mode == null){
			return false;
		}
		// Only the C1C3C2 and ASN1 constants pass, ignoring case.
		if((mode.compareToIgnoreCase(HsmCmdConstant.DATA_MODE_C1C3C2)!=0)
			&&(mode.compareToIgnoreCase(HsmCmdConstant.DATA_MODE_ASN1)!=0)){
			return false;
		}
		
		this.dataMode = mode;
		return true;
	}
	
	/**
	 * 待解密的数据
	 * 最大长度为7932 byte
	 * @param data 待解密的数据
	 * @return 如果正确设置“待解密的数据”，返回true；否则放回false。
	 */
	public boolean setData(byte[] data){
		if(data == null){
			return false;
		}
		// The limit is 7932 bytes, whose length field is "1EFC".
		if(data.length > 7932){
			return false;
		}
		
		// The length is written as four uppercase hex characters; 100 bytes gives "0064".
		dataLength = String.format("%1$04X",data.length);
		// 生成数据字节数组
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
		return true; 
	}

	/**
	 * 获取命令字节报文 
	 * @return	命令报文由header + 命令数据1 + ... + 命令数据n
	 */
	@Override
	public byte[] getCommandinByte(){
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		
		rOutLength = null;
		rOutData = null;

		// If any field is missing, requestData keeps the null set above and that null is returned.
		if ((header != null) && (sm2PrivKey != null) &&
				(dataMode != null) && (dataLength != null) && (data != null)) {
			String cordstr = this.header + this.CMDID + sm2PrivKey + dataMode
					+ dataLength;

			// The raw ciphertext bytes follow the four-character length directly.
			requestData = new byte[cordstr.length() + data.length];

			// A request longer than 8192 bytes returns null instead of being sent.
			if (requestData.length > 8192) {
				// 长度大于8192，返回null
				return null;
			}

			System.arraycopy(cordstr.getBytes(), 0, requestData, 0, cordstr.length());
			System.arraycopy(data, 0, requestData, (cordstr.length()), data.length);
		} 
		
		return requestData;
	}

	/**
	 * 设置命令字节报文的应答
	 */
	@Override
	public void setResponse(byte [] in_put){
		setResponseData(in_put);
		this.returnCode = null;
		rOutLength = null;
		rOutData = null;
		
		setCommonHead();
		if(!isReturnCodeNormal()){
			return;
		}
		byte[] rval = new byte[4];
		// The plaintext length is four hex characters at offset 68; "0010" means 16 bytes, copied
		// from offsets 72 to 87.
		System.arraycopy(responseData, 68, rval, 0, 4);
		rOutLength = Integer.valueOf(Strings.fromByteArray(rval),16);
		rval = new byte[rOutLength];
		System.arraycopy(responseData, 72, rval, 0, rOutLength);
		rOutData = rval;
	} 

	/**
	 * 获取“运算结果”
	 * @return 运算结果数据
	 */
	public byte[] getOutData(){
		// Returns the stored array itself, not a copy, or null if the last response failed.
		return rOutData;
	}

	/**
	 * 查看对象数据
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("DEC [");
		buf.append("head=").append(this.header).append(", ");
		buf.append("ID=").append(this.CMDID).append(", ");
		buf.append("SM2PrivKey=").append(sm2PrivKey).append(", ");
		buf.append("dataMode=").append(this.dataMode).append(", ");
		buf.append("dataLength=").append(this.dataLength).append(", ");
		buf.append("data=").append(toHex(data)).append(", ");
		buf.append("rHeader=").append(toHex(this.rHeader)).append(", ");
		buf.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
		buf.append("return code=").append(this.returnCode).append(", ");
		buf.append("rOutLength=").append(this.rOutLength).append(", ");
		buf.append("rOutData=").append(this.rOutData);
		buf.append("] ");
		return buf.toString();
	}
}
