package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * Builds the DES_PNG request and parses its three saved-password results. Each field stays null
 * until its setter accepts a value, and getCommandinByte builds nothing while a required field is
 * null.
 */
public class DES_PNG extends AbstractHsmCmd {
	private String pik;
	private String despvk;
	private String sm4pvk;
	private byte[] iv;
	private String dataLength;
	private String data;
	private String idLength;
	private String id;
	private String rSavedpwdSHA1;
	private String rSavedpwd3DESSHA1;
	private String rSavedpwdSM4;
	
	public DES_PNG() 
	{
		pik = null;
		despvk = null;
		sm4pvk = null;
		iv = null;
		dataLength = null;
		data = null;
		idLength = null;
		id = null;
		rSavedpwdSHA1 = null;
		rSavedpwd3DESSHA1 = null;
		rSavedpwdSM4 = null;
		
		CMDID = "DES_PNG";
	}
	
	/**
	 * Initialize input include:
	 * 1. Head (unused, the command ID is set as head).
	 * 2. PIK.
	 * 3. DES PVK (may be null).
	 * 4. SM4 PVK (may be null).
	 * 5. Initial Vector.
	 * 6. Account.
	 * 7. ID (e.g. MobileNO).
	 * 
	 * @param head
	 * @param pik3Des
	 * @param pvk3Des
	 * @param pvkSm4
	 * @param initialVector
	 * @param account
	 * @param id
	 */
	public void init(String head, String pik3Des, String pvk3Des, String pvkSm4, 
			byte[] initialVector, String account, String id)
	{
		// The head argument is ignored and the command ID is used as the header. Setter results
		// are not checked here, so a rejected value leaves its field null and getCommandinByte
		// returns null.
		setHead(head);
		setPik(pik3Des);
		setDESPvk(pvk3Des);
		setSM4Pvk(pvkSm4);
		setIV(initialVector);
		setData(account);
		setID(id);
	}
	
	/**
	 * Set pik to cmd.
	 * Checked with checkKeyFormat(2, pik)
	 * 
	 * @param pik
	 * @return true success.
	 * 		   false failed.
	 */
	public boolean setPik(String pik)
	{
		if(pik == null) {
			return false;
		}

		if(!checkKeyFormat(2, pik)) {
			return false;
		}
		
		this.pik = pik;
		return true;
	}
	
	/**
	 * Set DES PVK to cmd. 
	 * Checked with checkKeyFormat(2, pvk)
	 * 
	 * @param pvkDES
	 * @return true success.
	 * 		   false failed.
	 */
	public boolean setDESPvk(String pvkDES)
	{
		// An absent DES PVK becomes HsmCmdConstant.EMPTYDESKEY. The key field is still filled, and
		// the null check in getCommandinByte passes.
		if((pvkDES == null) || (pvkDES.length() == 0)) {
			this.despvk = HsmCmdConstant.EMPTYDESKEY;
			return true;
		}

		if(!checkKeyFormat(2, pvkDES)) {
			return false;
		}
		
		this.despvk = pvkDES;
		return true;
	}
	
	/**
	 * Set SM4 PVK to cmd. 
	 * Checked with checkKeyFormat(1, pvk)
	 * 
	 * @param pvkSM4
	 * @return true success.
	 * 		   false failed.
	 */
	public boolean setSM4Pvk(String pvkSM4)
	{
		// An absent SM4 PVK becomes HsmCmdConstant.EMPTYSM4KEY, for the same reason as the DES
		// PVK.
		if((pvkSM4 == null) || (pvkSM4.length() == 0)) {
			this.sm4pvk = HsmCmdConstant.EMPTYSM4KEY;
			return true;
		}

		if(!checkKeyFormat(1, pvkSM4)) {
			return false;
		}
		
		this.sm4pvk = pvkSM4;
		return true;
	}
	
	
	/**
	 * Set Initial Vector (8 bytes).
	 * 
	 * @param ivValue
	 * @return true success.
	 * 		   false failed.
	 */
	public boolean setIV(byte[] ivValue)
	{
		if(ivValue.length != 8) {
			return false;
		}
		
		// Keeps its own copy, so later changes to the caller's array do not alter the request.
		iv = new byte[8];
		System.arraycopy(ivValue, 0, iv, 0, ivValue.length);

		return true;
	}
	
