package com.icbc.hsm.extend;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Encodable;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Integer;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Primitive;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Set;
import com.icbc.bcprov.org.bouncycastle.asn1.DEROctetString;
import com.icbc.bcprov.org.bouncycastle.asn1.DERSet;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.ContentInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.EnvelopedData;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.RecipientIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.RecipientInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500Name;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.Certificate;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * ASN.1 pieces of the SM2 digital envelope: certificates (PEM or Base64 text), their issuer and
 * serial number, and PKCS#7 EnvelopedData with one recipient (issuer and serial number), an
 * SM2-encrypted SM4 key and SM4-ECB encrypted content.
 */
public class IcbcAsn1 {

	/** DER of this structure, in hex. */
	public String alldata;

	private final ASN1Encodable asn1;

	private IcbcAsn1(ASN1Encodable asn1) {
		this.asn1 = asn1;
		try {
			this.alldata = Hex.toHexString(asn1.toASN1Primitive().getEncoded("DER"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A certificate from PEM or Base64 text; null when it cannot be parsed. */
	public static IcbcAsn1 parseCert(String cert) {
		try {
			String b64 = cert.replaceAll("-----[^-]+-----", "").replaceAll("\\s", "");
			return new IcbcAsn1(Certificate.getInstance(Base64.decode(b64)));
		} catch (Exception e) {
			return null;
		}
	}

	public static IcbcAsn1 getIssuerStruct(IcbcAsn1 cert) {
		return new IcbcAsn1(((Certificate) cert.asn1).getIssuer());
	}

	public static IcbcAsn1 getSerialNumberStruct(IcbcAsn1 cert) {
		return new IcbcAsn1(((Certificate) cert.asn1).getSerialNumber());
	}

	/** EnvelopedData for the certificate of issuer and serial, from the encrypted key and data (hex). */
	public static IcbcAsn1 buildEnvelopedData(IcbcAsn1 issuer, IcbcAsn1 serial, String encryptedKey,
			String encryptedData) {
		IssuerAndSerialNumber recipient = new IssuerAndSerialNumber(X500Name.getInstance(issuer.asn1),
				ASN1Integer.getInstance(serial.asn1).getValue());
		KeyTransRecipientInfo keyTrans = new KeyTransRecipientInfo(new RecipientIdentifier(recipient),
				new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt), new DEROctetString(Hex.decode(encryptedKey)));
		EncryptedContentInfo content = new EncryptedContentInfo(PKCSObjectIdentifiers.data,
				new AlgorithmIdentifier(GMObjectIdentifiers.sms4_ecb), new DEROctetString(Hex.decode(encryptedData)));
		EnvelopedData enveloped = new EnvelopedData(null, new DERSet(new RecipientInfo(keyTrans)), content,
				(ASN1Set) null);
		return new IcbcAsn1(new ContentInfo(PKCSObjectIdentifiers.envelopedData, enveloped));
	}

	/** EnvelopedData from its DER; null when it is not one. */
	public static IcbcAsn1 parseEnvelope(byte[] der) {
		try {
			ContentInfo info = ContentInfo.getInstance(ASN1Primitive.fromByteArray(der));
			return new IcbcAsn1(EnvelopedData.getInstance(info.getContent()));
		} catch (Exception e) {
			return null;
		}
	}

	/** The encrypted key of the (first) recipient, in hex. */
	public static String getEncryptedKey(IcbcAsn1 envelope) {
		RecipientInfo info = RecipientInfo.getInstance(((EnvelopedData) envelope.asn1).getRecipientInfos().getObjectAt(0));
		return Hex.toHexString(KeyTransRecipientInfo.getInstance(info.getInfo()).getEncryptedKey().getOctets());
	}

	/** The encrypted content, in hex. */
	public static String getEncryptedData(IcbcAsn1 envelope) {
		return Hex.toHexString(((EnvelopedData) envelope.asn1).getEncryptedContentInfo().getEncryptedContent().getOctets());
	}

	/** The certificate's public key bit string (04 || X || Y for SM2), in hex. */
	public static String getPublicKeyFromCert(String cert) throws Exception {
		IcbcAsn1 parsed = parseCert(cert);
		if (parsed == null) {
			throw new Exception("parse certificate failed");
		}
		return Hex.toHexString(((Certificate) parsed.asn1).getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
	}
}
