/*
 * Builds the RSA_DSV request from a public key string, a hash-mode name, the data and the
 * signature. The data and the signature each carry their own 4-character hex length field. The
 * reply carries no payload, so after setResponse the caller reads the outcome from the return code
 * alone. As in the other command classes, init or the setters come first, then getCommandinByte,
 * then setResponse.
 */
package com.icbc.hsm.crypto.commands;

public class RSA_DSV extends AbstractHsmCmd {

	private String rsaPubKey = null;
	private String hashMode = null;
	private String dataLength = null;
	private byte[] data = null;
	private String signLen = null;
	private byte[] signature = null;

	public RSA_DSV() {
		this.CMDID = "RSA_DSV";
	}

	public void init(String head, String rsaPubKey, String hashMode, byte[] data, byte[] sign) {
		setHead(head);
		setRSAPubKey(rsaPubKey);
		setHashMode(hashMode);
		setData(data);
		setSignature(sign);
	}

	/**
	 * Accepts any string of exactly 1048 characters, or any all-hex string including the empty
	 * one. A rejected value keeps the previous key.
	 */
	public boolean setRSAPubKey(String rsaPubKey) {
		if (rsaPubKey == null) {
			return false;
		}
		if (rsaPubKey.length() == 1048) {
			this.rsaPubKey = rsaPubKey;
			return true;
		} else if (rsaPubKey.matches("\\p{XDigit}*")) {
			this.rsaPubKey = rsaPubKey;
			return true;
		}
		return false;
	}

	/**
	 * The value is matched case-insensitively against the five HsmCmdConstant names and stored as
	 * given.
	 */
	public boolean setHashMode(String hashMode) {
		if (hashMode == null) {
			return false;
		}
		if (hashMode.compareToIgnoreCase(HsmCmdConstant.NONEWITHRSA) == 0 ||
				hashMode.compareToIgnoreCase(HsmCmdConstant.SHA1WITHRSA) == 0 ||
				hashMode.compareToIgnoreCase(HsmCmdConstant.SHA256WITHRSA) == 0 ||
				hashMode.compareToIgnoreCase(HsmCmdConstant.SHA384WITHRSA) == 0 ||
				hashMode.compareToIgnoreCase(HsmCmdConstant.SHA512WITHRSA) == 0) {
			this.hashMode = hashMode;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * There is no separate size cap for the data. The only bound is the 8192 total checked in
	 * getCommandinByte.
	 */
	public boolean setData(byte[] data) {
		if (data == null) {
			return false;
		}

		this.dataLength = String.format("%1$04X", data.length);
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
		return true;
	}

	/**
	 * The signature length uses the same encoding as the data: a 256-byte signature gives "0100".
	 */
	public boolean setSignature(byte[] sign) {
		if (sign == null) {
			return false;
		}
		this.signLen = String.format("%1$04X", sign.length);
		this.signature = new byte[sign.length];
		System.arraycopy(sign, 0, this.signature, 0, sign.length);
		return true;
	}

	@Override
	public byte[] getCommandinByte() {
		// Only the common reply fields are cleared, because this command parses no payload of its
		// own.
		requestData = null;

		rHeader = null;
		rBackMsg = null;
		returnCode = null;

		if (header == null) {
			return requestData;
		}
		if (rsaPubKey == null) {
			return requestData;
		}
		if (hashMode == null) {
			return requestData;
		}
		if (dataLength == null || data == null) {
			return requestData;
		}
		if (signLen == null || signature == null) {
			return requestData;
		}

		// 建立消息
		String reqMsg = header + CMDID + rsaPubKey + hashMode;
		requestData = new byte[reqMsg.length() + 4
				+ data.length + 4 + signature.length];
		// The string is copied by character count, so the offsets assume one byte per character in
		// the default charset.
		System.arraycopy(reqMsg.getBytes(), 0, requestData, 0, reqMsg.length());
		System.arraycopy(dataLength.getBytes(), 0, requestData,
				reqMsg.length(), 4);
		System.arraycopy(data, 0, requestData,
				reqMsg.length() + 4, data.length);
		// The signature length field follows directly after the data, so its offset shifts with
		// data.length.
		System.arraycopy(signLen.getBytes(), 0, requestData,
				reqMsg.length() + 4 + data.length, 4);
		System.arraycopy(signature, 0, requestData,
				reqMsg.length() + 4 + data.length + 4, signature.length);
		// 检查消息长度
		if (requestData.length > 8192) {
			// An oversized message returns null, the same signal as a missing field.
			return null;
		}
		return requestData;
	}

	@Override
	public void setResponse(byte[] resp) {
		// No payload is parsed. Only returnCode and the common header fields change here.
		setResponseData(resp);

		returnCode = null;

		setCommonHead();
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("DSV [");
		buffer.append("head=").append(header).append(", ");
		buffer.append("ID=").append(CMDID).append(", ");
		buffer.append("RSAPubKey=").append(rsaPubKey).append(", ");
		buffer.append("hashMode=").append(hashMode).append(", ");
		buffer.append("dataLength=").append(dataLength).append(", ");
		buffer.append("data=").append(toHex(data)).append(", ");
		buffer.append("Sign_len=").append(signLen).append(", ");
		buffer.append("signature=").append(toHex(signature)).append(", ");
		buffer.append("rHeader=").append(toHex(rHeader)).append(", ");
		buffer.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		buffer.append("return code=").append(returnCode).append("] ");
		return buffer.toString();
	}
}
