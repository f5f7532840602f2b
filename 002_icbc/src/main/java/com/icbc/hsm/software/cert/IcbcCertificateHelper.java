/*
 * Extracts a certificate's public key as a ClearKeyParameter from DER, bare Base64 or PEM input.
 * Text input is stripped of armour lines and decoded before parsing; the key's algorithm OID then
 * picks SM2 or RSA.
 */
package com.icbc.hsm.software.cert;

import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.Certificate;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.utils.encoders.Base64;

/**
 * Reads the public key of an X.509 certificate.
 */
public class IcbcCertificateHelper {

	private IcbcCertificateHelper() {
	}

	/**
	 * @param cert certificate as DER, Base64 or PEM
	 * @return SM2 public key (04||X||Y) or RSA public key (PKCS#1 DER)
	 */
	public static HsmKeyParameter getPubicKeyFromCert(byte[] cert) throws Exception {
		// ISO-8859-1 maps each byte to one char, so binary DER survives the round trip; the regex
		// drops PEM BEGIN/END lines.
		String text = new String(cert, "ISO-8859-1").replaceAll("-----[^-]+-----", "").trim();
		// Only Base64 characters and whitespace means text to decode; anything else, such as raw
		// DER, is parsed unchanged.
		byte[] der = text.matches("[\\p{Alnum}+/=\\s]+") ? Base64.decode(text.replaceAll("\\s", "")) : cert;
		SubjectPublicKeyInfo spki = Certificate.getInstance(der).getSubjectPublicKeyInfo();
		// Any EC key is taken as SM2.
		if (X9ObjectIdentifiers.id_ecPublicKey.equals(spki.getAlgorithm().getAlgorithm())) {
			return ClearKeyParameter.getInstance("SM2", false, spki.getPublicKeyData().getBytes());
		}
		if (PKCSObjectIdentifiers.rsaEncryption.equals(spki.getAlgorithm().getAlgorithm())) {
			return ClearKeyParameter.getInstance("RSA", false, spki.parsePublicKey().getEncoded());
		}
		throw new Exception("certificate key type not support! " + spki.getAlgorithm().getAlgorithm());
	}
}
