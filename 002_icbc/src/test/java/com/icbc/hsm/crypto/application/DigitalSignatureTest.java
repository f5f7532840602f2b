/*
 * Checks DigitalSignature and HsmSM2APIs signing by verifying with the matching HSM-held public
 * keys, and uses Bouncy Castle to parse the PKCS#7 structures they produce. @BeforeAll creates one
 * 1024-bit RSA pair and one SM2 pair, with the public key in element [1] and the private key in
 * element [2]. The messages are DataProtectingTest's deterministic 300-byte and 7000-byte arrays,
 * which fall on either side of the 6 KB point where RSA hashing moves from the HSM to the library.
 * The static helpers xy, sm2PublicKeyInfo and certificate build SM2 certificates, and EnvelopeTest
 * uses them too.
 */
package com.icbc.hsm.crypto.application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icbc.bcpkix.org.bouncycastle.cert.X509CertificateHolder;
import com.icbc.bcpkix.org.bouncycastle.cert.X509v3CertificateBuilder;
import com.icbc.bcpkix.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSSignedData;
import com.icbc.bcpkix.org.bouncycastle.cms.SignerInformation;
import com.icbc.bcpkix.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500Name;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.hsm.HsmTestSupport;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.api.HsmSM2APIs;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RSA and SM2 signatures, detached SM2 PKCS#7 and the RSA PKCS#7 SignedData (H38, H40, H42, H46). */
class DigitalSignatureTest {

	static String[] rsa;
	static String[] sm2;
	final DigitalSignature signature = new DigitalSignature();
	/**
	 * data (300 bytes) stays below the 6 KB point and big (7000 bytes) is above it, so the RSA
	 * tests cover both hashing paths.
	 */
	final byte[] data = DataProtectingTest.data(300);
	final byte[] big = DataProtectingTest.data(7000);

	@BeforeAll
	static void keys() {
		HsmTestSupport.start();
		rsa = new HsmRSAAPIs().RSAkeyPairGenerate("0", "1024");
		sm2 = new HsmSM2APIs().sm2KeyPairGenerate("0");
	}

	/** Under 6 KB the HSM hashes; from 6 KB the library hashes and signs the DigestInfo. */
	@Test
	void rsaSignAndVerify() {
		String[] sig = DigitalSignature.signBySHA256WithRSA(rsa[2], data);
		assertEquals("0000", sig[0]);
		assertTrue(signature.verifyBySHA256WithRSA(rsa[1], data, Hex.decode(sig[1])));
		// A signature made over data must fail against big.
		assertFalse(signature.verifyBySHA256WithRSA(rsa[1], big, Hex.decode(sig[1])));
		assertTrue(signature.verifyBySHA1WithRSA(rsa[1], data, Hex.decode(DigitalSignature.signBySHA1WithRSA(rsa[2], data)[1])));
		assertTrue(signature.verifyBySHA384WithRSA(rsa[1], big, Hex.decode(DigitalSignature.signBySHA384WithRSA(rsa[2], big)[1])));
		assertTrue(signature.verifyBySHA512WithRSA(rsa[1], big, Hex.decode(DigitalSignature.signBySHA512WithRSA(rsa[2], big)[1])));
		String[] bigSig = DigitalSignature.signBySHA256WithRSA(rsa[2], big);
		// With code "2", signBySHAwithRSA gives exactly the same signature as signBySHA256WithRSA
		// on big.
		assertEquals(bigSig[1], DigitalSignature.signBySHAwithRSA(rsa[2], big, "2")[1]);
		String[] small = DigitalSignature.signBySHAwithRSA(rsa[2], data, "2");
		assertTrue(signature.verifyBySHAWithRSA(rsa[1], data, "2", Hex.decode(small[1])));
		assertTrue(signature.verifyBySHAWithRSA(rsa[1], big, "2", Hex.decode(bigSig[1])));
		// The large-message signature must not verify for the small message, even with the same
		// key and code.
		assertFalse(signature.verifyBySHAWithRSA(rsa[1], data, "2", Hex.decode(bigSig[1])));
	}

