/*
 * Converts asymmetric key bytes between the BouncyCastle-derived parameter objects, JCA key
 * objects and PEM text. toAsymmetricKey is the hub: it turns raw SM2 scalars or uncompressed
 * points, and PKCS#1 DER RSA keys, into library parameters. toPem builds on it, re-encoding those
 * objects as X.509 or PKCS#8 DER before wrapping them in PEM. toClearRsaKey and toPKCS1 take
 * JCA-style PKCS#8 or X.509 DER instead, try the private form first, fall back to the public form,
 * and return null rather than throwing when neither parses. The class holds no state.
 */
package com.icbc.hsm.utils;

import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves;
import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.RSAPublicKey;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ECParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import com.icbc.bcprov.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import com.icbc.bcprov.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import com.icbc.bcprov.org.bouncycastle.jce.provider.BouncyCastleProvider;
import com.icbc.bcprov.org.bouncycastle.jce.spec.ECParameterSpec;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECCurve;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemObject;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemReader;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * 类型转换器
 * 
 */
public class KeyTranslator {

	/**
	 * Private constructor: the class offers only static helpers.
	 */
	private KeyTranslator() {
	}
	
	/**
	 * 转换helper BC库密钥对象
	 * @param key 密钥数据
	 * @param type 密钥类型
	 * @return BC库密钥对象
	 * @throws Exception
	 */
	public static AsymmetricKeyParameter toAsymmetricKey(byte[] key,String  type) throws Exception {
		
		if("SM2private".equalsIgnoreCase(type)) {
			// The domain is rebuilt from the named sm2p256v1 curve on each call. The key bytes are
			// read as an unsigned big-endian integer, so a first byte of 0x80 or above is not
			// taken as negative.
			X9ECParameters ecp = GMNamedCurves.getByName("sm2p256v1");
			ECCurve curve = ecp.getCurve();
			ECPoint g = ecp.getG();
			ECDomainParameters d = new ECDomainParameters(curve, g,curve.getOrder());
			BigInteger iKey = new BigInteger(1,key);
			return new ECPrivateKeyParameters(iKey,d);
		} else if("SM2public".equalsIgnoreCase(type)) {
			X9ECParameters ecp = GMNamedCurves.getByName("sm2p256v1");
			ECCurve curve = ecp.getCurve();
			ECPoint g = ecp.getG();
			ECDomainParameters d = new ECDomainParameters(curve, g,curve.getOrder());
			// The key must be an uncompressed point: 04, then X, then Y. In hex, chars 2 to 65 are
			// the 32-byte X and Y is everything after, so a 65-byte key gives 130 chars with X at
			// 2 to 65 and Y at 66 to 129.
			String keyHex = Hex.toHexString(key);
			if(!keyHex.startsWith("04"))
				throw new Exception("key data error!");
			String x = keyHex.substring(2, 66);
	    	String y = keyHex.substring(66);
	    	ECPoint pub = curve.createPoint(new BigInteger(x,16), new BigInteger(y,16));
			return new ECPublicKeyParameters(pub, d);
		} else if("RSAprivate".equalsIgnoreCase(type)) {
			// Expects a DER PKCS#1 RSAPrivateKey; all CRT fields are copied, so the result can be
			// used for CRT private operations.
			RSAPrivateKey rsaKey = RSAPrivateKey.getInstance(key);
			AsymmetricKeyParameter rsaParam = new RSAPrivateCrtKeyParameters(rsaKey.getModulus(),
							 rsaKey.getPublicExponent(), rsaKey.getPrivateExponent(),
							 rsaKey.getPrime1(),rsaKey.getPrime2(),
							 rsaKey.getExponent1(),rsaKey.getExponent2(),
							 rsaKey.getCoefficient());
			return rsaParam;
		} else if("RSApublic".equalsIgnoreCase(type)) {
			// Expects a DER PKCS#1 RSAPublicKey; the false flag marks the parameters as public.
			RSAPublicKey rsaKey = RSAPublicKey.getInstance(key);
			AsymmetricKeyParameter rsaParam = new RSAKeyParameters(false,rsaKey.getModulus(),
						 rsaKey.getPublicExponent());
			return rsaParam;
		} else {
			// Type matching ignores case; any other value, including null, ends here with an
			// exception.
			throw new Exception("key type not support! " +type);
		}
	}
	
