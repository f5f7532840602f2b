/*
 * Carries the fields for chip card cryptogram checks in the inherited map; one bean type serves
 * many card schemes, whose API names are the string constants. The constructor registers twelve
 * keys with null values. The setters for zoneno, pan, panSeq, atc, arqc, data and arc refuse input
 * that fails their GF check, and setKeyForm refuses null; each refusal returns false and leaves
 * the entry unchanged. flag, rtnResult, un and kekForm are stored unchecked, and clean resets only
 * nine of the twelve keys.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * 芯片卡安全校验类，
 * ARQC、ARPC、脚本MAC等校验传参用map
 */
public class ChipSafeBean extends TranMessageBean {

	/**
	 * Every scheme listed here has both an arqc and an arpc constant; the other constants are
	 * scheme-specific extras such as script MAC, cvc3 or a second arqc variant.
	 */
	public static final String PBOC_ARQC = "pboc.ChipSafe.arqc";
	public static final String PBOC_ARPC = "pboc.ChipSafe.arpc";
	public static final String PBOC_SMAC = "pboc.ChipSafe.scriptMac";
	public static final String PBOC_SMAC2 = "pboc.ChipSafe.scriptMac2";

	public static final String VISA_ARQC = "visa.ChipSafe.arqc";
	public static final String VISA_ARPC = "visa.ChipSafe.arpc";
	public static final String VISA_CVN18_ARQC = "visa.cvn18.ChipSafe.arqc";
	public static final String MASTER_ARQC = "master.ChipSafe.arqc";
	public static final String MASTER_ARPC = "master.ChipSafe.arpc";
	public static final String MASTER_CVC3 = "master.ChipSafe.cvc3";

	public static final String NSICCS_ARQC = "nsiccs.ChipSafe.arqc";
	public static final String NSICCS_ARPC = "nsiccs.ChipSafe.arpc";

	public static final String AMEX_ARQC = "amex.ChipSafe.arqc";
	public static final String AMEX_ARPC = "amex.ChipSafe.arpc";
	public static final String AMEX_SMAC = "amex.ChipSafe.scriptMac";  //美国运通
    public static final String AMEX_ARQC2 = "amex.ChipSafe.arqc2";  //美国运通

    public static final String PBOC_SM4_ARQC = "sm4pboc.ChipSafe.arqc";
    public static final String PBOC_SM4_ARPC = "sm4pboc.ChipSafe.arpc";
    public static final String PBOC_SM4_SMAC = "sm4pboc.ChipSafe.scriptMac";    //国密PBOC脚本Mac

    public static final String DINERS_ARQC = "diners.ChipSafe.arqc";
    public static final String DINERS_ARPC = "diners.ChipSafe.arpc";

    /**
     * kekForm, un and arc are registered along with the rest, so all twelve keys exist in a new
     * bean.
     */
    public ChipSafeBean(){
		map.put("keyForm", null);
		map.put("kekForm", null);
		map.put("zoneno", null);
		map.put("pan", null);
		map.put("panSeq", null);
		map.put("atc", null);
		map.put("arqc", null);
        map.put("un", null);
		map.put("data", null);
        map.put("arc", null);
		map.put("flag", null);
		map.put("rtnResult", null);
	}

	/**
	 * Only nine keys go back to null; kekForm, un and arc keep whatever a previous use set, unless
	 * they are set again.
	 */
	public void clean(){
		super.clean();
		map.put("keyForm", null);
		map.put("zoneno", null);
		map.put("pan", null);
		map.put("panSeq", null);
		map.put("atc", null);
		map.put("arqc", null);
		map.put("data", null);
		map.put("flag", null);
		map.put("rtnResult", null);
	}

	public String getZoneno() {
		return map.get("zoneno");
	}

	public boolean setZoneno(String zoneno) {
		// The zone is checked with GF.verifyNumber and 5, the same check PinblockFactory applies
		// to zone numbers; on failure the old value stays.
		if(!GF.verifyNumber(zoneno,5)){
			return false;
		}
		map.put("zoneno", zoneno);
		return true;
	}
	
	public String getFlag() {
		return map.get("flag");
	}
	
	public void setFlag(String flag){
		map.put("flag", flag);
	}

	public String getPan() {
		return map.get("pan");
	}

	public boolean setPan(String pan) {
		if(!GF.verifyNumber(pan)){
			return false;
		}
		map.put("pan", pan);
		return true;
	}

	public String getPanSeq() {
		return map.get("panSeq");
	}

	public boolean setPanSeq(String panSeq) {
		// panSeq is checked with GF.verifyNumber and 2, atc and arc with GF.verifyHex and 4, and
		// arqc with GF.verifyHex and 16.
		if(!GF.verifyNumber(panSeq,2)){
			return false;
		}
		map.put("panSeq", panSeq);
		return true;
	}

	public String getAtc() {
		return map.get("atc");
	}

	public boolean setAtc(String atc) {
		if(!GF.verifyHex(atc,4)){
			return false;
		}
		map.put("atc", atc);
		return true;
	}

	public String getArqc() {
		return map.get("arqc");
	}

	public boolean setArqc(String arqc) {
		if(!GF.verifyHex(arqc,16)){
			return false;
		}
		map.put("arqc", arqc);
		return true;
	}


	public String getData() {
		return map.get("data");
	}

	public boolean setData(String data) {
		// data is checked for hex with no length bound, so any length that passes GF.verifyHex is
		// stored.
		if(!GF.verifyHex(data)){
			return false;
		}
		map.put("data", data);
		return true;
	}

    public String getArc() {
        return map.get("arc");
    }

    public boolean setArc(String arc) {
        if(!GF.verifyHex(arc,4)){
            return false;
        }
        map.put("arc", arc);
        return true;
    }

	public String getKeyForm() {
		return map.get("keyForm");
	}

	public boolean setKeyForm(String keyForm) {
		// keyForm refuses only null; flag, rtnResult, un and kekForm have no check at all.
		if(keyForm == null) {
			return false;
		}
		map.put("keyForm", keyForm);
		return true;
	}

	public String getRtnResult() {
		return map.get("rtnResult");
	}

	public void setRtnResult(String rtnResult) {
		map.put("rtnResult", rtnResult);
	}

    public String getUn() {
        return map.get("un");
    }

    public void setUn(String un) {
        map.put("un", un);
    }

    public String getKekForm(){ return map.get("kekForm"); }

    public void setKekForm(String kekForm){ map.put("kekForm",kekForm); }

}
