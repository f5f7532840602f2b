package com.icbc.hsm.crypto.commands;

/**
 * Builds the DES_PNV request, which checks a saved password against the account and ID. The
 * response carries only a return code.
 */
public class DES_PNV extends AbstractHsmCmd {
	private String pik;
	private String despvk;
	private String sm4pvk;
	private byte[] iv;
	private String dataLength;
	private String data;
	private String idLength;
	private String id;
	private String savedPWDLength;
	private String savedPWD;
	
	public DES_PNV() 
	{
		pik = null;
		despvk = null;
		sm4pvk = null;
		iv = null;
		dataLength = null;
		data = null;
		idLength = null;
		id = null;
		savedPWDLength = null;
		savedPWD = null;
		
		CMDID = "DES_PNV";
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
	 * 8. Saved PWD.
	 * 
	 * @param head
	 * @param pik
	 * @param despvk
	 * @param sm4pvk
	 * @param initialVector
	 * @param account
	 * @param id
	 * @param savedpwd
	 */
	public void init(String head, String pik, String despvk, String sm4pvk, 
			byte[] initialVector, String account, String id, String savedpwd)
	{
		// The head argument is ignored and the command ID is used as the header. Setter results
		// are not checked here, so a rejected value leaves its field null and getCommandinByte
		// returns null.
		setHead(head);
		setPik(pik);
		setDESPvk(despvk);
		setSM4Pvk(sm4pvk);
		setIV(initialVector);
		setData(account);
		setID(id);
		setSavedPWD(savedpwd);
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
		// An absent DES PVK becomes HsmCmdConstant.EMPTYDESKEY, so the key field is still filled.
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
		// An absent SM4 PVK becomes HsmCmdConstant.EMPTYSM4KEY, so the key field is still filled.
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
	public boolean setData(String data) {
		if((data == null) || ((data.length() % 4) != 0)) {
			return false;
		}

		if(!data.matches("[\\p{Alnum}+/]+[=]{0,2}") || ((data.length() % 4) != 0)) {
			return false;
		}

		// The length is four zero-padded decimal digits, e.g. 44 characters gives "0044".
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
	 * Set saved PWD to cmd (28, 96 or 64 characters).
	 * 
	 * @param savedpwd
	 * @return true success.
	 * 		   false failed.
	 */
	public boolean setSavedPWD(String savedpwd)
	{
		if((savedpwd == null) || (savedpwd.length() == 0)) {
			return false;
		}
		
		// The lengths 28, 96 and 64 are the sizes of the SHA1, 3DES and SM4 values that DES_PNG
		// returns.
		if(savedpwd.length() == 28)
		{
			if(!savedpwd.matches("[\\p{Alnum}+/]+[=]{0,2}") || ((savedpwd.length() % 4) != 0)) {
				return false;
			}
			
			savedPWDLength = String.format("%1$04d", savedpwd.length());
			this.savedPWD = savedpwd;
			return true;
		} else if (savedpwd.length() == 96) {
			savedPWDLength = String.format("%1$04d", savedpwd.length());
			this.savedPWD = savedpwd;
			return true;
		} else if (savedpwd.length() == 64)
		{
			if(!savedpwd.matches("[\\p{Alnum}+/]+[=]{0,2}") || ((savedpwd.length() % 4) != 0)) {
				return false;
			}
			
			savedPWDLength = String.format("%1$04d", savedpwd.length());
			this.savedPWD = savedpwd;
			return true;
		}

		// Any other length is rejected, and the previously set saved password stays in place.
		return false;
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
			(idLength == null) ||
			(savedPWDLength == null) || (savedPWD == null)) {
			return this.requestData;
		}
		
		// No request is built for a 96-character saved value when the DES PVK is 72 zeros,
		// ignoring case.
		if((savedPWD.length() == 96) && (despvk.equalsIgnoreCase("000000000000000000000000000000000000000000000000000000000000000000000000"))) {
			return this.requestData;
		}
		
		// No request is built for a 64-character saved value when the SM4 PVK is 56 zeros,
		// ignoring case.
		if((savedPWD.length() == 64) && (sm4pvk.equalsIgnoreCase(HsmCmdConstant.EMPTYSM4KEY))) {
			return this.requestData;
		}
		
		String h = header + CMDID + pik + despvk + sm4pvk;
		// The saved password comes after the ID (an empty ID is length "0000" alone) with its own
		// four-digit decimal length, e.g. "0028" for a 28-character value.
		String t = this.dataLength + this.data + this.idLength + (id == null ? "" : id) + savedPWDLength + savedPWD; 

		this.requestData = new byte[h.length() + iv.length + t.length()];
		
		// A request longer than 8192 bytes returns null.
		if(requestData.length > 8192) {
			return null;
		}
		
		System.arraycopy(h.getBytes(), 0, requestData, 0, h.length());
		// The IV goes in as 8 raw bytes between the two text parts.
		System.arraycopy(iv, 0, requestData, h.length(), iv.length);
		System.arraycopy(t.getBytes(), 0, requestData, h.length() + iv.length, t.length());
		
		return this.requestData;
	}
	
	@Override
	public void setResponse(byte[] data) {
		this.setResponseData(data);
		returnCode = null;
		
		setCommonHead();
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("PNV [");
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
		buffer.append("savedPWDLength=").append(this.savedPWDLength).append(", ");
		buffer.append("savedPWD=").append(this.savedPWD).append(", ");
		
		buffer.append("rCode=").append(returnCode).append("] ");
		
		return buffer.toString();
	}
}
