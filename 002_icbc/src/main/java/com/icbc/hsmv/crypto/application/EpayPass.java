/*
 * Wraps the EpayPass generate and verify calls. Each checks its required inputs, copies them into
 * an EpayPassBean and sends it through Communication.travel. The reply is flattened into a String
 * array whose first element is the return code. The array length depends on the outcome, so
 * callers must check it before indexing.
 */
package com.icbc.hsmv.crypto.application;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsmv.crypto.exception.ParmErrorException;
import com.icbc.hsmv.json.api.EpayPassBean;

public class EpayPass {

	public static String[] generate(byte [] transactionData,String pan_offset, String pikfrom) throws ParmErrorException {
		EpayPassBean bean = null;
		bean = new EpayPassBean();
		bean.setApiName("EpayPass.generate");
				
		// If any input fails GF.isBlank, the result is ["8996", text] and the host is never
		// contacted; the text repeats the pan_offset and pikfrom values.
		if(GF.isBlank(transactionData)||GF.isBlank(pan_offset)||GF.isBlank(pikfrom)){
			return new String[]{"8996","transactionData or pan_offset or pikfrom is null |transactionData is null\uff1f:"+GF.isBlank(transactionData)+"|pan_offset:"+pan_offset+"|pikfrom:"+pikfrom};
		}
		
		bean.setTransactionData(transactionData);			
		bean.setPan_offset(pan_offset);
		bean.setPikfrom(pikfrom);
		
		EpayPassBean retBean = null;
		retBean = (EpayPassBean)Communication.travel(bean);
		
		if(retBean == null)
		{
			// A null reply gives a one-element array, unlike the four elements of the normal path.
			return new String[]{"8999"};
		}
		String returnCode = retBean.getReturnCode();
		
		// When the code is not normal, elements 1 to 3 stay null.
		String [] result = new String[]{returnCode,null,null,null};
				
		boolean isReturnCodeNormal = AbstractHsmCmd.isReturnCodeNormal(returnCode);
		if(isReturnCodeNormal)
		{
			result[1] = GF.C2XS(retBean.getPinblock());
			result[2] = retBean.getPin();
			result[3] = retBean.getOffset();			
		}
		return result;
	}
	
	public static String[] verify(String pikfrom, String pan_pinblock, byte[] pinblock, String offset) throws ParmErrorException {
		EpayPassBean bean = null;
		bean = new EpayPassBean();
		bean.setApiName("EpayPass.verify");
				
		// offset is not checked and is passed on as given.
		if(GF.isBlank(pikfrom)||GF.isBlank(pan_pinblock)||GF.isBlank(pinblock)){
			return new String[]{"8996","pikfrom or pan_pinblock or pinblock is null |pikfrom:"+pikfrom+"|pan_pinblock:"+pan_pinblock};
		}
				
		bean.setPikfrom(pikfrom);
		bean.setPan_pinblock(pan_pinblock);
		bean.setPinblock(pinblock);
		bean.setOffset(offset);
		
		EpayPassBean retBean = null;
		retBean = (EpayPassBean)Communication.travel(bean);		
		if(retBean == null)
		{
			return new String[]{"8999"};
		}
		String returnCode = retBean.getReturnCode();
		
		String [] result = new String[]{returnCode};
		
		
		return result;
	}
}
