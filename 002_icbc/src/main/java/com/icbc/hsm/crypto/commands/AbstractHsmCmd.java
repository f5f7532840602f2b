/*
 * Holds what every HSM command shares: a 32-character request header, the raw request and reply,
 * and the parsed reply head. Subclasses set CMDID in their constructor and build requestData in
 * getCommandinByte. In setResponse they call setResponseData and then setCommonHead, which splits
 * the first 68 reply bytes into a 32-byte header, a 32-byte back message and a four-character
 * return code. isReturnCodeNormal treats 0000, 0001, 0002 and 0004 as success, and static helpers
 * format bytes as hex and match key strings against per-type patterns.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

public abstract class AbstractHsmCmd {
    protected String CMDID;
    protected byte[] requestData = null;
    protected byte[] responseData = null;
    /**
     * The default header of 32 '#' characters; setHead also uses it as padding.
     */
    protected String header = new String("################################");
    protected byte[] rHeader = null;
    protected byte[] rBackMsg = null;
    protected String returnCode = null;
    protected String errorCode = null;
    protected String errorMsg = null;

    public void setHead(String head){
        if(head == null || head.length() != 32){
        	StringBuilder sb = new StringBuilder();
        	sb.append(CMDID);
        	sb.append("@");
        	sb.append(Util.getIp());
        	sb.append(header);
            header = sb.substring(0, 32);
        }
        else{
        	header = head;
        }
    }

    public void setErrorCode(String errorCode){
    	this.errorCode = errorCode;
    }
    
    public String getErrorCode(){
    	return errorCode;
    }
    
    public void setErrorMsg(String errorMsg){
    	this.errorMsg = errorMsg;
    }
    
    public String getErrorMsg(){
    	return errorMsg;
    }
    
    public String getReturnCode(){
        return returnCode;
    }
    
    /**
     * Null, as left after a reply shorter than 68 bytes, counts as failure.
     */
    public boolean isReturnCodeNormal(){
    	if(returnCode == null)
    		return false;
        if("0000".equalsIgnoreCase(returnCode))
        	return true;
        if("0001".equalsIgnoreCase(returnCode))
        	return true;
        if("0002".equalsIgnoreCase(returnCode))
        	return true;
        if("0004".equalsIgnoreCase(returnCode))
        	return true;
        return false;
    }

    /**
     * Same check, for a code held outside the command.
     */
    public static boolean isReturnCodeNormal(String returnCode){
    	if(returnCode == null)
    		return false;
        if("0000".equalsIgnoreCase(returnCode))
        	return true;
        if("0001".equalsIgnoreCase(returnCode))
        	return true;
        if("0002".equalsIgnoreCase(returnCode))
        	return true;
        if("0004".equalsIgnoreCase(returnCode))
        	return true;
        return false;
    }

    /**
     * get the IP address of device which elete the command.
     * @return IP address
     */
    public String getResponseIP(){
    // The first 16 bytes of the back message, with NUL padding turned into spaces; this needs a
    // parsed reply.
    return Strings.fromByteArray(Arrays.copyOfRange(rBackMsg, 0, 16)).replace('\0', ' ');
    }

    /**
     * get the time spending of cryptologic operation.
     * @return cryptologic operation time
     */
    public String getResponseCryptoTime(){
        // Bytes 16 to 31 of the back message, shown as a list of signed byte values, not decoded.
        return Arrays.toString(Arrays.copyOfRange(rBackMsg, 16, 32));
    }

    /**
     * save the response data to local.
     * @param response response data
     */
    protected void setResponseData(byte[] response){
        // Works on a copy, so the caller's buffer can be reused.
        responseData = Arrays.copyOf(response, response.length);
    }
    
    protected void setCommonHead(){
    	// Too short for the common head: records error 9998 and leaves returnCode, rHeader and
    	// rBackMsg as they were.
    	if(responseData.length < 68){
	    	errorCode = "9998";
	    	errorMsg = "receive data length less than 68";
	    	return;
	    }
	    rHeader = new byte[32];
	    rBackMsg = new byte[32];
	    System.arraycopy(responseData, 0, rHeader, 0, 32);
	    System.arraycopy(responseData, 32, rBackMsg, 0, 32);
	    byte[] retdata4 = new byte[4];
	    System.arraycopy(responseData, 64, retdata4, 0, 4);
	    returnCode = Strings.fromByteArray(retdata4);
	    // errorCode mirrors the return code, normal codes included.
	    errorCode = returnCode;
    }

    /**
     * create the command data of for one port.
     * @return command data
     */
    public abstract byte[] getCommandinByte();

    /**
     * @return the command data length
     */
    public int getCommandLength(){
        // 0 before any successful build.
        if(requestData == null)
        	return 0;
        return requestData.length;
    }

    /**
     * @return return the request data
     */
    public byte[] getRequestData(){
        // Needs a built request; the copy keeps the stored bytes unchanged.
        return Arrays.copyOfRange(requestData, 0, requestData.length);
    }

    /**
     * @return return the response data
     */
    public byte[] getResponseData(){
        return Arrays.copyOfRange(responseData, 0, responseData.length);
    }
    
    public String getCommandID(){
        return CMDID;
    }

    /**
     * parse the response data
     * @param response response data
     */
    public abstract void setResponse(byte[] response);

    /**
     * @return commond to string
     */
    @Override
    public abstract String toString();

    public static String toHex(byte[] data){
    	// Null and empty input both print as the word "null".
    	if(data == null || data.length == 0)
    		return "null";
    	return Hex.toHexString(data);
    }
    
    /**
     * Clears reply-side state only; requestData is kept.
     */
    public void resetResponse(){
    	responseData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		errorCode = null;
		errorMsg = null;
    }
    
    // key types: 1 = SM4, 2 = DES, 3 = SM2 public, 4 = SM2 private
    public static boolean checkKeyFormat(int keytype, String key){
    	String pattern = null;
    	if(keytype == 1){
    		pattern = HsmCmdConstant.PATTERN_KEY_TYPE_SM4;
    	}
    	else if(keytype == 2){
    		pattern = HsmCmdConstant.PATTERN_KEY_TYPE_DES;
    	}
    	else if(keytype == 3){
    		pattern =  HsmCmdConstant.PATTERN_KEY_TYPE_SM2PUB;
    	}
    	else if(keytype == 4){
    		pattern = HsmCmdConstant.PATTERN_KEY_TYPE_SM2PRV;
    	}
    	else{
    		return false;
    	}
    	
    	// Unknown key types return false earlier; matches requires the whole key to fit the
    	// pattern.
    	if(key.matches(pattern))
    		return true;
    	return false;
    }
}
