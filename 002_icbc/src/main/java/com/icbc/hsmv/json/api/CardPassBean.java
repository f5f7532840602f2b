/*
 * Carries the string fields of a card password generate or verify message in the inherited map,
 * with one constant for each of the two API names. No setter checks its input, so each value is
 * stored exactly as given.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * 卡密码验证json
 */
public class CardPassBean extends TranMessageBean {
	
	public static final String GENERATE = "CardPass.generate";
	public static final String VERIFY = "CardPass.verify";
	
	/**
	 * All seven keys are put with null up front, so each one is present in the map before any
	 * setter runs.
	 */
	public CardPassBean(){
		map.put("pikfrom", null);
		map.put("pan_pinblock", null);
		map.put("pinblock", null);
		map.put("pan_offset", null);
		map.put("offset", null);
		map.put("zoneNo", null);
		map.put("flag", null);
	}
	
	/**
	 * Resets the request fields and zoneNo but does not touch flag, so a reused bean keeps it.
	 */
	public void clean(){
		super.clean();
		map.put("pikfrom", null);
		map.put("pan_pinblock", null);
		map.put("pinblock", null);
		map.put("pan_offset", null);
		map.put("offset", null);
		map.put("zoneNo", null);
	}
	
	public String getOffset() {
		return map.get("offset");
	}

	/**
	 * Each setter overwrites the single entry for its field; passing null stores null under the
	 * key instead of removing it, just as the constructor does.
	 */
	public void setOffset(String offset) {
		map.put("offset", offset);
	}

	public String getPikfrom() {
		return map.get("pikfrom");
	}

	public void setPikfrom(String pikfrom) {
		map.put("pikfrom", pikfrom);
	}

	public String getPan_pinblock() {
		return map.get("pan_pinblock");
	}

	public void setPan_pinblock(String pan_pinblock) {
		map.put("pan_pinblock", pan_pinblock);
	}

	public String getPinblock() {
		return map.get("pinblock");
	}

	public void setPinblock(String pinblock) {
		map.put("pinblock", pinblock);
	}

	public String getPan_offset() {
		return map.get("pan_offset");
	}

	public void setPan_offset(String pan_offset) {
		map.put("pan_offset", pan_offset);
	}

	public String getZoneNo() {
		return map.get("zoneNo");
	}

	public void setZoneNo(String zoneNo) {
		map.put("zoneNo", zoneNo);
	}
	
	public String getFlag() {
		return map.get("flag");
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}
	
}
