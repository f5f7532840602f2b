/*
 * Base for the card-scheme chip classes: holds the key form, PSN, card number and zone number that
 * subclass methods copy into HSM request beans, and inherits result-code recording from HSMResult.
 */
package com.icbc.hsmv.crypto.verifyService.chip;

import com.icbc.hsmv.crypto.commands.HSMResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Chip extends HSMResult {
	
	public Logger logger = LoggerFactory.getLogger(Chip.class);
	
	public String PSN;
	public String CardNo;
	public String Zoneno;
	public String keyForm;
	
	public void setPSN(String psn){
		this.PSN = psn;
	}
	

	public String getCardNo() {
		return CardNo;
	}

	public void setCardNo(String cardNo) {
		this.CardNo = cardNo;
	}

	public String getPSN() {
		return PSN;
	}

	public void setZoneno(String zoneno) {
		Zoneno = zoneno;
	}

	public String getZoneno() {
		return Zoneno;
	}
}
