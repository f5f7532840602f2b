/*
 * Builds the request bytes for the DES_PT1 command from two 72-hex-character keys, a data field of
 * 16, 32 or 48 hex characters, input and output PIN format codes, an 8-byte PIN block and two
 * PANs, then reads an 8-byte block back out of the reply. Each setter validates its argument,
 * stores it only when valid and returns whether it did; init simply calls them all.
 * getCommandinByte is used after the setters, and setResponse after the exchange with the reply
 * bytes. getEncryptedPin reads the block that setResponse stored, and the request and reply state
 * lives in fields inherited from AbstractHsmCmd.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

public class DES_PT1 extends AbstractHsmCmd {
	private String kgk = null;
	private String data = null;
	private String outPik = null;
	private String inPinFormat = null;
	private String outPinFormat = null;
	private byte[] pinblock = null;
	private static final char SEPARATOR = ';';
	private String inPan = null;
	private String outPan = null;
	/**
	 * Set only by setResponse on a normal return code; null before that and again after each
	 * getCommandinByte.
	 */
	private byte[] rPinblock;

	public DES_PT1() {
		CMDID = "DES_PT1";
	}

	/**
	 * Setter results are discarded, so a rejected argument leaves that field at its earlier value
	 * (null on a new object), and getCommandinByte then returns null.
	 */
	public void init(String head, String kgk, String data, String outPik, String inPinFormat, String outPinFormat,
			byte[] pinblock, String inPan, String outPan) {
		setHead(head);
		setKgk(kgk);
		setData(data);
		setOutletPik(outPik);
		setIncomePinFormat(inPinFormat);
		setOutletPinFormat(outPinFormat);
		setPinBlock(pinblock);
		setIncomePan(inPan);
		setOutletPan(outPan);
	}

	public boolean setKgk(String kgk) {
		if (null == kgk) {
			return false;
		} else if ((kgk.length() != 72) || !kgk.matches("\\p{XDigit}*")) {
			return false;
		}
		this.kgk = kgk;
		return true;
	}

	public boolean setData(String data) {
		if (null == data) {
			return false;
		} else if ((data.length() != 16) && (data.length() != 32) && (data.length() != 48) || !data.matches("\\p{XDigit}*")) {
			return false;
		}
		this.data = data;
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
		// Stores a private copy, so later changes to the caller's array do not alter the request.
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
		// Clears results from any earlier exchange so they cannot be read as the reply to this new
		// request.
		requestData = null;

		rHeader = null;
		rBackMsg = null;

		returnCode = null;

		rPinblock = null;

		// Both PANs are required here, even though each is written only when its side's format
		// equals PIN_FORMAT_ISO_0.
		if ((null == header) || (null == kgk)
				|| (null == data) || (null == outPik) || (null == inPinFormat) || (null == outPinFormat)
				|| (null == pinblock) || (null == inPan) || (null == outPan)) {
			return requestData;
		}

		StringBuffer section1 = new StringBuffer(128);
		StringBuffer section2 = new StringBuffer(128);
		// Fields are joined in this fixed order with no delimiters; the 8 raw PIN block bytes go
		// between this section and section 2.
		section1.append(header).append(CMDID).append(kgk).append(data).append(outPik).append(inPinFormat)
				.append(outPinFormat);

		// Each side gets a PAN slot closed by ';': with ISO 0 on the input side only and a
		// 16-digit PAN, section 2 is that PAN plus ";;", 18 characters; with neither side ISO 0 it
		// is just ";;".
		if (inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) {
			section2.append(inPan);
		}
		section2.append(SEPARATOR);
		if (outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) {
			section2.append(outPan);
		}
		section2.append(SEPARATOR);

		// The layout is section 1, exactly 8 PIN block bytes, then section 2, and the copies treat
		// each section's character count as its byte count.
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
		// Stale results are cleared before the base class reads the new reply header, so a
		// non-normal return code leaves rPinblock null.
		setCommonHead();

		if (!isReturnCodeNormal()) {
			return;
		}

		// Copies the bytes at offsets 68 to 75; Arrays.copyOfRange pads with zero bytes if the
		// response is shorter than 76 and throws if it is shorter than 68.
		rPinblock = Arrays.copyOfRange(responseData, 68, 76);
	}

	/**
	 * Returns a copy so callers cannot change the stored result; rPinblock is non-null only after
	 * setResponse has seen a normal return code.
	 */
	public byte[] getEncryptedPin() {
		return Arrays.copyOf(rPinblock, rPinblock.length);
	}

	public String toString() {
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append("DES_PT1 [");
		sbBuffer.append("ID=").append(CMDID).append(", ");
		sbBuffer.append("income kgk=").append(kgk).append(", ");
		sbBuffer.append("kgk data =").append(data).append(", ");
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
