/*
 * Builds the request for an SM2 signature verification command and parses its reply. Each setter
 * checks its input and, for variable fields, stores a copy plus a four-digit uppercase hex length.
 * A rejected value leaves its field as it was, which on a fresh object is null. getCommandinByte
 * concatenates header, command id, key, hash mode, ID length, ID, data length, data, signature
 * length and signature. It returns null if a required field is unset or the message exceeds 8192
 * bytes, and setResponse only reads the common head.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

public class SM2_DSV extends AbstractHsmCmd {
	/*
	 * Input： ID -> SM2_DSV SM2pubKey Mode IDLength -> 4H ID -> nB Len -> 4H
	 * data -> nB SignatureLen -> 4H SignatureData -> nB
	 */

	private String sm2PubKey = null;
	private String hashMode = null;
	/**
	 * Four hex digits giving the ID length, or "0000" when no ID is set.
	 */
	private String idLength = null;
	private byte[] id = null;
	private String dataLength = null;
	private byte[] data = null;
	private String signatureLength = null;
	private byte[] signature = null;

	public SM2_DSV() {
		CMDID = "SM2_DSV";
	}

	/**
	 * Setter results are ignored, so an invalid argument leaves its field unchanged (null on a
	 * fresh object) and getCommandinByte later returns null instead of failing here.
	 */
	public void init(String header, String sm2PubKey, String hashMode, byte[] id, byte[] data, byte[] signature) {
		setHead(header);
		setSM2PubKey(sm2PubKey);
		setHashMode(hashMode);
		setID(id);
		setData(data);
		setSignature(signature);
	}

	// expect 152 char
	public boolean setSM2PubKey(String sm2PubKey) {
		if (sm2PubKey == null) {
			return false;
		}
		// The length test pins the key to exactly 152 characters, and the regex then requires
		// every one of them to be a hex digit.
		if ((sm2PubKey.length() != 152) || (!sm2PubKey.matches("\\p{XDigit}*"))) {
			return false;
		}
		this.sm2PubKey = sm2PubKey;
		return true;
	}

	// expect: None, SM3, SM3withId
	public boolean setHashMode(String hashMode) {
		if (hashMode == null) {
			return false;
		}
		// Accepts the three constants in any letter case and stores the caller's spelling
		// unchanged.
		if ((hashMode.compareToIgnoreCase(HsmCmdConstant.HASH_NONE) != 0)
				&& (hashMode.compareToIgnoreCase(HsmCmdConstant.HASH_SM3) != 0)
				&& (hashMode.compareToIgnoreCase(HsmCmdConstant.HASH_SM3WITHID) != 0)) {
			return false;
		}
		this.hashMode = hashMode;
		return true;
	}

	public boolean setID(byte[] id) {
		// A missing ID is allowed: the length becomes "0000" and no ID bytes are written into the
		// request.
		if (id == null) {
			// ID's length is zero
			this.idLength = "0000";
			this.id = null;
			return true;
		}
		this.id = Arrays.copyOfRange(id, 0, id.length);
		// %04X pads to four uppercase hex digits, so a 16-byte ID gives "0010".
		idLength = String.format("%1$04X", id.length);
		return true;
	}

	// expect at most 7985 bytes
	public boolean setData(byte[] data) {
		if (data == null) {
			return false;
		}
		// Caps data at 7985 bytes, whose length field is "1F31"; the whole request is still
		// checked against 8192 bytes later.
		if (data.length > 7985) {
			return false;
		}
		this.dataLength = String.format("%1$04X", data.length);
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
		return true;
	}

	public boolean setSignature(byte[] signature) {
		if (signature == null) {
			return false;
		}
		this.signatureLength = String.format("%1$04X", signature.length);
		this.signature = new byte[signature.length];
		System.arraycopy(signature, 0, this.signature, 0, signature.length);
		return true;
	}

	@Override
	public byte[] getCommandinByte() {
		// Clears the request and reply fields first, so a null return or a later response never
		// mixes with values from an earlier call.
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		// check null
		if (((this.header == null) || (this.sm2PubKey == null) || (this.hashMode == null) || (this.idLength == null)
				|| (this.dataLength == null) || (this.data == null) || (this.signature == null))) {
			return this.requestData;
		}

		// Only the text prefix is built as a string, and raw byte fields are copied in after it.
		// tempStr.length() must therefore equal its encoded byte count, which holds when the
		// header is single-byte text.
		String tempStr = this.header + this.CMDID + this.sm2PubKey + this.hashMode + this.idLength;
		// Each branch lays the fields end to end, every offset growing by the length of the fields
		// already placed; the ID branch shifts all later offsets by id.length.
		if (id == null) {
			this.requestData = new byte[tempStr.length() + 4 + this.data.length + 4 + this.signature.length];
			System.arraycopy(tempStr.getBytes(), 0, this.requestData, 0, tempStr.length());
			System.arraycopy(this.dataLength.getBytes(), 0, this.requestData, tempStr.length(), 4);
			System.arraycopy(this.data, 0, this.requestData, tempStr.length() + 4, this.data.length);
			System.arraycopy(this.signatureLength.getBytes(), 0, this.requestData, tempStr.length() + 4 + this.data.length, 4);
			System.arraycopy(this.signature, 0, this.requestData, tempStr.length() + 4 + this.data.length + 4, this.signature.length);
		} else {
			this.requestData = new byte[tempStr.length() + id.length + 4 + this.data.length + 4 + this.signature.length];
			System.arraycopy(tempStr.getBytes(), 0, this.requestData, 0, tempStr.length());
			System.arraycopy(this.id, 0, this.requestData, tempStr.length(), this.id.length);
			System.arraycopy(this.dataLength.getBytes(), 0, this.requestData, tempStr.length() + this.id.length, 4);
			System.arraycopy(this.data, 0, this.requestData, tempStr.length() + this.id.length + 4, this.data.length);
			System.arraycopy(this.signatureLength.getBytes(), 0, this.requestData, tempStr.length() + this.id.length + 4 + this.data.length, 4);
			System.arraycopy(this.signature, 0, this.requestData, tempStr.length() + this.id.length + 4 + this.data.length + 4, this.signature.length);
		}
		// A message over 8192 bytes is dropped and null is returned, the same as for a missing
		// field.
		if (this.requestData.length > 8192) {
			this.requestData = null;
		}
		return this.requestData;
	}

	@Override
	public void setResponse(byte[] rByte) {
		// Stores the raw reply, clears the old return code and then reads the common head; this
		// command has no further output fields.
		this.setResponseData(rByte);
		this.returnCode = null;
		this.setCommonHead();
	}

	@Override
	public String toString() {
		StringBuffer tempStr = new StringBuffer();
		tempStr.append("DSV [");
		tempStr.append("head=").append(this.header).append(", ");
		tempStr.append("ID=").append(this.CMDID).append(", ");
		tempStr.append("SM2PubKey=").append(this.sm2PubKey).append(", ");
		tempStr.append("hashMode=").append(this.hashMode).append(", ");
		tempStr.append("IDlength=").append(this.idLength).append(", ");
		tempStr.append("ID=").append(toHex(this.id)).append(", ");
		tempStr.append("dataLength=").append(this.dataLength).append(", ");
		tempStr.append("data=").append(toHex(this.data)).append(", ");
		tempStr.append("SignatureLength=").append(this.signatureLength).append(", ");
		tempStr.append("Signature=").append(toHex(this.signature)).append(", ");
		tempStr.append("rHeader=").append(toHex(this.rHeader)).append(", ");
		tempStr.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
		tempStr.append("return code=").append(this.returnCode).append("] ");
		return tempStr.toString();
	}
}
