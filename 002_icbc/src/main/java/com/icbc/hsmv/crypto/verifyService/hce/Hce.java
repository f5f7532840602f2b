/*
 * Common parent of the card verification algorithms: each subclass constructor fills keyForm, PSN
 * and CardNo, the requests copy them into their beans, and HSMResult supplies return-code
 * reporting.
 */
package com.icbc.hsmv.crypto.verifyService.hce;

import com.icbc.hsmv.crypto.commands.HSMResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 验证类父类：服务（指令）算法独立分开
 * */
public abstract class Hce extends HSMResult {

	public Logger logger = LoggerFactory.getLogger(Hce.class);

	/**密钥类型*/
	public String keyForm;
	/**卡片序列号*/
	public String PSN;
	/**卡号*/
	public String CardNo;
	
	public void setPSN(String PSN) {
		
			this.PSN = PSN;
		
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
}
