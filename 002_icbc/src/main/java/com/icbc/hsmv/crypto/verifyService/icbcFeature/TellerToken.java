/*
 * Wraps three teller-token calls to the crypto backend: verifying token data against an account
 * and region, generating a token for a teller, and recovering the account number from a token.
 * Each call builds a token bean, sends it with Communication.travel, maps a null reply to 8999,
 * and reads the reply only when its return code is normal. Input checks are light: only the region
 * number in verify and the joined teller string in generate are validated, and reduction sends the
 * token unchecked. verify reports failures itself with return code 0008 and its own messages,
 * while generate and reduction pass them to SetReturnCodeAbnormal.
 */
package com.icbc.hsmv.crypto.verifyService.icbcFeature;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.json.api.TokenFingerPrintBean;
import com.icbc.hsmv.json.api.TokenProxyBean;

/**
 * TellerToken类，柜员令牌的生成、验证与还原
 */

public class TellerToken extends HSMResult {
	/**
	 * 令牌验证
	 * 
	 * @param accNO
	 *            验证 主账号
	 * @param tokenData
	 *            令牌数据
	 * @param zoneNO
	 *            地区号
	 * @param isVerify
	 *            是否校验指纹
	 * 
	 * @return 校验结果 验证通过返回TRUE，不通过返回FALSE
	 */
	public boolean verify(String accNO, String tokenData,String zoneNO ,String isVerify) {

		boolean returns = false;

		TokenFingerPrintBean bean = new TokenFingerPrintBean();

		bean.setApiName("Token.verify");
		// Account, token data and the fingerprint flag go into the bean unchecked; only the
		// 5-digit region number check can stop the call before it is sent.
		bean.setAccNO(accNO);
		bean.setTokenData(tokenData);
		bean.setIsVerify(isVerify);
		if (!GF.verifyNumber(zoneNO, 5)) {
			SetReturnCodeAbnormal("8996", zoneNO);
			return returns;
		}
		bean.setZoneNO(zoneNO);

		TokenFingerPrintBean resultbean = (TokenFingerPrintBean) Communication.travel(bean);

		/* 通信返回码检查 */
		if (resultbean == null) {
			SetReturnCodeToBeanNullError("8999", bean.mapToString());
			return returns;
		}
		String s = resultbean.getReturnCode();
		if (isReturnCodeNormal(s)) {
			returns = true;

			return returns;
		} else {
			
			// Failures are mapped here instead of through SetReturnCodeAbnormal: return code 0008,
			// the backend code kept as the reason code, and a message chosen by that code. 9101
			// means teller or region, 9106 means timestamp, and any other code gets a generic
			// text.
			setreturncode("0008");
			setresoncode(s);

			if (resoncode.equalsIgnoreCase("9101")) {
				setmessage("验证柜员号或者地区号失败" + "\n" + "resoncode " + getResonCode());
			} else if (resoncode.equalsIgnoreCase("9106")) {			
				setmessage("验证时间戳失败" + "\n" + "resoncode " + getResonCode());
			}  else {
				setmessage("验证失败，返回码为" + "\n" + "resoncode " + getResonCode());
			}

			returns = false;
			return returns;
		}

	}

	/**
	 * 令牌生成
	 * 
	 * @param accNO
	 *            柜员号
	 * @param zoneNO
	 *            地区号
	 * @param branchNo
	 *            网点号
	 * @param isOvertime
	 *            时效标识，是否有时效性
	 * 
	 * @return 令牌数据，异常情况返回null
	 */

	public String generate(String accNO, String zoneNO ,String branchNo ,String isOvertime) {
		String returns = null;

		TokenProxyBean bean = new TokenProxyBean();

		bean.setApiName("Token.generate");
		
		// The three parts are validated only as one joined string of 15 digits, so how the digits
		// split between teller, region and branch is not checked. The joined value is sent as the
		// account number.
		String teller = accNO + zoneNO + branchNo;
		if (!GF.verifyNumber(teller, 15)) {
			// This format error is set directly as 0008 with reason 8996, and the message shows
			// the joined value.
			setreturncode("0008");
			setresoncode("8996");
			setmessage("柜员号/地区号/网点号格式非法 " + teller);
			return returns;
		}
		
		bean.setAccNO(teller);
		String tokendatas = null;
		// Generation sends no token data; the new token is read from the reply.
		bean.setTokenData(tokendatas);
		bean.setIsOvertime(isOvertime);

		TokenProxyBean resultbean = (TokenProxyBean) Communication.travel(bean);

		/* 通信返回码检查 */
		if (resultbean == null) {
			SetReturnCodeToBeanNullError("8999", bean.mapToString());
			return returns;
		}

		String s = resultbean.getReturnCode();

		if (isReturnCodeNormal(s)) {

			returns = resultbean.getTokenData();
			return returns;
		} else {

			SetReturnCodeAbnormal(s, bean.mapToString(), resultbean.mapToString());
			return returns;
		}

	}
	
	/**
	 * 令牌还原
	 * 
	 * @param tokenData
	 *            令牌数据
	 * 
	 * @return 根据令牌数据还原出的accNO，异常情况返回null
	 */
	public String reduction(String tokenData) {
		
		String returns = null;

		TokenProxyBean bean = new TokenProxyBean();

		bean.setApiName("Token.reduction");
		
		// The token is sent without any local check, and the recovered value comes back in the
		// reply's account field.
		bean.setTokenData(tokenData);

		TokenProxyBean resultbean = (TokenProxyBean) Communication.travel(bean);

		/* 通信返回码检查 */
		if (resultbean == null) {
			SetReturnCodeToBeanNullError("8999", bean.mapToString());
			return returns;
		}

		String s = resultbean.getReturnCode();

		if (isReturnCodeNormal(s)) {
			
			returns = resultbean.getAccNO();
			return returns;
			
		} else {

			SetReturnCodeAbnormal(s, bean.mapToString(), resultbean.mapToString());
			return returns;
		}

	}
}
