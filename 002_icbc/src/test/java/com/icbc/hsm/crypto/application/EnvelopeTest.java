/*
 * Covers asymmetric encryption and the envelope, wallet and face-code features of DataProtecting,
 * ICBCfeature and SM2envelope, reusing DataProtectingTest.data and the certificate and digest
 * helpers from DigitalSignatureTest and DataIntegrityTest. @BeforeAll starts the HSM and creates
 * one 1024-bit RSA pair and one SM2 pair. Most tests check a result by running it back through the
 * inverse operation, or by recomputing the expected value with Bouncy Castle. The last test shuts
 * down the shared HsmConnectionPool to drive the software fallbacks, then restarts the HSM in a
 * finally block so that later tests still find a server.
 */
package com.icbc.hsm.crypto.application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icbc.bcpkix.org.bouncycastle.cert.X509CertificateHolder;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Primitive;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.ContentInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.EnvelopedData;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.RecipientInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ECParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM2Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.SM2Signer;
import com.icbc.hsm.HsmTestSupport;
import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.api.HsmSM2APIs;
import com.icbc.hsm.crypto.api.HsmSM4APIs;
import com.icbc.hsm.crypto.api.SM2envelope;
import com.icbc.hsm.socket.pool.HsmConnectionPool;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RSA and SM2 encryption, digital envelopes, wallet data and face codes (H39, H41, H43, H45). */
class EnvelopeTest {

	static String[] rsa;
	static String[] sm2;
	/**
	 * 60 deterministic bytes, small enough for a single 1024-bit RSA block.
	 */
	final byte[] data = DataProtectingTest.data(60);
	final DataProtecting protecting = new DataProtecting();
	final ICBCfeature feature = new ICBCfeature();

	@BeforeAll
	static void keys() {
		HsmTestSupport.start();
		rsa = new HsmRSAAPIs().RSAkeyPairGenerate("0", "1024");
		sm2 = new HsmSM2APIs().sm2KeyPairGenerate("0");
	}

	@Test
	void rsaAndSm2EncryptAndDecrypt() throws Exception {
		String[] rsaCipher = DataProtecting.rsaEncipher(rsa[1], data);
		assertEquals("0000", rsaCipher[0]);
		assertEquals(Hex.toHexString(data), DataProtecting.rsaDecipher(rsa[2], Hex.decode(rsaCipher[1]))[1]);
		String raw = new HsmRSAAPIs().RSAenc(rsa[1], "0", data)[1];
		// RSAenc with code "0" is decrypted through ICBCfeature, and only the tail of the result
		// is compared, so the recovered block may have leading bytes before the message.
		assertTrue(feature.rsaDecrypt(rsa[2], Hex.decode(raw))[1].endsWith(Hex.toHexString(data)));
		// Each of SM2 modes "1", "2" and "3" must decrypt with the same mode it was encrypted
		// with.
		for (String mode : new String[] {"1", "2", "3"}) {
			String[] cipher = protecting.sm2Encipher(sm2[1], data, mode);
			assertEquals("0000", cipher[0]);
			assertEquals(Hex.toHexString(data), protecting.sm2Decipher(sm2[2], Hex.decode(cipher[1]), mode)[1]);
		}
	}

	/** The envelope is PKCS#7 EnvelopedData for the certificate's issuer and serial number. */
	@Test
	void sm2EnvelopesWrapAndUnwrap() throws Exception {
		X509CertificateHolder cert = DigitalSignatureTest.certificate(
				DigitalSignatureTest.sm2PublicKeyInfo(sm2[1].substring(16, 144)), 11);
		HashMap<String, String> wrapped = protecting.envelopedEncrypt(data, cert.getEncoded());
		assertEquals("0000", wrapped.get("returnCode"));
		byte[] der = Hex.decode(wrapped.get("envelopedDataHex"));
		// The path runs from ContentInfo to EnvelopedData, then to the first RecipientInfo, and
		// from there to the key-transport recipient's issuer and serial number.
		EnvelopedData enveloped = EnvelopedData.getInstance(ContentInfo.getInstance(ASN1Primitive.fromByteArray(der)).getContent());
		RecipientInfo recipient = RecipientInfo.getInstance(enveloped.getRecipientInfos().getObjectAt(0));
		IssuerAndSerialNumber id = IssuerAndSerialNumber.getInstance(
				KeyTransRecipientInfo.getInstance(recipient.getInfo()).getRecipientIdentifier().getId());
		assertEquals(cert.getIssuer(), id.getName());
		assertEquals(cert.getSerialNumber(), id.getSerialNumber().getValue());
		// The 60-byte message becomes 64 bytes of encrypted content, the next multiple of 16.
		assertEquals(64, enveloped.getEncryptedContentInfo().getEncryptedContent().getOctets().length);
		HashMap<String, String> opened = protecting.envelopedDecrypt(der, sm2[2]);
		assertEquals(Hex.toHexString(data), opened.get("clearDataHex"));
		// Passing the clear bytes instead of DER, or null to either call, is refused with "9997".
		assertEquals("9997", protecting.envelopedDecrypt(data, sm2[2]).get("returnCode"));
		assertEquals("9997", protecting.envelopedEncrypt(null, cert.getEncoded()).get("returnCode"));
		assertEquals("9997", protecting.envelopedDecrypt(null, sm2[2]).get("returnCode"));
		// Element [0] of the list is the status as text; elements [1] and [2] go back into
		// verifyAndUnwap, whose element [1] is the clear data. One SM2 pair serves as both sender
		// and receiver.
		ArrayList<byte[]> signed = SM2envelope.wapAndSign(data, sm2[1], cert.getEncoded(), sm2[2]);
		assertEquals("0000", new String(signed.get(0)));
		assertArrayEquals(data, SM2envelope.verifyAndUnwap(signed.get(1), signed.get(2), sm2[1], sm2[2]).get(1));
	}

