package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * Request bean for SamsungDynamic.verify. Apart from flag, each setter checks its input and stores
 * it only when the check passes.
 */
public class SamsungDynamicBean extends TranMessageBean {
	
	public static final String	VERIFY	= "SamsungDynamic.verify";
	
	public SamsungDynamicBean() {
		// Registers all six keys as null so the key set is complete before any setter runs.
		map.put("cardno", null);
		map.put("dTime", null);
		map.put("cccv", null);
		map.put("otpdpass", null);
		map.put("utc", null);
		map.put("flag", null);
	}
	
	/**
	 * 清除所有数据
	 */
	
	@Override
	public void clean() {
		// Resets the same six keys the constructor registers, after the base class reset.
		super.clean();
		
		map.put("cardno", null);
		map.put("dTime", null);
		map.put("cccv", null);
		map.put("otpdpass", null);
		map.put("utc", null);
		map.put("flag", null);
		
	}
	
	/**
	 * @return String, the String cardno to get, 16- or 19-digit long, numeric
	 */
	public String getCardno() {
		return map.get("cardno");
	}
	
	/**
	 * @param cardno
	 *        String, 16- or 19-digit long, numeric
	 * @return boolean, true set success, false set failed
	 */
	public boolean setCardno(String cardno) {
		boolean flag = true;
		// The value is stored when either the 16 check or the 19 check passes. On failure, the
		// previous cardno stays and false is returned.
		if (GF.verifyNumber(cardno, 16) || GF.verifyNumber(cardno, 19)) {
			map.put("cardno", cardno);
		}
		else {
			flag = false;
		}
		return flag;
	}
	
	/**
	 * @return String, the String dTime to get, 4-digit, numeric.
	 */
	public String getdTime() {
		return map.get("dTime");
	}
	
	/**
	 * @param dTime
	 *        the dTime to set.String, 4-digit, numeric.
	 * @return boolean, true set success, false set failed
	 */
	public boolean setdTime(String dTime) {
		boolean flag = true;
		// On failure, the previous dTime stays in the map and false is returned.
		if (GF.verifyNumber(dTime, 4)) {
			map.put("dTime", dTime);
		}
		else {
			flag = false;
		}
		return flag;
	}
	
	/**
	 * @return String, the String cccv to get, 4-digit, Hex.
	 */
	public String getCccv() {
		return map.get("cccv");
	}
	
	/**
	 * @param cccv
	 *        the cccv to set.String, 4-digit, Hex.
	 * @return boolean, true set success, false set failed
	 */
	public boolean setCccv(String cccv) {
		boolean flag = true;
		// Uses verifyHex, not verifyNumber, unlike the other checked fields. On failure, the
		// previous value is kept.
		if (GF.verifyHex(cccv, 4)) {
			map.put("cccv", cccv);
		}
		else {
			flag = false;
		}
		return flag;
	}
	
	/**
	 * @return String, the String otpdpass to get, 6-digit long, numeric
	 */
	public String getOtpdpass() {
		return map.get("otpdpass");
	}
	
	/**
	 * @param otpdpass
	 *        the otpdpass to set.String, 6-digit long, numeric
	 * @return boolean, true set success, false set failed
	 */
	public boolean setOtpdpass(String otpdpass) {
		boolean flag = true;
		// On failure, the previous otpdpass stays in the map and false is returned.
		if (GF.verifyNumber(otpdpass, 6)) {
			map.put("otpdpass", otpdpass);
		}
		else {
			flag = false;
		}
		return flag;
	}
	
	/**
	 * @return the String utc to get, numeric
	 */
	public String getUtc() {
		return map.get("utc");
	}
	
	/**
	 * @param utc
	 *        the utc to set.String, numeric
	 * @return boolean, true set success, false set failed
	 */
	public boolean setUtc(String utc) {
		boolean flag = true;
		// Calls verifyNumber with no length argument. On failure, the previous utc is kept and
		// false is returned.
		if (GF.verifyNumber(utc)) {
			map.put("utc", utc);
		}
		else {
			flag = false;
		}
		return flag;
	}
	
	/**
	 * @return the String flag to get
	 */
	public String getFlag() {
		return map.get("flag");
	}
	
	/**
	 * @param flag
	 *        the flag to set
	 */
	public void setFlag(String flag) {
		map.put("flag", flag);
	}
	
}
