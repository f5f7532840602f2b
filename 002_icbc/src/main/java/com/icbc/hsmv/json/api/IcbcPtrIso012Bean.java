/*
 * Holds the fields of the IcbcPtrIso012 command, named by NAME, as nullable strings in the
 * inherited map. The constructor registers eight keys with null values, and clean() nulls the same
 * eight after the parent's clean. Every setter stores its value unchecked. pinblock and pinblock2,
 * like flag and flag1, are separate keys, so each pair can hold two values at once.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcPtrIso012Bean extends TranMessageBean {
	public static final String NAME = "IcbcPtrIso012";

	public IcbcPtrIso012Bean() {
		super();

		map.put("flag1", null);
		map.put("bin", null);
		map.put("cardno", null);
		map.put("pinblock", null);

		map.put("zoneno2", null);
		map.put("flag", null);
		// The iso key is stored as a plain string with no check on its contents.
		map.put("iso", null);
		map.put("pinblock2", null);
	}

	@Override
	public void clean() {
		super.clean();
		// clean() resets exactly the keys the constructor registered, so a reused bean ends up
		// with the same key set as a new one.
		map.put("flag1", null);
		map.put("bin", null);
		map.put("cardno", null);
		map.put("pinblock", null);

		map.put("zoneno2", null);
		map.put("flag", null);
		map.put("iso", null);
		map.put("pinblock2", null);
	}

	public String getFlag1() {
		return map.get("flag1");
	}

	public void setFlag1(String flag1) {
		map.put("flag1", flag1);
	}

	public String getBin() {
		return map.get("bin");
	}

	public void setBin(String bin) {
		map.put("bin", bin);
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

	public String getZoneno2() {
		return map.get("zoneno2");
	}

	public void setZoneno2(String zoneno2) {
		map.put("zoneno2", zoneno2);
	}

	public String getFlag() {
		return map.get("flag");
	}

	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public String getIso() {
		return map.get("iso");
	}

	public void setIso(String iso) {
		map.put("iso", iso);
	}

	public String getPinblock2() {
		return map.get("pinblock2");
	}

	public void setPinblock2(String pinblock2) {
		map.put("pinblock2", pinblock2);
	}

}
