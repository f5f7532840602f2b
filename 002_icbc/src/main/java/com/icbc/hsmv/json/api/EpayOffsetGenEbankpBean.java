/*
 * Holds the seven fields of the EpayOffset.GenEbankp request in the inherited string map. The
 * constructor and clean() put the same keys with null values, and clean() calls the superclass
 * reset first. Accessors pass values straight through. These keys include pvkFrom and use the
 * camel-case "pikFrom", so they differ from EbankpVesm4Bean's "pikfrom".
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * Epay.Offset.Gen.Ebankp接口的bean。 主机
 */
public class EpayOffsetGenEbankpBean extends TranMessageBean {
	/**
	 * Operation name for offset generation. Its text differs from the class name, which says
	 * Epay.Offset.Gen.Ebankp.
	 */
	public static final String GENERATE = "EpayOffset.GenEbankp";

	public EpayOffsetGenEbankpBean() {
		map.put("pikFrom", null);
		map.put("flag", null);
		map.put("transferFactor", null);
		map.put("transferPinblock", null);
		map.put("storeFactor", null);
		map.put("storeSm4pass", null);
		map.put("pvkFrom", null);
	}

	/** 清理，重置为null */
	public void clean() {
		// The superclass reset comes first, and then all seven keys are put back as null.
		super.clean();
		map.put("pikFrom", null);
		map.put("flag", null);
		map.put("transferFactor", null);
		map.put("transferPinblock", null);
		map.put("storeFactor", null);
		map.put("storeSm4pass", null);
		map.put("pvkFrom", null);
	}

	// ----------------------------------

	public String getPvkFrom() {
		return map.get("pvkFrom");
	}

	/** PVK来源 */
	public void setPvkFrom(String value) {
		map.put("pvkFrom", value);
	}

	public String getPikFrom() {
		return map.get("pikFrom");
	}

	/** pik来源 */
	public void setPikFrom(String value) {
		map.put("pikFrom", value);
	}

	public String getFlag() {
		return map.get("flag");
	}

	/** 操作标志: 一代pin 0 二代pin 1 */
	public void setFlag(String value) {
		map.put("flag", value);
	}

	public String getTransferFactor() {
		return map.get("transferFactor");
	}

	/** 传输密文密钥，LMK标识:00-99，或63组合键，或密钥明文，或算法标识键 */
	public void setTransferFactor(String value) {
		map.put("transferFactor", value);
	}

	public String getTransferPinblock() {
		return map.get("transferPinblock");
	}

	/** 传输密钥下的PIN密文 */
	public void setTransferPinblock(String value) {
		map.put("transferPinblock", value);
	}

	public String getStoreFactor() {
		return map.get("storeFactor");
	}

	/** 存储密钥，LMK标识:00-99，或63组合键 */
	public void setStoreFactor(String value) {
		map.put("storeFactor", value);
	}

	public String getStoreSm4pass() {
		return map.get("storeSm4pass");
	}

	/** 传储密钥下的PIN密文 */
	public void setStoreSm4pass(String value) {
		map.put("storeSm4pass", value);
	}
	// ----------------------------------

}
