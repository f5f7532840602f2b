/*
 * Stand-in for the cfca.sadk certificate SDK, which no reachable registry serves: only the members
 * the project calls, backed by BouncyCastle. Not the vendor's code.
 */
package cfca.sadk.x509.certificate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.Date;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.util.CertUtil;

import com.icbc.bcprov.org.bouncycastle.asn1.x509.Certificate;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.SM2Signer;
import com.icbc.bcprov.org.bouncycastle.crypto.util.PublicKeyFactory;

/** An X.509 certificate read from DER, Base64 or PEM bytes, or from a file holding one of them. */
public class X509Cert {

	private final Certificate cert;

	public X509Cert(byte[] data) throws PKIException {
		this.cert = Certificate.getInstance(CertUtil.toDer(data));
	}

	public X509Cert(String path) throws PKIException {
		this(read(path));
	}

	public X509Cert(Certificate cert) {
		this.cert = cert;
	}

	private static byte[] read(String path) throws PKIException {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			throw new PKIException("cannot read " + path, e);
		}
	}

	public Certificate getCertificate() {
		return cert;
	}

	public String getSubject() {
		return cert.getSubject().toString();
	}

	public String getIssuer() {
		return cert.getIssuer().toString();
	}

	/** The serial number in upper-case hex. */
	public String getStringSerialNumber() {
		return cert.getSerialNumber().getValue().toString(16).toUpperCase();
	}

	public Date getNotBefore() {
		return cert.getStartDate().getDate();
	}

	public Date getNotAfter() {
		return cert.getEndDate().getDate();
	}

	/** The public key; getEncoded() gives the SubjectPublicKeyInfo DER. */
	public PublicKey getPublicKey() throws PKIException {
		final byte[] spki;
		try {
			spki = cert.getSubjectPublicKeyInfo().getEncoded();
		} catch (IOException e) {
			throw new PKIException("bad public key", e);
		}
		return new PublicKey() {
			private static final long serialVersionUID = 1L;

			public String getAlgorithm() {
				return "EC";
			}

			public String getFormat() {
				return "X.509";
			}

			public byte[] getEncoded() {
				return spki.clone();
			}
		};
	}

	/** Checks this certificate's SM3withSM2 signature (default user ID) with the issuer's key. */
	public boolean verify(PublicKey issuerKey) throws PKIException {
		try {
			AsymmetricKeyParameter key = PublicKeyFactory.createKey(SubjectPublicKeyInfo.getInstance(issuerKey.getEncoded()));
			SM2Signer signer = new SM2Signer(new SM3Digest());
			signer.init(false, key);
			byte[] tbs = cert.getTBSCertificate().getEncoded();
			signer.update(tbs, 0, tbs.length);
			return signer.verifySignature(cert.getSignature().getOctets());
		} catch (Exception e) {
			throw new PKIException("verify failed: " + e.getMessage(), e);
		}
	}
}
