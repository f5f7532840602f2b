/*
 * Holds eight string fields for one exchange in the inherited map, each key read and written by
 * its own getter and setter. Both the constructor and clean put every key with null, so all eight
 * exist before any setter runs and after each reset.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class OffsetPinBean extends TranMessageBean {
	
	public static final String	GENERATE	= "OffsetPin.Generate";
	
	public OffsetPinBean() {
		map.put("pikFrom", null);
		map.put("pikFrom2", null);
		map.put("zoneno2", null);
		map.put("cardno", null);
		map.put("pinblock", null);
		map.put("pinblock2", null);
		map.put("offset", null);
		map.put("flag", null);
		
	}
	
	// 清除所有数据
	@Override
	public void clean() {
		// Because the parent reset is called first, the eight null entries put after it are what
		// remains for these keys.
		super.clean();
		map.put("pikFrom", null);
		map.put("pikFrom2", null);
		map.put("zoneno2", null);
		map.put("cardno", null);
		map.put("pinblock", null);
		map.put("pinblock2", null);
		map.put("offset", null);
		map.put("flag", null);
		
	}
	
	public String getPikFrom() {
		return map.get("pikFrom");
	}
	
	public void setPikFrom(String pikFrom) {
		map.put("pikFrom", pikFrom);
	}
	
	public String getPikFrom2() {
		return map.get("pikFrom2");
	}
	
	/**
	 * The parameter is named pikFrom, but the value goes under "pikFrom2". That entry is separate
	 * from the one written by setPikFrom, so the two never overwrite each other.
	 */
	public void setPikFrom2(String pikFrom) {
		map.put("pikFrom2", pikFrom);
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
	
	public String getPinblock2() {
		return map.get("pinblock2");
	}
	
	public void setPinblock2(String pinblock2) {
		map.put("pinblock2", pinblock2);
	}
	
	public String getFlag() {
		return map.get("flag");
	}
	
	/**
	 * @param flag
	 */
	public void setFlag(String flag) {
		map.put("flag", flag);
	}
	
	public String getOffset() {
		return map.get("offset");
	}
	
	public void setOffset(String offset) {
		map.put("offset", offset);
	}
	
}
