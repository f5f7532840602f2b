/*
 * Signs and verifies byte arrays with a key given as cipher parameters, choosing the scheme from
 * an algorithm name. The public sign and verify methods send SM2 names to the SM2 helpers, PS256,
 * PS384 and PS512 to RSA-PSS, and any other name ending in WITHRSA to PKCS#1 v1.5 RSA digest
 * signing, whose digest comes from the name's prefix. SM2 signing repeats until validateASN1
 * accepts the DER output, while reformatASN1 re-encodes r and s as unsigned DER integers.
 * getPublicKey builds SM2 verification keys on the curve from getDomainParm, optionally carrying
 * an ID. No state is kept between calls apart from the system property that reformatASN1 sets and
 * then restores.
 */
package com.icbc.hsm.extend.alg;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1EncodableVector;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Integer;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Primitive;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Sequence;
import com.icbc.bcprov.org.bouncycastle.asn1.DERSequence;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.MD5Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.NullDigest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA1Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA224Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA256Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA384Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA512Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.RSAEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithID;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.PSSSigner;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.RSADigestSigner;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.SM2Signer;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECCurve;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.IOException;
import java.math.BigInteger;

public class Signature {

    /**
     * Only the static methods are meant for use, so no instance can be created.
     */
    private Signature() {

    }

    /**
     * 签名
     *
     * @param algoName   算法名称
     * @param privateKey 私钥参数
     * @param data       签名数据
     * @return 签名值
     */
    public static byte[] sign(String algoName, CipherParameters privateKey, byte[] data) throws Exception {

        // Names are matched case-insensitively and in order: the two exact SM2 names, then the
        // three PSS names, then any name ending in WITHRSA, so "sha256withrsa" reaches rsaSign. A
        // null name matches none of the equalsIgnoreCase tests, fails the null guard and is
        // reported in the exception as null.
        if ("SM3WITHSM2".equalsIgnoreCase(algoName)) {
            // SM3WITHSM2 keeps the signer's own SM3 digest, so Z is hashed together with the data.
            // NONEWITHSM2 passes false, so the caller's bytes are used as e unchanged.
            return sm2Sign(privateKey, data, true);
        } else if ("NONEWITHSM2".equalsIgnoreCase(algoName)) {
            return sm2Sign(privateKey, data, false);
        } else if ("PS256".equalsIgnoreCase(algoName) || "PS384".equalsIgnoreCase(algoName) || "PS512".equalsIgnoreCase(algoName)) {

            RSAKeyParameters rsaKeyParameters = null;
            if (privateKey instanceof RSAKeyParameters) {
                rsaKeyParameters = (RSAKeyParameters) privateKey;
            }

            return pssSign(algoName, privateKey, data);
        } else if (algoName != null && algoName.toUpperCase().endsWith("WITHRSA")) {

            RSAKeyParameters rsaKeyParameters = null;
            if (privateKey instanceof RSAKeyParameters) {
                rsaKeyParameters = (RSAKeyParameters) privateKey;
            }

            // Inside rsaSign only the name's prefix picks the digest, so the WITHRSA suffix serves
            // only to route the call here.
            return rsaSign(algoName, privateKey, data);
        } else {

            throw new Exception("signature Algorithm Name error:" + algoName);
        }

    }

