/*
 * Holds the fields of csc generate and verify transactions as nullable strings in the inherited
 * map. The setters for dTime, sercode, cardno and zoneno check their input with GF.verifyNumber
 * and return a boolean: true once the value is stored, and false when it is rejected, in which
 * case nothing is written. The other setters store their input unchecked. The constructor
 * registers eleven keys with null values. clean() nulls mode, dTime, sercode, cardno, zoneno and
 * csc3 to csc5 after the parent's clean.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcCscBean extends TranMessageBean {
	// 交易指令

	public static final String VERIFY = "IcbcCsc.verify";
	public static final String GENERATE = "IcbcCsc.generate";

	public IcbcCscBean() {
		super();
		map.put("mode", null);
		map.put("dTime", null);
		map.put("sercode", null);
		map.put("cardno", null);
		map.put("zoneno", null);
		map.put("flag", null);
		map.put("flag2", null);

		// csc, csc3, csc4 and csc5 are four independent keys, each with its own getter and setter.
		map.put("csc", null);
		map.put("csc3", null);
		map.put("csc4", null);
		map.put("csc5", null);

	}

	@Override
	public void clean() {
		super.clean();

		map.put("mode", null);
		map.put("dTime", null);
		map.put("sercode", null);
		map.put("cardno", null);
		map.put("zoneno", null);

		map.put("csc3", null);
		map.put("csc4", null);
		map.put("csc5", null);

	}

	public String getMode() {
		return map.get("mode");
	}

	public void setMode(String mode) {
		map.put("mode", mode);
	}

	public String getdTime() {
		return map.get("dTime");
	}

	/**
	 * Stores dTime only if GF.verifyNumber(dTime, 4) accepts it. Otherwise it returns false before
	 * the put, and the earlier value stays (null on a fresh bean), so callers must check the
	 * result.
	 */
	public boolean setdTime(String dTime) {
		if (!GF.verifyNumber(dTime, 4))
			return false;
		map.put("dTime", dTime);
		return true;
	}

	public String getSercode() {
		return map.get("sercode");
	}

	/**
	 * Follows the same pattern as setdTime, but the check passes 3 to GF.verifyNumber.
	 */
	public boolean setSercode(String sercode) {
		if (!GF.verifyNumber(sercode, 3))
			return false;
		map.put("sercode", sercode);
		return true;
	}

	public String getCardno() {
		return map.get("cardno");
	}

	/**
	 * Uses the one-argument GF.verifyNumber, so no length is passed for the card number.
	 */
	public boolean setCardno(String cardno) {
		if (!GF.verifyNumber(cardno))
			return false;
		map.put("cardno", cardno);
		return true;
	}

	public String getZoneno() {
		return map.get("zoneno");
	}

	/**
	 * The check passes 5; on rejection the key keeps its previous value.
	 */
	public boolean setZoneno(String zoneno) {
		if (!GF.verifyNumber(zoneno, 5))
			return false;
		map.put("zoneno", zoneno);
		return true;
	}

	public String getFlag() {
		return map.get("flag");
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public String getFlag2() {
		return map.get("flag2");
	}

	public void setFlag2(String flag2) {
		map.put("flag2", flag2);
	}

	public String getCsc() {
		return map.get("csc");
	}

	public void setCsc(String csc) {
		map.put("csc", csc);
	}

	public String getCsc3() {
		return map.get("csc3");
	}

	public void setCsc3(String csc3) {
		map.put("csc3", csc3);
	}

	public String getCsc4() {
		return map.get("csc4");
	}

	public void setCsc4(String csc4) {
		map.put("csc4", csc4);
	}

	public String getCsc5() {
		return map.get("csc5");
	}

	public void setCsc5(String csc5) {
		map.put("csc5", csc5);
	}

}
