/*
 * Holds the outcome of one HSM command as a return code, a reason code and a message, all in
 * public fields. The setters write the fields directly, and isReturnCodeNormal writes the normal
 * 0000 result. The SetReturnCode methods write return code 0008 with the given reason code, taking
 * the message text from HSMConstants.errCodeTable.
 */
package com.icbc.hsmv.crypto.commands;

import com.icbc.hsm.utils.HSMConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance keeps its own return code, reason code and message.
 */
public class HSMResult {
	
	private Logger logger = LoggerFactory.getLogger(HSMResult.class);
	public String  returncode = null;  
	public String  resoncode = null;
	public String  errmessage = null;   

	public void setreturncode(String returnCode)

	{
		this.returncode = returnCode;
	}

	public void setresoncode( String resonCodes)
	{
		this.resoncode = resonCodes;
	}

	public void setmessage( String message)
	{
		this.errmessage = message;
	}
	
	/**
	 * Only the message is logged; the sent parameter goes into errmessage alone.
	 */
	public void setmessage( String message,  String sendedParameter)
	{
		this.errmessage = message + " sended parameter is "+sendedParameter;
		logger.error(message);
	}
	
	public String getReturnCode()
	{
		return returncode;
	}

	
	public String getResonCode()
	{
		return resoncode;
	}


	public String geterrmessage()
	{
		return errmessage;
	}
	

	/**
	 * Accepts "0000" in any letter case and then stores 0000/0000 with a normal message as this
	 * instance's result. A null or any other code leaves the stored result unchanged and returns
	 * false.
	 */
	public boolean isReturnCodeNormal( String returnCode)
	{
		if(returnCode == null)
		{
			return false;
		}
		
		if("0000".equalsIgnoreCase(returnCode))
		{
			this.setreturncode("0000");
			this.setresoncode("0000");
			this.setmessage("返回结果正常");
			return true;
		}
		
		return false;
	}
	
	/**
	 * The message is the table text for the reason code, followed by the sent data and then the
	 * received data, each on its own line. Only the code and the table text are logged, not the
	 * data.
	 */
	public void SetReturnCodeAbnormal( String resonCode,  String sendData,  String receiveData)
	{
		this.setreturncode("0008");
		this.setresoncode(resonCode);
		this.setmessage(HSMConstants.errCodeTable.get(resoncode) + "\nsendData: "+sendData+"\nreceiveData: "+receiveData);
		logger.error(resonCode + " "+HSMConstants.errCodeTable.get(resoncode));
	}
	
	/**
	 * Works like the three-argument form, but appends the sent parameter instead of the sent and
	 * received data.
	 */
	public void SetReturnCodeAbnormal( String resonCode,  String sendedParameter)
	{
		this.setreturncode("0008");
		this.setresoncode(resonCode);
		this.setmessage(HSMConstants.errCodeTable.get(resoncode)+ " the sended parameter is "+sendedParameter);
		logger.error(resonCode + " "+HSMConstants.errCodeTable.get(resoncode));
	}
	
	/**
	 * Differs from the two-argument SetReturnCodeAbnormal only in the wording placed before the
	 * sent data.
	 */
	public void SetReturnCodeToBeanNullError( String resonCode,  String sendedData)
	{
		this.setreturncode("0008");
		this.setresoncode(resonCode);
		this.setmessage(HSMConstants.errCodeTable.get(resoncode) + " the sended data is: "+sendedData);
		logger.error(resonCode + " "+HSMConstants.errCodeTable.get(resoncode));
	}


}