    /**
     * 验签
     *
     * @param algoName  算法名称
     * @param publicKey 公钥参数
     * @param data      验签数据
     * @param signData  签名值
     * @return 验签是否通过
     */
    public static boolean verify(String algoName, CipherParameters publicKey, byte[] data, byte[] signData) throws Exception {

        // The dispatch order is the same as in sign, so each name reaches the verifier that
        // matches the signer it selects there.
        if ("SM3WITHSM2".equalsIgnoreCase(algoName)) {
            return sm2Verify(publicKey, data, signData, true);
        } else if ("NONEWITHSM2".equalsIgnoreCase(algoName)) {
            return sm2Verify(publicKey, data, signData, false);
        } else if ("PS256".equalsIgnoreCase(algoName) || "PS384".equalsIgnoreCase(algoName) || "PS512".equalsIgnoreCase(algoName)) {

            RSAKeyParameters rsaKeyParameters = null;
            if (publicKey instanceof RSAKeyParameters) {
                rsaKeyParameters = (RSAKeyParameters) publicKey;
            }

            return pssVerify(algoName, publicKey, data, signData);
        } else if (algoName != null && algoName.toUpperCase().endsWith("WITHRSA")) {

            RSAKeyParameters rsaKeyParameters = null;
            if (publicKey instanceof RSAKeyParameters) {
                rsaKeyParameters = (RSAKeyParameters) publicKey;
            }

            return rsaVerify(algoName, publicKey, data, signData);
        } else {

            throw new Exception("signature Algorithm Name error:" + algoName);
        }

    }


    /**
     * RSA签名
     *
     * @param algoName   算法名称
     * @param privateKey 私钥参数
     * @param data       签名数据
     * @return 签名值
     */
    private static byte[] rsaSign(String algoName, CipherParameters privateKey, byte[] data) throws Exception {

        RSADigestSigner signer = null;
        Digest digest = null;
        // The digest is chosen by the prefix of the upper-cased name: "SHA512WITHRSA" gives
        // SHA-512. "SHA3-256WITHRSA" does not match SHA384 because the characters after SHA3
        // differ, so it falls through to the SHA3- branch.
        if (algoName == null) {
            throw new Exception("signature Algorithm Name error:" + algoName);
        } else if (algoName.toUpperCase().startsWith("MD5")) {
            digest = new MD5Digest();
        } else if (algoName.toUpperCase().startsWith("SHA1")) {
            digest = new com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA1Digest();
        } else if (algoName.toUpperCase().startsWith("SHA224")) {
            digest = new com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA224Digest();
        } else if (algoName.toUpperCase().startsWith("SHA256")) {
            digest = new com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA256Digest();
        } else if (algoName.toUpperCase().startsWith("SHA384")) {
            digest = new com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA384Digest();
        } else if (algoName.toUpperCase().startsWith("SHA512")) {
            digest = new com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA512Digest();
        } else if (algoName.toUpperCase().startsWith("SHA3-")) {
            // Exactly three characters after SHA3- are read as the bit size, so "SHA3-256WITHRSA"
            // gives SHA3Digest(256). A name ending before those three characters throws
            // StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
            int digestBitSize = Integer.parseInt(algoName.substring("SHA3-".length(), "SHA3-".length() + 3));
            digest = new SHA3Digest(digestBitSize);
        } else if (algoName.toUpperCase().startsWith("SM3")) {
            digest = new SM3Digest();
        } else {
            throw new Exception("signature Algorithm Name error:" + algoName);
        }

        // RSADigestSigner hashes the data, then wraps the digest with its algorithm identifier in
        // PKCS#1 v1.5 form before the RSA operation.
        signer = new RSADigestSigner(digest);

        // init must come before update; true selects signing mode.
        signer.init(true, privateKey);
        signer.update(data, 0, data.length);
        return signer.generateSignature();
    }

