/*
 * Carries the fields of card offset generate and verify transactions as nullable strings in the
 * inherited map, with VERIFY and GENERATE as the command strings. The constructor registers eight
 * keys with null values, and clean() nulls the same eight keys after the parent's clean, so a
 * reused instance starts from the same key set as a new one. The setters store values without
 * checks.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

import java.util.HashMap;

/**
 * bean
 */
public class IcbcCardOffsetBean extends TranMessageBean {
	// 交易指令
	public static final String VERIFY = "IcbcCardOffset.verify";
	public static final String GENERATE = "IcbcCardOffset.generate";

	public IcbcCardOffsetBean() {
		super();

		// The keys are spelled pikform and pvkform here; map lookups match the exact string, so
		// any code that reads or fills this map must use these spellings.
		map.put("pikform", null);
		map.put("pvkform", null);
		map.put("zoneno", null);
		map.put("zoneno2", null);

		map.put("cardno", null);
		map.put("pinblock", null);
		map.put("flag", null);
		map.put("offset", null);
	}

	@Override
	public void clean() {
		super.clean();
		map.put("pikform", null);
		map.put("pvkform", null);
		map.put("zoneno", null);
		map.put("zoneno2", null);

		map.put("cardno", null);
		map.put("pinblock", null);
		map.put("flag", null);
		map.put("offset", null);

	}

	public String getPikform() {
		return map.get("pikform");
	}

	public void setPikform(String pikform) {
		map.put("pikform", pikform);
	}

	public String getPvkform() {
		return map.get("pvkform");
	}

	public void setPvkform(String pvkform) {
		map.put("pvkform", pvkform);
	}

	public String getZoneno() {
		return map.get("zoneno");
	}

	public void setZoneno(String zoneno) {
		map.put("zoneno", zoneno);
	}

	public String getZoneno2() {
		return map.get("zoneno2");
	}

	public void setZoneno2(String zoneno2) {
		map.put("zoneno2", zoneno2);
	}

	public String getCardno() {
		return map.get("cardno");
	}

	public void setCardno(String cardno) {
		map.put("cardno", cardno);
	}

	public String getPinblock() {
		return map.get("pinblock");
	}

	public void setPinblock(String pinblock) {
		map.put("pinblock", pinblock);
	}

	public String getFlag() {
		return map.get("flag");
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public String getOffset() {
		return map.get("offset");
	}

	public void setOffset(String offset) {
		map.put("offset", offset);
	}

	/**
	 * Returns the live map rather than a copy, so a caller's changes through it show up in this
	 * bean's getters.
	 */
	@Override
	public HashMap<String, String> getMap() {
		return map;
	}

	/**
	 * Replaces the map reference itself. A replacement map that lacks one of the registered keys
	 * makes the matching getter return null, because HashMap.get returns null for an absent key.
	 */
	@Override
	public void setMap(HashMap<String, String> map) {
		this.map = map;
	} 

}
