/*
 * Holds the nine fields shared by the FovaEbank generate and verify operations as string keys in
 * the inherited map. The constructor and clean() both null the same nine keys, though in a
 * different order. Because each put targets its own key, the order does not change the result.
 * Accessors read and write the map with no validation.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * FovaEbank接口的bean。
 * 主机
 */
public class FovaEbankBean extends TranMessageBean {
	/**
	 * The generate and verify operations use this single field set. The bean does not restrict any
	 * key to one of them.
	 */
	public static final String GENERATE = "FovaEbank.generate";
	public static final String VERIFY = "FovaEbank.verify";
	public FovaEbankBean(){
		map.put("zpkForm", null);
		map.put("pvkForm", null);
		map.put("zoneNo", null);
		map.put("encPin", null);
		map.put("t", null);
		map.put("s", null);
		map.put("savePwd", null);
		map.put("flag", null);
		map.put("rtnOffset", null);
	}
	/**清理，重置为null*/
	public void clean(){
		// The superclass reset comes first, and then each of the nine keys is put as null. This
		// includes "zoneNo", which is listed near the end here.
		super.clean();
		map.put("zpkForm", null);
		map.put("pvkForm", null);
		map.put("encPin", null);
		map.put("t", null);
		map.put("s", null);
		map.put("savePwd", null);
		map.put("flag", null);
		map.put("zoneNo", null);
		map.put("rtnOffset", null);
		
	}
	public String getFlag() {
		return map.get("flag");
	}
	/**操作标志 */
	public void setFlag(String value) {
		map.put("flag", value);
	}
	//----------------------------------
	public String getZpkForm() {
		return map.get("zpkForm");
	}
	/**zpk密钥来源*/
	public void setZpkForm(String value) {
		map.put("zpkForm", value);
	}
	public String getPvkForm() {
		return map.get("pvkForm");
	}
	/**pvk密钥来源*/
	public void setPvkForm(String value) {
		map.put("pvkForm", value);
	}
	public String getEncPin() {
		return map.get("encPin");
	}
	/**接入方账户的PIN密文*/
	public void setEncPin(String value) {
		map.put("encPin", value);
	}
	public String getT() {
		return map.get("t");
	}
	/**80位16进制密文，Q'||T',Q'为40位，其前4位为银联分配的发卡标识(一般取4A54
	，剩余36位取原接入号最后12位，包括所有字母，并保持在前面加0)，T'为40位，
	域内校验码*/
	public void setT(String value) {
		map.put("t", value);
	}
	public String getS() {
		return map.get("s");
	}
	/**16进制密文*/
	public void setS(String value) {
		map.put("s", value);
	}
	public String getSavePwd() {
		return map.get("savePwd");
	}
	/**保存的pin密文*/
	public void setSavePwd(String value) {
		map.put("savePwd", value);
	}
	public String getRtnOffset() {
		return map.get("rtnOffset");
	}
	/**offset*/
	public void setRtnOffset(String value) {
		map.put("rtnOffset", value);
	}
	public String getZoneNo() {
		return map.get("zoneNo");
	}
	/**zoneNo*/
	public void setZoneNo(String value) {
		map.put("zoneNo", value);
	}
	//----------------------------------
	
}
