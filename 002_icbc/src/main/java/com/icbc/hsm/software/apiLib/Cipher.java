package com.icbc.hsm.software.apiLib;

import com.icbc.bcprov.org.bouncycastle.crypto.BlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.AESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESedeEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.hsm.json.bean.EncipherHashBean;
import com.icbc.hsm.json.bean.SealHashBean;
import com.icbc.hsm.software.apiLib.internal.KeyManager;
import com.icbc.hsm.software.basic.AsymmetricCipher;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.PBEkeyGenerate;
import com.icbc.hsm.software.basic.Rules;
import com.icbc.hsm.software.basic.SymmetricCipher;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsm.utils.encoders.UrlBase64;

import java.security.SecureRandom;

public class Cipher {

	private static final String apiName = "cipher";

	private String algorithm = null;
	private String chainMode = null;
	private String padMode = null;
	private byte[] iv = null;
	
	private Cipher(String algorithm, String chainMode, String padMode, byte[] iv) {
		this.algorithm = algorithm;
		this.chainMode = chainMode;
		this.padMode = padMode;
		if (iv != null) {
			this.iv = new byte[iv.length];
			System.arraycopy(iv, 0, this.iv, 0, iv.length);
		}
	}

	/**
	 * @param algorithm
	 *            Algorithm <br>
	 *            SM4/DES/DESede/AES/SM2/RSA/RSA-OAEP
	 * @return Cipher object
	 */
	public static Cipher getInstance(String algorithm) {
		if ("SM2".equalsIgnoreCase(algorithm) 
				||"RSA".equalsIgnoreCase(algorithm)
				||"RSA-OAEP".equalsIgnoreCase(algorithm)) {
			return new Cipher(algorithm, null, null, (byte[])null);
		} else {
			return getInstance(algorithm, "CBC", "PKCS5PADDING", null);
		}
	}

	/**
	 * @param algorithm
	 *            Symmetric algorithm <br>
	 *            SM4/DES/DESede/AES
	 * @param chainMode
	 *            chain mode
	 * @param padMode
	 *            padding mode
	 * @return Cipher object
	 */
	public static Cipher getInstance(String algorithm, String chainMode, String padMode) {
		return Cipher.getInstance(algorithm, chainMode, padMode, null);
	}

	/**
	 * @param algorithm
	 *            Symmetric algorithm <br>
	 *            SM4/DES/DESede/AES
	 * @param chainMode
	 *            chain mode
	 * @param padMode
	 *            padding mode
	 * @param iv
	 *            initial vector (may be null)
	 * @return Cipher object
	 */
	public static Cipher getInstance(String algorithm, String chainMode, String padMode, byte[] iv) {
		return new Cipher(algorithm, chainMode, padMode, iv);
	}

	/**
	 * @param key
	 *            Symmetric key
	 * @param data
	 *            Clear text data
	 * @return encrypted data
	 * @throws Exception Exception
	 */
	public byte[] encipher(HsmKeyParameter key, byte[] data) throws Exception {

		return cipher(key, data, true);
	}

	/**
	 * @param key
	 *            Symmetric key
	 * @param data
	 *            encrypted data
	 * @return Clear text data
	 * @throws Exception Exception
	 */
	public byte[] decipher(HsmKeyParameter key, byte[] data) throws Exception {

		return cipher(key, data, false);
	}

	private byte[] cipher(HsmKeyParameter key, byte[] data, boolean keyForEncryption) throws Exception {
		// Checking key type and algorithm
		if(!Rules.parmCheck(algorithm, key, apiName)) {
			throw new ParmErrorException("key type error!");
		}
		return SymmetricCipher.blockCipher(algorithm, chainMode, padMode, keyForEncryption, key, iv, data);
	}

