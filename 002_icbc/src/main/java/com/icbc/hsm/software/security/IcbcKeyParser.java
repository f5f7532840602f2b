/*
 * Turns a brace-wrapped key record of quoted "name":"value" pairs into key parameter objects.
 * parseIcbcKey reads the alg field and hands the whole text to the symmetric or asymmetric parser.
 * Each parser checks for version V1 and recovers the raw key, either by PBKDF2-SM3 derivation and
 * SM4 unwrap or as plain Base64. It then checks an SM2 signature over the record rebuilt around
 * that raw key, and builds the parameter with an SM3 hash of the key. toAsymmetricKey and
 * toSymmetricKey separately wrap raw key bytes as Bouncy Castle parameters, chosen by type and
 * length.
 */
package com.icbc.hsm.software.security;

import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves;
import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.RSAPublicKey;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ECParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PKCS7Padding;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.icbc.bcprov.org.bouncycastle.crypto.params.DESParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.DESedeParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.SM2Signer;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECConstants;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECCurve;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Base64;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;
import com.icbc.hsm.software.basic.MessageDigest;
import com.icbc.hsm.software.basic.PBEkeyGenerate;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcSymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.KeyManagementInformation;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;

public class IcbcKeyParser {
	
	/**
	 * 解析基础密钥，使用密钥的传输保护密码解析; 密钥若无保护密码，密码填null<br>
	 * （对于公私钥，其解密保护密码，是解密其私钥部分的保护密码）
	 * @param key  基础密钥字符串
	 * @param password  基础密钥字符串的传输保护密码
	 * @return 基础密钥参数：IcbcKeyParameter 对称密钥：IcbcSymmetricKeyParameter
	 * 公私钥：IcbcAsymmetricKeyParameter
	 */
	public static IcbcKeyParameter parseIcbcKey(String key, byte[] password)  throws Exception{

		// The input is trimmed before the brace check; a null key throws NullPointerException
		// here.
		String s = key.trim();
		if (s != null && s.startsWith("{") && s.endsWith("}")) {
			// Only the text between the outer braces is split into fields; a record without an alg
			// field is rejected.
			String v = extractElement(s.substring(1, s.length() - 1)).get("alg");
			if (v == null) throw new Exception("icbc key error");
			
			IcbcKeyParameter keyParam = null;
			// 对称密钥
			if ("DES".equalsIgnoreCase(v)  || 
				"DESede".equalsIgnoreCase(v)  || 
				"AES".equalsIgnoreCase(v)  || 
				"SM4".equalsIgnoreCase(v)  || 
				"HMAC".equalsIgnoreCase(v)) {
				// DES, DESede, AES, SM4 and HMAC, matched case-insensitively, go to the symmetric
				// parser, which trims and splits the original key string again itself.
				keyParam = parseIcbcSymmetricKey(key, password);
			}

			// 公私钥
			if ("SM2".equalsIgnoreCase(v)  || 
				"RSA".equalsIgnoreCase(v)  || 
				"ECC".equalsIgnoreCase(v)) {
				keyParam = parseIcbcAsymmetricKey(key, password);
			}
			
			// Any other alg leaves keyParam null, so an unknown algorithm returns null rather than
			// throwing, and KeyLoader then caches nothing.
			return keyParam;
		}else {
			throw new Exception("icbc key error");
		}
	}
	
