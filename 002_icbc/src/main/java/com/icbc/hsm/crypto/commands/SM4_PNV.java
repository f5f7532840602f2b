/*
 * Builds a request that checks Base64 password data against a previously stored password form. It
 * uses the same key, IV, data and user ID fields as SM4_PNG, plus the stored value. setSavedPWD
 * picks the form from the stored value's length (28, 96 or 64 characters). getCommandinByte
 * refuses to build the request when that form needs a key that was left empty. The request is
 * three keys as text, then the 16 raw IV bytes, then the data, ID and stored value, each after a
 * four-digit decimal length. Only the common header and return code are read back, so the outcome
 * is carried by the return code alone.
 */
package com.icbc.hsm.crypto.commands;

/**
 * <p>Title: SM4_PNV</p>
 *
 * <p>Description: SM4口令密块验证，密钥自控状态</p>
 */
public class SM4_PNV extends AbstractHsmCmd {
	
	private String pik = null;	//密钥自控状态密钥
	private String despvk = null;	//DES口令加密密钥
	private String sm4pvk = null;	//SM4PWD加密密钥
	private byte[] iv = null;	//128bits，CBC的IV
	private String dataLength = null;	//base64数据长度
	private String data = null;	//BASE64编码的口令数据
	private String idLength = null;	//用户ID长度
	private String id = null;	//用户ID，可以为null
	/**
	 * Four decimal digits: "0028", "0096" or "0064".
	 */
	private String savedPWDLength = null;	//存储口令长度
	private String savedPWD = null;	//口令密文
	
	public SM4_PNV() {
		CMDID = "SM4_PNV";
	}
	
	/**
	 * 初始化SM4口令验证，密钥自控状态
	 * @param head 00~ZZ，密码机的应用端口地址
	 * @param pik 密钥自控状态密钥(注意：是经过主密钥加密的)
	 * @param despvk DES口令加密密钥(注意：是经过主密钥加密的)，可为空
	 * @param sm4pvk SM4PWD加密密钥(注意：是经过主密钥加密的)，可为空
	 * @param iv 128bit，CBC的IV
	 * @param data BASE64编码的口令数据
	 * @param id 用户ID（可为空）
	 * @param savedPWD 存储的口令密文，长度28(SHA1PWD)、96(3DESPWD)或64(SM4PWD)
	 */
	public void init(String head, String pik, String despvk, String sm4pvk, byte[] iv, String data, String id, String savedPWD) {
		setHead(head);
		setPik(pik);
		setDESPvk(despvk);
		setSM4Pvk(sm4pvk);
		setIV(iv);
		setData(data);
		setID(id);
		setSavedPWD(savedPWD);
	}

	public boolean setPik(String pik) {
		if(pik == null) return false;
		if(!checkKeyFormat(1, pik)) return false;
		this.pik = pik;
		return true;
	}
	
	/**
	 * An empty key becomes HsmCmdConstant.EMPTYDESKEY. getCommandinByte rejects this placeholder
	 * when the stored value is 96 characters long.
	 */
	public boolean setDESPvk(String despvk) {
		if(despvk == null || despvk.length() == 0) {
			this.despvk = HsmCmdConstant.EMPTYDESKEY;
			return true;
		}
		if(!checkKeyFormat(2, despvk)) return false;
		this.despvk = despvk;
		return true;
	}
	
	/**
	 * An empty key becomes HsmCmdConstant.EMPTYSM4KEY. getCommandinByte rejects this placeholder
	 * when the stored value is 64 characters long.
	 */
	public boolean setSM4Pvk(String sm4pvk) {
		if(sm4pvk == null || sm4pvk.length() == 0) {
			this.sm4pvk = HsmCmdConstant.EMPTYSM4KEY;
			return true;
		}
		if(!checkKeyFormat(1, sm4pvk)) return false;
		this.sm4pvk = sm4pvk;
		return true;
	}
	
	public boolean setIV(byte[] iv) {
		// Only a 16-byte array is accepted; it is copied into a fresh array.
		if(iv.length != 16) return false;
		this.iv = new byte[16];
		System.arraycopy(iv, 0, this.iv, 0, iv.length);
		return true;
	}
	
	public boolean setData(String data) {
		if(data == null || data.length() % 4 != 0) return false;
		// Base64 check as in SM4_PNG. For example, a 44-character value gives dataLength "0044".
		if(data.length() % 4 != 0 || !data.matches("[\\p{Alnum}+/]+[=]{0,2}")) return false;
		this.dataLength = String.format("%1$04d", data.length());
		this.data = data;
		return true;
	}
	
