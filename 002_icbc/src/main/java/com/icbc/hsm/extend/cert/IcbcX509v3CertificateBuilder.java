/*
 * Thin subclass of X509v3CertificateBuilder. One constructor passes every field straight through,
 * and the other takes the issuer name from the subject of an existing signing certificate, so that
 * a child certificate names its parent as issuer.
 */
package com.icbc.hsm.extend.cert;

import com.icbc.bcpkix.org.bouncycastle.cert.X509CertificateHolder;
import com.icbc.bcpkix.org.bouncycastle.cert.X509v3CertificateBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500Name;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

/**
 * Icbc提供的证书体builder构造器.
 */
public class IcbcX509v3CertificateBuilder extends X509v3CertificateBuilder {
	public IcbcX509v3CertificateBuilder(X500Name issuer, BigInteger serial, Date notBefore, Date notAfter,
			X500Name subject, SubjectPublicKeyInfo publicKeyInfo) throws IOException {
		super(issuer, serial, notBefore, notAfter, subject, publicKeyInfo);
	}

	public IcbcX509v3CertificateBuilder(X509CertificateHolder signingCertHolder, BigInteger serial, Date notBefore,
			Date notAfter, X500Name subject, SubjectPublicKeyInfo publicKeyInfo) throws IOException {
		// Only the signing certificate's subject is used; its key and extensions are not carried
		// over.
		super(signingCertHolder.getSubject(), serial, notBefore, notAfter, subject, publicKeyInfo);
	}
}
