package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

/**
 * DES_POG Cmd.
 */

public class DES_POG extends AbstractHsmCmd {
	private String pik;
	private String pvk;
	private String decimalizationTable;
	private String validationData;
	private String pinblockFormat;
	private byte[] pinblock;
	private String pan;
	
	private String rOffsetLen;
	private String rOffset;

	public DES_POG() 
	{
		pik = null;
		pvk = null;
		decimalizationTable = null;
		validationData = null;
		pinblockFormat = null;
		pinblock = null;
		pan = null;
		
		CMDID = "DES_POG";
	}
	
	/**
	 * Initialize input include:
	 * 1. Head (unused, the command ID is set as head).
	 * 2. PIK.
	 * 3. PVK.
	 * 4. decimalizationTable
	 * 5. validationData
	 * 6. Format of pinblock.
	 * 7. PIN block.
	 * 8. Account.
	 * 
	 * @param head
	 * @param pik
	 * @param pvk
	 * @param decimalizationTable
	 * @param validationData
	 * @param pinblockFormat
	 * @param pinblock
	 * @param account
	 */
	public void init(String head, String pik, String pvk, String decimalizationTable, String validationData,
			String pinblockFormat, byte[] pinblock, String account)
	{
		setHead(head);
		setPik(pik);
		setPvk(pvk);
		setDecimalTable(decimalizationTable);
		setValidationData(validationData);
		setFormat(pinblockFormat);
		setPinBlock(pinblock);
		setPan(account);
	}
	
	/**
	 * Set pik to cmd.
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

		// 72 hex digits.
		if((pik.length() != 72) || !pik.matches("\\p{XDigit}*")) {
			return false;
		}
		
		this.pik = pik;
		return true;
	}
	
	/**
	 * Set PVK to cmd
	 * 
	 * @param pvk
	 * @return true success.
	 * 		   false failed.
	 */
	public boolean setPvk(String pvk)
	{
		if(pvk == null) {
			return false;
		}

		// The same rule as the PIK.
		if((pvk.length() != 72) || !pvk.matches("\\p{XDigit}*")) {
			return false;
		}
		
		this.pvk = pvk;
		return true;
	}
	
	/**
	 * Set prinblock decimalization table to cmd (16 digit string).
	 * 
	 * @param dt
	 * @return true success.
	 * 		   false failed.
	 */
	public boolean setDecimalTable(String dt)
	{
		if(dt == null) {
			return false;
		}

		// Exactly 16 decimal digits.
		if(!dt.matches("\\p{Digit}{16}")) {
			return false;
		}
		
		decimalizationTable = dt;
		return true;
	}
	
	/**
	 * Set prinblock validation data to cmd (16 digit string).
	 * 
	 * @param vd
	 * @return true success.
	 * 		   false failed.
	 */
	public boolean setValidationData(String vd)
	{
		if(vd == null) {
			return false;
		}

		if(!vd.matches("\\p{Digit}{16}")) {
			return false;
		}
		
		validationData = vd;
		return true;
	}
	
