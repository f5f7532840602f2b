/*
 * Generates random symmetric keys (DES, DESede, AES or SM4, fixed per instance by algorithmType),
 * wraps them under an RSA or SM2 key or a symmetric key, and unwraps imported key ciphertexts back
 * into key objects. Every key-producing path builds its result the same way: TempKeyBuilder when
 * IcbcEnvironment reports the ICBC environment, ClearKeyParameter otherwise. KeyHolder pairs the
 * usable key with its wrapped hex form. backupKeyHolder and restoreKeyHolder turn a KeyHolder into
 * a masked, SM3-checked string and back. generateEnvelope and decryptEnvelope carry the wrapped
 * key inside a URL-safe Base64 JSON envelope. Check values encrypt a zero block under the key.
 */
package com.icbc.hsm.software.apiLib.internal;

import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.json.bean.GenerateEnvelopeBean;
import com.icbc.hsm.software.apiLib.Cipher;
import com.icbc.hsm.software.basic.AsymmetricCipher;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.MessageDigest;
import com.icbc.hsm.software.basic.PBEkeyGenerate;
import com.icbc.hsm.software.basic.SymmetricCipher;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcSymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;
import com.icbc.hsm.software.security.KeyLoader;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsm.utils.encoders.UrlBase64;

import java.security.SecureRandom;

public class KeyManager {
	public static final String API_NAME = "keyExchange";
	/**
	 * Symmetric algorithm name for keys this instance generates, imports and checks. Most methods
	 * compare it ignoring case, but generateEnvelope matches it case-sensitively.
	 */
	private String algorithmType = null;
	/**
	 * RSA padding name handed to AsymmetricCipher, set through setParm; while null, PKCS1PADDING
	 * is used, and SM2 wrapping ignores it.
	 */
	private String wrapMode = null;

	private KeyManager(String algo) {
		algorithmType = algo;
	}

	public static KeyManager getInstance(String algo) {
		return new KeyManager(algo);
	}
	
	public void setParm(String mode) {
		wrapMode = mode;
	}

	/**
	 * Allowed key lengths in bytes: DES 8, DESede 16 or 24, AES 16, 24 or 32, SM4 16. Any
	 * algorithm name outside these four accepts every size.
	 */
	private boolean checkKeySize(int keySize) {
		if (("DES".equalsIgnoreCase(algorithmType) && (keySize != 8))
				|| ("DESede".equalsIgnoreCase(algorithmType) && (keySize != 16 && keySize != 24))
				|| ("AES".equalsIgnoreCase(algorithmType) && (keySize != 16 && keySize != 24 && keySize != 32))
				|| ("SM4".equalsIgnoreCase(algorithmType) && (keySize != 16))) {
			return false;
		}
		return true;
	}

	/**
	 * isEncrypt true wraps keyPlainText and false unwraps it, with the cipher chosen from the
	 * key's algorithm; a key that is neither RSA nor SM2 returns null.
	 */
	private byte[] AsymmetricWrap(HsmKeyParameter kp, byte[] keyPlainText, boolean isEncrypt) throws Exception {
		byte[] result = null;
		if ("RSA".equalsIgnoreCase(kp.getAlgorithm())) {
			if(wrapMode == null) {
				result = AsymmetricCipher.encipher("PKCS1PADDING", isEncrypt, kp, keyPlainText);
			}else {
				result = AsymmetricCipher.encipher(wrapMode, isEncrypt, kp, keyPlainText);
			}
		}
		if ("SM2".equalsIgnoreCase(kp.getAlgorithm())) 
			result = AsymmetricCipher.encipher("SM2", isEncrypt, kp, keyPlainText);
		return result;
	}

