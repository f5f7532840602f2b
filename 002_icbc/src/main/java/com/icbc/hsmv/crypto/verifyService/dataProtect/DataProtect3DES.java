/*
 * Decrypts Base64 data through the remote service. dataPkcs5Dec checks its three arguments in
 * order, packs them into a DataPkcs5Bean, sends it with Communication.travel and returns the
 * reply's output. The first failed check, or any reply without a normal code, records a code on
 * the inherited result state and yields null.
 */
package com.icbc.hsmv.crypto.verifyService.dataProtect;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.DataPkcs5Bean;

/**
 * 假名加解密算法
 * */
public class DataProtect3DES extends DataProtect {

	private String dekForm;

	private String zoneNo;

	private String in;


	public String dataPkcs5Dec(String dekForm, String zoneNo, String in) {
		// The fields are stored before any check, so the getters show the last call's inputs even
		// when the call fails.
		setDekForm(dekForm);/** 假名类型 */
		setZoneNo(zoneNo);/** 假名版本 */
		setIn(in);/** 待解密数据 */
		String out = null;
		DataPkcs5Bean reqBean = new DataPkcs5Bean();
		reqBean.setApiName("DataPkcs5AciaBean.Acia.dec");
		if(dekForm != null){
			// Accepts 3 to 12 characters: "ABC" passes, while "AB" or a 13-character value is
			// rejected with 8996.
			if(dekForm.length()<3 || dekForm.length()>12){
				SetReturnCodeAbnormal("8996",dekForm);
				return null;
			}
			reqBean.setDekForm(dekForm);
		}else{
			SetReturnCodeAbnormal("8996",dekForm);
			return null;
		}
		if(GF.verifyNumber(zoneNo, 5)){
			reqBean.setZoneNo(zoneNo);
		}else{
			SetReturnCodeAbnormal("8996",zoneNo);
			return null;
		}
		if(GF.verifyBase64(in)){
			reqBean.setIn(in);
		}else{
			SetReturnCodeAbnormal("8996",in);
			return null;
		}
		reqBean.setFlag(HSMConstants.DOMESTIC_FLAG);
		DataPkcs5Bean resultBean = (DataPkcs5Bean) Communication.travel(reqBean);
		// 8999 marks a missing reply and is logged with the request dump; a service error instead
		// records its own code with both dumps.
		if(resultBean == null){
			SetReturnCodeToBeanNullError("8999", reqBean.mapToString());
			return null;
		}
		String returnCode = resultBean.getReturnCode();
		if(isReturnCodeNormal(returnCode)){
			out = resultBean.getOut();
		}else{
			SetReturnCodeAbnormal(returnCode,reqBean.mapToString(), resultBean.mapToString());
			return null;
		}
		return out;
	}

	public String getDekForm() {
		return dekForm;
	}

	public void setDekForm(String dekForm) {
		this.dekForm = dekForm;
	}

	public String getZoneNo() {
		return zoneNo;
	}

	public void setZoneNo(String zoneNo) {
		this.zoneNo = zoneNo;
	}

	public String getIn() {
		return in;
	}

	public void setIn(String in) {
		this.in = in;
	}
}
