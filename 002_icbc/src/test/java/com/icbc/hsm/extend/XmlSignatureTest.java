/*
 * Checks enveloped XML signatures from XmlSignatureImpl with the JDK's XML signature API, and
 * checks validateXmlSignature on documents the JDK signed. In the first test the HSM key signs
 * while the certificate carries an unrelated key, so a full validation fails. The HSM signature is
 * then checked on its own against the canonical SignedInfo. In the second test the JDK signs, and
 * validation must fail for a changed document or for a certificate with another key.
 */
package com.icbc.hsm.extend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icbc.bcpkix.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import com.icbc.hsm.HsmTestSupport;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.application.DigitalSignature;
import com.icbc.hsm.extend.xml.XmlSignatureImpl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XmlSignatureTest {
	/**
	 * A DOM XML signature factory, used both to build the JDK's own signature and to unmarshal the
	 * ones under test.
	 */
	static final XMLSignatureFactory FAC = XMLSignatureFactory.getInstance("DOM");

	@TempDir
	Path dir;

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed so that getElementsByTagNameNS and the XML signature code
		// find the Signature element in its namespace.
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	static X509Certificate rsaCert(KeyPair kp) throws Exception {
		// Subject and issuer are the same and the certificate is signed with the pair's own
		// private key, so it is self-signed over kp's public key.
		return new JcaX509CertificateConverter().getCertificate(CertData.cert("CN=xml", kp.getPublic(), "CN=xml", kp.getPrivate(), 3, -1, 1));
	}

	/** The HSM's RSA_DSG signature of the canonical SignedInfo, with signMethod's hash, is the document's SignatureValue; the digest is right. */
	@Test
	void envelopedSignatureCarriesTheHsmSignature() throws Exception {
		HsmTestSupport.start();
		// keys[2] is passed below as the HSM signing key and keys[1] as the matching verifying
		// key.
		String[] keys = new HsmRSAAPIs().RSAkeyPairGenerate("0", "1024");
		// This certificate holds an unrelated key pair, not the HSM key, so it can only serve for
		// the digest check.
		X509Certificate cert = rsaCert(CertData.keyPair(false));
		Path file = dir.resolve("in.xml");
		Files.write(file, "<pay><amount>2</amount></pay>".getBytes());
		// Both entry points are covered: the instance method on a parsed Document with SHA-256,
		// and the static method on a file path with SHA-512.
		String[] signed = { XmlSignatureImpl.getInstance(0).generateXmlSignatureEnveloped(parse("<order><id>1</id></order>"), "SHA256",
				"SHA256withRSA", keys[2], cert), XmlSignatureImpl.generateXmlSignatureEnveloped(file.toString(), "SHA512", "SHA512withRSA", keys[2], cert) };
		for (int i = 0; i < signed.length; i++) {
			Document doc = parse(signed[i]);
			Element sig = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
			// Enveloped means the Signature element is a direct child of the document root.
			assertEquals(doc.getDocumentElement(), sig.getParentNode());
			DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), sig);
			XMLSignature signature = FAC.unmarshalXMLSignature(ctx);
			// The full validation fails because the SignatureValue was made with the HSM key and
			// not with the certificate's key.
			assertFalse(signature.validate(ctx));
			// The Reference digest over the enveloped document still checks out on its own.
			assertTrue(((Reference) signature.getSignedInfo().getReferences().get(0)).validate(ctx));
			byte[] value = signature.getSignatureValue().getValue();
			// Under the XML signature API, getCanonicalizedData holds data only after sign or
			// validate has run, so it must come after the validate call above.
			byte[] canonical = signature.getSignedInfo().getCanonicalizedData().readAllBytes();
			// the HSM signs with the hash that SignatureMethod names
			DigitalSignature ds = new DigitalSignature();
			// Index 0 was signed with SHA256withRSA and index 1 with SHA512withRSA, so each is
			// verified with the matching hash.
			assertTrue(i == 0 ? ds.verifyBySHA256WithRSA(keys[1], canonical, value) : ds.verifyBySHA512WithRSA(keys[1], canonical, value));
			// The HSM reports 0099 when the same signature is checked against other data.
			assertEquals("0099", new HsmRSAAPIs().RSAverify(keys[1], "2", "other".getBytes(), value)[0]);
		}
	}

	/** validateXmlSignature checks a document signed with the certificate's key (here by the JDK). */
	@Test
	void validateWithCertificate() throws Exception {
		KeyPair kp = CertData.keyPair(false);
		Document doc = parse("<order><id>1</id></order>");
		// Builds an enveloped signature with inclusive canonicalization and RSA-SHA256, and a
		// Reference with URI "" that covers the whole document, minus the Signature through the
		// enveloped transform.
		XMLSignature signature = FAC.newXMLSignature(FAC.newSignedInfo(
				FAC.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				FAC.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
				Collections.singletonList(FAC.newReference("", FAC.newDigestMethod(DigestMethod.SHA256, null),
						Collections.singletonList(FAC.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null))), null);
		// With the root as the parent, sign appends the Signature element under it.
		signature.sign(new DOMSignContext(kp.getPrivate(), doc.getDocumentElement()));
		Path good = dir.resolve("good.xml"), bad = dir.resolve("bad.xml");
		StreamResult out = new StreamResult(good.toFile());
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), out);
		// Changes the signed text content after signing, so the Reference digest no longer
		// matches.
		Files.write(bad, new String(Files.readAllBytes(good), StandardCharsets.UTF_8).replace("<id>1<", "<id>2<").getBytes(StandardCharsets.UTF_8));
		assertTrue(XmlSignatureImpl.validateXmlSignature(good.toString(), rsaCert(kp)));
		assertFalse(XmlSignatureImpl.validateXmlSignature(bad.toString(), rsaCert(kp)));
		// A certificate over a freshly made key pair must reject a signature that is otherwise
		// correct.
		assertFalse(XmlSignatureImpl.validateXmlSignature(good.toString(), rsaCert(CertData.keyPair(false))));
	}
}
