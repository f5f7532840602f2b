/*
 * Carries the five string fields of a pinblock recognition message in the inherited map, with two
 * API name constants. Only keyForm, cardno and pinblock are guarded; a refused value returns false
 * and leaves the entry unchanged.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * 境内pinblock识别类
 */
public class ApayPinptrBean extends TranMessageBean {

	public static final String APAY_PIN_PTR = "Apay.Pin.Ptr";
	public static final String APAY_PIN_DOMESTIC_PTR = "Apay.Pin.Domestic.Ptr";
	
	public ApayPinptrBean(){
		map.put("keyForm", null);
		map.put("cardno", null);
		map.put("pinblock", null);
		map.put("flag", null);
		map.put("pinout", null);
	}

	public void clean(){
		super.clean();
		map.put("keyForm", null);
		map.put("cardno", null);
		map.put("pinblock", null);
		map.put("flag", null);
		map.put("pinout", null);
	}

	public String getKeyForm() {
		return map.get("keyForm");
	}

	/**
	 * A null key form is refused with false; any other string, including an empty one, is stored
	 * as given.
	 */
	public boolean setKeyForm(String keyForm) {
		if(keyForm == null) {
			return false;
		}
		map.put("keyForm", keyForm);
		return true;
	}

	public String getCardno() {
		return map.get("cardno");
	}

	public boolean setCardno(String cardno) {
		if(!GF.verifyNumber(cardno)){
			return false;
		}
		map.put("cardno", cardno);
		return true;
	}

	public String getPinblock() {
		return map.get("pinblock");
	}

	public boolean setPinblock(String pinblock) {
		// The pinblock is checked with GF.verifyHex and 32, twice the 16 that PinblockFactory uses
		// for ISO pinblocks.
		if(!GF.verifyHex(pinblock,32)){
			return false;
		}
		map.put("pinblock", pinblock);
		return true;
	}

	public String getFlag() {
		return map.get("flag");
	}

	/**
	 * flag and pinout are stored without any check.
	 */
	public void setFlag(String flag) {
		map.put("flag", flag);
	}

	public String getPinout() {
		return map.get("pinout");
	}

	public void setPinout(String pinout) {
		map.put("pinout", pinout);
	}
}
