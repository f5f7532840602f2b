/*
 * Builds the DES_RPG request from a PIN key, PIN block format, PIN length and PAN, and reads an
 * 8-byte encrypted PIN block from the response. The setters validate and store their values, and
 * getCommandinByte needs all of them plus the header. The PAN is sent only for ISO-0, and the
 * request always ends with ';'. getEncryptedPin hands out a copy of the block.
 */
package com.icbc.hsm.crypto.commands;

import java.math.BigInteger;
import java.util.Arrays;

public class DES_RPG extends AbstractHsmCmd {
	private String pik = null;

	private String pinFormat = null;

	private String pinLength = null;

	private String pan = null;

	private static final char SEPARATOR = ';';

	private byte[] rPinblock;

	public DES_RPG() {
		CMDID = "DES_RPG";
	}

	public void init(String head, String pik, String pinFormat, String pinLength, String pan) {
		setHead(head);
		setPik(pik);
		setPinFormat(pinFormat);
		setPinLength(pinLength);
		setPan(pan);
	}

	public boolean setPik(String pik) {
		if (pik == null)
			return false;
		else {
			if (pik.length() != 72 || !pik.matches("\\p{XDigit}*"))
				return false;
			else {
				this.pik = pik;
				return true;
			}
		}
	}

	public boolean setPinFormat(String pinFormat) {
		if (pinFormat == null) {
			return false;
		} else if (pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0
				&& pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_1) != 0
				&& pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_2) != 0
				&& pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0) {
			return false;
		} else {
			this.pinFormat = pinFormat;
			return true;
		}
	}

	public boolean setPinLength(String pinLength) {
		// Exactly one hex digit.
		if (pinLength == null || !pinLength.matches("\\p{XDigit}{1}"))
			return false;
		int length = new BigInteger(pinLength, 16).intValue();
		// Digits "4" to "9" and "A" to "C" give 4 to 12; "3" or "D" is refused. The stored value
		// keeps its case.
		if (length < 4 || length > 12) {
			return false;
		}
		this.pinLength = pinLength;
		return true;
	}

	public boolean setPan(String pan) {
		// A PAN is required here for every format, even the ones that leave it out of the request.
		if (pan == null)
			return false;

		if (!pan.matches("\\p{Digit}{12,19}+")) {
			return false;
		}

		this.pan = pan;

		return true;
	}

	public byte[] getCommandinByte() {
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rPinblock = null;

		if (header != null && pik != null && pinFormat != null && pinLength != null && pan != null) {
			StringBuffer sbCMD = new StringBuffer(128);
			StringBuffer sbPinFormat = new StringBuffer(128);
			sbCMD.append(header).append(CMDID).append(pik).append(pinFormat).append(pinLength);
			// Formats other than ISO-0 still need a valid PAN for the check above, but it is not
			// sent.
			if (pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0)
				sbPinFormat.append(pan);
			// The separator ends every request, so a non-ISO-0 request ends with just ';'.
			sbPinFormat.append(SEPARATOR);
			requestData = new byte[sbCMD.length() + sbPinFormat.length()];
			System.arraycopy(sbCMD.toString().getBytes(), 0, requestData, 0, sbCMD.length());
			System.arraycopy(sbPinFormat.toString().getBytes(), 0, requestData, sbCMD.length(), sbPinFormat.length());

			return requestData;
		}

		return null;

	}

	public void setResponse(byte[] result) {
		setResponseData(result);
		this.returnCode = null;
		rPinblock = null;
		this.setCommonHead();

		if (!this.isReturnCodeNormal())
			return;
		// Bytes 68 to 75. copyOfRange pads with zeros if the response is shorter than 76 bytes and
		// throws if it is shorter than 68.
		rPinblock = Arrays.copyOfRange(responseData, 68, 76);
	}

	public byte[] getEncryptedPin() {
		return rPinblock == null ? null : Arrays.copyOf(rPinblock, rPinblock.length);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("DES_PTR [");
		sb.append("ID=").append(CMDID).append(", ");
		sb.append("pik=").append(pik).append(", ");
		sb.append("pinblockFormat=").append(pinFormat).append(", ");
		sb.append("PinLength=").append(pinLength).append(", ");
		sb.append("pan=").append(pan).append(", ");
		sb.append("rHeader=").append(rHeader).append(", ");
		sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		sb.append("rcode=").append(returnCode).append(", ");
		sb.append("return Pinblock=").append(toHex(rPinblock));
		sb.append("]");
		return sb.toString();
	}
}
