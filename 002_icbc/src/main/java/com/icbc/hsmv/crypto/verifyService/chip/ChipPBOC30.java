/*
 * Issues the sm4pboc.ChipSafe chip-card operations. verifyArqc, generateScriptMac and generateArpc
 * each build a new ChipSafeBean from the constructor's card identity and their own arguments, send
 * it with Communication.travel, and turn the reply into a boolean or a result string. None of
 * these requests sets a zone number, although the constructor stores one. Validation failures give
 * 8996 and a null reply gives 8999; other abnormal reply codes are recorded with the request and
 * reply text.
 */
package com.icbc.hsmv.crypto.verifyService.chip;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.ChipSafeBean;

public class ChipPBOC30 extends Chip {
	private String Atc;
	private String Arqc;
	private String Arc;
	private String Data;
	
	/**
	 * Zoneno is kept in the Chip fields, but no method in this class puts it into a request.
	 */
	public ChipPBOC30(String KeyForm, String PSN, String CardNo, String Zoneno){
		super.keyForm = KeyForm;
		super.PSN = PSN;
		super.Zoneno = Zoneno;
		super.CardNo = CardNo;
	}

	/**
	 * True only on a normal reply code. Key form, PAN, PSN, ATC, ARQC and Data are checked in that
	 * order, and the first one rejected is reported with 8996.
	 */
	public boolean verifyArqc(String Arqc, String Atc, String Data)
	{
		this.Arqc = Arqc;
		this.Atc = Atc;
		this.Data = Data;
		
		ChipSafeBean scsb = new ChipSafeBean();	

		// The sm4pboc prefix picks the service operation; the fields set below match the pboc
		// verify request except that there is no zone number.
		scsb.setApiName("sm4pboc.ChipSafe.arqc");		
		if(!scsb.setKeyForm(this.keyForm)){	
			SetReturnCodeAbnormal("8996", this.keyForm);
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
		if(!scsb.setAtc(Atc)){
			SetReturnCodeAbnormal("8996", Atc);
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
			// Only the request text is recorded, because no reply exists.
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
	 * Returns the reply's result string or null; null covers validation failure, a missing reply
	 * and an abnormal code alike.
	 */
	public String generateScriptMac(String Atc, String Data)
	{
		this.Atc = Atc;
		this.Data = Data;
		String MacResult = null;
		
		ChipSafeBean scsb = new ChipSafeBean();	

		// Only ATC and Data go with the card fields; no ARQC is sent.
		scsb.setApiName("sm4pboc.ChipSafe.scriptMac");		
		if(!scsb.setKeyForm(this.keyForm)){	
			SetReturnCodeAbnormal("8996", this.keyForm);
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
		if(!scsb.setAtc(Atc)){
			SetReturnCodeAbnormal("8996", Atc);
			return null;
		}					
		if(!scsb.setData(Data)){
			SetReturnCodeAbnormal("8996", Data);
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
			MacResult = scsb_rtn.getRtnResult();
		}
		else{
			SetReturnCodeAbnormal(ReturnCode, scsb.mapToString(), scsb_rtn.mapToString());
			return null;
		}
		
		return MacResult;
	}

	/**
	 * Sends ATC, ARQC and Arc with the card fields; Data is neither taken nor sent.
	 */
	public String generateArpc(String Atc, String Arqc, String Arc)
	{
		this.Atc = Atc;
		this.Arqc = Arqc;
		this.Arc = Arc;
		String Arpc = null;
				
		ChipSafeBean scsb = new ChipSafeBean();	

		scsb.setApiName("sm4pboc.ChipSafe.arpc");		
		if(!scsb.setKeyForm(this.keyForm)){	
			SetReturnCodeAbnormal("8996", this.keyForm);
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
		if(!scsb.setAtc(Atc)){
			SetReturnCodeAbnormal("8996", Atc);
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
			// The result is read only after the return code is confirmed normal; an abnormal reply
			// returns null instead.
			Arpc = scsb_rtn.getRtnResult();
		}
		else{
			SetReturnCodeAbnormal(ReturnCode, scsb.mapToString(), scsb_rtn.mapToString());
			return null;
		}
		
		return Arpc;
	}
	

	/**
	 * Accessors for the per-call copies. Each request method overwrites the fields it takes, so
	 * values set here last only until the next call.
	 */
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
}
