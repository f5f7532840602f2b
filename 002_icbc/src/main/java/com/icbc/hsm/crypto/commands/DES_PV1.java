/*
 * Builds the DES_PV1 request for the security module from key, data, decimalization table,
 * validation data, PIN block, offset and PAN, and accepts its response. Each setter checks its
 * argument and stores it only when valid, returning false otherwise. init calls the setters in
 * order but ignores their results, so a bad argument leaves that field as it was (null on a new
 * object), and getCommandinByte then returns null. The request is the text fields, then the raw
 * 8-byte PIN block, then the offset part, so the binary block sits between two text sections.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

public class DES_PV1 extends AbstractHsmCmd {

	private String kgk = null;

	private String data = null;

	private String pvk = null;

	private String decimalizationTable = null;

	private String validationData = null;

	private String pinblockFormat = null;

	/**
	 * Raw binary rather than text, so getCommandinByte copies it in as bytes instead of appending
	 * it to a StringBuffer.
	 */
	private byte[] pinblock = null;

	/**
	 * Set only by setOffset, so it always matches the stored offset's length.
	 */
	private String offsetLength = null;

	private String offset = null;

	private String pan = null;

	public DES_PV1() {
		CMDID = "DES_PV1";
	}

	public void init(String head, String kgk, String data, String pvk, String decimalizationTable,
			String validationData, String pinblockFormat, byte[] pinblock, String offset, String pan) {
		setHead(head);
		setKgk(kgk);
		setData(data);
		setPvk(pvk);
		setDecimalTable(decimalizationTable);
		setValidationData(validationData);
		setFormat(pinblockFormat);
		setPinBlock(pinblock);
		setOffset(offset);
		setPan(pan);

	}

	public boolean setKgk(String kgk) {
		if (kgk == null)
			return false;
		else {
			// Accepts exactly 72 hex digits in either case; a refused value leaves the stored key
			// unchanged.
			if (kgk.length() != 72 || !kgk.matches("\\p{XDigit}*"))
				return false;
			else {
				this.kgk = kgk;
				return true;
			}
		}
	}

	public boolean setData(String data) {
		if (data == null)
			return false;
		else {
			// 16, 32 or 48 hex digits, which is 8, 16 or 24 bytes once read as hex.
			if ((data.length() != 16 && data.length() != 32 && data.length() != 48) || !data.matches("\\p{XDigit}*"))
				return false;
			else {
				this.data = data;
				return true;
			}
		}
	}

	public boolean setPvk(String pvk) {
		if (pvk == null)
			return false;
		else {
			if (pvk.length() != 72 || !pvk.matches("\\p{XDigit}*"))
				return false;
			else {
				this.pvk = pvk;
				return true;
			}
		}
	}

	public boolean setDecimalTable(String decimalizationTable) {
		if (decimalizationTable == null)
			return false;
		else {
			// Exactly 16 decimal digits; hex letters are refused here, unlike in the key fields.
			if (decimalizationTable.matches("\\p{Digit}{16}")) {
				this.decimalizationTable = decimalizationTable;
				return true;
			} else
				return false;
		}
	}

	public boolean setValidationData(String validationData) {
		if (validationData == null) {
			return false;
		} else {
			if (validationData.matches("\\p{Digit}{16}")) {
				this.validationData = validationData;
				return true;
			} else
				return false;
		}
	}

	public boolean setFormat(String pinblockFormat) {
		if (pinblockFormat == null) {
			return false;
		} else if (pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0
				&& pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_1) != 0
				&& pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_2) != 0
				&& pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0) {
			return false;
		} else {
			this.pinblockFormat = pinblockFormat;
			return true;
		}
	}

	public boolean setPinBlock(byte[] pinblock) {
		// Exactly 8 bytes; a copy is kept so later changes to the caller's array do not alter the
		// request.
		if (pinblock == null || pinblock.length != 8)
			return false;
		else {
			this.pinblock = Arrays.copyOfRange(pinblock, 0, 8);
			return true;
		}
	}

	public boolean setOffset(String offset) {
		if (offset == null)
			return false;
		// Taken as a whole, only 4 to 12 decimal digits pass.
		if (!offset.matches("\\p{Digit}{4,12}+"))
			return false;
		else {
			// The length prefix is four decimal digits, as in DES_POV. For example, a 6-digit offset
			// gives "0006" and a 12-digit one gives "0012".
			this.offsetLength = String.format("%1$04d", offset.length());
			this.offset = offset;
			return true;
		}
	}

	public boolean setPan(String pan) {
		if (pan == null) {
			// A null PAN is accepted only when the format is not ISO-0. This reads pinblockFormat,
			// so a null PAN is refused until setFormat has succeeded.
			if (this.pinblockFormat == null
					|| this.pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0)
				return false;
			else {
				this.pan = pan;
				return true;
			}
		}
		// A non-null PAN must be 12 to 19 decimal digits, whatever the format.
		if (!pan.matches("\\p{Digit}{12,19}+")) {
			return false;
		}
		this.pan = pan;
		return true;
	}

	public byte[] getCommandinByte() {

		// Clearing these first means a failed build never leaves an earlier request or response
		// readable.
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		// The PAN is not part of this check, because only ISO-0 sends it; that case is handled
		// below.
		if (header != null && kgk != null && data != null && pvk != null && decimalizationTable != null
				&& validationData != null && pinblockFormat != null && pinblock != null && offsetLength != null
				&& offset != null) {
			StringBuffer sb = new StringBuffer(128);
			StringBuffer sb2 = new StringBuffer(128);
			sb.append(header).append(CMDID).append(kgk).append(data).append(pvk).append(decimalizationTable)
					.append(validationData).append(pinblockFormat);
			sb2.append(offsetLength);
			sb2.append(offset);
			if (pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) {
				// An ISO-0 request without a PAN fails as a whole, and requestData is still null
				// from the reset above.
				if (pan == null)
					return null;
				sb2.append(pan);
			}

			// Lengths use char counts as byte counts, which holds when every character encodes to
			// one byte in the default charset.
			requestData = new byte[sb.length() + (pinblock.length) + sb2.length()];

			System.arraycopy(sb.toString().getBytes(), 0, requestData, 0, sb.length());

			// The PIN block goes straight after the text fields and before the offset-length
			// prefix.
			System.arraycopy(pinblock, 0, requestData, sb.length(), pinblock.length);

			System.arraycopy(sb2.toString().getBytes(), 0, requestData, sb.length() + pinblock.length, sb2.length());

			return requestData;
		}

		return null;

	}

	public void setResponse(byte[] result) {
		// No payload is extracted; only the common header and return code are handled.
		setResponseData(result);
		this.returnCode = null;
		this.setCommonHead();
		return;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("DES_PV1 [");
		sb.append("ID=").append(CMDID).append(", ");
		sb.append("kgk=").append(kgk).append(", ");
		sb.append("data=").append(data).append(", ");
		sb.append("pVk=").append(pvk).append(", ");
		sb.append("decimalizationTable=").append(decimalizationTable).append(", ");
		sb.append("validationData=").append(validationData).append(", ");
		sb.append("pinblockFormat=").append(pinblockFormat).append(", ");
		sb.append("pinblock=").append(toHex(pinblock)).append(", ");
		sb.append("offsetLength=").append(offsetLength).append(", ");
		sb.append("offset=").append(offset).append(", ");
		sb.append("pan=").append(pan).append(", ");
		sb.append("rHeader=").append(rHeader).append(", ");
		sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		sb.append("rcode=").append(returnCode);
		sb.append("]");
		return sb.toString();
	}
}
