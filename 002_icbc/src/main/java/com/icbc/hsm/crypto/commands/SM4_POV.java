/*
 * Builds the SM4_POV request, which sends a PIK, a PVK, validation data, a PIN block format, a
 * 16-byte encrypted PIN block and a 34-hex-digit offset, with the PAN appended for ISO0 blocks.
 * Fields are set through init or the setters, each storing its value only when it passes its
 * check. getCommandinByte returns null while any required field is missing. setResponse parses
 * only the common header, so the outcome is read from the return code alone.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

public class SM4_POV extends AbstractHsmCmd {
	
	private String pik = null;       //Source PIK encrypted under a SM4 LMK pair 02-03

	private String pvk = null;       //PVK encrypted under a SM4 LMK pair 02-03.
	
	private String validationData = null;    //The validation data, 32 hex characters. 
	
	private String pinblockFormat = null;    //Format of the incoming PIN block.
	
	private byte[] pinblock = null;        //PIN block encrypted under the PIK。
	
	private String offsetLength = null;
	
	private String offset = null;     //The decimalization offset value.
	
	private String pan = null;

	public SM4_POV(){
		CMDID = "SM4_POV";
	}
	
	
	/**
	 * Rejected arguments are dropped silently, leaving that field null on a fresh object.
	 * setFormat runs before setPan so that a null PAN is refused when the format is ISO0.
	 */
	public void init(String head, String pik,String pvk,String validationData,String pinblockFormat,byte[] pinblock, String offset,String pan) {
		setHead(head);
		setPik(pik);
		setPvk(pvk);
		setValidationData(validationData);
		setFormat(pinblockFormat);
		setPinBlock(pinblock);
		setOffset(offset);
		setPan(pan);
	}
	
	public boolean setPik(String pik){
		if (pik == null)
			return false;

		// Requires exactly 56 hex digits; the PVK setter applies the same rule.
		if (pik.length() == 56 && pik.matches("\\p{XDigit}*")) {
			this.pik = pik;
			return true;
		} else {
			return false;
		}
	}

	public boolean setPvk(String pvk){
		if(pvk==null)
		{			
			return false;
		}
		if (pvk.length()==56 && pvk.matches("\\p{XDigit}*")) {
			this.pvk = pvk;
			return true;
		} else {
			return false;
		}
		
	}
	
	public boolean setValidationData(String validationData){
		if(validationData==null)
		{			
			return false;
		}
		
		if( validationData.matches("\\p{XDigit}{32}") ) 
		{
			this.validationData = validationData;
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * <p> 设置PIN数据块的格式</p>
	 * 
	 * <p>参数取值为:</p>
	 * <p>	HsmCmdConstant.PIN_FORMAT_XXX</p>
	 * @param pinblockFormat 格式标志
	 * @return false 格式不可识别； true 格式可识别
	 */
	public boolean setFormat(String pinblockFormat){
		if(pinblockFormat==null)
		{			
			return false;
		}				
		if((pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) || (pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) == 0))
		{			
			this.pinblockFormat = pinblockFormat;
			return true;
		}		
		else {
			return false;
		}
	}
	
	public boolean setPinBlock(byte[] pinblock) {
		if(pinblock == null || pinblock.length != 16)
			return false;
		// Keeps a private 16-byte copy of the caller's array.
		this.pinblock = Arrays.copyOfRange(pinblock, 0,  16);
		return true;
	}
	
	public boolean setOffset(String offset)
	{
		if(offset==null)
		{
			return false;
		}
		
	    // Accepts exactly 34 hex digits and fixes the length field to match as the four-character
	    // string "0034".
	    if(offset.matches("\\p{XDigit}{34}") ) 
	    {
			this.offsetLength = "0034";
		    this.offset = offset;
		    return true;
		}else{
			return false;
		}
		
	}
	public boolean setPan(String pan)
	{
		if(pan==null)
		{
			// A null PAN is accepted unless the format was already set to ISO0; getCommandinByte
			// checks again for ISO0.
			if(pinblockFormat != null && pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0)
			{
				return false;
			}else{
				this.pan = pan;
				return true;
			}
			
		}
		if(pan.matches("\\p{Digit}{12,19}+")) 
		{
			this.pan = pan;
			return true;
		}else{
			return false;
		}
		
	}

	@Override
	public byte[] getCommandinByte() {
		
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		
		// setOffset sets offsetLength and offset together, so either both are null or both are
		// set.
		if((header == null)||(pik==null)||(pvk==null)||(validationData==null)||(pinblockFormat==null)||(pinblock==null)||(offsetLength==null)||(offset==null))
			return requestData;
		
		StringBuffer s0 = new StringBuffer(1216);
		StringBuffer s1 = new StringBuffer(1216);
		s0.append(header).append(CMDID).append(pik).append(pvk).append(validationData).append(pinblockFormat);
		// After the PIN block the request carries "0034", the 34-digit offset and, for ISO0, the
		// PAN; with a 16-digit PAN, s1 is 4 + 34 + 16 = 54 characters.
		s1.append(offsetLength);
		s1.append(offset);
		if(pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0)
		{
			if(pan == null)
				return requestData;
			s1.append(pan);
		}
		
		// Lengths are character counts, so the copies assume one byte per character in the default
		// charset.
		requestData = new byte[ s0.length()+16 + s1.length() ];
		System.arraycopy(s0.toString().getBytes(), 0, requestData, 0, s0.length());
		System.arraycopy(pinblock, 0, requestData, s0.length() , 16);
		System.arraycopy(s1.toString().getBytes(), 0, requestData, s0.length()+16 , s1.length());
		
		return requestData;
	}
	
	@Override
	public void setResponse(byte[] data) {
		// No reply body is parsed, only the common header and the return code.
		setResponseData(data);
		
		returnCode = null;
		setCommonHead();
		
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("SM4_POV [");		
		sb.append("ID=").append(CMDID).append(", ");
		sb.append("pik=").append(pik).append(", ");
		sb.append("pVk=").append(pvk).append(", ");
		sb.append("validationData=").append(validationData).append(", ");
		sb.append("pinblockFormat=").append(pinblockFormat).append(", ");
		sb.append("pinblock=").append(toHex(pinblock)).append(", ");
		sb.append("offsetLength=").append(offsetLength).append(", ");
		sb.append("offset=").append(offset).append(", ");
		sb.append("pan=").append(pan).append(", ");
		sb.append("rHeader=").append(rHeader).append(", ");
		sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		sb.append("rcode=").append(returnCode);
		sb.append("]");
		return sb.toString();
	}

}
