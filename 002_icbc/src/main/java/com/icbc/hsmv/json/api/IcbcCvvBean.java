/*
 * Holds the fields of cvv generate and verify transactions as nullable strings in the inherited
 * map, with VERIFY and GENERATE as the command strings. The constructor registers seven keys with
 * null values, and clean() nulls the same seven. The setters for cvk, sercode, dTime, cardno and
 * zoneno return false and skip the write when their check fails, and true once the value is
 * stored. setFlag and setCvv store unchecked.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcCvvBean extends TranMessageBean {
	// 交易指令
	public static final String VERIFY = "IcbcCvv.verify";
	public static final String GENERATE = "IcbcCvv.generate";

	public IcbcCvvBean() {
		super();
		map.put("cvk", null);
		map.put("sercode", null);
		map.put("dTime", null);
		map.put("cardno", null);

		map.put("zoneno", null);
		map.put("flag", null);

		map.put("cvv", null);

	}

	@Override
	public void clean() {
		super.clean();
		map.put("cvk", null);
		map.put("sercode", null);
		map.put("dTime", null);
		map.put("cardno", null);

		map.put("zoneno", null);
		map.put("flag", null);
		map.put("cvv", null);
	}

	public String getCvk() {
		return map.get("cvk");
	}

	/**
	 * Rejects only null; any non-null string is stored as it is.
	 */
	public boolean setCvk(String cvk) {
		if (cvk == null)
			return false;
		map.put("cvk", cvk);
		return true;
	}

	public String getSercode() {
		return map.get("sercode");
	}

	/**
	 * Stores the value only if GF.verifyNumber(sercode, 3) accepts it.
	 */
	public boolean setSercode(String sercode) {
		if (!GF.verifyNumber(sercode, 3))
			return false;
		map.put("sercode", sercode);
		return true;
	}

	public String getdTime() {
		return map.get("dTime");
	}

	/**
	 * Stores the value only if GF.verifyNumber(dTime, 4) accepts it.
	 */
	public boolean setdTime(String dTime) {
		if (!GF.verifyNumber(dTime, 4))
			return false;
		map.put("dTime", dTime);
		return true;
	}

	public String getCardno() {
		return map.get("cardno");
	}

	/**
	 * Checks with the one-argument GF.verifyNumber, so no length is passed.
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
	 * Stores the value only if GF.verifyNumber(zoneno, 5) accepts it; a false result leaves the
	 * previous value in place.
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

	public String getCvv() {
		return map.get("cvv");
	}

	public void setCvv(String cvv) {
		map.put("cvv", cvv);
	}
}
