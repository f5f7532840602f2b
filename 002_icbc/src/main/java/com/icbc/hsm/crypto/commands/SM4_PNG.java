/*
 * Builds a password protection request that sends Base64 password data under a session key and
 * asks for three stored forms of it, then parses those forms from the reply. The setters validate
 * and store fields. Empty optional keys are replaced by constants, and an empty user ID becomes
 * the length "0000". init calls the setters but ignores their results. getCommandinByte lays out
 * the header, command id and three keys as text, then the 16 raw IV bytes, then data length, data,
 * ID length and ID. setResponse fills the three results only for a 256-byte reply with a normal
 * return code, and the getters return them unchanged.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * <p>Title: SM4_PNG</p>
 *
 * <p>Description: SM4口令生成三重保护，密钥自控状态</p>
 */
public class SM4_PNG extends AbstractHsmCmd {
	
	private String pik = null;	//密钥自控状态密钥
	private String despvk = null;	//DES口令加密密钥
	private String sm4pvk = null;	//SM4PWD加密密钥
	private byte[] iv = null;	//128bits，CBC的IV
	private String dataLength = null;	//base64数据长度
	private String data = null;	//BASE64编码的口令数据
	private String idLength = null;	//用户ID长度
	private String id = null;	//用户ID，可以为null
	
	/**
	 * Reply field of 28 characters, the same length that SM4_PNV accepts for one of its stored
	 * forms.
	 */
	private String rSavedpwdSHA1 = null;
	private String rSavedpwd3DESSHA1 = null;	//3DES保护的口令密文
	/**
	 * Reply field of 64 characters, matching the 64-character stored form that SM4_PNV accepts.
	 */
	private String rSavedpwdSM4 = null;
	
	public SM4_PNG() {
		CMDID = "SM4_PNG";
	}
	
	/**
	 * 初始化SM4口令生成三重保护，密钥自控状态
	 * @param head 00~ZZ，密码机的应用端口地址
	 * @param pik 密钥自控状态密钥(注意：是经过主密钥加密的)
	 * @param despvk DES口令加密密钥(注意：是经过主密钥加密的)，可为空
	 * @param sm4pvk SM4PWD加密密钥(注意：是经过主密钥加密的)，可为空
	 * @param iv 128bit，CBC的IV
	 * @param data BASE64编码的口令数据
	 * @param id 用户ID（可为空）
	 */
	public void init(String head, String pik, String despvk, String sm4pvk, byte[] iv, String data, String id) {
		setHead(head);
		setPik(pik);
		setDESPvk(despvk);
		setSM4Pvk(sm4pvk);
		setIV(iv);
		setData(data);
		setID(id);
	}

	public boolean setPik(String pik) {
		if(pik == null) return false;
		if(!checkKeyFormat(1, pik)) return false;
		this.pik = pik;
		return true;
	}
	
	public boolean setDESPvk(String despvk) {
		// An absent DES key is sent as HsmCmdConstant.EMPTYDESKEY, so the request always carries a
		// value in this position.
		if(despvk == null || despvk.length() == 0) {
			this.despvk = HsmCmdConstant.EMPTYDESKEY;
			return true;
		}
		if(!checkKeyFormat(2, despvk)) return false;
		this.despvk = despvk;
		return true;
	}
	
	public boolean setSM4Pvk(String sm4pvk) {
		// An absent SM4 key is likewise sent as HsmCmdConstant.EMPTYSM4KEY.
		if(sm4pvk == null || sm4pvk.length() == 0) {
			this.sm4pvk = HsmCmdConstant.EMPTYSM4KEY;
			return true;
		}
		if(!checkKeyFormat(1, sm4pvk)) return false;
		this.sm4pvk = sm4pvk;
		return true;
	}
	
	public boolean setIV(byte[] iv) {
		// Only a 16-byte array is accepted, and it is copied.
		if(iv.length != 16) return false;
		this.iv = new byte[16];
		System.arraycopy(iv, 0, this.iv, 0, iv.length);
		return true;
	}
	
	public boolean setData(String data) {
		// Base64 check as in SM4_PCK. For example, "QUJD" is accepted and gives dataLength "0004".
		if(data == null || data.length() % 4 != 0) return false;
		if(data.length() % 4 != 0 || !data.matches("[\\p{Alnum}+/]+[=]{0,2}")) return false;
		this.dataLength = String.format("%1$04d", data.length());
		this.data = data;
		return true;
	}
	
	public boolean setID(String id) {
		// An ID may contain only letters and digits. Null or empty sends "0000" with no ID text,
		// while a rejected ID keeps the previous values.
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
		String headStr = header + CMDID + pik + despvk + sm4pvk;
		// an empty user ID is sent as length "0000" with no ID bytes
		String tailStr = dataLength + data + idLength + (id == null ? "" : id);
		// The raw IV bytes sit between the two text parts, so the parts are copied into one
		// buffer.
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
		returnCode = null;
		// Results are cleared first, so a rejected or malformed reply leaves all three getters
		// returning null.
		rSavedpwdSHA1 = null;
		rSavedpwd3DESSHA1 = null;
		rSavedpwdSM4 = null;
		setCommonHead();
		if(!isReturnCodeNormal()) return;
		// Only a 256-byte reply is parsed: 68 + 28 + 96 + 64 = 256, so the three fields end
		// exactly at the end of the reply.
		if(this.responseData.length != 256) return;
		byte[] tmp;
		tmp = new byte[28];
		// Offsets 68 to 96, 96 to 192 and 192 to 256 follow one another with no gap.
		System.arraycopy(this.responseData, 68, tmp, 0, 28);
		rSavedpwdSHA1 = Strings.fromByteArray(tmp);
		tmp = new byte[96];
		System.arraycopy(this.responseData, 96, tmp, 0, 96);
		rSavedpwd3DESSHA1 = Strings.fromByteArray(tmp);
		tmp = new byte[64];
		System.arraycopy(this.responseData, 192, tmp, 0, 64);
		rSavedpwdSM4 = Strings.fromByteArray(tmp);
		return;
	}
	
	public String getSM4PWD() {
		return rSavedpwdSM4;
	}
	
	public String getTDESPWD() {
		return rSavedpwd3DESSHA1;
	}
	
	public String getSHA1PWD() {
		return rSavedpwdSHA1;
	}


	@Override
	public String toString() {
		StringBuffer strBff = new StringBuffer();
		strBff.append("PNG [");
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
		strBff.append("rSavedpwdSHA1=").append(rSavedpwdSHA1).append(", ");
		strBff.append("rSavedpwd3DESSHA1=").append(rSavedpwd3DESSHA1).append(", ");
		strBff.append("rSavedpwdSM4=").append(rSavedpwdSM4).append(", ");
		strBff.append("rCode=").append(returnCode).append("] ");
		return strBff.toString();
	}

}
