/*
 * Carries a key-envelope payload as map entries inherited from JsonAnalysis, with each accessor
 * reading or writing the entry of the same name. ver, kwAlg and encKey start as null, while kid
 * starts with a fixed default that setKid replaces.
 */
package com.icbc.hsm.json.bean;

import com.icbc.hsm.json.JsonAnalysis;

public class GenerateEnvelopeBean extends JsonAnalysis{
	public GenerateEnvelopeBean () {
		map.put("ver", null);
		map.put("kwAlg", null);
		map.put("encKey", null);
		map.put("kid", "04XY"); //默认kid为04XY
	}
	public String getVer() {
		return map.get("ver");
	}
	public void setVer(String ver) {
		map.put("ver", ver);
	}
	public String getKwAlg() {
		return map.get("kwAlg");
	}
	public void setKwAlg(String kwAlg) {
		map.put("kwAlg", kwAlg);
	}
	public String getEncKey() {
		return map.get("encKey");
	}
	public void setEncKey(String encKey) {
		map.put("encKey", encKey);
	}
	public String getKid() {
		return map.get("kid");
	}
	public void setKid(String kid) {
		map.put("kid", kid);
	}
	
}
