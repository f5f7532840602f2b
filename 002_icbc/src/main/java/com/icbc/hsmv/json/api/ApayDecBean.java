/*
 * Carries the string fields of an apay.Dec message in the inherited map. The constructor and clean
 * register the same seven keys with null values, and the setters for cardno, atc, arqc and data
 * refuse bad input by returning false and keeping the old value.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class ApayDecBean extends TranMessageBean {

	public static final String APAY_DEC = "apay.Dec";

	public ApayDecBean(){
		map.put("cardno", null);
		map.put("atc", null);
		map.put("arqc", null);
		map.put("data", null);
		map.put("flag", null);
		map.put("arqcret", null);
		map.put("dataret", null);
	}

	/**
	 * The parent is reset first, then all seven keys go back to null, so these fields match a new
	 * bean.
	 */
	public void clean(){
		super.clean();
		map.put("cardno", null);
		map.put("atc", null);
		map.put("arqc", null);
		map.put("data", null);
		map.put("flag", null);
		map.put("arqcret", null);
		map.put("dataret", null);
	}

	public String getCardno() {
		return map.get("cardno");
	}

	public boolean setCardno(String cardno) {
		if(!GF.verifyNumber(cardno)){
			return false;
		}
		map.put("cardno", cardno);
		return true;
	}

	public String getAtc() {
		return map.get("atc");
	}

	public boolean setAtc(String atc) {
		// atc must pass GF.verifyHex with 4 and arqc with 16, while data is checked for hex with
		// no length bound.
		if(!GF.verifyHex(atc,4)){
			return false;
		}
		map.put("atc", atc);
		return true;
	}

	public String getArqc() {
		return map.get("arqc");
	}

	public boolean setArqc(String arqc) {
		if(!GF.verifyHex(arqc,16)){
			return false;
		}
		map.put("arqc", arqc);
		return true;
	}

	public String getData() {
		return map.get("data");
	}

	public boolean setData(String data) {
		if(!GF.verifyHex(data)){
			return false;
		}
		map.put("data", data);
		return true;
	}

	public String getFlag() {
		return map.get("flag");
	}

	/**
	 * flag, arqcret and dataret are stored without any check.
	 */
	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public String getArqcret() {
		return map.get("arqcret");
	}

	public void setArqcret(String arqcret) {
		map.put("arqcret", arqcret);
	}

	public String getDataret() {
		return map.get("dataret");
	}

	public void setDataret(String dataret) {
		map.put("dataret", dataret);
	}
}
