/*
 * Wraps the pboc.ChipSafe chip-card cryptogram operations. Each request method builds a new
 * ChipSafeBean from the card identity held in the inherited Chip fields plus its own arguments,
 * sends it with Communication.travel, and turns the reply into a boolean or a result string. The
 * bean setters check input in a fixed order, and the first value they reject ends the call with
 * code 8996. A null reply ends it with 8999, and any other abnormal reply code is recorded with
 * both the request and the reply text. Every call first copies its arguments into the instance
 * fields, so the getters return the inputs of the most recent call.
 */
package com.icbc.hsmv.crypto.verifyService.chip;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.ChipSafeBean;

/**
 * The card identity goes into Chip fields once, in the constructor, and every request reuses it;
 * the four fields below only mirror the arguments of the last call.
 */
public class ChipPBOC20 extends Chip {
	/**
	 * Set by VerifyArqc, GenerateScriptMac, GenerateArpc, EncryptData, GenerateMac2 and setAtc;
	 * none of the request methods reads it back.
	 */
	private String Atc;
	private String Arqc;
	private String Arc;
	private String Data;
	
	/**
	 * The arguments are stored unchecked. They are validated only when a request method passes
	 * them to the bean setters, so a bad key form or PAN shows up as 8996 on the first request,
	 * not here.
	 */
	public ChipPBOC20(String KeyForm, String PSN, String CardNo, String Zoneno){
		super.keyForm = KeyForm;
		super.PSN = PSN;
		super.Zoneno = Zoneno;
		super.CardNo = CardNo;
	}
	
	
	/**
	 * Returns true only when the service answers with a normal return code. The card fields plus
	 * Atc, Arqc and Data are all sent, and the details of any failure are left in the inherited
	 * return-code state.
	 */
	public boolean VerifyArqc(String Arqc, String Atc, String Data){
		this.Arqc = Arqc;
		this.Atc = Atc;
		this.Data = Data;
		
		ChipSafeBean scsb = new ChipSafeBean();	

		// The api name selects the operation on the service side; the other request methods differ
		// mainly in this name and in which setters they call.
		scsb.setApiName("pboc.ChipSafe.arqc");		
		// Each setter returns false for a value it rejects. The order of the checks decides what
		// is reported when several values are bad: a bad key form together with a bad ATC reports
		// only the key form.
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
		// Reached only when every setter above accepted its value, so a rejected input never leads
		// to a Communication.travel call.
		scsb.setFlag(HSMConstants.DOMESTIC_FLAG);		
		/************与加密机交互*************/
		ChipSafeBean scsb_rtn = (ChipSafeBean)Communication.travel(scsb);
		/************结束交互*****************/		
		if(scsb_rtn == null){
			// No reply exists to print, so only the request text goes with 8999.
			SetReturnCodeToBeanNullError("8999", scsb.mapToString());
			return false;
		}
		String ReturnCode = scsb_rtn.getReturnCode();
		if(isReturnCodeNormal(ReturnCode)){
			return true;
		}
		else{
			// Both the request and the reply text are passed on, so the recorded error carries the
			// whole exchange.
			SetReturnCodeAbnormal(ReturnCode, scsb.mapToString(), scsb_rtn.mapToString());
			return false;
		}
	}
	
	/**
	 * Returns the service's result string on success and null on any validation, transport or
	 * reply-code failure. Null alone does not tell the caller which failure happened; the recorded
	 * return code does.
	 */
	public String GenerateScriptMac(String Atc, String Data){
		this.Atc = Atc;
		this.Data = Data;
		// Stays null unless the reply code is normal.
		String Arqc = null;
		
		ChipSafeBean scsb = new ChipSafeBean();	

		// Unlike VerifyArqc, no ARQC is sent; only ATC and Data go with the card fields.
		scsb.setApiName("pboc.ChipSafe.scriptMac");		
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
			Arqc = scsb_rtn.getRtnResult();
		}
		else{
			SetReturnCodeAbnormal(ReturnCode, scsb.mapToString(), scsb_rtn.mapToString());
			return null;
		}
		
		return Arqc;
	}
	
	/**
	 * Sends ATC, ARQC and Arc but no Data. Returns the service's result on a normal reply and null
	 * otherwise.
	 */
	public String GenerateArpc(String Atc, String Arqc, String Arc){
		this.Atc = Atc;
		this.Arqc = Arqc;
		this.Arc = Arc;
		String Arpc = null;
				
		ChipSafeBean scsb = new ChipSafeBean();	

		scsb.setApiName("pboc.ChipSafe.arpc");		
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
		if(!scsb.setAtc(Atc)){
			SetReturnCodeAbnormal("8996", Atc);
			return null;
		}			
		if(!scsb.setArqc(Arqc)){
			SetReturnCodeAbnormal("8996", Arqc);
			return null;
		}			
		// Arc is checked last, so it is reported only when every earlier field passed.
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
	
	public String EncryptData(String Atc, String Data){
		this.Atc = Atc;
		this.Data = Data;
		return null;
	}
	
	/**
	 * Takes the same inputs and follows the same flow as GenerateScriptMac, but names the
	 * scriptMac2 operation, so any difference in the result comes from the service.
	 */
	public String GenerateMac2(String Atc, String Data){
		this.Atc = Atc;
		this.Data = Data;
		String Arqc = null;
		
		ChipSafeBean scsb = new ChipSafeBean();	

		scsb.setApiName("pboc.ChipSafe.scriptMac2");		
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
			Arqc = scsb_rtn.getRtnResult();
		}
		else{
			SetReturnCodeAbnormal(ReturnCode, scsb.mapToString(), scsb_rtn.mapToString());
			return null;
		}
		
		return Arqc;
	}
	
	/**
	 * These accessors touch only the per-call copies. Every request method overwrites the fields
	 * it takes, so a value set here lasts only until the next request.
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