	/**
	 * @param key
	 *            The key to protect the symmetric key (RSA or SM2 key)
	 * @param data
	 *            Clear text data
	 * @param wrapping
	 *            Key wrapping mode<br>
	 *            RSA default: PKCS1PADDING<br>
	 *            SM2 default: SM2
	 * @return The data encrypted with the key<br>
	 *         seal key for encrypted message<br>
	 *         Symmetric algorithm and encryption mode
	 * @throws Exception Exception
	 */
	public SealedPackage seal(HsmKeyParameter key, byte[] data, String wrapping) throws Exception {
		// Generate random key data (byte format)
		byte[] randKey = null;
		int keyLength = 0;
		if ("DES".equalsIgnoreCase(algorithm)) {
			keyLength = 8;
		}else if ("DESede".equalsIgnoreCase(algorithm)) {
			keyLength = 24;
		}else if ("AES".equalsIgnoreCase(algorithm)) {
			keyLength = 32;
		}else if ("SM4".equalsIgnoreCase(algorithm)) {
			keyLength = 16;
		}
		randKey = generateRandom(keyLength); 
		byte[] encryptedKey = null;
		// Wrap the random key with RSA
		if ("RSA".equalsIgnoreCase(key.getAlgorithm())) {
			if (wrapping == null) {
				wrapping = "PKCS1PADDING";
			}
			encryptedKey = AsymmetricCipher.encipher(wrapping, true, key, randKey);
		}
		// Wrap the random key with SM2
		if ("SM2".equalsIgnoreCase(key.getAlgorithm())) {
			if (wrapping == null) {
				wrapping = "SM2";
			}
			encryptedKey = AsymmetricCipher.encipher(wrapping, true, key, randKey);
		}
		// Create symmetric encryption key
		ClearKeyParameter symmetricKey = null;
		if(IcbcEnvironment.isICBCEnvironment()) {
			symmetricKey = TempKeyBuilder.LoadKey(algorithm, false, randKey);
		}else {
			symmetricKey = ClearKeyParameter.getInstance(algorithm, false, randKey);
		}
		// Encrypt your data
		byte[] encryptedData = SymmetricCipher.blockCipher(algorithm, chainMode, padMode, true, symmetricKey, iv, data);

		String cipherParameters = wrapping + ";" + algorithm + "/" + chainMode + "/" + padMode;
		
		return new SealedPackage(encryptedKey, encryptedData, cipherParameters);
	}

	/**
	 * @param key
	 *            Key to decrypt the random key (RSA or SM2 key)
	 * @param encryptedKey
	 *            encrypted key
	 * @param encryptedData
	 *            encrypted data
	 * @param wrapping
	 *            Key wrapping mode used when sealing
	 * @return Unsealed clear text data
	 * @throws Exception Exception
	 */
	public byte[] unseal(HsmKeyParameter key, byte[] encryptedKey, byte[] encryptedData, String wrapping) throws Exception {
		// Key decryption key
		ClearKeyParameter symmetricKey = null;
		byte[] keyData = null;
		keyData = AsymmetricCipher.encipher(wrapping, false, key, encryptedKey);
		// Create symmetric key
		if(IcbcEnvironment.isICBCEnvironment()) {
			symmetricKey = TempKeyBuilder.LoadKey(algorithm, false, keyData);
		}else {
			symmetricKey = ClearKeyParameter.getInstance(algorithm, false, keyData);
		}
		// decryption data
		return cipher(symmetricKey, encryptedData, false);
	}

