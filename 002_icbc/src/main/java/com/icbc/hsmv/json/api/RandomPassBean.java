/*
 * Keeps seven string fields in the inherited map, with one getter and setter per key. The
 * constructor puts all seven with null, so each key is present before a setter runs. Its clean
 * resets only part of them.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class RandomPassBean extends TranMessageBean {
	
	public static final String	GENERATE	= "RandomPass.generate";
	
	public RandomPassBean() {
		map.put("cardNo", null);
		map.put("zoneNo", null);
		map.put("pikfrom", null);
		map.put("flag", null);
		map.put("returncode", null);
		map.put("savePass", null);
		map.put("printPass", null);
	}
	
	// 清除 pikfrom、cardNo、zoneNo
	@Override
	public void clean() {
		// This override puts null back for three keys only. The flag, returncode, savePass and
		// printPass entries are left as the parent reset leaves them.
		super.clean();
		map.put("pikfrom", null);
		map.put("cardNo", null);
		map.put("zoneNo", null);
	}
	
	public String getPikfrom() {
		return map.get("pikfrom");
	}
	
	public void setPikfrom(String pikfrom) {
		map.put("pikfrom", pikfrom);
	}
	
	public String getCardNo() {
		return map.get("cardNo");
	}
	
	public void setCardNo(String cardNo) {
		map.put("cardNo", cardNo);
	}
	
	public String getZoneNo() {
		return map.get("zoneNo");
	}
	
	public void setZoneNo(String zoneNo) {
		map.put("zoneNo", zoneNo);
	}
	
	/**
	 * Returns null until setReturncode or some other writer of the map stores a value under
	 * "returncode".
	 */
	public String getReturncode() {
		return map.get("returncode");
	}
	
	public void setReturncode(String returncode) {
		map.put("returncode", returncode);
	}

    public String getFlag() {
        return map.get("flag");
    }

    public void setFlag(String flag) {
        map.put("flag", flag);
    }

    public String getSavePass() {
        return map.get("savePass");
    }

    public void setSavePass(String savePass) {
        map.put("savePass", savePass);
    }

    public String getPrintPass() {
        return map.get("printPass");
    }

    public void setPrintPass(String printPass) {
        map.put("printPass", printPass);
    }
}
