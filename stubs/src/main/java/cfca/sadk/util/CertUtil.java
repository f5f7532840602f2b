/*
 * Stand-in for the cfca.sadk certificate SDK, which no reachable registry serves: only the members
 * the project calls, backed by BouncyCastle. Not the vendor's code.
 */
package cfca.sadk.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.x509.certificate.X509Cert;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Encodable;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Primitive;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.ContentInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.SignedData;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.Certificate;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Base64;

/** SM2 certificate test and PKCS#7 certificate-bundle reading. */
public class CertUtil {

	/** True for a key on the SM2 curve or an SM3withSM2 signature. */
	public static boolean isSM2Cert(X509Cert cert) {
		Certificate c = cert.getCertificate();
		AlgorithmIdentifier keyAlg = c.getSubjectPublicKeyInfo().getAlgorithm();
		ASN1Encodable params = keyAlg.getParameters();
		return GMObjectIdentifiers.sm2p256v1.equals(params)
				|| GMObjectIdentifiers.sm2sign_with_sm3.equals(c.getSignatureAlgorithm().getAlgorithm());
	}

	/** The certificates of a PKCS#7 (.p7b) file, DER, Base64 or PEM. */
	public static X509Cert[] parseP7B(String path) throws PKIException {
		try {
			ContentInfo info = ContentInfo.getInstance(toDer(Files.readAllBytes(Paths.get(path))));
			SignedData sd = SignedData.getInstance(info.getContent());
			List<X509Cert> certs = new ArrayList<X509Cert>();
			if (sd.getCertificates() != null) {
				for (ASN1Encodable e : sd.getCertificates()) {
					certs.add(new X509Cert(Certificate.getInstance(e)));
				}
			}
			return certs.toArray(new X509Cert[0]);
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("cannot parse p7b " + path, e);
		}
	}

	/** DER from DER, Base64 or PEM bytes. */
	public static ASN1Primitive toDer(byte[] data) throws PKIException {
		try {
			if (data.length > 0 && data[0] == 0x30) {
				return ASN1Primitive.fromByteArray(data);
			}
			String text = new String(data, StandardCharsets.US_ASCII);
			StringBuilder b64 = new StringBuilder();
			for (String line : text.split("\r?\n")) {
				if (!line.startsWith("-----")) {
					b64.append(line.trim());
				}
			}
			return ASN1Primitive.fromByteArray(Base64.decode(b64.toString()));
		} catch (Exception e) {
			throw new PKIException("not a DER, Base64 or PEM structure", e);
		}
	}
}
