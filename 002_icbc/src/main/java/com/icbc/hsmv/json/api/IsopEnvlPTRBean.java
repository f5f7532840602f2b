/*
 * Carries seven string fields in the inherited map, each reached through a getter and setter pair
 * keyed by a fixed string. The constructor and clean put all seven keys with null, so they are
 * present before any setter runs and again after a reset.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class IsopEnvlPTRBean extends TranMessageBean {
	/**
	 * IsopEnvlPTR
	 */
	public static final String	IsopEnvlPTR	= "IsopEnvlPTR";
	
	public IsopEnvlPTRBean() {
		map.put("pikFrom", null);
		map.put("zoneNo", null);
		map.put("flag", null);
		map.put("cardno", null);
		map.put("cardType", null);
		map.put("pinblock", null);
		map.put("envelope", null);
		
	}
	
	// 清除所有数据
	@Override
	public void clean() {
		// The parent reset runs first, and only then are the seven keys put back as null, so it
		// cannot undo these entries.
		super.clean();
		map.put("pikFrom", null);
		map.put("zoneNo", null);
		map.put("flag", null);
		map.put("cardno", null);
		map.put("cardType", null);
		map.put("pinblock", null);
		map.put("envelope", null);
		
	}
	
	/**
	 * The key is spelled "pikFrom" here, unlike "pikform" in IcbcRePinblockBean. Keys are matched
	 * exactly, so the two spellings are never interchangeable.
	 */
	public String getPikFrom() {
		return map.get("pikFrom");
	}
	
	public void setPikFrom(String pikFrom) {
		map.put("pikFrom", pikFrom);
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
	
	public String getCardno() {
		return map.get("cardno");
	}
	
	public void setCardno(String cardno) {
		map.put("cardno", cardno);
	}
	
	public String getCardType() {
		return map.get("cardType");
	}
	
	public void setCardType(String cardType) {
		map.put("cardType", cardType);
	}
	
	public String getPinblock() {
		return map.get("pinblock");
	}
	
	public void setPinblock(String pinblock) {
		map.put("pinblock", pinblock);
	}
	
	public String getEnvelope() {
		return map.get("envelope");
	}
	
	public void setEnvelope(String envelope) {
		map.put("envelope", envelope);
	}
}