	@Test
	void rsaPkcs7SignedDataCarriesTheHsmSignature() throws Exception {
		// This local RSA pair only fills the certificate's subject key. The SignedData is signed
		// with the HSM key rsa[2], so the test does not need the certificate to match that key.
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X509CertificateHolder holder = certificate(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()), 7);
		Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);
		String[] p7 = signature.rsaPkcs7Sign(rsa[2], new Certificate[] {cert}, null, "SHA256", data);
		assertEquals("0000", p7[0]);
		CMSSignedData signed = new CMSSignedData(Hex.decode(p7[1]));
		assertArrayEquals(data, (byte[]) signed.getSignedContent().getContent());
		// getMatches(null) returns every certificate; the first one must be the certificate that
		// was passed in.
		assertEquals(holder, signed.getCertificates().getMatches(null).iterator().next());
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		assertEquals(NISTObjectIdentifiers.id_sha256.getId(), signer.getDigestAlgOID());
		// The signer is identified by the certificate's serial number, 7.
		assertEquals(BigInteger.valueOf(7), signer.getSID().getSerialNumber());
		// The SignerInfo signature must equal a plain RSAsign over the content with code "2".
		assertEquals(new HsmRSAAPIs().RSAsign(rsa[2], "2", data)[1], Hex.toHexString(signer.getSignature()));
		// An unsupported digest name such as "MD5" is refused with "9997".
		assertEquals("9997", signature.rsaPkcs7Sign(rsa[2], new Certificate[] {cert}, null, "MD5", data)[0]);
	}

	@Test
	void sm2SignAndVerify(@TempDir Path dir) throws Exception {
		for (byte[] message : new byte[][] {data, big}) {
			// With a null user ID, signing and verifying agree. Verifying with the ID "other" must
			// fail, because the ID is part of what is hashed.
			String[] sig = signature.signBySM2(sm2[2], message, null);
			assertEquals("0000", sig[0]);
			assertTrue(signature.verifyBySM2(sm2[1], message, null, Hex.decode(sig[1])));
			assertFalse(signature.verifyBySM2(sm2[1], message, "other".getBytes(), Hex.decode(sig[1])));
		}
		// The message is hashed with SM3 here, so the WithoutSm3 pair signs the 32-byte digest
		// directly. The raw message then fails against that signature.
		byte[] digest = Hex.decode(DataIntegrityTest.digest(new SM3Digest(), data));
		String[] raw = signature.signBySM2WithoutSm3(sm2[2], digest);
		assertTrue(signature.verifyBySM2WithoutSm3(sm2[1], digest, Hex.decode(raw[1])));
		assertFalse(signature.verifyBySM2WithoutSm3(sm2[1], data, Hex.decode(raw[1])));
		// a file: signed over SM3(Z || contents), written in Base64
		Path in = dir.resolve("in");
		Path out = dir.resolve("sig");
		Files.write(in, big);
		// The expected digest is recomputed from Z, which is built from the public-key
		// coordinates, followed by the file contents. The Base64 output file is decoded before
		// verification.
		assertTrue(signature.signBySM2(sm2[2], in.toString(), out.toString()));
		String zHash = DataIntegrityTest.digest(new SM3Digest(), DataIntegrityTest.concat(DataIntegrityTest.z(xy()), big));
		assertTrue(signature.verifyBySM2WithoutSm3(sm2[1], Hex.decode(zHash), Base64.decode(Files.readAllBytes(out))));
	}

	/** The detached signature is a PKCS#7 SignedData with the signer's certificate. */
	@Test
	void sm2DetachedSignatureAnd903Pack() throws Exception {
		// An SM2 certificate with serial 9 whose subject key is the HSM pair's public point.
		X509CertificateHolder cert = certificate(sm2PublicKeyInfo(xy()), 9);
		String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.toBase64String(cert.getEncoded()) + "\n-----END CERTIFICATE-----";
		// as a PEM file holds it too, with its final line end
		for (String text : new String[] {pem, pem + "\n"}) {
			String[] detached = signature.signBySM2Detach(sm2[2], data, text.getBytes());
			assertEquals("0000", detached[0]);
			CMSSignedData signed = new CMSSignedData(Base64.decode(detached[1]));
			assertEquals(cert, signed.getCertificates().getMatches(null).iterator().next());
			assertTrue(signature.verifyBySM2Detach(data, detached[1].getBytes()));
			// The detached signature does not carry the data, so verifying it with different
			// content (big) fails.
			assertFalse(signature.verifyBySM2Detach(big, detached[1].getBytes()));
		}
		HsmSM2APIs api = new HsmSM2APIs();
		byte[] hash = Hex.decode(DataIntegrityTest.digest(new SM3Digest(), data));
		String[] pack = api.generate903PACK(sm2[2], hash, Base64.toBase64String(cert.getEncoded()).getBytes());
		assertEquals("0000", pack[0]);
		// With the right hash the pack yields the public key sm2[1]; with a wrong 32-byte hash the
		// call returns "0099".
		assertEquals(sm2[1], api.extractPubKeyFrom903PACK(hash, pack[1].getBytes())[1]);
		assertEquals("0099", api.extractPubKeyFrom903PACK(new byte[32], pack[1].getBytes())[0]);
		// sm2DetachSign takes the certificate as DER rather than Base64, and the verify result's
		// element [1] is the signer's public key.
		assertEquals(sm2[1], api.sm2DetachVerify(hash, api.sm2DetachSign(sm2[2], hash, cert.getEncoded())[1].getBytes())[1]);
	}

	static String xy() {
		// Characters 16 to 143 of the public key string: 128 hex characters, i.e. the two 32-byte
		// coordinates.
		return sm2[1].substring(16, 144);
	}

	static SubjectPublicKeyInfo sm2PublicKeyInfo(String xy) {
		// Prefixing the coordinates with "04" forms an uncompressed point, tagged as an EC key on
		// the sm2p256v1 curve.
		return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
				GMObjectIdentifiers.sm2p256v1), Hex.decode("04" + xy));
	}

	/** A certificate for the key, issued (signed) by a throw-away RSA key. */
	static X509CertificateHolder certificate(SubjectPublicKeyInfo key, long serial) throws Exception {
		// The subject and issuer share one name, and the certificate is valid for one day
		// (86400000 ms). It is signed with a newly generated RSA key that is not kept.
		X500Name name = new X500Name("CN=HSM test " + serial);
		Date now = new Date();
		return new X509v3CertificateBuilder(name, BigInteger.valueOf(serial), now, new Date(now.getTime() + 86400000L),
				name, key).build(new JcaContentSignerBuilder("SHA256withRSA")
						.build(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate()));
	}
}
