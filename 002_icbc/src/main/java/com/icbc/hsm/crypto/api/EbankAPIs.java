/*
 * Sends PIN operations for the e-banking app to the hardware security module through the inherited
 * CryptoRequest. The six TDES/SM4 methods follow one pattern. They check the key and random-data
 * lengths, build one command object, call init and then CryptoRequest, and read its error code.
 * They then report the command length and outcome to StatService. Every method returns a String
 * array whose slot 0 is a four-character return code: "9997" for rejected input, "9999" as the
 * default and "0000" on success. Later slots are filled only on success. The fova methods instead
 * chain hash and ECB calls through HsmRSAAPIs and HsmDESAPIs, combining their results locally with
 * XOR.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.DES_PCK;
import com.icbc.hsm.crypto.commands.DES_PNG;
import com.icbc.hsm.crypto.commands.DES_PNV;
import com.icbc.hsm.crypto.commands.DES_SD0;
import com.icbc.hsm.crypto.commands.SM4_PCK;
import com.icbc.hsm.crypto.commands.SM4_PNG;
import com.icbc.hsm.crypto.commands.SM4_PNV;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

/**
 * 网银APP的加密机调用API
 *
 */
public class EbankAPIs extends HsmPoolPolicy {

	/**
	 * PIK must be exactly 72 hex characters and randDATA exactly 8 bytes, or "9997" is returned
	 * without contacting the HSM. A null PIK or randDATA throws NullPointerException at these
	 * checks.
	 */
	public String[] TDESpinValidate(String PIK, byte[] randDATA, String primaryAccountNumber, int maskType, int pinTryCount, boolean clearPIN, String PINPWD) {
		long t1 = System.nanoTime();
		String[] result = new String[1];
		result[0] = "9999";

		if (!PIK.matches("\\p{XDigit}{72}")) {
			logger.error("PIK must 72 HEX: [{}] ", PIK);
			result[0] = "9997";
			return result;
		}
		if (randDATA.length != 8) {
			logger.error("RandID must 8 byte! but: [{}] ", randDATA.length);
			result[0] = "9997";
			return result;
		}
		String AutoType = null;
		// The boolean is sent to the command as the text flag "1" when true and "0" when false.
		if (clearPIN) {
			AutoType = "1";
		} else {
			AutoType = "0";
		}

		DES_PCK hd = null;
		hd = new DES_PCK();// 加密PIN运算(PCK)
		hd.init(null, PIK, randDATA, primaryAccountNumber, maskType, pinTryCount, AutoType, PINPWD);
		// The error code and command length are only meaningful after this call, so both are read
		// afterwards.
		super.CryptoRequest(hd);
		result[0] = hd.getErrorCode();
		long dataLength = hd.getCommandLength();
		// Only requests that reached the HSM are recorded; the early input-rejection returns above
		// skip statistics.
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.TDESpinValidate", dataLength, AbstractHsmCmd.isReturnCodeNormal(result[0]), t1);
		return result;

	}

	/**
	 * Same PIK and randDATA checks as TDESpinValidate. maskType and pinLength arrive here as
	 * strings and go to DES_PNV unchanged.
	 */
	public String[] TDESpinVerify(String PIK, String primaryAccountNumber, String TDESpwd, byte[] randDATA, String maskType, String pinLength, String disPIN) {
		long t1 = System.nanoTime();
		String[] result = new String[1];
		result[0] = "9999";

		if (!PIK.matches("\\p{XDigit}{72}")) {
			logger.error("PIK must 72 HEX: [{}] ", PIK);
			result[0] = "9997";
			return result;
		}
		if (randDATA.length != 8) {
			logger.error("RandID must 8 byte! but: [{}] ", randDATA.length);
			result[0] = "9997";
			return result;
		}

		DES_PNV hd = null;
		hd = new DES_PNV();
		hd.init(null, PIK, TDESpwd, primaryAccountNumber, randDATA, maskType, pinLength, disPIN);
		super.CryptoRequest(hd);
		result[0] = hd.getErrorCode();
		long dataLength = hd.getCommandLength();
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.TDESpinVerify", dataLength, AbstractHsmCmd.isReturnCodeNormal(result[0]), t1);
		return result;

	}

