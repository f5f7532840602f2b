/*
 * Tests CMS and PKCS#7 signing with keys from PKCS#12 files written by CertData.pfx, checking each
 * signature's signer serial and verifying it with DigitalSignature or CmsSignature. Another test
 * extracts an SM2 public key from a certificates-only PKCS#7. The last test runs the Pkcs7Signer
 * and PfxParser main methods in child JVMs.
 */
package com.icbc.hsm.extend;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icbc.bcpkix.org.bouncycastle.cert.X509CertificateHolder;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSAbsentContent;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSSignedData;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSSignedDataGenerator;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Base64;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;
import com.icbc.hsm.crypto.application.DigitalSignature;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CmsPkcs7Test {
	@TempDir
	Path dir;

	static BigInteger signerSerial(byte[] cms) throws Exception {
		// Parses the CMS bytes and returns the serial number from the first signer's identifier,
		// which shows which certificate signed.
		return new CMSSignedData(cms).getSignerInfos().getSigners().iterator().next().getSID().getSerialNumber();
	}

	@Test
	void cmsSignAndVerifyWithPfxKeys() throws Exception {
		String one = dir.resolve("one.pfx").toString(), two = dir.resolve("two.pfx").toString();
		X509Certificate[] c1 = CertData.pfx(dir.resolve("one.pfx"), "pw1", "signer");
		X509Certificate[] c2 = CertData.pfx(dir.resolve("two.pfx"), "pw2", "first", "second");
		byte[] data1 = "first text".getBytes(), data2 = "second text".getBytes();
		DigitalSignature ds = new DigitalSignature();

		// Without an alias, CMSSign returns the code, the file path and a Base64 CMS signature,
		// made here with the file's only key.
		String[] r = DigitalSignature.CMSSign(one, "SHA256withRSA", "pw1", data1);
		assertEquals("0000", r[0]);
		assertEquals(one, r[1]);
		byte[] sig = Base64.decode(r[2]);
		assertEquals(c1[0].getSerialNumber(), signerSerial(sig));
		assertTrue(ds.CMSVerify(data1, sig));
		assertFalse(ds.CMSVerify(data2, sig));

		// With an alias, the key stored under that alias signs, as the serial of the first or
		// second certificate confirms.
		r = DigitalSignature.CMSSign(two, "SHA256withRSA", "pw2", "first", data2);
		assertEquals(c2[0].getSerialNumber(), signerSerial(Base64.decode(r[2])));
		assertTrue(ds.CMSVerify(data2, Base64.decode(r[2])));
		r = DigitalSignature.CMSSign(two, "SHA256withRSA", "pw2", "second", data2);
		assertEquals(c2[1].getSerialNumber(), signerSerial(Base64.decode(r[2])));
		assertTrue(new CmsSignature().verify(Base64.decode(r[2]), data2));

		// A wrong password yields only 7001 and an unknown alias yields only 7002, each as a
		// one-element array.
		assertArrayEquals(new String[] { "7001" }, DigitalSignature.CMSSign(one, "SHA256withRSA", "bad", data1));
		assertArrayEquals(new String[] { "7002" }, DigitalSignature.CMSSign(two, "SHA256withRSA", "pw2", "none", data1));
	}

	@Test
	void pfxParseAndPkcs7Sign() throws Exception {
		String[] aliases = { "a", "b" };
		X509Certificate[] certs = CertData.pfx(dir.resolve("k.pfx"), "pw", aliases);
		KeyStore ks = PfxParser.loadKeyStore(dir.resolve("k.pfx").toString(), "pw");
		for (int i = 0; i < aliases.length; i++) {
			String alias = aliases[i];
			X509Certificate cert = certs[i];
			// Each alias yields its own certificate and a chain of one, because pfx stores each
			// entry with only its self-signed certificate.
			keyPairHolder h = PfxParser.parse(ks, "pw", alias);
			assertEquals(cert, h.getCertificate());
			assertEquals(1, h.getCertificateChain().size());
			byte[] sig = Pkcs7Signer.pkcs7Sign(h, alias.getBytes(), null);
			assertEquals(cert.getSerialNumber(), signerSerial(sig));
			assertTrue(new CmsSignature().verify(sig, alias.getBytes()));
			assertFalse(new CmsSignature().verify(sig, "other".getBytes()));
		}
		// A wrong store password makes loadKeyStore return null.
		assertNull(PfxParser.loadKeyStore(dir.resolve("k.pfx").toString(), "wrong"));
	}

	@Test
	void sm2PublicKeyFromPkcs7() throws Exception {
		KeyPair[] keys = { CertData.keyPair(true), CertData.keyPair(true) };
		CMSSignedDataGenerator both = new CMSSignedDataGenerator();
		for (KeyPair kp : keys) {
			X509CertificateHolder cert = CertData.cert("CN=sm2", kp.getPublic(), "CN=sm2", kp.getPrivate(), 7, -1, 1);
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addCertificate(cert);
			both.addCertificate(cert);
			// A certificates-only PKCS#7 with absent content, Base64-encoded because
			// parseCertXY_Pkcs7 takes that form.
			byte[] p7 = Base64.encode(gen.generate(new CMSAbsentContent()).getEncoded());
			String[] r = new ParsePKCS7().parseCertXY_Pkcs7(p7);
			assertEquals("0000", r[0]);
			String spki = Hex.toHexString(kp.getPublic().getEncoded());
			// The result must be the last 128 hex characters of the SPKI, which are the key's
			// x||y.
			assertEquals(spki.substring(spki.length() - 128), r[1]);
		}
		// When one PKCS#7 holds both certificates, the parser is expected to return 9997.
		assertEquals("9997", new ParsePKCS7().parseCertXY_Pkcs7(Base64.encode(both.generate(new CMSAbsentContent()).getEncoded()))[0]);
	}

	/** PfxParser.main and Pkcs7Signer.main read the key store "D:\sample-keystore.pfx" in the working directory. */
	@Test
	void mainsReadTheFixedKeyStore() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		for (String run : new String[] { "r1", "r2" }) {
			// Each run gets its own working directory, and the key store file with the fixed name
			// is created there, so the two runs share no files.
			File wd = Files.createDirectory(dir.resolve(run)).toFile();
			X509Certificate cert = CertData.pfx(wd.toPath().resolve("D:\\sample-keystore.pfx"), "<pfx-password>", "s" + run)[0];
			Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Pkcs7Signer.class.getName())
					.directory(wd).redirectErrorStream(true).start();
			// stderr is merged into the output, which is split on whitespace. The last token is
			// the Base64 signature and the token before it is the same bytes in hex.
			String[] out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim().split("\\s+");
			assertEquals(0, p.waitFor());
			byte[] sig = Base64.decode(out[out.length - 1]);
			assertArrayEquals(Hex.decode(out[out.length - 2]), sig);
			assertTrue(new CmsSignature().verify(sig, "test pkcs7 detach sign".getBytes()));
			// The signature must cover the fixed text and come from the certificate created for
			// this run.
			assertEquals(cert.getSerialNumber(), signerSerial(sig));

			p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), PfxParser.class.getName())
					.directory(wd).redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			// PfxParser's output is read to the end so that the child cannot block on a full pipe.
			// Only its exit code is checked.
			assertEquals(0, p.waitFor());
		}
	}
}