	public boolean setID(String id) {
		// Null or empty sends "0000" and no ID text. A non-empty ID must be letters and digits
		// only.
		if(id == null || id.length() == 0) {
			this.idLength = "0000";
			this.id = null;
		} else {
			if(!id.matches("\\p{Alnum}*")) return false;
			this.idLength = String.format("%1$04d", id.length());
			this.id = id;
		}
		return true;
	}
	
	public boolean setSavedPWD(String savedPWD) {
		// The length selects the form. Values of 28 and 64 characters must also pass the Base64
		// check, while a 96-character value is stored without a content check. Any other length
		// returns false and leaves the previous value.
		if(savedPWD == null || savedPWD.length() == 0) return false;
		if(savedPWD.length() == 28) {
			//SHA1PWD
			if(savedPWD.length() % 4 != 0 || 
					!savedPWD.matches("[\\p{Alnum}+/]+[=]{0,2}")) return false;
			this.savedPWDLength = String.format("%1$04d", savedPWD.length());
			this.savedPWD = savedPWD;
		} else if(savedPWD.length() == 96) {
			//3DESPWD
			this.savedPWDLength = String.format("%1$04d", savedPWD.length());
			this.savedPWD = savedPWD;
		} else if(savedPWD.length() == 64) {
			//SM4PWD
			if(savedPWD.length() % 4 != 0 || 
					!savedPWD.matches("[\\p{Alnum}+/]+[=]{0,2}")) return false;
			this.savedPWDLength = String.format("%1$04d", savedPWD.length());
			this.savedPWD = savedPWD;
		} else {
			return false;
		}
		return true;
	}

	@Override
	public byte[] getCommandinByte() {
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		if(header == null) return requestData;
		if(pik == null) return requestData;
		if(despvk == null) return requestData;
		if(sm4pvk == null) return requestData;
		if(iv == null) return requestData;
		if(dataLength == null) return requestData;
		if(data == null) return requestData;
		if(idLength == null) return requestData;
		if(savedPWDLength == null) return requestData;
		if(savedPWD == null) return requestData;
		// A 96-character stored value needs a real DES key, and a 64-character one needs a real
		// SM4 key; with the placeholder this returns null. A 28-character value needs neither key.
		if(savedPWD.length() == 96 && despvk.equalsIgnoreCase(HsmCmdConstant.EMPTYDESKEY)) return null;
		if(savedPWD.length() == 64 && sm4pvk.equalsIgnoreCase(HsmCmdConstant.EMPTYSM4KEY)) return null;
		String headStr = header + CMDID + pik + despvk + sm4pvk;
		// an empty user ID is sent as length "0000" with no ID bytes
		String tailStr = dataLength + data + idLength + (id == null ? "" : id) + savedPWDLength + savedPWD;
		requestData = new byte[headStr.length() + iv.length + tailStr.length()];
		// The size is checked after allocation, so an oversized request yields null.
		if(requestData.length > 8192) return null;	//超过MAX_LENGTH返回null
		System.arraycopy(headStr.getBytes(), 0, requestData, 0, headStr.length());
		System.arraycopy(iv, 0, requestData, headStr.length(), iv.length);
		System.arraycopy(tailStr.getBytes(), 0, requestData, headStr.length() + iv.length, tailStr.length());
		return requestData;
	}


	@Override
	public void setResponse(byte[] responseData) {
		setResponseData(responseData);
		// Only the common header and return code are parsed for this command.
		returnCode = null;
		setCommonHead();
		return;
	}

	@Override
	public String toString() {
		StringBuffer strBff = new StringBuffer();
		strBff.append("PNV [");
		strBff.append("head=").append(header).append(", ");
		strBff.append("ID=").append(CMDID).append(", ");
		strBff.append("pik=").append(pik).append(", ");
		strBff.append("despvk=").append(despvk).append(", ");
		strBff.append("sm4pvk=").append(sm4pvk).append(", ");
		strBff.append("iv=").append(toHex(iv)).append(", ");
		strBff.append("dataLength=").append(dataLength).append(", ");
		strBff.append("data=").append(data).append(", ");
		strBff.append("idLength=").append(idLength).append(", ");
		strBff.append("id=").append(id).append(", ");
		strBff.append("savedPWDLength=").append(savedPWDLength).append(", ");
		strBff.append("savedPWD=").append(savedPWD).append(", ");
		strBff.append("rCode=").append(returnCode).append("] ");
		return strBff.toString();
	}
}
