/*
 * Sends U-key requests to the crypto backend: one method generates a key and one injects keys and
 * returns two values, while a third method returns its input unchanged. Both backend methods
 * require inkey1 and keyfrom to be non-null and accno to pass a digit check. When inkey1 is 1 they
 * also require the flag values, and each failed check reports 8996 with the value and returns
 * null. The request is marked domestic and sent with Communication.travel; a null reply gives
 * 8999, and only a normal return code lets the keys be read from the reply.
 */
package com.icbc.hsmv.crypto.verifyService.icbcFeature;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.json.api.EbbUBean;

/**
 * UShield类
  */
public class UShield extends HSMResult {
	/**
	 * UKEY密钥生成
	 * @param inkey1,
	 *            根据inkey1生成对应ukey
	 * @param accno
	 *            账号
	 * @param flagnew
	 *            标签
	 * @param keyfrom
	 *            密钥来源
	 * @return ukey,异常情况返回null
	 */
	public String uShieldMkeyGenerate(String inkey1,String accno,String flagnew,String keyfrom) {
		
		/* 通信用的javabean */
		EbbUBean bean = new EbbUBean();
		// This instance is replaced by the result of Communication.travel before it is ever read.
		EbbUBean resultbean = new EbbUBean();
		bean.setApiName("EbbU.Generate");
		/* INKey1检测 */
		if (inkey1==null) {
			SetReturnCodeAbnormal("8996", inkey1);			
			return null;
		}
		bean.setInkey1(inkey1);
		/* AccNO检测 */
		if (!GF.verifyNumber(accno)) {
			SetReturnCodeAbnormal("8996", accno);			
			return null;
		}
		bean.setAccno(accno);
		
		/* flag检测 */
		if (inkey1.equalsIgnoreCase("1")&&flagnew==null) {
			SetReturnCodeAbnormal("8996", flagnew);			
			return null;
		}
		bean.setFlagNew(flagnew);
		
		/* keyfrom检测 */
		if (keyfrom==null) {
			SetReturnCodeAbnormal("8996", keyfrom);			
			return null;
		}
	    bean.setKeyFrom(keyfrom);		
			
		/* 默认境内使用 */
		bean.setFlag(HSMConstants.DOMESTIC_FLAG);
		/* 和密码机后台连接 */
		resultbean = (EbbUBean) Communication.travel(bean);
		
		/* 检测返回的bean*/
		if (resultbean == null) {
			SetReturnCodeToBeanNullError("8999", bean.mapToString());
			return null;
		}
		
		String s = resultbean.getReturnCode();
		if (isReturnCodeNormal(s)) {

			/* 获取返回信息 */
			String ukey = resultbean.getUbkey();
			return ukey;
		} else {
			SetReturnCodeAbnormal(s, bean.mapToString(), resultbean.mapToString());
			return null;
		}
	}
	
	/**
	 * 付款密码密钥生成
	 * @param password            
	 * @return 原样返回password
	 */
	public String paymentPasswaordMkeyGenerate(String password) {
		
		// No request is made, and the argument, including null, is returned as is.
		return password;
	}
	
	/**
	 * ukey密钥注入
	 * @param inkey1,
	 *            根据inkey1生成对应ukey
	 * @param accno
	 *            账号
	 * @param flagnew
	 *            标签
	 * @param flagcomnew
	 *            标签
	 * @param keyfrom
	 *            密钥来源
	 * 
	 * @return string[0]为ubcomkey，string[1]为ubrekey，异常情况返回null
	 */
	public String[] uShieldMkeyInject(String inkey1,String accno,String flagnew,String flagcomnew,String keyfrom){
		
		/* 通信用的javabean */
		EbbUBean bean = new EbbUBean();
		EbbUBean resultbean = new EbbUBean();
		// This array is filled only on a normal reply, with ubcomkey at index 0 and ubrekey at
		// index 1; every error path returns null.
		String[] returns = new String[2];
		bean.setApiName("EbbU.Inject");
		/* INKey1检测 */
		if (inkey1==null) {
			SetReturnCodeAbnormal("8996", inkey1);			
			return null;
		}
		bean.setInkey1(inkey1);
		/* AccNO检测 */
		if (!GF.verifyNumber(accno)) {
			SetReturnCodeAbnormal("8996", accno);			
			return null;
		}
		bean.setAccno(accno);
		
		/* flag检测 */
		if (inkey1.equalsIgnoreCase("1")&&flagnew==null) {
			SetReturnCodeAbnormal("8996", flagnew);			
			return null;
		}
		bean.setFlagNew(flagnew);
		
		/* flagcomnew检测 */
		if (inkey1.equalsIgnoreCase("1")&&flagcomnew==null) {
			SetReturnCodeAbnormal("8996", flagcomnew);			
			return null;
		}
		bean.setFlagComNew(flagcomnew);
		
		/* keyfrom检测 */
		if (keyfrom==null) {
			SetReturnCodeAbnormal("8996", keyfrom);			
			return null;
		}
	    bean.setKeyFrom(keyfrom);		
			
		/* 默认境内使用 */
		bean.setFlag(HSMConstants.DOMESTIC_FLAG);
		/* 和密码机后台连接 */
		resultbean = (EbbUBean) Communication.travel(bean);
		
		/* 检测返回的bean*/
		if (resultbean == null) {
			SetReturnCodeToBeanNullError("8999", bean.mapToString());
			return null;
		}
		
		String s = resultbean.getReturnCode();
		if (isReturnCodeNormal(s)) {

			/* 获取返回信息 */
			String ubcomkey = resultbean.getUbcomkey();
			String ubrekey = resultbean.getUbrekey();
			returns[0] = ubcomkey;
			returns[1] = ubrekey;
			
			return returns;
		} else {
			SetReturnCodeAbnormal(s, bean.mapToString(), resultbean.mapToString());
			return null;
		}
	}
}