	/**
	 * Returns four slots: the code, then the SM4, TDES and SHA1 password forms. The input checks
	 * are combined and rejected input is not logged.
	 */
	public String[] TDESpinGenerate(String PIK, String primaryAccountNumber, String TDESpwd, byte[] randDATA, String keyType, String disPIN) {
		
		long t1 = System.nanoTime();
		
		String[] result = new String[4];
		result[0] = "9999";

		if (!PIK.matches("\\p{XDigit}{72}") || randDATA.length != 8) {
			result[0] = "9997";
			return result;
		}
		

		DES_PNG hd = null;
		hd = new DES_PNG();
		hd.init(null, PIK, TDESpwd, primaryAccountNumber, randDATA, keyType, disPIN);
		super.CryptoRequest(hd);
		result[0] = hd.getErrorCode();
		// Slots 1 to 3 are filled only when the code equals "0000", ignoring case, and stay null
		// otherwise. The null check covers a command that set no code.
		if (result[0] != null && "0000".compareToIgnoreCase(result[0]) == 0) {
			DES_PNG real = (DES_PNG) hd;
			result[1] = real.getSM4PWD();
			result[2] = real.getTDESPWD();
			result[3] = real.getSHA1PWD();
		}
		long dataLength = hd.getCommandLength();
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.TDESpinGenerate", dataLength, AbstractHsmCmd.isReturnCodeNormal(result[0]), t1);
		return result;
	}

	/**
	 * The SM4 variant expects a 56-hex-character PIK and 16 bytes of randDATA, twice the DES
	 * random length. Rejection returns "9997" without a log line.
	 */
	public String[] SM4pinValidate(String PIK, byte[] randDATA, String primaryAccountNumber, int maskType, int pinTryCount, boolean clearPIN, String PINPWD) {
		long t1 = System.nanoTime();
		String[] result = new String[1];
		result[0] = "9999";

		if (!PIK.matches("\\p{XDigit}{56}") || randDATA.length != 16) {
			result[0] = "9997";
			return result;
		}
		String AutoType = null;
		if (clearPIN) {
			AutoType = "1";
		} else {
			AutoType = "0";
		}

		SM4_PCK hd = null;
		hd = new SM4_PCK();// 加密PIN运算(PCK)
		hd.init(null, PIK, randDATA, primaryAccountNumber, maskType, pinTryCount, AutoType, PINPWD);
		super.CryptoRequest(hd);
		result[0] = hd.getErrorCode();

		long dataLength = hd.getCommandLength();
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.SM4pinValidate", dataLength, AbstractHsmCmd.isReturnCodeNormal(result[0]), t1);
		return result;

	}

	/**
	 * SM4 counterpart of TDESpinVerify, with the 56-hex PIK and 16-byte randDATA rules, each
	 * logged separately on failure.
	 */
	public String[] SM4pinVerify(String PIK, String primaryAccountNumber, String SM4PWD, byte[] randDATA, String maskType, String pinLength, String disPIN) {
		long t1 = System.nanoTime();
		String[] result = new String[1];
		result[0] = "9999";

		if (!PIK.matches("\\p{XDigit}{56}")) {
			logger.error("PIK must 56 HEX: [{}] ", PIK);
			result[0] = "9997";
			return result;
		}
		if (randDATA.length != 16) {
			logger.error("RandID must 16 byte! but: [{}] ", randDATA.length);
			result[0] = "9997";
			return result;
		}

		SM4_PNV hd = null;
		hd = new SM4_PNV();
		hd.init(null, PIK, SM4PWD, primaryAccountNumber, randDATA, maskType, pinLength, disPIN);
		super.CryptoRequest(hd);
		result[0] = hd.getErrorCode();
		long dataLength = hd.getCommandLength();
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.SM4pinVerify", dataLength, AbstractHsmCmd.isReturnCodeNormal(result[0]), t1);
		return result;

	}

