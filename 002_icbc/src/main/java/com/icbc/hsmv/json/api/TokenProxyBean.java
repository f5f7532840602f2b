/*
 * Holds three string fields in the inherited map; the constructor and clean put all three keys
 * with null.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class TokenProxyBean extends TranMessageBean {
	
	/**
	 * The two operation names declared here share this one bean and its three keys.
	 */
	public static final String	GENERATE	= "Token.generate";
	public static final String	REDUCTION	= "Token.reduction";
	
	public TokenProxyBean() {
		map.put("accNO", null);
		map.put("isOvertime", null);
		map.put("tokenData", null);
	}
	
	// 清除所有数据
	@Override
	public void clean() {
		super.clean();
		map.put("accNO", null);
		map.put("tokenData", null);
		map.put("isOvertime", null);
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
	
	public String getIsOvertime() {
		return map.get("isOvertime");
	}
	
	public void setIsOvertime(String isOvertime) {
		map.put("isOvertime", isOvertime);
	}
	
}
