package com.icbc.hsm.extend.xml;

import com.icbc.hsm.crypto.application.DigitalSignature;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.software.basic.MessageDigest;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlSignatureImpl {
	private static Long version;
	private static PrivateKey privateKey;
	private static PublicKey publicKey;

	static {
		version = -1L;
		privateKey = null;
		publicKey = null;
	}

	/**
	 * 获取对象，首次调用时生成RSA密钥对
	 * 
	 * @param slotIndex
	 *            未使用
	 * @return 新的XmlSignatureImpl对象
	 * @throws Exception
	 *             生成密钥对失败
	 */
	public static XmlSignatureImpl getInstance(int slotIndex) throws Exception {
		synchronized (version) {
			if (privateKey == null) {

				try {
					KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
					kpg.initialize(2048);
					KeyPair kp = kpg.generateKeyPair();
					privateKey = kp.getPrivate();
					publicKey = kp.getPublic();
				} catch (Exception e) {
					throw e;
				}
			}
			return new XmlSignatureImpl();
		}
	}
	/**
	 * 对XML文档生成enveloped签名
	 * 
	 * @param doc
	 *            待签名的XML文档
	 * @param digestMethod
	 *            摘要算法
	 * @param signMethod
	 *            签名算法
	 * @param keystoreIndex
	 *            加密机密钥索引
	 * @param signCert
	 *            放入KeyInfo的签名证书
	 * @return 签名后的XML文本
	 * @throws Exception
	 */
	public  String generateXmlSignatureEnveloped(Document doc, String digestMethod, String signMethod, String keystoreIndex, X509Certificate signCert) throws Exception {
		String digestURI = null;
		if ("SHA256".equalsIgnoreCase(digestMethod)) {
			digestURI = "http://www.w3.org/2001/04/xmlenc#sha256";
		} else if ("SHA512".equalsIgnoreCase(digestMethod)) {
			digestURI = "http://www.w3.org/2001/04/xmlenc#sha512";
		} else if ("SHA1".equalsIgnoreCase(digestMethod)) {
			digestURI = "http://www.w3.org/2000/09/xmldsig#sha1";
		}
		
		String signURI = null;
		if ("SHA256withRSA".equalsIgnoreCase(signMethod)) {
			signURI = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
		} else if ("SHA1withRSA".equalsIgnoreCase(signMethod)) {
			signURI = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		} else if ("SHA512withRSA".equalsIgnoreCase(signMethod)) {
			signURI = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
		}
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		DOMSignContext signContext = new DOMSignContext(privateKey, doc.getDocumentElement());
		signContext.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
		
		// Create the Reference object used in each signature
		Transform transformEnveloped = fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);
		// Digest algorithm used to calculate the digest value in the Reference (SHA1, SHA256, etc...)type
		DigestMethod digestMethodFactory = fac.newDigestMethod(digestURI, null);
		
		Reference reference = fac.newReference("", digestMethodFactory, Collections.singletonList(transformEnveloped), null, null);
		List<Reference> listReference= new ArrayList<Reference>();
		Collections.addAll(listReference, reference);

		// Signature algorithm used to calculate the signature value in the SignedInfo (RSA, DSA, etc...)
		SignatureMethod signatureMethodFactory = fac.newSignatureMethod(signURI, null);
		

		// Canonicalization algorithm used to canonicalize the SignedInfo
		CanonicalizationMethod cannMethodFactory = fac.newCanonicalizationMethod(
				CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null);

		// Create the SignedInfo
		SignedInfo signedInfo = fac.newSignedInfo(cannMethodFactory, signatureMethodFactory, listReference);

		// Using DOM mechanism to add KeyInfo (X509Data)
		// Creates a factory for KeyInfo objects
		KeyInfoFactory kif = null;
		kif = KeyInfoFactory.getInstance("DOM");

		// Creating a ArrayList type to hold the x509Certificate
		ArrayList x509ContentList = new ArrayList();
		x509ContentList.add(signCert);
		X509Data xd = kif.newX509Data(x509ContentList);
		
		// Create a KeyInfo and add the X509Data to it
		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));
		
		XMLSignature signature = fac.newXMLSignature(signedInfo, ki);
		signature.sign(signContext);

		System.out.println("ref.getDigestValue(): "+reference.getDigestValue());
		System.out.println("ref.getDigestInputStream(): "+ reference.getDigestInputStream());
		System.out.println("digest value:\n"+Base64.toBase64String(MessageDigest.streamDigest("SHA256", reference.getDigestInputStream())));
		System.out.println("si.getCanonicalizedData(): " + signedInfo.getCanonicalizedData());

		System.out.println("signature.getSignatureValue().getValue(): "
				+ Base64.toBase64String(signature.getSignatureValue().getValue()));

		// show siginfo canonicalized data bytes
		byte[] data1 = new byte[81920];
		data1 = Arrays.copyOf(data1, signedInfo.getCanonicalizedData().read(data1));
		System.out.println("signature input: "+Hex.toHexString(data1));

		// sign the canonicalized SignedInfo with the HSM key
		String signResultStr = "";
		String[] rr;
		boolean flag1;
		rr = hsmSign(signMethod, keystoreIndex, data1);
		flag1 = com.icbc.hsm.crypto.commands.AbstractHsmCmd.isReturnCodeNormal(rr[0]);

		if (flag1) {
			signResultStr = rr[1];
		} else {
			throw new Exception("signature operation fail!");
		}
		// the HSM's signature replaces the value made with the throw-away key
		((Element) doc.getDocumentElement().getLastChild()).getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue")
				.item(0).setTextContent(Base64.toBase64String(Hex.decode(signResultStr)));

		OutputStream os = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(os));
		return ((ByteArrayOutputStream) os).toString("UTF-8");
	}

	/**
	 * 读取XML文件并生成enveloped签名
	 * 
	 * @param xmlPath
	 *            XML文件路径
	 * @param digestMethod
	 *            摘要算法
	 * @param signMethod
	 *            签名算法
	 * @param keystoreIndex
	 *            加密机密钥索引
	 * @param signCert
	 *            放入KeyInfo的签名证书
	 * @return 签名后的XML文本
	 * @throws Exception
	 */
	public static String generateXmlSignatureEnveloped(String xmlPath, String digestMethod, String signMethod,
			String keystoreIndex, X509Certificate signCert) throws Exception {
		getInstance(0); // makes the throw-away key on first use
		String digestURI = null;
		if ("SHA256".equalsIgnoreCase(digestMethod)) {
			digestURI = "http://www.w3.org/2001/04/xmlenc#sha256";
		} else if ("SHA512".equalsIgnoreCase(digestMethod)) {
			digestURI = "http://www.w3.org/2001/04/xmlenc#sha512";
		} else if ("SHA1".equalsIgnoreCase(digestMethod)) {
			digestURI = "http://www.w3.org/2000/09/xmldsig#sha1";
		}
		
		String signURI = null;
		if ("SHA256withRSA".equalsIgnoreCase(signMethod)) {
			signURI = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
		} else if ("SHA1withRSA".equalsIgnoreCase(signMethod)) {
			signURI = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		} else if ("SHA512withRSA".equalsIgnoreCase(signMethod)) {
			signURI = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
		}
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = dbf.newDocumentBuilder();
		Document doc = builder.parse(xmlPath);
		DOMSignContext signContext = new DOMSignContext(privateKey, doc.getDocumentElement());
		signContext.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
		
		// Create the Reference object used in each signature
		Transform transformEnveloped = fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);
		
		// Digest algorithm used to calculate the digest value in the Reference (SHA1, SHA256, etc...)type
		DigestMethod digestMethodFactory = fac.newDigestMethod(digestURI, null);
		Reference reference = fac.newReference("", digestMethodFactory, Collections.singletonList(transformEnveloped), null, null);
		List<Reference> listReference= new ArrayList<Reference>();
		Collections.addAll(listReference, reference);

		// signature algorithm used to calculate the signature value in the SignedInfo (RSA, DSA, etc...)
		SignatureMethod signatureMethodFactory = fac.newSignatureMethod(signURI, null);
		// canonicalization algorithm used to canonicalize the SignedInfo
		CanonicalizationMethod cannMethodFactory = fac.newCanonicalizationMethod(
				CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null);

		// create a SignedInfo
		SignedInfo signedInfo = fac.newSignedInfo(cannMethodFactory, signatureMethodFactory, listReference);

		// using DOM mechanism to add KeyInfo (X509Data)
		// creates a factory for KeyInfo objects
		KeyInfoFactory kif = null;
		kif = KeyInfoFactory.getInstance("DOM");

		// creating a ArrayList type to hold the x509Certificate
		ArrayList x509ContentList = new ArrayList();
		x509ContentList.add(signCert);
		X509Data xd = kif.newX509Data(x509ContentList);
		// create a KeyInfo and add the X509Data to it
		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));
		
		XMLSignature signature = fac.newXMLSignature(signedInfo, ki);
		signature.sign(signContext);

		System.out.println("ref.getDigestValue(): "+reference.getDigestValue());
		System.out.println("ref.getDigestInputStream(): "+ reference.getDigestInputStream());
		System.out.println("digest value:\n"+Base64.toBase64String(MessageDigest.streamDigest("SHA256", reference.getDigestInputStream())).toString());

		System.out.println("si.getCanonicalizedData(): " + signedInfo.getCanonicalizedData());

		 System.out.println("signature.getSignatureValue().getValue(): "
				+ Base64.toBase64String(signature.getSignatureValue().getValue()));

		// show siginfo canonicalized data bytes
		byte[] data1 = new byte[81920];
		data1 = Arrays.copyOf(data1, signedInfo.getCanonicalizedData().read(data1));
		System.out.println("signature input: "+Hex.toHexString(data1));
		
		// sign the canonicalized SignedInfo with the HSM key
		String signResultStr = "";
		String[] rr;
		boolean flag1;
		rr = hsmSign(signMethod, keystoreIndex, data1);

		flag1 = com.icbc.hsm.crypto.commands.AbstractHsmCmd.isReturnCodeNormal(rr[0]);

		if (flag1) {
			signResultStr = rr[1];
		} else {
			throw new Exception("signature operation fail!");
		}
		// the HSM's signature replaces the value made with the throw-away key
		((Element) doc.getDocumentElement().getLastChild()).getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue")
				.item(0).setTextContent(Base64.toBase64String(Hex.decode(signResultStr)));
		
		OutputStream os = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(os));
		return ((ByteArrayOutputStream) os).toString("UTF-8");
	}

	/** Signs with the HSM's SHA-with-RSA method that matches signMethod (SHA256withRSA otherwise). */
	private static String[] hsmSign(String signMethod, String keystoreIndex, byte[] data) {
		if ("SHA1withRSA".equalsIgnoreCase(signMethod)) {
			return DigitalSignature.signBySHA1WithRSA(keystoreIndex, data);
		} else if ("SHA512withRSA".equalsIgnoreCase(signMethod)) {
			return DigitalSignature.signBySHA512WithRSA(keystoreIndex, data);
		}
		return DigitalSignature.signBySHA256WithRSA(keystoreIndex, data);
	}

	/*
	 * Validates the first Signature element of the XML file with the certificate's public key
	 */
	public static boolean validateXmlSignature(String xmlPath, X509Certificate x509Cert) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = dbf.newDocumentBuilder();

		Document doc = builder.parse(new File(xmlPath));
		NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (nl.getLength() == 0) {
			throw new Exception("Cannot find Signature element");
		}

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

		DOMValidateContext valContext = null;
		if (null != x509Cert) {
			valContext = new DOMValidateContext(x509Cert.getPublicKey(), nl.item(0));
		} else {
			throw new Exception("x509cert is null");
		}
		XMLSignature signature = fac.unmarshalXMLSignature(valContext);
		boolean success = signature.validate(valContext);

		StringBuilder sb = new StringBuilder();
		if (!success) {
			boolean sv = signature.getSignatureValue().validate(valContext);
			sb.append("signature validation status: " + sv + "\n");

			int i = 0;
			List<Reference> refList = signature.getSignedInfo().getReferences();
			for (Reference ref : refList) {
				boolean refValid = ref.validate(valContext);
				sb.append("ref[" + i + "] validity status: " + refValid + "\n");
				i++;
			}
			System.out.println(sb.toString());
		}
		return success;
	}
	
	
	/**
	 * 
	 * @param path 密钥库文件
	 * @param keyStorePasswd 密码
	 * @param type Key store type
	 * @return 加载后的密钥库
	 */
	public static KeyStore getKeyStore(String path, String keyStorePasswd, String type)
			throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
		KeyStore keyStore = KeyStore.getInstance(type);
		FileInputStream fis = new FileInputStream(path);
		try {
			keyStore.load(fis, keyStorePasswd.toCharArray());
		} finally {
			fis.close();
		}
		return keyStore;

	}
}
