/*
 * Holds the seven fields used by both EpayPass operations, generate and verify, in the inherited
 * string map. The transactionData and pinblock fields are byte arrays to callers but are stored as
 * Base64 text. Their setters encode the bytes and their getters decode them again. All other
 * fields are plain strings stored as given. The constructor and clean() put every key as null, and
 * clean() resets the superclass first.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * EpayPass接口的bean。
 * 主机
 */
public class EpayPassBean extends TranMessageBean {
	/**
	 * The generate and verify operations share this one field set.
	 */
	public static final String GENERATE = "EpayPass.generate";
	public static final String VERIFY = "EpayPass.verify";
	public EpayPassBean(){
		map.put("transactionData", null);
		map.put("pan_offset", null);
		map.put("pikfrom", null);
		map.put("pan_pinblock", null);
		map.put("pinblock", null);
		map.put("pin", null);
		map.put("offset", null);
	}
	/**清理，重置为null*/
	public void clean(){
		super.clean();
		map.put("transactionData", null);
		map.put("pan_offset", null);
		map.put("pikfrom", null);
		map.put("pan_pinblock", null);
		map.put("pinblock", null);
		map.put("pin", null);
		map.put("offset", null);
	}
	//----------------------------------
	public byte[] getTransactionData() {
		// Each call decodes the stored Base64 text again, so the caller receives a freshly decoded
		// array rather than a reference to stored bytes.
		return Base64.decode(map.get("transactionData"));
	}
	/**PAN or TRANSACTIONDATA */
	public void setTransactionData(byte[] value) {
		// The bytes are converted to Base64 text before storage. For example, the bytes 0x01 0x02
		// 0x03 become "AQID", and getTransactionData turns them back into the same three bytes.
		map.put("transactionData", Base64.toBase64String(value));
	}
	
	public String getPan_offset() {
		return map.get("pan_offset");
	}
	/**锁定的PAN（rfc1750）*/
	public void setPan_offset(String value) {
		map.put("pan_offset", value);
	}
	public String getPikfrom() {
		return map.get("pikfrom");
	}
	/**pik来源：包括ebank、apos、hsm	
	*/
	public void setPikfrom(String value) {
		map.put("pikfrom", value);
	}
	public byte[] getPinblock() {
		// Decoding works the same way as for transactionData: the bytes come from the stored
		// Base64 text on every call.
		return Base64.decode(map.get("pinblock"));
	}
	/**原pinblock
	*/
	public void setPinblock(byte[] value) {
		// The pin block is encoded to Base64 text before it is put under "pinblock".
		map.put("pinblock", Base64.toBase64String(value));
	}
	public String getPin() {
		return map.get("pin");
	}
	/**pin*/
	public void setPin(String value) {
		map.put("pin", value);
	}
	/**pan_pinblock*/
	public void setPan_pinblock(String value) {
		map.put("pan_pinblock", value);
	}
	/**pan_pinblock*/
	public String getPan_pinblock() {
		return map.get("pan_pinblock");
	}
	public String getOffset() {
		return map.get("offset");
	}
	/**offset*/
	public void setOffset(String value) {
		map.put("offset", value);
	}
	//----------------------------------
	
}