	/** Key envelopes: SM4 keys under an SM2 key come back under the local KEK; AES keys under RSA locally. */
	@Test
	void keyEnvelopes() throws Exception {
		// Both generate/import variants are checked. The imported key's check value in [2] must
		// equal the KCV of the generated SM4 key, which shows it is the same key.
		for (boolean second : new boolean[] {false, true}) {
			String[] envelope = second ? feature.genDigitalEnvelope2(sm2[1], "02", null)
					: feature.genDigitalEnvelope(sm2[1], "02", null);
			assertEquals("0000", envelope[0]);
			String[] imported = second ? feature.decDigitalEnvelope2(sm2[2], envelope[2])
					: feature.decDigitalEnvelope(sm2[2], envelope[2]);
			assertEquals("0000", imported[0]);
			assertEquals(new HsmSM4APIs().GetSM4Kcv(envelope[1])[1], imported[2]);
		}
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The AES key material is "01|" followed by 32 bytes. The RSA keys come from a local JCA
		// pair in Base64, and a successful import returns "0001" rather than "0000".
		byte[] aes = DataIntegrityTest.concat("01|".getBytes(), DataProtectingTest.data(32));
		String[] rsaEnvelope = feature.genDigitalEnvelope(Base64.toBase64String(pair.getPublic().getEncoded()), "01", aes);
		String[] aesKey = feature.decDigitalEnvelope(Base64.toBase64String(pair.getPrivate().getEncoded()), rsaEnvelope[1]);
		assertEquals("0001", aesKey[0]);
		assertEquals(Hex.toHexString(DataProtectingTest.data(32)), aesKey[1]);
		// The clear envelope is this fixed head, then the key, then a fixed tail. Changing the
		// tail's last byte below makes decDigitalEnvelopeRSA refuse it with "9997".
		String head = "7B0A09226B65795470223A092233222C0A09226E65774B6579223A0922";
		// The 16 key bytes become hex text, and that text is hex-encoded again, giving 64 hex
		// characters.
		String key = Hex.toHexString(Hex.toHexString(DataProtectingTest.data(16)).getBytes());
		byte[] desEnvelope = Hex.decode(new HsmRSAAPIs().RSAenc(rsa[1], "1", Hex.decode(head + key + "220A7D"))[1]);
		String[] des = feature.decDigitalEnvelopeRSA(rsa[2], Base64.toBase64String(desEnvelope));
		assertEquals("0000", des[0]);
		// The imported key is a 72-character string, the same length that DataProtectingTest's
		// helper sends to DES.
		assertEquals(72, des[1].length());
		desEnvelope = Hex.decode(new HsmRSAAPIs().RSAenc(rsa[1], "1", Hex.decode(head + key + "220A7E"))[1]);
		assertEquals("9997", feature.decDigitalEnvelopeRSA(rsa[2], Base64.toBase64String(desEnvelope))[0]);
	}

