package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * The Class DES_KPI.
 */
public class DES_KPI extends AbstractHsmCmd {

	/**
	 * Request fields are set through the setters. rKeyUnLMK and rKCV are parsed from a normal
	 * response and are null otherwise.
	 */
	private String keyType = null;
	private String keyUsage = null;
	private String keyLength = null;
	private String parts = null;
	private String interKey = null;
	private String component = null;

	private String rKeyUnLMK;
	private String rKCV;

	/**
	 * Instantiates a new DES_KPI.
	 */
	public DES_KPI() {
		super();
		CMDID = "DES_KPI";
	}

	/**
	 * Inits the.
	 *
	 * @param head
	 *            the head
	 * @param keyType
	 *            the key type
	 * @param keyUsage
	 *            the key usage
	 * @param keyLength
	 *            the key length
	 * @param parts
	 *            the parts
	 * @param interKey
	 *            the inter key
	 * @param component
	 *            the component
	 */
	public void init(String head, String keyType, String keyUsage, String keyLength, String parts, String interKey,
			String component) {
		this.setHead(head);
		// Setter results are ignored. A rejected argument leaves its field unchanged, which on a
		// fresh command is null, so getCommandinByte then returns null.
		this.setkeyType(keyType);
		this.setkeyUsage(keyUsage);
		this.setkeyLength(keyLength);
		this.setCompParts(parts);
		this.setKey(interKey);
		this.setComponent(component);
	}

	/**
	 * Sets the key type. Key primary usage. Must specify.
	 *
	 * @param keyType
	 *            one of the accepted key type codes
	 * @return true, if successful
	 */
	public boolean setkeyType(String keyType) {
		if (keyType == null) {
			return false;
		}
		// The accepted four-digit type codes are listed in one space-separated lookup string.
		String keyTypes = "0010 0020 0030 0040 0050 0060 0070 0080 0110 0120 0140 0150 0160 0170";
		if (keyType.matches("\\p{Digit}{4}") && (keyTypes.indexOf(keyType) >= 0))
			this.keyType = keyType;
		else
			return false;
		return true;
	}

	/**
	 * Sets the key usage. Optional
	 *
	 * @param keyUsage
	 *            the new key usage, eight digits. Default: "00000000".
	 * @return true, if successful
	 */
	public boolean setkeyUsage(String keyUsage) {
		if (keyUsage == null) {
			this.keyUsage = "00000000";
		} else {
			// pattern EX "00000000"
			if ((keyUsage.length() == 8) && keyUsage.matches("\\p{Digit}{8}+")) {
				this.keyUsage = keyUsage;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets the key length. Key length flag. Must specify.
	 *
	 * @param keyLength
	 *            "1", "2" or "3"
	 * @return true, if successful
	 */
	public boolean setkeyLength(String keyLength) {
		if (keyLength == null) {
			return false;
		}
		// matches needs the whole string to fit, so only a single character 1, 2 or 3 passes; "12"
		// or " 1" fails.
		if (!keyLength.matches("[123]")) {
			return false;
		}
		this.keyLength = keyLength;
		return true;
	}

	/**
	 * Sets the parts to generate the working key
	 *
	 * @param parts
	 *            Parts to generate working key. Valid values are 0, 1 and 2.
	 * @return true, if successful
	 */
	public boolean setCompParts(String parts) {
		if (parts == null) {
			return false;
		} else {
			// Only the single characters 0, 1 or 2 pass, for the same whole-string reason.
			if (!parts.matches("[012]")) {
				return false;
			}
			this.parts = parts;
		}
		return true;
	}

	/**
	 * Sets the interKey value used with the component.
	 *
	 * @param interKey
	 *            72 hexadecimal digits. Default is all zeros.
	 * @return true, if successful
	 */
	public boolean setKey(String interKey) {
		if (interKey == null) {
			// Null stores a default instead of failing, so a null argument never blocks the
			// request.
			this.interKey = "000000000000000000000000000000000000000000000000000000000000000000000000";
		} else {
			if (interKey.matches("\\p{XDigit}{72}")) {
				this.interKey = interKey;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets the component to generate the working key
	 *
	 * @param component
	 *            component value in a string, can be single length, double length or triple length.
	 * @return true, if successful
	 */
	public boolean setComponent(String component) {
		if ((component == null) || (component.length() == 0))
			return false;
		// The component must be all hex and exactly 16, 32 or 48 digits long.
		if (component.matches("\\p{XDigit}*")
				&& ((component.length() == 16) || (component.length() == 32) || (component.length() == 48))) {
			this.component = component;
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

		// All request and result state is cleared first, so a missing field yields null and no
		// earlier result survives.
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;

		rKeyUnLMK = null;
		rKCV = null;

		// All seven fields are required. Only setkeyUsage and setKey supply defaults for null; the
		// other setters reject it.
		if ((header != null) && (keyType != null) && (keyUsage != null) && (keyLength != null) && (parts != null)
				&& (interKey != null) && (component != null)) {
			// The fields are concatenated in this fixed order with no separators.
			String request = header + CMDID + keyType + keyUsage + keyLength + parts + interKey + component;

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

		// Results are cleared before parsing, so an abnormal return code leaves both getters
		// returning null.
		this.setResponseData(rBuf);
		returnCode = null;
		rKeyUnLMK = null;
		rKCV = null;

		setCommonHead();

		if (isReturnCodeNormal() == false) {
			return;
		}

		// getting the working key
		byte[] rData = new byte[72];
		// Bytes 68 to 139 hold the 72-character working key, and the 16-character KCV follows at
		// 140 to 155.
		System.arraycopy(responseData, 68, rData, 0, 72);
		rKeyUnLMK = Strings.fromByteArray(rData);

		// getting the KCV
		rData = new byte[16];
		System.arraycopy(responseData, 140, rData, 0, 16);
		rKCV = Strings.fromByteArray(rData);
	}

	/**
	 * Get the working key
	 *
	 * @return the workingKey
	 */
	public String getWorkingKey() {
		return rKeyUnLMK;
	}

	/**
	 * Get the kcv of the working Key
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
		info.append("KPI [");
		info.append("head=").append(header).append(", ");
		info.append("ID=").append(CMDID).append(", ");
		info.append("keyType=").append(keyType).append(", ");
		info.append("keyUsage=").append(keyUsage).append(", ");
		info.append("keyLength=").append(keyLength).append(", ");
		info.append("parts=").append(parts).append(", ");
		info.append("interKey=").append(interKey).append(", ");
		info.append("component=").append(component).append(", ");
		info.append("rHeader=").append(toHex(rHeader)).append(", ");
		info.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		info.append("return code=").append(returnCode).append(", ");
		info.append("rKeyUnLMK=").append(rKeyUnLMK).append(", ");
		info.append("rKCV=").append(rKCV).append("] ");
		return info.toString();
	}
}
