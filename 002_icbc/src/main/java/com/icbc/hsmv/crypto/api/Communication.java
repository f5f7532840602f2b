/*
 * Sends one serialized request to the verify host and turns the reply into a bean of the caller's
 * own class. The static travel(TranMessageBean) builds a new Communication for each call and sets
 * its request. It then calls the instance travel, which fills rtCode and response from the
 * inherited CryptoRequest, so calls share nothing but the static logger. The reply is reduced to a
 * return code, the outcome is recorded in the performance statistics, and any exception yields
 * null.
 */
package com.icbc.hsmv.crypto.api;

import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsmv.json.bean.TranMessageBean;
import com.icbc.hsmv.socket.pool.VerifyPoolPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Communication extends VerifyPoolPolicy {

	
	public static Logger logger = LoggerFactory.getLogger(Communication.class);
	private String request = null;
	private String response = null;
	private String rtCode = null;
	private String[] retStrings = null;
	
	private String reqErrorMsg = "The request's response fail, the request message is ";

	public Communication(){
		
	}
	
	/**
	 * Element 0 of the reply becomes rtCode and element 1 the response, so setRequest must be
	 * called first. A failure is logged with only the request length and then rethrown.
	 */
	public void travel(String apiName) throws Exception{
		try{
			
			retStrings = CryptoRequest(request);
			
			rtCode = retStrings[0];
			response = retStrings[1];
		}catch(Exception e){
			logger.error("The request's response fail, api [{}], request length [{}],exception [{}]", apiName, (this.request == null ? 0 : this.request.length()), e);
			throw e;
		}
	}
		
	/**
	 * Returns null both when an exception is thrown and when the reply body is empty, so callers
	 * must treat null as a failed call.
	 */
	public static TranMessageBean travel(TranMessageBean bean) {
		
		long startTime = System.nanoTime();
		
		TranMessageBean retBean = null;
		
		String errorCode = "8999";
		
		String sendData = bean.mapToString();
		if(logger.isDebugEnabled() ){
			logger.debug("send to verify host, api [{}], data length [{}]",bean.getApiName(),(sendData == null ? 0 : sendData.length()));
			
		}
		
		Communication comException = new Communication();
		
		comException.setRequest(sendData);
		
		
		String apiName = bean.getApiName();
		
		String retData = null;

		
		try {
			comException.travel(apiName);
			errorCode = comException.getRtCode();
			retData = comException.getResponse();
			if(logger.isDebugEnabled() ){
				logger.debug("receive data from verify host ,error code [{}], data length [{}]",errorCode,(retData == null ? 0 : retData.length()));
			}

			// A "9992" code takes priority over any body: a new bean of the request's runtime
			// class is built that carries only that code.
			if("9992".equals(errorCode)){
				retData = "{\"returnCode\":\"9992\"}";
				retBean = (TranMessageBean)(bean.getClass().newInstance());
				retBean.stringToMap(retData);
				errorCode = "9992";
			}else if(null!=retData&&!retData.equalsIgnoreCase("null\n"))
			{
				String str2 = retData;
    		
				retBean = (TranMessageBean)(bean.getClass().newInstance());
				retBean.stringToMap(str2);
				errorCode = retBean.getReturnCode();
			}
			else
			{
				// Reached when the body is null or is the text "null" followed by a newline, in
				// any letter case; the result is a null bean with code 8999.
				retBean = null;
				errorCode = "8999";
			}
			
			// Only calls that get this far are counted, so failures that throw are logged but not
			// recorded. The flag is true when the final code counts as normal.
			int dataLenghth = sendData.length();
			boolean flag = AbstractHsmCmd.isReturnCodeNormal(errorCode);
			StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, apiName, dataLenghth, flag, startTime);
		} catch (Exception e) {
			retBean = null;
			logger.error("travel to verify exception, api [{}], send data length [{}], receive data length [{}],exception [{}]",apiName,(sendData == null ? 0 : sendData.length()),(retData == null ? 0 : retData.length()),e);
		} 
		
		return retBean;
		
	}

	public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public String getResponse() {
		return response;
	}

	public String getRtCode() {
		return rtCode;
	}

	public void setReqErrorMsg(String reqErrorMsg) {
		this.reqErrorMsg = reqErrorMsg;
	}

}
