/*
 * Sends card password generate and verify requests to the verify host. Every argument is copied
 * unchecked into a CardPassBean and sent with Communication.travel. The reply is reduced to a
 * String array led by the return code, and a null reply from travel gives just ["8999"].
 */
package com.icbc.hsmv.crypto.application;

import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsmv.crypto.exception.ParmErrorException;
import com.icbc.hsmv.json.api.CardPassBean;

public class IcbcCardPass {
	
	public static String[] generate(String pikfrom, String zoneno, String pan_pinblock, String pan_offset,String pinblock, String flag) throws ParmErrorException {
		CardPassBean bean = null;
		bean = new CardPassBean();
		bean.setApiName("CardPass.generate");
		
		bean.setPikfrom(pikfrom);
		
		bean.setPan_pinblock(pan_pinblock);
				
		bean.setPan_offset(pan_offset);
		bean.setPinblock(pinblock);
		bean.setZoneNo(zoneno);
		bean.setFlag(flag);
		
		CardPassBean retBean = null;
		retBean = (CardPassBean)Communication.travel(bean);
		
		if(retBean == null)
		{
			return new String[]{"8999"};
		}
		
		String returnCode = retBean.getReturnCode();
		
		// Element 1 holds the offset only when the code is normal and otherwise stays null, so a
		// two-element result can still carry no offset.
		String [] result = new String[]{returnCode,null};
				
		boolean isReturnCodeNormal = AbstractHsmCmd.isReturnCodeNormal(returnCode);
		if(isReturnCodeNormal)
		{
			result[1] = retBean.getOffset();
					
		}
		return result;
	}
	
	public static String[] verify(String pikfrom, String zoneno, String pan_pinblock,String pinblock, String offset, String flag) throws ParmErrorException {
		CardPassBean bean = null;
		bean = new CardPassBean();
		bean.setApiName("CardPass.verify");
				
		bean.setPikfrom(pikfrom);
		bean.setPan_pinblock(pan_pinblock);
		bean.setPinblock(pinblock);
		bean.setOffset(offset);
		bean.setZoneNo(zoneno);
		bean.setFlag(flag);
		
		CardPassBean retBean = null;
		retBean = (CardPassBean)Communication.travel(bean);
		
		if(retBean == null)
		{
			return new String[]{"8999"};
		}
		String returnCode = retBean.getReturnCode();
		
		// verify reports only the return code.
		String [] result = new String[]{returnCode};
				
		return result;
	}

}
