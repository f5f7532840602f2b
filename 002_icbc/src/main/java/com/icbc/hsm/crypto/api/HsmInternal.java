/*
 * Builds keys on the HSM: DES and SM4 keys are combined from components in three phases, a start
 * call, one call per component and a finishing call, each taking the working key the previous call
 * returned. The RSA and SM2 methods send one command each and return the private key. Results hold
 * the error code at index 0; the other indexes are filled only on success.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.DES_KPI;
import com.icbc.hsm.crypto.commands.RSA_KTB;
import com.icbc.hsm.crypto.commands.SM2_KTB;
import com.icbc.hsm.crypto.commands.SM4_KPI;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;

public class HsmInternal extends HsmPoolPolicy {
	/**
	 *   组件合成
	 * @param keyType
	 * @param kek
	 * @param keyScheme
	 * @param plainTexts   格式: 十六进制密文字符串
	 * @return
	 */
	public String[] composeDESKey(String keyType, String kek,String keyScheme,String[] plainTexts) {
		String[] resAry = new String[3];
		resAry[0] = "9999";
		// Null or empty input returns 9999 with no HSM call.
		if(null == plainTexts || plainTexts.length == 0){
			return resAry;
		}
		String working_key = "000000000000000000000000000000000000000000000000000000000000000000000000";
		// The zero component matches the first component's length, e.g. a 32-character component
		// gives 32 zeros; a first component over 48 characters makes substring throw.
		String zero_component = "000000000000000000000000000000000000000000000000".substring(0,plainTexts[0].length());

		// 模式 "0" 初始化，"1" 逐个合成分量，"2" 结束合成
		DES_KPI cmd = new DES_KPI();
		cmd.init(null,keyType,kek,keyScheme,"0",working_key,zero_component);
		CryptoRequest(cmd);

		resAry[0] = cmd.getErrorCode();

		if (!cmd.isReturnCodeNormal()) {
			return resAry;
		}
		working_key = cmd.getWorkingKey();
		// Any failing component returns at once with its code, leaving indexes 1 and 2 null.
		for(String plainText:plainTexts){
			cmd = new DES_KPI();
			cmd.init(null,keyType,kek,keyScheme,"1",working_key,plainText);
			CryptoRequest(cmd);

			resAry[0] = cmd.getErrorCode();

			if (!cmd.isReturnCodeNormal()) {
				return resAry;
			}
			working_key = cmd.getWorkingKey();
		}
		// Reuses the last command object, re-initialised for mode 2.
		cmd.init(null,keyType,kek,keyScheme,"2",working_key,"000000000000000000000000000000000000000000000000".substring(0,plainTexts[0].length()));
		CryptoRequest(cmd);

		resAry[0] = cmd.getErrorCode();

		if (cmd.isReturnCodeNormal()) {
			resAry[1] = cmd.getWorkingKey();
			resAry[2] = cmd.getKCV();
		}
		return resAry;
	}

	/**
	 *  组件合成
	 * @param keyType
	 * @param kek
	 * @param plainTexts   格式: 十六进制密文字符串
	 * @return
	 */
	public String[] composeSM4Key(String keyType, String kek, String[] plainTexts) {
		String[] resAry = new String[3];
		resAry[0] = "9999";
		if(null == plainTexts || plainTexts.length == 0){
			return resAry;
		}
		// SM4 widths are fixed: a 56-character working key and a 32-character zero component,
		// whatever the components' length.
		String working_key = "00000000000000000000000000000000000000000000000000000000";
		String zero_component = "00000000000000000000000000000000";

		SM4_KPI cmd = new SM4_KPI();
		cmd.init(null,keyType,kek,"0",working_key,zero_component);
		CryptoRequest(cmd);
		resAry[0] = cmd.getErrorCode();

		if (!cmd.isReturnCodeNormal()) {
			return resAry;
		}
		working_key = cmd.getWorkingKey();
		for (String plainText:plainTexts){
			cmd = new SM4_KPI();
			cmd.init(null,keyType,kek,"1",working_key,plainText);
			CryptoRequest(cmd);
			resAry[0] = cmd.getErrorCode();

			if (!cmd.isReturnCodeNormal()) {
				return resAry;
			}
			working_key = cmd.getWorkingKey();
		}

		cmd.init(null,keyType,kek,"2",working_key,"00000000000000000000000000000000");
		CryptoRequest(cmd);

		resAry[0] = cmd.getErrorCode();

		if (cmd.isReturnCodeNormal()) {
			resAry[1] = cmd.getWorkingKey();
			resAry[2] = cmd.getKCV();
		}
		return resAry;
	}


	/**
	 * 算RSA密钥对
	 * @param keyType
	 * @param keyScheme
	 * @param keyLength
	 * @param kekValue
	 * @return RSA私钥
	 */
	public String[] composeRSAKey(String keyType, String keyScheme, String keyLength,String kekValue) {
		String[] resAry = new String[2];
		resAry[0] = "9999";

		RSA_KTB cmd = new RSA_KTB();
		cmd.init(null,keyType, keyScheme,keyLength,kekValue);
		CryptoRequest(cmd);

		resAry[0] = cmd.getErrorCode();

		if (cmd.isReturnCodeNormal()) {
			// Both branches return the same array; index 1 is set only on success.
			resAry[1] = cmd.getRSAprivateKey();

		}else {
			return resAry;
		}

		return resAry;
	}
	/**
	 * 算SM2密钥对
	 * @param keyType
	 * @param keyScheme
	 * @param keyLength
	 * @param kekValue
	 * @return
	 */
	public String[] composeSM2Key(String keyType, String keyScheme, String keyLength,String kekValue) {
		String[] resAry = new String[2];
		resAry[0] = "9999";

		SM2_KTB cmd = new SM2_KTB();
		cmd.init(null,keyType, keyScheme,keyLength,kekValue);
		CryptoRequest(cmd);

		resAry[0] = cmd.getErrorCode();

		if (cmd.isReturnCodeNormal()) {
			resAry[1] = cmd.getSM2privateKey();
		}else {
			return resAry;
		}
		return resAry;
	}
}
