/*
 * Builds an SM2 signing request and returns the signature as hex. The setters validate the key
 * blob and hash mode, record an optional ID and up to 7912 data bytes, and store the length of
 * each byte field as four uppercase hex characters. getCommandinByte writes the text prefix
 * (header, command id, key, mode, ID length), then the ID if there is one, then the data length
 * and data, and returns null above 8192 bytes. setResponse reads a four-hex-character length at
 * offset 68 and the signature bytes from offset 72.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * 使用指定的SM2私钥对字节信息进行计算，最后输出计算后的签名信息。
 * 
 */
public class SM2_DSG extends AbstractHsmCmd {

	// 待签名密钥
	private String sm2PrivKey  = null;
	// Hash模式
	private String hashMode    = null;
	
	// ID长度
	private String idLength    = null;
	// ID
	private byte[] id      	   = null;
	
	// 待签名数据长度
	private String dataLength = null;
	// 待签名数据
	private byte[] data  = null;
	
	// 签名返回长度
	private Integer rSignatureLength;
	// 签名返回数据
	private String rSignature = null;

	/**
     * 构建一个空对象
     */
	public SM2_DSG() {
		// CMDID is written into the request right after the header.
		this.CMDID = "SM2_DSG";
	}

	/**
	 * 构建对象，并初始化命令中的签名私钥、HASH模式、ID、待签名数据等数据要素。
	 * 对给定的字节信息，使用指定的SM2私钥进行计算，最后输出SM2的签名结果信息。
	 * 
	 * @param head			由于是密码机命令工作，命令中都带命令头，所以此参数通常无效
	 * @param sm2PrivKey    key blob,键文件加密主密钥加密保护的密钥结构
	 * @param hashMode      HASH模式：不做hash、SM3 hash、SM3 with ID
	 * @param id     		ID，可为null
	 * @param data			原文数据，最大长度7912byte
	 */
	public void init(String  head, String  sm2PrivKey, String  hashMode, byte[] id, byte[]  data) {
		// The head argument is never used; setter results are ignored, so a rejected key, mode or
		// data leaves its field null and the build returns null.
		setHead(this.CMDID);
		
		this.setSM2PrivKey(sm2PrivKey);
		this.setHashMode(hashMode);
		this.setID(id);
		this.setData(data);
	}
	
	/**
	 * 签名密钥信息
	 *  
	 * @param sm2PrivKey key blob
	 * @return 设置成功返回true；设置不成功返回false
	 */
	public boolean setSM2PrivKey(String sm2PrivKey){
		if(sm2PrivKey == null){
			return false;
		}
		// Exactly 216 hex characters of either case.
		if((sm2PrivKey.length() != 216) || (!sm2PrivKey.matches("\\p{XDigit}*"))){
			return false;
		}
		
		this.sm2PrivKey = sm2PrivKey;
		return true;
	}
	
	/**
	 * 设置hash模式
	 * 
	 * @param mode 设置hash模式
	 * @return 如果正确设置“hash模式”，返回true；否则放回false。
	 */
	public boolean setHashMode(String mode){
		if(mode == null){
			return false;
		}
		// Only the three constants for no hash, SM3 and SM3 with ID pass, ignoring case.
		if((mode.compareToIgnoreCase(HsmCmdConstant.HASH_NONE)!=0) 
			&&(mode.compareToIgnoreCase(HsmCmdConstant.HASH_SM3)!=0)
			&&(mode.compareToIgnoreCase(HsmCmdConstant.HASH_SM3WITHID)!=0)){
			return false;
		}
		this.hashMode = mode;
		return true;
	}
	
	/**
	 * ID
	 * 
	 * @param id 签名使用的ID，为null时ID长度为0
	 * @return 总是返回true。
	 */
	public boolean setID(byte[] id){
		// A null ID gives the length field "0000" and sends no ID bytes. An empty array also gives
		// "0000" and adds zero bytes, so both produce the same request.
		if(id == null){
			this.id = null;
			idLength = "0000";

			return true;
		}
		this.id = Arrays.copyOfRange(id, 0, id.length);
		// A 16-byte ID gives "0010".
		idLength = String.format("%1$04X", id.length);
		
		return true;
	}
	
