package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

/**
 * DES_CPE指令：以PIK加密PIN，返回8字节的PIN block。
 */
public class DES_CPE extends AbstractHsmCmd{
	
	private String pik = null;
	private String pinFormat = null;
	private String pin = null;

	/**
	 * Encloses the PAN field. Both separators are always sent.
	 */
	private static final char SEPARATOR = ';';
	private String pan = null;

	private byte[] rPIN = null;
	
	public DES_CPE(){
		CMDID = "DES_CPE";
	}
	
	/**
	 * 配置加密指令
	 * @param head
	 * @param pik
	 * @param pinFormat
	 * @param pin
	 * @param pan
	 */
	public void init(String head, String pik, String pinFormat, String pin, String pan){
		setHead(head);
		setPik(pik);
		setPinFormat(pinFormat);
		setPin(pin);
		setPan(pan);
	}
	
	/**
	 * set the pik 
	 * @param pik
	 * @return true if the format is right
	 */
	public boolean setPik(String pik){
		if(pik == null){
			return false;
		}
		// DES key
		if(pik.length() != 72 
				|| !pik.matches("\\p{XDigit}*")){
			return false;
		}
		
		this.pik = pik;
		
		return true;
	}

	/**
	 * set the pinblock format
	 * @param pinFormat
	 * @return true if the format is right
	 */
	public boolean setPinFormat(String pinFormat){
		if(pinFormat == null){
			return false;
		}
		// Unlike D2S_PTR, ISO formats 1 and 2 are also accepted here.
		if(pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0
				&& pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_1) != 0
				&& pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_2) != 0
				&& pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0){
			return false;
		}
		
		this.pinFormat = pinFormat;
		
		return true;
	}
	
	/**
	 * set the pin
	 * @param pin
	 * @return true if the format is right
	 */
	public boolean setPin(String pin){
		if(pin == null){
			return false;
		}
		// 4 to 12 decimal digits. The PIN goes into the request as text.
		if(!pin.matches("\\p{Digit}{4,12}+")){
			return false;
		}
		
		this.pin = pin;
		
		return true;
	}
	
	/**
	 * set the pan
	 * @param pan
	 * @return true if the format is right
	 */
	public boolean setPan(String pan){
		if(pan == null){
			return false;
		}
		if(!pan.matches("\\p{Digit}{12,19}+")){
			return false;
		}
		
		this.pan = pan;
		
		return true;
	}

	@Override
	public byte[] getCommandinByte(){
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rPIN = null;
		
		// A PAN is required for every format, even though only ISO format 0 sends it.
		if(header != null && pik != null && pinFormat != null
				&& pin != null && pan != null){
			StringBuffer requestString = new StringBuffer(128);
			requestString.append(header)
				.append(CMDID)
				.append(pik)
				.append(pinFormat)
				.append(pin)
				.append(SEPARATOR)
				;
			// For any other format the PAN slot stays empty between the separators, e.g. ";;".
			if(pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0){
				requestString.append(pan);
			}
			requestString
				.append(SEPARATOR)
				;
	
			requestData = requestString.toString().getBytes();
		}
		
		return requestData;
	}

	@Override
	public void setResponse(byte[] data) {
		setResponseData(data);

		returnCode = null;
		rPIN = null;

		//set the common data - head, backhead and return code
		setCommonHead();
		
		// On a normal code the 8-byte PIN block is read from offsets 68 to 75. Otherwise rPIN
		// stays null.
		if(!isReturnCodeNormal()){
			return;
		}
		
		//set the PIN
		rPIN = Arrays.copyOfRange(responseData, 68, 76);
	}
	
	/**
	 * get the encrypted pin
	 * @return a copy of the returned pin block
	 */
	public byte[] getEncryptedPin(){
		
		// Throws NullPointerException until a normal response has been parsed.
		return Arrays.copyOf(rPIN, rPIN.length);
	}

	
	@Override
	public String toString() {
		StringBuffer valueString = new StringBuffer();
		valueString.append("DES_CPE [");
		valueString.append("ID=").append(CMDID).append(", ");
		valueString.append("pik=").append(this.pik).append(", ");
		valueString.append("pinblockFormat=").append(this.pinFormat).append(", ");
		valueString.append("pin=").append(this.pin == null ? null : "****").append(", ");
		valueString.append("pan=").append(this.pan == null ? null : "****" + this.pan.substring(this.pan.length() - 4)).append(", ");
		valueString.append("rHeader=").append(rHeader).append(", ");
		valueString.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		valueString.append("rcode=").append(returnCode).append(", ");
		valueString.append("rpin=").append(toHex(rPIN));
		
		valueString.append("]");
		
		return valueString.toString();
	}

	public boolean checkParam() {
		return false;
	}
	
}