	/**
	 * 密钥交换（随机密钥获取、导出）
	 * 
	 * @param keyEncryptKey
	 *            ：密钥加密密钥
	 * @param keySize
	 *            ：密钥长度
	 * @return KeyHolder：返回交换得到的密钥
	 */
	public KeyHolder exchangeKey(IcbcAsymmetricKeyParameter keyEncryptKey, int keySize) throws Exception {
		if (!this.checkKeySize(keySize)) {
			throw new ParmErrorException("key size parm error! size: " + keySize);
		}
		// The plain key bytes stay inside the returned key object; only the wrapped form is
		// exported as hex.
		byte[] keyPlainText = generateRandom(keySize);
		byte[] keyCipherText = null;

		keyCipherText = AsymmetricWrap(keyEncryptKey, keyPlainText, true);

		HsmKeyParameter k = null;
		if (IcbcEnvironment.isICBCEnvironment()) {
			k = TempKeyBuilder.LoadKey(algorithmType, false, keyPlainText);
		} else {
			k = ClearKeyParameter.getInstance(algorithmType, false, keyPlainText);
		}
		// The wrapped key is exported as uppercase hex, the form importKey decodes.
		return new KeyHolder(k, Hex.toHexString(keyCipherText).toUpperCase());
	}

	public String exchangeKey(ClearKeyParameter wrapKey, IcbcSymmetricKeyParameter key1,String journal) throws Exception {
		return null;
	}

	public String generateRandom() {
		return null;
	}

	/**
	 * 密钥交换（随机密钥获取、导出）
	 * 
	 * @param keyEncryptKey
	 *            ：密钥加密密钥
	 * @param keySize
	 *            ：密钥长度
	 * @return KeyHolder：返回交换得到的密钥
	 */
	public KeyHolder exchangeKey(ClearKeyParameter keyEncryptKey, int keySize) throws Exception {
		if (!this.checkKeySize(keySize)) {
			throw new ParmErrorException("key size parm error! size: " + keySize);
		}
		byte[] keyPlainText = generateRandom(keySize);
		byte[] keyCipherText = null;

		keyCipherText = AsymmetricWrap(keyEncryptKey, keyPlainText, true);

		HsmKeyParameter k = null;
		if (IcbcEnvironment.isICBCEnvironment()) {
			k = TempKeyBuilder.LoadKey(algorithmType, false, keyPlainText);
		} else {
			k = ClearKeyParameter.getInstance(algorithmType, false, keyPlainText);
		}
		return new KeyHolder(k, Hex.toHexString(keyCipherText).toUpperCase());
	}

	/**
	 * 密钥交换（随机密钥获取、导出）
	 * 
	 * @param keyEncryptKey
	 *            ：密钥加密密钥
	 * @param keySize
	 *            ：密钥长度
	 * @return KeyHolder：返回交换得到的密钥
	 */
	public KeyHolder exchangeKey(IcbcSymmetricKeyParameter keyEncryptKey, int keySize) throws Exception {
		if (!this.checkKeySize(keySize)) {
			throw new ParmErrorException("key size parm error! size: " + keySize);
		}
		byte[] keyPlainText = generateRandom(keySize);
		byte[] keyCipherText = null;

		// ECB with no padding adds no bytes, so the wrapped key is as long as the plain key; a
		// 16-byte key becomes 32 hex characters.
		keyCipherText = SymmetricCipher.blockCipher(keyEncryptKey.getAlgorithm(), "ECB", "NOPADDING", true, keyEncryptKey, null,
				keyPlainText);

		HsmKeyParameter k = null;
		if (IcbcEnvironment.isICBCEnvironment()) {
			k = TempKeyBuilder.LoadKey(algorithmType, false, keyPlainText);
		} else {
			k = ClearKeyParameter.getInstance(algorithmType, false, keyPlainText);
		}

		return new KeyHolder(k, Hex.toHexString(keyCipherText).toUpperCase());
	}

