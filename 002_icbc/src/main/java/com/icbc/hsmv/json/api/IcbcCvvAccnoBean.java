package com.icbc.hsmv.json.api;

/**
 * Bean for IcbcCvvAccno commands: the IcbcCvv keys plus accno2, taken from the voucher number.
 */
public class IcbcCvvAccnoBean extends IcbcCvvBean {

	public IcbcCvvAccnoBean() {
		super();
		map.put("accno2", null);
	}

	public String getAccno2() {
		return map.get("accno2");
	}

	public void setAccno2(String accno2) {
		map.put("accno2", accno2);
	}
}
