/*
 * Verifies ARQCs and CVC3 values and generates ARPCs for one card by sending HSM requests through
 * Communication.travel. The constructor fixes the key form, zone number, card number and PSN,
 * which every method copies into a new request bean ahead of its own inputs. Checks stop at the
 * first rejected value and record code 8996 with that value. A null reply records 8999 with the
 * request text, and a non-normal reply code is recorded with the request and reply texts. The un
 * argument is checked as 8 hex digits by GF.verifyHex, not by a bean setter.
 */
package com.icbc.hsmv.crypto.verifyService.chip;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.ChipSafeBean;
import com.icbc.hsmv.json.api.ChipSafeMasterCvc3Bean;

public class ChipMASTER extends Chip {
	private String Atc;
	private String Arqc;
	private String Arc;
	private String Data;
	private String Un;
	private String cvc3;



	public ChipMASTER(String KeyForm, String psn, String cardNo, String zoneno) {

		this.keyForm = KeyForm;
		this.PSN = psn;
		this.Zoneno = zoneno;
		this.CardNo = cardNo;
	}

	/**
	 * The arguments are stored in the fields first, even if a later check fails; the method
	 * returns true only when the HSM reply code is normal.
	 */
	public boolean verifyArqc(String arqc, String atc, String data, String un) {
		this.Arqc = arqc;
		this.Atc = atc;
		this.Data = data;
		this.Un = un;
		
		String errCode = "";
		
		ChipSafeBean csb = new ChipSafeBean();
		csb.setApiName("master.ChipSafe.arqc");
		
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
		// The check reads the parameter un, but the bean gets the field Un. The two hold the same
		// value only because Un is assigned at the top of the method; moving that assignment below
		// this point would send the previous call's value.
		if(!GF.verifyHex(un,8)) {
			SetReturnCodeAbnormal(errCode = "8996", un);
			return false;
		}else {
			csb.setUn(Un);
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
	 * Sends the ARQC and ARC with no ATC, data or un, and returns the HSM's result string, or null
	 * on any failure.
	 */
	public String generateArpc(String arqc, String arc) {
		
		this.Arqc = arqc;
		this.Arc = arc;
		String rtnResult = null; 
		
		String errCode = "";
		
		ChipSafeBean csb = new ChipSafeBean();
		csb.setApiName("master.ChipSafe.arpc");
		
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
		if(!csb.setArqc(arqc)) {
			SetReturnCodeAbnormal(errCode = "8996", arqc);
			return rtnResult;
		}
		if(!csb.setArc(arc)) {
			SetReturnCodeAbnormal(errCode = "8996", arc);
			return rtnResult;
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

	
	/**
	 * Uses ChipSafeMasterCvc3Bean. un is checked before data and cvc3 last, so when several inputs
	 * are bad, the earliest in that order is the one reported.
	 */
	public boolean verifyCvc3(String atc, String data, String un, String cvc3) {
		
		this.Atc = atc;
		this.Data = data;
		this.Un = un;
		this.cvc3 = cvc3;
		
		String errCode = "";
		
		ChipSafeMasterCvc3Bean csmc = new ChipSafeMasterCvc3Bean();
		csmc.setApiName("master.ChipSafe.cvc3");
		
		if(!csmc.setKeyForm(this.keyForm)) {
			SetReturnCodeAbnormal(errCode = "8996", this.keyForm);
			return false;
		}
		if(!csmc.setZoneno(this.Zoneno)) {
			SetReturnCodeAbnormal(errCode = "8996", this.Zoneno);
			return false;
		}
		if(!csmc.setPan(this.CardNo)) {
			SetReturnCodeAbnormal(errCode = "8996", this.CardNo);
			return false;
		}
		if(!csmc.setPanSeq(this.PSN)) {
			SetReturnCodeAbnormal(errCode = "8996", this.PSN);
			return false;
		}
		if(!csmc.setAtc(atc)) {
			SetReturnCodeAbnormal(errCode = "8996", atc);
			return false;
		}
		if(!GF.verifyHex(un,8)) {
			SetReturnCodeAbnormal(errCode = "8996", un);
			return false;
		}else {
			csmc.setUn(un);
		}
		if(!csmc.setData(data)) {
			SetReturnCodeAbnormal(errCode = "8996", data);
			return false;
		}
		// CVC3 may be 3 or 4 hex digits long
		if(!GF.verifyHex(cvc3,3) && !GF.verifyHex(cvc3,4)) {
			SetReturnCodeAbnormal(errCode = "8996", cvc3);
			return false;
		}else {
			// For example, "1A2" and "1A2B" both reach setCvc3, while "1A2B3" is rejected with
			// 8996.
			csmc.setCvc3(cvc3);
		}
		csmc.setFlag(HSMConstants.DOMESTIC_FLAG);
		
		ChipSafeMasterCvc3Bean response = (ChipSafeMasterCvc3Bean) Communication.travel(csmc);
		if(response == null) {
			SetReturnCodeToBeanNullError("8999",csmc.mapToString());
			return false;
		}else {
			errCode = response.getReturnCode();
		}
		if(isReturnCodeNormal(errCode)){
			return true;
		}else{
			SetReturnCodeAbnormal(errCode,csmc.mapToString(),response.mapToString());
			return false;
		}
		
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
		Un = un;
	}

	public String getUn() {
		return Un;
	}

	public void setCvc3(String cvc3) {
		this.cvc3 = cvc3;
	}

	public String getCvc3() {
		return cvc3;
	}


}
