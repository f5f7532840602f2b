/*
 * Builds and opens SM2/SM4 digital envelopes by calling HSM API wrappers. wapAndSign has the HSM
 * generate an SM4 key wrapped under the recipient's SM2 public key, encrypts the data with it in
 * ECB mode, and takes the issuer and serial number from the recipient certificate. It packs these
 * into an ASN.1 enveloped structure and signs the Base64 text of that envelope. verifyAndUnwap
 * checks that signature, parses the envelope, unwraps the SM4 key with the private key and
 * decrypts. The instance methods wap and unWap do the same without a signature, and report the
 * failures they check in a returnCode/errorMessage map instead of throwing. Apart from the logger,
 * no state is shared between calls.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.extend.IcbcAsn1;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SM2envelope {

	private static Logger logger = LoggerFactory.getLogger(SM2envelope.class);

	/**
	 * Accepts the certificate as bytes and turns it into a string: it is kept as text when every
	 * character is an ASCII visible or whitespace character (PEM text passes), and otherwise it is
	 * Base64-encoded. An empty array never matches the "+" pattern, so it becomes the empty Base64
	 * string.
	 */
	public static ArrayList<byte[]> wapAndSign(byte[] data, String publicKey, byte[] certificate, String signKey)
			throws Exception {
		String cert = null;
		String certTemp = new String(certificate);
		if (certTemp != null && certTemp.matches("[\\p{Graph}\\p{Space}]+")) {
			cert = certTemp;
		} else {
			cert = Base64.toBase64String(certificate);
		}
		return wapAndSign(data, publicKey, cert, signKey);
	}

	/**
	 * Returns a three-element list on success: "0000" as bytes, the Base64 envelope bytes that
	 * were signed, and the Base64 signature. Every failure throws, so the "0000" element appears
	 * only on success.
	 */
	public static ArrayList<byte[]> wapAndSign(byte[] data, String publicKey, String certificate, String signKey)
			throws Exception {
		HsmSM4APIs sm4Apis = new HsmSM4APIs();
		HsmSM2APIs sm2Apis = new HsmSM2APIs();
		String sm4encryptKey;
		String encryptedEkwSm4encryptKey;
		/** 1. 生成SM4随机数，并使用公钥加密 **/
		String[] sm4KeyGenerateResult = sm2Apis.sm4KeyGenerate(publicKey, "0040");
		if (AbstractHsmCmd.isReturnCodeNormal(sm4KeyGenerateResult[0])) {
			sm4encryptKey = sm4KeyGenerateResult[1];
			encryptedEkwSm4encryptKey = sm4KeyGenerateResult[2];
			if (logger.isDebugEnabled()) {
				logger.debug("SM4 data encrypt key: [{}] \n SM4 data key encrypted by public key: [{}] ",
						sm4encryptKey, encryptedEkwSm4encryptKey);
			}
		} else {
			logger.error("generating SM4 random key fail, return code: [{}] ", sm4KeyGenerateResult[0]);
			throw new Exception("generating SM4 random key fail, return code: " + sm4KeyGenerateResult[0]);
		}

		/** 2. 使用SM4随机数加密消息原文，得到十六进制密文 **/
		String encryptedData = null;

		// Element [2] is the ciphertext as a hex string. A normal return code with a null [2] is
		// still treated as a failure.
		String[] encipherECBResult = sm4Apis.encipherECB(sm4encryptKey, data);
		if (AbstractHsmCmd.isReturnCodeNormal(encipherECBResult[0])) {
			encryptedData = encipherECBResult[2];
			if (encryptedData == null) {
				throw new Exception(
						"encipherECB failed using SM4 random key, return code: " + encipherECBResult[0]);
			}
			// The limit only decides how much of the hex ciphertext reaches the debug log; above
			// it, only the first 8192 characters are logged.
			if (encryptedData.length() < 8192) {
				if (logger.isDebugEnabled()) {
					logger.debug(
							"input data length: [{}] nencrypted data length:  [{}] \n encrypted data content in hex: [{}] ",
							data.length, encryptedData.length(), encryptedData);
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug(
							"input data length: [{}] nencrypted data length:  [{}] \n encrypted data content in hex( only first 4k): [{}] ",
							data.length, encryptedData.length(), encryptedData.substring(0, 8192));
				}
			}
		} else {
			logger.error("encipherECB using random SM4 key failed, return code: [{}] ", encipherECBResult[0]);
			throw new Exception(
					"encipherECB using random SM4 key failed, return code: " + encipherECBResult[0]);
		}
		String certificateStr = certificate;
		/** 3. 解析SM2证书获得证书的Issuer和序列号 **/
		IcbcAsn1 cert = IcbcAsn1.parseCert(certificateStr);
		if (cert == null) {
			logger.error("parse certificate failed!");
			throw new Exception("parse certificate failed!");
		}
		/** 4. 封装SM4密文为数字信封 **/
		IcbcAsn1 a = IcbcAsn1.buildEnvelopedData(IcbcAsn1.getIssuerStruct(cert),
				IcbcAsn1.getSerialNumberStruct(cert), encryptedEkwSm4encryptKey, encryptedData);

		/** 5. 使用数字信封形成数字签名 **/
		byte[] signtureInput = Base64.encode(Hex.decode(a.alldata));
		// The "1" flag and the fixed hex value must equal those passed to sm2Verify in
		// verifyAndUnwap, or verification fails.
		String[] encryptedSignatureResult = sm2Apis.sm2Sign(signKey, "1",
				Hex.decode("31323334353637383132333435363738"), signtureInput);
		String signature = null;
		byte[] signtureOutput = null;
		if (AbstractHsmCmd.isReturnCodeNormal(encryptedSignatureResult[0])) {
			signature = encryptedSignatureResult[1];
			// The HSM returns the signature as hex; it is turned into bytes and then
			// Base64-encoded for the output list.
			signtureOutput = Base64.encode(Hex.decode(signature));
			if (logger.isDebugEnabled()) {
				logger.debug("SM2signature in HEX: [{}] ", signature);
			}
			if (signtureInput.length < 2048) {
				if (logger.isDebugEnabled()) {
					logger.debug("SM2signature in HEX: [{}] ", Hex.toHexString(signtureInput));
				}
			}
		} else {
			logger.error("SM2sign fail, return code: [{}] ", encryptedSignatureResult[0]);
			throw new Exception("SM2sign fail, return code:" + encryptedSignatureResult[0]);
		}
		ArrayList<byte[]> out = new ArrayList<byte[]>();
		out.add("0000".getBytes());
		out.add(signtureInput);
		out.add(signtureOutput);
		return out;
	}

	/**
	 * signobj and sigature are expected in the form that wapAndSign returns at indexes 1 and 2.
	 * publicKey verifies the signature and privKey unwraps the SM4 key. On success the list holds
	 * "0000" and the plaintext bytes.
	 */
	public static ArrayList<byte[]> verifyAndUnwap(byte[] signobj, byte[] sigature, String publicKey, String privKey)
			throws Exception {
		HsmSM4APIs sm4Apis = new HsmSM4APIs();
		HsmSM2APIs sm2Apis = new HsmSM2APIs();
		String sm4encryptKey = null;
		String clearData = null;
		/** 1. 使用SM2公钥验证消息签名是否有效 **/
		byte[] sigData = Base64.decode(sigature);
		byte[] enData = Base64.decode(signobj);

		// The check runs against the still-encoded signobj, which matches the Base64 input that
		// was signed.
		String[] verifyResult = sm2Apis.sm2Verify(publicKey, "1",
				Hex.decode("31323334353637383132333435363738"), signobj, sigData);
		if (!AbstractHsmCmd.isReturnCodeNormal(verifyResult[0])) {
			// For inputs of 8192 bytes or more, the error log gives only the length of the signed
			// data, not its hex.
			if (signobj.length < 8192) {
				logger.error(
						"verify signature fail! [{}] \n using public key: [{}] \n input signature in HEX: [{}] \n signed data in HEX: [{}] ",
						verifyResult[0], publicKey, Hex.toHexString(sigData), Hex.toHexString(signobj));
			} else {
				logger.error(
						"verify signature fail! [{}] \n using public key: [{}] \n input signature in HEX: [{}] \n signed data length: [{}] ",
						verifyResult[0], publicKey, Hex.toHexString(sigData), signobj.length);
			}
			throw new Exception("verify signature fail! " + verifyResult[0]);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("signature verify passed!");
			}
		}
		/** 2. 解析数字信封 **/
		IcbcAsn1 a = null;
		// An empty decoded envelope is rejected here, but only after the signature check has
		// already passed.
		if (enData != null && enData.length != 0) {
			a = IcbcAsn1.parseEnvelope(enData);
			if (a == null) {
				logger.error("parse envelope data fail!");
				throw new Exception("parse envelope data fail!");
			}
		} else {
			logger.error("null data!");
			throw new Exception("null data!");
		}
		// Both values are hex strings taken from the parsed envelope, so each is hex-decoded
		// before it goes to the HSM.
		String encryptedKey = IcbcAsn1.getEncryptedKey(a);
		String encryptData = IcbcAsn1.getEncryptedData(a);
		/** 3. 使用SM2私钥解密SM4随机数 **/
		sm4encryptKey = null;
		String[] smkeyImport = sm2Apis.sm4KeyImport(privKey, "0040",
				Hex.decode(encryptedKey));
		if (AbstractHsmCmd.isReturnCodeNormal(smkeyImport[0])) {
			sm4encryptKey = smkeyImport[1];
		} else {
			logger.error(
					"decrypting fail, return code: [{}] \n using SM2 data key: [{}] \n encrypted SM4 key content(ASN1): [{}] ",
					smkeyImport[0], privKey, encryptedKey);
			throw new Exception("using privateKey to decrypted data fail, return code: " + smkeyImport[0]);
		}
		/** 4. 使用SM4随机数解密密文数据 **/
		clearData = null;
		// The SM4 key comes from the import step above, so decryption can only succeed once the
		// unwrap has returned a normal code.
		String[] decipherECBresult = sm4Apis.decipherECB(sm4encryptKey, Hex.decode(encryptData));
		if (AbstractHsmCmd.isReturnCodeNormal(decipherECBresult[0])) {
			clearData = decipherECBresult[2];
			if (clearData == null) {
				throw new Exception(
						"decipherECB using SM4 random key fail,return code: " + decipherECBresult[0]);
			}
			if (clearData.length() < 8192) {
				if (logger.isDebugEnabled()) {
					logger.debug(
							"input data length: [{}] \n result(decrypted) data length: [{}] \n result(decrypted) data in hex: [{}] ",
							Hex.decode(encryptData).length, clearData.length(), clearData);
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug(
							"input data length: [{}] \n result(decrypted) data length: [{}] ",
							Hex.decode(encryptData).length, clearData.length());
				}
			}
		} else {
			logger.error(
					"decipherECB using SM4 random key fail,return code: [{}] \n using SM4 data key: [{}] ",
					decipherECBresult[0], sm4encryptKey);
			throw new Exception(
					"decipherECB using SM4 random key fail,return code: " + decipherECBresult[0]);
		}

		// Element [2] of the decipher result is hex plaintext. It is decoded so that the caller
		// receives the raw bytes that were originally wrapped.
		byte[] clearData1 = Hex.decode(clearData);
		ArrayList<byte[]> out = new ArrayList<byte[]>();
		out.add("0000".getBytes());
		out.add(clearData1);
		return out;
	}

	/**
	 * Returns a map with returnCode, errorMessage and, on success, envelopedDataHex (the hex
	 * envelope, unsigned). Null inputs, certificate import or parse failures give "9997", while
	 * HSM failures pass on the HSM's own return code.
	 */
	public HashMap<String, String> wap(byte[] data, byte[] cert) {
		HashMap<String, String> map = new HashMap<>();
		if (data == null || cert == null) {
			String errorCode = "9997";
			String errorMessage = "input data is null, zipData : " + data + " cert: " + cert;
			map.put("returnCode", "9997");
			map.put("errorMessage", errorMessage);
			return map;
		}
		String publicKey = null;
		try {
			// Converting the certificate to an HSM public key comes first, so a bad certificate
			// stops the method before any key is generated.
			publicKey = getPublicKeyFromCert(cert);
		} catch (Exception e) {
			String errorCode = "9997";
			String errorMessage = "import sm2 publickey from cert exception,cert:\n" + cert + "exception:\n" + e;
			map.put("returnCode", errorCode);
			map.put("errorMessage", errorMessage);
			return map;
		}
		String cert1 = null;
		// Same text-or-Base64 rule as the byte-array wapAndSign, needed because parseCert takes a
		// string.
		cert1 = new String(cert).matches("[\\p{Graph}\\p{Space}]+") ? new String(cert) : Base64.toBase64String(cert);
		HsmSM4APIs sm4Apis = new HsmSM4APIs();
		HsmSM2APIs sm2Apis = new HsmSM2APIs();
		String sm4encryptKey = null;
		String encryptedEkwSm4encryptKey = null;
		String encryptedData = null;
		String[] sm4keygeneratedata = sm2Apis.sm4KeyGenerate(publicKey, "0040");
		if (AbstractHsmCmd.isReturnCodeNormal(sm4keygeneratedata[0])) {
			sm4encryptKey = sm4keygeneratedata[1];
			encryptedEkwSm4encryptKey = sm4keygeneratedata[2];
			if (logger.isDebugEnabled()) {
				logger.debug("SM4 data encrypt key: [{}] \n SM4 data key encrypted by public key: [{}] ",
						sm4encryptKey, encryptedEkwSm4encryptKey);
			}
		} else {
			logger.error("generating SM4 random key fail, return code: [{}] ", sm4keygeneratedata[0]);
			String errorCode = sm4keygeneratedata[0];
			String errorMessage = "generating SM4 random key fail, return code: " + errorCode;
			map.put("returnCode", errorCode);
			map.put("errorMessage", errorMessage);
			return map;
		}
		// Output element [2] is hex ciphertext. A null there with a normal code is reported under
		// that code in the map.
		String[] enziperesult = sm4Apis.encipherECB(sm4encryptKey, data);
		if (AbstractHsmCmd.isReturnCodeNormal(enziperesult[0])) {
			encryptedData = enziperesult[2];
			if (encryptedData == null) {
				String errorCode = enziperesult[0];
				String errorMessage = "encipherECB failed using SM4 random key, return code " + errorCode;
				map.put("returnCode", errorCode);
				map.put("errorMessage", errorMessage);
				return map;
			}
			if (encryptedData.length() < 8192) {
				if (logger.isDebugEnabled()) {
					logger.debug(
							"input data length: [{}] nencrypted data length:  [{}] \n encrypted data content in hex: [{}] ",
							data.length, encryptedData.length(), encryptedData);
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug(
							"input data length: [{}] nencrypted data length:  [{}] \n encrypted data content in hex( only first 4k): [{}] ",
							data.length, encryptedData.length(), encryptedData.substring(0, 8192));
				}
			}
		} else {
			logger.error("encipherECB using random SM4 key failed, return code: [{}] ", enziperesult[0]);
			String errorCode = enziperesult[0];
			String errorMessage = "encipherECB using random SM4 key failed, return code " + errorCode;
			map.put("returnCode", errorCode);
			map.put("errorMessage", errorMessage);
			return map;
		}
		String certificateStr = cert1;
		IcbcAsn1 cert2 = null;
		try {
			// parseCert failures can show up either as an exception or as a null return, so both
			// are mapped to "9997".
			cert2 = IcbcAsn1.parseCert(certificateStr);
		} catch (Exception e) {
			String errorCode = "9997";
			String errorMessage = "parse certificate failed! cert:\n" + cert + "exception:\n" + e;
			map.put("returnCode", errorCode);
			map.put("errorMessage", errorMessage);
			return map;
		}
		if (cert2 == null) {
			logger.error("parse certificate failed!");
			String errorCode = "9997";
			String errorMessage = "parse certificate failed! certStr:\n" + certificateStr;
			map.put("returnCode", errorCode);
			map.put("errorMessage", errorMessage);
			return map;
		}
		// On success errorMessage is put as null, so callers should check returnCode rather than
		// whether the key is present.
		IcbcAsn1 a = IcbcAsn1.buildEnvelopedData(IcbcAsn1.getIssuerStruct(cert2),
				IcbcAsn1.getSerialNumberStruct(cert2), encryptedEkwSm4encryptKey, encryptedData);
		map.put("returnCode", "0000");
		map.put("envelopedDataHex", a.alldata);
		map.put("errorMessage", null);
		return map;
	}

	/**
	 * Opens an envelope made by wap. It returns a map with returnCode, errorMessage and, on
	 * success, clearDataHex (the hex plaintext). Empty or unparseable input gives "9997", and HSM
	 * failures pass on the HSM return code.
	 */
	public HashMap<String, String> unWap(byte[] envelopeData, String privKey) {
		HashMap<String, String> map = new HashMap<>();
		String smkey = null;
		String clearData = null;
		HsmSM4APIs sm4Apis = new HsmSM4APIs();
		HsmSM2APIs sm2Apis = new HsmSM2APIs();
		String sm4encryptKey = null;
		byte[] enData = null;
		enData = envelopeData;
		IcbcAsn1 a = null;
		// A null or zero-length array is rejected before parsing, so parseEnvelope only ever sees
		// non-empty input.
		if (enData != null && enData.length != 0) {
			try {
				a = IcbcAsn1.parseEnvelope(enData);
			} catch (Exception e) {
				String errorCode = "9997";
				String errorMessage = "parse envelope data fail!: " + envelopeData;
				logger.error(errorMessage);
				map.put("returnCode", errorCode);
				map.put("errorMessage", errorMessage);
				return map;
			}
			if (a == null) {
				String errorCode = "9997";
				String errorMessage = "parse envelope data fail!: " + envelopeData;
				logger.error(errorMessage);
				map.put("returnCode", errorCode);
				map.put("errorMessage", errorMessage);
				return map;
			}
		} else {
			String errorCode = "9997";
			String errorMessage = "input data is null";
			logger.error(errorMessage);
			map.put("returnCode", errorCode);
			map.put("errorMessage", errorMessage);
			return map;
		}
		String encryptedKey = IcbcAsn1.getEncryptedKey(a);
		String encryptData = IcbcAsn1.getEncryptedData(a);
		sm4encryptKey = null;
		// Unwraps the SM4 key with the caller's private key, using the same "0040" as generation.
		// Element [1] is the key then used for decipherECB.
		String[] smkeyImport = sm2Apis.sm4KeyImport(privKey, "0040",
				Hex.decode(encryptedKey));
		if (AbstractHsmCmd.isReturnCodeNormal(smkeyImport[0])) {
			sm4encryptKey = smkeyImport[1];
		} else {
			logger.error(
					"decrypting fail, return code: [{}] \n using SM2 data key: [{}] \n encrypted SM4 key content(ASN1): [{}] ",
					smkeyImport[0], privKey, encryptedKey);
			String errorCode = smkeyImport[0];
			String errorMessage = "sing privateKey to decrypted data fail, return code: " + smkeyImport[0];
			map.put("returnCode", errorCode);
			map.put("errorMessage", errorMessage);
			return map;
		}
		clearData = null;
		// Same result layout as encipherECB: [0] code, [2] hex output. A normal code with null
		// output is still an error.
		String[] decipherECBresult = sm4Apis.decipherECB(sm4encryptKey, Hex.decode(encryptData));
		if (AbstractHsmCmd.isReturnCodeNormal(decipherECBresult[0])) {
			clearData = decipherECBresult[2];
			if (clearData == null) {
				String errorCode = decipherECBresult[0];
				String errorMessage = "decipherECB using SM4 random key fail,return code: " + errorCode;
				map.put("returnCode", errorCode);
				map.put("errorMessage", errorMessage);
				return map;
			}
			if (clearData.length() < 8192) {
				if (logger.isDebugEnabled()) {
					logger.debug(
							"input data length: [{}] \n result(decrypted) data length: [{}] \n result(decrypted) data in hex: [{}] ",
							Hex.decode(encryptData).length, clearData.length(), clearData);
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug(
							"input data length: [{}] \n result(decrypted) data length: [{}] ",
							Hex.decode(encryptData).length, clearData.length());
				}
			}
		} else {
			logger.error(
					"decipherECB using SM4 random key fail,return code: [{}] \n using SM4 data key: [{}] ",
					decipherECBresult[0], sm4encryptKey);
			String errorCode = decipherECBresult[0];
			String errorMessage = "decipherECB using SM4 random key fail,return code: " + errorCode;
			map.put("returnCode", errorCode);
			map.put("errorMessage", errorMessage);
			return map;
		}
		// The plaintext is returned as hex, unlike verifyAndUnwap, which decodes it to bytes.
		map.put("returnCode", "0000");
		map.put("clearDataHex", clearData);
		map.put("errorMessage", null);
		return map;
	}

	/**
	 * Takes the public key hex from the certificate and splits its last 128 hex characters into X
	 * and Y. These are imported into the HSM with type "0", and the imported key value from
	 * element [1] is returned. For a 130-character key string, X is characters 2–65 and Y is
	 * 66–129. A string shorter than 128 characters throws StringIndexOutOfBoundsException.
	 */
	public static String getPublicKeyFromCert(String cert) throws Exception {
		String publickey = IcbcAsn1.getPublicKeyFromCert(cert);
		String ASN1LenType = "0";
		// the last 128 hex chars hold the X and Y coordinates, 64 each
		String xData = publickey.substring(publickey.length() - 64 - 64, publickey.length() - 64);
		String yData = publickey.substring(publickey.length() - 64, publickey.length());
		HsmSM2APIs sm2Apis = new HsmSM2APIs();
		String[] sm2PubKeyImportData = sm2Apis.sm2PubKeyImport(ASN1LenType, xData, yData);
		if (AbstractHsmCmd.isReturnCodeNormal(sm2PubKeyImportData[0])) {
			return sm2PubKeyImportData[1];
		} else {
			logger.error(
					"import public key fail,return code: [{}] \n extract public key info: [{}] \n public key data: X= [{}] Y= [{}] ",
					sm2PubKeyImportData[0], publickey, xData, yData);
			throw new Exception("SMKeyGenerate生成SM4随机密钥失败，返回码：" + sm2PubKeyImportData[0]);
		}
	}

	/**
	 * Applies the same text-or-Base64 rule as the other byte-array overloads before calling the
	 * string version.
	 */
	public static String getPublicKeyFromCert(byte[] cert) throws Exception {
		String cert1 = null;
		String certTemp = new String(cert);
		if (certTemp != null && certTemp.matches("[\\p{Graph}\\p{Space}]+")) {
			cert1 = certTemp;
		} else {
			cert1 = Base64.toBase64String(cert);
		}
		return getPublicKeyFromCert(cert1);
	}
}