    /**
     * RSA验签
     *
     * @param algoName  算法名称
     * @param publicKey 公钥参数
     * @param data      验签数据
     * @param signData  签名值
     * @return 验签是否通过
     */
    private static boolean rsaVerify(String algoName, CipherParameters publicKey, byte[] data, byte[] signData) throws Exception {

        Digest digest = null;
        RSADigestSigner signer = null;
        if (algoName == null) {
            throw new Exception("signature Algorithm Name error:" + algoName);
        } else if (algoName.toUpperCase().startsWith("MD5")) {
            digest = new MD5Digest();
        } else if (algoName.toUpperCase().startsWith("SHA1")) {
            digest = new com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA1Digest();
        } else if (algoName.toUpperCase().startsWith("SHA224")) {
            digest = new com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA224Digest();
        } else if (algoName.toUpperCase().startsWith("SHA256")) {
            digest = new com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA256Digest();
        } else if (algoName.toUpperCase().startsWith("SHA384")) {
            digest = new com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA384Digest();
        } else if (algoName.toUpperCase().startsWith("SHA512")) {
            digest = new com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA512Digest();
        } else if (algoName.toUpperCase().startsWith("SHA3-")) {
            // This is the same three-character parse as in rsaSign. Sign and verify must resolve a
            // name to the same digest, or verification fails.
            int digestBitSize = Integer.parseInt(algoName.substring("SHA3-".length(), "SHA3-".length() + 3));
            digest = new SHA3Digest(digestBitSize);
        } else if (algoName.toUpperCase().startsWith("SM3")) {
            digest = new SM3Digest();
        } else {
            throw new Exception("signature Algorithm Name error:" + algoName);
        }

        signer = new RSADigestSigner(digest);

        signer.init(false, publicKey);
        signer.update(data, 0, data.length);
        return signer.verifySignature(signData);
    }

    /**
     * PSS签名
     *
     * @param algoName   算法名称
     * @param privateKey 私钥参数
     * @param data       签名数据
     * @return 签名值
     */
    private static byte[] pssSign(String algoName, CipherParameters privateKey, byte[] data) throws Exception {

        PSSSigner signer = null;
        RSAEngine rsaEngine = new RSAEngine();
        Digest digest = null;
        // The PS256 salt length is the literal 32, which equals the SHA-256 output size. All three
        // names therefore use a salt as long as their digest: 32, 48 and 64 bytes.
        if ("PS256".equalsIgnoreCase(algoName)) {

            digest = new SHA256Digest();
            signer = new PSSSigner(rsaEngine, digest, 32);
        } else if ("PS384".equalsIgnoreCase(algoName)) {

            digest = new SHA384Digest();
            signer = new PSSSigner(rsaEngine, digest, digest.getDigestSize());
        } else if ("PS512".equalsIgnoreCase(algoName)) {

            digest = new SHA512Digest();
            signer = new PSSSigner(rsaEngine, digest, digest.getDigestSize());
        } else {

            throw new Exception("signature Algorithm Name error:" + algoName);
        }
        // Salt bytes are not passed to pssVerify. Verification needs only the same digest and salt
        // length, which the matching name gives it.
        signer.init(true, privateKey);
        signer.update(data, 0, data.length);
        return signer.generateSignature();
    }

    /**
     * PSS验签
     *
     * @param algoName  算法名称
     * @param publicKey 公钥参数
     * @param data      验签数据
     * @param signData  签名值
     * @return 验签是否通过
     */
    private static boolean pssVerify(String algoName, CipherParameters publicKey, byte[] data, byte[] signData) throws Exception {

        PSSSigner signer = null;
        Digest digest = null;
        RSAEngine rsaEngine = new RSAEngine();
        // These choices must mirror pssSign exactly: a different digest or salt length for the
        // same name would make every signature fail to verify.
        if ("PS256".equalsIgnoreCase(algoName)) {

            digest = new SHA256Digest();
            signer = new PSSSigner(rsaEngine, digest, 32);
        } else if ("PS384".equalsIgnoreCase(algoName)) {

            digest = new SHA384Digest();
            signer = new PSSSigner(rsaEngine, digest, digest.getDigestSize());
        } else if ("PS512".equalsIgnoreCase(algoName)) {

            digest = new SHA512Digest();
            signer = new PSSSigner(rsaEngine, digest, digest.getDigestSize());
        } else {

            throw new Exception("signature Algorithm Name error:" + algoName);
        }
        signer.init(false, publicKey);
        signer.update(data, 0, data.length);
        return signer.verifySignature(signData);
    }

