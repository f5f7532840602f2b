/*
 * Sends two electronic-identity requests to the crypto backend: one gets an authentication value
 * from a response code and a random number, and the other gets a MAC and a PIN ciphertext for a
 * card in a region. Both check their inputs in order, stop at the first bad one with reason code
 * 8996, mark the request domestic, send it with Communication.travel, and read the reply only when
 * its return code is normal. A missing reply gives 8999, and an abnormal one is recorded with the
 * request and reply strings. Every error shows up as a null result, with the details passed to the
 * SetReturnCode methods.
 */
package com.icbc.hsmv.crypto.verifyService.icbcFeature;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.json.api.EidMacPinBean;
import com.icbc.hsmv.json.api.EidOutAuthenticBean;

/**
 * Eid类，电子身份关联类
  */
public class Eid extends HSMResult {   
    
 	/**
	 * 认证信息生成函数
	 * 
	 * @param respin,
	 *            eid身份中的相关码信息
	 * @param randomData,
	 *            随机数

	 * @return Authentic，认证信息，异常情况返回null 
	 */
	public String genOutAuthentic(String respin,String randomData){
				
		/* 返回值定义 */
		String outauthentic = null;
		/* 通信用的javabean */
		EidOutAuthenticBean bean = new EidOutAuthenticBean();
		/* 定义了此javabean的服务名字 */
		bean.setApiName("EidOutAuthenticBean.EidOutAuthentic");
		/* respin检测 */
		if (!GF.verifyHex(respin, 16)) {
			// respin and randomData must each pass a 16-character hex check. respin is checked
			// first, so when both are bad only respin is reported.
			SetReturnCodeAbnormal("8996", respin);			
			return outauthentic;
		}
		bean.setResp(respin);
		/* randomData检测 */
		if (!GF.verifyHex(randomData, 16)) {
			SetReturnCodeAbnormal("8996", randomData);
			return outauthentic;
		}
		bean.setRandomData(randomData);
		/* 默认境内使用 */
		bean.setFlag(HSMConstants.DOMESTIC_FLAG);
		/* 和密码机后台连接 */
		EidOutAuthenticBean resultbean = (EidOutAuthenticBean) Communication.travel(bean);
		
		/* 检测返回的bean*/
		if (resultbean == null) {
			SetReturnCodeToBeanNullError("8999", bean.mapToString());
			return outauthentic;
		}
		
		String s = resultbean.getReturnCode();
		if (isReturnCodeNormal(s)) {

			/* 获取返回信息 */
			outauthentic = resultbean.getAuthentic();
			return outauthentic;
		} else {
			SetReturnCodeAbnormal(s, bean.mapToString(), resultbean.mapToString());
			return outauthentic;
		}
	}
    
	/**
	 * mac与pin密文生成函数
	 * 
	 * @param localNum,
	 *            地区号
	 * 
	 * @param eicid,
	 *            卡号
	 * 
	 * @param respin,
	 *            eid身份中的相关码信息
	 *  
	 * @param pinblock,
	 *            pinblock
	 * 
	 * @return arr, string[0]代表mac,string[1]代表pin密文,异常情况返回null
	 */
	public String[] genMacPin(String localNum,String eicid,String respin,String pinblock){
				
		/* 返回值定义 */
		String returns[] = null;
		// This pair is filled only on a normal reply, with the MAC at index 0 and the PIN
		// ciphertext at index 1; every failure path returns null instead of this array.
		String[] arr = new String[2];
		/* 通信用的javabean */
		EidMacPinBean bean = new EidMacPinBean();
		/* 定义了此javabean的服务名字 */
		bean.setApiName("EidMacPinBean.EidMacPin");
		/* localNum检测 */
		if (!GF.verifyNumber(localNum, 5)) {
			// The region number must pass a 5-digit check, and the card number a digit check with
			// no length given; both are then set on the bean as zone and card number.
			SetReturnCodeAbnormal("8996", localNum);
			return returns;
		}
		bean.setZoneno(localNum);
		/* eicid检测 */
		if (!GF.verifyNumber(eicid)) {
			SetReturnCodeAbnormal("8996", eicid);
			return returns;
		}
		bean.setCardno(eicid);
		/* respin检测 */
		if (!GF.verifyHex(respin, 16)) {
			SetReturnCodeAbnormal("8996", respin);		
			return returns;
		}
		bean.setResp(respin);
		/* pinblock检测 */
		if (!GF.verifyHex(pinblock, 16)) {
			// Like respin, the PIN block must be 16 hex characters.
			SetReturnCodeAbnormal("8996", pinblock);
			return returns;
		}
		bean.setPinblock(pinblock);
		
		/* 默认境内使用 */
		bean.setFlag(HSMConstants.DOMESTIC_FLAG);
		/* 和密码机后台连接 */
		EidMacPinBean resultbean = (EidMacPinBean) Communication.travel(bean);
		
		
		/* 检测返回的bean*/
		if (resultbean == null) {
			SetReturnCodeToBeanNullError("8999", bean.mapToString());
			return returns;
		}
		
		String s = resultbean.getReturnCode();
		if (isReturnCodeNormal(s)) {

			/* 获取返回信息 */
			String macAd = resultbean.getMac();
			String pinvenc = resultbean.getPinenc();
			arr[0] = macAd;
			arr[1] = pinvenc;
			return arr;
		} else {
			SetReturnCodeAbnormal(s, bean.mapToString(), resultbean.mapToString());
			return returns;
		}
	}
}
