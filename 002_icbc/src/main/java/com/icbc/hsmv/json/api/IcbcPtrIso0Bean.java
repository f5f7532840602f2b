/*
 * Holds the fields of the IcbcPtrIso0 command, named by NAME, as nullable strings in the inherited
 * map. The six keys zpk, cardno, pinblock, zoneno, flag and pinblock2 are registered with null
 * values in the constructor and nulled again by clean() after the parent's clean. Every setter
 * stores its value unchecked, so a null or malformed value reaches the map as given.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcPtrIso0Bean extends TranMessageBean {
	
	public static final String NAME = "IcbcPtrIso0";

	public IcbcPtrIso0Bean() {
		super();

		map.put("zpk", null);
		map.put("cardno", null);
		map.put("pinblock", null);

		map.put("zoneno", null);
		map.put("flag", null);
		// pinblock2 is a key separate from pinblock, so both values can be held at the same time.
		map.put("pinblock2", null);
	}

	@Override
	public void clean() {
		super.clean();
		map.put("zpk", null);
		map.put("cardno", null);
		map.put("pinblock", null);

		map.put("zoneno", null);
		map.put("flag", null);
		map.put("pinblock2", null);
	}

	public String getZpk() {
		return map.get("zpk");
	}

	public void setZpk(String zpk) {
		map.put("zpk", zpk);
	}

	public String getCardno() {
		return map.get("cardno");
	}

	public void setCardno(String cardno) {
		map.put("cardno", cardno);
	}

	public String getPinblock() {
		return map.get("pinblock");
	}

	public void setPinblock(String pinblock) {
		map.put("pinblock", pinblock);
	}

	public String getZoneno() {
		return map.get("zoneno");
	}

	public void setZoneno(String zoneno) {
		map.put("zoneno", zoneno);
	}

	public String getFlag() {
		return map.get("flag");
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public String getPinblock2() {
		return map.get("pinblock2");
	}

	public void setPinblock2(String pinblock2) {
		map.put("pinblock2", pinblock2);
	}

}
