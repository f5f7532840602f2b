/*
 * Stand-in for the cfca.sadk certificate SDK, which no reachable registry serves: only the members
 * the project calls, backed by BouncyCastle. Not the vendor's code.
 */
package cfca.sadk.x509.certificate;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.util.CertUtil;

import com.icbc.bcprov.org.bouncycastle.asn1.x509.CertificateList;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.TBSCertList;

/** Validity-date and offline CRL checks of a certificate. */
public class X509CertVerifier {

	/** True while now lies within the certificate's validity. */
	public static boolean verifyCertDate(X509Cert cert) {
		Date now = new Date();
		return !now.before(cert.getNotBefore()) && !now.after(cert.getNotAfter());
	}

	/** False when the CRL file (DER, Base64 or PEM) from the certificate's issuer lists its serial. */
	public static boolean verifyCertByCRLOutLine(X509Cert cert, String crlPath) throws PKIException {
		CertificateList crl;
		try {
			crl = CertificateList.getInstance(CertUtil.toDer(Files.readAllBytes(Paths.get(crlPath))));
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("cannot read CRL " + crlPath, e);
		}
		if (!crl.getIssuer().equals(cert.getCertificate().getIssuer())) {
			return true;
		}
		BigInteger serial = cert.getCertificate().getSerialNumber().getValue();
		TBSCertList.CRLEntry[] entries = crl.getRevokedCertificates();
		for (TBSCertList.CRLEntry entry : entries) {
			if (entry.getUserCertificate().getValue().equals(serial)) {
				return false;
			}
		}
		return true;
	}
}
