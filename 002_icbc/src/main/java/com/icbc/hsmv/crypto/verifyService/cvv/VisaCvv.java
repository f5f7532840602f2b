/*
 * Generates and verifies a VISA CVV by filling an IcbcCvvBean, sending it through
 * Communication.travel and reading the reply. Cvk, service code, expiry date, card number and key
 * zone are given to the bean in that order. The first value the bean refuses ends the call with
 * reason code 8996 and that value. The outcome is recorded through the inherited HSMResult
 * setters, so a null array or a false result is explained by the stored reason code.
 */
package com.icbc.hsmv.crypto.verifyService.cvv;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.IcbcCvvBean;

/*
 * 用于VISA CVV 生成与校验服务
 * CvvValue   :原始密文（当作生成时，该参数设空）
 * Cvk        :密钥
 * Zoneno     :密钥地区
 * ServiceCode:服务代码
 * ValidDate  :有效期
 * CardNo     :卡号
 */
public class VisaCvv extends Cvv {
	/**
	 * 卡密钥
	 */
	public String Cvk;

	/**
	 * 密钥地区
	 */
	public String Zoneno;

	/*
	 * 构造客户端对接ICBCHSM对象内容
	 * VISA    CvvValue   ：原始密文（当作生成时，该参数设空）
	 * VISA    Cvk        :密钥
	 * VISA    Zoneno     :密钥地区
	 * VISA    ValidDate  :有效期
	 * VISA    CardNo     :卡号
	 */
	public VisaCvv(String CvvValue, String Cvk, String Zoneno, String ServiceCode, String ValidDate, String CardNo) {
		this.CvvValue = CvvValue;
		this.Cvk = Cvk;
		this.Zoneno = Zoneno;
		this.ServiceCode = ServiceCode;
		this.ValidDate = ValidDate;
		this.CardNo = CardNo;
	}

	/**
	 * 该方法生成Visa Cvv Value
	 *
	 * @return String 返回结果
	 */
	@Override
	public String[] generate() {
		String data[] = null;
		IcbcCvvBean bean = new IcbcCvvBean();
		bean.setApiName("IcbcCvv.generate");
		// The whole Cvk is handed to the bean, which decides whether to accept it, unlike the CSC
		// classes that send only its last three characters.
		if (!bean.setCvk(Cvk)) {
			SetReturnCodeAbnormal("8996", Cvk);
			return data;
		}
		if (!bean.setSercode(ServiceCode)) {
			SetReturnCodeAbnormal("8996", ServiceCode);
			return data;
		}
		if (!bean.setdTime(ValidDate)) {
			SetReturnCodeAbnormal("8996", ValidDate);
			return data;
		}
		if (!bean.setCardno(CardNo)) {
			SetReturnCodeAbnormal("8996", CardNo);
			return data;
		}
		if (!bean.setZoneno(Zoneno)) {
			SetReturnCodeAbnormal("8996", Zoneno);
			return data;
		}
		bean.setFlag(HSMConstants.DOMESTIC_FLAG);
		IcbcCvvBean icbcCvvBean = (IcbcCvvBean) Communication.travel(bean);
		if (icbcCvvBean == null) {
			// A null reply records code 8999 with the request text, and the array stays null.
			SetReturnCodeToBeanNullError("8999", bean.mapToString());
			return data;
		}
		String RC = icbcCvvBean.getReturnCode();
		if (isReturnCodeNormal(RC)) {
			// Success returns a one-element array with the CVV; CvvValue is left as it was.
			data = new String[] { icbcCvvBean.getCvv() };
		} else {
			SetReturnCodeAbnormal(RC, bean.mapToString(), icbcCvvBean.mapToString());
		}
		return data;
	}

	/**
	 * 该方法校验cvv
	 *
	 * @return Boolean，校验结果(true,校验通过;false,校验不过)
	 */
	@Override
	public boolean verify() {
		boolean result = false;
		IcbcCvvBean bean = new IcbcCvvBean();
		bean.setApiName("IcbcCvv.verify");
		if (!bean.setCvk(Cvk)) {
			SetReturnCodeAbnormal("8996", Cvk);
			return result;
		}
		if (!bean.setSercode(ServiceCode)) {
			SetReturnCodeAbnormal("8996", ServiceCode);
			return result;
		}
		if (!bean.setdTime(ValidDate)) {
			SetReturnCodeAbnormal("8996", ValidDate);
			return result;
		}
		if (!bean.setCardno(CardNo)) {
			SetReturnCodeAbnormal("8996", CardNo);
			return result;
		}
		if (!bean.setZoneno(Zoneno)) {
			SetReturnCodeAbnormal("8996", Zoneno);
			return result;
		}
		bean.setFlag(HSMConstants.DOMESTIC_FLAG);
		// Only null is refused here; setCvv's result is not checked, so any other value goes to
		// the HSM as given.
		if (CvvValue == null) { // 校验时CVV值不能为空
			SetReturnCodeAbnormal("8996", CvvValue);
			return result;
		}
		bean.setCvv(CvvValue);
		IcbcCvvBean icbcCvvBean = (IcbcCvvBean) Communication.travel(bean);
		if (icbcCvvBean == null) {
			SetReturnCodeToBeanNullError("8999", bean.mapToString());
			return result;
		}
		String RC = icbcCvvBean.getReturnCode();
		// A code that isReturnCodeNormal does not accept is recorded with the request and reply
		// text, and the result stays false.
		if (isReturnCodeNormal(RC))
			result = true;
		else
			SetReturnCodeAbnormal(RC, bean.mapToString(), icbcCvvBean.mapToString());
		return result;
	}

	/**
	 * 设置CVK密钥
	 *
	 * @param Cvk:Cvk密钥
	 */
	public void setCvk(String Cvk) {
		this.Cvk = Cvk;
	}

	/**
	 * 获取CVK密钥
	 *
	 * @return 返回CVK密钥
	 */
	public String getCvk() {
		return Cvk;
	}

	/**
	 * 设置Zoneno密钥地区信息
	 *
	 * @param Zoneno:密钥地区信息
	 */
	public void setZoneno(String Zoneno) {
		this.Zoneno = Zoneno;
	}

	/**
	 * 获取Zoneno密钥地区信息
	 *
	 * @return 返回密钥地区信息
	 */
	public String getZoneno() {
		return Zoneno;
	}
}
