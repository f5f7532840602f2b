/*
 * Builds a verification request holding raw data and a p7b byte block, each preceded by a
 * four-hex-digit length, and reads an optional 152-character SM2 public key from the reply. The
 * setters copy their arrays and compute the lengths. getCommandinByte concatenates header, command
 * id, data length, data, p7b length and p7b, and returns null if anything is unset or the total
 * exceeds 8192 bytes. setResponse fills rSM2PubKey only when the return code is normal and the
 * reply is exactly 220 bytes long.
 */
package com.icbc.hsm.crypto.commands;

public class SM2_DV2 extends AbstractHsmCmd {
	/*
	 * Input： ID -> SM2_DV2 dataLength -> 4H data -> nB P7BLength -> 4H
	 * P7bodyData -> nB Output： optional sm2PublicKey:152 char at offset 68
	 */

	private String dataLength = null;
	private byte[] data = null;
	private String p7bLength = null;
	private byte[] p7b = null;
	
	private String rSM2PubKey = null;

	public SM2_DV2() {
		CMDID = "SM2_DV2";
	}

	public void init(String header, byte[] data, byte[] p7b) {
		setHead(header);
		setData(data);
		// Results are ignored, so a null argument leaves its field unchanged, and on a fresh
		// object getCommandinByte then returns null.
		setCert(p7b);
	}

	public boolean setData(byte[] data) {
		if (data == null) {
			return false;
		}
		this.dataLength = String.format("%1$04X", data.length);
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
		return true;
	}

	public boolean setCert(byte[] p7b) {
		if (p7b == null) {
			return false;
		}
		this.p7bLength = String.format("%1$04X", p7b.length);
		this.p7b = new byte[p7b.length];
		System.arraycopy(p7b, 0, this.p7b, 0, p7b.length);
		return true;
	}

	@Override
	public byte[] getCommandinByte() {
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		// The previous response's public key is cleared too, so getSM2PubKey cannot return a key
		// from an earlier exchange.
		this.rSM2PubKey = null;
		// check null
		if (((this.header == null) || (this.dataLength == null) || (this.data == null) || (this.p7bLength == null) || (this.p7b == null))) {
			return this.requestData;
		}

		// Header, command id and data length are text, while data and p7b are appended as raw
		// bytes at offsets computed from the prefix length.
		String tempStr = this.header + this.CMDID + this.dataLength;
		this.requestData = new byte[tempStr.length() + this.data.length + 4 + this.p7b.length];
		System.arraycopy(tempStr.getBytes(), 0, this.requestData, 0, tempStr.length());
		System.arraycopy(this.data, 0, this.requestData, tempStr.length(), this.data.length);
		System.arraycopy(this.p7bLength.getBytes(), 0, this.requestData, tempStr.length() + this.data.length, 4);
		System.arraycopy(this.p7b, 0, this.requestData, tempStr.length() + this.data.length + 4, this.p7b.length);
		
		if (this.requestData.length > 8192) {
			this.requestData = null;
		}
		return this.requestData;
	}

	@Override
	public void setResponse(byte[] rByte) {
		this.setResponseData(rByte);
		this.returnCode = null;
		this.rSM2PubKey = null;
		this.setCommonHead();
		if (!this.isReturnCodeNormal()) {
			return;
		}
		
		// A 220-byte reply is exactly 68 leading bytes plus the 152-character key at 68..219; any
		// other length leaves the key null.
		if (this.responseData.length == 220) {
			// with Public Key
			byte[] tempKey = new byte[152];
			System.arraycopy(this.responseData, 68, tempKey, 0, 152);
			this.rSM2PubKey = new String(tempKey); 
		}
	}

	public String getSM2PubKey() {
		return (this.rSM2PubKey);
	}
	
	@Override
	public String toString() {
		StringBuffer tempStr = new StringBuffer();
		tempStr.append("DSG [");
		tempStr.append("head=").append(this.header).append(", ");
		tempStr.append("ID=").append(this.CMDID).append(", ");
		tempStr.append("dataLength=").append(this.dataLength).append(", ");
		tempStr.append("data=").append(this.data == null ? null : new String(this.data)).append(", ");
		tempStr.append("p7bLength=").append(this.p7bLength).append(", ");
		tempStr.append("p7b=").append(this.p7b == null ? null : new String(this.p7b)).append(", ");
		tempStr.append("rHeader=").append(toHex(this.rHeader)).append(", ");
		tempStr.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
		tempStr.append("return code=").append(this.returnCode).append(", ");
		tempStr.append("rSM2PubKey=").append(this.rSM2PubKey).append("] ");
		return tempStr.toString();
	}
}