	/**
	 * Set prinblock format to cmd.
	 * 
	 * @param format
	 * @return true success.
	 * 		   false failed.
	 */
	public boolean setFormat(String format)
	{
		if(format == null) {
			return false;
		}

		// Only the four formats in HsmCmdConstant are accepted, ignoring case.
		if((format.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) !=0) &&
			(format.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_1) != 0) &&
			(format.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_2) != 0) &&
			(format.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0)) {
			return false;
		}
		
		pinblockFormat = format;

		return true;
	}
	
	/**
	 * Set pinblock PIN block data to cmd (should be standard 8 bytes format).
	 * 
	 * @param pinBlock
	 * @return true success.
	 * 		   false failed.
	 */
	public boolean setPinBlock(byte[] pinBlock)
	{
		if((pinBlock == null) || (pinBlock.length != 8)) {
			return false;
		}
		
		// Keeps its own 8-byte copy of the caller's array.
		pinblock = Arrays.copyOfRange(pinBlock, 0, 8);
		
		return true;
	}
	
	/**
	 * Set PAN of pair of (pin block and pan) to cmd.
	 * 
	 * @param account
	 * @return true success.
	 * 		   false failed.
	 */
	public boolean setPan(String account)
	{
		if(account == null) {
			// This reads pinblockFormat, so a null PAN is refused until setFormat has succeeded. A
			// null PAN is allowed only for formats other than ISO 0, because only ISO 0 sends the PAN.
			if(pinblockFormat == null || pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) {
				return false;
			}

			pan = account;
			return true;
		}

		// 12 to 19 decimal digits.
		if(!account.matches("\\p{Digit}{12,19}+")) {
			return false;
		}
		
		pan = account;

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
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;

		// Clears the offset and its length from the previous exchange before a new request is built.
		rOffsetLen = null;
		rOffset = null;

		if((header == null) || (pik == null) || (pvk == null) ||
			(decimalizationTable == null) || (validationData == null) ||
			(pinblockFormat == null) || (pinblock == null)) {
			return requestData;
		}

		StringBuffer buffer = new StringBuffer(128);
		StringBuffer f_suffix = new StringBuffer(128);

		/*
		 * format them
		 */
		buffer.append(header).append(CMDID).append(pik).append(pvk).
			append(decimalizationTable).append(validationData).append(pinblockFormat);
		
		// The PAN is appended only for ISO format 0. For the other formats the request ends at the
		// PIN block.
		if((pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) ==0)) {
			if(pan == null) {
				return requestData;
			}
			f_suffix.append(pan);
		}
		

		// Layout is the ASCII header, command ID, PIK, PVK, table, validation data and format,
		// then 8 raw PIN-block bytes, then the PAN when present.
		requestData = new byte[buffer.length() + 8 + f_suffix.length()];


		System.arraycopy(buffer.toString().getBytes(), 0, requestData, 0, buffer.length());
		System.arraycopy(pinblock, 0, requestData, buffer.length(), 8);
		System.arraycopy(f_suffix.toString().getBytes(), 0, requestData, buffer.length() + 8, f_suffix.length());

		return requestData;
	}
	
	@Override
	public void setResponse(byte[] data) {
		setResponseData(data);
		returnCode = null;
		
		// Results are cleared first, so an error code leaves both getters returning null.
		rOffsetLen = null;
		rOffset = null;
		
		setCommonHead();
		if(!this.isReturnCodeNormal()) {
			return;
		}
		
		int offsetLen;
		// Bytes 68 to 71 hold the length and the offset starts at byte 72, e.g. "0006" gives bytes
		// 72 to 77.
		byte[] rl = Arrays.copyOfRange(responseData, 68, 68 + 4);
		String lenStr = new String(rl);
		// offset length is a 4-digit decimal field
		offsetLen = Integer.parseInt(lenStr);
		byte[] of = Arrays.copyOfRange(responseData, 68 + 4, 68 + 4 + offsetLen);

		
		rOffsetLen = lenStr;
		rOffset = new String(of);
	}
	
	public String getOffsetLen() {
		return rOffsetLen;
	}
	
	public String getOffset() {
		return rOffset;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("DES_POG [");
		buffer.append("ID=").append(this.CMDID).append(", ");
		buffer.append("pik=").append(this.pik).append(", ");
		buffer.append("pVk=").append(this.pvk).append(", ");
		buffer.append("decimalizationTable=").append(this.decimalizationTable).append(", ");
		buffer.append("validationData=").append(this.validationData).append(", ");
		buffer.append("pinblockFormat=").append(this.pinblockFormat).append(", ");
		buffer.append("pinblock=").append(toHex(this.pinblock)).append(", ");
		buffer.append("pan=").append(this.pan).append(", ");
		buffer.append("rHeader=").append(this.rHeader).append(", ");
		buffer.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
		buffer.append("rcode=").append(returnCode).append(", ");
		buffer.append("return offset length=").append(rOffsetLen);
		buffer.append("return offset=").append(rOffset);
		buffer.append("]");
		
		return 	buffer.toString();
	}
}
