/*
 * Builds the DES_RNG request for a given number of random bytes and extracts them from the
 * response. The length is kept as the hex string given and sent unchanged after the header and
 * command id. setResponse parses that same string to know how many bytes to copy from position 68,
 * so it must not change between building the request and handling the response.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class DES_RNG extends AbstractHsmCmd {

	private String length = null;

	private String rRandomData;

	public DES_RNG() {
		CMDID = "DES_RNG";
	}

	public void init(String head, String length) {
		setHead(head);
		setLength(length);
	}

	public boolean setLength(String length) {
		if (length == null)
			return false;

		else {
			if (!length.matches("\\p{XDigit}+"))
				return false;
			// Read as hex: "400" gives 1024, the largest allowed, and "1" gives 1, while "0" and
			// "401" are refused. A hex string too large for an int makes this throw
			// NumberFormatException instead of returning false.
			int value = Integer.valueOf(length, 16).intValue();
			if (value < 1 | value > 1024)
				return false;
		}
		this.length = length;
		return true;
	}

	public byte[] getCommandinByte() {

		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rRandomData = null;
		if (this.header != null && this.length != null) {
			String str = header + CMDID + length;
			requestData = str.getBytes();
		}
		return requestData;
	}

	public void setResponse(byte[] result) {
		setResponseData(result);
		this.returnCode = null;
		rRandomData = null;
		this.setCommonHead();
		// On a non-normal return code rRandomData stays null.
		if (!this.isReturnCodeNormal())
			return;

		// For example, length "10" copies 16 bytes, positions 68 to 83.
		byte[] randomdata = new byte[Integer.valueOf(length, 16).intValue()];
		System.arraycopy(responseData, 68, randomdata, 0, Integer.valueOf(length, 16).intValue());
		rRandomData = Strings.fromByteArray(randomdata);
	}

	public String getRandomData() {
		return rRandomData;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("RNG [");
		sb.append("head=").append(header).append(", ");
		sb.append("ID=").append(CMDID).append(", ");
		sb.append("Length=").append(length).append(", ");
		sb.append("rHeader=").append(toHex(rHeader)).append(", ");
		sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		sb.append("return code=").append(returnCode).append(", ");
		sb.append("rRandomData=").append(rRandomData).append("] ");
		return sb.toString();
	}
}
