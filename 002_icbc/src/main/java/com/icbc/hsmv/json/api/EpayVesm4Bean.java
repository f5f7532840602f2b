/*
 * Holds the seven fields of the EpayVesm4.verify request in the inherited string map. The
 * constructor and clean() put each key with a null value, and clean() resets the superclass first.
 * Each accessor reads or writes one key unchanged. Unlike EbankpVesm4Bean, this bean adds pvkFrom
 * and spells its PIK key "pikFrom".
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * EpayVesm4.verify接口的bean。
 * 主机
 */
public class EpayVesm4Bean extends TranMessageBean {
	/**
	 * Name of the verify operation. It differs from EbankpVesm4Bean's VERIFY only in its prefix.
	 */
	public static final String VERIFY = "EpayVesm4.verify";
	public EpayVesm4Bean(){
		map.put("pikFrom", null);
		map.put("flag", null);
		map.put("pvkFrom", null);
		map.put("transferFactor", null);
		map.put("transferPinblock", null);
		map.put("storeFactor", null);
		map.put("storeSm4pass", null);
	}
	/**清理，重置为null*/
	public void clean(){
		// The superclass reset runs first, and then the seven keys are put back as null.
		super.clean();
		map.put("pikFrom", null);
		map.put("flag", null);
		map.put("pvkFrom", null);
		map.put("transferFactor", null);
		map.put("transferPinblock", null);
		map.put("storeFactor", null);
		map.put("storeSm4pass", null);
	}
	//----------------------------------
	public String getPvkFrom() {
		return map.get("pvkFrom");
	}
	/**pvk来源*/
	public void setPvkFrom(String value) {
		map.put("pvkFrom", value);
	}
	public String getPikFrom() {
		return map.get("pikFrom");
	}
	/**pik来源*/
	public void setPikFrom(String value) {
		map.put("pikFrom", value);
	}
	public String getFlag() {
		return map.get("flag");
	}
	/**操作标志 */
	public void setFlag(String value) {
		map.put("flag", value);
	}
	public String getTransferFactor() {
		return map.get("transferFactor");
	}
	/**传输密钥，LMK标识:00-99,或63组合键*/
	public void setTransferFactor(String value) {
		map.put("transferFactor", value);
	}
	public String getTransferPinblock() {
		return map.get("transferPinblock");
	}
	/**传输密钥下pin密文*/
	public void setTransferPinblock(String value) {
		map.put("transferPinblock", value);
	}
	public String getStoreFactor() {
		return map.get("storeFactor");
	}
	/**保存密钥，LMK标识:00-99,或32+32组合键*/
	public void setStoreFactor(String value) {
		map.put("storeFactor", value);
	}
	public String getStoreSm4pass() {
		return map.get("storeSm4pass");
	}
	/**保存的pin密文*/
	public void setStoreSm4pass(String value) {
		map.put("storeSm4pass", value);
	}
	//----------------------------------
	
}
