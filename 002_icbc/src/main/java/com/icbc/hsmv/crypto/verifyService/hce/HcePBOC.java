/*
 * Builds and sends card-key requests for the PBOC class: MAC generation and verification, ARQC
 * verification and luk restoration. Compared with HceMASTER, callers choose the fill flag, a
 * keyindex may also pass GF.verifyHex with 16, and ARQC verification also takes an ATC. Each
 * method records its inputs on the instance, validates them in a fixed order and sends one HceBean
 * through Communication.travel. On the first failure it records a code and returns null or false:
 * 8996 for input, 8999 for no reply, otherwise the reply's own code.
 */
package com.icbc.hsmv.crypto.verifyService.hce;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.HceBean;

/**
 * PBOC算法
 * */
public class HcePBOC extends Hce {

	/** 密钥索引 */
	private String keyindex;

	/** 算法填充标志 */
	private String unflag;

	/** 待验证业务数据 */
	private String data;

	/** Mac */
	private String mac;

	/** ATC */
	private String atc;

	/** ARQC */
	private String arqc;

	/**
	 * Only stores the shared values; the bean setters validate them on each request.
	 */
	public HcePBOC(String keyForm, String PSN, String cardNo) {
		this.keyForm = keyForm;
		this.PSN = PSN;
		this.CardNo = cardNo;
	}

	/**
	 * Here unflag comes from the caller and must pass GF.verifyNumber with 1 or with 2; on success
	 * the result is the reply's mac.
	 */
	public String generateMac(String keyindex, String unflag, String data) {
		this.keyindex = keyindex;
		this.unflag = unflag;
		this.data = data;
		String mac = null;
		HceBean reqBean = new HceBean();
		reqBean.setApiName("Hce.Mac.Gen");
		if(reqBean.setKeyForm(keyForm)){

		}else{
			SetReturnCodeAbnormal("8996",keyForm);
			return null;
		}
		if(reqBean.setPan(CardNo)){

		}else{
			SetReturnCodeAbnormal("8996",CardNo);
			return null;
		}
		if(reqBean.setPanSeq(PSN)){

		}else{
			SetReturnCodeAbnormal("8996",PSN);
			return null;
		}
		if(keyindex != null){
			// The hex check runs first, and a value failing it still passes if it has exactly 7
			// characters, such as "KEY0001"; anything else, and null, gives 8996.
			if(GF.verifyHex(keyindex, 16)){
				reqBean.setKeyindex(keyindex);
			}else if(keyindex.length() == 7){
				reqBean.setKeyindex(keyindex);
			}
			else{
				SetReturnCodeAbnormal("8996",keyindex);
				return null;
			}

		}else{
			SetReturnCodeAbnormal("8996",keyindex);
			return null;
		}
		// Either test is enough; a value failing both is reported as 8996 before the data is
		// looked at.
		if(GF.verifyNumber(unflag, 1) || GF.verifyNumber(unflag, 2)){
			reqBean.setUnflag(unflag);
		}else{
			SetReturnCodeAbnormal("8996",unflag);
			return null;
		}
		if(reqBean.setData(data)){

		}else{
			SetReturnCodeAbnormal("8996",data);
			return null;
		}
		reqBean.setFlag(HSMConstants.DOMESTIC_FLAG);
		HceBean resultBean = (HceBean) Communication.travel(reqBean);

		if(resultBean == null){
			SetReturnCodeToBeanNullError("8999", reqBean.mapToString());
			return null;
		}
		String returnCode = resultBean.getReturnCode();
		if(isReturnCodeNormal(returnCode)){
			mac = resultBean.getMac();
		}else{
			SetReturnCodeAbnormal(returnCode,reqBean.mapToString(), resultBean.mapToString());
			return null;
		}
		return mac;
	}

	/** MAC */
	public boolean verifyMac(String keyindex, String unflag, String data, String mac) {
		// True means the service returned a normal code for this MAC. False also covers input
		// rejected before sending, which only the recorded return code distinguishes.
		this.keyindex = keyindex;
		this.unflag = unflag;
		this.data = data;
		this.mac = mac;

		boolean result = false;
		HceBean reqBean = new HceBean();
		reqBean.setApiName("Hce.Mac.Verify");
		if(reqBean.setKeyForm(keyForm)){

		}else{
			SetReturnCodeAbnormal("8996",keyForm);
			return false;
		}
		if(reqBean.setPan(CardNo)){

		}else{
			SetReturnCodeAbnormal("8996",CardNo);
			return false;
		}
		if(reqBean.setPanSeq(PSN)){

		}else{
			SetReturnCodeAbnormal("8996",PSN);
			return false;
		}
		if(keyindex != null){
			if(GF.verifyHex(keyindex, 16)){
				reqBean.setKeyindex(keyindex);
			}else if(keyindex.length() == 7){
				reqBean.setKeyindex(keyindex);
			}
			else{
				SetReturnCodeAbnormal("8996",keyindex);
				return false;
			}

		}else{
			SetReturnCodeAbnormal("8996",keyindex);
			return false;
		}
		if(GF.verifyNumber(unflag, 1) || GF.verifyNumber(unflag, 2)){
			reqBean.setUnflag(unflag);
		}else{
			SetReturnCodeAbnormal("8996",unflag);
			return false;
		}
		if(reqBean.setData(data)){

		}else{
			SetReturnCodeAbnormal("8996",data);
			return false;
		}
		// The MAC is checked last, so an invalid data value is reported first.
		if(reqBean.setMac(mac)){

		}else{
			SetReturnCodeAbnormal("8996",mac);
			return false;
		}
		reqBean.setFlag(HSMConstants.DOMESTIC_FLAG);
		HceBean resultBean = (HceBean) Communication.travel(reqBean);

		if(resultBean == null){
			SetReturnCodeToBeanNullError("8999", reqBean.mapToString());
			return false;
		}
		String returnCode = resultBean.getReturnCode();
		if(isReturnCodeNormal(returnCode)){
			result = true;
		}else{
			SetReturnCodeAbnormal(returnCode,reqBean.mapToString(), resultBean.mapToString());
		}
		return result;
	}