	/**
	 * @param key
	 *            Symmetric key
	 * @param data
	 *            Clear text data
	 * @return String Base64(JsonString(structure object))
	 * @throws Exception Exception
	 */
	public String encipherHash(HsmKeyParameter key, byte[] data) throws Exception {
		byte[] iv = this.iv; // a random or received IV is not kept for later calls
		String jsonString = null;
		ClearKeyParameter symmetricKey = null;
		byte[] encData = null;
		byte[] encDataHash = null;
		byte[] checkValue = null;
		Hash hash = null;
		byte[] mac = null;
		// Parameter checking
		EncipherHashBean encipherHashBean_Hash = new EncipherHashBean();
		EncipherHashBean encipherHashBean_Result = new EncipherHashBean(null);
		encipherHashBean_Hash.setVer("E0");
		encipherHashBean_Result.setVer("E0");
		if (!Rules.parmCheck(algorithm, key, apiName)) {
			throw new ParmErrorException("encipherHash:key&algorithm&apiName inconformity!");
		}
		if(data==null || data.length<=0) {
			throw new ParmErrorException("encipherHash:encipher data is empty！");
		}
		jsonString = null;
		BlockCipher engine = null;
		if ("SM4".equalsIgnoreCase(algorithm)) {// chiper_alg
			engine = new SM4Engine();
		} else if ("DES".equalsIgnoreCase(algorithm)) {
			engine = new DESEngine();
		} else if ("DESede".equalsIgnoreCase(algorithm)) {
			engine = new DESedeEngine();
		} else if ("AES".equalsIgnoreCase(algorithm)) {
			engine = new AESEngine();
		} else {
			throw new ParmErrorException("encipherHash:symmetrical key Algorithm Name error:" + algorithm);
		}
		// set mode
		encipherHashBean_Hash.setEncAlg(algorithm + "/" + chainMode + "/" + padMode);
		encipherHashBean_Result.setEncAlg(algorithm + "/" + chainMode + "/" + padMode);
		// set Initial vector:IV
		if (iv == null) {
			int blockSize = engine.getBlockSize();
			iv = new byte[blockSize];
			iv = generateRandom(blockSize);
		}
		encipherHashBean_Hash.setIv(UrlBase64.toBase64String(iv));
		encipherHashBean_Result.setIv(UrlBase64.toBase64String(iv));
		
		try {// encipher Data and Base64 to String
			encData = SymmetricCipher.blockCipher(algorithm, chainMode, padMode, true, key, iv, data);
		} catch (Exception e) {
			throw new ParmErrorException("encipherHash:encipher fail!" + e.getMessage());
		}
		encipherHashBean_Result.setEncData(UrlBase64.toBase64String(encData));

		// Key Identifiers
		checkValue = SymmetricCipher.getCheckValue(algorithm, key);
		encipherHashBean_Hash.setKid(UrlBase64.toBase64String(checkValue));
		encipherHashBean_Result.setKid(UrlBase64.toBase64String(checkValue));

		// set encDataHash (bean to Base64）+ mac
		hash = Hash.getInstance("SM3");
		try {
			encDataHash = hash.GenerateHash(data);
		} catch (Exception e) {
			throw new ParmErrorException("encipherHash:first Hash fail!" + e.getMessage());
		}

		encipherHashBean_Hash.setEncData(UrlBase64.toBase64String(encDataHash));
		jsonString = encipherHashBean_Hash.mapToString();
		try {
			mac = hash.GenerateHash(jsonString.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new ParmErrorException("encipherHash:second Hash fail!" + e.getMessage());
		}
		encipherHashBean_Result.setMac(UrlBase64.toBase64String(mac));
		jsonString = encipherHashBean_Result.mapToString();
		return UrlBase64.toBase64String(jsonString.getBytes("UTF-8"));
	}

	/**
	 * @param key
	 *            Symmetric key
	 * @param data
	 *            String Base64(JsonString(EncipherHashBean))
	 * @return Unsealed clear text data
	 * @throws Exception Exception
	 */
	public byte[] decipherHash(HsmKeyParameter key, String data) throws Exception {
		byte[] iv = this.iv; // a random or received IV is not kept for later calls
		String mac = null;
		String mac_Checking = null;
		ClearKeyParameter symmetricKey = null;
		byte[] decData = null;
		byte[] dataBytes = null;
		byte[] hashBytes = null;
		byte[] iniVec_Decode = null;
		String jsonString = null;
		Hash hash = null;
		EncipherHashBean encipherHashBean = new EncipherHashBean(null);
		// Parameter checking
		if (!Rules.parmCheck(algorithm, key, apiName)) {
			throw new ParmErrorException("decipherHash:key&algorithm&apiName inconformity!");
		}
		if(data==null || data.length()<=0) {
			throw new ParmErrorException("decipherHash:encipher data is empty！");
		}
		try {// data from Base64String to JsonString
			jsonString = new String(UrlBase64.decode(data));
		} catch (Exception e) {
			throw new ParmErrorException("decipherHash:data from Base64String to JsonString fail!" + e.getMessage());
		}
		
		try {// from Json String to Map
			encipherHashBean.stringToMap(jsonString);
		} catch (Exception e) {
			throw new ParmErrorException("decipherHash:stringToMap fail!" + e.getMessage());
		}
		mac = encipherHashBean.getMac();

		try {// decData
			dataBytes = UrlBase64.decode(encipherHashBean.getEncData());
			iniVec_Decode = UrlBase64.decode(encipherHashBean.getIv());
			iv = iniVec_Decode;
			decData = SymmetricCipher.blockCipher(algorithm, chainMode, padMode, false, key, iniVec_Decode, dataBytes);
		} catch (Exception e) {
			throw new ParmErrorException("decipherHash:decipher fail!" + e.getMessage());
		}
		hash = Hash.getInstance("SM3");
		try {// first SM3
			hashBytes = hash.GenerateHash(decData);
		} catch (Exception e) {
			throw new ParmErrorException("decipherHash:first Hash fail!" + e.getMessage());
		}
		try {// Modify map and second SM3
			encipherHashBean.removeKey("mac");
			encipherHashBean.setEncData(UrlBase64.toBase64String(hashBytes));

		} catch (Exception e) {
			throw new ParmErrorException("decipherHash:modify hash data fail!" + e.getMessage());
		}
		jsonString = encipherHashBean.mapToString();

		try {// second SM3
			hashBytes = hash.GenerateHash(jsonString.getBytes("UTF-8"));
			mac_Checking = UrlBase64.toBase64String(hashBytes);
		} catch (Exception e) {
			throw new ParmErrorException("decipherHash:second Hash fail! maybe the hashData is error" + e.getMessage());
		}
		// mac checking
		if (!mac.equalsIgnoreCase(mac_Checking)) {// verify fail
			throw new ParmErrorException("decipherHash:hash verify fail！");
		}
		return decData;
	}

	/**
	 * @param kid
	 *            Key Identifiers
	 * @param data
	 *            Clear text data
	 * @return String Base64（ JsonString(Map(String,byte[])) )
	 * @throws Exception Exception
	 */
	public String sealHash(String kid, byte[] data) throws Exception {
		byte[] iv = this.iv; // a random or received IV is not kept for later calls
		byte[] encData = null;
		byte[] encDataHash = null;
		Hash hash = null;
		SealHashBean sealedHashBean_Hash = new SealHashBean();
		SealHashBean sealedHashBean_Result = new SealHashBean(null);
		String jsonString = null;
		// Handling Symmetric Keys
		if (kid == null || kid.length()<=0 || data == null || data.length<=0) {
			throw new ParmErrorException("sealHash:key is empty !");
		}
		String algorithm_Key = this.algorithm;
		if (algorithm_Key.equals("SM4") || algorithm_Key.equals("DESede") || algorithm_Key.equals("DES") || algorithm_Key.equals("AES")) {
		}else {
			throw new ParmErrorException("sealHash:algorithm is error!");
		}
		KeyManager keyManager = KeyManager.getInstance(algorithm_Key);
		String cek = null;
		String keyHolderId = null;
		try {// Get a Symmetric Key object
			String[] generateEnvelope = keyManager.generateEnvelope(kid);
			keyHolderId = generateEnvelope[0];
			cek = generateEnvelope[1];
		} catch (Exception e) {
			throw new ParmErrorException("sealHash:generateEnvelope to get random symmetric key fail!" + e.getMessage());
		}
		HsmKeyParameter contentKey = null;
		try {// KeyHolder to SymmetricKeyParameter
			contentKey = KeyManager.restoreKeyHolder(keyHolderId).getHsmKeyParameter();
		} catch (Exception e) {
			throw new ParmErrorException("sealHash:Get symmetric key object fail!" + e.getMessage());
		}

		// Select the block cipher engine
		BlockCipher engine= null;
		sealedHashBean_Hash.setVer("E0");
		sealedHashBean_Result.setVer("E0");
		if ("SM4".equalsIgnoreCase(algorithm)) {// chiper_alg
			engine = new SM4Engine();
		} else if ("DES".equalsIgnoreCase(algorithm)) {
			engine = new DESEngine();
		} else if ("DESede".equalsIgnoreCase(algorithm)) {
			engine = new DESedeEngine();
		} else if ("AES".equalsIgnoreCase(algorithm)) {
			engine = new AESEngine();
		}
		sealedHashBean_Hash.setEncAlg(algorithm + "/" + chainMode + "/" + padMode);
		sealedHashBean_Result.setEncAlg(algorithm + "/" + chainMode + "/" + padMode);
		// set Initial vector:IV
		if (iv == null) {
			int blockSize = engine.getBlockSize();
			iv = new byte[blockSize];
			iv = generateRandom(blockSize);
		}
		sealedHashBean_Hash.setIv(UrlBase64.toBase64String(iv));
		sealedHashBean_Result.setIv(UrlBase64.toBase64String(iv));
		try {// encipher data
			encData = SymmetricCipher.blockCipher(algorithm, chainMode, padMode, true, contentKey, iv, data);
		} catch (Exception e) {
			throw new ParmErrorException("sealHash:encipher fail!" + e.getMessage());
		}
		sealedHashBean_Result.setEncData(UrlBase64.toBase64String(encData));
		// cekEnc
		sealedHashBean_Hash.setCEK(cek);
		sealedHashBean_Result.setCEK(cek);

		// encData SM3
		hash = Hash.getInstance("SM3");
		try {
			encDataHash = hash.GenerateHash(data);
		} catch (Exception e) {
			throw new ParmErrorException("sealHash:first Hash fail!" + e.getMessage());
		}
		sealedHashBean_Hash.setEncData(UrlBase64.toBase64String(encDataHash));
		
		jsonString = sealedHashBean_Hash.mapToString();
		try {
			encDataHash = hash.GenerateHash(jsonString.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new ParmErrorException("sealHash:second Hash fail!" + e.getMessage());
		}
		sealedHashBean_Result.setMac(UrlBase64.toBase64String(encDataHash));
		jsonString = sealedHashBean_Result.mapToString();
		return UrlBase64.toBase64String(jsonString.getBytes("UTF-8"));
	}

	/**
	 * @param keyEnc
	 *            Key encryption keys (SM2 private key or RSA private key(for
	 *            encryption))
	 * @param data
	 *            String Base64(JsonString(Map(String,byte[])))
	 * @return Clear text data
	 * @throws Exception Exception
	 */
	public byte[] unSealHash(HsmKeyParameter keyEnc, String data) throws Exception {
		byte[] iv = this.iv; // a random or received IV is not kept for later calls
		String mac = null;
		String cek = null;
		String encData = null;
		byte[] ivBytes = null;
		byte[] encDataBytes = null;
		byte[] decData_Hash = null;
		byte[] decData = null;
		String jsonString = null;
		String strings = null;
		Hash hash = null;
		SealHashBean sealedHashBean = new SealHashBean(null);

		// Parameter checking
		if (data == null || data.length()<=0) {
			return decData;
		}
		try {// data from UrlBase64String to JsonString
			jsonString = new String(UrlBase64.decode(data));
		} catch (Exception e) {
			throw new ParmErrorException("unSealHash:data from UrlBase64String to JsonString fail!" + e.getMessage());
		}
		try {
			sealedHashBean.stringToMap(jsonString);
		} catch (Exception e) {
			throw new ParmErrorException("unSealHash:stringToMap fail!");
		}
		mac = sealedHashBean.getMac();
		cek = sealedHashBean.getCEK();
		encData = sealedHashBean.getEncData();
		if((cek == null || cek.length()<=0) || (encData == null || encData.length()<=0)) {
			throw new ParmErrorException("unSealHash:from SealHashBean map to get data is empty!");
		}
		// Parameter checking
		String algorithm_Key = this.algorithm;
		if (algorithm_Key.equals("SM4") || algorithm_Key.equals("DESede") || algorithm_Key.equals("DES") || algorithm_Key.equals("AES")) {
		}else {
			throw new ParmErrorException("unSealHash:algorithm is error!");
		}
		KeyManager keyManager = KeyManager.getInstance(algorithm_Key);
		HsmKeyParameter symmetricKeyParameter = null;
		try {// decryptEnvelope get symmetricKeyParameter
			symmetricKeyParameter = keyManager.decryptEnvelope(keyEnc, cek);
		} catch (Exception e) {
			throw new ParmErrorException("unSealHash:decryptEnvelope to get random symmetric key fail!" + e.getMessage());
		}
		try {// decrypt
			ivBytes = UrlBase64.decode(sealedHashBean.getIv());
			iv = ivBytes;
			encDataBytes = UrlBase64.decode(encData);
			decData = SymmetricCipher.blockCipher(algorithm, chainMode, padMode, false, symmetricKeyParameter, iv, encDataBytes);
		} catch (Exception e) {
			throw new ParmErrorException("unSealHash:decipher business ciphertext fail!" + e.getMessage());
		}

		hash = Hash.getInstance("SM3");
		try {// first SM3
			decData_Hash = hash.GenerateHash(decData);
		} catch (Exception e) {
			throw new ParmErrorException("unSealHash:first Hash fail!" + e.getMessage());
		}
		try {// Modify map and second SM3
			sealedHashBean.removeKey("mac");
			sealedHashBean.setEncData(UrlBase64.toBase64String(decData_Hash));

		} catch (Exception e) {
			throw new ParmErrorException("unSealHash:modify hash data fail!" + e.getMessage());
		}
		jsonString = sealedHashBean.mapToString();
		try {// second SM3
			decData_Hash = hash.GenerateHash(jsonString.getBytes("UTF-8"));
			strings = UrlBase64.toBase64String(decData_Hash);
		} catch (Exception e) {
			throw new ParmErrorException("unSealHash:second Hash fail! maybe the hashData is error" + e.getMessage());
		}
		if (!mac.equalsIgnoreCase(strings)) {// verify fail
			throw new ParmErrorException("unSealHash:hash verify fail！");
		}
		return decData;
	}

	// Derives random bytes of the given length via PBKDF2/SM3 from random salt and info
	private byte[] generateRandom(int iv_Len) throws Exception {
		SecureRandom random = new SecureRandom();
		int saltLen = 20;
		int infoLen = 32;
		byte[] salt = new byte[saltLen];
		random.nextBytes(salt);
		byte[] info = new byte[infoLen];
		random.nextBytes(info);
		byte[] hkdfKey = PBEkeyGenerate.generatePBEKey("PBKDF2", "SM3", null, iv_Len, salt, info, 16);
		return hkdfKey;
	}

	public String getParameter() {
		StringBuffer result = new StringBuffer();
		result.append("algorithm: ").append(this.algorithm).append("; ");
		result.append("chainMode: ").append(this.chainMode).append("; ");
		result.append("padMode: ").append(this.padMode).append("; ");
		result.append("iv: ").append((this.iv == null) ? "null" : Hex.toHexString(this.iv));
		return result.toString();
	}
	
	public byte[] getIV() {
		return iv;
	}
	
	public void setIV(byte[] iv) {
		this.iv = iv;
	}

	// Result of seal: wrapped key, encrypted data and cipher parameters
	public class SealedPackage {
		private byte[] encryptedKey = null;
		private byte[] encryptedData = null;
		private String cipherParameters = null;

		/**
		 * @param encryptedKey
		 * @param encryptedData
		 * @param cipherParameters
		 */
		SealedPackage(byte[] encryptedKey, byte[] encryptedData, String cipherParameters) {
			this.encryptedKey = encryptedKey;
			this.encryptedData = encryptedData;
			this.cipherParameters = cipherParameters;
		}

		/**
		 * @return encrypted symmetric key
		 */
		public byte[] getEncryptedKey() {
			return encryptedKey;
		}

		/**
		 * @return Ciphertext data (encrypted with symmetric key)
		 */
		public byte[] getEncryptedData() {
			return encryptedData;
		}

		/**
		 * @return the cipherParameters
		 */
		public String getCipherParameters() {
			return cipherParameters;
		}

	}


}
