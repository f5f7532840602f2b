/*
 * Holds the four fields of the OFFSET_GENERATE_DOMESTIC_EBB command (envelope, cardno2,
 * lowpassword and offset) as nullable strings in the inherited map. The constructor registers the
 * keys with null values, and clean() nulls them again after the parent's clean. Every setter
 * stores its value unchecked.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcOffsetDomesticEbbBean extends TranMessageBean {

	public final static String OFFSET_GENERATE_DOMESTIC_EBB = "Offset.Generate.Domestic.Ebb";//EBB签约，并且设置交易密码

	public IcbcOffsetDomesticEbbBean() {
		super();
		map.put("envelope", null);
		map.put("cardno2", null);
		// The map key is the all-lowercase lowpassword, while the accessors are named
		// getLowPassword and setLowPassword; code that reads the map directly must use the
		// lowercase key.
		map.put("lowpassword", null);
		map.put("offset", null);
	}

	@Override
	public void clean() {
		super.clean();
		map.put("envelope", null);
		map.put("cardno2", null);
		map.put("lowpassword", null);
		map.put("offset", null);
	}

	// get/set
	public String getEnvelope() {
		return map.get("envelope");
	}

	public void setEnvelope(String envelope) {
		map.put("envelope", envelope);
	}

	public String getCardno2() {
		return map.get("cardno2");
	}

	public void setCardno2(String cardno2) {
		map.put("cardno2", cardno2);
	}

	public String getLowPassword() {
		return map.get("lowpassword");
	}

	public void setLowPassword(String lowPassword) {
		map.put("lowpassword", lowPassword);
	}

	public String getOffset() {
		return map.get("offset");
	}

	public void setOffset(String offset) {
		map.put("offset", offset);
	}
}