	/**
	 * 密钥导入
	 * 
	 * @param keyDecryptKey
	 *            ：密钥解密密钥
	 * @param keyCipherText
	 *            ：导入的密钥密文
	 * @return HsmKeyParameter：返回得到的密钥
	 */
	public HsmKeyParameter importKey(IcbcAsymmetricKeyParameter keyDecryptKey, String keyCipherText) throws Exception {

		// Reverses the asymmetric exchangeKey: decodes the hex ciphertext and unwraps it with
		// isEncrypt false.
		byte[] kct = Hex.decode(keyCipherText);
		byte[] keyPlainText = null;

		keyPlainText = AsymmetricWrap(keyDecryptKey, kct, false);

		HsmKeyParameter k = null;
		if (IcbcEnvironment.isICBCEnvironment()) {
			k = TempKeyBuilder.LoadKey(algorithmType, false, keyPlainText);
		} else {
			k = ClearKeyParameter.getInstance(algorithmType, false, keyPlainText);
		}

		return k;
	}

	/**
	 * 密钥导入
	 * 
	 * @param keyDecryptKey
	 *            ：密钥解密密钥
	 * @param keyCipherText
	 *            ：导入的密钥密文
	 * @return HsmKeyParameter：返回得到的密钥
	 */
	public HsmKeyParameter importKey(IcbcSymmetricKeyParameter keyDecryptKey, String keyCipherText) throws Exception {

		byte[] kct = Hex.decode(keyCipherText);
		// Same ECB/NOPADDING setting as the symmetric exchangeKey, run in the decrypt direction,
		// so the recovered key has the ciphertext's length.
		byte[] keyPlainText = SymmetricCipher.blockCipher(keyDecryptKey.getAlgorithm(), "ECB", "NOPADDING", false, keyDecryptKey, null,
				kct);

		HsmKeyParameter k = null;
		if (IcbcEnvironment.isICBCEnvironment()) {
			k = TempKeyBuilder.LoadKey(algorithmType, false, keyPlainText);
		} else {
			k = ClearKeyParameter.getInstance(algorithmType, false, keyPlainText);
		}
		return k;
	}

	/**
	 * Draws a 20-byte salt and a 32-byte password from SecureRandom and derives exactly length
	 * bytes from them with PBKDF2 over SM3.
	 */
	private byte[] generateRandom(int length) throws Exception {

		byte[] salt = new byte[20];
		SecureRandom random = new SecureRandom();

		random.nextBytes(salt);
		byte[] pwd = new byte[32];
		random.nextBytes(pwd);
		return PBEkeyGenerate.generatePBEKey("PBKDF2", "SM3", null, length, salt, pwd, 16);
	}

	/**
	 * Decodes keyCipher from hex and loads those bytes directly as a key of algorithmType, then
	 * encrypts one all-zero block under it in ECB mode. The result is uppercase hex, e.g. 16 hex
	 * characters for DES.
	 */
	public String getCheckValue(String keyCipher) throws Exception {
		ClearKeyParameter tk = null;
		if (IcbcEnvironment.isICBCEnvironment()) {
			tk = TempKeyBuilder.LoadKey(algorithmType, false, Hex.decode(keyCipher));
		} else {
			tk = ClearKeyParameter.getInstance(algorithmType, false, Hex.decode(keyCipher));
		}

		byte[] input = null;
		byte[] result = null;
		Cipher cipher = Cipher.getInstance(algorithmType, "ECB", "NOPADDING");

		// Zero-block size follows the cipher block: 8 bytes for DES and DESede, 16 for AES and
		// SM4; any other algorithm leaves input null.
		if ("DES".equalsIgnoreCase(algorithmType)) {
			input = new byte[8];
		} else if ("DESede".equalsIgnoreCase(algorithmType)) {
			input = new byte[8];
		} else if ("AES".equalsIgnoreCase(algorithmType)) {
			input = new byte[16];
		} else if ("SM4".equalsIgnoreCase(algorithmType)) {
			input = new byte[16];
		}

		result = cipher.encipher(tk, input);
		return Hex.toHexString(result).toUpperCase();
	}

