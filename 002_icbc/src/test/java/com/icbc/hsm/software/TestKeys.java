/*
 * Builds key pairs once per JVM for the tests and offers them in the forms the library and the JCA
 * expect. These forms are ClearKeyParameter objects, PKCS#1 DER, the raw SM2 point and a 32-byte
 * private scalar. The jca helper runs the reference cipher for the comparisons, and sm2Decrypt
 * opens the library's SM2 ciphertext through AamService.
 */
package com.icbc.hsm.software;

import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves;
import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ECParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.icbc.bcprov.org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.jce.provider.BouncyCastleProvider;
import com.icbc.bcprov.org.bouncycastle.util.BigIntegers;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.stub.aam.AamService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Key pairs shared by the tests: SM2 from BouncyCastle, RSA 1024 from the JDK. */
public final class TestKeys {
	/**
	 * The sm2p256v1 curve, from which DOMAIN takes the curve, base point and order.
	 */
	public static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	public static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN());
	public static final ECPrivateKeyParameters SM2_PRIVATE;
	public static final ECPublicKeyParameters SM2_PUBLIC;
	public static final KeyPair RSA;
	public static final BouncyCastleProvider BC = new BouncyCastleProvider();

	static {
		ECKeyPairGenerator gen = new ECKeyPairGenerator();
		gen.init(new ECKeyGenerationParameters(DOMAIN, new SecureRandom()));
		AsymmetricCipherKeyPair pair = gen.generateKeyPair();
		SM2_PRIVATE = (ECPrivateKeyParameters) pair.getPrivate();
		SM2_PUBLIC = (ECPublicKeyParameters) pair.getPublic();
		try {
			KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
			rsa.initialize(1024);
			RSA = rsa.generateKeyPair();
		} catch (Exception e) {
			// A static initializer cannot throw a checked exception, so a missing RSA generator is
			// wrapped and class loading fails.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Only static members, so no instances.
	 */
	private TestKeys() {
	}

	/** 04||X||Y */
	public static byte[] sm2Point() {
		// false asks for the uncompressed point encoding, which is the 04 byte followed by X and
		// Y.
		return SM2_PUBLIC.getQ().getEncoded(false);
	}

	public static ClearKeyParameter sm2(boolean isPrivate) {
		// A private key is passed as D, left-padded to exactly 32 unsigned bytes; a public key is
		// passed as the uncompressed point.
		return ClearKeyParameter.getInstance("SM2", isPrivate,
				isPrivate ? BigIntegers.asUnsignedByteArray(32, SM2_PRIVATE.getD()) : sm2Point());
	}

	/** PKCS#1 DER of the RSA key */
	public static byte[] rsaPkcs1(boolean isPrivate) throws Exception {
		// Takes the PKCS#8 or X.509 wrapper off the JDK encoding and keeps the inner PKCS#1
		// structure the library expects.
		return isPrivate ? PrivateKeyInfo.getInstance(RSA.getPrivate().getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded()
				: SubjectPublicKeyInfo.getInstance(RSA.getPublic().getEncoded()).parsePublicKey().getEncoded();
	}

	/** SM2 decryption of the library's DER ciphertext SEQUENCE { x, y, C3, C2 } with BouncyCastle */
	public static byte[] sm2Decrypt(byte[] der) throws Exception {
		return AamService.sm2Decrypt(SM2_PRIVATE, der);
	}

	/** JCA cipher (JDK, or the relocated BouncyCastle provider for SM4) */
	public static byte[] jca(String transformation, int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
		// The first part of the transformation names the key algorithm, so SM4/CBC/PKCS5Padding
		// gives SM4.
		String alg = transformation.split("/")[0];
		// SM4 goes to the BouncyCastle provider; the other algorithms use the JDK's default
		// providers.
		javax.crypto.Cipher c = alg.equals("SM4") ? javax.crypto.Cipher.getInstance(transformation, BC)
				: javax.crypto.Cipher.getInstance(transformation);
		SecretKeySpec k = new SecretKeySpec(key, alg);
		// A null IV is for ECB, which takes no IV parameter.
		if (iv == null) {
			c.init(mode, k);
		} else {
			c.init(mode, k, new IvParameterSpec(iv));
		}
		return c.doFinal(data);
	}

	public static ClearKeyParameter rsa(boolean isPrivate) throws Exception {
		return ClearKeyParameter.getInstance("RSA", isPrivate, rsaPkcs1(isPrivate));
	}
}