    /**
     * SM2签名
     *
     * @param privateKey 私钥参数
     * @param data       签名数据
     * @param flag       是否使用sm3摘要
     * @return 签名值
     */
    private static byte[] sm2Sign(CipherParameters privateKey, byte[] data, boolean flag) throws Exception {
        SM2Signer signer = null;
        Digest digest = null;
        // NullDigest passes bytes straight through. With flag false the caller's data therefore
        // becomes e unchanged. With flag true this digest is unused, because the default signer
        // hashes with SM3.
        digest = new NullDigest();
        if (flag)
            signer = new SM2Signer();
        else
            signer = new SM2Signer(digest);
        byte[] signData = null;

        // Signing repeats until validateASN1 accepts the result, that is, until both r and s
        // encode to at least 32 bytes. Each pass calls init again, so the signer's digest state
        // starts over and a new signature is drawn.
        do {

            signer.init(true, privateKey);
            // the signer feeds Z into its digest with the first data: an empty update does so here,
            // and the reset clears it from the NullDigest, so NONEwithSM2 signs e alone
            signer.update(data, 0, 0);
            if (!flag)
                digest.reset();
            signer.update(data, 0, data.length);
            signData = signer.generateSignature();

            // validateASN1 runs here and again in the loop condition. The message is only a
            // diagnostic and does not affect the loop.
            if (!validateASN1(signData)) {

                System.out.println("improper signature:" + Hex.toHexString(signData) + " regenerate!");
            }
        }
        while (!validateASN1(signData));

        return signData;
    }

