/*
 * Sends a request made of only the header and command id and reads a 4-character value from the
 * response, which getUsage returns. setResponse takes bytes 68 to 71 only when the return code is
 * normal, and otherwise leaves rData null.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class HSM_QCU extends AbstractHsmCmd {

	private String rData;

	public HSM_QCU() {
		CMDID = "HSM_QCU";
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

		// Without a header, nothing is built and null is returned.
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
		// The response must hold at least 72 bytes, or arraycopy throws.
		byte[] dataArray = new byte[4];
		System.arraycopy(responseData, 68, dataArray, 0, 4);
		rData = Strings.fromByteArray(dataArray);
	}

	public String getUsage() {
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
