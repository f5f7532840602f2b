/*
 * Sends a request of just the header and command id and turns everything after the first 68 bytes
 * of the response into the string that getVersion returns. Unlike HSM_QCU, the payload length is
 * not fixed: it is whatever follows those 68 bytes, read only when the return code is normal.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class HSM_VER extends AbstractHsmCmd {

	private String rData;

	public HSM_VER() {
		CMDID = "HSM_VER";
	}

	public void init(String head) {
		setHead(head);
	}

	public byte[] getCommandinByte() {

		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rData = null;

		if (this.header != null) {
			String str = header + CMDID;
			requestData = str.getBytes();
		}
		return requestData;
	}

	public void setResponse(byte[] result) {
		setResponseData(result);
		this.returnCode = null;
		rData = null;
		this.setCommonHead();

		if (!this.isReturnCodeNormal())
			return;
		// For example, a 100-byte response gives 32 bytes, positions 68 to 99, and a response of
		// exactly 68 bytes gives an empty string.
		byte[] dataArray = new byte[result.length - 68];
		System.arraycopy(responseData, 68, dataArray, 0, result.length - 68);
		rData = Strings.fromByteArray(dataArray);
	}

	public String getVersion() {
		return rData;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("KCV [");
		sb.append("head=").append(header).append(", ");
		sb.append("ID=").append(CMDID).append(", ");
		sb.append("rHeader=").append(toHex(rHeader)).append(", ");
		sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		sb.append("return code=").append(returnCode).append(", ");
		sb.append("rData=").append(rData).append("] ");
		return sb.toString();
	}
}
