package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * Request bean for PinblockIso0Bean.DesTranslateIso0. Fields ending in 1 or In belong to the
 * incoming side, and fields ending in 2 or Out belong to the outgoing side.
 */
public class PinblockIso0Bean extends TranMessageBean {
	public static final String	DesTranslateIso0	= "PinblockIso0Bean.DesTranslateIso0";
	
	public PinblockIso0Bean() {
		// Registers all nine keys as null so the key set is complete before any setter runs. The
		// keys are case-sensitive, for example "cardNo1" and "zoneNo2".
		map.put("pikFrom1", null);
		map.put("pikFrom2", null);
		map.put("zoneNo", null);
		map.put("zoneNo2", null);
		map.put("cardNo1", null);
		map.put("cardNo2", null);
		map.put("pinblockIn", null);
		map.put("flag", null);
		map.put("pinblockOut", null);
		
	}
	
	// 清除所有数据
	@Override
	public void clean() {
		// Resets the same nine keys the constructor registers, after the base class reset.
		super.clean();
		map.put("pikFrom1", null);
		map.put("pikFrom2", null);
		// "zoneNo" has no numeric suffix, unlike the other paired fields.
		map.put("zoneNo", null);
		map.put("zoneNo2", null);
		map.put("cardNo1", null);
		map.put("cardNo2", null);
		map.put("pinblockIn", null);
		map.put("flag", null);
		map.put("pinblockOut", null);
		
	}
	
	/**
	 * @return the pikFrom1
	 */
	public String getPikFrom1() {
		return map.get("pikFrom1");
	}
	
	/**
	 * @param pikFrom1
	 *        the pikFrom1 to set
	 */
	public void setPikFrom1(String pikFrom1) {
		map.put("pikFrom1", pikFrom1);
	}
	
	/**
	 * @return the pikFrom2
	 */
	public String getPikFrom2() {
		return map.get("pikFrom2");
	}
	
	/**
	 * @param pikFrom2
	 *        the pikFrom2 to set
	 */
	public void setPikFrom2(String pikFrom2) {
		map.put("pikFrom2", pikFrom2);
	}
	
	/**
	 * @return the zoneNo
	 */
	public String getZoneNo() {
		return map.get("zoneNo");
	}
	
	/**
	 * @param zoneNo
	 *        the zoneNo to set
	 */
	public void setZoneNo(String zoneNo) {
		map.put("zoneNo", zoneNo);
	}
	
	/**
	 * 
	 * set zoneNo2
	 * 
	 * @param zoneNo2
	 */
	public void setZoneNo2(String zoneNo2) {
		map.put("zoneNo2", zoneNo2);
	}
	
	/**
	 * 
	 * get zoneNo2
	 * 
	 * @return zoneNo2
	 */
	public String getZoneNo2() {
		return map.get("zoneNo2");
	}
	
	/**
	 * The Card number
	 * 
	 * @return the cardNo1
	 */
	public String getCardNo1() {
		return map.get("cardNo1");
	}
	
	/**
	 * @param cardNo1
	 *        the cardNo1 to set
	 */
	public void setCardNo1(String cardNo1) {
		map.put("cardNo1", cardNo1);
	}
	
	/**
	 * The Card number
	 * 
	 * @return the cardNo2
	 */
	public String getCardNo2() {
		return map.get("cardNo2");
	}
	
	/**
	 * @param cardNo2
	 *        the cardNo2 to set
	 */
	public void setCardNo2(String cardNo2) {
		map.put("cardNo2", cardNo2);
	}
	
	/**
	 * Input pinblock.
	 * 
	 * @return the pinblockIn
	 */
	public String getPinblockIn() {
		return map.get("pinblockIn");
	}
	
	/**
	 * @param pinblockIn
	 *        the pinblockIn to set
	 */
	public void setPinblockIn(String pinblockIn) {
		map.put("pinblockIn", pinblockIn);
	}
	
	/**
	 * Processing flag.
	 * 
	 * @return the flag
	 */
	public String getFlag() {
		return map.get("flag");
	}
	
	/**
	 * @param flag
	 *        the flag to set
	 */
	public void setFlag(String flag) {
		map.put("flag", flag);
	}
	
	/**
	 * Output pinblock.
	 * 
	 * @return the pinblockOut
	 */
	public String getPinblockOut() {
		return map.get("pinblockOut");
	}
	
	/**
	 * @param pinblockOut
	 *        the pinblockOut to set
	 */
	public void setPinblockOut(String pinblockOut) {
		map.put("pinblockOut", pinblockOut);
	}
}
