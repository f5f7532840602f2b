/*
 * Carries the string fields of the ChangeCardButPass.Internation message in the inherited map,
 * with no checks in any setter. It holds two zone entries under keys that differ only in case:
 * zoneno2, registered from the start, and zoneNo, which is present only after its setter runs.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class ChangeCardButPassInternationBean extends TranMessageBean{
	
	public static final String ChangeCardButPassInternation = "ChangeCardButPass.Internation";

	/**
	 * zoneNo is not registered here. It stays absent from the map until its setter is called.
	 */
	public ChangeCardButPassInternationBean(){
		map.put("cardno", null);
		map.put("cardType", null);
		map.put("cardno2", null);
		map.put("zoneno2", null);
		map.put("pvkFrom", null);
		map.put("offset", null);
		map.put("flag", null);
		map.put("offset2", null);
	}
	
	/**
	 * zoneNo is removed again, as in a new bean, and offset2 goes back to null.
	 */
	public void clean(){
		super.clean();
		map.put("cardno", null);
		map.put("cardType", null);
		map.put("cardno2", null);
		map.put("zoneno2", null);
		map.put("pvkFrom", null);
		map.put("offset", null);
		map.put("flag", null);
		map.remove("zoneNo");
		map.put("offset2", null);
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
	public String getCardno2() {
		return map.get("cardno2");
	}
	public void setCardno2(String cardno2) {
		map.put("cardno2", cardno2);
	}
	/**
	 * zoneno2 and zoneNo are separate map keys, so setting one never changes what the other getter
	 * returns.
	 */
	public String getZoneno2() {
		return map.get("zoneno2");
	}
	public void setZoneno2(String zoneno2) {
		map.put("zoneno2", zoneno2);
	}
	public String getPvkFrom() {
		return map.get("pvkFrom");
	}
	public void setPvkFrom(String pvkFrom) {
		map.put("pvkFrom", pvkFrom);
	}
	
	/**
	 * Returns null both when zoneNo was never set and after clean, because map.get gives null for
	 * a missing key just as it does for a null value.
	 */
	public String getZoneNo() {
		return map.get("zoneNo");
	}

	public void setZoneNo(String zoneNo) {
		map.put("zoneNo", zoneNo);
	}
	
	public String getOffset() {
		return map.get("offset");
	}

	public void setOffset(String offset) {
		map.put("offset", offset);
	}
	
	public String getFlag() {
		return map.get("flag");
	}
	
	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public String getOffset2() {
		return map.get("offset2");
	}

	/**
	 * offset2 is registered, cleared and stored the same way as the other fields, with no check.
	 */
	public void setOffset2(String offset2) {
		map.put("offset2", offset2);
	}
}
