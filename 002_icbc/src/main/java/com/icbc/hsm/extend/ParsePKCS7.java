/*
 * Takes the Base64 bytes of a PKCS#7 ContentInfo that holds SignedData and pulls the public key
 * out of its single embedded certificate. The key bits are hex-encoded, and a 65-byte key starting
 * with 04 is cut down to its 64-byte X||Y coordinates. The method returns {"0000", 128-character
 * hex} or {"9997", null}, and logs failures through the logger inherited from HsmPoolPolicy.
 */
package com.icbc.hsm.extend;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Encodable;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1InputStream;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Sequence;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Set;
import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.ContentInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.SignedData;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.X509CertificateStructure;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.ByteArrayInputStream;

public class ParsePKCS7 extends HsmPoolPolicy {

	public String[] parseCertXY_Pkcs7(byte[] sm2pkcs7Cert) {

		String resultCode = null;
		String certPublicKey = null;
		String[] returnString = new String[2];
		resultCode = "9999";
		byte[] sm2pkcs7CertByte = Base64.decode(sm2pkcs7Cert);
		ByteArrayInputStream is = new ByteArrayInputStream(sm2pkcs7CertByte);
		ASN1InputStream asn1InputStream = new ASN1InputStream(is);
		SignedData signedData = null;

		try {
			// If the top-level object is not a sequence or not SignedData, the cast or getInstance
			// throws, and the catch maps that to "9997".
			signedData = SignedData.getInstance(ContentInfo.getInstance((ASN1Sequence) asn1InputStream.readObject()).getContent());
			is.close();
			asn1InputStream.close();
		} catch (Exception ex) {
			String result = "parse detach signature throw exception : "
					+ sm2pkcs7Cert.toString() + " " + ex;
			this.logger.error(result, ex);
			returnString[0] = "9997";
			return returnString;
		}
		
		ASN1Set certificates = signedData.getCertificates();
		// max support 1 cert
		if (certificates != null && certificates.size() == 1) {
			for (int i = 0; i < certificates.size(); i++) {
				ASN1Encodable cert = certificates.getObjectAt(i);
				X509CertificateStructure certInstance = X509CertificateStructure.getInstance(cert);
				SubjectPublicKeyInfo keyInfo = certInstance.getSubjectPublicKeyInfo();
			
				try {
					// toHexstring
					certPublicKey = Hex.toHexString(keyInfo.getPublicKeyData().getBytes());

				} catch (Exception ex) {
					String exception = "parse detach signature throw exception : "
							+ sm2pkcs7Cert.toString() + " " + ex;
					this.logger.error(exception, ex);
					returnString[0] = "9997";
					return returnString;
				}
				// 130 hex characters make 65 bytes; a first byte of 04 marks an uncompressed
				// point, and keeping characters 2 to 129 leaves the 64 bytes of X and Y.
				if (certPublicKey.length() == 130
						&& certPublicKey.substring(0, 2).equals("04")) {										
						certPublicKey = certPublicKey.substring(2, 130);	
				}
				// Any other key form, such as a compressed point or an RSA key, fails this length
				// check.
				if(certPublicKey.length() != 128){
					this.logger.error("parse sm2xy from detach signature fail : [{}] [{}]", sm2pkcs7Cert.toString(),
							certPublicKey);
					returnString[0] = "9997";
					return returnString;
				}
			}
		} else {
			this.logger.error(
					"parse detach signature fail, have more than 1 cert : [{}] [{}]",
					sm2pkcs7Cert.toString(), certPublicKey);
			returnString[0] = "9997";
			return returnString;
		}
		resultCode = "0000";
		returnString[0] = resultCode;
		returnString[1] = certPublicKey;
		return returnString;
	}
}
