package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.DES_APC;
import com.icbc.hsm.crypto.commands.DES_AQC;
import com.icbc.hsm.crypto.commands.DES_MAC;
import com.icbc.hsm.crypto.commands.SM4_APC;
import com.icbc.hsm.crypto.commands.SM4_AQC;
import com.icbc.hsm.crypto.commands.SM4_MAC;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;

/**
 * Each method sends one command through CryptoRequest. Index 0 holds that command's error code,
 * and any index 1 value is set only when the code is normal.
 */
public class HsmChipAPIs extends HsmPoolPolicy {

	/**
	 * ARQC
	 * 
	 * @param appKeyType
	 * @param pan
	 * @param atc
	 * @param arqc
	 * @param reqData
	 * @return
	 */
	public String[] arqcVerify(String appKeyType, String pan, String atc, String arqc,byte[] reqData) {
		// Only the error code is returned. No cryptogram or other data comes back.
		String[] resAry = new String[1];
		resAry[0] = "9999";

		DES_AQC cmd = new DES_AQC();
		cmd.init(null, appKeyType, pan, atc, arqc,getDataLen(reqData),reqData);

		CryptoRequest(cmd);

		resAry[0] = cmd.getErrorCode();

		return resAry;
	}

	/**
	 * The length is at least four uppercase hex digits. For example, 300 bytes give "012C", and
	 * more than 65535 bytes give five or more digits. Null data gives an empty length.
	 */
	private String getDataLen(byte[] reqData){
		String dataLen = "";
		if(reqData != null){
			dataLen = String.format("%04X", reqData.length);
		}
		return dataLen;
	}

	/**
	 * ARPC
	 * 
	 * @param appKeyType
	 * @param pan
	 * @param atc
	 * @param arqc
	 * @param aprc
	 * @return
	 */
	public String[] arpcGen(String appKeyType, String pan, String atc, String arqc, String aprc) {
		String[] resAry = new String[2];
		resAry[0] = "9999";

		DES_APC cmd = new DES_APC();
		cmd.init(null, appKeyType, pan, atc, arqc, aprc);

		CryptoRequest(cmd);

		resAry[0] = cmd.getErrorCode();

		// The ARPC is read only after a normal code; otherwise index 1 stays null.
		if (cmd.isReturnCodeNormal()) {
			resAry[1] = cmd.getArpc();
		}

		return resAry;
	}

	/**
	 * 生成报文MAC
	 *
	 * @param appKeyType
	 * @param pan
	 * @param atc
	 * @param reqData
	 *            原始数据的 16 进制ASCII字节数组
	 * @return
	 */
	public String[] scriptMacGen(String appKeyType, String pan, String atc, byte[] reqData) {
		String[] resAry = new String[2];
		resAry[0] = "9999";

		DES_MAC cmd = new DES_MAC();
		cmd.init(null, appKeyType, pan, atc,getDataLen(reqData),reqData);
		CryptoRequest(cmd);

		resAry[0] = cmd.getErrorCode();

		// The MAC is read only after a normal code; otherwise index 1 stays null.
		if (cmd.isReturnCodeNormal()) {
			resAry[1] = cmd.getMac();

		}
		return resAry;
	}

	/**
	 * PBOC3,0 ARQC验证
	 * @param appKeyType
	 * @param pan
	 * @param atc
	 * @param arqc
	 * @param reqData
	 * @return
	 */
	public String[] pboc30ArqcVerify(String appKeyType, String pan, String atc, String arqc, byte[] reqData) {
		String[] resAry = new String[1];
		resAry[0] = "9999";

		// This has the same layout as arqcVerify, but sends SM4_AQC instead of DES_AQC.
		SM4_AQC cmd = new SM4_AQC();
		cmd.init(null, appKeyType, pan, atc, arqc,getDataLen(reqData),reqData);

		CryptoRequest(cmd);

		resAry[0] = cmd.getErrorCode();

		return resAry;
	}

	/**
	 *PBOC3,0 ARPC
	 * @param appKeyType
	 * @param pan
	 * @param atc
	 * @param arqc
	 * @param aprc
	 * @return
	 */
	public String[] pboc30ArpcGen(String appKeyType, String pan, String atc, String arqc, String aprc) {
		String[] resAry = new String[2];
		resAry[0] = "9999";

		// This is the SM4 counterpart of arpcGen, with the same result layout.
		SM4_APC cmd = new SM4_APC();
		cmd.init(null, appKeyType, pan, atc, arqc, aprc);

		CryptoRequest(cmd);

		resAry[0] = cmd.getErrorCode();

		if (cmd.isReturnCodeNormal()) {
			resAry[1] = cmd.getArpc();
		}

		return resAry;
	}

	/**
	 * PBOC3,0 生成报文MAC
	 *
	 * @param appKeyType
	 * @param pan
	 * @param atc
	 * @param reqData
	 *            原始数据的 16 进制ASCII字节数组
	 * @return
	 */
	public String[] pboc30ScriptMacGen(String appKeyType, String pan, String atc, byte[] reqData) {
		String[] resAry = new String[2];
		resAry[0] = "9999";

		// This is the SM4 counterpart of scriptMacGen, with the same result layout.
		SM4_MAC cmd = new SM4_MAC();
		cmd.init(null, appKeyType, pan, atc,getDataLen(reqData),reqData);
		CryptoRequest(cmd);

		resAry[0] = cmd.getErrorCode();

		if (cmd.isReturnCodeNormal()) {
			resAry[1] = cmd.getMac();

		}
		return resAry;
	}

}
