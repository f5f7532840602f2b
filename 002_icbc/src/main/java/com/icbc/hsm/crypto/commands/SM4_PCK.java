/*
 * Builds a PIN block check request for the security module and records the reply status. Each
 * setter validates and stores one field. init runs them all but discards their results, so any
 * rejected input stays null or at its default, and getCommandinByte then returns null. The request
 * is the header, command id and key as text, then the 16 raw IV bytes, then the encrypted data,
 * length limits, check flag and optional user tokens as text. The reply is read only for the
 * common header and return code.
 */
package com.icbc.hsm.crypto.commands;

/**
 * <p>Title: SM4_PCK</p>
 *
 * <p>Description: PIN块检查，密钥自控状态</p>
 */
public class SM4_PCK extends AbstractHsmCmd {
	
	private String pik = null;	//密钥自控状态密钥
	private byte[] iv = null;	//128bits，CBC的IV
	/**
	 * Four decimal digits, unlike the hex length that SM4_MZG sends.
	 */
	private String dataLength = null;	//base64数据长度
	private String data = null;	//base64加密数据
	private String minlength = null;	//PIN最小长度
	private String maxlength = null;	//PIN最大长度
	private String checkflag1 = null;	//检查标识("0"或"1")
	/**
	 * "0000" means that no tokens follow in the request.
	 */
	private String checkflag2 = "0000";	//用户检查标识长度
	private String tokens = null;	//用户检查标识
	
	public SM4_PCK() {
		CMDID = "SM4_PCK";
	}
	
	/**
	 * 初始化PIN块检查指令
	 * @param head 00~ZZ，密码机的应用端口地址
	 * @param pik 密钥自控状态密钥(注意：是经过主密钥加密的)
	 * @param iv 128bit，CBC的IV
	 * @param data base64加密数据
	 * @param minlen 输入PIN最小长度(整形)
	 * @param maxlen 输入PIN最大长度(整形)
	 * @param checkflag "0" 或 "1"
	 * @param tokens 用户检查标识，可为空
	 */
	public void init(String head, String pik, byte[] iv, String data, int minlen, int maxlen, String checkflag, String tokens) {
		setHead(head);
		setPik(pik);
		setIV(iv);
		setData(data);
		setMinlen(minlen);
		setMaxlen(maxlen);
		setCheckflag(checkflag);
		setTokens(tokens);
	}
	
	public boolean setPik(String pik) {
		if(pik == null) return false;
		if(!checkKeyFormat(1, pik)) return false;
		this.pik = pik;
		return true;
	}

	public boolean setIV(byte[] iv) {
		// Only a 16-byte array is accepted. It is copied, so the caller may reuse its own array.
		if(iv.length != 16) return false;
		this.iv = new byte[16];
		System.arraycopy(iv, 0, this.iv, 0, iv.length);
		return true;
	}
	
	public boolean setData(String data) {
		// Accepts Base64 text: a length that is a multiple of 4, made of letters, digits, '+' or
		// '/', then up to two '='. For example, a 24-character string gives dataLength "0024".
		if(data == null || data.length() % 4 != 0) return false;
		if(data.length() % 4 != 0 || !data.matches("[\\p{Alnum}+/]+[=]{0,2}")) return false;
		this.dataLength = String.format("%1$04d", data.length());
		this.data = data;
		return true;
	}
	
	public boolean setMinlen(int minlen) {
		// The valid range 0 to 9999 fits in four decimal digits, e.g. 6 becomes "0006". An
		// out-of-range value clears the field, so the request cannot be built.
		if(minlen >= 0 && minlen <= 9999) {
			minlength = String.format("%1$04d", minlen);
			return true;
		} else {
			minlength = null;
			return false;
		}
	}
	
	public boolean setMaxlen(int maxlen) {
		if(maxlen >= 0 && maxlen <= 9999) {
			maxlength = String.format("%1$04d", maxlen);
			return true;
		} else {
			maxlength = null;
			return false;
		}
	}
	
	public boolean setCheckflag(String checkflag) {
		// Stores the flag only when it is "0" or "1"; otherwise the previous value stays.
		if("0".equalsIgnoreCase(checkflag) || "1".equalsIgnoreCase(checkflag)) {
			this.checkflag1 = checkflag;
			return true;
		}
		return false;
	}
	
	public boolean setTokens(String tokens) {
		// Null or empty tokens reset the length to "0000", so nothing is sent. Otherwise only
		// printable ASCII is accepted, and its length goes out in four digits, e.g. "abc" gives
		// "0003".
		if(tokens == null || tokens.length() == 0) {
			this.checkflag2 = "0000";
			this.tokens = null;
		} else {
			if(!tokens.matches("\\p{Print}*")) return false;
			this.checkflag2 = String.format("%1$04d", tokens.length());
			this.tokens = tokens;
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
		if(iv == null) return requestData;
		if(dataLength == null) return requestData;
		if(data == null) return requestData;
		if(minlength == null) return requestData;
		if(maxlength == null) return requestData;
		if(checkflag1 == null) return requestData;
		String headStr = header + CMDID + pik;
		String tailStr = dataLength + data + minlength + maxlength + checkflag1 + checkflag2;
		// Tokens are appended only when a non-zero length was recorded, which keeps the length
		// field and the token text in step.
		if(checkflag2 != null && !"0000".equalsIgnoreCase(checkflag2)) {
			tailStr = tailStr + tokens;
		}
		// The IV is binary, so the request is assembled with array copies into one buffer rather
		// than built as one string.
		requestData = new byte[headStr.length() + iv.length + tailStr.length()];
		if(requestData.length > 8192) return null;	//超过MAX_LENGTH返回null
		System.arraycopy(headStr.getBytes(), 0, requestData, 0, headStr.length());
		System.arraycopy(iv, 0, requestData, headStr.length(), iv.length);
		System.arraycopy(tailStr.getBytes(), 0, requestData, headStr.length() + iv.length, tailStr.length());
		return requestData;
	}

	@Override
	public void setResponse(byte[] responseData) {
		setResponseData(responseData);
		// Only the return code is kept for this command; there is no output value to parse.
		returnCode = null;
		setCommonHead();
		return;
	}

	@Override
	public String toString() {
		StringBuffer strBff = new StringBuffer();
		strBff.append("PCK [");
		strBff.append("head=").append(header).append(", ");
		strBff.append("ID=").append(CMDID).append(", ");
		strBff.append("pik=").append(pik).append(", ");
		strBff.append("iv=").append(toHex(iv)).append(", ");
		strBff.append("dataLength=").append(dataLength).append(", ");
		strBff.append("data=").append(data).append(", ");
		strBff.append("minlength=").append(minlength).append(", ");
		strBff.append("maxlength=").append(maxlength).append(", ");
		strBff.append("checkflag1=").append(checkflag1).append(", ");
		strBff.append("checkflag2=").append(checkflag2).append(", ");
		strBff.append("tokens=").append(tokens).append(", ");
		strBff.append("rCode=").append(returnCode).append("] ");
		return strBff.toString();
	}
}
