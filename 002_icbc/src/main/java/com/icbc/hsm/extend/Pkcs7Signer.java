/*
 * Produces a detached PKCS#7/CMS SignedData signature over a message with Bouncy Castle CMS. It
 * takes the signer's private key, certificate and chain from a keyPairHolder, signs with
 * SHA256withRSA, embeds the chain and returns the DER bytes. The main method shows the full flow:
 * load the PFX, parse the key pair, then sign.
 */
package com.icbc.hsm.extend;

import com.icbc.bcpkix.org.bouncycastle.cert.jcajce.JcaCertStore;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSProcessableByteArray;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSSignedData;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSSignedDataGenerator;
import com.icbc.bcpkix.org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import com.icbc.bcpkix.org.bouncycastle.operator.ContentSigner;
import com.icbc.bcpkix.org.bouncycastle.operator.DigestCalculatorProvider;
import com.icbc.bcpkix.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import com.icbc.bcpkix.org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class Pkcs7Signer {
	public static byte[] pkcs7Sign(keyPairHolder senderKeyPairH,  byte[] msg, String hashAlg) throws Exception {
		CMSProcessableByteArray content = new CMSProcessableByteArray(msg);
		X509Certificate SM2x509CertI = (X509Certificate) senderKeyPairH.getCertificate();

		PrivateKey SM2SignKeyI = senderKeyPairH.getPrivateKey();
		// The whole chain from the holder goes into the output, so verifiers can build the path
		// without a separate certificate store.
		JcaCertStore ChianCerts = new JcaCertStore(senderKeyPairH.getCertificateChain());
		CMSSignedDataGenerator SM2_PKCS7 = new CMSSignedDataGenerator();
        
		// The signature algorithm is fixed, so the key in the holder must be an RSA private key,
		// or build fails.
		ContentSigner SM2signer = new JcaContentSignerBuilder("SHA256withRSA").build(SM2SignKeyI);
		DigestCalculatorProvider SM2digestCalProv =  (new JcaDigestCalculatorProviderBuilder()).build();
		
		// The signer info names the signer by this certificate, and the digest provider computes
		// the message digest stored in the signed attributes.
		SM2_PKCS7.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(SM2digestCalProv).build(SM2signer,SM2x509CertI));
		SM2_PKCS7.addCertificates(ChianCerts);

		// false means the content is not embedded, so a verifier must supply the same msg bytes
		// separately.
		CMSSignedData SM2signData = SM2_PKCS7.generate(content, false);

		return SM2signData.getEncoded();

	}
	
	public static void main(String[] args) throws Exception {
		String fullPfxFilePath = "D:\\sample-keystore.pfx";

		String pfxPwd = "<pfx-password>";
		
		KeyStore keyStore = PfxParser.loadKeyStore(fullPfxFilePath,pfxPwd);
		
		keyPairHolder keyH = PfxParser.parse(keyStore,pfxPwd,null);

		// getBytes uses the platform default charset, so the signed bytes depend on that charset
		// for non-ASCII text.
		byte[] msg = "test pkcs7 detach sign".getBytes();
		byte[] signout = pkcs7Sign(keyH, msg ,null);
		System.out.println(com.icbc.hsm.utils.encoders.Hex.toHexString(signout));
		System.out.println(com.icbc.hsm.utils.encoders.Base64.toBase64String(signout));
		
	}
}
