package com.icbc.hsmv.json.api;

/**
 * Bean for ChangeCardButPass: the card-offset keys plus the new card number.
 */
public class ChangeCardBean extends IcbcCardOffsetBean {

	public ChangeCardBean() {
		super();
		map.put("newCardNo", null);
	}

	public String getNewCardNo() {
		return map.get("newCardNo");
	}

	public void setNewCardNo(String newCardNo) {
		map.put("newCardNo", newCardNo);
	}
}