	/**
	 * Takes the algorithm from the key itself rather than from this instance's algorithmType.
	 */
	public static String getCheckValue(ClearKeyParameter tk) throws Exception {
		String alg = tk.getAlgorithm();

		byte[] input = null;
		byte[] result = null;
		Cipher cipher = Cipher.getInstance(alg, "ECB", "NOPADDING");

		if ("DES".equalsIgnoreCase(alg)) {
			input = new byte[8];
		} else if ("DESede".equalsIgnoreCase(alg)) {
			input = new byte[8];
		} else if ("AES".equalsIgnoreCase(alg)) {
			input = new byte[16];
		} else if ("SM4".equalsIgnoreCase(alg)) {
			input = new byte[16];
		}

		result = cipher.encipher(tk, input);
		return Hex.toHexString(result).toUpperCase();
	}

	/**
	 * Encrypts through SymmetricCipher; any exception is swallowed and null is returned instead.
	 */
	public static String getCheckValue(IcbcSymmetricKeyParameter tk) {
		byte[] input = null;
		byte[] result = null;

		if ("DES".equalsIgnoreCase(tk.getAlgorithm())) {
			input = new byte[8];
		} else if ("DESede".equalsIgnoreCase(tk.getAlgorithm())) {
			input = new byte[8];
		} else if ("AES".equalsIgnoreCase(tk.getAlgorithm())) {
			input = new byte[16];
		} else if ("SM4".equalsIgnoreCase(tk.getAlgorithm())) {
			input = new byte[16];
		}

		try {
			result = SymmetricCipher.blockCipher(tk.getAlgorithm(), "ECB", "NOPADDING", true, tk, null, input);
		} catch (Exception e) {
			return null;
		}

		return Hex.toHexString(result).toUpperCase();
	}

	/**
	 * Parses the "algorithm;maskedKeyHex;sm3Hex;exportedKey" string built by backupKeyHolder.
	 * Returns null on empty input, a field count other than 4, a digest mismatch or a failed key
	 * load.
	 */
	public static KeyHolder restoreKeyHolder(String params) {
		if (params == null || params.length() == 0) {
			return null;
		}
		String[] paramList = params.split(";");
		if (paramList.length != 4)
			return null;
		byte[] rawKey = Hex.decode(paramList[1]);
		byte[] uniqueId = IcbcEnvironment.getUniqueId();
		// XOR touches only the shorter of the two lengths, leaving key bytes beyond the unique id
		// unchanged. Because XOR with the same mask undoes itself, this restores the bytes
		// backupKeyHolder masked.
		int length = rawKey.length > uniqueId.length ? uniqueId.length : rawKey.length;
		for (int i = 0; i < length; i++) {
			rawKey[i] = (byte) ((rawKey[i] ^ uniqueId[i]) & 0xFF);
		}

		try {
			// backupKeyHolder hashed the key before masking it, so the digest is checked on the
			// unmasked bytes, ignoring hex case.
			byte[] sm3dig = MessageDigest.digest("SM3", rawKey);
			if (!paramList[2].equalsIgnoreCase(Hex.toHexString(sm3dig)))
				return null;
		} catch (Exception e2) {
			return null;
		}

		HsmKeyParameter sk = null;
		if (IcbcEnvironment.isICBCEnvironment()) {
			try {
				sk = TempKeyBuilder.LoadKey(paramList[0], false, rawKey);
			} catch (Exception e1) {
				return null;
			}
		} else {
			sk = ClearKeyParameter.getInstance(paramList[0], false, rawKey);
		}

		KeyManager km = KeyManager.getInstance(paramList[0]);
		// KeyHolder is an inner class and needs an enclosing instance, so a KeyManager for the
		// stored algorithm is built first.
		KeyHolder kh = km.new KeyHolder((ClearKeyParameter) sk, paramList[3]);
		return kh;
	}
	
