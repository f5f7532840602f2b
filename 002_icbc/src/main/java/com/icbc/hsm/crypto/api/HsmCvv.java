/*
 * Wraps CVV generation and verification as single HSM commands sent through the inherited
 * CryptoRequest, returning the command's error code at index 0.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.DES_CVG;
import com.icbc.hsm.crypto.commands.DES_CVV;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;

public class HsmCvv extends HsmPoolPolicy {

	/**
	 * CVV
	 *
	 * @param keyType
	 * @param pan
	 * @param value
	 * @param userData
	 * @return
	 */
	public String[] generateCvv(String keyType, String pan, String expireDate, String serviceCode, String value,
								String userData) {

		DES_CVG cmd = new DES_CVG();
		// init takes serviceCode before expireDate, the reverse of this method's parameter order.
		cmd.init(null, keyType, pan, serviceCode, expireDate, value ,userData );

		CryptoRequest(cmd);

		String[] resAry = new String[3];
		resAry[0] = cmd.getErrorCode();

		// Indexes 1 and 2 stay null unless the code is normal.
		if (cmd.isReturnCodeNormal()) {
			resAry[1] = cmd.getCvvlengthr();
			resAry[2] = cmd.getCvv();
		}
		return resAry;
	}


	/**
	 * CVV/CVC 3 验证
	 *
	 * @param keyType
	 * @param pan
	 * @param value
	 * @param cvv
	 * @return
	 */
	public String[] verifyCvv(String keyType, String pan, String expiryDate, String serviceCode, String cvv,String value,String userData) {

		DES_CVV cmd = new DES_CVV();
		cmd.init(null, keyType, pan, serviceCode, expiryDate, cvv ,value ,userData);
		CryptoRequest(cmd);

		String[] resAry = new String[1];
		resAry[0] = cmd.getErrorCode();

		return resAry;
	}


}
