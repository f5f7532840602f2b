/*
 * Holds the fields of offset generate and verify transactions as nullable strings in the inherited
 * map. GENERATE, VERIFY and MainframeOffsetVERIFY are the command strings. The constructor
 * registers nine keys, including cardType, with null values. clean() runs the parent's clean and
 * then nulls the same nine keys, so a reused instance has the same key set as a new one. Every
 * setter stores its value unchecked and overwrites the previous one.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcOffsetBean extends TranMessageBean {

	public static final String GENERATE = "IcbcOffset.generate";
	public static final String VERIFY = "IcbcOffset.verify";
	
	public static final String MainframeOffsetVERIFY = "MainframeOffset.verify";


	public IcbcOffsetBean() {
		super();
		// The keys are spelled pikform and pvkform here; lookups are exact, so readers of this map
		// must use these spellings.
		map.put("pikform", null);
		map.put("pvkform", null);
		map.put("zoneno", null);
		map.put("zoneno2", null);
		map.put("cardno", null);
		map.put("pinblock", null);
		map.put("flag", null);
		map.put("offset", null);
		// cardType is registered together with the other keys, so getCardType returns null rather
		// than failing before any value is set.
		map.put("cardType", null);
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
		map.put("cardType", null);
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

	public String getCardType() {
		return map.get("cardType");
	}

	public void setCardType(String cardType) {
		map.put("cardType", cardType);
	}

}
