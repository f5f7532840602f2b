package com.icbc.hsm.extend.alg;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1EncodableVector;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Set;
import com.icbc.bcprov.org.bouncycastle.asn1.BERSet;
import com.icbc.bcprov.org.bouncycastle.asn1.DERNull;
import com.icbc.bcprov.org.bouncycastle.asn1.DEROctetString;
import com.icbc.bcprov.org.bouncycastle.asn1.DERSet;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.ContentInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.SignedData;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.SignerIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.SignerInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.Certificate;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.CertificateList;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.cert.CRL;
import java.security.cert.X509CRL;

/**
 * PKCS#7 SignedData (content attached) whose RSA signature is made by an HSM private key through
 * HsmRSAAPIs.RSAsign (RSA_DSG). The first certificate is the signer's; all certificates and CRLs
 * given are carried in the structure.
 */
public class PKCS7SignedData {

	private final String signKeyId;
	private final java.security.cert.Certificate[] certs;
	private final CRL[] crls;
	private final String hashIdentifier;
	private final ASN1ObjectIdentifier digestOid;

	/**
	 * @param signKeyId HSM RSA private key (cipher text)
	 * @param certs certificates, the signer's first
	 * @param crls CRLs to carry, or null
	 * @param digestAlg SHA1, SHA256, SHA384 or SHA512 (a dash and a "withRSA" suffix are allowed)
	 */
	public PKCS7SignedData(String signKeyId, java.security.cert.Certificate[] certs, CRL[] crls, String digestAlg)
			throws Exception {
		String alg = digestAlg.toUpperCase().replace("-", "").replace("WITHRSA", "");
		if ("SHA1".equals(alg)) {
			hashIdentifier = HsmCmdConstant.SHA1WITHRSA;
			digestOid = OIWObjectIdentifiers.idSHA1;
		} else if ("SHA256".equals(alg)) {
			hashIdentifier = HsmCmdConstant.SHA256WITHRSA;
			digestOid = NISTObjectIdentifiers.id_sha256;
		} else if ("SHA384".equals(alg)) {
			hashIdentifier = HsmCmdConstant.SHA384WITHRSA;
			digestOid = NISTObjectIdentifiers.id_sha384;
		} else if ("SHA512".equals(alg)) {
			hashIdentifier = HsmCmdConstant.SHA512WITHRSA;
			digestOid = NISTObjectIdentifiers.id_sha512;
		} else {
			throw new Exception("9997");
		}
		if (certs == null || certs.length == 0) {
			throw new Exception("9997");
		}
		this.signKeyId = signKeyId;
		this.certs = certs;
		this.crls = crls;
	}

	/**
	 * The DER of the SignedData ContentInfo over data; throws an Exception whose message is the
	 * HSM's return code when signing fails.
	 */
	public byte[] getEncoded(byte[] data) throws Exception {
		String[] sign = new HsmRSAAPIs().RSAsign(signKeyId, hashIdentifier, data);
		if (!AbstractHsmCmd.isReturnCodeNormal(sign[0])) {
			throw new Exception(sign[0]);
		}
		AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(digestOid, DERNull.INSTANCE);
		ASN1EncodableVector certVector = new ASN1EncodableVector();
		for (java.security.cert.Certificate cert : certs) {
			certVector.add(Certificate.getInstance(cert.getEncoded()));
		}
		ASN1Set crlSet = null;
		if (crls != null && crls.length > 0) {
			ASN1EncodableVector crlVector = new ASN1EncodableVector();
			for (CRL crl : crls) {
				crlVector.add(CertificateList.getInstance(((X509CRL) crl).getEncoded()));
			}
			crlSet = new BERSet(crlVector);
		}
		Certificate signer = Certificate.getInstance(certVector.get(0));
		SignerInfo signerInfo = new SignerInfo(
				new SignerIdentifier(new IssuerAndSerialNumber(signer.getIssuer(), signer.getSerialNumber().getValue())),
				digestAlgorithm, (ASN1Set) null, new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
				new DEROctetString(Hex.decode(sign[1])), (ASN1Set) null);
		SignedData signedData = new SignedData(new DERSet(digestAlgorithm),
				new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(data)), new BERSet(certVector), crlSet,
				new DERSet(signerInfo));
		return new ContentInfo(PKCSObjectIdentifiers.signedData, signedData).getEncoded("DER");
	}
}
