/*
 * Builds the RSA_KG2 request entirely as text: a key type from three HsmCmdConstant names, an
 * eight-digit usage, a length code of 1, 2 or 3, and exactly 1048 hex digits of public key. The
 * reply yields an 88-character value (getWorkingKey) and a hex-length-prefixed block
 * (getExportedKey). The order of use is init or the setters, then getCommandinByte, then
 * setResponse, then the getters.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class RSA_KG2 extends AbstractHsmCmd {

	private String keyType = null;
	private String keyUsage = null;
	private String keyLength = null;
	private String rsaPubKey = null;

	/**
	 * rKeyUnLMK, outLen and out are filled only by setResponse.
	 */
	private String rKeyUnLMK;
	private int outLen;
	private String out;

	public RSA_KG2() {
		this.CMDID = "RSA_KG2";
	}

	public void init(String header, String keyType, String keyUsage,
			String keyLength, String rsaPubKey) {
		setHead(header);
		setkeyType(keyType);
		setkeyUsage(keyUsage);
		setLength(keyLength);
		setRSAPubKey(rsaPubKey);
	}

	public boolean setkeyType(String type) {
		if (type == null) {
			return false;
		}
		if (type.compareToIgnoreCase(HsmCmdConstant.PIK) == 0 ||
				type.compareToIgnoreCase(HsmCmdConstant.MAK) == 0 ||
				type.compareToIgnoreCase(HsmCmdConstant.DEK) == 0) {
			this.keyType = type;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A null usage is replaced by "00000000" instead of being rejected. Otherwise the length check
	 * together with the pattern requires exactly eight decimal digits.
	 */
	public boolean setkeyUsage(String usage) {
		if (usage == null) {
			this.keyUsage = "00000000";
			return true;
		}
		if (usage.length() == 8 && usage.matches("\\p{Digit}{8}+")) {
			this.keyUsage = usage;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The pattern matches a single character: "1", "2" or "3".
	 */
	public boolean setLength(String length) {
		if (length == null) {
			return false;
		} else if (length.matches("[123]")) {
			this.keyLength = length;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This check is stricter than in the other command classes: exactly 1048 hex digits and
	 * nothing else.
	 */
	public boolean setRSAPubKey(String rsaPubKey) {
		if (rsaPubKey == null) {
			return false;
		}
		if (rsaPubKey.matches("\\p{XDigit}{1048}")) {
			this.rsaPubKey = rsaPubKey;
			return true;
		}
		return false;
	}

	@Override
	public byte[] getCommandinByte() {
		requestData = null;

		rHeader = null;
		rBackMsg = null;
		returnCode = null;

		if (header == null) {
			return requestData;
		}
		if (keyType == null) {
			return requestData;
		}
		if (keyUsage == null) {
			return requestData;
		}
		if (keyLength == null) {
			return requestData;
		}
		if (rsaPubKey == null) {
			return requestData;
		}

		// 建立消息
		String reqmsg = header + CMDID + keyType + keyUsage + keyLength + rsaPubKey;
		// The whole message is text with no length-prefixed binary section, so getBytes produces
		// the request directly.
		requestData = reqmsg.getBytes();
		// 检查消息长度
		if (requestData.length > 8192) {
			requestData = null;
		}
		return requestData;
	}

	@Override
	public void setResponse(byte[] resp) {
		setResponseData(resp);

		returnCode = null;
		rKeyUnLMK = null;
		// outLen is an int, so 0 here stands both for an empty block and for no parsed length.
		outLen = 0;
		out = null;

		setCommonHead();
		if (!isReturnCodeNormal())
			return;

		// 返回码之后: 88字节LMK下的工作密钥, 4字节十六进制长度, 导出的密钥
		if (responseData.length < 160)
			return;
		// The offsets are fixed: the 88-character value at 68 to 155, the 4-character hex length
		// at 156 to 159, and the block from 160. A length of "0010" therefore needs a reply of at
		// least 176 bytes.
		byte[] mkeyUnLMKrtArray = new byte[88];
		System.arraycopy(responseData, 68, mkeyUnLMKrtArray, 0, 88);
		rKeyUnLMK = Strings.fromByteArray(mkeyUnLMKrtArray);
		byte[] outLenArray = new byte[4];
		System.arraycopy(responseData, 156, outLenArray, 0, 4);
		// A non-hex length field throws NumberFormatException after rKeyUnLMK has already been
		// set.
		outLen = Integer
				.parseInt(Strings.fromByteArray(outLenArray), 16);
		// An out-of-range length drops only the block: outLen returns to 0 and out stays null,
		// while rKeyUnLMK keeps its parsed value.
		if (outLen < 0 || outLen > responseData.length - 160) {
			outLen = 0;
			return;
		}
		byte[] outArray = new byte[outLen];
		System.arraycopy(responseData, 160, outArray, 0, outLen);
		out = toHex(outArray);
	}

	public String getWorkingKey() {
		return rKeyUnLMK;
	}

	public String getExportedKey() {
		return out;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("KGL [");
		buffer.append("head=").append(header).append(", ");
		buffer.append("ID=").append(CMDID).append(", ");
		buffer.append("keyType=").append(keyType).append(", ");
		buffer.append("keyUsage=").append(keyUsage).append(", ");
		buffer.append("keyLength=").append(keyLength).append(", ");
		buffer.append("rsaPubKey=").append(rsaPubKey).append(", ");
		buffer.append("rHeader=").append(toHex(rHeader)).append(", ");
		buffer.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		buffer.append("return code=").append(returnCode).append(", ");
		buffer.append("rKeyUnLMK=").append(rKeyUnLMK).append(", ");
		buffer.append("outLen=").append(outLen).append(", ");
		buffer.append("out=").append(out).append("] ");
		return buffer.toString();
	}

}