	/**
	 * 将PKCS8私钥或X509公钥转换为BC库参数
	 * @param key
	 * @return	返回相应的CipherParameters
	 */
	public static CipherParameters toClearRsaKey(byte[] key) {
		CipherParameters param = null;
		try {
			// First attempt: parse the bytes as PKCS#8. Any failure, including a cast failure or
			// input that is not PKCS#8, is swallowed so that the X.509 attempt below runs.
			java.security.interfaces.RSAPrivateKey pk = (java.security.interfaces.RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
			if(pk instanceof RSAPrivateCrtKey) {
				RSAPrivateCrtKey rsaPk = (RSAPrivateCrtKey)pk;
				param = new RSAPrivateCrtKeyParameters(rsaPk.getModulus(), rsaPk.getPublicExponent(), rsaPk.getPrivateExponent(),
					 									rsaPk.getPrimeP(),rsaPk.getPrimeQ(),
					 									rsaPk.getPrimeExponentP(),rsaPk.getPrimeExponentQ(),
					 									rsaPk.getCrtCoefficient());
			} else if(pk instanceof java.security.interfaces.RSAPrivateKey) {
				// A JCA key without CRT parts keeps only the modulus and private exponent, flagged
				// as private.
				param = new RSAKeyParameters(true,pk.getModulus(),pk.getPrivateExponent());
			}
		}catch(Exception e) {
			
		}
		
		// param is still null only when the private parse failed; if the public parse fails too,
		// null is returned.
		if(param == null) {
			java.security.interfaces.RSAPublicKey pubKey;
			try {
				pubKey = (java.security.interfaces.RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
				param = new RSAKeyParameters(false, pubKey.getModulus(), pubKey.getPublicExponent());
			} catch (Exception e) {
			}
		}
		return param;
	}
	/**
	 * PKCS8 转 PKCS1
	 * @param key
	 * @return
	 */
	public static byte[] toPKCS1(byte[] key){
		byte[] ter = null;
		try {
			// Same private-then-public order as toClearRsaKey, but the output is PKCS#1 DER bytes
			// instead of parameter objects.
			java.security.interfaces.RSAPrivateKey pk = (java.security.interfaces.RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
			if(pk instanceof RSAPrivateCrtKey) {
				RSAPrivateCrtKey rsaPk = (RSAPrivateCrtKey)pk;
				ter = new RSAPrivateKey(rsaPk.getModulus(), rsaPk.getPublicExponent(), rsaPk.getPrivateExponent(),
						 									rsaPk.getPrimeP(),rsaPk.getPrimeQ(),
						 									rsaPk.getPrimeExponentP(),rsaPk.getPrimeExponentQ(),
						 									rsaPk.getCrtCoefficient()).getEncoded();
			} else if(pk instanceof java.security.interfaces.RSAPrivateKey) {
				// The PKCS#1 private structure has fields for the public exponent and every CRT
				// value, so a non-CRT key is written with all of these set to zero.
				ter = new RSAPrivateKey(pk.getModulus(), new BigInteger("0"), pk.getPrivateExponent(),
													 new BigInteger("0"),  new BigInteger("0"),
													 new BigInteger("0"),  new BigInteger("0"),
													 new BigInteger("0")).getEncoded();
			}
		}catch(Exception e) {
			
		}
		if(ter == null) {
			java.security.interfaces.RSAPublicKey pubKey;
			try {
				pubKey = (java.security.interfaces.RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
				// The public fallback yields a PKCS#1 RSAPublicKey holding only the modulus and
				// exponent, with no algorithm identifier.
				ter = new RSAPublicKey(pubKey.getModulus(), pubKey.getPublicExponent()).getEncoded();
			} catch (Exception e) {
			}
			
		}
		return ter;
	}
	
	
	/**
	 * 包含四种密钥类型SM2public、SM2private、RSAprivate、RSApublic
	 * 
	 * 转换helper 转换为PEM格式字符串
	 * @param key 密钥数据,SM2private时为对应的公钥数据
	 * @param type 密钥类型,支持SM2public、SM2private、RSAprivate、RSApublic
	 * @param privateKey 部分密钥需要相关私钥
	 * 
	 * 公钥为X509格式
	 * 私钥为PKCS8格式
	 * 
	 * @return PEM格式字符串
	 * @throws Exception
	 */
	public static String toPem(byte[] key,String type, byte[] privateKey) throws Exception {
		// For SM2private, key is the public point and privateKey the scalar. Both are turned into
		// parameters and handed to convertECPrivateKeyToPKCS8. For the other types, privateKey is
		// not read.
		if("SM2private".equalsIgnoreCase(type)) {
			ECPublicKeyParameters pubk = (ECPublicKeyParameters)toAsymmetricKey(key, "SM2public");
			ECPrivateKeyParameters prik = (ECPrivateKeyParameters)toAsymmetricKey(privateKey, type);
			return convertEncodedDataToPEM("PRIVATE KEY", convertECPrivateKeyToPKCS8(prik, pubk));
		} else if("SM2public".equalsIgnoreCase(type)) {
			ECPublicKeyParameters pubk = (ECPublicKeyParameters)toAsymmetricKey(key, type);
			return convertEncodedDataToPEM("PUBLIC KEY", convertECPublicKeyToX509(pubk));
		} else if("RSAprivate".equalsIgnoreCase(type)) {
			AsymmetricKeyParameter rsaKey = toAsymmetricKey(key, type);
			// This cast holds because toAsymmetricKey builds RSAPrivateCrtKeyParameters for
			// RSAprivate. Only the modulus and private exponent go into the spec, so the JCA key
			// and its PKCS#8 encoding are built from those two values alone.
			RSAPrivateCrtKeyParameters param = (RSAPrivateCrtKeyParameters)rsaKey;
			RSAPrivateKeySpec priSpec=new RSAPrivateKeySpec(param.getModulus(), param.getExponent());
			KeyFactory keyFac=KeyFactory.getInstance("RSA");
			java.security.interfaces.RSAPrivateKey priKey= (java.security.interfaces.RSAPrivateKey) keyFac.generatePrivate(priSpec);
			return convertEncodedDataToPEM("PRIVATE KEY", priKey.getEncoded());
		} else if("RSApublic".equalsIgnoreCase(type)) {
			AsymmetricKeyParameter rsaKey = toAsymmetricKey(key, type);
			RSAKeyParameters param = (RSAKeyParameters)rsaKey;
			// A JCA public key is built from the modulus and public exponent; its getEncoded gives
			// the X.509 SubjectPublicKeyInfo DER that is put in the PEM.
			RSAPublicKeySpec priSpec=new RSAPublicKeySpec(param.getModulus(), param.getExponent());
			KeyFactory keyFac=KeyFactory.getInstance("RSA");
			java.security.interfaces.RSAPublicKey priKey= (java.security.interfaces.RSAPublicKey) keyFac.generatePublic(priSpec);
			return convertEncodedDataToPEM("PUBLIC KEY", priKey.getEncoded());
		} else {
			throw new Exception("key type not support! " +type);
		}

	}
	
	
	
	/**
	 * 	X509
	 */
	public static byte[] convertECPublicKeyToX509(ECPublicKeyParameters param) {
		ECDomainParameters ecParams = param.getParameters();
		// Curve, generator, order and cofactor are copied into a JCE spec, so BCECPublicKey can
		// produce the X.509 encoding under the "EC" algorithm name.
		ECParameterSpec ecspec = new ECParameterSpec(ecParams.getCurve(), ecParams.getG(), ecParams.getN(), ecParams.getH());
		
		BCECPublicKey pk = new BCECPublicKey("EC", param, ecspec, BouncyCastleProvider.CONFIGURATION);
		return pk.getEncoded();
	}
	
	/**
	 * 	PKCS8
	 */
	public static byte[] convertECPrivateKeyToPKCS8(ECPrivateKeyParameters param,ECPublicKeyParameters pubParam) {
		ECDomainParameters ecParams = param.getParameters();
		ECParameterSpec ecspec = new ECParameterSpec(ecParams.getCurve(), ecParams.getG(), ecParams.getN(), ecParams.getH());
		BCECPublicKey pk = null;
		// pubParam may be null, in which case the private key is built without a public key.
		if (pubParam != null) {
			pk = new BCECPublicKey("EC", pubParam, ecspec, BouncyCastleProvider.CONFIGURATION);
		}
		BCECPrivateKey priKey = new BCECPrivateKey("EC", param, pk, ecspec, BouncyCastleProvider.CONFIGURATION);
		return priKey.getEncoded();
	}
	
	
	
	/**
	 * PemWriter puts BEGIN and END lines around the base64 of the DER. Closing it in finally
	 * flushes the text into baos before the bytes are turned back into a String.
	 */
	private static String convertEncodedDataToPEM(String type, byte[] encodedData) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final PemWriter writer = new PemWriter(new OutputStreamWriter(baos));
        try {
             writer.writeObject(new PemObject(type,encodedData));
        } finally {
            writer.close();
        }
        return new String(baos.toByteArray());
	}
	
	/**
	 * Reads the first PEM block and returns its decoded bytes; readPemObject gives null when no
	 * block is found, and getContent then throws NullPointerException.
	 */
	private static byte[] convertPEMToEncodedData(String pem) throws IOException {
		final ByteArrayInputStream bais = new ByteArrayInputStream(pem.getBytes());
        final PemReader reader = new PemReader(new InputStreamReader(bais));
        try {
             return reader.readPemObject().getContent();
        } finally {
            reader.close();
        }
	}
	
	
	
}
