/*
 * Holds the seven fields of the EidMacPin request in the inherited string map. Both the
 * constructor and clean() put every key with a null value, and clean() runs the superclass reset
 * first. Each accessor pair maps one key directly, with no validation.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * EidMacPin接口的bean。
 * 主机
 */
public class EidMacPinBean extends TranMessageBean {
	/**
	 * Operation name. Its first part repeats this class's own name, EidMacPinBean, rather than a
	 * shorter prefix.
	 */
	public static final String EID_MAC = "EidMacPinBean.EidMacPin";
	public EidMacPinBean(){
		map.put("zoneno", null);
		map.put("cardno", null);
		map.put("resp", null);
		map.put("pinblock", null);
		map.put("flag", null);
		map.put("mac", null);
		map.put("pinenc", null);
	}
	/**清理，重置为null*/
	public void clean(){
		// The superclass reset runs first, and then these seven keys are put back as null.
		super.clean();
		map.put("zoneno", null);
		map.put("cardno", null);
		map.put("resp", null);
		map.put("pinblock", null);
		map.put("flag", null);
		map.put("mac", null);
		map.put("pinenc", null);
	}
	//----------------------------------
	public String getZoneno() {
		return map.get("zoneno");
	}
	/**地区号 */
	public void setZoneno(String value) {
		map.put("zoneno", value);
	}
	public String getCardno() {
		return map.get("cardno");
	}
	/**校验卡号*/
	public void setCardno(String value) {
		map.put("cardno", value);
	}
	public String getResp() {
		return map.get("resp");
	}
	/**请求方联机响应码*/
	public void setResp(String value) {
		map.put("resp", value);
	}
	public String getPinblock() {
		return map.get("pinblock");
	}
	/**原PIN密文*/
	public void setPinblock(String value) {
		map.put("pinblock", value);
	}
	public String getFlag() {
		return map.get("flag");
	}
	/**请求方和校验方使用的对称密钥组合密钥标识
			请求方使用的主密钥（TLMK）**/
	public void setFlag(String value) {
		map.put("flag", value);
	}
	public String getMac() {
		return map.get("mac");
	}
	
	/**
	 * Like setPinenc below, this stores the value as given, with no format or length check.
	 */
	public void setMac(String value) {
		map.put("mac", value);
	}
	public String getPinenc() {
		return map.get("pinenc");
	}
	
	public void setPinenc(String value) {
		map.put("pinenc", value);
	}
	//----------------------------------
	
}