	/** ARQC */
	public boolean verifyArqc(String keyindex, String atc, String arqc, String data) {
		// This operation skips the key form entirely, so keyForm is neither checked nor sent, and
		// the unflag field keeps its earlier value.
		this.keyindex = keyindex;
		this.atc = atc;
		this.arqc = arqc;
		this.data = data;

		boolean result = false;
		HceBean reqBean = new HceBean();
		reqBean.setApiName("Hce.Pboc.Arqc.Verify");
		if(reqBean.setPan(CardNo)){

		}else{
			SetReturnCodeAbnormal("8996",CardNo);
			return false;
		}
		if(reqBean.setPanSeq(PSN)){

		}else{
			SetReturnCodeAbnormal("8996",PSN);
			return false;
		}
		// Only GF.verifyHex with 16 is accepted here; the 7-character form taken by the other
		// operations is rejected with 8996.
		if(GF.verifyHex(keyindex, 16)){
			reqBean.setKeyindex(keyindex);
		}else{
			SetReturnCodeAbnormal("8996",keyindex);
			return false;
		}
		// The ATC, ARQC and data are then checked in that order, each by its bean setter, so only
		// the first invalid one is reported.
		if(reqBean.setAtc(atc)){

		}else{
			SetReturnCodeAbnormal("8996",atc);
			return false;
		}
		if(reqBean.setArqc(arqc)){

		}else{
			SetReturnCodeAbnormal("8996",arqc);
			return false;
		}
		if(reqBean.setData(data)){

		}else{
			SetReturnCodeAbnormal("8996",data);
			return false;
		}
		reqBean.setFlag(HSMConstants.DOMESTIC_FLAG);
		HceBean resultBean = (HceBean) Communication.travel(reqBean);

		if(resultBean == null){
			SetReturnCodeToBeanNullError("8999", reqBean.mapToString());
			return false;
		}
		String returnCode = resultBean.getReturnCode();
		if(isReturnCodeNormal(returnCode)){
			result = true;
		}else{
			SetReturnCodeAbnormal(returnCode,reqBean.mapToString(), resultBean.mapToString());
		}
		return result;
	}

	/**还原luk*/
	public String generateluk(String keyindex, String unflag){
		// Sends no data: the luk comes from the key form, card values, keyindex and the caller's
		// unflag, which are checked the same way as in generateMac.
		String luk = null;
		this.keyindex = keyindex;
		this.unflag = unflag;
		HceBean reqBean = new HceBean();
		reqBean.setApiName("Hce.Lun.Gen");
		if(reqBean.setKeyForm(keyForm)){

		}else{
			SetReturnCodeAbnormal("8996",keyForm);
			return null;
		}
		if(reqBean.setPan(CardNo)){

		}else{
			SetReturnCodeAbnormal("8996",CardNo);
			return null;
		}
		if(reqBean.setPanSeq(PSN)){

		}else{
			SetReturnCodeAbnormal("8996",PSN);
			return null;
		}
		if(keyindex != null){
			if(GF.verifyHex(keyindex, 16)){
				reqBean.setKeyindex(keyindex);
			}else if(keyindex.length()==7){
				reqBean.setKeyindex(keyindex);
			}
			else{
				SetReturnCodeAbnormal("8996",keyindex);
				return null;
			}
		}else{
			SetReturnCodeAbnormal("8996",keyindex);
			return null;
		}
		if(GF.verifyNumber(unflag, 1) || GF.verifyNumber(unflag, 2)){
			reqBean.setUnflag(unflag);
		}else{
			SetReturnCodeAbnormal("8996",unflag);
			return null;
		}
		reqBean.setFlag(HSMConstants.DOMESTIC_FLAG);
		HceBean resultBean = (HceBean) Communication.travel(reqBean);

		if(resultBean == null){
			SetReturnCodeToBeanNullError("8999", reqBean.mapToString());
			return null;
		}
		String returnCode = resultBean.getReturnCode();
		if(isReturnCodeNormal(returnCode)){
			luk = resultBean.getLuk();
		}else{
			SetReturnCodeAbnormal(returnCode,reqBean.mapToString(), resultBean.mapToString());
			return null;
		}
		return luk;
	}

	/**
	 * These setters only change recorded fields: every operation overwrites them from its
	 * arguments before building the request, so values set here are not sent.
	 */
	public void setKeyindex(String keyindex) {
		this.keyindex = keyindex;
	}

	public String getKeyindex() {
		return keyindex;
	}

	public void setUnflag(String unflag) {
		this.unflag = unflag;
	}

	public String getUnflag() {
		return unflag;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getMac() {
		return mac;
	}

	public void setAtc(String atc) {
		this.atc = atc;
	}

	public String getAtc() {
		return atc;
	}

	public void setArqc(String arqc) {
		this.arqc = arqc;
	}

	public String getArqc() {
		return arqc;
	}

}
