/*
 * Carries the fields of an encrypted payload as string entries in the map inherited from
 * JsonAnalysis. Each getter and setter reads or writes the entry of the same name. Both
 * constructors seed their keys with null, so every field exists before any setter runs. Only the
 * one-argument constructor adds mac.
 */
package com.icbc.hsm.json.bean;

import com.icbc.hsm.json.JsonAnalysis;

public class EncipherHashBean extends JsonAnalysis{
	public EncipherHashBean () {
		map.put("ver", null);
		map.put("encAlg", null);
		map.put("encData", null);
		map.put("iv", null);
		map.put("kid", null);
	}
	/**
	 * 带mac字段
	 * @param key
	 */
	public EncipherHashBean (String key) {
		// The key argument is never read; choosing this overload is what adds the mac entry.
		map.put("ver", null);
		map.put("encAlg", null);
		map.put("encData", null);
		map.put("iv", null);
		map.put("kid", null);
		map.put("mac", null);
	}

	public String getVer() {
		return map.get("ver");
	}

	public void setVer(String ver) {
		map.put("ver", ver);
	}

	public String getEncAlg() {
		return map.get("encAlg");
	}

	public void setEncAlg(String encAlg) {
		map.put("encAlg", encAlg);
	}

	public String getEncData() {
		return map.get("encData");
	}

	public void setEncData(String encData) {
		map.put("encData", encData);
	}

	public String getIv() {
		return map.get("iv");
	}

	public void setIv(String iv) {
		map.put("iv", iv);
	}

	public String getKid() {
		return map.get("kid");
	}

	public void setKid(String kid) {
		map.put("kid", kid);
	}

	public String getMac() {
		return map.get("mac");
	}

	public void setMac(String mac) {
		map.put("mac", mac);
	}
	
}