	/**
	 * Same four-slot result layout as TDESpinGenerate, using the SM4 length rules.
	 */
	public String[] SM4pinGenerate(String PIK, String primaryAccountNumber, String SM4PWD, byte[] randDATA, String keyType, String disPIN) {
		long t1 = System.nanoTime();
		String[] result = new String[4];
		result[0] = "9999";

		if (!PIK.matches("\\p{XDigit}{56}")) {
			logger.error("PIK must 56 HEX: [{}] ", PIK);
			result[0] = "9997";
			return result;
		}
		if (randDATA.length != 16) {
			logger.error("RandID must 16 byte! but: [{}] ", randDATA.length);
			result[0] = "9997";
			return result;
		}

		SM4_PNG hd = null;
		hd = new SM4_PNG();
		hd.init(null, PIK, SM4PWD, primaryAccountNumber, randDATA, keyType, disPIN);
		super.CryptoRequest(hd);
		result[0] = hd.getErrorCode();
		if (result[0] != null && "0000".compareToIgnoreCase(result[0]) == 0) {
			SM4_PNG real = (SM4_PNG) hd;
			result[1] = real.getSM4PWD();
			result[2] = real.getTDESPWD();
			result[3] = real.getSHA1PWD();
		}

		long dataLength = hd.getCommandLength();
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.SM4pinGenerate", dataLength, AbstractHsmCmd.isReturnCodeNormal(result[0]), t1);
		return result;

	}

	/**
	 * Here PIK carries a Base64 ciphertext, not a key. It is decrypted in ECB mode with
	 * primaryAccountNumber as the key argument. The 20-byte plaintext is XORed with SHA-1 digests
	 * of randDATA and secret, re-encrypted with in as the key argument, and returned Base64 in
	 * slot 1.
	 */
	public String[] fovaPinGenerate(String PIK, String primaryAccountNumber, String in, byte[] randDATA, byte[] secret) {
		long t1 = System.nanoTime();
		String[] result = new String[2];
		AbstractHsmCmd hd = null;
		// 32 Base64 characters without padding decode to 32 / 4 * 3 = 24 bytes. A string ending in
		// "=" also matches here but decodes to 23 bytes and is rejected by the next check.
		if (PIK.length() == 32 && PIK.matches("[\\p{Alnum}+/]+[=]{0,2}")) {
		} else {
			logger.error("fovaPinGenerate input encPin data format error! 上送的是网银传输密码密文encPin [{}] ", PIK);
			result[0] = "9999";
			return result;
		}
		byte[] encPin = Base64.decode(PIK);
		if (encPin.length != 24) {
			logger.error("fovaPinGenerate decoded encPin must 24 byte! 上送的是网银传输密码密文encPin [{}] ", PIK);
			result[0] = "9999";
			return result;
		}
		byte[] sha1RandID;
		byte[] sha1SecretID;
		byte[] BbytePAN = null; // 解密后的数据
		byte[] BbytePIN = null;
		HsmRSAAPIs rd = new HsmRSAAPIs();
		// Each SHAx call returns the code in slot 0 and a hex digest in slot 1. The digest is
		// decoded to raw bytes for the XOR below.
		String[] returenHashValue = rd.SHAx("1", randDATA);
		if (!AbstractHsmCmd.isReturnCodeNormal(returenHashValue[0])) {
			logger.error("fovaPinGenerate call hash failed! 上送的是SHA1算法的返回码 [{}] ", returenHashValue[0]);
			result[0] = returenHashValue[0];
			return result;
		} else {
			sha1RandID = Hex.decode(returenHashValue[1]);
		}
		returenHashValue = rd.SHAx("1", secret);
		if (!AbstractHsmCmd.isReturnCodeNormal(returenHashValue[0])) {
			logger.error("fovaPinGenerate call hash failed! 上送的是SHA1算法的返回码 [{}] ", returenHashValue[0]);
			result[0] = returenHashValue[0];
			return result;
		} else {
			sha1SecretID = Hex.decode(returenHashValue[1]);
		}

		HsmDESAPIs hr = new HsmDESAPIs();
		String[] hashcode = hr.decipherECB(primaryAccountNumber, encPin);
		// The decrypt result must have exactly three slots with the plaintext hex in slot 2.
		// Otherwise its code is passed back.
		if (AbstractHsmCmd.isReturnCodeNormal(hashcode[0]) && hashcode.length == 3) {
			BbytePAN = Hex.decode(hashcode[2]);
		} else {
			logger.error("fovaPinGenerate call hd.decipherECB failed! 上送的是DES(3DES)数据解密的返回码 [{}] ", hashcode[0]);
			result[0] = hashcode[0];
			return result;
		}
		// The plaintext must be 20 bytes, the SHA-1 digest length, so all three XOR operands are
		// the same size.
		if (BbytePAN.length != 20) {
			logger.error("fovaPinGenerate decoded encPin error! 上送的是网银传输密码密文encPin [{}] ", PIK);
			result[0] = "9999";
			return result;
		}
		BbytePIN = Util.Xor(Util.Xor(sha1RandID, sha1SecretID), BbytePAN);
		// No single command object exists here, so the recorded length is the sum of the input
		// lengths.
		long dataLength = PIK.length() + primaryAccountNumber.length() + in.length() + randDATA.length + secret.length;
		
		hashcode = hr.encipherECB(in, BbytePIN);
		// Recorded before the failure check, so encryption failures are counted. Earlier hash or
		// decrypt failures return without a record.
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.fovaPinGenerate", dataLength, AbstractHsmCmd.isReturnCodeNormal(hashcode[0]), t1);
		if (AbstractHsmCmd.isReturnCodeNormal(hashcode[0]) && hashcode.length == 3) {
		} else {
			logger.error("fovaPinGenerate call hd.encipherECB failed! 上送的是DES(3DES)数据加密的返回码 [{}] ", hashcode[0]);
			result[0] = hashcode[0];
			return result;
		}

		// The HSM returns hex; it is turned into bytes and then Base64-encoded for the caller.
		result[1] = Base64.toBase64String(Hex.decode(hashcode[2]));
		result[0] = "0000";
		return result;

	}

