/*
 * Holds the fields of epay pass generate and verify transactions in the inherited string map.
 * Because the map holds only strings, transactionData and pinblock are exposed as byte arrays but
 * stored as Base64 text: the setters encode on the way in and the getters decode on the way out.
 * All other fields are plain strings stored without checks. The constructor and clean() both put
 * null under the same eight keys.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcEpayPassBean extends TranMessageBean {

	// 交易指令
	// 生成偏移量
	public static final String GENERATE = "IcbcEpayPass.generate";
	public static final String VERIFY = "IcbcEpayPass.verify";

	public IcbcEpayPassBean() {
		super();

		map.put("transactionData", null);
		map.put("pan_offset", null);
		map.put("pikfrom", null);
		map.put("pan_pinblock", null);
		map.put("pinblock", null);
		map.put("pin", null);
		map.put("offset", null);

		map.put("flag", null);
	}

	@Override
	public void clean() {
		super.clean();
		map.put("transactionData", null);
		map.put("pan_offset", null);
		map.put("pikfrom", null);
		map.put("pan_pinblock", null);
		map.put("pinblock", null);
		map.put("pin", null);
		map.put("offset", null);

		map.put("flag", null);
	}

	/**
	 * Decodes the stored Base64 text on every call, so the result reflects whatever string the map
	 * currently holds under transactionData.
	 */
	public byte[] getTransactionData() {
		return Base64.decode(map.get("transactionData"));
	}

	/**
	 * Encodes the bytes before storing them; for example, the bytes 0x01 0x02 0x03 are stored as
	 * the text AQID.
	 */
	public void setTransactionData(byte[] transactionData) {
		map.put("transactionData", Base64.toBase64String(transactionData));
	}

	public String getPan_offset() {
		return map.get("pan_offset");
	}

	public void setPan_offset(String pan_offset) {
		map.put("pan_offset", pan_offset);
	}

	public String getPikfrom() {
		return map.get("pikfrom");
	}

	public void setPikfrom(String pikfrom) {
		map.put("pikfrom", pikfrom);
	}

	/**
	 * pinblock is kept as Base64 text in the map, so reading it as a byte array needs this decode.
	 * The key pan_pinblock is a separate plain string.
	 */
	public byte[] getPinblock() {
		return Base64.decode(map.get("pinblock"));
	}

	/**
	 * Encodes the bytes to Base64 text before the put, the same way setTransactionData does.
	 */
	public void setPinblock(byte[] pinblock) {
		map.put("pinblock", Base64.toBase64String(pinblock));
	}

	public String getPin() {
		return map.get("pin");
	}

	public void setPin(String pin) {
		map.put("pin", pin);
	}

	public void setPan_pinblock(String pan_pinblock) {
		map.put("pan_pinblock", pan_pinblock);
	}

	public String getPan_pinblock() {
		return map.get("pan_pinblock");
	}

	public String getOffset() {
		return map.get("offset");
	}

	public void setOffset(String offset) {
		map.put("offset", offset);
	}

	public String getFlag() {
		return map.get("flag");
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}
}
