/*
 * Sends a key usage mode and parses a successful reply into a 152-character public key and a
 * 216-character key under LMK. setMode accepts the three usage constants in any case.
 * getCommandinByte returns null unless header and mode are set, and otherwise sends them as text
 * after the command id. setResponse fills both keys only when the return code is normal; otherwise
 * getPublicKey and getPrivateKey return null.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

public class SM2_KPG extends AbstractHsmCmd {
	/*
	 * Input： ID -> SM2_KPG Mode(KeyUsage) Output： PublicKey:152 char at offset 68
	 * KeyUnderLMK:216 char at offset 220
	 */

	private String mode = null;
	private String rSM2PubKey = null;
	private String rSM2PrivKey = null;

	public SM2_KPG() {
		CMDID = "SM2_KPG";
	}

	public void init(String header, String mode) {
		setHead(header);
		setMode(mode);
	}

	// expect: sign, encryption or both
	public boolean setMode(String mode) {
		if (mode == null) {
			return false;
		}
		if ((mode.compareToIgnoreCase(HsmCmdConstant.SM2_KEY_USAGE_SIGN) != 0) 
				&& (mode.compareToIgnoreCase(HsmCmdConstant.SM2_KEY_USAGE_ENCRYPTION) != 0) 
				&& (mode.compareToIgnoreCase(HsmCmdConstant.SM2_KEY_USAGE_BOTH) != 0)) {
			return false;
		}
		this.mode = mode;
		return true;
	}

	@Override
	public byte[] getCommandinByte() {
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		this.rSM2PubKey = null;
		this.rSM2PrivKey = null;
		// check null
		if (this.header == null || this.mode == null) {
			return this.requestData;
		}
		String tempStr = this.header + this.CMDID + this.mode;
		// Copies the first tempStr.length() bytes of the encoded string, which is the whole
		// message when every character encodes to one byte.
		this.requestData = Arrays.copyOfRange(tempStr.getBytes(), 0, tempStr.length());
		return this.requestData;
	}

	@Override
	public void setResponse(byte[] rByte) {
		this.setResponseData(rByte);
		this.returnCode = null;

		this.rSM2PubKey = null;
		this.rSM2PrivKey = null;
		this.setCommonHead();
		if (!this.isReturnCodeNormal()) {
			return;
		}

		// The public key fills 68..219 and the LMK key fills 220..435, so a normal reply must be
		// at least 436 bytes or arraycopy throws.
		byte[] tempKey = new byte[152];
		System.arraycopy(this.responseData, 68, tempKey, 0, 152);
		this.rSM2PubKey = Strings.fromByteArray(tempKey);
		byte[] tempLmkKey = new byte[216];
		System.arraycopy(this.responseData, 220, tempLmkKey, 0, 216);
		this.rSM2PrivKey = Strings.fromByteArray(tempLmkKey);
	}

	public String getPublicKey() {
		return (this.rSM2PubKey);
	}

	public String getPrivateKey() {
		return this.rSM2PrivKey;
	}

	@Override
	public String toString() {
		StringBuffer tempStr = new StringBuffer();
		tempStr.append("KGL [");
		tempStr.append("head=").append(this.header).append(", ");
		tempStr.append("ID=").append(this.CMDID).append(", ");
		tempStr.append("mode=").append(this.mode).append(", ");
		tempStr.append("rHeader=").append(toHex(this.rHeader)).append(", ");
		tempStr.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
		tempStr.append("return code=").append(this.returnCode).append(", ");
		tempStr.append("rSM2PubKey=").append(this.rSM2PubKey).append(", ");
		tempStr.append("rSM2PrivKey=").append(this.rSM2PrivKey).append("] ");
		return tempStr.toString();
	}
}
