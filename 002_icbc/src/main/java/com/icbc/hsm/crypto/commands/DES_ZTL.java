/*
 * Builds the DES_ZTL request, which carries an encrypted key together with a KEK, algorithm, key
 * type and usage, and reads back a 72-character working key and a 16-character check value. keyAlg
 * is fixed and keyUsage has a default, so only the header, kek, keyType and encryptedKey must be
 * supplied. setResponse fills the two result strings only on a normal return code.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

public class DES_ZTL extends AbstractHsmCmd {

	private String kek = null;

	/**
	 * No method here changes this, so every request carries "01".
	 */
	private String keyAlg = "01";

	private String keyType = null;

	private String keyUsage = null;

	private String encryptedKey = null;

	private String rKeyUnLMK;

	private String rKCV;

	public DES_ZTL() {
		CMDID = "DES_ZTL";
	}

	public void init(String head, String kek, String keyType, String keyUsage, String encryptedKey) {
		setHead(head);
		setKEK(kek);
		setkeyType(keyType);
		setkeyUsage(keyUsage);
		setEncryptedKey(encryptedKey);
	}

	public boolean setKEK(String kek) {
		if (kek == null)
			return false;
		else {
			if (kek.length() != 72 || !kek.matches("\\p{XDigit}*"))
				return false;
			else {
				this.kek = kek;
				return true;
			}
		}
	}

	public boolean setkeyType(String keyType) {
		if (keyType == null) {
			return false;
		} else if (keyType.compareToIgnoreCase(HsmCmdConstant.KGK) != 0
				&& keyType.compareToIgnoreCase(HsmCmdConstant.PIK) != 0
				&& keyType.compareToIgnoreCase(HsmCmdConstant.MAK) != 0
				&& keyType.compareToIgnoreCase(HsmCmdConstant.DEK) != 0) {
			return false;
		} else {
			this.keyType = keyType;
			return true;
		}
	}

	public boolean setkeyUsage(String keyUsage) {
		if (keyUsage == null) {
			// Null is accepted: it stores the default and succeeds, unlike the other setters.
			this.keyUsage = "00000000";
			return true;
		}
		else if (keyUsage.length() != 8 || !keyUsage.matches("\\p{Digit}{8}+"))
			return false;
		else {
			this.keyUsage = keyUsage;
			return true;
		}
	}

	public boolean setEncryptedKey(String encryptedKey) {

		if (encryptedKey == null || encryptedKey.length() == 0)
			return false;
		else {
			// 16, 32 or 48 hex digits.
			if (!encryptedKey.matches("\\p{XDigit}*")
					|| (encryptedKey.length() != 16 && encryptedKey.length() != 32 && encryptedKey.length() != 48))
				return false;
			else {
				this.encryptedKey = encryptedKey;
				return true;
			}
		}
	}

	public byte[] getCommandinByte() {

		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rKeyUnLMK = null;
		rKCV = null;
		if (this.header != null && kek != null && keyType != null && keyUsage != null && encryptedKey != null) {

			String str = this.header + CMDID + kek + keyAlg + keyType + keyUsage + encryptedKey;
			byte[] SourceMsg = str.getBytes();
			// Copies str.length() bytes, which is the whole encoded string when each character
			// encodes to one byte.
			requestData = Arrays.copyOfRange(SourceMsg, 0, str.length());
		}
		return requestData;
	}

	public void setResponse(byte[] result) {
		setResponseData(result);
		this.returnCode = null;
		rKeyUnLMK = null;
		rKCV = null;
		this.setCommonHead();

		if (!this.isReturnCodeNormal())
			return;
		// The key is 72 characters at positions 68 to 139 and the check value the 16 after it, at
		// 140 to 155. A normal response shorter than 156 bytes makes arraycopy throw.
		byte[] workKey = new byte[72];
		System.arraycopy(responseData, 68, workKey, 0, 72);
		rKeyUnLMK = Strings.fromByteArray(workKey);

		byte[] keyCheckValue = new byte[16];
		System.arraycopy(responseData, 140, keyCheckValue, 0, 16);
		rKCV = Strings.fromByteArray(keyCheckValue);
	}

	public String getWorkingKey() {
		return rKeyUnLMK;
	}

	public String getKCV() {
		return rKCV;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ZTL [");
		sb.append("head=").append(header).append(", ");
		sb.append("ID=").append(CMDID).append(", ");
		sb.append("KEK=").append(kek).append(", ");
		sb.append("keyAlg=").append(keyAlg).append(", ");
		sb.append("keyType=").append(keyType).append(", ");
		sb.append("keyUsage=").append(keyUsage).append(", ");
		sb.append("EncryptedKey=").append(encryptedKey).append(", ");
		sb.append("rHeader=").append(toHex(rHeader)).append(", ");
		sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		sb.append("return code=").append(returnCode).append(", ");
		sb.append("rKeyUnLMK=").append(rKeyUnLMK).append(", ");
		sb.append("rKCV=").append(rKCV).append("] ");
		return sb.toString();
	}

}
