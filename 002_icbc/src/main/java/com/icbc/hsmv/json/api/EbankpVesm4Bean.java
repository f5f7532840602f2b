/*
 * Holds the request fields for the EbankpVesm4.verify operation as string entries in the map
 * inherited from TranMessageBean. The constructor and clean() both put the same six keys with null
 * values, so every key is present before any setter runs. Each getter and setter reads or writes
 * one key directly, with no checking or conversion. Key spelling matters because lookups are
 * case-sensitive: this bean uses "pikfrom" in lower case, while the Epay beans below use
 * "pikFrom".
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * EbankpVesm4.verify接口的bean。
 * 主机
 */
public class EbankpVesm4Bean extends TranMessageBean {
	/**
	 * Name of the verify operation that this bean's fields belong to.
	 */
	public static final String VERIFY = "EbankpVesm4.verify";
	public EbankpVesm4Bean(){
		map.put("pikfrom", null);
		map.put("flag", null);
		map.put("transferFactor", null);
		map.put("transferPinblock", null);
		map.put("storeFactor", null);
		map.put("storeSm4pass", null);
	}
	/**清理，重置为null*/
	public void clean(){
		// The superclass reset runs first, and then the six keys are put again. Whatever
		// super.clean() leaves in the map, these fields end up present and null.
		super.clean();
		map.put("pikfrom", null);
		map.put("flag", null);
		map.put("transferFactor", null);
		map.put("transferPinblock", null);
		map.put("storeFactor", null);
		map.put("storeSm4pass", null);
	}
	//----------------------------------
	public String getPikfrom() {
		return map.get("pikfrom");
	}
	/**pik来源 */
	public void setPikfrom(String value) {
		map.put("pikfrom", value);
	}
	public String getFlag() {
		return map.get("flag");
	}
	/**操作标志 ,0-解密；1-验证*/
	public void setFlag(String value) {
		map.put("flag", value);
	}
	public String getTransferFactor() {
		return map.get("transferFactor");
	}
	/**传输密文密钥，LMK标识:00-99，或63组合键，或密钥明文，或算法标识键*/
	public void setTransferFactor(String value) {
		map.put("transferFactor", value);
	}
	public String getTransferPinblock() {
		return map.get("transferPinblock");
	}
	/**传输密钥下的PIN密文*/
	public void setTransferPinblock(String value) {
		map.put("transferPinblock", value);
	}
	public String getStoreFactor() {
		return map.get("storeFactor");
	}
	/**存储密钥，LMK标识:00-99，或63组合键*/
	public void setStoreFactor(String value) {
		map.put("storeFactor", value);
	}
	public String getStoreSm4pass() {
		return map.get("storeSm4pass");
	}
	/**存储密钥下的PIN密文*/
	public void setStoreSm4pass(String value) {
		map.put("storeSm4pass", value);
	}
	//----------------------------------
	
}
