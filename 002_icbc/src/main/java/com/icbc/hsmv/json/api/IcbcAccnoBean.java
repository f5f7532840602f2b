/*
 * Holds the fields of account-number offset verification and card-number conversion transactions
 * as nullable strings in the inherited map, under fixed keys that the getters and setters read and
 * write. The constructor registers each key with a null value, so every field is present in the
 * map before any setter runs. clean() first runs the parent's clean and then puts nulls back, so
 * one instance can be reused for the next transaction. The three constants are command strings;
 * the bean itself never reads them.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcAccnoBean extends TranMessageBean {
	public static final String ACCNO_INTERNATION_OFFSET_VERIFY = "Icbc.Accno.Internation.Offset.Verify";
	public static final String ACCNO_DOMESTIC_OFFSET_VERIFY = "Icbc.Accno.Domestic.Offset.Verify";

	// 卡号转加密
	public static final String ICBC_DOMESTIC_ZPTR_ACCNO = "Icbc.Domestic.ZPtr.Accno";

	public IcbcAccnoBean() {
		super();
		// Putting null registers the key in the map, so the field exists from the start even
		// though no value has been set.
		map.put("pikFrom", null);
		map.put("pvkFrom", null);
		map.put("zoneno", null);
		map.put("zoneno2", null);
		map.put("flag", null);

		map.put("cardno", null);
		map.put("cardno2", null);
		map.put("pinblock", null);

		map.put("offset", null);

		map.put("offset2", null);

		map.put("envelope", null);
	}

	@Override
	public void clean() {
		super.clean();
		map.put("pikFrom", null);
		map.put("pvkFrom", null);
		map.put("zoneno", null);
		map.put("zoneno2", null);
		map.put("flag", null);

		map.put("cardno", null);
		map.put("cardno2", null);
		map.put("pinblock", null);

		map.put("offset", null);

		map.put("offset2", null);
		map.put("cardType", null);

		map.put("envelope", null);
	}

	// get/set

	public String getPikFrom() {
		// Returns null until setPikFrom stores a value, and null again after clean().
		return map.get("pikFrom");
	}

	/**
	 * Setters here store the given string without any check, null included, and overwrite whatever
	 * the key held before.
	 */
	public void setPikFrom(String pikFrom) {
		map.put("pikFrom", pikFrom);
	}

	public String getPvkFrom() {
		return map.get("pvkFrom");
	}

	public void setPvkFrom(String pvkFrom) {
		map.put("pvkFrom", pvkFrom);
	}

	public String getZoneNo() {
		return map.get("zoneno");
	}

	public void setZoneNo(String zoneno) {
		map.put("zoneno", zoneno);
	}

	public String getZoneNo2() {
		return map.get("zoneno2");
	}

	public void setZoneNo2(String zoneno2) {
		map.put("zoneno2", zoneno2);
	}

	public String getFlag() {
		return map.get("flag");
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public String getCardNo() {
		return map.get("cardno");
	}

	/**
	 * cardno and cardno2 are separate keys, and likewise offset and offset2 or zoneno and zoneno2,
	 * so setting one of a pair never changes the other.
	 */
	public void setCardNo(String cardno) {
		map.put("cardno", cardno);
	}

	public String getCardNo2() {
		return map.get("cardno2");
	}

	public void setCardNo2(String cardno2) {
		map.put("cardno2", cardno2);
	}

	public String getPinblock() {
		return map.get("pinblock");
	}

	public void setPinblock(String pinblock) {
		map.put("pinblock", pinblock);
	}

	public String getOffset() {
		return map.get("offset");
	}

	public void setOffset(String offset) {
		map.put("offset", offset);
	}

	public String getOffset2() {
		return map.get("offset2");
	}

	public void setOffset2(String offset2) {
		map.put("offset2", offset2);
	}

	public String getEnvelope() {
		return map.get("envelope");
	}

	public void setEnvelope(String envelope) {
		map.put("envelope", envelope);
	}

}
