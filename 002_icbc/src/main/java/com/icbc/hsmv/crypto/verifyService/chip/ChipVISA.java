/*
 * Sends VISA chip cryptogram requests. The plain ARQC check and ARPC generation use ChipSafeBean
 * under the visa.ChipSafe names. The cvn18 variants also send an ATC, and the cvn18 ARPC uses
 * ChipSafeVisaCvn18Bean so that it can carry a csu value. Each method fills its bean from the
 * constructor's card identity and its arguments, then sends it through Communication.travel. It
 * reports 8996 on the first rejected value, 8999 on a null reply, and the service's own code
 * otherwise. Each method overwrites the per-call fields, so only the latest inputs remain.
 */
package com.icbc.hsmv.crypto.verifyService.chip;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.ChipSafeBean;
import com.icbc.hsmv.json.api.ChipSafeVisaCvn18Bean;

/**
 * atc and csu have no accessors; only the cvn18 methods set them.
 */
public class ChipVISA extends Chip {	
	private String Arqc;
	private String Arc;
	private String Data;
	private String atc;
	private String csu;
	
	/**
	 * The card identity stays in the Chip fields and is sent with every request, Zoneno included.
	 */
	public ChipVISA(String KeyForm, String PSN, String CardNo, String Zoneno){
		super.keyForm = KeyForm;
		super.PSN = PSN;
		super.Zoneno = Zoneno;
		super.CardNo = CardNo;
	}
	
	
	/**
	 * No ATC is sent: the check uses ARQC and Data with the card fields, and true means the reply
	 * code was normal.
	 */
	public boolean verifyArqc(String Arqc, String Data){
		this.Arqc = Arqc;
		this.Data = Data;
		
		ChipSafeBean scsb = new ChipSafeBean();	

		scsb.setApiName("visa.ChipSafe.arqc");		
		if(!scsb.setKeyForm(this.keyForm)){	
			SetReturnCodeAbnormal("8996", this.keyForm);
			return false;
		}
		if(!scsb.setZoneno(this.Zoneno)){	
			SetReturnCodeAbnormal("8996", this.Zoneno);
			return false;
		}		
		if(!scsb.setPan(this.CardNo)) {      
			SetReturnCodeAbnormal("8996", this.CardNo);
			return false;
		}
		if(!scsb.setPanSeq(this.PSN)) {      
			SetReturnCodeAbnormal("8996", this.PSN);
			return false;
		}		
	
		if(!scsb.setArqc(Arqc)){
			SetReturnCodeAbnormal("8996", Arqc);
			return false;
		}			
		if(!scsb.setData(Data)){
			SetReturnCodeAbnormal("8996", Data);
			return false;
		}
		scsb.setFlag(HSMConstants.DOMESTIC_FLAG);		
		/************与加密机交互*************/
		ChipSafeBean scsb_rtn = (ChipSafeBean)Communication.travel(scsb);
		/************结束交互*****************/		
		if(scsb_rtn == null){
			SetReturnCodeToBeanNullError("8999", scsb.mapToString());
			return false;
		}
		String ReturnCode = scsb_rtn.getReturnCode();
		if(isReturnCodeNormal(ReturnCode)){
			return true;
		}
		else{
			SetReturnCodeAbnormal(ReturnCode, scsb.mapToString(), scsb_rtn.mapToString());
			return false;
		}
	}
	
	/**
	 * Works like verifyArqc plus an ATC, which is validated last, after Data; a bad ATC is
	 * therefore reported only when ARQC and Data were accepted.
	 */
	public boolean verifyCvn18Arqc(String Arqc, String Data, String atc)
	{
		this.Arqc = Arqc;
		this.Data = Data;
		this.atc = atc;

		ChipSafeBean scsb = new ChipSafeBean();	
		scsb.setApiName("visa.cvn18.ChipSafe.arqc");		
		if(!scsb.setKeyForm(this.keyForm)){	
			SetReturnCodeAbnormal("8996", this.keyForm);
			return false;
		}
		if(!scsb.setZoneno(this.Zoneno)){	
			SetReturnCodeAbnormal("8996", this.Zoneno);
			return false;
		}		
		if(!scsb.setPan(this.CardNo)){      
			SetReturnCodeAbnormal("8996", this.CardNo);
			return false;
		}
		if(!scsb.setPanSeq(this.PSN)) {      
			SetReturnCodeAbnormal("8996", this.PSN);
			return false;
		}		
		if(!scsb.setArqc(Arqc)){
			// Reports the field copy, which holds the same value as the argument because it was
			// assigned at the top of the method.
			SetReturnCodeAbnormal("8996", this.Arqc);
			return false;
		}			
		if(!scsb.setData(Data)){
			SetReturnCodeAbnormal("8996", this.Data);
			return false;
		}
		if(!scsb.setAtc(atc)){
			SetReturnCodeAbnormal("8996", this.atc);
			return false;
		}
		scsb.setFlag(HSMConstants.DOMESTIC_FLAG);	
		/************与加密机交互*************/
		ChipSafeBean scsb_rtn = (ChipSafeBean)Communication.travel(scsb);
		/************结束交互*****************/		
		if(scsb_rtn == null){
			SetReturnCodeToBeanNullError("8999", scsb.mapToString());
			return false;
		}
		String ReturnCode = scsb_rtn.getReturnCode();
		if(isReturnCodeNormal(ReturnCode)){
			return true;
		}
		else{
			SetReturnCodeAbnormal(ReturnCode, scsb.mapToString(), scsb_rtn.mapToString());
			return false;
		}
	}
	
