package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * The Class DES_KXG.
 */
public class DES_KXG extends AbstractHsmCmd {

	/**
	 * dataLength is always derived from data in setData and never set on its own. Results are null
	 * until a normal response is parsed.
	 */
	private String keyType = null;
	private String encKey = null;
	private String zmk = null;
	private String mac = null;

	private String dataLength = null;
	private byte[] data = null;

	private String rKeyUnLMK;
	private String rKCV;

	/**
	 * Instantiates a new DES_KXG.
	 */
	public DES_KXG() {
		super();
		CMDID = "DES_KXG";
	}

	/**
	 * Inits the.
	 *
	 * @param head
	 *            the head
	 * @param keyType
	 *            the key type
	 * @param encKey
	 *            the enc key
	 * @param zmk
	 *            the zmk
	 * @param mac
	 *            the mac
	 * @param data
	 *            the data
	 */
	public void init(String head, String keyType, String encKey, String zmk, String mac, byte[] data) {
		this.setHead(head);
		this.setKeyType(keyType);
		this.setEncKey(encKey);
		this.setZmk(zmk);
		this.setMAC(mac);
		this.setData(data);
	}

	/**
	 * Sets the key type. Must specify.
	 * 
	 * @param keyType
	 *            the PIK or MAK
	 * @return true, if successful
	 */
	public boolean setKeyType(String keyType) {

		if (keyType == null) {
			return false;
		}

		// Only PIK or MAK is accepted, compared ignoring case and stored as given.
		if ((keyType.compareToIgnoreCase(HsmCmdConstant.PIK) == 0) || (keyType.compareToIgnoreCase(HsmCmdConstant.MAK) == 0)) {
			this.keyType = keyType;
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Sets the enc key. Must specify.
	 * 
	 * @param encKey
	 *            the new enc key
	 * @return true, if successful
	 */
	public boolean setEncKey(String encKey) {
		if ((encKey == null) || (encKey.length() == 0))
			return false;
		// The key must be all hex and exactly 16, 32 or 48 digits long.
		if (encKey.matches("\\p{XDigit}*")
				&& ((encKey.length() == 16) || (encKey.length() == 32) || (encKey.length() == 48))) {
			this.encKey = encKey;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Sets the zmk. Must be 72 hexadecimal digits.
	 * 
	 * @param zmk
	 *            the new zmk
	 * @return true, if successful
	 */
	public boolean setZmk(String zmk) {
		if (zmk == null) {
			return false;
		}

		if (zmk.matches("\\p{XDigit}{72}")) {
			this.zmk = zmk;
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Sets the data. Maximal length is 8025 bytes.
	 * 
	 * @param data
	 *            the new data
	 * @return true, if successful
	 */
	public boolean setData(byte[] data) {
		if (data == null) {
			return false;
		}

		// 8025 bytes is the most accepted. getCommandinByte still refuses the request if the
		// prefix plus data exceeds 8192 bytes.
		if (data.length > 8025) {
			return false;
		} else {
			// The length is four upper-case hex digits; for example, 16 bytes gives "0010" and
			// 8025 gives "1F59".
			dataLength = String.format("%1$04X", data.length);
			this.data = new byte[data.length];
			// A copy is kept, so later changes to the caller's array do not alter the request.
			System.arraycopy(data, 0, this.data, 0, data.length);
		}

		return true;
	}

	/**
	 * Sets the mac. Must specify.
	 * 
	 * @param mac
	 *            the new mac
	 * @return true, if successful
	 */
	public boolean setMAC(String mac) {
		if (mac == null) {
			return false;
		}
		// Any non-null string is accepted; its format is not checked.
		this.mac = mac;
		return true;
	}

	@Override
	public byte[] getCommandinByte() {

		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rKeyUnLMK = null;
		rKCV = null;

		// All seven fields are required, and none has a default.
		if ((header != null) && (zmk != null) && (keyType != null) && (encKey != null) && (dataLength != null)
				&& (data != null) && (mac != null)) {

			StringBuffer request = new StringBuffer();

			request.append(header);
			request.append(CMDID);
			request.append(keyType);
			request.append(encKey);
			request.append(zmk);
			request.append(mac);
			request.append(dataLength);

			// The text fields are encoded first. The raw data bytes then follow dataLength
			// unchanged.
			byte[] bStr1 = request.toString().getBytes();
			int reqLength = request.length();
			request.setLength(0);
			requestData = new byte[reqLength + data.length];
			// A request over 8192 bytes in total returns null.
			if (requestData.length > 8192) {
				return null;
			}
			System.arraycopy(bStr1, 0, requestData, 0, reqLength);
			System.arraycopy(data, 0, requestData, reqLength, data.length);
		}
		return requestData;
	}

	@Override
	public void setResponse(byte[] rBuf) {

		this.setResponseData(rBuf);
		returnCode = null;
		rKeyUnLMK = null;
		rKCV = null;

		setCommonHead();

		if (isReturnCodeNormal() == false) {
			return;
		}

		byte[] rData = new byte[72];
		// Bytes 68 to 139 hold the 72-character working key, and the 16-character KCV follows at
		// 140 to 155.
		System.arraycopy(responseData, 68, rData, 0, 72);
		rKeyUnLMK = Strings.fromByteArray(rData);

		rData = new byte[16];
		System.arraycopy(responseData, 140, rData, 0, 16);
		rKCV = Strings.fromByteArray(rData);
	}

	/**
	 * Gets the working key.
	 * 
	 * @return the working key
	 */
	public String getWorkingKey() {
		return rKeyUnLMK;
	}

	/**
	 * Gets the kCV.
	 * 
	 * @return the kCV
	 */
	public String getKCV() {
		return rKCV;
	}

	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {

		StringBuffer info = new StringBuffer();

		info.append("KXG [");
		info.append("head=").append(header).append(", ");
		info.append("ID=").append(CMDID).append(", ");
		info.append("KeyType=").append(keyType).append(", ");
		info.append("encKey=").append(encKey).append(", ");
		info.append("zmk=").append(zmk).append(", ");
		info.append("mac=").append(mac).append(", ");
		info.append("dataLength=").append(dataLength).append(", ");
		info.append("data=").append(toHex(data)).append(", ");
		info.append("rHeader=").append(toHex(rHeader)).append(", ");
		info.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		info.append("return code=").append(returnCode).append(", ");
		info.append("rKeyUnLMK=").append(rKeyUnLMK).append(", ");
		info.append("rKCV=").append(rKCV).append("] ");

		return info.toString();
	}
}
