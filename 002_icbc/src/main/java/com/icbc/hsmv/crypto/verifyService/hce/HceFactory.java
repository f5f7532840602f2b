/*
 * Picks the card verification class by name and passes the key form, card sequence number and card
 * number to its constructor.
 */
package com.icbc.hsmv.crypto.verifyService.hce;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 验证算法工厂
 * */
public class HceFactory {

	private static Logger logger = LoggerFactory.getLogger(HceFactory.class);

	public static Hce getInstance(String algorithmType,String keyForm,String PSN,String cardNo){
		Hce hce = null;
		// Names match ignoring case, so "visa" gives HceVISA; other names are logged and yield
		// null, and a null name throws NullPointerException.
		if(algorithmType.equalsIgnoreCase("PBOC")){
			hce = new HcePBOC(keyForm,PSN,cardNo);
		}else if(algorithmType.equalsIgnoreCase("VISA")){
			hce = new HceVISA(keyForm,PSN,cardNo);
		}else if(algorithmType.equalsIgnoreCase("MASTER")){
			hce = new HceMASTER(keyForm,PSN,cardNo);
		}else{
			logger.error("parametre AlgarithmType [{}] is error,please check", algorithmType);
		}
		return hce;
	}
}
