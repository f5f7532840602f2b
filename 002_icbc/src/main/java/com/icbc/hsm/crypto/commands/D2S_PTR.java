package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

/**
 * PIN码转置：以转入PIK和转出PIK转换PIN block。
 */
public class D2S_PTR extends AbstractHsmCmd{

	/**
	 * Request fields stay null until a setter accepts a value. getCommandinByte builds nothing
	 * while any required one is still null.
	 */
	private String inPik = null;
	private String outPik = null;
	private String inPinFormat = null;
	private String outPinFormat = null;
	private byte[] pinblock = null;

	private static final char SEPARATOR = ';';
	private String inPan = null;
	private String outPan = null;

	/**
	 * Translated pinblock from the last normal response. It is null before one arrives and after
	 * any non-normal return code.
	 */
	private byte[] rPinblock = null;
	
	public D2S_PTR(){
		CMDID = "D2S_PTR";
	}
	
	/**
	 * 配置加密指令
	 * @param head
	 * @param inPik
	 * @param outPik
	 * @param inPinFormat
	 * @param outPinFormat
	 * @param pinblock
	 * @param inPan
	 * @param outPan
	 */
	public void init(String head, String inPik, String outPik, String inPinFormat, String outPinFormat, byte[] pinblock,
					 String inPan, String outPan){
		// Setter results are ignored, so a rejected argument leaves that field as it was instead
		// of failing init.
		setHead(head);
		setIncomePik(inPik);
		setOutletPik(outPik);
		setIncomePinFormat(inPinFormat);
		setOutletPinFormat(outPinFormat);
		setPinBlock(pinblock);
		setIncomePan(inPan);
		setOutletPan(outPan);
	}
	
	/**
	 * set the pik 
	 * @param pik
	 * @return true if the format is right
	 */
	public boolean setIncomePik(String pik){
		if(pik == null){
			return false;
		}
		// DES key block format
		if(!pik.matches("\\p{XDigit}{72}")){
			return false;
		}
		
		this.inPik = pik;
		
		return true;
	}
	
	/**
	 * set the pik 
	 * @param pik
	 * @return true if the format is right
	 */
	public boolean setOutletPik(String pik){
		if(pik == null){
			return false;
		}
		// DES key block format
		if(!pik.matches("\\p{XDigit}{56}")){
			return false;
		}
		
		this.outPik = pik;
		
		return true;
	}

	/**
	 * set the pinblock format
	 * @param pinFormat
	 * @return true if the format is right
	 */
	public boolean setIncomePinFormat(String pinFormat){
		if(pinFormat == null){
			return false;
		}
		// Only ISO format 0 and format 4 are accepted, case-insensitively. The string is kept as
		// passed, so its case goes into the request.
		if(pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0
				&& pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0){
			return false;
		}
		
		this.inPinFormat = pinFormat;
		
		return true;
	}
	
	/**
	 * set the pinblock format
	 * @param pinFormat
	 * @return true if the format is right
	 */
	public boolean setOutletPinFormat(String pinFormat){
		if(pinFormat == null){
			return false;
		}
		if(pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0
				&& pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0){
			return false;
		}
		
		this.outPinFormat = pinFormat;
		
		return true;
	}
	
	/**
	 * set the pinblock
	 * @param pinblock
	 * @return true if the format is right
	 */
	public boolean setPinBlock(byte[] pinblock){
		// Exactly 8 bytes are required. The copy keeps later changes to the caller's array out of
		// the request.
		if(pinblock != null && pinblock.length == 8){
			this.pinblock = Arrays.copyOfRange(pinblock, 0, 8); 
		}
		else{
			return false;
		}
		
		return true;
	}
	
	/**
	 * set the pan
	 * @param pan
	 * @return true if the format is right
	 */
	public boolean setIncomePan(String pan){
		if(pan == null){
			return false;
		}
		// The whole string must be 12 to 19 decimal digits.
		if(!pan.matches("\\p{Digit}{12,19}+")){
			return false;
		}
		
		this.inPan = pan;
		
		return true;
	}
	
