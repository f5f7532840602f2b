/*
 * Builds the SM4_POG request from a PIK, a PVK, 32 hex digits of validation data, a PIN block
 * format and a 16-byte encrypted PIN block, and parses the returned offset, validation data and
 * PVK out of the reply. Callers fill the fields through init or the individual setters, each of
 * which stores a value only when it passes its check. They then call getCommandinByte, pass the
 * reply bytes to setResponse, and read the results through the getters. setFormat must run before
 * setPan, because a null PAN is refused only once the format is known to be ISO0.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

public class SM4_POG extends AbstractHsmCmd {
	
	private String pik = null;		//Source PIK encrypted under a SM4 LMK pair 02-03

	private String pvk = null;		//PVK encrypted under a SM4 LMK pair 02-03.
	
	private String validationData = null;		//The validation data, 32 hex characters.
	
	private String pinblockFormat = null;		//Format of the incoming PIN block.
	
	private byte[] pinblock = null;		//PIN block encrypted under the PIK.
	
	private String pan = null;		//The PAN value, required when the pin block format is ISO0
	
	// return data
	private String rOffsetLen = null;   //返回的偏移量长度
	
	private String rOffset = null;//返回的偏移量
	
	private String rValidationData = null;
	
	private String rPvk = null;//返回的pvk
	
	public SM4_POG(){
		CMDID = "SM4_POG";
	}
	
	
	/**
	 * Setter results are ignored, so a rejected argument leaves that field at its previous value,
	 * which is null on a fresh object, and getCommandinByte then returns null. The format is set
	 * before the PAN so that a missing PAN is refused for ISO0.
	 */
	public void init(String head, String pik,String pvk,String validationData,String pinblockFormat,byte[] pinblock, String pan) {
		setHead(head);
		setPik(pik);
		setPvk(pvk);
		setValidationData(validationData);
		setFormat(pinblockFormat);
		setPinBlock(pinblock);
		setPan(pan);
	}
	
	public boolean setPik(String pik){
		if (pik == null)
			return false;

		// Requires exactly 56 hex digits in either case; the PVK setter applies the same rule.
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
		
		if(validationData.matches("\\p{XDigit}{32}") ) 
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
		// Only ISO0 and format 4 are accepted, compared case-insensitively, and the caller's own
		// spelling is what gets sent.
		if( (pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) || (pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) == 0) )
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
		// Keeps its own 16-byte copy, so later changes to the caller's array do not alter the
		// request.
		this.pinblock = Arrays.copyOfRange(pinblock, 0,  16);
		return true;
	}
	
	public boolean setPan(String pan)
	{
		if(pan==null)
		{
			// A null PAN is allowed while the format is unset or not ISO0; if setFormat later
			// switches to ISO0, the missing PAN is caught only in getCommandinByte.
			if(pinblockFormat != null && pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0)
			{
				return false;
			}else{
				this.pan = pan;
				return true;
			}
			
		}
		// Accepts 12 to 19 decimal digits and nothing else.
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
		
		// Clears the previous request and reply state first, so a build that fails returns null
		// rather than an earlier request.
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rOffsetLen=null;
		rOffset=null;
		// The PAN is only required and appended for ISO0.
		if((header == null)||(pik==null)||(pvk==null)||(validationData==null)||(pinblockFormat==null)||(pinblock==null))
			return requestData;
		// Text before the PIN block goes in s0 and text after it goes in s1, because the 16 raw
		// PIN block bytes sit between them.
		StringBuffer s0 = new StringBuffer(128);
		StringBuffer s1 = new StringBuffer(128);
		s0.append(header).append(CMDID).append(pik).append(pvk).append(validationData).append(pinblockFormat);
		if(pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0)
		{
			if(pan == null)
				return requestData;
			s1.append(pan);
		}
		
		// The buffer size is computed from character counts, so this layout relies on every
		// character encoding to one byte in the default charset. For an ISO0 block with a 16-digit
		// PAN, the request is s0, then 16 PIN block bytes, then 16 PAN bytes.
		requestData = new byte[ s0.length()+16 + s1.length() ];
		System.arraycopy(s0.toString().getBytes(), 0, requestData, 0, s0.length());
		System.arraycopy(pinblock, 0, requestData, s0.length() , 16);
		System.arraycopy(s1.toString().getBytes(), 0, requestData, s0.length()+16 , s1.length());
		
		return requestData;
	}
	
	@Override
	public void setResponse(byte[] data) {
		setResponseData(data);
		
		returnCode = null;
		rOffsetLen=null;
		rOffset = null;
		rValidationData =null;
		rPvk = null;
		setCommonHead();
		
		// The reply fields stay null unless the return code is normal.
		if(!this.isReturnCodeNormal() )
			return ;
		
		//返回offsetLen，offset值
		byte[] rOffsetLenTemp = Arrays.copyOfRange(responseData, 68, 72);			
		String strOffsetLen = new String(rOffsetLenTemp);
		int  IntOffsetLen = Integer.parseInt(strOffsetLen);
		byte[] rOffset = Arrays.copyOfRange(responseData, 72, 72+IntOffsetLen);
		byte[] rValidationData = Arrays.copyOfRange(responseData, 72+IntOffsetLen, 72+IntOffsetLen +32);
		byte[] rPvk = Arrays.copyOfRange(responseData, 72+IntOffsetLen +32, 72+IntOffsetLen +32+56);
		
		this.rOffsetLen = strOffsetLen;
		this.rOffset = new String(rOffset);
		this.rValidationData = new String(rValidationData);
		this.rPvk=new String(rPvk);
	}
	
	public String getOffsetLen(){
		return this.rOffsetLen;
	}
	public String getOffset(){
		return this.rOffset;
	}
	public String getRValidationData(){
		return this.rValidationData;
	}
	public String getRPvk(){
		return this.rPvk;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("SM4_POG [");		
		sb.append("ID=").append(CMDID).append(", ");
		sb.append("pik=").append(pik).append(", ");
		sb.append("pVk=").append(pvk).append(", ");
		sb.append("validationData=").append(validationData).append(", ");
		sb.append("pinblockFormat=").append(pinblockFormat).append(", ");
		sb.append("pinblock=").append(toHex(pinblock)).append(", ");
		sb.append("pan=").append(pan).append(", ");
		sb.append("rHeader=").append(rHeader).append(", ");
		sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		sb.append("rcode=").append(returnCode).append(", ");
		sb.append("return offset length=").append(rOffsetLen);
		sb.append("return offset=").append(rOffset);
		sb.append("return ValidationData=").append(rValidationData);
		sb.append("return Pvk=").append(rPvk);
		sb.append("]");
		return sb.toString();
	}

}
