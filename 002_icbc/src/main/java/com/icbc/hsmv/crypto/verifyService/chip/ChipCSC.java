/*
 * Verifies cryptograms and generates an ARPC and a script MAC for one card by sending requests to
 * the HSM through Communication.travel. The constructor fixes the key form, zone number, card
 * number and PSN, and every method copies them into a fresh request bean along with its own
 * inputs. Each method stops at the first value its bean setter rejects and records code 8996 with
 * that value. A null reply records 8999 with the request text, and a non-normal reply code is
 * recorded with both texts. Boolean methods return true only on a normal reply, and String methods
 * return null on any failure.
 */
package com.icbc.hsmv.crypto.verifyService.chip;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.ChipSafeAmex2Bean;
import com.icbc.hsmv.json.api.ChipSafeBean;

public class ChipCSC extends Chip {

	private String Atc;
	private String Arqc;
	private String Arc;
	private String Data;
	private String Arqc2;

	/**
	 * Stores the four identity values without checking them; they are validated only when a method
	 * copies them into a request bean, so a bad value first shows up as 8996 on the first call.
	 */
	public ChipCSC(String keyForm, String psn, String cardNo, String zoneno) {
		
		this.keyForm = keyForm;
		this.PSN = psn;
		this.Zoneno = zoneno;
		this.CardNo = cardNo;
	}

	/**
	 * The arguments are stored in the fields before validation, so they are overwritten even when
	 * the call fails.
	 */
	public boolean verifyArqc(String arqc, String data) {
		
		this.Arqc = arqc;
		this.Data = data;
		
		String errCode = "";
		
		ChipSafeBean csb = new ChipSafeBean();
		csb.setApiName("amex.ChipSafe.arqc");
		
		// The checks run in a fixed order: key form, zone number, PAN, PSN, then the method's own
		// inputs. Only the first rejected value is recorded; for example, a good key form with a
		// bad zone number reports 8996 with the zone number.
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
		if(!csb.setArqc(arqc)) {
			SetReturnCodeAbnormal(errCode = "8996", arqc);
			return false;
		}
		if(!csb.setData(data)) {
			SetReturnCodeAbnormal(errCode = "8996", data);
			return false;
		}
		csb.setFlag(HSMConstants.DOMESTIC_FLAG);
		
		// The reply is cast to the request bean's own type; a null reply is handled as a
		// communication failure, not as a rejection.
		ChipSafeBean response = (ChipSafeBean) Communication.travel(csb);
		if(response == null) {
			SetReturnCodeToBeanNullError("8999",csb.mapToString());
			return false;
		}else {
			errCode = response.getReturnCode();
		}
		// isReturnCodeNormal decides success; any other code is recorded together with both the
		// request and reply texts.
		if(isReturnCodeNormal(errCode)){
			return true;
		}else{
			SetReturnCodeAbnormal(errCode,csb.mapToString(),response.mapToString());
			return false;
		}
	}

	/**
	 * Asks the HSM for a script MAC over the data with the given ATC and returns the HSM's result
	 * string, or null if any check or the reply fails.
	 */
	public String generateScriptMac(String atc, String data) {
		
		this.Atc = atc;
		this.Data = data;
		String rtnResult = null; 
		
		String errCode = "";
		
		ChipSafeBean csb = new ChipSafeBean();
		csb.setApiName("amex.ChipSafe.scriptMac");
		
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
		if(!csb.setData(data)) {
			SetReturnCodeAbnormal(errCode = "8996", data);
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
	 * Sends the ARQC and ARC but no transaction data, so the Data field keeps whatever an earlier
	 * call stored.
	 */
	public String generateArpc(String arqc, String arc) {
		
		this.Arqc = arqc;
		this.Arc = arc;
		String rtnResult = null; 
		
		String errCode = "";
		
		ChipSafeBean csb = new ChipSafeBean();
		csb.setApiName("amex.ChipSafe.arpc");
		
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
	 * Uses ChipSafeAmex2Bean and its setArqc2 instead of ChipSafeBean; the rest of the flow
	 * matches verifyArqc.
	 */
	public boolean verifyArqc2(String arqc2, String data) {
		
		this.Arqc2 = arqc2;
		this.Data = data;
		
		String errCode = "";
		
		ChipSafeAmex2Bean csab = new ChipSafeAmex2Bean();
		csab.setApiName("amex.ChipSafe.arqc2");
		
		if(!csab.setKeyForm(this.keyForm)) {
			SetReturnCodeAbnormal(errCode = "8996", this.keyForm);
			return false;
		}
		if(!csab.setZoneno(this.Zoneno)) {
			SetReturnCodeAbnormal(errCode = "8996", this.Zoneno);
			return false;
		}
		if(!csab.setPan(this.CardNo)) {
			SetReturnCodeAbnormal(errCode = "8996", this.CardNo);
			return false;
		}
		if(!csab.setPanSeq(this.PSN)) {
			SetReturnCodeAbnormal(errCode = "8996", this.PSN);
			return false;
		}
		if(!csab.setArqc2(arqc2)) {
			SetReturnCodeAbnormal(errCode = "8996", arqc2);
			return false;
		}
		if(!csab.setData(data)) {
			SetReturnCodeAbnormal(errCode = "8996", data);
			return false;
		}
		csab.setFlag(HSMConstants.DOMESTIC_FLAG);
		
		ChipSafeAmex2Bean response = (ChipSafeAmex2Bean) Communication.travel(csab);
		if(response == null) {
			SetReturnCodeToBeanNullError("8999",csab.mapToString());
			return false;
		}else {
			errCode = response.getReturnCode();
		}
		if(isReturnCodeNormal(errCode)){
			return true;
		}else{
			SetReturnCodeAbnormal(errCode,csab.mapToString(),response.mapToString());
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
	
	public void setArqc2(String arqc2) {
		Arqc2 = arqc2;
	}
	public String getArqc2() {
		return Arqc2;
	}

	
}
