package com.icbc.hsmv.json.api;

/**
 * Bean for master.ChipSafe.cvc3: the ChipSafe keys plus the CVC3 to check.
 */
public class ChipSafeMasterCvc3Bean extends ChipSafeBean {

	public ChipSafeMasterCvc3Bean() {
		super();
		map.put("cvc3", null);
	}

	public String getCvc3() {
		return map.get("cvc3");
	}

	public void setCvc3(String cvc3) {
		map.put("cvc3", cvc3);
	}
}
