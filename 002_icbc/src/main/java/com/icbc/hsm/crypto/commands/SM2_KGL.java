/*
 * Sends a PIK, MAK or DEK key type, an eight-digit usage, output format "1" or "2" and a
 * 152-hex-digit SM2 public key, then splits the reply. The setters validate each value, and usage
 * defaults to "00000000". getCommandinByte concatenates all of them as text after header and
 * command id, and returns null if a field is unset or the total exceeds 8192 bytes. On a normal
 * return code, setResponse reads a 56-character key under LMK at offset 68, a hex length at 124
 * and the exported key bytes from 128, which it hex-encodes.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class SM2_KGL extends AbstractHsmCmd {
	/*
	 * Input： ID -> SM2_KGL KeyType -> PIK / MAK / DEK KeyUsage -> 00000000/8 digits
	 * OutputFormat -> 1 / 2 SM2publicKeyOut Output： KeyUnderLMK:56 char at
	 * offset 68 OutLen:4H ExportKeyUnderSM2:nB
	 */

	private String keyType = null;
	private String keyUsage = null;
	private String outformat = null;
	private String sm2PubKey = null;

	private String rKeyUnLMK;
	private int outLen;
	private String out;

	public SM2_KGL() {
		CMDID = "SM2_KGL";
	}

	public void init(String header, String keyType, String keyUsage, String outformat, String sm2PubKey) {
		setHead(header);
		setkeyType(keyType);
		setkeyUsage(keyUsage);
		setOutformat(outformat);
		setSM2PubKey(sm2PubKey);
	}

	// expect: PIK, MAK, DEK
	public boolean setkeyType(String keyType) {
		if (keyType == null) {
			return false;
		}
		if ((keyType.compareToIgnoreCase(HsmCmdConstant.PIK) != 0) 
				&& (keyType.compareToIgnoreCase(HsmCmdConstant.MAK) != 0) 
				&& (keyType.compareToIgnoreCase(HsmCmdConstant.DEK) != 0)) {
			return false;
		}
		this.keyType = keyType;
		return true;
	}

	/**
	 * Unlike the other setters, this one accepts null and replaces it with the usage "00000000".
	 */
	public boolean setkeyUsage(String keyUsage) {
		if (keyUsage == null) {
			this.keyUsage = "00000000";
			return true;
		}
		// Exactly eight decimal digits are required.
		if ((keyUsage.length() != 8) || (!keyUsage.matches("\\p{Digit}{8}+"))) {
			return false;
		}
		this.keyUsage = keyUsage;
		return true;
	}

	// expect: 1, 2
	public boolean setOutformat(String outformat) {
		if (outformat == null) {
			return false;
		}
		// Only the single characters "1" and "2" pass.
		if ((!"1".equalsIgnoreCase(outformat)) && (!"2".equalsIgnoreCase(outformat))) {
			return false;
		}
		this.outformat = outformat;
		return true;
	}

	// expect 152 char
	public boolean setSM2PubKey(String sm2PubKey) {
		if (sm2PubKey == null) {
			return false;
		}
		if ((sm2PubKey.length() != 152) || (!sm2PubKey.matches("\\p{XDigit}*"))) {
			return false;
		}
		this.sm2PubKey = sm2PubKey;
		return true;
	}

	@Override
	public byte[] getCommandinByte() {
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		// check null
		if (this.header == null || this.keyType == null || this.keyUsage == null || this.outformat == null
				|| this.sm2PubKey == null) {
			return this.requestData;
		}
		// Every field is text, so the whole request is one string converted to bytes.
		String tempStr = this.header + this.CMDID + this.keyType + this.keyUsage + this.outformat + this.sm2PubKey;
		this.requestData = tempStr.getBytes();
		if (this.requestData.length > 8192) {
			this.requestData = null;
		}
		return this.requestData;
	}

	@Override
	public void setResponse(byte[] rByte) {
		this.setResponseData(rByte);
		this.returnCode = null;
		this.rKeyUnLMK = null;

		// outLen and out are reset, so a failed reply leaves 0 and null instead of stale values.
		this.outLen = 0;
		this.out = null;
		this.setCommonHead();
		if (!this.isReturnCodeNormal()) {
			return;
		}

		// The offsets chain: 56 key characters fill 68..123, the four hex length digits sit at
		// 124..127, and the exported bytes start at 128. A length of "0060" copies 96 bytes, which
		// toHex turns into the string returned by getExportedKey.
		byte[] tempKey = new byte[56];
		System.arraycopy(this.responseData, 68, tempKey, 0, 56);
		this.rKeyUnLMK = Strings.fromByteArray(tempKey);
		byte[] tempLen = new byte[4];
		System.arraycopy(this.responseData, 124, tempLen, 0, 4);
		this.outLen = Integer.parseInt(Strings.fromByteArray(tempLen), 16);
		byte[] keyBytes = new byte[this.outLen];
		System.arraycopy(this.responseData, 128, keyBytes, 0, this.outLen);
		this.out = toHex(keyBytes);
	}

	public String getWorkingKey() {
		return (this.rKeyUnLMK);
	}

	public String getExportedKey() {
		return (this.out);
	}

	@Override
	public String toString() {
		StringBuffer tempStr = new StringBuffer();
		tempStr.append("KGL [");
		tempStr.append("head=").append(this.header).append(", ");
		tempStr.append("ID=").append(this.CMDID).append(", ");
		tempStr.append("keyType=").append(this.keyType).append(", ");
		tempStr.append("keyUsage=").append(this.keyUsage).append(", ");
		tempStr.append("outformat=").append(this.outformat).append(", ");
		tempStr.append("SM2PubKey=").append(this.sm2PubKey).append(", ");
		tempStr.append("rHeader=").append(toHex(this.rHeader)).append(", ");
		tempStr.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
		tempStr.append("return code=").append(this.returnCode).append(", ");
		tempStr.append("rKeyUnLMK=").append(this.rKeyUnLMK).append(", ");
		tempStr.append("outLen=").append(this.outLen).append(", ");
		tempStr.append("out=").append(this.out).append("] ");
		return tempStr.toString();
	}
}
