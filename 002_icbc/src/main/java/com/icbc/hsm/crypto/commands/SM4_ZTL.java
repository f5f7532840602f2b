/*
 * Builds and parses one hardware-security-module command. The request carries a ZMK, the fixed
 * algorithm code "03", a key type, an eight-digit usage and a 32-hex encrypted key. The reply
 * yields a key and a check value. Callers fill the fields through init or the setters and call
 * getCommandinByte to get the request bytes. They then pass the reply to setResponse before
 * reading getWorkingKey and getKCV. A setter that rejects its input returns false and keeps the
 * field's earlier value, which is null on a new object, so getCommandinByte then returns null.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class SM4_ZTL extends AbstractHsmCmd {
	//请求报文
	private String kek=null;    			//ZMK
	private String keyAlg="03";  			//密钥算法 03为SM4
	private String keyType=null;    		//密钥种类
	private String keyUsage=null;			//密钥用途 8位数字字符
	private String encryptedKey=null;			//待转换的加密密钥
	/**
	 * Output fields, filled by setResponse and cleared again by both getCommandinByte and
	 * setResponse.
	 */
	private String rKeyUnLMK;           //密钥LMK保护
	private String rKCV;                //校验值
	public SM4_ZTL() {
		super();
		this.CMDID = "SM4_ZTL";
	}
	/**
	 * 初始化命令接口参数
	 * @param head 报文头
	 * @param kek 密钥加密密钥zmk
	 * @param keyType 密钥种类
	 * @param keyUsage 密钥用途
	 * @param encryptedKey 加密密钥
	 */
	public void init(String head, String kek,
			         String keyType, String keyUsage, String encryptedKey) {
		// The setters' boolean results are ignored here, so a rejected argument only shows up
		// later as a null from getCommandinByte.
		setHead(head);
		setKEK(kek);
		setkeyType(keyType);
		setkeyUsage(keyUsage);
		setEncryptedKey(encryptedKey);
	}

	/**
	 * 设置密钥加密密钥ZMK
	 *@param kek 密钥Hex编码
	 *@return boolean 成功时返回true,密钥不合法时返回false.
	 */
	public boolean setKEK(String kek){
		// Only exactly 56 hex digits are accepted; null, shorter, longer or non-hex input returns
		// false and leaves the current ZMK untouched.
		if (kek == null ) return false;
		//长度不为56位或不为hex时退出

		if ((kek.length()!=56) || (!kek.matches("\\p{XDigit}*"))) return false;
		this.kek=kek;
		return true;
	}
	/**
	 * 设置密钥类别
	 * @param keyType 密钥种类 kgk pik mak dek
	 * @return boolean
	 */
	public boolean setkeyType (String keyType){
		if (keyType == null) return false;
		// The comparison ignores case, so the stored value keeps the caller's casing and goes into
		// the request exactly as given.
		if(
			(keyType.compareToIgnoreCase(HsmCmdConstant.KGK)) != 0 &&
			(keyType.compareToIgnoreCase(HsmCmdConstant.PIK)) != 0&&
			(keyType.compareToIgnoreCase(HsmCmdConstant.MAK)) != 0&&
			(keyType.compareToIgnoreCase(HsmCmdConstant.DEK)) != 0)
			return false;
		this.keyType=keyType;
		return true;
	}
	/**
	 * 设置密钥用途
	 * @param keyUsage 8位数字字符,为null时取00000000
	 * @return boolean
	 */
	public boolean setkeyUsage (String keyUsage){
		// Null is not an error here: it selects the all-zero usage, so this setter never leaves
		// keyUsage null.
		if (keyUsage == null){
			this.keyUsage = "00000000";
			return true;
		}
		// The length test and the digit pattern together admit exactly eight decimal digits, e.g.
		// "12345678" passes and "1234567A" fails.
		if ((keyUsage.length() != 8) || !keyUsage.matches("\\p{Digit}{8}+"))
			return false;
		else{
			this.keyUsage = keyUsage;
		}
		return true;
	}
	/**
	 * 设置待保护的密钥
	 * @param encryptedKey 待保护的密钥32位Hex编码
	 * @return boolean
	 */
	public boolean setEncryptedKey(String encryptedKey){
		if (encryptedKey == null  || encryptedKey.length() == 0 )
            return false;

		// Requires exactly 32 hex digits; uppercase and lowercase are both accepted.
		if (!encryptedKey.matches("\\p{XDigit}*") || encryptedKey.length() != 32)
			return false;

		this.encryptedKey = encryptedKey;
		return true;
	}

    /**
     * 获得加密机命令组装后的完整的请求报文
     *
     * @return 加密机命令完整的请求报文
     */
    @Override
    public byte[] getCommandinByte() {
    	// Clears the results of any earlier exchange, so old key and check values cannot be read
    	// after a new request is built.
    	requestData = null;
    	rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rKeyUnLMK=null;
        rKCV = null;
    	if( header != null &&
    		kek != null &&
    		keyType != null&&
    		keyUsage!=null&&
    		encryptedKey!=null){
    		// Fields are joined with no separators, so their fixed lengths are what let the
    		// receiver split them apart.
    		requestData = (header + CMDID
    					    + kek
    					    + keyAlg
    					    + keyType
    					    + keyUsage
    					    + encryptedKey)
    					  .getBytes();
    	}
    	return requestData;
    }

    /**
     * 解析加密机返回的报文
     * 同时进行返回码的正确和错误解析
     * @param rspBytes 加密机返回报文
     */
    @Override
    public void setResponse(byte[] rspBytes){
    	setResponseData(rspBytes);

    	// 返回码中间变量清零
        returnCode = null;
        rKeyUnLMK=null;
        rKCV = null;

		setCommonHead();
        // 不符合正常且预期的返回码格式
        if (!isReturnCodeNormal()) { return; }

        // 获得LMK保护下的密钥
        byte[] keybyte = new byte[56];
        // The key is read as 56 bytes from offset 68 and the check value as the next 32 bytes from
        // offset 124, so a normal reply must hold at least 156 bytes or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(responseData, 68, keybyte, 0, 56);
        rKeyUnLMK= Strings.fromByteArray(keybyte);
        // 获得校验值
        byte[] KCV = new byte[32];
        System.arraycopy(responseData, 68+56, KCV, 0, 32);
        rKCV = Strings.fromByteArray(KCV);

    }

    /**
     *  获得加密机返回密钥转保护后的密钥
     */
    public String getWorkingKey() {
        // Null until a reply with a normal return code has been parsed.
        return rKeyUnLMK;
    }
    /**
     * 获得KCV
     */
    public String getKCV() {
		return rKCV;
	}
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ZTL [");
        sb.append("head=");
        sb.append(header).append(", ");
        sb.append("ID=");
        sb.append(CMDID).append(", ");
        sb.append("KEK=");
        sb.append(kek).append(", ");
        sb.append("keyAlg=");
        sb.append(keyAlg).append(", ");
        sb.append("keyType=");
        sb.append(keyType).append(", ");
        sb.append("keyUsage=");
        sb.append(keyUsage).append(", ");
        sb.append("EncryptedKey=");
        sb.append(encryptedKey).append(", ");
        sb.append("rHeader=");
        sb.append(toHex(rHeader)).append(", ");
        sb.append("rBackMsg=");
        sb.append(toHex(rBackMsg)).append(", ");
        sb.append("return code=");
        sb.append(returnCode).append(", ");
        sb.append("rKeyUnLMK=");
        sb.append(rKeyUnLMK).append(", ");
        sb.append("rKCV=");
        sb.append(rKCV).append("] ");
        return sb.toString();
    }
}
