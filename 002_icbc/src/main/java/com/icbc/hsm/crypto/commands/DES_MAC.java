package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * The Class DES_MAC. Requests a MAC for the data.
 */
public class DES_MAC extends AbstractHsmCmd {

	/**
	 * All request fields are required and none has a default. mac holds the result of a normal
	 * response.
	 */
	private String inIMKsmi = null;
	private String cardSn = null;
	private String atc = null;
	private String dataLen = null;
	private byte[] data = null;

	private String mac;

	/**
	 * Instantiates a new DES_MAC.
	 */
	public DES_MAC() {
		super();
		CMDID = "DES_MAC";
	}

	/**
	 * Sets the arguments for the command.
	 * 
	 * @param head
	 *            the head
	 * @param inIMKsmi
	 *            72 hexadecimal digits
	 * @param cardSn
	 *            sixteen digits
	 * @param atc
	 *            four hexa digits
	 * @param dataLen
	 *            four hexa digits
	 * @param data
	 *            the data
	 */
	public void init(String head, String inIMKsmi, String cardSn, String atc, String dataLen, byte[] data) {
		this.setHead(head);
		this.setIncomeAck(inIMKsmi);
		this.setCardSn(cardSn);
		this.setAtc(atc);
		this.setDataLen(dataLen);
		this.setData(data);
	}

	/**
	 * Sets the inIMKsmi.
	 *
	 * @param inIMKsmi
	 *            the new inIMKsmi
	 * @return true, if successful
	 */
	public boolean setIncomeAck(String inIMKsmi) {
		if (inIMKsmi == null) {
			return false;
		}
		// The value must be exactly 72 hex digits.
		if (inIMKsmi.matches("\\p{XDigit}{72}")) {
			this.inIMKsmi = inIMKsmi;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Sets the card sn.
	 *
	 * @param cardSn
	 *            the new card sn
	 * @return true, if successful
	 */
	public boolean setCardSn(String cardSn) {
		if (cardSn == null) {
			return false;
		}
		// pattern 16 digits
		if (cardSn.matches("\\p{Digit}{16}")) {
			this.cardSn = cardSn;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Sets the atc.
	 *
	 * @param atc
	 *            the new atc
	 * @return true, if successful
	 */
	public boolean setAtc(String atc) {
		if (atc == null) {
			return false;
		}
		// The ATC must be exactly four hex digits.
		if (atc.matches("\\p{XDigit}{4}")) {
			this.atc = atc;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Sets the data length.
	 *
	 * @param dataLen
	 *            the new data length
	 * @return true, if successful
	 */
	public boolean setDataLen(String dataLen) {
		if (dataLen == null) {
			return false;
		}
		// dataLen is sent exactly as given. Nothing here compares it with data.length, so the
		// caller must keep the two consistent.
		if (dataLen.matches("\\p{XDigit}{4}")) {
			this.dataLen = dataLen;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Sets the data.
	 *
	 * @param data
	 *            the new data
	 * @return true, if successful
	 */
	public boolean setData(byte[] data) {
		if (data == null) {
			return false;
		}

		// A copy is kept, so later changes to the caller's array do not alter the request.
		this.data = Arrays.copyOfRange(data, 0, data.length);
		return true;
	}

	/**
	 * Gets the commandin byte.
	 *
	 * @return the commandin byte
	 */
	@Override
	public byte[] getCommandinByte() {

		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;

		if ((header != null) && (inIMKsmi != null) && (cardSn != null) && (atc != null) && (dataLen != null)
				&& (data != null)) {

			StringBuffer reqLeftData = new StringBuffer(128);
			StringBuffer reqRightData = new StringBuffer(128);

			reqLeftData.append(header).append(CMDID).append(inIMKsmi).append(cardSn).append(atc).append(dataLen);

			int nDataLen = data.length;

			// The right-hand part is empty here, so the total is the prefix characters plus the
			// data bytes.
			requestData = new byte[reqLeftData.length() + nDataLen + reqRightData.length()];

			// A request over 8192 bytes in total returns null.
			if (requestData.length > 8192)
				return null;

			System.arraycopy(reqLeftData.toString().getBytes(), 0, requestData, 0, (reqLeftData.length()));
			// The raw data bytes follow the dataLen text unchanged.
			System.arraycopy(data, 0, requestData, (reqLeftData.length()), nDataLen);
			System.arraycopy(reqRightData.toString().getBytes(), 0, requestData,
					(reqLeftData.length() + nDataLen), (reqRightData.length()));
		}
		return requestData;
	}

	/**
	 * Sets the response content.
	 *
	 * @param rBuf
	 *            the new response
	 */
	@Override
	public void setResponse(byte[] rBuf) {

		this.setResponseData(rBuf);
		returnCode = null;
		// Results are cleared before parsing, so an abnormal return code leaves getMac returning
		// null.
		mac = null;

		setCommonHead();

		if (isReturnCodeNormal() == false) {
			return;
		}

		// The MAC is the 8 bytes at offsets 68 to 75 of the response.
		mac = Strings.fromByteArray(Arrays.copyOfRange(responseData, 68, (68 + 8)));
	}

	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		StringBuffer info = new StringBuffer();
		info.append("DES_AQC [");
		info.append("ID=").append(CMDID).append(", ");
		info.append("inIMKac=").append(inIMKsmi).append(", ");
		info.append("cardSn=").append(cardSn).append(", ");
		info.append("atc=").append(atc).append(", ");
		info.append("dataLen=").append(dataLen).append(", ");
		info.append("data=").append(toHex(data)).append(", ");
		info.append("rHeader=").append(rHeader).append(", ");
		info.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		info.append("rcode=").append(returnCode).append(", ");
		info.append("return mac=").append(mac);
		info.append("]");
		return info.toString();
	}

	/**
	 * Gets mac
	 *
	 * @return the mac
	 */
	public String getMac() {
		return mac;
	}
}
