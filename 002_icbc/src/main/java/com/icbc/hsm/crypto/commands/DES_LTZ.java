package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * The Class DES_LTZ.
 */
public class DES_LTZ extends AbstractHsmCmd {

	/**
	 * rKeyUnZMK and rKCV are parsed from a normal response and are null otherwise.
	 */
	private String kek = null;
	private String workingKey = null;
	private String rKeyUnZMK;
	private String rKCV;

	/**
	 * Instantiates a new LTZ.
	 */
	public DES_LTZ() {
		super();
		CMDID = "DES_LTZ";
	}

	/**
	 * Inits the.
	 *
	 * @param head
	 *            the head
	 * @param kek
	 *            the kek
	 * @param workingKey
	 *            the working key
	 */
	public void init(String head, String kek, String workingKey) {
		this.setHead(head);
		this.setKEK(kek);
		this.setWorkingKey(workingKey);
	}

	/**
	 * Sets the KEK. Must specify.
	 *
	 * @param kek
	 *            the kek, 72 hexadecimal characters.
	 * @return true, if successful
	 */
	public boolean setKEK(String kek) {

		if (kek == null) {
			// Unlike DES_KGL, a null KEK is rejected here rather than defaulted.
			return false;
		}

		if (kek.length() == 72 && kek.matches("\\p{XDigit}*")) {
			this.kek = kek;
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Sets the working key. Must specify
	 *
	 * @param workingKey
	 *            the working key as 72 hexadecimal digits.
	 * @return true, if successful
	 */
	public boolean setWorkingKey(String workingKey) {
		if (workingKey == null) {
			return false;
		}

		// The working key must be exactly 72 hex digits.
		if (workingKey.matches("\\p{XDigit}{72}")) {
			this.workingKey = workingKey;
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Gets the commandin byte.
	 *
	 * @return the commandin byte
	 */
	@Override
	public byte[] getCommandinByte() {

		// All request and result state is cleared first, so a missing field yields null.
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rKeyUnZMK = null;
		rKCV = null;

		if ((header != null) && (kek != null) && (workingKey != null)) {

			// The fields are joined in this fixed order with no separators.
			String request = header + CMDID + kek + workingKey;

			requestData = Arrays.copyOfRange(request.getBytes(), 0, request.length());
		}
		return requestData;
	}

	/**
	 * Sets the return response.
	 *
	 * @param rBuf
	 *            the new response
	 */
	@Override
	public void setResponse(byte[] rBuf) {

		this.setResponseData(rBuf);
		// Results are cleared before parsing, so an abnormal return code leaves both getters
		// returning null.
		returnCode = null;
		rKeyUnZMK = null;
		rKCV = null;

		setCommonHead();

		if (isReturnCodeNormal() == false) {
			return;
		}

		// the key fills the response between the header and the trailing 16-byte KCV
		byte[] rData = new byte[responseData.length - 68 - 16];
		// For example, a 156-byte response gives a 72-byte key at 68 to 139. A response under 84
		// bytes makes the length negative and throws.
		System.arraycopy(responseData, 68, rData, 0, rData.length);
		rKeyUnZMK = Strings.fromByteArray(rData);

		rData = new byte[16];
		// The KCV is taken from the last 16 bytes, so its position follows the response length.
		System.arraycopy(responseData, responseData.length - rData.length, rData, 0, rData.length);
		rKCV = Strings.fromByteArray(rData);
	}

	/**
	 * Get the key returned by the command.
	 *
	 * @return the key
	 */
	public String getKey() {
		return rKeyUnZMK;
	}

	/**
	 * Get the kcv of the key
	 *
	 * @return the kcv
	 */
	public String getKCV() {
		return rKCV;
	}

	/**
	 * Returns string of all information on the command.
	 * 
	 * @return all field information.
	 */
	@Override
	public String toString() {
		StringBuffer info = new StringBuffer();

		info.append("LTZ [");
		info.append("head=").append(header).append(", ");
		info.append("ID=").append(CMDID).append(", ");
		info.append("KEK=").append(kek).append(", ");
		info.append("workingKey=").append(workingKey).append(", ");
		info.append("rHeader=").append(toHex(rHeader)).append(", ");
		info.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		info.append("return code=").append(returnCode).append(", ");
		info.append("rKeyUnZMK=").append(rKeyUnZMK).append(", ");
		info.append("rKCV=").append(rKCV).append("] ");
		return info.toString();
	}
}
