/*
 * Builds the SM4_PTR request, which re-encrypts a 16-byte PIN block from an input PIK to an output
 * PIK. It carries separate input and output PIN block formats, plus a PAN for each side that uses
 * ISO0. Fields come from init or the setters, which store a value only when it passes its check,
 * and getCommandinByte returns null while a required field or a needed PAN is missing. After a
 * normal return code, setResponse keeps the 16-byte returned PIN block, read through
 * getEncryptedPin.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

public class SM4_PTR extends AbstractHsmCmd {
	
	private String inPik = null;	//输入密文 PIN 密钥（PIK），该密钥密文在对称密钥体系 02~03对(PIK/MAC 密钥和 TAK 密钥)下加密。	
	
	private String outPik = null;	//输出密文 PIN 密钥（PIK），该密钥密文在对称密钥体系 02~03 对(PIK/MAC 密钥和 TAK 密钥)下加密。
	
	private String inPinFormat = null;  //输入PIN数据块格式标识符，标明输入 PIN 密文分组的格式
	
	private String outPinFormat = null;  //输出PIN数据块格式标识符，标明输出 PIN 密文分组的格式
	 
	private byte[] pinblock = null;   //PIN 密文，该密文在对称密钥体系 02~03 对 PIK/MAC 密钥下加密。
	
	/**
	 * This character ends each PAN slot, so an empty slot still takes up one byte.
	 */
	private final static char  SEPARATOR = (char)(0X3B);
	//输入帐号，仅在输入格式为 ISO0 时发送
	
	private String inPan = null;
	//输出帐号，仅在输出格式为 ISO0 时发送
	
	private String outPan = null;
	
	private byte[] rPinblock = null;

	
	public SM4_PTR(){
		CMDID = "SM4_PTR";
	}
	
	
	public void init(String head, String inPik,String outPik,String inPinFormat,String outPinFormat,byte[] pinblock, String inPan,String outPan) {
		setHead(head);
		setIncomePik(inPik);
		setOutletPik(outPik);
		setIncomePinFormat(inPinFormat);
		setOutletPinFormat(outPinFormat);
		setPinBlock(pinblock);
		// The PAN setters here reject null in every case, so a null PAN just leaves the field
		// unset, and getCommandinByte decides whether that side needed it.
		setIncomePan(inPan);
		setOutletPan(outPan);
	}
	
	public boolean setIncomePik(String inPik)
	{
		if(inPik==null)
		{			
			return false;
		}
		// Requires exactly 56 hex digits; the output PIK setter applies the same rule.
		if(inPik.matches("\\p{XDigit}{56}") ) 
		{
			this.inPik = inPik;
			return true;
		}
		else {
			return false;
		}
		
	}

	public boolean setOutletPik(String outPik)
	{
		if(outPik==null)
		{			
			return false;
		}
		if( outPik.matches("\\p{XDigit}{56}") ) 
		{
			this.outPik = outPik;
			return true;
		}
		else {
			return false;
		}
	}
	
	
	public boolean setIncomePinFormat(String inPinFormat)
	{
		if(inPinFormat==null)
		{			
			return false;
		}				
		if((inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) || (inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) == 0))
		{			
			this.inPinFormat = inPinFormat;
			return true;
		}		
		else {
			return false;
		}
	}
	
	public boolean setOutletPinFormat( String outPinFormat)
	{
		if(outPinFormat==null)
		{			
			return false;
		}				
		if((outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) || (outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) == 0))
		{			
			this.outPinFormat = outPinFormat;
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
	
	public boolean setIncomePan(String inPan)
	{
		if(inPan==null)
		{
			return false;	
		}
		// Accepts 12 to 19 decimal digits; the output PAN setter applies the same rule.
		if(inPan.matches("\\p{Digit}{12,19}+"))
        {
			this.inPan = inPan;
			return true;
		}else{
			return false;
		}
	}
	
	public boolean setOutletPan(String outPan)
	{
	    if(outPan==null)
		{
			return false;	
		}
    	if(outPan.matches("\\p{Digit}{12,19}+")) 
		{
			this.outPan = outPan;
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Get the full command to send to the HSM.
	 *
	 * @return the command.
	 */

	@Override
	public byte[] getCommandinByte() {
		
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rPinblock = null;
		// Each PAN is required and appended only when its side uses ISO0.
		if((header == null)||(inPik==null)||(outPik==null)||(inPinFormat==null)||(outPinFormat==null)||(pinblock==null))
			return requestData;
		// A PAN is required only on a side whose format is ISO0, so format 4 on both sides needs
		// no PAN at all.
		if(((inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) && (inPan == null))
				|| ((outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) && (outPan == null)))
			return requestData;
		
		StringBuffer s0 = new StringBuffer(128);
		StringBuffer s1 = new StringBuffer(128);
		s0.append(header).append(CMDID).append(inPik).append(outPik).append(inPinFormat).append(outPinFormat);
		
		// s1 always ends with two separators. With ISO0 in, format 4 out and PAN 1234567890123456,
		// it becomes "1234567890123456;;"; with format 4 on both sides it is just ";;".
		if(inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0)
		{
			s1.append(inPan);
		}
		s1.append(SEPARATOR);
		
		if(outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0)
		{
			s1.append(outPan);
		}
		s1.append(SEPARATOR);
	
		
		// Lengths are character counts, so the layout relies on one byte per character in the
		// default charset.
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
		rPinblock = null;
		setCommonHead();
		
		if(!this.isReturnCodeNormal() )
			return ;
		
		//返回Pinblock值
		rPinblock =  Arrays.copyOfRange(responseData, 68, 84);		
		}

	/**
	 * Returns a copy, so callers cannot change the stored block. rPinblock is null until a reply
	 * with a normal return code has been parsed, and before that Arrays.copyOf throws
	 * NullPointerException.
	 */
	public byte[] getEncryptedPin() {
		return Arrays.copyOf(rPinblock, rPinblock.length);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("SM4_PTR [");		
		sb.append("ID=").append(CMDID).append(", ");
		sb.append("income pik=").append(inPik).append(", ");
		sb.append("outlet pik=").append(outPik).append(", ");
		sb.append("income pinblockFormat=").append(inPinFormat).append(", ");
		sb.append("outlet pinblockFormat=").append(outPinFormat).append(", ");
		sb.append("pinblock=").append(toHex(pinblock)).append(", ");
		sb.append("income pan=").append(inPan).append(", ");
		sb.append("outlet pan=").append(outPan).append(", ");
		sb.append("rHeader=").append(rHeader).append(", ");
		sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		sb.append("rcode=").append(returnCode).append(", ");
		sb.append("return Pinblock=").append(toHex(rPinblock));
		sb.append("]");
		return sb.toString();
	}

}
