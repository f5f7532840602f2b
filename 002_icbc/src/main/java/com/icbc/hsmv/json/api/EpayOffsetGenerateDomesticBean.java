/*
 * Holds the seven fields of the Epayoffset.Generate.Domestic request in the inherited string map.
 * The constructor and clean() put each key with a null value, and clean() resets the superclass
 * first. Accessors store and return values unchanged. The map keeps the clear-text password
 * alongside the encrypted transaction data and the offset.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/** 
 * Epay.Offset.Generate.Domestic接口的bean。
 * 主机
 */
public class EpayOffsetGenerateDomesticBean extends TranMessageBean {
	/**
	 * Operation name. Its text capitalises differently from the class name: "Epayoffset" rather
	 * than "EpayOffset".
	 */
	public static final String EPAYOFFSETGENERATEDOMESTIC = "Epayoffset.Generate.Domestic";
	public EpayOffsetGenerateDomesticBean(){
		map.put("keyForm", null);
		map.put("flag", null);
		map.put("cardno2", null);
		map.put("cardType", null);
		map.put("transactionData", null);
		map.put("clearPwd", null);
		map.put("offset", null);
		
	}
	/**清理，重置为null*/
	public void clean(){
		// The superclass reset runs before the seven puts. This leaves every key here present and
		// null.
		super.clean();
		map.put("keyForm", null);
		map.put("flag", null);
		map.put("cardno2", null);
		map.put("cardType", null);
		map.put("transactionData", null);
		map.put("clearPwd", null);
		map.put("offset", null);

	}
	//----------------------------------
	public String getKeyForm() {
		return map.get("keyForm");
	}
	/**卡pin密钥来源*/
	public void setKeyForm(String value) {
		map.put("keyForm", value);
	}
	public String getFlag() {
		return map.get("flag");
	}
	/**操作标志，环境密钥加密密钥使用算法
	 * 0:3DES 1:SM Z密钥密文输出格式0：标准方式；1：银联特殊方式 */
	public void setFlag(String value) {
		map.put("flag", value);
	}
	public String getCardno2() {
		return map.get("cardno2");
	}
	/**贷记卡卡号*/
	public void setCardno2(String value) {
		map.put("cardno2", value);
	}
	public String getCardType() {
		return map.get("cardType");
	}
	/**卡片标识
	 * 0:借记卡 1：贷记卡*/
	public void setCardType(String value) {
		map.put("cardType", value);
	}
	public String getTransactionData() {
		return map.get("transactionData");
	}
	/**密文*/
	public void setTransactionData(String value) {
		map.put("transactionData", value);
	}
	public String getClearPwd() {
		return map.get("clearPwd");
	}
	/**明文*/
	public void setClearPwd(String value) {
		map.put("clearPwd", value);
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
