/*
 * Builds the DES_SD0 request from a PIK, a DEK, a binary 8-byte PIN block and a PAN, and extracts
 * a 40-byte result from the response. The request is the header, command id and the two
 * 72-hex-digit keys as text, then the raw PIN block, then the PAN digits. The header and all four
 * inputs must be set, or getCommandinByte returns null. setResponse keeps the result only when the
 * return code is normal.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

public class DES_SD0 extends AbstractHsmCmd {
	private String pik = null;

	private String DEK = null;

	private byte[] pinblock = null;

	private String pan = null;

	private byte[] rOffset;

	public DES_SD0() {
		CMDID = "DES_SD0";
	}

	public void init(String head, String pik, String dek, byte[] pinblock, String pan) {
		setHead(head);
		setPik(pik);
		setDEK(dek);
		setPinBlock(pinblock);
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

	public boolean setDEK(String dek) {
		if (dek == null)
			return false;
		else {
			if (dek.length() != 72 || !dek.matches("\\p{XDigit}*"))
				return false;
			else {
				this.DEK = dek;
				return true;
			}
		}
	}

	public boolean setPinBlock(byte[] pinBlock) {
		if (pinBlock == null || pinBlock.length != 8) {
			return false;
		} else {

			// A copy is kept so later changes to the caller's array do not alter the request.
			this.pinblock = Arrays.copyOfRange(pinBlock, 0, 8);
			return true;
		}
	}

	public boolean setPan(String pan) {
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
		rOffset = null;

		if (this.header != null && this.pik != null && this.DEK != null && this.pinblock != null && this.pan != null) {
			StringBuffer sbCMD = new StringBuffer(128);
			sbCMD.append(header).append(CMDID).append(this.pik).append(this.DEK);
			// For a header of h characters and a 16-digit PAN, the size is h + 7 + 72 + 72 + 8 +
			// 16 = h + 175 bytes, counting one byte per character.
			requestData = new byte[sbCMD.length() + (pinblock.length) + (pan.length())];
			System.arraycopy(sbCMD.toString().getBytes(), 0, requestData, 0, sbCMD.length());
			System.arraycopy(pinblock, 0, requestData, sbCMD.length(), pinblock.length);
			System.arraycopy(pan.getBytes(), 0, requestData, sbCMD.length() + pinblock.length, pan.length());
			return this.requestData;
		}

		return null;

	}

	public void setResponse(byte[] result) {
		setResponseData(result);
		this.returnCode = null;
		rOffset = null;
		this.setCommonHead();

		if (!this.isReturnCodeNormal())
			return;
		// Bytes 68 to 107, 40 in all; copyOfRange fills any part past the end of a shorter
		// response with zeros.
		rOffset = Arrays.copyOfRange(responseData, 68, 108);
	}

	public byte[] getOffset() {
		// Returns the stored array itself, which is null until a normal response has been handled.
		return this.rOffset;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("DES_SD0 [");
		sb.append("ID=").append(CMDID).append(", ");
		sb.append("pik=").append(pik).append(", ");
		sb.append("DEK=").append(DEK).append(", ");
		sb.append("pinblock=").append(toHex(pinblock)).append(", ");
		sb.append("pan=").append(pan).append(", ");
		sb.append("rHeader=").append(rHeader).append(", ");
		sb.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
		sb.append("rcode=").append(returnCode).append(", ");
		sb.append("return offset=").append(toHex(rOffset));
		sb.append("]");
		return sb.toString();
	}

}