	/**
	 * Accepts either an SM2 public key as hex or a JSON key description. It generates a session
	 * key of algorithmType wrapped under that key and returns the backup string in [0] and the
	 * envelope in [1].
	 */
	public String[] generateEnvelope(String keyParameter) throws Exception{
		
		String fileCache = null;
		String geStr = null;
		HsmKeyParameter kp = null;
		KeyHolder kh = null;
		GenerateEnvelopeBean jsonMapString = new GenerateEnvelopeBean();
		String[] retString = new String[2];
		int keySize = 0;
		if(keyParameter != null && keyParameter.length() > 0) {
		// A hex key must begin with 04 and be exactly 130 hex characters, i.e. 65 bytes; the key
		// string itself becomes the envelope's kid.
		if(GF.verifyHex(keyParameter) && keyParameter.substring(0, 2).equals("04")) {
			if(keyParameter.length() != 130) {
				throw new ParmErrorException("generateEnvelope:PublicKey plaintext is error !");
			}
			String algTemp = "SM2";
			jsonMapString.setKid(keyParameter);
			try{
				kp = KeyLoader.loadPublicKey(keyParameter, algTemp);
			}catch(Exception e) {
				throw new ParmErrorException("generateEnvelope:PublicKey plaintext Build key object is fail!" + e.getMessage());
			}
		}else if(keyParameter.substring(0, 1).equals("{")) {
			try{
				kp = KeyLoader.loadOneKey(keyParameter, null);
			}catch(Exception e) {
				throw new ParmErrorException("generateEnvelope:Json PublicKey Build key object is fail!" + e.getMessage());
			}
			jsonMapString.setKid("04XY");
		}else {
			throw new ParmErrorException("generateEnvelope:PublicKey is error !" + keyParameter);
		}
		
		// Always uses the largest size allowed for each algorithm: SM4 16, DES 8, DESede 24, AES
		// 32 bytes.
		if(algorithmType.equals("SM4")) {
			keySize = 16;
		}else if(algorithmType.equals("DES")){
			keySize = 8;
		}else if(algorithmType.equals("DESede")) {
			keySize = 24;
		}else if(algorithmType.equals("AES")) {
			keySize = 32;
		} else{
			throw new ParmErrorException("generateEnvelope:Symmetric key algorithmType is error !" + algorithmType);
		}
		
		try {
			// Picks the exchangeKey overload by the loaded key's runtime type; any other type ends
			// in ParmErrorException.
			if(kp instanceof IcbcAsymmetricKeyParameter) {
				kh = this.exchangeKey((IcbcAsymmetricKeyParameter)kp,keySize);
			}else if(kp instanceof ClearKeyParameter){
				kh = this.exchangeKey((ClearKeyParameter)kp,keySize);
			}else {
				throw new Exception("generateEnvelope:Publickey type error!");
			}
		}catch(Exception ee) {
			throw new ParmErrorException("generateEnvelope:GenerateEnvelope fail!" + ee.getMessage());
		}
		try {
		fileCache = kh.backupKeyHolder();
		geStr = kh.getWappedExportedKey();
		}catch(Exception e) {
			throw new ParmErrorException("generateEnvelope:From KeyHolder object to get key fail!" + e.getMessage());
		}
		retString[0] = fileCache;
		// The uppercase hex ciphertext is turned back into bytes and URL-safe Base64 encoded as
		// encKey. The whole bean is serialized, taken as UTF-8 and Base64 encoded again.
		String wrapKey = UrlBase64.toBase64String(Hex.decode(geStr));
		jsonMapString.setVer("K0");
		jsonMapString.setKwAlg("SM2/ANS1");
		jsonMapString.setEncKey(wrapKey);
		retString[1] = UrlBase64.toBase64String(jsonMapString.mapToString().getBytes("UTF-8"));
		
		}else{
			throw new ParmErrorException("generateEnvelope:key is empty !");
		}
		
		return retString;
	}

