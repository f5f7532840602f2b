/*
 * Holds the fields of one request or reply as string entries in the inherited map, with one getter
 * and setter per key. The constructor and clean both put all nine keys with a null value, so the
 * keys are in the map from the start and again after a reset. Getters return null until a setter
 * or a parse fills them.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcRePinblockBean extends TranMessageBean {
	public static final String	NAME	= "IcbcRePinblock";
	
	public IcbcRePinblockBean() {
		map.put("pikform", null);
		map.put("pvkform", null);
		map.put("cardNo", null);
		map.put("zoneNo", null);
		map.put("zoneNo2", null);
		map.put("offset", null);
		map.put("flag", null);
		map.put("cardType", null);
		map.put("pinblock", null);
		
	}
	
	// 清除所有数据
	@Override
	public void clean() {
		// The parent reset runs first, and the nine null puts follow it, so these keys are present
		// afterward whatever the parent reset did to them.
		super.clean();
		map.put("pikform", null);
		map.put("pvkform", null);
		map.put("cardNo", null);
		map.put("zoneNo", null);
		map.put("zoneNo2", null);
		map.put("offset", null);
		map.put("flag", null);
		map.put("cardType", null);
		map.put("pinblock", null);
		
	}
	
	public String getPikform() {
		return map.get("pikform");
	}
	
	public void setPikform(String pikform) {
		map.put("pikform", pikform);
	}
	
	/**
	 * 
	 * @return the pvkform
	 */
	public String getPvkform() {
		return map.get("pvkform");
	}
	
	public void setPvkform(String pvkform) {
		map.put("pvkform", pvkform);
	}
	
	public String getCardNo() {
		return map.get("cardNo");
	}
	
	/**
	 * The value is stored under "cardNo" with a capital N. Keys are matched exactly, so the
	 * lowercase "cardno" that other beans use would be a separate entry that this getter never
	 * reads.
	 */
	public void setCardNo(String cardno) {
		map.put("cardNo", cardno);
	}
	
	public String getZoneNo() {
		return map.get("zoneNo");
	}
	
	public void setZoneNo(String zoneNo) {
		map.put("zoneNo", zoneNo);
	}
	
	public String getZoneNo2() {
		return map.get("zoneNo2");
	}
	
	public void setZoneNo2(String zoneNo2) {
		map.put("zoneNo2", zoneNo2);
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
	
}
