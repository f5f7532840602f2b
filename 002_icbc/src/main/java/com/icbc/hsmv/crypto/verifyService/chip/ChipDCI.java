/*
 * Verifies an ARQC and generates an ARPC for one card through HSM requests sent with
 * Communication.travel. The constructor fixes the key form, zone number, card number and PSN,
 * which both methods copy into a new ChipSafeBean before their own inputs. A rejected value
 * records 8996 with that value, and a null reply records 8999 with the request text. A non-normal
 * reply code is recorded with the request and reply texts.
 */
package com.icbc.hsmv.crypto.verifyService.chip;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.ChipSafeBean;

public class ChipDCI extends Chip {

	private String Atc;
	private String Arqc;
	private String Arc;
	private String Data;
	private String un;


	/**
	 * Values are stored unchecked and are validated only when a request bean is built.
	 */
	public ChipDCI(String keyForm, String psn, String cardNo, String zoneno) {

		this.keyForm = keyForm;
		this.PSN = psn;
		this.Zoneno = zoneno;
		this.CardNo = cardNo;
	}

	/**
	 * The ATC is sent along with the ARQC and data; the method returns true only when the reply
	 * code is normal.
	 */
	public boolean verifyArqc(String arqc, String atc, String data) {

		this.Arqc = arqc;
		this.Atc = atc;
		this.Data = data;
		
		String errCode = "";
		
		ChipSafeBean csb = new ChipSafeBean();
		csb.setApiName("diners.ChipSafe.arqc");
		
		if(!csb.setKeyForm(this.keyForm)) {
			SetReturnCodeAbnormal(errCode = "8996", this.keyForm);
			return false;
		}
		if(!csb.setZoneno(this.Zoneno)) {
			SetReturnCodeAbnormal(errCode = "8996", this.Zoneno);
			return false;
		}
		if(!csb.setPan(this.CardNo)) {
			SetReturnCodeAbnormal(errCode = "8996", this.CardNo);
			return false;
		}
		if(!csb.setPanSeq(this.PSN)) {
			SetReturnCodeAbnormal(errCode = "8996", this.PSN);
			return false;
		}
		if(!csb.setAtc(atc)) {
			SetReturnCodeAbnormal(errCode = "8996", atc);
			return false;
		}
		if(!csb.setArqc(arqc)) {
			SetReturnCodeAbnormal(errCode = "8996", arqc);
			return false;
		}
		if(!csb.setData(data)) {
			SetReturnCodeAbnormal(errCode = "8996", data);
			return false;
		}
		csb.setFlag(HSMConstants.DOMESTIC_FLAG);
		
		ChipSafeBean response = (ChipSafeBean) Communication.travel(csb);
		if(response == null) {
			SetReturnCodeToBeanNullError("8999",csb.mapToString());
			return false;
		}else {
			errCode = response.getReturnCode();
		}
		if(isReturnCodeNormal(errCode)){
			return true;
		}else{
			SetReturnCodeAbnormal(errCode,csb.mapToString(),response.mapToString());
			return false;
		}
	}

	
	/**
	 * The argument order is ATC, ARQC, un, unlike verifyArqc, which takes the ARQC first, so
	 * swapping the first two would send the ATC as the ARQC. Returns the HSM's result string, or
	 * null on any failure.
	 */
	public String generateArpc(String atc, String arqc, String un) {
		
		this.Arqc = arqc;
		this.Atc = atc;
		this.un = un;
		String rtnResult = null; 
		
		String errCode = "";
		
		ChipSafeBean csb = new ChipSafeBean();
		csb.setApiName("diners.ChipSafe.arpc");
		
		if(!csb.setKeyForm(this.keyForm)) {
			SetReturnCodeAbnormal(errCode = "8996", this.keyForm);
			return rtnResult;
		}
		if(!csb.setZoneno(this.Zoneno)) {
			SetReturnCodeAbnormal(errCode = "8996", this.Zoneno);
			return rtnResult;
		}
		if(!csb.setPan(this.CardNo)) {
			SetReturnCodeAbnormal(errCode = "8996", this.CardNo);
			return rtnResult;
		}
		if(!csb.setPanSeq(this.PSN)) {
			SetReturnCodeAbnormal(errCode = "8996", this.PSN);
			return rtnResult;
		}
		if(!csb.setAtc(atc)) {
			SetReturnCodeAbnormal(errCode = "8996", atc);
			return rtnResult;
		}
		if(!csb.setArqc(arqc)) {
			SetReturnCodeAbnormal(errCode = "8996", arqc);
			return rtnResult;
		}
		// un is checked by GF.verifyHex as 4 hex digits rather than by a bean setter, and is set
		// on the bean only after passing; a value with a non-hex character such as "12G4" is
		// rejected with 8996 before any request is sent.
		if(!GF.verifyHex(un,4)) {
			SetReturnCodeAbnormal(errCode = "8996", un);
			return rtnResult;
		}else {
			csb.setUn(un);
		}
		
		csb.setFlag(HSMConstants.DOMESTIC_FLAG);
		
		ChipSafeBean response = (ChipSafeBean) Communication.travel(csb);
		if(response == null) {
			SetReturnCodeToBeanNullError("8999",csb.mapToString());
			return rtnResult;
		}else {
			errCode = response.getReturnCode();
		}
		if(isReturnCodeNormal(errCode)){
			rtnResult =response.getRtnResult();
		}else{
			SetReturnCodeAbnormal(errCode,csb.mapToString(),response.mapToString());
		}
		return rtnResult;
	}

	public void setAtc(String atc) {
		Atc = atc;
	}

	public String getAtc() {
		return Atc;
	}

	public void setArqc(String arqc) {
		Arqc = arqc;
	}

	public String getArqc() {
		return Arqc;
	}

	public void setArc(String arc) {
		Arc = arc;
	}

	public String getArc() {
		return Arc;
	}
	
	public void setData(String data) {
		Data = data;
	}

	public String getData() {
		return Data;
	}
	
	public void setUn(String un) {
		this.un = un;
	}

	public String getUn() {
		return un;
	}
}