	/**
	 * 待进行数字签名的数据
	 * 最大长度为7912 byte
	 * @param data 待进行数字签名的数据：明文
	 * @return 如果正确设置“参与数字签名运算的数据”，返回true；否则放回false。
	 */
	public boolean setData(byte[] data){
		if(data == null){
			return false;
		}
		// The limit is 7912 bytes, whose length field is "1EE8".
		if(data.length > 7912){
			return false;
		}
		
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
		
		rSignatureLength = null;
		rSignature = null;

		// idLength is null only until setID has run once, even with a null ID.
		if ((header == null) || (sm2PrivKey == null) || (hashMode == null) || 
				(idLength == null) || (dataLength == null) || (data == null)) {
			return null;
		} 
		
		String cordstr = this.header + this.CMDID 
				+ sm2PrivKey + hashMode + idLength;

		// The ID bytes sit between the ID-length text and the data-length field; without an ID,
		// the data length follows directly.
		if(id != null)
		{
			requestData = new byte[cordstr.length()
							+ id.length
							+ 4 + data.length];
			System.arraycopy(cordstr.getBytes(), 0, requestData, 0, cordstr.length());
			System.arraycopy(id, 0, requestData, 
					(cordstr.length()), id.length);
			System.arraycopy(dataLength.getBytes(), 0, requestData, 
					(cordstr.length()+ id.length), 4);
			System.arraycopy(data, 0, requestData, 
					(cordstr.length() + id.length + 4), data.length);
		}
		else
		{
			requestData = new byte[cordstr.length()
							+ 4 + data.length];
			System.arraycopy(cordstr.getBytes(), 0, requestData, 0, cordstr.length());
			System.arraycopy(dataLength.getBytes(), 0, requestData, 
					(cordstr.length()), 4);
			System.arraycopy(data, 0, requestData, 
					(cordstr.length() + 4), data.length);
		}
		
        // The size is checked after the copies, and any request over 8192 bytes is replaced by
        // null.
        if(requestData.length > 8192){
            // 长度大于8192，返回null
        	requestData = null;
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
		
		rSignatureLength = null;
		rSignature = null;
		
		setCommonHead();
		if(!isReturnCodeNormal()){
			return;
		}
		// 获取返回签名的长度
		byte[] rval = new byte[4];
		System.arraycopy(responseData, 68, rval, 0, 4);
		// The signature length is four hex characters at offset 68; "0040" means 64 bytes, copied
		// from offsets 72 to 135.
		rSignatureLength = Integer.valueOf(Strings.fromByteArray(rval),16);
		// 获取签名
		rval = new byte[rSignatureLength];
		System.arraycopy(responseData, 72, rval, 0, rSignatureLength);
		// The signature is stored as hex, twice as many characters as bytes.
		rSignature = toHex(rval);
	} 

	/**
	 * 获取“运算结果”
	 * @return 运算结果数据
	 */
	public String getSignature(){
		// Null until a successful setResponse.
		return rSignature;
	}

	/**
	 * 查看对象数据
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("DSG [");
		buf.append("head=").append(this.header).append(", ");
		buf.append("ID=").append(this.CMDID).append(", ");
		buf.append("SM2PrivKey=").append(sm2PrivKey).append(", ");
		buf.append("hashMode=").append(this.hashMode).append(", ");
		buf.append("IDlength=").append(this.idLength).append(", ");
		buf.append("ID=").append(toHex(id)).append(", ");
		buf.append("dataLength=").append(this.dataLength).append(", ");
		buf.append("data=").append(toHex(data)).append(", ");
		buf.append("rHeader=").append(toHex(this.rHeader)).append(", ");
		buf.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
		buf.append("return code=").append(this.returnCode).append(", ");
		buf.append("rSignatureLength=").append(this.rSignatureLength).append(", ");
		buf.append("rSignature=").append(this.rSignature);
		buf.append("] ");
		return buf.toString();
	}
	
}