	/**
	 * 解析公私钥，使用密钥的传输保护密码解析; 密钥若无保护密码，密码填null<br>
	 * （对于公私钥，其解密保护密码，是解密其私钥部分的保护密码）
	 * @param key 公私钥密钥字符串
	 * @param password 公私钥密钥字符串的传输保护密码，或者其私钥部分的传输保护密码
	 * @return 返回公私钥参数 IcbcAsymmetricKeyParameter
	 */
	public static IcbcKeyParameter parseIcbcAsymmetricKey(String key, byte[] password)  throws Exception{
		String signature;
		String publicKey;
		String salt;
		String iterate;
		String info;
		String algorithm ;
		String keyString;
		String s ;
		String usage;

		// A null password becomes an empty array so key derivation still runs instead of failing
		// on null.
		password = (password != null) ? password : new byte[0];
		s = key.trim();
		if (s != null && s.startsWith("{") && s.endsWith("}")) {
			s = s.substring(1,s.length() - 1);
			HashMap<String, String> e = extractElement(s);
			// Only version V1, in any case, is accepted; a missing version field also fails.
			if (!"V1".equalsIgnoreCase(e.get("version"))) throw new Exception("icbc key error");
			// The signed data is rebuilt in three parts. It starts with the raw text before the
			// first exact ',"key"' sequence, then the key field holding the Base64 of the
			// recovered raw key, then the publicKey field. So the signature covers the plaintext
			// key rather than its wrapped form, and fields after key other than publicKey are not
			// covered. A record without ',"key"' makes indexOf return -1, and substring throws.
			String beforeKey = s.substring(0, s.indexOf(",\"key\""));
			signature = e.get("signature");
			publicKey = e.get("publicKey");
			salt = e.get("salt");
			iterate = e.get("iterate");
			keyString = e.get("key");
			info = e.get("info");
			algorithm = e.get("alg");
			usage = e.get("usage");
			boolean isProtect = false;

			byte[] keyBytes;
			// Private-side usages (private, sign, decrypt) carry a password-wrapped key and mark
			// the parameter protected. Public-side usages (public, verify, encrypt) carry the key
			// as plain Base64. Any other usage throws.
			if ("private".equalsIgnoreCase(usage) || "sign".equalsIgnoreCase(usage)
					|| "decrypt".equalsIgnoreCase(usage)) {
				keyBytes = decryptKey(password, Base64.decode(salt), Integer.parseInt(iterate), keyString);
				isProtect = true;
			} else if ("public".equalsIgnoreCase(usage) || "verify".equalsIgnoreCase(usage)
					|| "encrypt".equalsIgnoreCase(usage)) {
				keyBytes = Base64.decode(keyString);
			} else {
				throw new Exception("key usage error");
			}

			// verify throws on a malformed publicKey and returns false on a bad signature, which
			// is turned into an exception here.
			boolean verify = verify(publicKey, 
					beforeKey + "," + 
					buildElement("key",Base64.toBase64String(keyBytes)) + "," + 
					buildElement("publicKey", publicKey), signature);
			 if(!verify) {
				 throw new Exception("verify key signature fail!");
			 }
			
			// The SM3 digest of the raw key is passed to the parameter factory alongside the key
			// bytes.
			byte[] keyHash = MessageDigest.digest("SM3", keyBytes);
			
			// info is the Base64 of a semicolon-joined KeyManagementInformation line, decoded with
			// the platform charset.
			IcbcAsymmetricKeyParameter icbcAsymmKey = IcbcAsymmetricKeyParameter.getInstance(
					algorithm, usage, isProtect, 
					new KeyManagementInformation(new String(Base64.decode(info))), keyHash, keyBytes);
			// The plaintext key buffer is zeroed once the parameter has been built, and the parsed
			// field map is cleared.
			Arrays.fill(keyBytes, (byte)0x00);
			keyBytes = null;
			e.clear();
			return icbcAsymmKey;
		} else {
			throw new Exception("icbc key error");
		}
	}
	
