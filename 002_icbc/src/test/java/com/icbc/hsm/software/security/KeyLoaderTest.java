package com.icbc.hsm.software.security;

import static com.icbc.hsm.software.TestKeys.jca;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icbc.bcpkix.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import com.icbc.bcpkix.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500Name;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.SM2Signer;
import com.icbc.bcprov.org.bouncycastle.jce.interfaces.ECPublicKey;
import com.icbc.hsm.software.TestKeys;
import com.icbc.hsm.software.apiLib.Cipher;
import com.icbc.hsm.software.apiLib.Signature;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcSymmetricKeyParameter;
import com.icbc.hsm.utils.KeyTranslator;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import org.junit.jupiter.api.Test;

class KeyLoaderTest {

	/** A key file as the key management system writes it, signed with the test SM2 key. */
	static String keyFile(String alg, String usage, byte[] raw, byte[] password, boolean wrapped) throws Exception {
		byte[] salt = Hex.decode("00112233445566778899aabbccddeeff");
		String key = Base64.toBase64String(raw);
		if (wrapped) {
			PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SM3Digest());
			gen.init(password, salt, 16);
			key = Base64.toBase64String(jca("SM4/ECB/PKCS5Padding", javax.crypto.Cipher.ENCRYPT_MODE,
					((KeyParameter) gen.generateDerivedParameters(128)).getKey(), null, raw));
		}
		String head = "\"version\":\"V1\",\"alg\":\"" + alg + "\",\"usage\":\"" + usage + "\",\"salt\":\"" + Base64.toBase64String(salt)
				+ "\",\"iterate\":\"16\",\"info\":\"" + Base64.toBase64String("k;1;ops;20240101;20341231".getBytes()) + "\"";
		String publicKey = ",\"publicKey\":\"" + Base64.toBase64String(TestKeys.sm2Point()) + "\"";
		byte[] signed = (head + ",\"key\":\"" + Base64.toBase64String(raw) + "\"" + publicKey).getBytes();
		SM2Signer signer = new SM2Signer();
		signer.init(true, TestKeys.SM2_PRIVATE);
		signer.update(signed, 0, signed.length);
		return "{" + head + ",\"key\":\"" + key + "\"" + publicKey + ",\"signature\":\"" + Base64.toBase64String(signer.generateSignature()) + "\"}";
	}

	@Test
	void icbcKeyFilesLoadAndWork() throws Exception {
		byte[] raw = Hex.decode("0123456789abcdeffedcba9876543210");
		String file = keyFile("SM4", "dek", raw, "secret".getBytes(), true);
		HsmKeyParameter sm4 = KeyLoader.loadOneKey(file, "secret");
		assertTrue(sm4 instanceof IcbcSymmetricKeyParameter);
		assertEquals("dek", ((IcbcSymmetricKeyParameter) sm4).getUsage());
		assertEquals("20341231", ((IcbcSymmetricKeyParameter) sm4).getExpired());
		assertSame(sm4, KeyLoader.loadOneKey(file, "secret"));
		assertArrayEquals(jca("SM4/ECB/NoPadding", javax.crypto.Cipher.ENCRYPT_MODE, raw, null, raw),
				Cipher.getInstance("SM4", "ECB", "NOPADDING").encipher(sm4, raw));
		assertThrows(Exception.class, () -> KeyLoader.loadOneKey(keyFile("SM4", "dek", raw, "secret".getBytes(), true), "wrong"));
		assertThrows(Exception.class, () -> IcbcKeyParser.parseIcbcKey(file.replace("V1", "V2"), "secret".getBytes()));

		byte[] d = TestKeys.sm2(true).getEncoded();
		HsmKeyParameter sm2 = KeyLoader.loadOneKey(keyFile("SM2", "sign", d, "pw".getBytes(), true), "pw");
		byte[] sig = Signature.getInstance("SM3withSM2").sign(sm2, raw);
		SM2Signer verifier = new SM2Signer();
		verifier.init(false, TestKeys.SM2_PUBLIC);
		verifier.update(raw, 0, raw.length);
		assertTrue(verifier.verifySignature(sig));
		HsmKeyParameter pub = KeyLoader.loadOneKey(keyFile("SM2", "verify", TestKeys.sm2Point(), null, false), null);
		assertEquals(Hex.toHexString(TestKeys.sm2Point()), ((IcbcAsymmetricKeyParameter) pub).getPublicKey());
		assertTrue(Signature.getInstance("SM3withSM2").verify(pub, raw, sig));

		KeyLoader.setKeyName("named", sm2);
		assertSame(sm2, KeyLoader.loadOneKey("named", null));
	}

	@Test
	void publicKeysFromHexAndCertificates() throws Exception {
		HsmKeyParameter hex = KeyLoader.loadPublicKey(Hex.toHexString(TestKeys.sm2Point()), "SM2");
		assertEquals(TestKeys.SM2_PUBLIC.getQ(), ((ECPublicKeyParameters) hex.getBCkey()).getQ());
		RSAKeyParameters rsa = (RSAKeyParameters) KeyLoader.loadPublicKey(Hex.toHexString(TestKeys.rsaPkcs1(false)), "RSA").getBCkey();
		assertEquals(((java.security.interfaces.RSAPublicKey) TestKeys.RSA.getPublic()).getModulus(), rsa.getModulus());

		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", TestKeys.BC);
		gen.initialize(new ECGenParameterSpec("sm2p256v1"));
		KeyPair sm2 = gen.generateKeyPair();
		X500Name name = new X500Name("CN=test");
		byte[] sm2Cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(), name, sm2.getPublic())
				.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(TestKeys.BC).build(sm2.getPrivate())).getEncoded();
		String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.toBase64String(sm2Cert) + "\n-----END CERTIFICATE-----\n";
		ClearKeyParameter fromPem = (ClearKeyParameter) KeyLoader.loadPublicKey(pem.getBytes());
		assertEquals("SM2public", fromPem.getKeyType());
		assertEquals(Hex.toHexString(((ECPublicKey) sm2.getPublic()).getQ().getEncoded(false)), fromPem.getPublicKey());
		byte[] rsaCert = new JcaX509v3CertificateBuilder(name, BigInteger.TEN, new Date(), new Date(), name, TestKeys.RSA.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(TestKeys.RSA.getPrivate())).getEncoded();
		assertEquals(rsa.getModulus(), ((RSAKeyParameters) KeyLoader.loadOneKey(rsaCert).getBCkey()).getModulus());

		assertFalse(((RSAKeyParameters) KeyTranslator.toClearRsaKey(TestKeys.RSA.getPublic().getEncoded())).isPrivate());
		assertTrue(((RSAKeyParameters) KeyTranslator.toClearRsaKey(TestKeys.RSA.getPrivate().getEncoded())).isPrivate());
		String pemKey = KeyTranslator.toPem(TestKeys.rsaPkcs1(true), "RSAprivate", null);
		assertTrue(pemKey.startsWith("-----BEGIN PRIVATE KEY-----"));
		assertEquals(((RSAPrivateKey) TestKeys.RSA.getPrivate()).getPrivateExponent(), ((RSAPrivateKey) KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(pemKey.replaceAll("-----[^-]+-----|\\s", ""))))).getPrivateExponent());
	}
}