	/**
	 * An ARPC request without ATC or Data. Returns the reply's result on a normal code and null
	 * otherwise.
	 */
	public String generateArpc(String Arqc, String Arc){
		this.Arqc = Arqc;
		this.Arc = Arc;
		String Arpc = null;
				
		ChipSafeBean scsb = new ChipSafeBean();	

		scsb.setApiName("visa.ChipSafe.arpc");		
		if(!scsb.setKeyForm(this.keyForm)){	
			SetReturnCodeAbnormal("8996", this.keyForm);
			return null;
		}
		if(!scsb.setZoneno(this.Zoneno)){	
			SetReturnCodeAbnormal("8996", this.Zoneno);
			return null;
		}		
		if(!scsb.setPan(this.CardNo)) {      
			SetReturnCodeAbnormal("8996", this.CardNo);
			return null;
		}
		if(!scsb.setPanSeq(this.PSN)) {      
			SetReturnCodeAbnormal("8996", this.PSN);
			return null;
		}		
	
		if(!scsb.setArqc(Arqc)){
			SetReturnCodeAbnormal("8996", Arqc);
			return null;
		}			
		if(!scsb.setArc(Arc)){
			SetReturnCodeAbnormal("8996", Arc);
			return null;
		}	
		scsb.setFlag(HSMConstants.DOMESTIC_FLAG);		
		/************与加密机交互*************/
		ChipSafeBean scsb_rtn = (ChipSafeBean)Communication.travel(scsb);
		/************结束交互*****************/		
		if(scsb_rtn == null){
			SetReturnCodeToBeanNullError("8999", scsb.mapToString());
			return null;
		}
		String ReturnCode = scsb_rtn.getReturnCode();
		if(isReturnCodeNormal(ReturnCode)){
			Arpc = scsb_rtn.getRtnResult();
		}
		else{
			SetReturnCodeAbnormal(ReturnCode, scsb.mapToString(), scsb_rtn.mapToString());
			return null;
		}
		
		return Arpc;
	}

	/**
	 * Builds a ChipSafeVisaCvn18Bean, which carries csu. The reply is cast to the same type, so a
	 * reply of another class would throw ClassCastException rather than return null.
	 */
	public String  generateCvn18Arpc(String Arqc, String atc, String csu){
		this.Arqc = Arqc;
		this.atc = atc;
		this.csu = csu;
		String Arpc = null;
		ChipSafeVisaCvn18Bean scsb = new ChipSafeVisaCvn18Bean();	

		scsb.setApiName("visa.cvn18.ChipSafe.arpc");		
		if(!scsb.setKeyForm(this.keyForm)){	
			SetReturnCodeAbnormal("8996", this.keyForm);
			return null;
		}
		if(!scsb.setZoneno(this.Zoneno)){	
			SetReturnCodeAbnormal("8996", this.Zoneno);
			return null;
		}		
		if(!scsb.setPan(this.CardNo)) {      
			SetReturnCodeAbnormal("8996", this.CardNo);
			return null;
		}
		if(!scsb.setPanSeq(this.PSN)) {      
			SetReturnCodeAbnormal("8996", this.PSN);
			return null;
		}		
		if(!scsb.setArqc(Arqc)){
			SetReturnCodeAbnormal("8996", Arqc);
			return null;
		}			
		if(!scsb.setAtc(atc)){
			SetReturnCodeAbnormal("8996", atc);
			return null;
		}	
		
		// csu is checked after ARQC and ATC; any rejected value ends the call before anything is
		// sent.
		if(!scsb.setCsu(csu)){
			SetReturnCodeAbnormal("8996", csu);
			return null;
		}	
		scsb.setFlag(HSMConstants.DOMESTIC_FLAG);	
		/************与加密机交互*************/
		ChipSafeVisaCvn18Bean scsb_rtn = (ChipSafeVisaCvn18Bean)Communication.travel(scsb);
		/************结束交互*****************/		
		if(scsb_rtn == null){
			SetReturnCodeToBeanNullError("8999", scsb.mapToString());
			return null;
		}
		String ReturnCode = scsb_rtn.getReturnCode();
		if(isReturnCodeNormal(ReturnCode)){
			// On a normal code the reply's result string becomes the returned ARPC; any abnormal
			// code returns null and records the full exchange.
			Arpc = scsb_rtn.getRtnResult();
		}
		else{
			SetReturnCodeAbnormal(ReturnCode, scsb.mapToString(), scsb_rtn.mapToString());
			return null;
		}

		return Arpc;
	}
	
	/**
	 * Accessors cover Arqc, Arc and Data only. Each request method overwrites these, so a value
	 * set here lasts only until the next call.
	 */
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
}
