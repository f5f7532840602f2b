/*
 * Picks the Cvv subclass for a caller and passes the call's values to its constructor; callers
 * then use generate or verify on the returned object.
 */
package com.icbc.hsmv.crypto.verifyService.cvv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 此类对应的是统一的CVV的调用入口
 *
 */
public class CvvFactory {
	private static Logger logger = LoggerFactory.getLogger(CvvFactory.class);

	/*
	 * 根据算法类型创建对应的CVV对象，类型不支持时返回null
	 */
	public static Cvv getInstance(String AlgarithmType, String CvvValue, String Cvk, String Zoneno, String ServiceCode,
			String ValidDate, String CardNo) {
		Cvv icbcCvv = null;
		// Type names match without regard to case, so "csc10" and "CSC10" both pick Csc1; any
		// other name is logged and null is returned.
		if (AlgarithmType.equalsIgnoreCase("VISACVV")) { // VISA方案
			icbcCvv = new VisaCvv(CvvValue, Cvk, Zoneno, ServiceCode, ValidDate, CardNo);
		} else if (AlgarithmType.equalsIgnoreCase("CSC10")) { // CSC运算模式1
			icbcCvv = new Csc1(CvvValue, Cvk, Zoneno, ServiceCode, ValidDate, CardNo);
		} else if (AlgarithmType.equalsIgnoreCase("CSC20")) { // CSC运算模式2
			icbcCvv = new Csc2(CvvValue, Cvk, Zoneno, ServiceCode, ValidDate, CardNo);

		}
		else if (AlgarithmType.equalsIgnoreCase("ICBCSM4CVV")) { // SM4 CVV方案
			icbcCvv = new IcbcSm4Cvv(CvvValue, Cvk, Zoneno, ServiceCode, ValidDate, CardNo);
		} else {
			logger.error("parametre AlgarithmType [{}] is error,please check", AlgarithmType);
		}

		return icbcCvv;
	}

	/*
	 * 创建按凭证号计算的VISA CVV对象
	 * CvvValue:输入或者输出的CVV服务结果
	 * CardNo：输入卡号（PAN） Cvk:输入密钥 Zoneno：输入密钥地区
	 * voucherNo：9位凭证号
	 */
	public static Cvv getInstance(String CvvValue, String Cvk, String Zoneno, String voucherNo, String CardNo) {
		Cvv icbcCvv = null;
		// The arguments are reordered here, since the VisaCvvAccno constructor takes voucherNo
		// second, before Cvk and Zoneno.
		icbcCvv = new VisaCvvAccno(CvvValue, voucherNo, Cvk, Zoneno, CardNo);
		return icbcCvv;
	}
}