	/** ret sym key
	* @param key symmetric key in icbc style
	* @param password
	* @return
	* @throws Exception
	*/
	public static IcbcKeyParameter parseIcbcSymmetricKey(String key, byte[] password) throws Exception {
		String signature;
		String publicKey;
		String salt;
		String iterate;
		String info;
		String algorithm ;
		String keyString;
		String s ;
		String usage;
		
		password = (password != null) ? password : new byte[0];
		s = key.trim();
		if (s != null && s.startsWith("{") && s.endsWith("}")) {
			s = s.substring(1, s.length() - 1);  
			HashMap<String, String> e = extractElement(s);
			if (!"V1".equalsIgnoreCase(e.get("version"))) throw new Exception("icbc key error");
			String beforeKey = s.substring(0, s.indexOf(",\"key\""));
			signature = e.get("signature");
			publicKey = e.get("publicKey");
			salt = e.get("salt");
			iterate = e.get("iterate");
			keyString = e.get("key");
			info = e.get("info");
			algorithm = e.get("alg");
			usage = e.get("usage");
			
			// Unlike the asymmetric path, the key is always unwrapped with the password whatever
			// the usage, so salt and iterate must be present. A missing iterate makes parseInt
			// throw NumberFormatException.
			byte[] keyBytes = decryptKey(password, Base64.decode(salt), Integer.parseInt(iterate), keyString);
			boolean verify = verify(publicKey, 
					beforeKey + "," + 
					buildElement("key",Base64.toBase64String(keyBytes)) + "," + 
					buildElement("publicKey", publicKey), signature);
			 if(!verify){
				 throw new Exception("verify key signature fail!");
			 }
			
			byte[] keyHash = MessageDigest.digest("SM3", keyBytes);
			
			// usage is passed through unchecked here, and no protected flag is given.
			IcbcSymmetricKeyParameter icbcSymmKey = IcbcSymmetricKeyParameter.getInstance(
					algorithm, usage, new KeyManagementInformation(new String(Base64.decode(info))), keyHash, keyBytes);
			Arrays.fill(keyBytes, (byte)0x00);
			keyBytes = null;
			e.clear();
			
			return icbcSymmKey;
		}else{
			throw new Exception("icbc key error");
		}
	}

	/** verify signature
	 * @param publicKey base64  "04"
	 * @param data
	 * @param signature base64
	 * @return
	 *	@throws Exception 
	 */
	private static boolean verify(String publicKey, String data, String signature) throws Exception {		
		// The public key must decode to an uncompressed point: the 04 prefix plus a 32-byte X and
		// a 32-byte Y, which is 65 bytes or 130 hex characters.
		String pubKey = Hex.toHexString(Base64.decode(publicKey));
		if(pubKey == null || !pubKey.startsWith("04") || pubKey.length() != 130){
			throw new Exception("publicKey error");
		}
		
		// A fixed prime-field curve is built from q, a, b, the order n, the cofactor h and the
		// base point G, rather than from the named-curve lookup that toAsymmetricKey uses.
		BigInteger q = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
		BigInteger a = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
		BigInteger b = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
		BigInteger  n = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
		BigInteger  h= ECConstants.ONE;
		BigInteger  xG = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
		BigInteger  yG = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);
		ECCurve curve = new ECCurve.Fp(q, a, b, n, h);
		ECPoint G = curve.createPoint(xG, yG);
		ECDomainParameters domain = new ECDomainParameters(curve, G, n);

		// Hex characters 2 to 65 hold X and 66 to 129 hold Y, i.e. "04" followed by 64 X digits
		// and then 64 Y digits.
		BigInteger Qx = new BigInteger(pubKey.substring(2,66), 16);
		BigInteger Qy = new BigInteger(pubKey.substring(66,130), 16);

		
		boolean result;
		{
			ECPoint Q = curve.createPoint(Qx, Qy);

			ECPublicKeyParameters pubKeyCipher = new ECPublicKeyParameters(Q, domain);

			SM2Signer sm2Signer = new SM2Signer();
			// Passing false initialises the signer for verification rather than signing.
			sm2Signer.init(false, pubKeyCipher);

			// The rebuilt record text is turned into bytes with the platform default charset, so
			// those bytes must match the ones that were signed.
			byte[] signMsg = data.getBytes();
			
			sm2Signer.update(signMsg, 0, signMsg.length);
			// The signature field is Base64-decoded and handed to the signer unchanged.
			result = sm2Signer.verifySignature(Base64.decode(signature));
			
		}  

