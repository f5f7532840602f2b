package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

/**
 * DES_POV Cmd.
 */

public class DES_POV extends AbstractHsmCmd {
	private String pik;
	private String pvk;
	private String decimalizationTable;
	private String validationData;
	private String pinblockFormat;
	private byte[] pinblock;
	private String offsetLength;
	private String offset;
	private String pan;

	public DES_POV() 
	{
		pik = null;
		pvk = null;
		decimalizationTable = null;
		validationData = null;
		pinblockFormat = null;
		pinblock = null;
		offsetLength = null;
		offset = null;
		pan = null;
		
		CMDID = "DES_POV";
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
	 * 8. PIN offset.
	 * 9. Account.
	 * 
	 * @param head
	 * @param pik
	 * @param pvk
	 * @param decimalizationTable
	 * @param validationData
	 * @param pinblockFormat
	 * @param pinblock
	 * @param pinOffset
	 * @param account
	 */
	public void init(String head, String pik, String pvk, String decimalizationTable, String validationData,
			String pinblockFormat, byte[] pinblock, String pinOffset, String account)
	{
		setHead(head);
		setPik(pik);
		setPvk(pvk);
		setDecimalTable(decimalizationTable);
		setValidationData(validationData);
		setFormat(pinblockFormat);
		setPinBlock(pinblock);
		setOffset(pinOffset);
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
	 * Set pin block offset to cmd.
	 * 
	 * @param pinOffset
	 * @return true success.
	 * 		   false failed.
	 */
	public boolean setOffset(String pinOffset)
	{
		if(pinOffset == null) {
			return false;
		}

		// 4 to 12 decimal digits.
		if(!pinOffset.matches("\\p{Digit}{4,12}+")) {
			return false;
		}
		
		// Four decimal digits, as DES_POG and SM4_POG read the offset length, e.g. 12 digits gives
		// "0012".
		offsetLength = String.format("%1$04d", pinOffset.length());
		offset = pinOffset;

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

		// The PAN is checked below, only where ISO 0 needs it.
		if((header == null) || (pik == null) || (pvk == null) ||
			(decimalizationTable == null) || (validationData == null) ||
			(pinblockFormat == null) || (pinblock == null) ||
			(offsetLength == null) || (offset == null)) {
			return requestData;
		}

		StringBuffer buffer = new StringBuffer(128);
		StringBuffer f_suffix = new StringBuffer(128);

		/*
		 * format them
		 */
		buffer.append(header).append(CMDID).append(pik).append(pvk).
			append(decimalizationTable).append(validationData).append(pinblockFormat);
		// The offset length and offset come right after the 8 PIN-block bytes, before any PAN.
		f_suffix.append(offsetLength);
		f_suffix.append(offset);
		
		// The PAN is appended only for ISO format 0, after the offset.
		if((pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) ==0)) {
			if(pan == null) {
				return requestData;
			}
			f_suffix.append(pan);
		}
		

		// Layout is the ASCII header through format, then 8 raw PIN-block bytes, then the offset
		// length, the offset and, for ISO 0, the PAN.
		requestData = new byte[buffer.length() + 8 + f_suffix.length()];


		System.arraycopy(buffer.toString().getBytes(), 0, requestData, 0, buffer.length());
		System.arraycopy(pinblock, 0, requestData, buffer.length(), 8);
		System.arraycopy(f_suffix.toString().getBytes(), 0, requestData, buffer.length() + 8, f_suffix.length());

		return requestData;
	}
	
	@Override
	public void setResponse(byte[] data) {
		setResponseData(data);
		// The response carries only a return code; there are no result fields to clear or parse.
		returnCode = null;
		
		setCommonHead();
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("DES_POV [");
		buffer.append("ID=").append(this.CMDID).append(", ");
		buffer.append("pik=").append(this.pik).append(", ");
		buffer.append("pVk=").append(this.pvk).append(", ");
		buffer.append("decimalizationTable=").append(this.decimalizationTable).append(", ");
		buffer.append("validationData=").append(this.validationData).append(", ");
		buffer.append("pinblockFormat=").append(this.pinblockFormat).append(", ");
		buffer.append("pinblock=").append(toHex(this.pinblock)).append(", ");
		buffer.append("offsetLength=").append(this.offsetLength).append(", ");
		buffer.append("offset=").append(this.offset).append(", ");
		buffer.append("pan=").append(this.pan).append(", ");
		buffer.append("rHeader=").append(this.rHeader).append(", ");
		buffer.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
		buffer.append("rcode=").append(returnCode);
		buffer.append("]");
		
		return 	buffer.toString();
	}

}
