/*
 * Builds an SM2 encryption request and extracts the ciphertext from a successful reply. The
 * setters check a 152-hex-digit public key, an output mode matching the C1C3C2 or ASN1 constant in
 * any case, and data of at most 7996 bytes. getCommandinByte joins header, command id, key, mode,
 * four-hex-digit data length and the raw data, and returns null if a field is unset or the total
 * exceeds 8192 bytes. setResponse reads a hex length at offset 68 and that many bytes from offset
 * 72, which getOutData returns.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class SM2_ENC extends AbstractHsmCmd {
	/*
	 * Input： ID -> SM2_ENC SM2PubKey Mode dataLength -> 4H data -> nB Output：
	 * OutLen:4H at offset 68 OutData:nB at offset 72
	 */

	private String sm2PubKey = null;
	private String dataMode = null;
	private String dataLength = null;
	private byte[] data = null;

	private Integer rOutLength;
	private byte[] rOutData = null;

	public SM2_ENC() {
		CMDID = "SM2_ENC";
	}

	/**
	 * Setter results are discarded; a rejected value leaves its field null on a fresh object, and
	 * the request builder then returns null.
	 */
	public void init(String header, String sm2PubKey, String dataMode, byte[] data) {
		setHead(header);
		setSM2PubKey(sm2PubKey);
		setDataMode(dataMode);
		setData(data);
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

	// expect: C1C3C2 or ASN1
	public boolean setDataMode(String dataMode) {
		if (dataMode == null) {
			return false;
		}
		if ((dataMode.compareToIgnoreCase(HsmCmdConstant.DATA_MODE_C1C3C2) != 0) 
				&& (dataMode.compareToIgnoreCase(HsmCmdConstant.DATA_MODE_ASN1) != 0)) {
			return false;
		}
		this.dataMode = dataMode;
		return true;
	}

	// expect at most 7996 bytes
	public boolean setData(byte[] data) {
		if (data == null) {
			return false;
		}
		// At the 7996-byte maximum the length field reads "1F3C".
		if (data.length > 7996) {
			return false;
		}
		this.dataLength = String.format("%1$04X", data.length);
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
		return true;
	}

	@Override
	public byte[] getCommandinByte() {
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		// Also drops the previous ciphertext, so getOutData returns null until a new successful
		// reply is parsed.
		this.rOutLength = null;
		this.rOutData = null;
		// check null
		if (this.header == null || this.sm2PubKey == null || this.dataMode == null || this.dataLength == null
				|| this.data == null) {
			return this.requestData;
		}
		String tempStr = this.header + this.CMDID + this.sm2PubKey + this.dataMode + this.dataLength;
		this.requestData = new byte[tempStr.length() + this.data.length];
		// The size is tested before copying, so an oversized message returns null without being
		// filled.
		if (this.requestData.length > 8192) {
			return (null);
		}
		System.arraycopy(tempStr.getBytes(), 0, this.requestData, 0, tempStr.length());
		System.arraycopy(this.data, 0, this.requestData, tempStr.length(), this.data.length);
		return this.requestData;
	}

	@Override
	public void setResponse(byte[] rByte) {
		this.setResponseData(rByte);

		this.returnCode = null;
		this.rOutLength = null;
		this.rOutData = null;
		this.setCommonHead();
		if (!this.isReturnCodeNormal()) {
			return;
		}

		byte[] tempLength = new byte[4];
		// The four characters at 68..71 are a hex length: "0071" gives 113, so bytes 72..184 are
		// copied. A non-hex length throws NumberFormatException, and a reply shorter than 72 plus
		// that length makes arraycopy throw.
		System.arraycopy(this.responseData, 68, tempLength, 0, 4);
		this.rOutLength = Integer.valueOf(Strings.fromByteArray(tempLength), 16);
		byte[] tempData = new byte[this.rOutLength];
		System.arraycopy(this.responseData, 72, tempData, 0, this.rOutLength);
		this.rOutData = tempData;
	}

	public byte[] getOutData() {
		return (this.rOutData);
	}

	@Override
	public String toString() {
		StringBuffer tempStr = new StringBuffer();
		tempStr.append("ENC [");
		tempStr.append("head=").append(this.header).append(", ");
		tempStr.append("ID=").append(this.CMDID).append(", ");
		tempStr.append("SM2PrivKey=").append(this.sm2PubKey).append(", ");
		tempStr.append("dataMode=").append(this.dataMode).append(", ");
		tempStr.append("dataLength=").append(this.dataLength).append(", ");
		tempStr.append("data=").append(toHex(this.data)).append(", ");
		tempStr.append("rHeader=").append(toHex(this.rHeader)).append(", ");
		tempStr.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
		tempStr.append("return code=").append(this.returnCode).append(", ");
		tempStr.append("rOutLength=").append(this.rOutLength).append(", ");
		tempStr.append("rOutData=").append(this.rOutData).append("] ");
		return tempStr.toString();
	}
}