	/**
	 * Re-runs fovaPinGenerate and compares its Base64 output with clearPIN, ignoring case. The
	 * result is "0000" on a match and "1111" otherwise. Generation failures are returned unchanged
	 * and are not recorded here.
	 */
	public String[] fovaPinVerify(String PIK, String primaryAccountNumber, String in, byte[] randDATA, byte[] secret, String clearPIN) {
		long t1 = System.nanoTime();
		AbstractHsmCmd hd = null;
		String[] fovaPinGenerateresult = fovaPinGenerate(PIK, primaryAccountNumber, in, randDATA, secret);
		// fovaPinGenerate always returns two slots, and slot 1 is non-null only on success.
		if (fovaPinGenerateresult.length == 2 && fovaPinGenerateresult[1] != null) {
			if (fovaPinGenerateresult[1].equalsIgnoreCase(clearPIN)) {
				fovaPinGenerateresult[0] = "0000";
			} else {
				fovaPinGenerateresult[0] = "1111";
			}
		} else {
			return fovaPinGenerateresult;
		}
		// The generated value is cleared, so the caller receives only the comparison code.
		fovaPinGenerateresult[1] = null;
		long dataLength = PIK.length() + primaryAccountNumber.length() + in.length() + randDATA.length + secret.length+clearPIN.length();
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.fovaPinVerify", dataLength, AbstractHsmCmd.isReturnCodeNormal(fovaPinGenerateresult[0]), t1);
		return fovaPinGenerateresult;
	}

