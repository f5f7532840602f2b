/*
 * Holds the fields for five Hce operations in the inherited string map. Some setters validate
 * their input and return a boolean: setKeyForm, setPan, setPanSeq, setAtc, setArqc, setData and
 * setMac. When one of them returns false, nothing is put, so any earlier value for that key stays.
 * The setters for keyindex, unflag, flag and luk store values without any check. The constructor
 * and clean() null all eleven keys, and clean() resets the superclass first.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * Hce接口的bean。
 * 主机
 */
public class HceBean extends TranMessageBean {
	/**
	 * These five operation names share the one field set below.
	 */
	public static final String HCE_LUN_GEN = "Hce.Lun.Gen";
	public static final String HCE_PBOC_ARQC_VERIFY = "Hce.Pboc.Arqc.Verify";
	public static final String HCE_MAC_GEN = "Hce.Mac.Gen";
	public static final String HCE_MAC_VERIFY = "Hce.Mac.Verify";
	public static final String HCE_VISAMASTER_ARQC_VERIFY = "Hce.VisaMaster.Arqc.Verify";

	public HceBean(){
		map.put("keyForm", null);
		map.put("pan", null);
		map.put("panSeq", null);
		
		map.put("keyindex", null);
		map.put("unflag", null);
		map.put("flag", null);
		
		map.put("luk", null);
		
		map.put("atc", null);
		map.put("arqc", null);
		map.put("data", null);
		
		map.put("mac", null);	
	}
	/**清理，重置为null*/
	public void clean(){
		// The superclass reset runs before the eleven puts, so every field, including luk, ends up
		// null.
		super.clean();
		map.put("keyForm", null);
		map.put("pan", null);
		map.put("panSeq", null);
		
		map.put("keyindex", null);
		map.put("unflag", null);
		map.put("flag", null);
		
		map.put("luk", null);
		map.put("atc", null);
		map.put("arqc", null);
		map.put("data", null);
		
		map.put("mac", null);	
	}
	//----------------------------------
	public String getKeyForm() {
		return map.get("keyForm");
	}
	//NUMBER(4)三位密钥索引，关键 密钥索引+UNFLAG 与 密钥索引+FLAG 最少组成一组
	public boolean setKeyForm(String value) {
		// Only null is refused. The width described in the comment above is not checked, so any
		// non-null string is stored and the method returns true.
		if (value == null)
			return false;
		map.put("keyForm", value);
		return true;
	}
	public String getPan() {
		return map.get("pan");
	}
	//VARCHAR2(19)PAN9F1FB号
	public boolean setPan(String value) {
		// The length is read only after GF.verifyNumber accepts the value, because the first test
		// short-circuits. Values of 11 through 19 characters pass the range test. A 10-character
		// or a 20-character value returns false even if GF.verifyNumber accepts it.
		if (!GF.verifyNumber(value) || (11>value.length() || value.length()>19)) {
			return false;
		}
		map.put("pan", value);
		return true;
	}
	public String getPanSeq() {
		return map.get("panSeq");
	}
	//NUMBER(2)02 卡号
	public boolean setPanSeq(String value) {
		// The check passes 2, the same width given in the comment above. A rejected value returns
		// false and leaves the earlier panSeq in the map.
		if (!GF.verifyNumber(value, 2)) {
			return false;
		}
		map.put("panSeq", value);
		return true;
	}
	public String getKeyindex() {
		return map.get("keyindex");
	}
	//VARCHAR2(4)密钥索引
	public void setKeyindex(String value) {
		// Unlike setKeyForm, this setter stores the key index unconditionally and returns nothing.
		map.put("keyindex", value);
	}
	public String getUnflag() {
		return map.get("unflag");
	}
	//VARCHAR2(20)密钥标识+密钥密文
	public void setUnflag(String value) {
		map.put("unflag", value);
	}
	public String getFlag() {
		return map.get("flag");
	}
	//VARCHAR2(3)密钥标识
	public void setFlag(String value) {
		map.put("flag", value);
	}
	public String getLuk() {
		return map.get("luk");
	}
	//VARCHAR2(32)密钥明文
	public void setLuk(String value) {
		map.put("luk", value);
	}
	public String getAtc() {
		return map.get("atc");
	}
	//HEX(04)
	public boolean setAtc(String value) {
		// A value that fails GF.verifyHex with width 4 returns false and is not stored.
		if (!GF.verifyHex(value, 4)) {
			return false;
		}
		map.put("atc", value);
		return true;
	}
	public String getArqc() {
		return map.get("arqc");
	}
	//HEX(16)
	public boolean setArqc(String value) {
		// The check uses width 16. On failure the earlier arqc remains in the map.
		if (!GF.verifyHex(value, 16)) {
			return false;
		}
		map.put("arqc", value);
		return true;
	}
	public String getData() {
		return map.get("data");
	}
	//HEX(1400)
	public boolean setData(String value) {
		// The value must pass GF.verifyHex and be at most 1400 characters long. A 1400-character
		// value is accepted, while a 1401-character value returns false.
		if (!GF.verifyHex(value) || value.length()>1400) {
			return false;
		}
		map.put("data", value);
		return true;
	}
	public String getMac() {
		return map.get("mac");
	}
	//HEX(16)
	public boolean setMac(String value) {
		// The same width-16 check as setArqc applies here. A rejected MAC leaves the previous
		// value stored.
		if (!GF.verifyHex(value, 16)) {
			return false;
		}
		map.put("mac", value);
		return true;
	}	
}
