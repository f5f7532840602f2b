/*
 * Builds the DES_PTR request from an input key and an output key, each 72 hex characters, input
 * and output PIN format codes chosen from four codes, an 8-byte PIN block and PANs, then takes an
 * 8-byte block from the reply. Each setter validates and stores its value, and init calls them all
 * without checking their results. getCommandinByte checks the required fields, checks each PAN
 * only while building the part that uses it, and returns the request bytes or null. setResponse
 * parses the reply, and getEncryptedPin returns a copy of the block it stored.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

public class DES_PTR extends AbstractHsmCmd {
	private String inPik = null;
	private String outPik = null;
	private String inPinFormat = null;
	private String outPinFormat = null;
	private byte[] pinblock = null;
	private static final char SEPARATOR = ';';
	private String inPan = null;
	private String outPan = null;
	/**
	 * Null until setResponse sees a normal return code; getCommandinByte resets it.
	 */
	private byte[] rPinblock;

	public DES_PTR() {
		CMDID = "DES_PTR";
	}

	/**
	 * Setter results are discarded, so an invalid argument leaves its field as before, and
	 * getCommandinByte later returns null if that field is still unset.
	 */
	public void init(String head, String inPik, String outPik, String inPinFormat, String outPinFormat,
			byte[] pinblock, String inPan, String outPan) {
		setHead(head);
		setIncomePik(inPik);
		setOutletPik(outPik);
		setIncomePinFormat(inPinFormat);
		setOutletPinFormat(outPinFormat);
		setPinBlock(pinblock);
		setIncomePan(inPan);
		setOutletPan(outPan);
	}

	public boolean setIncomePik(String inPik) {
		if (null == inPik) {
			// Exactly 72 hex characters are required, for example 36 bytes written as hex; any
			// other length or character is rejected.
			return false;
		} else if ((inPik.length() != 72) || !inPik.matches("\\p{XDigit}*")) {
			return false;
		}
		this.inPik = inPik;
		return true;
	}

	public boolean setOutletPik(String outPik) {
		if (null == outPik) {
			return false;
		} else if ((outPik.length() != 72) || !outPik.matches("\\p{XDigit}*")) {
			return false;
		}
		this.outPik = outPik;
		return true;
	}

	public boolean setIncomePinFormat(String inPinFormat) {
		if (null == inPinFormat) {
			// Any of four format codes is accepted, compared case-insensitively, and stored with
			// the caller's spelling.
			return false;
		} else if ((inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0)
				&& (inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_1) != 0)
				&& (inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_2) != 0)
				&& (inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0)) {
			return false;
		}

		this.inPinFormat = inPinFormat;
		return true;
	}

	public boolean setOutletPinFormat(String outPinFormat) {
		if (null == outPinFormat) {
			return false;
		} else if ((outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0)
				&& (outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_1) != 0)
				&& (outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_2) != 0)
				&& (outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0)) {
			return false;
		}

		this.outPinFormat = outPinFormat;
		return true;

	}

	public boolean setPinBlock(byte[] pinblock) {
		if ((null == pinblock) || (pinblock.length != 8)) {
			return false;
		}
		// Stores a copy, so the request is unaffected by later writes to the caller's array.
		this.pinblock = Arrays.copyOfRange(pinblock, 0, 8);
		return true;
	}

	public boolean setIncomePan(String inPan) {
		if (null == inPan) {
			return false;
		} else if (!inPan.matches("\\p{Digit}{12,19}+")) {
			return false;
		}
		this.inPan = inPan;
		return true;
	}

	public boolean setOutletPan(String outPan) {
		if (null == outPan) {
			return false;
		} else if (!outPan.matches("\\p{Digit}{12,19}+")) {
			return false;
		}
		this.outPan = outPan;
		return true;

	}

	public byte[] getCommandinByte() {
		// Clears the previous request and results first so nothing from an earlier exchange
		// survives into this one.
		requestData = null;

		rHeader = null;
		rBackMsg = null;

		returnCode = null;

		rPinblock = null;

		// Only these fields are checked here; a PAN is checked below where its format needs it.
		if ((null == header) || (null == inPik) || (null == outPik) || (null == inPinFormat) || (null == outPinFormat)
				|| (null == pinblock)) {
			return requestData;
		}

		StringBuffer section1 = new StringBuffer(128);
		StringBuffer section2 = new StringBuffer(128);
		// The fields are concatenated with no separators in this order; the 8 raw PIN block bytes
		// are placed right after them.
		section1.append(header).append(CMDID).append(inPik).append(outPik).append(inPinFormat).append(outPinFormat);

		// With ISO 0 input and no inPan the method returns here, and requestData is still the null
		// set at the start, so no partial request is returned.
		if (inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) {
			if (null == inPan) {
				return requestData;
			}
			section2.append(inPan);
		}
		section2.append(SEPARATOR);
		// The same rule applies to the output side; a non-ISO-0 side contributes only its ';', so
		// formats other than ISO 0 on both sides give ";;".
		if (outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) {
			if (null == outPan) {
				return requestData;
			}
			section2.append(outPan);
		}
		section2.append(SEPARATOR);

		// The total is section 1, plus 8 PIN block bytes, plus section 2; for example, ISO 0 on
		// both sides with 16-digit PANs makes section 2 34 characters.
		requestData = new byte[section1.length() + 8 + section2.length()];
		System.arraycopy(section1.toString().getBytes(), 0, requestData, 0, section1.length());
		System.arraycopy(pinblock, 0, requestData, section1.length(), 8);
		System.arraycopy(section2.toString().getBytes(), 0, requestData, 8 + section1.length(), section2.length());
		return requestData;
	}

	public void setResponse(byte[] response) {
		setResponseData(response);

		returnCode = null;
		rPinblock = null;
		// Stale results are cleared before the new reply header is read, so a non-normal return
		// code leaves rPinblock null.
		setCommonHead();

		if (!isReturnCodeNormal()) {
			return;
		}

		// Copies reply bytes 68 to 75; copyOfRange zero-pads a reply shorter than 76 bytes and
		// throws for one shorter than 68.
		rPinblock = Arrays.copyOfRange(responseData, 68, 76);
	}

	/**
	 * Returns a copy of the stored block, which exists only after setResponse has seen a normal
	 * return code.
	 */
	public byte[] getEncryptedPin() {
		return Arrays.copyOf(rPinblock, rPinblock.length);
	}

	public String toString() {
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append("DES_PTR [");
		sbBuffer.append("ID=").append(CMDID).append(", ");
		sbBuffer.append("income pik=").append(inPik).append(", ");
		sbBuffer.append("outlet pik=").append(outPik).append(", ");
		sbBuffer.append("income pinblockFormat=").append(inPinFormat).append(", ");
		sbBuffer.append("outlet pinblockFormat=").append(outPinFormat).append(", ");
		sbBuffer.append("pinblock=").append(toHex(pinblock)).append(", ");
		sbBuffer.append("income pan=").append(inPan).append(", ");
		sbBuffer.append("outlet pan=").append(outPan).append(", ");

		sbBuffer.append("rHeader=").append(rHeader).append(", ");
		sbBuffer.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		sbBuffer.append("rcode=").append(returnCode).append(", ");
		sbBuffer.append("return Pinblock=").append(toHex(rPinblock));

		sbBuffer.append("]");

		return sbBuffer.toString();
	}

}