	/**
	 * Set data (Base64 format) to cmd.
	 * 
	 * @param data
	 * @return true success.
	 * 		   false failed.
	 */
	public boolean setData(String data)
	{
		if(data == null) {
			return false;
		}

		// Accepts only the Base64 alphabet with at most two trailing '=' and a length divisible by
		// 4. An empty string fails the pattern.
		if(!data.matches("[\\p{Alnum}+/]+[=]{0,2}") || ((data.length() % 4) != 0)) {
			return false;
		}

		// The length is four zero-padded decimal digits, e.g. 24 characters gives "0024".
		dataLength = String.format("%1$04d", data.length());
		this.data = data;
		return true;
	}

	/**
	 * Set customer ID (such as mobile no) to cmd.
	 * 
	 * @param id
	 * @return true success.
	 * 		   false failed.
	 */
	public boolean setID(String id)
	{
		if((id == null) || (id.length() == 0)) {
			this.idLength = "0000";
			this.id = null;
			return true;
		}
		
		if(!id.matches("\\p{Alnum}*")) {
			return false;
		}

		idLength = String.format("%1$04d", id.length());
		this.id = id;
		
		return true;
	}
	
	/**
	 * Get command byte.
	 * 
	 * @return null Invalid cmd.
	 * 		   etc. Byte[] cmd.
	 */
	@Override
	public byte[] getCommandinByte()
	{
		this.requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;

		if((header == null) || (pik == null) || (despvk == null) || (sm4pvk == null) ||
			(iv == null) || (dataLength == null) || (data == null) ||
			(idLength == null)) {
			return this.requestData;
		}
		
		// Request layout is the ASCII header, command ID, PIK, DES PVK and SM4 PVK, then 8 raw IV
		// bytes, then the length-prefixed account and ID (an empty ID is length "0000" alone).
		String h = header + CMDID + pik + despvk + sm4pvk;
		String t = this.dataLength + this.data + this.idLength + (id == null ? "" : id); 

		this.requestData = new byte[h.length() + iv.length + t.length()];
		
		// A request longer than 8192 bytes returns null.
		if(requestData.length > 8192) {
			return null;
		}
		
		System.arraycopy(h.getBytes(), 0, requestData, 0, h.length());
		System.arraycopy(iv, 0, requestData, h.length(), iv.length);
		System.arraycopy(t.getBytes(), 0, requestData, h.length() + iv.length, t.length());
		
		return this.requestData;
	}
	
	@Override
	public void setResponse(byte[] rData) {
		setResponseData(rData);
		// Results are cleared first, so an error code or a wrong-sized response leaves all three
		// getters returning null.
		returnCode = null;
		rSavedpwdSHA1 = null;
		rSavedpwd3DESSHA1 = null;
		rSavedpwdSM4 = null;
		
		setCommonHead();
		if(!this.isReturnCodeNormal()) {
			return;
		}

		// Only a response of exactly 256 bytes is parsed: 68 leading bytes, then results of 28, 96
		// and 64 bytes.
		if(responseData.length != (28 + 68 + 96 + 64))
		{
			return;
		}
		
		byte[] savedpwd = new byte[28];
		
		// Bytes 68 to 95.
		System.arraycopy(responseData, 68, savedpwd, 0, 28);
		rSavedpwdSHA1 = Strings.fromByteArray(savedpwd);
		
		savedpwd = new byte[96];
		
		// Bytes 96 to 191.
		System.arraycopy(responseData, 96, savedpwd, 0, 96);
		rSavedpwd3DESSHA1 = Strings.fromByteArray(savedpwd);
		
		savedpwd = new byte[64];
		
		// Bytes 192 to 255.
		System.arraycopy(responseData, 192, savedpwd, 0, 64);
		rSavedpwdSM4 = Strings.fromByteArray(savedpwd);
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
		StringBuffer buffer = new StringBuffer();

		buffer.append("PNG [");
		buffer.append("head=").append(this.header).append(", ");
		buffer.append("ID=").append(this.CMDID).append(", ");

		buffer.append("pik=").append(this.pik).append(", ");
		buffer.append("despvk=").append(this.despvk).append(", ");
		buffer.append("sm4pvk=").append(this.sm4pvk).append(", ");
		buffer.append("iv=").append(toHex(this.iv)).append(", ");
		buffer.append("dataLength=").append(this.dataLength).append(", ");
		buffer.append("data=").append(this.data).append(", ");
		buffer.append("idLength=").append(this.idLength).append(", ");
		buffer.append("id=").append(this.id).append(", ");
		buffer.append("rSavedpwdSHA1=").append(this.rSavedpwdSHA1).append(", ");
		buffer.append("rSavedpwd3DESSHA1=").append(this.rSavedpwd3DESSHA1).append(", ");
		buffer.append("rSavedpwdSM4=").append(this.rSavedpwdSM4).append(", ");
		
		buffer.append("rCode=").append(returnCode).append("] ");
		
		return buffer.toString();
	}
}
