package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * DES_APC指令：以IMKac、卡片序号、ATC、ARQC和ARC计算ARPC。
 */
public class DES_APC extends AbstractHsmCmd{
	
	/**
	 * All request fields are hex or digit strings. They are sent as text one after another, in
	 * this order, with no separators.
	 */
	private String inIMKac = null;
	private String cardSn = null;
	private String atc = null;
	private String arqc = null;
	private String arc = null;
	
	private String arpc = null;
	
	public DES_APC(){
		CMDID = "DES_APC";
	}
	
	/**
	 * 配置加密指令
	 * @param head
	 * @param inIMKac
	 * @param cardSn
	 * @param atc
	 * @param arqc
	 * @param arc
	 */
	public void init(String head, String inIMKac, String cardSn, String atc, String arqc, String arc){
		// Setter results are ignored, so a rejected argument leaves that field as it was.
		setHead(head);
		setIncomeAck(inIMKac);
		setCardSn(cardSn);
		setAtc(atc);
		setArqc(arqc);
		setArc(arc);
	}
	
	/**
	 * set the IMKac
	 * @param inIMKac
	 * @return true if the format is right
	 */
	public boolean setIncomeAck(String inIMKac){
		if(inIMKac == null){
			return false;
		}
		// DES key
		if(!inIMKac.matches("\\p{XDigit}{72}")){
			return false;
		}
		
		this.inIMKac = inIMKac;
		
		return true;
	}
	
	/**
	 * set the cardSn
	 * @param cardSn
	 * @return true if the format is right
	 */
	public boolean setCardSn(String cardSn){
		if(cardSn == null){
			return false;
		}
		// 16 decimal digits, unlike the hex-only fields that follow.
		if(!cardSn.matches("\\p{Digit}{16}")){
			return false;
		}
		
		this.cardSn = cardSn;
		
		return true;
	}
	
	/**
	 * set the atc
	 * @param atc
	 * @return true if the format is right
	 */
	public boolean setAtc(String atc){
		if(atc == null){
			return false;
		}
		// ATC and ARC are 4 hex digits each, and ARQC is 16.
		if(!atc.matches("\\p{XDigit}{4}")){
			return false;
		}
		
		this.atc = atc;
		
		return true;
	}
	
	/**
	 * set the arqc
	 * @param arqc
	 * @return true if the format is right
	 */
	public boolean setArqc(String arqc){
		if(arqc == null){
			return false;
		}
		if(!arqc.matches("\\p{XDigit}{16}")){
			return false;
		}
		
		this.arqc = arqc;
		
		return true;
	}
	
	/**
	 * set the arc
	 * @param arc
	 * @return true if the format is right
	 */
	public boolean setArc(String arc){
		if(arc == null){
			return false;
		}
		if(!arc.matches("\\p{XDigit}{4}")){
			return false;
		}
		
		this.arc = arc;
		
		return true;
	}

	@Override
	public byte[] getCommandinByte(){
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		
		if(header != null && inIMKac != null && cardSn != null && atc != null
				&& arqc != null && arc != null){
			StringBuffer requestString = new StringBuffer(128);
			StringBuffer requestBytes = new StringBuffer(128);
			requestString.append(header)
				.append(CMDID)
				.append(inIMKac)
				.append(cardSn)
				.append(atc)
				.append(arqc)
				.append(arc)
				;
	
			// requestBytes stays empty, so the length is just the text: header plus 7 + 72 + 16 +
			// 4 + 16 + 4 = 119 characters.
			int totalLength = requestString.length() + requestBytes.length(); 
			requestData = new byte[totalLength];
			// A request longer than 8192 bytes returns null instead of data.
			if(requestData.length > 8192){
				return null;
			}
			
			System.arraycopy(requestString.toString().getBytes(), 0, requestData, 0, requestString.length());
			System.arraycopy(requestBytes.toString().getBytes(), 0, requestData, requestString.length(), requestBytes.length());
		}
		
		return requestData;
	}

	@Override
	public void setResponse(byte[] data) {
		setResponseData(data);

		returnCode = null;
		arpc = null;

		//set the common data - head, backhead and return code
		setCommonHead();
		
		// On a normal code the ARPC is the 16 bytes at offsets 68 to 83, read as a string.
		// Otherwise arpc stays null.
		if(!isReturnCodeNormal()){
			return;
		}
		
		arpc = Strings.fromByteArray(Arrays.copyOfRange(responseData, 68, 84));
	}
	
	@Override
	public String toString() {
		StringBuffer valueString = new StringBuffer();
		valueString.append("DES_APC [");
		valueString.append("ID=").append(CMDID).append(", ");
		valueString.append("inIMKac=").append(this.inIMKac).append(", ");
		valueString.append("cardSn=").append(this.cardSn).append(", ");
		valueString.append("atc=").append(this.atc).append(", ");
		valueString.append("arqc=").append(this.arqc).append(", ");
		valueString.append("arc=").append(this.arc).append(", ");
		valueString.append("rHeader=").append(rHeader).append(", ");
		valueString.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		valueString.append("rcode=").append(returnCode).append(", ");
		valueString.append("return arpc=").append(this.arpc);
		
		valueString.append("]");
		
		return valueString.toString();
	}

	public String getArpc() {
		return arpc;
	}

	public boolean checkParam() {
		return false;
	}
}
