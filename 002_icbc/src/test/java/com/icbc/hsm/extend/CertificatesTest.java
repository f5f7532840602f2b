/*
 * Tests CA management against the HSM that HsmTestSupport starts, and against certificates made
 * with BouncyCastle. Certificates and P10s signed by the HSM are decoded locally, and their signed
 * part is checked with the HSM's own SM2 verify, always with the same user ID. The tool test
 * writes keys and requests to a temporary directory, runs GenerateCACertTool.main and reads its
 * PEM output. The last test needs no HSM and covers date, issuer, CRL and signature checks on
 * files made by BouncyCastle.
 */
package com.icbc.hsm.extend;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icbc.bcpkix.org.bouncycastle.cert.X509CertificateHolder;
import com.icbc.bcpkix.org.bouncycastle.pkcs.PKCS10CertificationRequest;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500Name;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Base64;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemReader;
import com.icbc.hsm.HsmTestSupport;
import com.icbc.hsm.crypto.api.HsmSM2APIs;
import com.icbc.hsm.extend.cert.CaManagement;
import com.icbc.hsm.extend.cert.GenerateCACertTool;
import com.icbc.hsm.extend.x509.Sm2Certs;
import com.icbc.hsm.software.TestKeys;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.StringReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Signature;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificatesTest {
	/**
	 * This 16-byte user ID is passed to every sm2Verify call here. Signatures made by BouncyCastle
	 * with default parameters also verify under it.
	 */
	static final byte[] ID = "1234567812345678".getBytes();
	static final String ROOT = "CN=Root CA,O=Test,C=CN";

	@TempDir
	Path dir;

	static X509CertificateHolder pem(String pem) throws Exception {
		// Reads the first PEM object from the text and parses its DER content as a certificate.
		return new X509CertificateHolder(new PemReader(new StringReader(pem)).readPemObject().getContent());
	}

	/**
	 * An SM2 key's SubjectPublicKeyInfo ends with the 64 bytes of x and y, so the last 128 hex
	 * characters are x||y without the 04 prefix.
	 */
	static String xy(KeyPair kp) {
		String spki = Hex.toHexString(kp.getPublic().getEncoded());
		return spki.substring(spki.length() - 128);
	}

	/** Certificates and P10s signed by an HSM key: structure, and the HSM's signature over the signed part. */
	@Test
	void certificateAndP10SignedByHsmKey() throws Exception {
		HsmTestSupport.start();
		// Element 1 of the result is used as the public key for verification, and element 2 as the
		// key passed for signing.
		String[] ca = new HsmSM2APIs().sm2KeyPairGenerate("0");
		CaManagement cm = new CaManagement();
		Date from = new Date(), to = new Date(from.getTime() + CertData.DAY);
		// Serial 1A2B goes through the string-issuer overload with an extra L= part that must not
		// reach the certificate; 7F goes through the X500Name overload. Both are read back as hex:
		// 0x1A2B = 6699 and 0x7F = 127.
		for (String serial : new String[] { "1A2B", "7F" }) {
			KeyPair user = CertData.keyPair(true);
			String p10 = CertData.p10("CN=user" + serial + ",O=Test,C=CN", user.getPublic(), user.getPrivate());
			String[] r = serial.equals("7F") ? cm.generateCertificate(ca[2], p10, serial, new X500Name(ROOT), from, to)
					: cm.generateCertificate(ca[2], p10, serial, ROOT + ",L=ignored", from, to);
			assertEquals("0000", r[0]);
			X509CertificateHolder cert = pem(r[1]);
			assertEquals(new X500Name("CN=user" + serial + ",O=Test,C=CN"), cert.getSubject());
			assertEquals(new X500Name(ROOT), cert.getIssuer());
			assertEquals(new BigInteger(serial, 16), cert.getSerialNumber());
			assertArrayEquals(user.getPublic().getEncoded(), cert.getSubjectPublicKeyInfo().getEncoded());
			// The HSM checks the certificate's signature over the DER TBS part with the CA public
			// key.
			assertEquals("0000", new HsmSM2APIs().sm2Verify(ca[1], "2", ID, cert.toASN1Structure().getTBSCertificate().getEncoded(),
					cert.getSignature())[0]);
			HashMap<String, String> xy = cm.parseXYFromP10(p10);
			assertEquals("0000", xy.get("returnCode"));
			assertEquals(xy(user), xy.get("publickey"));
		}
		KeyPair a = CertData.keyPair(true), b = CertData.keyPair(true);
		// The request carries a's public key but is signed with b's private key, so its signature
		// does not verify, and both calls report 1501.
		String forged = CertData.p10("CN=x", a.getPublic(), b.getPrivate());
		assertEquals("1501", cm.generateCertificate(ca[2], forged, "01", ROOT, from, to)[0]);
		assertEquals("1501", cm.parseXYFromP10(forged).get("returnCode"));

		for (String subject : new String[] { "CN=Sub One,O=Test,C=CN", "CN=Sub Two,O=Test" }) {
			String xy = xy(CertData.keyPair(true));
			// an imported public key, and one of a key pair that the HSM generated
			String[] local = subject.endsWith("C=CN") ? new HsmSM2APIs().sm2PubKeyImport("0", xy.substring(0, 64), xy.substring(64))
					: new HsmSM2APIs().sm2KeyPairGenerate("0");
			// Characters 16 to 144 of the HSM key string hold the 128 hex digits of x||y,
			// lowercased to match the Hex output.
			xy = local[1].substring(16, 144).toLowerCase();
			String[] r = cm.generateSm2P10(ca[2], local[1], subject);
			assertEquals("0000", r[0]);
			PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.decode(r[1]));
			assertEquals(new X500Name(subject), p10.getSubject());
			// The P10's key bit string is the uncompressed point: 04 followed by x and y.
			assertEquals("04" + xy, Hex.toHexString(p10.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()));
			assertEquals("0000", new HsmSM2APIs().sm2Verify(ca[1], "2", ID, p10.toASN1Structure().getCertificationRequestInfo().getEncoded(),
					p10.getSignature())[0]);
		}

		// a self-signed certificate through the HSM: a real SM2 signature, so the local checks accept it
		String[] self = cm.generateCertificateSelf(ca[2], ca[1], ROOT, "0B", ROOT, from, to);
		assertEquals("0000", self[0]);
		// The self-signed certificate serves as both leaf and root, so the chain check verifies it
		// against its own key.
		assertTrue(cm.verifyCertificateChain(CertData.b64(pem(self[1])), CertData.b64(pem(self[1]))));
		// a signature made elsewhere (SM3withSM2, default ID) verifies under the imported public key
		KeyPair user = CertData.keyPair(true);
		Signature s = Signature.getInstance("SM3withSM2", TestKeys.BC);
		s.initSign(user.getPrivate());
		byte[] data = "signed text".getBytes();
		s.update(data);
		byte[] sig = s.sign();
		String[] imported = new HsmSM2APIs().sm2PubKeyImport("0", xy(user).substring(0, 64), xy(user).substring(64));
		assertEquals("0000", new HsmSM2APIs().sm2Verify(imported[1], "2", ID, data, sig)[0]);
		// The same signature over different bytes yields 0099 instead of 0000.
		assertEquals("0099", new HsmSM2APIs().sm2Verify(imported[1], "2", ID, ROOT.getBytes(), sig)[0]);
	}

	/** GenerateCACertTool: two CA certificates from P10 files, signed with the root key; a bad P10 stops it. */
	@Test
	void generateCaCertTool() throws Exception {
		HsmTestSupport.start();
		String[] root = new HsmSM2APIs().sm2KeyPairGenerate("0"), second = new HsmSM2APIs().sm2KeyPairGenerate("0");
		KeyPair rootKp = CertData.keyPair(true), secondKp = CertData.keyPair(true);
		// The HSM private keys go to key files, and the root P10 is made through the HSM, while
		// the second CA's P10 is signed locally by BouncyCastle.
		Files.write(dir.resolve("root.key"), root[2].getBytes());
		Files.write(dir.resolve("second.key"), second[2].getBytes());
		Files.write(dir.resolve("root.p10"), new CaManagement().generateSm2P10(root[2], root[1], ROOT)[1].getBytes());
		Files.write(dir.resolve("second.p10"), CertData.p10("CN=Second CA,O=Test,C=CN", secondKp.getPublic(), secondKp.getPrivate()).getBytes());
		Files.write(dir.resolve("issuer.txt"), ROOT.getBytes());
		String[] args = { "127.0.0.1", "root.key", "root.p10", "second.key", "second.p10", "issuer.txt", "01", "02", "root.pem", "second.pem" };
		// Index 0 is the host and indexes 6 and 7 are the serials 01 and 02. Every other argument
		// is a file name placed in the temporary directory.
		for (int i = 1; i < args.length; i++) {
			if (i != 6 && i != 7) {
				args[i] = dir.resolve(args[i]).toString();
			}
		}
		GenerateCACertTool.main(args);
		X509CertificateHolder rootCert = pem(Files.readString(dir.resolve("root.pem")));
		X509CertificateHolder secondCert = pem(Files.readString(dir.resolve("second.pem")));
		assertEquals(rootCert.getSubject(), rootCert.getIssuer());
		// the chain check also checks the root's own signature
		assertTrue(new CaManagement().verifyCertificateChain(CertData.b64(secondCert), CertData.b64(rootCert)));
		assertEquals(BigInteger.ONE, rootCert.getSerialNumber());
		assertEquals(new X500Name("CN=Second CA,O=Test,C=CN"), secondCert.getSubject());
		assertEquals(new X500Name(ROOT), secondCert.getIssuer());
		assertEquals(BigInteger.TWO, secondCert.getSerialNumber());
		// The second CA certificate must carry a signature by the root HSM key over its TBS bytes.
		assertEquals("0000", new HsmSM2APIs().sm2Verify(root[1], "2", ID, secondCert.toASN1Structure().getTBSCertificate().getEncoded(),
				secondCert.getSignature())[0]);

		// A root P10 whose key does not match its signer stops the tool before it writes, so the
		// new output file must not appear.
		Files.write(dir.resolve("root.p10"), CertData.p10(ROOT, rootKp.getPublic(), secondKp.getPrivate()).getBytes());
		args[8] = dir.resolve("again.pem").toString();
		GenerateCACertTool.main(args);
		assertFalse(Files.exists(dir.resolve("again.pem")));
	}

	/** Sm2Certs and CaManagement's checks on certificates signed by BouncyCastle. */
	@Test
	void sm2CertificateChecks() throws Exception {
		KeyPair rootKp = CertData.keyPair(true), otherKp = CertData.keyPair(true), userKp = CertData.keyPair(true);
		// root is valid from one day ago for ten days, valid and foreign from one day ago to one
		// day ahead, and expired ended one day ago. foreign has a different issuer and key.
		X509CertificateHolder root = CertData.cert(ROOT, rootKp.getPublic(), ROOT, rootKp.getPrivate(), 1, -1, 10);
		X509CertificateHolder valid = CertData.cert("CN=valid", userKp.getPublic(), ROOT, rootKp.getPrivate(), 10, -1, 1);
		X509CertificateHolder expired = CertData.cert("CN=expired", userKp.getPublic(), ROOT, rootKp.getPrivate(), 11, -3, -1);
		X509CertificateHolder foreign = CertData.cert("CN=foreign", userKp.getPublic(), "CN=Other CA", otherKp.getPrivate(), 12, -1, 1);
		Path cas = Files.createDirectory(dir.resolve("ca")), crls = Files.createDirectory(dir.resolve("crl"));
		Files.write(cas.resolve("root.cer"), root.getEncoded());
		// The CRL revokes serial 11, the expired certificate, so isInValid reports that
		// certificate and not the valid one.
		Files.write(crls.resolve("root.crl"), CertData.crl(ROOT, rootKp.getPrivate(), 11));
		Path validFile = dir.resolve("valid.cer"), expiredFile = dir.resolve("expired.cer"), foreignFile = dir.resolve("foreign.cer");
		// The valid certificate is written as Base64 text and the others as DER, so both file
		// forms are read.
		Files.write(validFile, CertData.b64(valid).getBytes());
		Files.write(expiredFile, expired.getEncoded());
		Files.write(foreignFile, foreign.getEncoded());

		assertTrue(Sm2Certs.dateValidate(validFile.toString()));
		assertFalse(Sm2Certs.dateValidate(expiredFile.toString()));
		String[] info = Sm2Certs.getCertInfo(validFile.toString());
		assertEquals("CN=valid", info[0]);
		assertEquals(ROOT, info[1]);
		// Serial 10 comes back as the hex string A.
		assertEquals("A", info[2]);
		assertTrue(Sm2Certs.caValidate(validFile.toString(), cas.toString()));
		assertFalse(Sm2Certs.caValidate(foreignFile.toString(), cas.toString()));
		assertTrue(Sm2Certs.isInValid(expiredFile.toString(), crls.toString()));
		assertFalse(Sm2Certs.isInValid(validFile.toString(), crls.toString()));
		KeyPair rsa = CertData.keyPair(false);
		Files.write(dir.resolve("rsa.cer"), CertData.cert("CN=rsa", rsa.getPublic(), "CN=rsa", rsa.getPrivate(), 5, -1, 1).getEncoded());
		// An RSA certificate is not SM2, so isSM2cer returns null.
		assertNull(Sm2Certs.isSM2cer(dir.resolve("rsa.cer").toString()));

		CaManagement cm = new CaManagement();
		assertTrue(cm.verifyCertificateChain(CertData.b64(valid), CertData.b64(root)));
		assertFalse(cm.verifyCertificateChain(CertData.b64(foreign), CertData.b64(root)));
		for (byte[] data : new byte[][] { "signed text".getBytes(), new byte[100] }) {
			Signature s = Signature.getInstance("SM3withSM2", TestKeys.BC);
			s.initSign(userKp.getPrivate());
			s.update(data);
			String sig = Base64.toBase64String(s.sign());
			// The Base64 signature must verify only over the bytes that were signed.
			assertTrue(cm.verifySignature(CertData.b64(valid), data, sig));
			assertFalse(cm.verifySignature(CertData.b64(valid), "other".getBytes(), sig));
		}
	}
}