	/**
	 * set the pan
	 * @param pan
	 * @return true if the format is right
	 */
	public boolean setOutletPan(String pan){
		if(pan == null){
			return false;
		}
		if(!pan.matches("\\p{Digit}{12,19}+")){
			return false;
		}
		
		this.outPan = pan;
		
		return true;
	}

	@Override
	public byte[] getCommandinByte(){
		// Clear the previous exchange so a rebuilt request never carries stale response fields.
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rPinblock = null;
		
		if(header != null && inPik != null && outPik != null && inPinFormat != null
				&& outPinFormat != null && pinblock != null){
			StringBuffer requestString = new StringBuffer(128);
			StringBuffer requestBytes = new StringBuffer(128);
			requestString.append(header)
				.append(CMDID)
				.append(inPik)
				.append(outPik)
				.append(inPinFormat)
				.append(outPinFormat)
				;
			// A PAN goes in only for ISO format 0. Both separators are still sent, e.g. ";;" when
			// neither side is ISO 0.
			if(inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0){
				if(inPan == null){
					return requestData;
				}
				requestBytes.append(inPan);
			}
			requestBytes.append(SEPARATOR);
			if(outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0){
				if(outPan == null){
					return requestData;
				}
				requestBytes.append(outPan);
			}
			requestBytes.append(SEPARATOR);
	
			// text part, then the 8 raw pinblock bytes, then the pan part
			int totalLength = requestString.length() + 8 + requestBytes.length(); 
			requestData = new byte[totalLength];
			System.arraycopy(requestString.toString().getBytes(), 0, requestData, 0, requestString.length());
			System.arraycopy(pinblock, 0, requestData, requestString.length(), 8);
			System.arraycopy(requestBytes.toString().getBytes(), 0, requestData, requestString.length() + 8, requestBytes.length());
		}
		
		return requestData;
	}

	@Override
	public void setResponse(byte[] data) {
		setResponseData(data);
		
		returnCode = null;
		rPinblock = null;
		
		//set the common data - head, backhead and return code
		setCommonHead();
		
		// Fields were reset above, so a non-normal code leaves rPinblock null. On success the 16
		// bytes at offsets 68 to 83 are taken, and copyOfRange pads a shorter response with zero
		// bytes.
		if(!isReturnCodeNormal()){
			return;
		}
		
		//set the translated pinblock
		rPinblock = Arrays.copyOfRange(responseData, 68, 84);
	}
	
	/**
	 * get the translated pinblock
	 * @return a copy of the returned pinblock
	 */
	public byte[] getEncryptedPin(){
		
		// Throws NullPointerException until a normal response has been parsed.
		return Arrays.copyOf(rPinblock, rPinblock.length);
	}

	@Override
	public String toString() {
		StringBuffer valueString = new StringBuffer();
		valueString.append("D2S_PTR [");
		valueString.append("ID=").append(CMDID).append(", ");
		valueString.append("income pik=").append(this.inPik).append(", ");
		valueString.append("outlet pik=").append(this.outPik).append(", ");
		valueString.append("income pinblockFormat=").append(this.inPinFormat).append(", ");
		valueString.append("outlet pinblockFormat=").append(this.outPinFormat).append(", ");
		valueString.append("pinblock=").append(toHex(this.pinblock)).append(", ");
		valueString.append("income pan=").append(this.inPan).append(", ");
		valueString.append("outlet pan=").append(this.outPan).append(", ");
		valueString.append("rHeader=").append(rHeader).append(", ");
		valueString.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		valueString.append("rcode=").append(returnCode).append(", ");
		valueString.append("return Pinblock=").append(toHex(rPinblock));
		
		valueString.append("]");
		
		return valueString.toString();
	}

}
