/*
 * Builds the RSA_DEC request from a private key string, a mode of "0" or "1" and at most 6588 data
 * bytes, and reads the result bytes out of the reply. Call init or the setters first, then
 * getCommandinByte to get the request, then setResponse with the reply, then getData.
 * getCommandinByte clears earlier reply fields, so a reused object never returns a result from an
 * earlier exchange.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class RSA_DEC extends AbstractHsmCmd {

	private String rsaPrivKey = null;
	private String mode = null;
	private String dataLength = null;
	private byte[] data = null;

	// 正确响应
	private Integer rDataLength = null;
	private String rData = null;

	public RSA_DEC() {
		this.CMDID = "RSA_DEC";
	}

	/**
	 * Setter results are ignored here. A rejected argument shows up later only as a null from
	 * getCommandinByte, and only if no earlier call stored a valid value for that field.
	 */
	public void init(String head, String rsaPrivKey, String mode, byte[] data) {
		setHead(head);
		setRSAPrivKey(rsaPrivKey);
		setMode(mode);
		setData(data);
	}

	/**
	 * Accepts any string of exactly 1560 characters, or an all-hex string of any other length,
	 * including the empty string because the pattern uses *. A rejected value returns false and
	 * keeps the previously stored key.
	 */
	public boolean setRSAPrivKey(String rsaPrivKey) {
		if (rsaPrivKey == null) {
			return false;
		}
		if (rsaPrivKey.length() == 1560) {
			this.rsaPrivKey = rsaPrivKey;
			return true;
		} else if (rsaPrivKey.matches("\\p{XDigit}*")) {
			this.rsaPrivKey = rsaPrivKey;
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

		// 最多支持6588字节
		if (data.length > 6588) {
			return false;
		}

		// The length is four uppercase hex digits, zero padded: 256 bytes gives "0100", and the
		// 6588-byte cap gives "19BC".
		this.dataLength = String.format("%1$04X", data.length);
		// The bytes are copied, so later changes to the caller's array do not alter the request.
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
		return true;
	}

	@Override
	public byte[] getCommandinByte() {
		// Reply fields are reset so that getData returns null until setResponse parses a new
		// answer.
		requestData = null;

		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rDataLength = null;
		rData = null;

		if (header == null) {
			return requestData;
		}
		if (rsaPrivKey == null) {
			return requestData;
		}
		if (mode == null) {
			return requestData;
		}
		if (dataLength == null || data == null) {
			return requestData;
		}

		// 建立消息
		String reqMsg = header + CMDID + rsaPrivKey + mode;
		requestData = new byte[reqMsg.length() + 4 + data.length];
		// reqMsg.length() is used as the byte count, so these offsets hold only while every
		// character encodes to one byte in the default charset.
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

		setCommonHead();
		if (!isReturnCodeNormal())
			return;

		// 响应头、回送消息和返回码之后是4字节的十六进制数据长度
		if (responseData.length < 72)
			return;
		byte[] dataLengthArray = new byte[4];
		System.arraycopy(responseData, 68, dataLengthArray, 0, 4);
		// A non-hex length field makes Integer.valueOf throw NumberFormatException out of this
		// method, leaving rData null.
		rDataLength = Integer.valueOf(Strings.fromByteArray(dataLengthArray), 16);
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
		buffer.append("DSG [");
		buffer.append("head=").append(header).append(", ");
		buffer.append("ID=").append(CMDID).append(", ");
		buffer.append("RSAPrivKey=").append(rsaPrivKey).append(", ");
		buffer.append("hashMode=").append(mode).append(", ");
		buffer.append("dataLength=").append(dataLength).append(", ");
		buffer.append("data=").append(toHex(data)).append(", ");
		buffer.append("rHeader=").append(toHex(rHeader)).append(", ");
		buffer.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		buffer.append("return code=").append(returnCode).append(", ");
		buffer.append("rDataLength=").append(rDataLength).append(", ");
		// Only the result size is printed, not its content.
		buffer.append("rData=").append(null == rData ? null : "<" + rDataLength + " bytes>").append("] ");
		return buffer.toString();
	}

}
