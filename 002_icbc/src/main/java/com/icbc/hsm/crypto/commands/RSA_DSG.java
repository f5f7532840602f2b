/*
 * Builds the RSA_DSG request from a private key string, one of five hash-mode names and at most
 * 6588 data bytes, and reads a length-prefixed signature out of the reply. The order of use is
 * init or the setters, then getCommandinByte, then setResponse, then getSignature.
 * getCommandinByte resets the signature fields, so a failed or missing reply leaves getSignature
 * returning null rather than an earlier signature.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class RSA_DSG extends AbstractHsmCmd {

	private String rsaPrivKey = null;
	private String hashMode = null;
	private String dataLength = null;
	private byte[] data = null;

	// 正确响应
	private Integer rSignatureLength = null;
	private String rSignature = null;

	public RSA_DSG() {
		this.CMDID = "RSA_DSG";
	}

	public void init(String head, String rsaPrivKey, String hashMode, byte[] data) {
		setHead(head);
		setRSAPrivKey(rsaPrivKey);
		setHashMode(hashMode);
		setData(data);
	}

	/**
	 * Same rule as the other private-key setter: exactly 1560 characters, or any all-hex string
	 * including the empty one. A rejected value keeps the previous key.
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
	 * The value is matched against the five HsmCmdConstant names ignoring case, but the caller's
	 * own spelling is what gets stored and sent.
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

	public boolean setData(byte[] data) {
		if (data == null) {
			return false;
		}

		// 最多支持6588字节
		if (data.length > 6588) {
			return false;
		}

		// Example: 300 bytes are encoded as "012C".
		this.dataLength = String.format("%1$04X", data.length);
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
		return true;
	}

	@Override
	public byte[] getCommandinByte() {
		// Clearing these fields means getSignature returns null until setResponse parses a new
		// reply.
		requestData = null;

		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rSignatureLength = null;
		rSignature = null;

		if (header == null) {
			return requestData;
		}
		if (rsaPrivKey == null) {
			return requestData;
		}
		if (hashMode == null) {
			return requestData;
		}
		if (dataLength == null || data == null) {
			return requestData;
		}

		// 建立消息
		String reqMsg = header + CMDID + rsaPrivKey + hashMode;
		// The length of hashMode comes from HsmCmdConstant, so how much room is left for the
		// header under 8192 depends on which mode is chosen. The fixed part is 7 + 1560 + 4 +
		// data.length.
		requestData = new byte[reqMsg.length() + 4 + data.length];
		// The byte count equals reqMsg.length(), which holds only for characters that encode to
		// one byte in the default charset.
		System.arraycopy(reqMsg.getBytes(), 0, requestData, 0, reqMsg.length());
		System.arraycopy(dataLength.getBytes(), 0, requestData, reqMsg.length(), 4);
		System.arraycopy(data, 0, requestData, reqMsg.length() + 4, data.length);
		// 检查消息长度
		if (requestData.length > 8192) {
			return null;
		}
		return requestData;
	}

	@Override
	public void setResponse(byte[] resp) {
		setResponseData(resp);

		returnCode = null;
		rSignatureLength = null;
		rSignature = null;

		setCommonHead();
		// A return code that is not normal leaves rSignatureLength and rSignature null.
		if (!isReturnCodeNormal())
			return;

		// 响应头、回送消息和返回码之后是4字节的十六进制签名长度
		if (responseData.length < 72)
			return;
		byte[] signatureLengthArray = new byte[4];
		System.arraycopy(responseData, 68, signatureLengthArray, 0, 4);
		// The hex length at offsets 68 to 71 gives the signature size: "0100" means 256 bytes read
		// from offset 72, which needs a reply of at least 328 bytes. A non-hex field throws
		// NumberFormatException.
		rSignatureLength = Integer.valueOf(Strings.fromByteArray(signatureLengthArray),
				16);
		// A negative length, or one larger than the bytes after offset 72, resets the length to
		// null and leaves no signature.
		if (rSignatureLength < 0 || rSignatureLength > responseData.length - 72) {
			rSignatureLength = null;
			return;
		}
		byte[] signatureArray = new byte[rSignatureLength];
		System.arraycopy(responseData, 72, signatureArray, 0, rSignatureLength);
		rSignature = toHex(signatureArray);
	}

	public String getSignature() {
		return rSignature;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("DSG [");
		buffer.append("head=").append(header).append(", ");
		buffer.append("ID=").append(CMDID).append(", ");
		buffer.append("RSAPrivKey=").append(rsaPrivKey).append(", ");
		buffer.append("hashMode=").append(hashMode).append(", ");
		buffer.append("dataLength=").append(dataLength).append(", ");
		buffer.append("data=").append(toHex(data)).append(", ");
		buffer.append("rHeader=").append(toHex(rHeader)).append(", ");
		buffer.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		buffer.append("return code=").append(returnCode).append(", ");
		buffer.append("rSignatureLength=").append(rSignatureLength).append(", ");
		// Unlike RSA_DEC, the full signature text is printed here.
		buffer.append("rSignature=").append(rSignature).append("] ");
		return buffer.toString();
	}
}
