package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;

/**
 * Bean for amex.ChipSafe.arqc2: the ChipSafe keys plus arqc2.
 */
public class ChipSafeAmex2Bean extends ChipSafeBean {

	public ChipSafeAmex2Bean() {
		super();
		map.put("arqc2", null);
	}

	public String getArqc2() {
		return map.get("arqc2");
	}

	/**
	 * Same rule as setArqc: 16 hex characters, otherwise false and the old entry stays.
	 */
	public boolean setArqc2(String arqc2) {
		if (!GF.verifyHex(arqc2, 16)) {
			return false;
		}
		map.put("arqc2", arqc2);
		return true;
	}
}
