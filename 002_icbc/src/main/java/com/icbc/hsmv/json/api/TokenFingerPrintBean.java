/*
 * Holds four string fields in the inherited map, each with a getter and setter. The constructor
 * and clean both put all four keys with null.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class TokenFingerPrintBean extends TranMessageBean {
	
	public static final String	VERIFY	= "Token.verify";
	
	public TokenFingerPrintBean() {
		// The capital "NO" in "accNO" and "zoneNO" is part of the key. The matching getters use
		// the same spelling, so a lowercase key would be a separate entry.
		map.put("accNO", null);
		map.put("tokenData", null);
		map.put("zoneNO", null);
		map.put("isVerify", null);
		
	}
	
	// 清除所有数据
	@Override
	public void clean() {
		super.clean();
		map.put("accNO", null);
		map.put("tokenData", null);
		map.put("zoneNO", null);
		map.put("isVerify", null);
	}
	
	public String getAccNO() {
		return map.get("accNO");
	}
	
	public void setAccNO(String accNO) {
		map.put("accNO", accNO);
	}
	
	public String getTokenData() {
		return map.get("tokenData");
	}
	
	public void setTokenData(String tokenData) {
		map.put("tokenData", tokenData);
	}
	
	public String getZoneNO() {
		return map.get("zoneNO");
	}
	
	public void setZoneNO(String zoneNO) {
		map.put("zoneNO", zoneNO);
	}
	
	public String getIsVerify() {
		return map.get("isVerify");
	}
	
	public void setIsVerify(String isVerify) {
		map.put("isVerify", isVerify);
	}
	
}
