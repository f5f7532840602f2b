/*
 * Builds an SM2 signing request that includes a certificate and reads back a P7B structure as
 * text. The setters store the key blob, the data and the certificate, each with its length as four
 * uppercase hex characters. getCommandinByte lays out header, command id, key, data length and
 * data, then the certificate length and certificate, and returns null if the total exceeds 8192
 * bytes. setResponse keeps the P7B only when the reply length matches its declared length exactly.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * 使用指定的SM2私钥及证书对数据进行签名，返回P7B结构
 */
public class SM2_DG2 extends AbstractHsmCmd {
	
	// 待签名密钥
	private String sm2PrivKey  = null;
	
	// 待签名数据长度
	private String dataLength = null;
	// 待签名数据
	private byte[] data  = null;
	
	// 待签名证书长度
	private String certLength = null;
    // 待签名证书
	private byte[] cert  = null;
	
	// 返回P7B结构的字节长度
	private Integer rP7BLength = null;
	// 返回P7B结构数据
	private String rP7B = null;	

	/**
     * 构建一个空对象
     */
	public SM2_DG2() {
		// CMDID is written into the request right after the header.
		this.CMDID = "SM2_DG2";
	}

	/**
	 * 构建对象，并初始化命令中的签名私钥、待签名数据、证书等数据要素。
	 * 对给定的字节信息，使用指定的SM2私钥进行计算，最后输出P7B结构的签名结果信息。
	 * 
	 * @param head			由于是密码机命令工作，命令中都带命令头，所以此参数通常无效
	 * @param sm2PrivKey    key blob,键文件加密主密钥加密保护的密钥结构
	 * @param data			原文数据
	 * @param cert     		待签名证书
	 */
	public void init(String  head, String  sm2PrivKey, byte[]  data, byte[]  cert) {
		// The head argument is never used; setter results are ignored, so a rejected input leaves
		// its field null and the build returns null.
		setHead(this.CMDID);
		
		this.setSM2PrivKey(sm2PrivKey);
		this.setData(data);
		this.setCert(cert);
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
	 * 待进行数字签名的数据
	 * @param data 待进行数字签名的数据：明文
	 * @return 如果正确设置“参与数字签名运算的数据”，返回true；否则放回false。
	 */
	public boolean setData(byte[] data){
		if(data == null){
			return false;
		}
		
		// There is no size limit here; an oversized request is caught only by the 8192-byte check
		// when the request is built.
		dataLength = String.format("%1$04X",data.length);
		// 生成数据字节数组
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
		return true; 
	}
	
	/**
	 * 待签名证书
	 * @param cert  待签名证书数据
	 * @return 如果正确设置“待签名证书”，返回true；否则放回false。
	 */
	public boolean setCert(byte[] cert){
		if(cert == null){
			return false;
		}
		
		// The certificate length is written as four uppercase hex characters, like the data
		// length.
		certLength = String.format("%1$04X",cert.length);
        this.cert = new byte[cert.length];
        System.arraycopy(cert, 0, this.cert, 0, cert.length);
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
		
		rP7BLength = null;
		rP7B = null;

		// The certificate is required, since cert and certLength must both be set.
		if ((header == null) || (sm2PrivKey == null) || 
				(dataLength == null) || (data == null) || (certLength == null) || (cert == null)) {
			return null;
		} 
		
		// Unlike the other SM2 commands, there is no mode field; the data length comes straight
		// after the key.
		String cordstr = this.header + this.CMDID 
				+ sm2PrivKey + dataLength;

		// The 4 is the certificate-length field placed between the data and the certificate.
		requestData = new byte[cordstr.length()
					+ data.length + 4 + cert.length];
			
		// 拷贝命令数据
		System.arraycopy(cordstr.getBytes(), 0, requestData, 0, cordstr.length());
		System.arraycopy(data, 0, requestData, 
				(cordstr.length()), data.length);
		System.arraycopy(certLength.getBytes(), 0, requestData, 
				(cordstr.length() + data.length), 4);
		System.arraycopy(cert, 0, requestData, 
				(cordstr.length() + data.length + 4), cert.length);
		
        // The size is checked after the copies, and any request over 8192 bytes is discarded as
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
		rP7BLength = null;
		rP7B = null;
		
		setCommonHead();
		if(!isReturnCodeNormal()){
			return;
		}
		// 获取返回P7B结构的长度
		byte[] rval = new byte[4];
		System.arraycopy(responseData, 68, rval, 0, 4);
		// The P7B length is four hex characters at offset 68.
		rP7BLength = Integer.valueOf(Strings.fromByteArray(rval),16);
		
		// The reply must be exactly 72 plus the declared length; a shorter or longer reply leaves
		// rP7B null.
		if(responseData.length != (68+4+rP7BLength)){
			return ;
		}
		// 获取P7B结构
		rP7B = new String(responseData, 68+4, rP7BLength);
	} 

	/**
	 * 获取“运算结果”
	 * @return 运算结果P7B结构
	 */
	public String getP7B(){
		return rP7B;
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
		buf.append("dataLength=").append(this.dataLength).append(", ");
		// The data is shown as text here rather than as hex.
		buf.append("data=").append(data == null ? null : new String(data)).append(", ");
		buf.append("certLength=").append(this.certLength).append(", ");
		buf.append("cert=").append(toHex(cert)).append(", ");
		buf.append("rHeader=").append(toHex(this.rHeader)).append(", ");
		buf.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
		buf.append("return code=").append(this.returnCode).append(", ");
		buf.append("rP7BLength=").append(this.rP7BLength).append(", ");
		buf.append("rP7B=").append(this.rP7B);
		buf.append("] ");
		return buf.toString();
	}

}