		return result;
	}
	
	/** parse the icbc key element
	 * content "key": "P2ayfeLQtL",
	 * @param element
	 * @return
	 *	@throws Exception 
	 */
	private static HashMap<String, String> extractElement(String element) throws Exception {
		HashMap<String, String> r = new HashMap<String, String>();
		
		// Fields are split on every comma, and each field on every colon, before all double quotes
		// are removed. For example "alg":"SM4","version":"V1" gives alg=SM4 and version=V1. A
		// value containing a comma or colon, or a bare empty value such as "a":, fails the
		// two-part check and throws. A repeated name keeps its last value.
		String[] l = element.split(",");

		for (String i : l) {
			String[] s = i.trim().split(":");
			if (s.length != 2 ) throw new Exception("icbc key error");
			r.put(s[0].replaceAll("\"", ""), s[1].replaceAll("\"", ""));
		}
		
		return r;
	}
	
	/**
	 * Produces one field with quotes and no spaces; for example, buildElement("key","AB==") gives
	 * "key":"AB==", the form the rebuilt signed text depends on.
	 */
	private static String buildElement(String k, String v) {
		StringBuilder b = new StringBuilder();
		b.append("\"").append(k).append("\"").append(":").append("\"")
			.append(v).append("\"");
		return b.toString();
	}
	
	/** ret decrypt key.bin result
	 * @param password
	 * @param salt
	 * @param iterate
	 * @param cipher base64
	 * @return raw key
	 *	@throws Exception 
	 */
	private static byte[] decryptKey(byte[] password, byte[] salt, int iterate, String cipher) throws Exception {	
		// PBKDF2 with SM3 derives a 16-byte key from the password, salt and iteration count; 16
		// bytes is the key size SM4 takes.
		byte[] derivedKey = PBEkeyGenerate.generatePBEKey("PBKDF2","SM3", null, 16, password, salt, iterate);
		
		byte[] rawKey = unwapKey(Base64.decode(cipher), derivedKey);
		
		return rawKey;
	}

	private static byte[] unwapKey(byte[] encryptedKey, byte[] keyEncryptionKey) {
		// The SM4 engine is used with no chaining mode, so each block is decrypted on its own, and
		// PKCS7 padding is stripped at the end.
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());

		cipher.init(false, new KeyParameter(keyEncryptionKey));

		// getOutputSize gives only an upper bound; the real length is what processBytes plus
		// doFinal report once the padding is removed. For example, 32 bytes of ciphertext holding
		// a 16-byte key give a 32-byte buffer, pos ends at 16, and the first 16 bytes are copied
		// out.
		byte[] decoded = new byte[cipher.getOutputSize(encryptedKey.length)];
		byte[] result = new byte[decoded.length];
		int length = 0;
		int pos = 0;
		try {
			length = cipher.processBytes(encryptedKey, 0, encryptedKey.length, decoded, 0);
			pos += length;
			pos += cipher.doFinal(decoded, pos);

			if (pos < decoded.length) {
				byte[] temp = new byte[pos];
				System.arraycopy(decoded, 0, temp, 0, pos);
				result = temp;
			} else {
				result = decoded;
			}
			cipher.reset();
			
			return result;
		} catch (Exception e) {
			throw new IllegalStateException("unwrap key error", e);
		}
	}
	
	/**
	 * convert byte as AsymmetricKeyParameter
	 * @param key  key
	 * @param keyType  key：SM2private；SM2public；RSAprivate；RSApublic
	 * @return AsymmetricKeyParameter
	 * @throws Exception 
	 */
	public static AsymmetricKeyParameter toAsymmetricKey(byte[] key, String keyType) throws Exception {
		// keyType is matched case-insensitively, and both SM2 branches take their domain from the
		// named sm2p256v1 curve.
		if("SM2private".equalsIgnoreCase(keyType)){
			X9ECParameters ecParams = GMNamedCurves.getByName("sm2p256v1");
			ECCurve curve = ecParams.getCurve();
			ECPoint G = ecParams.getG();
			ECDomainParameters domain = new ECDomainParameters(curve,G,curve.getOrder());
			// The private scalar is read as an unsigned big-endian integer, so a first byte of
			// 0x80 or above does not make it negative.
			BigInteger d = new BigInteger(1, key);
			
			return new ECPrivateKeyParameters(d, domain);
		}else if("SM2public".equalsIgnoreCase(keyType)){
			X9ECParameters ecParams = GMNamedCurves.getByName("sm2p256v1");
			ECCurve curve = ecParams.getCurve();
			ECPoint G = ecParams.getG();
			ECDomainParameters domain = new ECDomainParameters(curve,G,curve.getOrder());
			String keyStr = Hex.toHexString(key);
			// Only uncompressed points are accepted. X is hex characters 2 to 65 and Y is
			// everything after them, with no check on the total length.
			if(!keyStr.startsWith("04")){
				throw new Exception("key data error!");
			}
			String xStr = keyStr.substring(2, 66);
			String yStr = keyStr.substring(66);
			ECPoint Q = curve.createPoint(new BigInteger(xStr, 16), new BigInteger(yStr, 16));
			
			return new ECPublicKeyParameters(Q, domain);
		}else if("RSAprivate".equalsIgnoreCase(keyType)){
			// RSA keys are parsed as PKCS#1 ASN.1 structures, and the private form supplies all of
			// the CRT components.
			RSAPrivateKey seq = RSAPrivateKey.getInstance(key);
			CipherParameters acp = new RSAPrivateCrtKeyParameters(seq.getModulus(), seq.getPublicExponent(), seq.getPrivateExponent(),
					seq.getPrime1(),seq.getPrime2(),seq.getExponent1(),seq.getExponent2(),seq.getCoefficient());
			
			return (AsymmetricKeyParameter)acp;
		}else if("RSApublic".equalsIgnoreCase(keyType)){
			RSAPublicKey seq = RSAPublicKey.getInstance(key);
			CipherParameters acp = new RSAKeyParameters(false,seq.getModulus(), seq.getPublicExponent());
			
			return (AsymmetricKeyParameter)acp;
		}else{
			// Any other type throws, naming the type it got.
			throw new Exception("key type not support! " + keyType);
		}
	}

	/**	convert byte as KeyParameter
	 * @param keyBytes  raw key
	 * @param algorithm  key algorithm：DES；AES；SM4
	 * @return KeyParameter
	 * @throws Exception 
	 */
	public static KeyParameter toSymmetricKey(byte[] keyBytes, String algorithm) throws Exception {
		CipherParameters cipherParmaters = null;
		// A null key throws before any algorithm check.
		if(keyBytes == null){
			throw new Exception("key data null error!");
		}
		
		// DES accepts 8 bytes as single DES, and 16 or 24 bytes as two- or three-key DESede. AES
		// accepts 16, 24 or 32 bytes, and SM4 accepts only 16. Any other length throws.
		if("DES".equalsIgnoreCase(algorithm)){
			if(keyBytes.length == 8){
				cipherParmaters = new DESParameters(keyBytes);
			}else if(keyBytes.length == 16){
				cipherParmaters = new DESedeParameters(keyBytes);
			}else if(keyBytes.length == 24){
				cipherParmaters = new DESedeParameters(keyBytes);
			}else{
				throw new Exception("key data length error!");
			}
		}else if("AES".equalsIgnoreCase(algorithm)){
			if(keyBytes.length == 16){
				cipherParmaters = new KeyParameter(keyBytes);
			}else if(keyBytes.length == 24){
				cipherParmaters = new KeyParameter(keyBytes);
			}else if(keyBytes.length == 32){
				cipherParmaters = new KeyParameter(keyBytes);
			}else{
				throw new Exception("key data length error!");
			}
		}else if("SM4".equalsIgnoreCase(algorithm)){
			if(keyBytes.length == 16){
				cipherParmaters = new KeyParameter(keyBytes);
			}else{
				throw new Exception("key data length error!");
			}
		}else {
			// Any other algorithm name throws here, including HMAC, which parseIcbcKey does
			// accept.
			throw new Exception("key type not support! " + algorithm);
		}
		
		// The cast holds because DESParameters and DESedeParameters are subclasses of
		// KeyParameter.
		return (KeyParameter)cipherParmaters;
	}
}
