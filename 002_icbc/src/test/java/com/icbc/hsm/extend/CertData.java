/*
 * Builds BouncyCastle test material for the other tests: key pairs, certificates, CRLs, P10
 * requests and PKCS#12 files. cert, crl and p10 all sign through signer, which chooses the
 * algorithm from the signing key: an RSA issuer key gets SHA256withRSA and any other key gets
 * SM3withSM2. pfx combines keyPair and cert to write self-signed entries to disk.
 */
package com.icbc.hsm.extend;

import com.icbc.bcpkix.org.bouncycastle.cert.X509CertificateHolder;
import com.icbc.bcpkix.org.bouncycastle.cert.X509v2CRLBuilder;
import com.icbc.bcpkix.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import com.icbc.bcpkix.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import com.icbc.bcpkix.org.bouncycastle.operator.ContentSigner;
import com.icbc.bcpkix.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import com.icbc.bcpkix.org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500Name;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Base64;
import com.icbc.hsm.software.TestKeys;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

/** Test material made with BouncyCastle: SM2/RSA key pairs, certificates, CRLs, P10 requests, PFX files. */
final class CertData {
	/**
	 * Milliseconds in a day (24 × 60 × 60 × 1000), used to offset validity dates from the current
	 * time.
	 */
	static final long DAY = 86400000L;

	private CertData() {
	}

	/**
	 * true gives an EC pair on the sm2p256v1 curve and false gives a 1024-bit RSA pair, both from
	 * the test BouncyCastle provider.
	 */
	static KeyPair keyPair(boolean sm2) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance(sm2 ? "EC" : "RSA", TestKeys.BC);
		if (sm2) {
			gen.initialize(new ECGenParameterSpec("sm2p256v1"));
		} else {
			gen.initialize(1024);
		}
		return gen.generateKeyPair();
	}

	static ContentSigner signer(PrivateKey key) throws Exception {
		return new JcaContentSignerBuilder(key.getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SM3withSM2")
				.setProvider(TestKeys.BC).build(key);
	}

	/** A certificate of subject/key, issued by issuer with issuerKey, valid from now+fromDays to now+toDays. */
	static X509CertificateHolder cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey, long serial,
			int fromDays, int toDays) throws Exception {
		long now = System.currentTimeMillis();
		// fromDays * DAY is computed in long because DAY is a long, so negative offsets such as -3
		// days give past dates without int overflow.
		return new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial), new Date(now + fromDays * DAY),
				new Date(now + toDays * DAY), new X500Name(subject), key).build(signer(issuerKey));
	}

	static String b64(X509CertificateHolder cert) throws Exception {
		return Base64.toBase64String(cert.getEncoded());
	}

	static byte[] crl(String issuer, PrivateKey issuerKey, long... revoked) throws Exception {
		// The CRL's this-update time is the current time. Each listed serial becomes an entry
		// revoked now with reason code 0.
		X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name(issuer), new Date());
		for (long serial : revoked) {
			b.addCRLEntry(BigInteger.valueOf(serial), new Date(), 0);
		}
		return b.build(signer(issuerKey)).getEncoded();
	}

	/** Base64 DER P10 of subject carrying key's public key, signed with signKey. */
	static String p10(String subject, PublicKey key, PrivateKey signKey) throws Exception {
		return Base64.toBase64String(new PKCS10CertificationRequestBuilder(new X500Name(subject),
				SubjectPublicKeyInfo.getInstance(key.getEncoded())).build(signer(signKey)).getEncoded());
	}

	/** A PFX with one key entry per alias (RSA, self-signed certificate); returns the certificates. */
	static X509Certificate[] pfx(Path file, String password, String... aliases) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with null creates an empty store; setKeyEntry on a KeyStore that was never
		// loaded throws.
		ks.load(null, null);
		X509Certificate[] certs = new X509Certificate[aliases.length];
		for (int i = 0; i < aliases.length; i++) {
			KeyPair kp = keyPair(false);
			String dn = "CN=" + aliases[i] + ",O=Test";
			// Each alias gets a new RSA pair and a self-signed certificate with serial i + 1,
			// valid from one day ago to one day ahead. The same password protects each entry and
			// the file.
			certs[i] = new JcaX509CertificateConverter().getCertificate(cert(dn, kp.getPublic(), dn, kp.getPrivate(), i + 1, -1, 1));
			ks.setKeyEntry(aliases[i], kp.getPrivate(), password.toCharArray(), new X509Certificate[] { certs[i] });
		}
		try (FileOutputStream out = new FileOutputStream(file.toFile())) {
			ks.store(out, password.toCharArray());
		}
		return certs;
	}
}
