/*
 * Builds the RSA_ENC request from a public key string, a mode of "0" or "1" and at most 7100 data
 * bytes, and parses a length-prefixed result from the reply. Unlike the other commands,
 * setResponse cuts the 32-byte header, the 32-byte echo and the 4-character return code itself
 * before reading the payload. The order of use is init or the setters, then getCommandinByte, then
 * setResponse, then getData.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class RSA_ENC extends AbstractHsmCmd {

	private String rsaPubKey = null;
	private String mode = null;
	private String dataLength = null;
	private byte[] data = null;

	// 正确响应
	private Integer rDataLength = null;
	private String rData = null;

	public RSA_ENC() {
		this.CMDID = "RSA_ENC";
	}

	public void init(String head, String rsaPubKey, String mode, byte[] data) {
		setHead(head);
		setrsaPubKey(rsaPubKey);
		setMode(mode);
		setData(data);
	}

	/**
	 * Accepts any string of exactly 1048 characters, or any all-hex string including the empty
	 * one. A rejected value keeps the previous key.
	 */
	public boolean setrsaPubKey(String rsaPubKey) {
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
	 * Only "0" or "1" pass. For digits, compareToIgnoreCase behaves like equals.
	 */
	public boolean setMode(String mode) {
		if (mode == null) {
			return false;
		}
		if (mode.compareToIgnoreCase("0") == 0 || mode.compareToIgnoreCase("1") == 0) {
			this.mode = mode;
			return true;
		} else {
			return false;
		}
	}

	public boolean setData(byte[] data) {
		if (data == null) {
			return false;
		}
		// 最多支持7100字节
		if (data.length > 7100) {
			return false;
		}
		// The cap here is 7100, against 6588 for the private-key commands: 7 + 1048 + 1 + 4 + 7100
		// = 8160, the same total as RSA_DEC with its 1560-character key. That leaves 32 characters
		// for the header.
		this.dataLength = String.format("%1$04X", data.length);
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
		return true;
	}

	@Override
	public byte[] getCommandinByte() {
		// Reply fields are reset so that getData returns null until a new reply is parsed.
		requestData = null;

		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rDataLength = null;
		rData = null;

		if (header == null) {
			return requestData;
		}
		if (rsaPubKey == null) {
			return requestData;
		}
		if (mode == null) {
			return requestData;
		}
		if (dataLength == null || data == null) {
			return requestData;
		}

		// 建立消息
		String reqMsg = header + CMDID + rsaPubKey + mode;
		// Layout is header, ID, key, mode, 4-character hex length, then raw data. The text part is
		// copied by character count, so it assumes one byte per character.
		requestData = new byte[reqMsg.length() + 4 + data.length];
		System.arraycopy(reqMsg.getBytes(), 0, requestData, 0, reqMsg.length());
		System.arraycopy(dataLength.getBytes(), 0, requestData, reqMsg.length(), 4);
		System.arraycopy(data, 0, requestData, reqMsg.length() + 4, data.length);
		// 检查消息长度
		if (requestData.length > 8192) {
			// An oversized message returns null, the same signal as a missing field.
			return null;
		}
		return requestData;
	}

	@Override
	public void setResponse(byte[] resp) {
		setResponseData(resp);

		returnCode = null;
		rDataLength = null;
		rData = null;

		// 响应: 32字节头 + 32字节回送消息 + 4字节返回码
		if (responseData.length < 68)
			return;
		// Replies shorter than 68 bytes return before this point, leaving returnCode, rDataLength
		// and rData null.
		rHeader = new byte[32];
		rBackMsg = new byte[32];
		System.arraycopy(responseData, 0, rHeader, 0, 32);
		System.arraycopy(responseData, 32, rBackMsg, 0, 32);
		byte[] returnCodeArray = new byte[4];
		System.arraycopy(responseData, 64, returnCodeArray, 0, 4);
		returnCode = Strings.fromByteArray(returnCodeArray);

		// A return code that is not normal stops parsing, with only the header, echo and
		// returnCode set.
		if (!isReturnCodeNormal())
			return;

		if (responseData.length < 72)
			return;
		byte[] dataLengthArray = new byte[4];
		System.arraycopy(responseData, 68, dataLengthArray, 0, 4);
		// The hex length at offsets 68 to 71 gives the result size: "0100" means 256 bytes
		// starting at offset 72. A non-hex field throws NumberFormatException.
		rDataLength = Integer.valueOf(Strings.fromByteArray(dataLengthArray), 16);
		// A negative length, or one that runs past the end of the reply, drops the length and
		// leaves rData null.
		if (rDataLength < 0 || rDataLength > responseData.length - 72) {
			rDataLength = null;
			return;
		}
		byte[] dataArray = new byte[rDataLength];
		System.arraycopy(responseData, 72, dataArray, 0, rDataLength);
		rData = toHex(dataArray);
	}

	public String getData() {
		return rData;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("ENC [");
		buffer.append("head=").append(header).append(", ");
		buffer.append("ID=").append(CMDID).append(", ");
		buffer.append("rsaPubKey=").append(rsaPubKey).append(", ");
		buffer.append("Mode=").append(mode).append(", ");
		buffer.append("dataLength=").append(dataLength).append(", ");
		buffer.append("data=").append(toHex(data)).append(", ");
		buffer.append("rHeader=").append(toHex(rHeader)).append(", ");
		buffer.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		buffer.append("return code=").append(returnCode).append(", ");
		buffer.append("rDataLength=").append(rDataLength).append(", ");
		buffer.append("rData=").append(rData).append("] ");
		return buffer.toString();
	}
}
