package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

/**
 * DES_AQC指令：以IMKac、卡片序号、ATC、ARQC及数据校验ARQC。
 */
public class DES_AQC extends AbstractHsmCmd{
	
	/**
	 * Text fields go into the request in this order, and the data follows them as raw bytes.
	 */
	private String inIMKac = null;
	private String cardSn = null;
	private String atc = null;
	private String arqc = null;
	private String dataLen = null;
	private byte[] data = null;

	
	public DES_AQC(){
		CMDID = "DES_AQC";
	}
	
	/**
	 * 配置加密指令
	 * @param head
	 * @param inIMKac
	 * @param cardSn
	 * @param atc
	 * @param arqc
	 * @param dataLen
	 * @param data
	 */
	public void init(String head, String inIMKac, String cardSn, String atc, String arqc, String dataLen, byte[] data){
		// Setter results are ignored, so a rejected argument leaves that field as it was.
		setHead(head);
		setIncomeAck(inIMKac);
		setCardSn(cardSn);
		setAtc(atc);
		setArqc(arqc);
		setDataLen(dataLen);
		setData(data);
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
	 * set the dataLen
	 * @param dataLen
	 * @return true if the format is right
	 */
	public boolean setDataLen(String dataLen){
		if(dataLen == null){
			return false;
		}
		// Four hex digits, sent as given. Nothing here ties this value to data.length.
		if(!dataLen.matches("\\p{XDigit}{4}")){
			return false;
		}
		
		this.dataLen = dataLen;
		
		return true;
	}

	/**
	 * set the data
	 * @param data
	 * @return true if the data is not null
	 */
	public boolean setData(byte[] data){
		if(data == null){
			return false;
		}

		// The array is copied whole, so an empty array is accepted, and later changes to the
		// caller's array do not reach the request.
		this.data = Arrays.copyOfRange(data, 0, data.length);
		
		return true;
	}
	
	@Override
	public byte[] getCommandinByte(){
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		
		if(header != null && inIMKac != null && cardSn != null && atc != null
				&& arqc != null && dataLen != null && data != null){
			StringBuffer requestString = new StringBuffer(128);
			StringBuffer requestBytes = new StringBuffer(128);
			requestString.append(header)
				.append(CMDID)
				.append(inIMKac)
				.append(cardSn)
				.append(atc)
				.append(arqc)
				.append(dataLen)
				;
			// Layout is the text part (header plus 7 + 72 + 16 + 4 + 16 + 4 = 119 characters),
			// then the data bytes. With 32 bytes of data the request is header plus 151 bytes.
			int dataLength = data.length;
			int totalLength = requestString.length() + dataLength + requestBytes.length(); 
			requestData = new byte[totalLength];
			// The 8192-byte limit includes the data, so large data makes this method return null.
			if(requestData.length > 8192){
				return null;
			}
			
			System.arraycopy(requestString.toString().getBytes(), 0, requestData, 0, requestString.length());
			System.arraycopy(data, 0, requestData, requestString.length(), dataLength);
			System.arraycopy(requestBytes.toString().getBytes(), 0, requestData, requestString.length() + dataLength, requestBytes.length());
		}
		
		return requestData;
	}

	@Override
	public void setResponse(byte[] data) {
		setResponseData(data);

		returnCode = null;

		//set the common data - head, backhead and return code
		setCommonHead();
		
		// This command sets no result fields of its own. The outcome is only the return code set
		// by setCommonHead.
		if(!isReturnCodeNormal()){
			return;
		}
		
	}
	
	@Override
	public String toString() {
		StringBuffer valueString = new StringBuffer();
		valueString.append("DES_AQC [");
		valueString.append("ID=").append(CMDID).append(", ");
		valueString.append("inIMKac=").append(this.inIMKac).append(", ");
		valueString.append("cardSn=").append(this.cardSn).append(", ");
		valueString.append("atc=").append(this.atc).append(", ");
		valueString.append("arqc=").append(this.arqc).append(", ");
		valueString.append("dataLen=").append(this.dataLen).append(", ");
		valueString.append("data=").append(toHex(this.data)).append(", ");
		valueString.append("rHeader=").append(rHeader).append(", ");
		valueString.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		valueString.append("rcode=").append(returnCode).append(", ");
		
		valueString.append("]");
		
		return valueString.toString();
	}

	public boolean checkParam() {
		return false;
	}
	
}