	/**
	 * Undoes generateEnvelope: URL-safe Base64 to JSON text, then the encKey field to raw
	 * ciphertext, which is unwrapped with keyParameter. Empty input or an empty encKey raises
	 * ParmErrorException.
	 */
	public HsmKeyParameter decryptEnvelope(HsmKeyParameter keyParameter, String enCipher) throws Exception{
		String jsonString = null;
		String encKeyString = null;
		String cipherKeyHex = null;
		GenerateEnvelopeBean jsonMapString = new GenerateEnvelopeBean();
		HsmKeyParameter unWrapKey = null;
		if(enCipher != null && enCipher.length() > 0) {
			try {
				jsonString = new String(UrlBase64.decode(enCipher));
			}catch(Exception ee) {
				throw new ParmErrorException("decryptEnvelope:Data from UrlBase64String to JsonString fail!" + ee.getMessage());
			}
			try {
				
			jsonMapString.stringToMap(jsonString);		
			}catch(Exception ee) {
				throw new ParmErrorException("decryptEnvelope:StringToMap fail!" + ee.getMessage());
			}
			encKeyString = jsonMapString.getEncKey();
			
			if(encKeyString != null && encKeyString.length() > 0) {
					byte[] cipherKeyByte = UrlBase64.decode(encKeyString);
					try {
				
					//Get key CipherText from encKey string !
					 cipherKeyHex = Hex.toHexString(cipherKeyByte);
					 // An IcbcAsymmetricKeyParameter goes through importKey, which honours the
					 // environment switch. Any other key is unwrapped by AsymmetricWrap and always
					 // yields a ClearKeyParameter.
					 unWrapKey = keyParameter instanceof IcbcAsymmetricKeyParameter ? this.importKey((IcbcAsymmetricKeyParameter)keyParameter,cipherKeyHex)
							 : ClearKeyParameter.getInstance(algorithmType, false, AsymmetricWrap(keyParameter, cipherKeyByte, false));
					}catch(Exception de) {
						throw new ParmErrorException("decryptEnvelope:Decipher key cryptograph fail!" + de.getMessage());
					}
		
			}else{
				throw new ParmErrorException("decryptEnvelope:Key cryptograph is empty!" + encKeyString);
			}
		}else{
			throw new ParmErrorException("decryptEnvelope:Decipher data is empty！" + enCipher);
		}
		return unWrapKey;
	}

	/**
	 * Holds the usable key together with its wrapped, uppercase hex export.
	 */
	public class KeyHolder {
		private HsmKeyParameter internalKey = null;
		private String ExportedKey = null;

		KeyHolder(HsmKeyParameter hk, String ek) {
			internalKey = hk;
			ExportedKey = ek;
		}

		public HsmKeyParameter getHsmKeyParameter() {
			return internalKey;
		}

		public String getWappedExportedKey() {
			return ExportedKey;
		}

		public String toString() {
			return null;
		}
		/**
		 * Requires internalKey to be a ClearKeyParameter backed by a KeyParameter. The SM3 digest
		 * is taken over the plain key before the bytes are XOR-masked with the environment's
		 * unique id. Exceptions are swallowed, and a missing key yields null.
		 */
		public String backupKeyHolder() {
			String alg = internalKey.getAlgorithm();
			byte[] rawKey = null;
			byte[] sm3dig = null;

			try {
				rawKey = ((KeyParameter) ((ClearKeyParameter) internalKey).getBCkey()).getKey();
				sm3dig = MessageDigest.digest("SM3", rawKey);

				byte[] uniqueId = IcbcEnvironment.getUniqueId();
				int length = rawKey.length > uniqueId.length ? uniqueId.length : rawKey.length;
				for (int i = 0; i < length; i++) {
					rawKey[i] = (byte) ((rawKey[i] ^ uniqueId[i]) & 0xFF);
				}
			} catch (Exception e) {
			}

			if (rawKey == null || rawKey.length == 0) {
				return null;
			}

			StringBuilder sb = new StringBuilder(1024);
			// Example for SM4: "SM4;" plus 32 hex characters of masked key, ";" plus 64 hex
			// characters of SM3 digest, ";" plus the exported key.
			sb.append(alg).append(";").append(Hex.toHexString(rawKey)).append(";").append(Hex.toHexString(sm3dig))
					.append(";").append(ExportedKey);
			return sb.toString();
		}
	}
	

}
