/*
 * Holds the five fields of the Epay.Offset.Gen.Z request as string keys in the inherited map. The
 * constructor and clean() register each key as null, and clean() runs the superclass reset first.
 * Accessors map one key each, with no checks.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/** 
 * Epay.Offset.Gen.Z接口的bean。
 * 主机
 */
public class EpayOffsetGenZBean extends TranMessageBean {
	/**
	 * Operation name. This bean's "GENERATE" constant holds a different string from the one in
	 * EpayOffsetGenEbankpBean.
	 */
	public static final String GENERATE = "Epay.Offset.Gen.Z";
	public EpayOffsetGenZBean(){
		map.put("envelope", null);
		map.put("flag", null);
		map.put("storeFactor", null);
		map.put("storeSm4pass", null);
		map.put("pvkFrom", null);
	}
	/**清理，重置为null*/
	public void clean(){
		super.clean();
		map.put("envelope", null);
		map.put("flag", null);
		map.put("storeFactor", null);
		map.put("storeSm4pass", null);
		map.put("pvkFrom", null);
	}
	//----------------------------------
	public String getEnvelope() {
		return map.get("envelope");
	}
	/**证实密钥加密密钥，LMK标识:00-99；或16或32位，KEK明文*/
	public void setEnvelope(String value) {
		map.put("envelope", value);
	}
	public String getFlag() {
		return map.get("flag");
	}
	/**操作标志，环境密钥加密密钥使用算法
	 * 0:3DES 1:SM Z密钥密文输出格式0：标准方式；1：银联特殊方式 */
	public void setFlag(String value) {
		map.put("flag", value);
	}
	public String getStoreFactor() {
		return map.get("storeFactor");
	}
	/**保存密钥密钥，LMK标识:00-99；或32+32=64位密钥组合*/
	public void setStoreFactor(String value) {
		map.put("storeFactor", value);
	}
	public String getStoreSm4pass() {
		return map.get("storeSm4pass");
	}
	/**保存的密钥密文*/
	public void setStoreSm4pass(String value) {
		map.put("storeSm4pass", value);
	}
	/**pvk来源*/
	public void setPvkFrom(String value) {
		map.put("pvkFrom", value);
	}
	public String getPvkFrom() {
		return map.get("pvkFrom");
	}
	//----------------------------------
	
}
