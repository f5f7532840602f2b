/*
 * Builds the SM4_Z2L request from an LMK-encrypted KEK, a fixed algorithm flag, a key type, a key
 * usage and a 32-hex-digit encrypted key. It reads back a 56-character key value and a
 * 32-character check value. The whole request is one concatenated string turned into bytes with
 * getBytes, with no raw binary part. Call init or the setters, then getCommandinByte, then
 * setResponse before using the getters.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class SM4_Z2L extends AbstractHsmCmd {
	
	private String kek = null; // LMK 密文形式的工作密钥加密密钥
	
	// 生成密钥密文的算法标志，3 选择SM4 算法
	private String keyAlg = "03";
			
			
	private String keyType = null; //密钥类型，只接受 HsmCmdConstant.KEK
				
	private String keyUsage = null; // 8位数字，默认8个0
					
	private String encryptedKey = null; // KEK 密文 (16 个字节)
						
	//返回的密钥密文LMK数据，长度为 56 字节。
	
	private String rKeyUnLMK = null;
								
	//返回密钥校验值(KCV)，长度为 32 字节。
	private String rKCV = null;	
	
	
	public SM4_Z2L()
	{
		CMDID = "SM4_Z2L";
	}
	
	/**
	 * Setter results are ignored here too, so any rejected argument leaves its field null and
	 * getCommandinByte returns null.
	 */
	public void init(String head, String kek,	String keyType,String keyUsage,String encryptedKey) {
		setHead(head);
		setKEK(kek);
		setkeyType(keyType);
		setkeyUsage(keyUsage);
		setEncryptedKey(encryptedKey);
		
	}
	
	public boolean setKEK(String kek)
	{
	
		if (kek == null)
			return false;

		if (kek.length() == 56 && kek.matches("\\p{XDigit}*")) {
			this.kek = kek;
			return true;
		} else {
			return false;
		}
		
	}
	
	public boolean setkeyType( String keyType)
	{
		if(keyType == null)
		{
			return false;
		}
		// Only HsmCmdConstant.KEK is accepted, compared case-insensitively, and the caller's own
		// casing is what gets sent.
		if (keyType.compareToIgnoreCase(HsmCmdConstant.KEK)==0) {
			this.keyType = keyType;
			return true;
			
		}
		else
		{
			return false;
		}
		
	}
	
	public boolean setkeyUsage( String keyUsage)
	{
	
		// A null usage selects the default of eight zeros; any other value must be exactly eight
		// decimal digits.
		if(keyUsage==null)
		{
			this.keyUsage="00000000";
			return true;
		}
		
		if(keyUsage.length()==8 && keyUsage.matches("\\p{Digit}{8}+"))
        {
			this.keyUsage=keyUsage;
		}else{
			return false;	
		}
		
		return true;
	}

	
	public boolean setEncryptedKey(String encryptedKey)
	{
		if (encryptedKey == null || encryptedKey.length() == 0) {
			return false;
		}
		// Requires exactly 32 hex digits, which is 16 bytes written in hex.
		if (!encryptedKey.matches("\\p{XDigit}*") || encryptedKey.length() != 32) {
			return false;
		}
		this.encryptedKey = encryptedKey;
		return true;
		
	}
		
	
	@Override
	public byte[] getCommandinByte() {
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rKeyUnLMK = null;
		rKCV = null;
		
		if( header == null
			|| kek == null
			|| keyType == null
			|| keyUsage == null
			|| encryptedKey == null) {
			
			return requestData;
		}

		// The concatenation order is the request layout; keyAlg is always "03", because nothing
		// assigns it.
		String parameters = header+CMDID+kek+keyAlg+keyType+keyUsage+encryptedKey;
		requestData = parameters.getBytes();
		
		return requestData;
	}
	
	@Override
	public void setResponse(byte[] data) {
		setResponseData(data);
		
		returnCode = null;
		rKeyUnLMK = null;
		rKCV = null;
		setCommonHead();
		
		if(!this.isReturnCodeNormal() )
			return ;

		// Reply bytes 68–123 hold the 56-character key and bytes 124–155 the 32-character check
		// value. System.arraycopy throws IndexOutOfBoundsException if the reply ends before byte
		// 156.
		byte[] temp = new byte[56];
		System.arraycopy(responseData, 68, temp, 0, 56);
		
		rKeyUnLMK = Strings.fromByteArray(temp);
		
		temp = new byte[32];
		System.arraycopy(responseData, 68+56, temp, 0, 32);
		
		rKCV = Strings.fromByteArray(temp);
	}
	


	public String getWorkingKey(){
		return this.rKeyUnLMK;
	}
				
												
	public String getKCV(){
		return this.rKCV;
	}
				
	@Override			
	public String toString() {
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("Z2L [");
		sb.append("head=").append(header).append(", ");
		sb.append("ID=").append(CMDID).append(", ");
		sb.append("KEK=").append(kek).append(", ");
		sb.append("keyAlg=").append(keyAlg).append(", ");
		sb.append("keyType=").append(keyType).append(", ");
		sb.append("keyUsage=").append(keyUsage).append(", ");
		sb.append("EncryptedKey=").append(encryptedKey).append(", ");
		sb.append("rHeader=").append(toHex(rHeader)).append(", ");
		sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		sb.append("return code=").append(returnCode).append(", ");
		sb.append("rKeyUnLMK=").append(rKeyUnLMK).append(", ");
		sb.append("rKCV=").append(rKCV).append("] ");
		return sb.toString();	
	}

}