	@Test
	void walletPersonalisationAndFaceCode() throws Exception {
		HsmSM4APIs sm4 = new HsmSM4APIs();
		// The one generated SM4 key is used for all three key arguments of personalizeData.
		String kgk = sm4.generateRandomKey("0040", "00000000", null)[1];
		String diversify = "00112233445566778899AABBCCDDEEFF";
		HashMap<String, String> wallet = feature.personalizeData(sm2[1].substring(16, 144), "wallet01", kgk, kgk, kgk, diversify);
		assertEquals("0000", wallet.get("returnCode"));
		// encTrsKey is Base64 SM2 ciphertext for sm2[1], decrypted with mode "2"; the test checks
		// only a fixed prefix of the clear hex.
		String trsKey = new HsmSM2APIs().decipherSM2(sm2[2], "2", Base64.decode(wallet.get("encTrsKey")))[2];
		assertTrue(trsKey.startsWith("30327c"));
		// Changing the diversification data must change cipherDataEncKey.
		assertNotEquals(wallet.get("cipherDataEncKey"),
				feature.personalizeData(sm2[1].substring(16, 144), "wallet01", kgk, kgk, kgk, diversify.replace('0', '1'))
						.get("cipherDataEncKey"));
		// face code: a PIN-block-like field 06||code under the PAN, decrypted, hashed, mixed and encrypted
		String des = new HsmDESAPIs().generateRandomKey("0040", "2", "00000000", null)[1];
		String enc = sm4.generateRandomKey("0040", "00000000", null)[1];
		String card = "6222021234567890";
		// The field is XORed with "0000" and card characters 3 to 14; for this card those are
		// "202123456789".
		String field = Hex.toHexString(com.icbc.hsm.utils.Util.Xor(Hex.decode("06123456FFFFFFFF"),
				Hex.decode("0000" + card.substring(3, 15))));
		// The 8-byte field is exactly one DES block, so it is encrypted without padding.
		byte[] cipher = Hex.decode(protecting.encipherECBNoPadding(des, Hex.decode(field))[1]);
		String mix = "0123456789abcdef0123456789abcdef";
		String[] face = feature.genFacecode(des, cipher, card, mix, enc);
		assertEquals("0000", face[0]);
		// The expected result is the SM3 digest of "123456" XORed with the 32 ASCII bytes of mix
		// (both 32 bytes), then encrypted with SM4 CBC without padding under enc and
		// Base64-encoded.
		byte[] mixed = com.icbc.hsm.utils.Util.Xor(Hex.decode(DataIntegrityTest.digest(new SM3Digest(), "123456".getBytes())),
				mix.getBytes());
		assertEquals(Base64.toBase64String(Hex.decode(protecting.encipherCBCNoPadding(enc, mixed)[1])), face[1]);
	}

	/**
	 * Without a reachable HSM, SM3 hashes, SM2 verification and SM2 encryption run in software. The
	 * pool decides by its connection count and probes the host at most every 15 s: after
	 * destroyPool one probe, then the next calls see no server.
	 */
	@Test
	void softwarePathsWithoutHsm(@TempDir Path dir) throws Exception {
		X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
		ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN());
		ECKeyPairGenerator generator = new ECKeyPairGenerator();
		generator.init(new ECKeyGenerationParameters(domain, new SecureRandom()));
		AsymmetricCipherKeyPair pair = generator.generateKeyPair();
		// The uncompressed point's encoding begins with "04"; substring(2) removes it, leaving the
		// 128 hex characters of X and Y.
		String xy = Hex.toHexString(((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false)).substring(2);
		// This builds the same key string layout that xy() slices: 16 characters, then the
		// coordinates, then 8 more.
		String publicKey = "8216083000000000" + xy + "00000000";
		// SM2Signer is not given an ID here, and verifyBySM2 with a null ID must accept its
		// signature.
		SM2Signer signer = new SM2Signer();
		signer.init(true, pair.getPrivate());
		signer.update(data, 0, data.length);
		byte[] sig = signer.generateSignature();
		Path file = dir.resolve("data");
		Files.write(file, DataProtectingTest.data(9000));
		HsmConnectionPool pool = HsmConnectionPool.getInstance();
		pool.destroyPool();
		try {
			// The result of the first call is ignored; only the call after it is asserted.
			pool.isServerAvailable();
			assertFalse(pool.isServerAvailable());
			DataIntegrity integrity = new DataIntegrity();
			assertEquals(DataIntegrityTest.digest(new SM3Digest(), data), integrity.sm3(data)[1]);
			assertEquals(DataIntegrityTest.digest(new SM3Digest(), DataIntegrityTest.concat(DataIntegrityTest.z(xy), data)),
					integrity.sm3_withid(data, xy)[1]);
			assertEquals(DataIntegrityTest.digest(new SM3Digest(), DataProtectingTest.data(9000)), integrity.sm3(file.toString())[1]);
			assertTrue(new DigitalSignature().verifyBySM2(publicKey, data, null, sig));
			String[] cipher = protecting.sm2Encipher(publicKey, data, "1");
			assertEquals("0000", cipher[0]);
			// Mode "1" ciphertext must decrypt with Bouncy Castle's engine in C1C3C2 order using
			// the software private key.
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
			engine.init(false, pair.getPrivate());
			byte[] c = Hex.decode(cipher[1]);
			assertArrayEquals(data, engine.processBlock(c, 0, c.length));
			// The server must still be unavailable after the software calls, so none of them
			// reconnected the pool.
			assertFalse(pool.isServerAvailable());
		} finally {
			// Restarting here in finally keeps the shared HSM available to the tests that run
			// later, whether this test passed or failed.
			HsmTestSupport.start();
		}
	}
}