    /**
     * SM2验签
     *
     * @param publicKey 公钥
     * @param data      验签数据
     * @param signData  签名值
     * @param flag      是否使用sm3摘要
     * @return 验签是否通过
     */
    private static boolean sm2Verify(CipherParameters publicKey, byte[] data, byte[] signData, boolean flag) {
        // The result starts false, so any exception, such as a malformed signData, yields false
        // after its stack trace is printed.
        boolean verified = false;
        Digest digest = null;
        SM2Signer signer = null;

        try {
            digest = new NullDigest();
            if (flag)
                signer = new SM2Signer();
            else
                signer = new SM2Signer(digest);
            signer.init(false, publicKey);
            signer.update(data, 0, 0); // Z, cleared from the NullDigest as in sm2Sign
            // With flag true the signer does not use this NullDigest, so the reset has no effect
            // on the result.
            digest.reset();
            signer.update(data, 0, data.length);
            verified = signer.verifySignature(signData);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return verified;

    }

    /**
     * 用于验证ASN1编码的合法性
     *
     * @param signature 签名值
     * @return r、s是否均不短于32字节
     */
    private static boolean validateASN1(byte[] signature) {

        ASN1Sequence inSequence = null;
        // ret stays true when the sequence does not hold exactly two elements, so only two-element
        // sequences are length-checked.
        boolean ret = true;

        // A null signature is rejected before parsing, which makes sm2Sign generate again.
        if (signature == null)
            return false;

        try {
            // Bytes that do not parse as ASN.1 return false after the stack trace is printed.
            inSequence = (ASN1Sequence) ASN1Sequence.fromByteArray(signature);
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }

        if (inSequence.size() == 2) {
            // toByteArray includes a sign bit. A 256-bit value with its top bit set gives 33 bytes
            // and passes, a value with bit length 248 to 255 gives 32 bytes and passes, and a
            // value below 2^247 gives at most 31 bytes and fails.
            if (((ASN1Integer) inSequence.getObjectAt(0)).getValue().toByteArray().length < 32)
                ret = false;

            if (((ASN1Integer) inSequence.getObjectAt(1)).getValue().toByteArray().length < 32)
                ret = false;
        }
        return ret;
    }

    /**
     * 将ASN1编码合法化
     *
     * @param signature 签名值
     * @return 重新编码后的签名值，解析失败时为null
     */
    public static synchronized byte[] reformatASN1(byte[] signature) {

        // The previous value is saved so restoreUnsafeIntegerProperty can put it back. The method
        // is synchronized because the property is process-wide, but the lock orders only calls to
        // this method.
        String previous = System.getProperty("com.icbc.bcprov.org.bouncycastle.asn1.allow_unsafe_integer");
        // Setting the property to true lets the parser accept integer encodings it would otherwise
        // reject, which is the input this method re-encodes.
        System.setProperty("com.icbc.bcprov.org.bouncycastle.asn1.allow_unsafe_integer", "true");
        ASN1Sequence inSequence = null;
        byte[] r = null;
        byte[] s = null;
        byte[] tmpSig = null;

        try {
            inSequence = (ASN1Sequence) ASN1Sequence.fromByteArray(signature);

            // A sequence without exactly two elements leaves tmpSig null, the same result as a
            // parse failure.
            if (inSequence.size() == 2) {
                // A parsed value may be negative when its encoding lacked a leading zero byte. In
                // that case toByteArray returns its two's-complement bytes.
                r = ((ASN1Integer) inSequence.getObjectAt(0)).getValue().toByteArray();
                s = ((ASN1Integer) inSequence.getObjectAt(1)).getValue().toByteArray();

                ASN1EncodableVector v = new ASN1EncodableVector();
                // BigInteger(1, r) reads those bytes as unsigned. Bytes 80 01 (signed -32767)
                // become 32769 and re-encode as 02 03 00 80 01, so r and s come out positive in
                // minimal DER.
                v.add(new ASN1Integer(new java.math.BigInteger(1, r)));
                v.add(new ASN1Integer(new java.math.BigInteger(1, s)));
                tmpSig = new DERSequence(v).getEncoded("DER");
            }

        } catch (IOException e1) {
            e1.printStackTrace();
            // The property is restored on the IOException path too, so a parse failure does not
            // leave it set to true.
            restoreUnsafeIntegerProperty(previous);
            return null;
        }

        restoreUnsafeIntegerProperty(previous);
        return tmpSig;
    }

    private static void restoreUnsafeIntegerProperty(String previous) {
        // A property that was absent before is cleared rather than set, so it returns to its
        // earlier absent state.
        if (previous == null)
            System.clearProperty("com.icbc.bcprov.org.bouncycastle.asn1.allow_unsafe_integer");
        else
            System.setProperty("com.icbc.bcprov.org.bouncycastle.asn1.allow_unsafe_integer", previous);
    }

    /**
     * 获得验签所需参数
     *
     * @param pubX 公钥x值
     * @param pubY 公钥y值
     * @param id   id值，SM2专用
     * @return 公钥参数
     */
    public static CipherParameters getPublicKey(BigInteger pubX, BigInteger pubY, byte[] id) {

        CipherParameters publicKey = null;
        ECPoint pubEC = null;
        ECPublicKeyParameters keyParameters = null;
        ECDomainParameters domainParm = getDomainParm();

        // The point is placed on the curve built by getDomainParm, with pubX and pubY taken as
        // affine coordinates.
        pubEC = domainParm.getCurve().createPoint(pubX, pubY);
        keyParameters = new ECPublicKeyParameters(pubEC, domainParm);
        publicKey = keyParameters;

        // A non-null id is attached so that SM2Signer computes Z from it. With null the key is
        // returned bare, and the signer uses its default ID.
        if (id != null)
            publicKey = new ParametersWithID(keyParameters, id);

        return publicKey;

    }

    /**
     * SM2默认曲线参数
     *
     * @return SM2曲线域参数
     */
    private static ECDomainParameters getDomainParm() {

        // A new curve and generator are built on every call from these fixed hex constants. They
        // feed ECCurve.Fp as p, a and b, and ECDomainParameters as the order n with the generator
        // at (gx, gy).
        BigInteger sm2_p = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
        BigInteger sm2_a = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
        BigInteger sm2_b = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
        BigInteger sm2_n = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
        BigInteger sm2_gx = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
        BigInteger sm2_gy = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);

        ECCurve.Fp curve = new ECCurve.Fp(sm2_p, sm2_a, sm2_b);
        ECPoint G = curve.createPoint(sm2_gx, sm2_gy);
        ECDomainParameters eckey = new ECDomainParameters(curve, G, sm2_n);

        return eckey;
    }

}
