/*
 * Maps an algorithm name to a DataProtect implementation; only "3DES", in any letter case, yields
 * an instance.
 */
package com.icbc.hsmv.crypto.verifyService.dataProtect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProtectFactory {
	private static Logger logger = LoggerFactory.getLogger(DataProtectFactory.class);

	public static DataProtect getInstance(String algorithmType){
		DataProtect dataProtect = null;
		if(algorithmType.equalsIgnoreCase("3DES")){
			dataProtect = new DataProtect3DES();

		}else{
			// Unknown names are only logged, so callers get null and must check for it.
			logger.error("parametre AlgarithmType [{}] is error,please check", algorithmType);
		}
		return dataProtect;
	}
}
