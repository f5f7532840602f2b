package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * The Class DES_KGL.
 */
public class DES_KGL extends AbstractHsmCmd {

	/**
	 * Request fields are filled by the setters. The r-prefixed fields hold results parsed from the
	 * last response and stay null until a normal reply is read.
	 */
	private String keyType = null;
	private String keyUsage = null;
	private String keyLength = null;
	private String kek = null;

	private String rKeyUnLMK;
	private String rKCV;
	private String rKeyUnKEK;

	/**
	 * Instantiates a new DES_KGL.
	 */
	public DES_KGL() {
		super();
		CMDID = "DES_KGL";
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
	 * @param kek
	 *            the kek
	 */
	public void init(String head, String keyType, String keyUsage, String keyLength, String kek) {
		this.setHead(head);
		// Setter results are ignored. A rejected argument leaves its field unchanged, which on a
		// fresh command is null, so getCommandinByte then returns null.
		this.setkeyType(keyType);
		this.setkeyUsage(keyUsage);
		this.setkeyLength(keyLength);
		this.setKEK(kek);
	}

	/**
	 * Sets the key type. Key primary usage. Must specify.
	 *
	 * @param keyType
	 *            the PIK, MAK, DEK, KEK or KGK.
	 * @return true, if successful
	 */
	public boolean setkeyType(String keyType) {
		if (keyType == null) {
			return false;
		}
		// Matching ignores case, but the value is stored as given, so the request carries the
		// caller's casing.
		if ((keyType.compareToIgnoreCase(HsmCmdConstant.PIK) == 0) || (keyType.compareToIgnoreCase(HsmCmdConstant.MAK) == 0)
				|| (keyType.compareToIgnoreCase(HsmCmdConstant.DEK) == 0) || (keyType.compareToIgnoreCase(HsmCmdConstant.KEK) == 0)
				|| (keyType.compareToIgnoreCase(HsmCmdConstant.KGK) == 0)) {
			this.keyType = keyType;
		} else {
			return false;
		}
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
			// Null is not an error here; it selects the default usage.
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
	 *            SINGLE, DOUBLE, TRIPLE
	 * @return true, if successful
	 */
	public boolean setkeyLength(String keyLength) {
		if (keyLength == null) {
			return false;
		}
		if ((keyLength.compareToIgnoreCase(HsmCmdConstant.SINGLE) == 0) || (keyLength.compareToIgnoreCase(HsmCmdConstant.DOUBLE) == 0)
				|| (keyLength.compareToIgnoreCase(HsmCmdConstant.TRIPLE) == 0)) {
			this.keyLength = keyLength;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Sets the KEK to export the new working key. Optional
	 *
	 * @param kek
	 *            KEK value of 72 hexadecimal characters. Default is EMPTYDESKEY, meaning the working key is
	 *            not exported.
	 * @return true, if successful
	 */
	public boolean setKEK(String kek) {
		if (kek == null) {
			// A null KEK stores EMPTYDESKEY, which setResponse reads as "no exported key in the
			// reply".
			this.kek = HsmCmdConstant.EMPTYDESKEY;
		} else {
			if (kek.length() == 72 && kek.matches("\\p{XDigit}*")) {
				this.kek = kek;
			} else {
				return false;
			}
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
		// result from an earlier exchange survives.
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;

		rKeyUnLMK = null;
		rKCV = null;
		rKeyUnKEK = null;

		// The fields are appended in this fixed order with no separators, so the order defines the
		// request layout.
		if ((header != null) && (keyType != null) && (keyUsage != null) && (keyLength != null) && (kek != null)) {
			StringBuffer request = new StringBuffer(128);
			request.append(header);
			request.append(CMDID);
			request.append(keyType);
			request.append(keyUsage);
			request.append(keyLength);
			request.append(kek);
			requestData = request.toString().getBytes();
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
		// Results are cleared before parsing, so an abnormal return code leaves every getter
		// returning null.
		returnCode = null;
		rKeyUnLMK = null;
		rKCV = null;
		rKeyUnKEK = null;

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

		// the key under the KEK is only returned when a KEK was given
		if (HsmCmdConstant.EMPTYDESKEY.compareToIgnoreCase(this.kek) != 0) {

			// length of the exported key depends on the key length flag
			int dataLen = 0;
			// The exported key takes 16 characters per length unit: SINGLE 16, DOUBLE 32, TRIPLE
			// 48. It starts at byte 156, right after the KCV. For example, DOUBLE reads bytes 156
			// to 187.
			if (keyLength.compareToIgnoreCase(HsmCmdConstant.SINGLE) == 0) {
				dataLen = 16;
			} else if (keyLength.compareToIgnoreCase(HsmCmdConstant.DOUBLE) == 0) {
				dataLen = 32;
			} else if (keyLength.compareToIgnoreCase(HsmCmdConstant.TRIPLE) == 0) {
				dataLen = 48;
			} else
				return;

			rData = new byte[dataLen];
			System.arraycopy(responseData, 156, rData, 0, dataLen);
			rKeyUnKEK = Strings.fromByteArray(rData);
		}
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
	 * Get the working key encrypted under the KEK
	 *
	 * @return the exported key
	 */
	public String getExportedKey() {
		return rKeyUnKEK;
	}

	/**
	 * Returns string of all information on the command.
	 * 
	 * @return all field information.
	 */
	@Override
	public String toString() {
		StringBuffer info = new StringBuffer();
		info.append("KGL [");
		info.append("head=").append(header).append(", ");
		info.append("ID=").append(CMDID).append(", ");
		info.append("keyType=").append(keyType).append(", ");
		info.append("keyUsage=").append(keyUsage).append(", ");
		info.append("keyLength=").append(keyLength).append(", ");
		info.append("KEK=").append(kek).append(", ");
		info.append("rHeader=").append(toHex(rHeader)).append(", ");
		info.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		info.append("return code=").append(returnCode).append(", ");
		info.append("rKeyUnLMK=").append(rKeyUnLMK).append(", ");
		info.append("rKCV=").append(rKCV).append(", ");
		info.append("rKeyUnKEK=").append(rKeyUnKEK).append("] ");
		return info.toString();
	}
}
