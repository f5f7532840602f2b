/*
 * Base for offset types, built on HSMResult: it holds the card number used for validation,
 * declares generation and the two verification operations, and classifies card numbers into a type
 * code.
 */
package com.icbc.hsmv.crypto.verifyService.offset;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.crypto.verifyService.pinblock.Pinblock;

public abstract class Offset extends HSMResult{
	
	public String valdata=null;//验证的卡或者新卡号
	public String cardType=null;//卡类型："0"为11到19位数字卡号，"2"为其他不超过25位的数字卡号
	
	public abstract String generate(Pinblock pinblock);//产生偏移
	
	/**验证PIN
	 * @param pinblock 密码块
	 * @return 是否验证一致
	 */
	public abstract boolean verify(Pinblock pinblock);
	
	/**验证账户密码，双重密码双重验证
	 * @param pinblock 密码块
	 * @return 如果账户密码不正确，返回false 
	 */
	public abstract boolean accountVerify(Pinblock pinblock);
	
	
	/**
	 * Classifies valdata and stores the result in cardType. A null or empty valdata returns null
	 * without touching the field. A value matching neither rule leaves the previous cardType in
	 * place; for example, a 17-digit number becomes "0".
	 */
	public String getCardType(){
		if(this.valdata == null || "".equals(this.valdata)){
			return null;
		}
		if(valdata.matches("\\p{Digit}{11,19}+")){
			this.cardType="0";
		}
		else if(GF.verifyNumber(valdata,25)){
			this.cardType="2";
		}
			
		return cardType;
	}
	
	/**
	 * Classifies a given number without writing any field, and returns null when neither rule
	 * matches. For example, 20 digits fails the whole-string 11–19 match, so the GF check decides.
	 */
	public String getCardType(String cardNumber){
		if(cardNumber == null) return null;
		
		String cardType=null;
		if(cardNumber.matches("\\p{Digit}{11,19}+")){
			cardType="0";
		}
		else if(GF.verifyNumber(cardNumber,25)){
			cardType="2";
		}
		return cardType;
	}
	
	public String getValdata() {
		return valdata;
	}
	
	public void setValdata(String valdata){
		this.valdata=valdata;
	}
}