	/**
	 * Hashes secret and then randDATA, XORs the two digests and encrypts the result with in as the
	 * key argument. The output is Base64 in slot 1. No input lengths are checked here.
	 */
	public String[] fovaPinEncrypt(byte[] randDATA, String in, byte[] secret) {
		long t1 = System.nanoTime();
		String[] result = new String[2];
		AbstractHsmCmd hd = null;
		byte[] sha1RandID;
		byte[] sha1SecretID;
		byte[] BbytePAN = null; // 解密后的数据
		byte[] BbytePIN = null;
		HsmRSAAPIs rd = new HsmRSAAPIs();
		
			String[] returenHashValue = rd.SHAx("1", secret);
			if (!AbstractHsmCmd.isReturnCodeNormal(returenHashValue[0])) {
				logger.error("fovaPinEncrypt call hash failed! 上送的是SHA1算法的返回码 [{}] ", returenHashValue[0]);
				result[0] = returenHashValue[0];
				return result;
			} else {
				sha1SecretID = Hex.decode(returenHashValue[1]);
			}
			returenHashValue = rd.SHAx("1", randDATA);
			if (!AbstractHsmCmd.isReturnCodeNormal(returenHashValue[0])) {
				logger.error("fovaPinEncrypt call hash failed! 上送的是SHA1算法的返回码 [{}] ", returenHashValue[0]);
				result[0] = returenHashValue[0];
				return result;
			} else {
				sha1RandID = Hex.decode(returenHashValue[1]);
			}
			byte[] bytePwd = Util.Xor(sha1SecretID, sha1RandID);

			HsmDESAPIs hr = new HsmDESAPIs();
			String[] hashcode = hr.encipherECB(in, bytePwd);

			long dataLength = randDATA.length + in.length() + secret.length;
			StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.fovaPinEncrypt", dataLength, AbstractHsmCmd.isReturnCodeNormal(hashcode[0]), t1);
			if (AbstractHsmCmd.isReturnCodeNormal(hashcode[0]) && hashcode.length == 3) {
			} else {
				logger.error("fovaPinEncrypt call hd.encipherECB failed! 上送的是DES(3DES)数据加密的返回码 [{}] ", hashcode[0]);
				result[0] = hashcode[0];
				return result;
			}

			result[1] = Base64.toBase64String(Hex.decode(hashcode[2]));
			result[0] = "0000";
			return result;
		
	}

	/**
	 * Decodes encPin as Base64 text, XORs it with the SHA-1 digest of secret and encrypts the
	 * result with in as the key argument. Unlike the other fova methods, no randDATA digest is
	 * involved.
	 */
	public String[] fovaPinMigration(byte[] encPin, String in, byte[] secret) {
		long t1 = System.nanoTime();
		String[] result = new String[2];
		AbstractHsmCmd hd = null;

		byte[] sha1SecretID;
		byte[] BbytePIN = null;
		HsmRSAAPIs rd = new HsmRSAAPIs();
		String[] returenHashValue = rd.SHAx("1", secret);
		if (!AbstractHsmCmd.isReturnCodeNormal(returenHashValue[0])) {
			logger.error("fovaPinEncrypt call hash failed! 上送的是SHA1算法的返回码 [{}] ", returenHashValue[0]);
			result[0] = returenHashValue[0];
			return result;
		} else {
			sha1SecretID = Hex.decode(returenHashValue[1]);
		}

		byte[] bytePwd = Util.Xor(sha1SecretID, Base64.decode(encPin));

		HsmDESAPIs hr = new HsmDESAPIs();
		String[] hashcode = hr.encipherECB(in, bytePwd);

		long dataLength = encPin.length + in.length() + secret.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "EbankAPIs.fovaPinEncrypt", dataLength, AbstractHsmCmd.isReturnCodeNormal(hashcode[0]), t1);
		if (AbstractHsmCmd.isReturnCodeNormal(hashcode[0]) && hashcode.length == 3) {
		} else {
			logger.error("fovaPinEncrypt call hd.encipherECB failed! 上送的是DES(3DES)数据加密的返回码 [{}] ", hashcode[0]);
			result[0] = hashcode[0];
			return result;
		}

		result[1] = Base64.toBase64String(Hex.decode(hashcode[2]));
		result[0] = "0000";
		return result;

	}

	/**
	 * A single DES_SD0 command with no input checks and no statistics. Slot 1 holds the offset as
	 * hex only when the return code is normal.
	 */
	public String[] IsoPinblockToTdesSha1Offset(String IsoPWD, String primaryAccountNumber, byte[] randDATA, String Tdespwd) {
		DES_SD0 sd0 = new DES_SD0();
		sd0.init(null, IsoPWD, primaryAccountNumber, randDATA, Tdespwd);
		this.CryptoRequest(sd0);
		String[] results = new String[2];
		results[0] = "9999";
		results[0] = sd0.getErrorCode();
		if (sd0.isReturnCodeNormal()) {
			results[1] = Hex.toHexString(sd0.getOffset());
		}
		return results;
	}

}
