/*
 * Holds the fields shared by two EbbU operations, inject and generate, as nine string keys in the
 * inherited map. The constructor and clean() register all nine keys with null values, and clean()
 * first calls the superclass reset. Getters and setters pass values through unchanged. The NUMBER
 * and VARCHAR2 widths written in the setter comments are not enforced anywhere in this class.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * EbbU接口的bean。
 * 主机
 */
public class EbbUBean extends TranMessageBean {
	/**
	 * Two operation names share the single field set below. The bean itself does not tie any key
	 * to one name or the other.
	 */
	public static final String EBBU_INJ = "EbbU.Inject";
	public static final String EBBU_GEN = "EbbU.Generate";
	public EbbUBean(){
		map.put("inkey1", null);
		map.put("accno", null);
		map.put("flagNew", null);
		map.put("flagComNew", null);
		map.put("flag", null);
		map.put("keyFrom", null);
		map.put("ubkey", null);
		map.put("ubcomkey", null);
		map.put("ubrekey", null);		
	}
	/**清理，重置为null*/
	public void clean(){
		// The superclass reset comes before the nine puts. This order keeps every key below
		// present with a null value afterwards.
		super.clean();
		map.put("inkey1", null);
		map.put("accno", null);
		map.put("flagNew", null);
		map.put("flagComNew", null);
		map.put("flag", null);
		map.put("keyFrom", null);
		map.put("ubkey", null);
		map.put("ubcomkey", null);
		map.put("ubrekey", null);	
	}
	//----------------------------------
	public String getInkey1() {
		return map.get("inkey1");
	}
	/**券编码 */
	public void setInkey1(String value) {
		map.put("inkey1", value);
	}
	public String getAccno() {
		return map.get("accno");
	}
	/**NUMBER(20)<br>
	账号*/
	public void setAccno(String value) {
		// The account number is stored exactly as given. The NUMBER(20) width in the comment above
		// is not checked, so a longer or non-digit string is kept as is.
		map.put("accno", value);
	}
	public String getFlagNew() {
		return map.get("flagNew");
	}
	/**NUMBER(1)<br>
	新密钥加密方式*/
	public void setFlagNew(String value) {
		// Like flagComNew and flag, this value is kept as a string even though its comment gives a
		// one-digit NUMBER type.
		map.put("flagNew", value);
	}
	public String getFlagComNew() {
		return map.get("flagComNew");
	}
	/**NUMBER(1)<br>
	新密钥外层密钥组合密钥方式*/
	public void setFlagComNew(String value) {
		map.put("flagComNew", value);
	}
	public String getFlag() {
		return map.get("flag");
	}
	/**NUMBER(1)<br>
	密钥加密方式*/
	public void setFlag(String value) {
		map.put("flag", value);
	}
	public String getKeyFrom() {
		return map.get("keyFrom");
	}
	/**VARCHAR2<br>
	原密钥*/
	public void setKeyFrom(String value) {
		map.put("keyFrom", value);
	}
	public String getUbkey() {
		return map.get("ubkey");
	}
	/**VARCHAR2<br>
	UB密钥*/
	public void setUbkey(String value) {
		map.put("ubkey", value);
	}
	public String getUbcomkey() {
		return map.get("ubcomkey");
	}
	/**VARCHAR2<br>
	UB恢复密钥*/
	public void setUbcomkey(String value) {
		// The ubcomkey and ubrekey keys are separate map entries. Setting one leaves the other
		// unchanged.
		map.put("ubcomkey", value);
	}
	public String getUbrekey() {
		return map.get("ubrekey");
	}
	/**VARCHAR2<br>
	UB恢复密钥*/
	public void setUbrekey(String value) {
		map.put("ubrekey", value);
	}	
}
