/*
 * Builds and sends card-key requests for the MASTER class: MAC generation, MAC verification, ARQC
 * verification and luk restoration. Each method records its inputs on the instance. It then
 * validates the inherited key form, card number and sequence number, plus its own arguments, in a
 * fixed order, and sends one HceBean through Communication.travel. The first failure records 8996
 * with the offending value and ends the call. A missing reply records 8999, and a reply without a
 * normal code is recorded with both bean dumps. String methods then return null and boolean
 * methods return false.
 */
package com.icbc.hsmv.crypto.verifyService.hce;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.HceBean;

/**
 * MASTER算法
 *
 */
public class HceMASTER extends Hce {

	/** 密钥索引 */
	private String keyindex;
	/** 算法填充标志 */
	private String unflag;
	/** 待验证业务数据 */
	private String data;

	/** Mac */
	private String mac;

	/** ARQC */
	private String arqc;

	/**
	 * Keeps the three values shared by every request; they are checked only when an operation
	 * runs, so bad values surface per call as 8996.
	 */
	public HceMASTER(String keyForm, String PSN, String cardNo) {
		this.keyForm = keyForm;
		this.PSN = PSN;
		this.CardNo = cardNo;
	}

	/**
	 * The fill flag is fixed to "1" here, so the unflag check below reads the field just assigned
	 * and always sees that literal; on success the MAC comes from the reply bean.
	 */
	public String generateMac(String keyindex, String data) {
		/** 密钥索引 */
		this.keyindex = keyindex;
		/** 算法填充标志 */
		this.unflag = "1";
		/** 待验证业务数据 */
		this.data = data;

		String mac = null;
		HceBean reqBean = new HceBean();
		reqBean.setApiName("Hce.Mac.Gen");
		// The bean setters return false when they refuse a value, which is why the success
		// branches are empty: storing and checking happen in one call.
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
			// Only the length is checked: any 7-character keyindex, such as "ABC1234", is
			// forwarded, while null or a 6- or 8-character value gives 8996.
			if(keyindex.length() == 7){
				reqBean.setKeyindex(keyindex);
			}else{
				SetReturnCodeAbnormal("8996",keyindex);
				return null;
			}

		}else{
			SetReturnCodeAbnormal("8996",keyindex);
			return null;
		}
		if(GF.verifyNumber(unflag, 1)){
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
		// The flag is set only after every check has passed, so nothing is sent for rejected
		// input.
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

	/**
	 * Returns true only when the service answers with a normal code. False covers both input
	 * rejected before sending and a failed service check, so callers read the recorded return code
	 * to tell them apart.
	 */
	public boolean verifyMac(String keyindex, String data, String mac) {
		boolean result = false;
		/** 密钥索引 */
		this.keyindex = keyindex;
		/** 算法填充标志 */
		this.unflag = "1";
		/** 待验证业务数据 */
		this.data = data;
		/** Mac */
		this.mac = mac;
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
			if(keyindex.length() == 7){
				reqBean.setKeyindex(keyindex);
			}else{
				SetReturnCodeAbnormal("8996",keyindex);
				return false;
			}

		}else{
			SetReturnCodeAbnormal("8996",keyindex);
			return false;
		}
		if(GF.verifyNumber(unflag, 1)){
			reqBean.setUnflag(unflag);
		}else{
			SetReturnCodeAbnormal("8996",keyindex);
			return false;
		}
		if(reqBean.setData(data)){

		}else{
			SetReturnCodeAbnormal("8996",data);
			return false;
		}
		// The MAC is validated last, after the data, so when both are invalid only the data is
		// reported.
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
	public boolean verifyArqc(String keyindex, String arqc, String data) {
		// Sends keyindex, ARQC and data under the ARQC API named below; no fill flag is set or
		// checked, and the unflag field keeps whatever an earlier call left.
		this.keyindex = keyindex;
		this.arqc = arqc;
		this.data = data;

		boolean result = false;
		HceBean reqBean = new HceBean();
		reqBean.setApiName("Hce.VisaMaster.Arqc.Verify");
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
			if(keyindex.length() == 7){
				reqBean.setKeyindex(keyindex);
			}else{
				SetReturnCodeAbnormal("8996",keyindex);
				return false;
			}

		}else{
			SetReturnCodeAbnormal("8996",keyindex);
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
	public String generateluk(String keyindex){
		// Restores the luk from the card values, keyindex and the fixed flag "1" alone; no data is
		// sent, and the data field is left unchanged.
		String luk = null;
		this.keyindex = keyindex;
		this.unflag = "1";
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
			if(keyindex.length() == 7){
				reqBean.setKeyindex(keyindex);
			}else{
				SetReturnCodeAbnormal("8996",keyindex);
				return null;
			}

		}else{
			SetReturnCodeAbnormal("8996",keyindex);
			return null;
		}
		if(GF.verifyNumber(unflag, 1)){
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
	 * These setters only change recorded fields: each operation overwrites them from its own
	 * arguments, or from the fixed "1", before building the request, so values set here are never
	 * sent.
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

	public void setArqc(String arqc) {
		this.arqc = arqc;
	}

	public String getArqc() {
		return arqc;
	}

}
