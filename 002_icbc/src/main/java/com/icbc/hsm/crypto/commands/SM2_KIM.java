/*
 * Sends a mode digit and the X and Y values as hex text, and reads back a 152-character SM2 public
 * key. The setters accept mode 0, 1 or 2 and exactly 64 hex digits for each value.
 * getCommandinByte returns null until header, mode, X and Y are all set. On a normal return code,
 * setResponse copies bytes 68..219 of the reply into the key that getSM2publicKey returns.
 */
package com.icbc.hsm.crypto.commands;

public class SM2_KIM extends AbstractHsmCmd {
	/*
	 * Input： ID -> SM2_KIM Mode -> 0/1/2 X -> 64H Y -> 64H Output：
	 * SM2publicKey:152 char at offset 68
	 */

	private String mode = null;
	private String x = null;
	private String y = null;

	private String rSM2publicKey = null;

	public SM2_KIM() {
		CMDID = "SM2_KIM";
	}

	public void init(String header, String mode, String x, String y) {
		setHead(header);
		setMode(mode);
		setX(x);
		setY(y);
	}

	// expect: 0/1/2
	public boolean setMode(String mode) {
		if (mode == null) {
			return false;
		}
		if (!mode.matches("[012]")) {
			return false;
		}
		this.mode = mode;
		return true;
	}

	// expect 32 bytes or 64 char
	public boolean setX(String xStr) {
		if (xStr == null) {
			return false;
		}
		// The regex alone enforces the length: exactly 64 hex characters, that is 32 bytes.
		if ((!xStr.matches("\\p{XDigit}{64}"))) {
			return false;
		}
		this.x = xStr;
		return true;
	}

	// expect 32 bytes or 64 char
	public boolean setY(String yStr) {
		if (yStr == null) {
			return false;
		}
		if ((!yStr.matches("\\p{XDigit}{64}"))) {
			return false;
		}
		this.y = yStr;
		return true;
	}

	@Override
	public byte[] getCommandinByte() {
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		// Clears the earlier public key so that a new request never reports a stale result.
		this.rSM2publicKey = null;
		// check null
		if (this.header == null || this.mode == null || this.x == null || this.y == null) {
			return this.requestData;
		}
		String tempStr = this.header + this.CMDID + this.mode + this.x + this.y;
		// Unlike the other commands here, no 8192-byte limit is applied. The message is the header
		// and command id plus the fixed 129 characters of mode, X and Y.
		this.requestData = tempStr.getBytes();
		return this.requestData;
	}

	@Override
	public void setResponse(byte[] rByte) {
		this.setResponseData(rByte);
		this.returnCode = null;
		this.rSM2publicKey = null;
		this.setCommonHead();
		if (!this.isReturnCodeNormal()) {
			return;
		}
		byte[] tempKey = new byte[152];
		System.arraycopy(this.responseData, 68, tempKey, 0, 152);
		this.rSM2publicKey = new String(tempKey);
	}

	public String getSM2publicKey() {
		return (this.rSM2publicKey);
	}

	@Override
	public String toString() {
		StringBuffer tempStr = new StringBuffer();
		tempStr.append("KIM [");
		tempStr.append("head=").append(this.header).append(", ");
		tempStr.append("ID=").append(this.CMDID).append(", ");
		tempStr.append("mode=").append(this.mode).append(", ");
		tempStr.append("X=").append(this.x).append(", ");
		tempStr.append("Y=").append(this.y).append(", ");
		tempStr.append("rHeader=").append(toHex(this.rHeader)).append(", ");
		tempStr.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
		tempStr.append("return code=").append(this.returnCode).append(", ");
		tempStr.append("rSM2publicKey=").append(this.rSM2publicKey).append("] ");
		return tempStr.toString();
	}
}
