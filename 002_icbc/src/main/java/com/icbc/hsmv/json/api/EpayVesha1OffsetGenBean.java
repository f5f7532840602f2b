/*
 * Holds the eight fields of the EpayVesha1Offset operation as string keys in the inherited map.
 * The field set includes two stored ciphertexts: the PVK ciphertext under storeSha1 and the PIN
 * ciphertext under storeSm4pass. The constructor and clean() register each key as null, and
 * clean() calls the superclass reset first. Accessors pass values straight through, with no
 * checks.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * Epay.Ve.Sha1.Offset.Gen接口的bean。
 * 主机
 */
public class EpayVesha1OffsetGenBean extends TranMessageBean {
	/**
	 * Operation name. The string is "EpayVesha1Offset", which is shorter than the constant's name
	 * and the class name suggest.
	 */
	public static final String VEFIRYGENERATE = "EpayVesha1Offset";
	public EpayVesha1OffsetGenBean(){
		map.put("pikFrom", null);
		map.put("flag", null);
		map.put("pvkFrom", null);
		map.put("transferFactor", null);
		map.put("transferPinblock", null);
		map.put("storeFactor", null);
		map.put("storeSha1", null);
		map.put("storeSm4pass", null);
	}
	/**清理，重置为null*/
	public void clean(){
		// The superclass reset precedes the eight puts. Afterwards both stored ciphertexts and
		// every other key are null.
		super.clean();
		map.put("pikFrom", null);
		map.put("flag", null);
		map.put("pvkFrom", null);
		map.put("transferFactor", null);
		map.put("transferPinblock", null);
		map.put("storeFactor", null);
		map.put("storeSha1", null);
		map.put("storeSm4pass", null);
	}
	//----------------------------------
	public String getPvkFrom() {
		return map.get("pvkFrom");
	}
	/**PVK来源*/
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
	/**操作标志，环境密钥加密密钥使用算法
	 * 0:3DES 1:SM Z密钥密文输出格式0：标准方式；1：银联特殊方式 */	
	public void setFlag(String value) {
		map.put("flag", value);
	}
	public String getTransferFactor() {
		return map.get("transferFactor");
	}
	/**传输密钥，LMK标识：00-99；或63组合键*/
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
	/**保存密钥，LMK标识：00-99；或63组合键*/
	public void setStoreFactor(String value) {
		map.put("storeFactor", value);
	}
	public String getStoreSha1() {
		return map.get("storeSha1");
	}
	/**保存的PVK密文*/
	public void setStoreSha1(String value) {
		map.put("storeSha1", value);
	}
	public String getStoreSm4pass() {
		return map.get("storeSm4pass");
	}
	/**保存密钥下的PIN密文*/
	public void setStoreSm4pass(String value) {
		map.put("storeSm4pass", value);
	}
	//----------------------------------
	
}
