/*
 * Generates and verifies PIN offsets on the HSM, sending one command object per step through the
 * inherited CryptoRequest and returning the command's code in slot 0. generateOffsetAP chains two
 * commands. DES_DKG first yields a working key, and that key then becomes the first argument of
 * DES_POG. Only the two AP methods record statistics.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.DES_DKG;
import com.icbc.hsm.crypto.commands.DES_POG;
import com.icbc.hsm.crypto.commands.DES_POV;
import com.icbc.hsm.crypto.commands.DES_PV1;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;
import com.icbc.hsm.stat.StatService;

/**
 * 加密PIN调用加密机运算方法
 *
 */
public class Hsm3624offset extends HsmPoolPolicy {

	/**
	 * 生成PIN Offset
	 * 
	 * @return 1.返回码 2.Offset长度 3.Offset
	 */
	public String[] generateOffset(String accountSerialNumber, String primaryAccountNumber, String keyType, String pinPadMagSerial, String pinLength, byte[] keyDATA, String pikPWD) {
		/** 开始调用底层报文模块 **/
		DES_POG hd = new DES_POG();
		hd.init(null, accountSerialNumber, primaryAccountNumber, keyType, pinPadMagSerial, pinLength, keyDATA, pikPWD);

		this.CryptoRequest(hd);
		String[] results = new String[3];
		results[0] = "9999";
		results[0] = hd.getErrorCode();
		// Offset length and offset are filled only on a normal return code; otherwise slots 1 and
		// 2 stay null.
		if (hd.isReturnCodeNormal()) {
			results[1] = hd.getOffsetLen();
			results[2] = hd.getOffset();
		}
		return results;
	}

	public String[] verifyOffset(String accountSerialNumber, String primaryAccountNumber, String keyType, String pinPadMagSerial, String pinLength, byte[] keyDATA, String pikPWD,
			String offset) {
		String[] results = new String[1];
		results[0] = "9999";
		/** 开始调用底层报文模块 **/
		DES_POV hd = new DES_POV();
		// The outcome of verification is carried entirely by the return code; there are no other
		// outputs.
		hd.init(null, accountSerialNumber, primaryAccountNumber, keyType, pinPadMagSerial, pinLength, keyDATA, pikPWD, offset);

		this.CryptoRequest(hd);

		results[0] = hd.getErrorCode();

		return results;
	}

	public String[] verifyOffsetAP(String accountSerialNumber, String primaryAccountNumber, String pikPWD, String key, String keyType, String pinPadMagSerial, byte[] keyDATA,
			String pinLength, String offset) {
		long t1 = System.nanoTime();
		/** 开始调用底层报文模块 **/

		DES_PV1 hd = new DES_PV1();
		hd.init(null, accountSerialNumber, primaryAccountNumber, pikPWD, key, keyType, pinPadMagSerial, keyDATA, pinLength, offset);

		this.CryptoRequest(hd);

		String[] results = new String[1];
		results[0] = hd.getErrorCode();
		long dataLength = hd.getCommandLength();

		// This overload of insertPerformance takes the raw return-code string instead of a
		// boolean.
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "Hsm3624offset.verifyOffsetAP", dataLength, results[0], t1);

		return results;
	}

	public String[] generateOffsetAP(String accountSerialNumber, String primaryAccountNumber, String pik, String key, String keyType, String pinPadMagSerial, byte[] keyDATA,
			String pinLength) {
		long t1 = System.nanoTime();
		String[] results = new String[3];
		results[0] = "9999";
		String keyValue = "000000000000000000000000000000000000000000000000000000000000000000000000";
		DES_DKG hd = null;
		/** 生成PIK密文 **/

		hd = new DES_DKG();// 生成并导出密钥DKG
		hd.init(null, accountSerialNumber, keyValue, primaryAccountNumber);
		super.CryptoRequest(hd);
		results[0] = hd.getErrorCode();
		// DKG must return exactly "0000", ignoring case. Otherwise its code is returned with slots
		// 1 and 2 null, DES_POG is never sent and nothing is recorded.
		if (results[0] != null && "0000".compareToIgnoreCase(results[0]) == 0) {
			DES_DKG real = (DES_DKG) hd;
			results[1] = real.getWorkingKey();
			results[2] = real.getKCV();
		} else {
			return results;
		}

		/** 开始调用底层报文模块 **/
		String PIKPWD = results[1];
		DES_POG ahd = new DES_POG();
		ahd.init(null, PIKPWD, pik, key, keyType, pinPadMagSerial, keyDATA, pinLength);
		this.CryptoRequest(ahd);
		String[] presult = new String[3];
		presult[0] = ahd.getErrorCode();
		if (ahd.isReturnCodeNormal()) {
			presult[1] = ahd.getOffsetLen();
			presult[2] = ahd.getOffset();
		}

		long dataLength = ahd.getCommandLength();

		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "Hsm3624offset.verifyOffsetAP", dataLength, results[0], t1);
		return presult;
	}
}
