/*
 * Performs one-shot public-key encryption and decryption with Bouncy Castle lightweight engines,
 * choosing between SM2 and RSA by an algorithm name. encipher sends SM2 to sm2Encryption or
 * sm2Decryption after checking the key type. Every other name goes to buildRSAEngine, which maps
 * padding names to an engine, and then to rsaProcess, which inits it, checks input length and
 * processes one block. SM2 ciphertext leaves as a DER sequence built by encode and comes back
 * through decode, which rebuilds the raw layout that SM2Engine in C1C3C2 mode reads. No state is
 * kept between calls, and each call builds fresh engines.
 */
package com.icbc.hsm.extend.alg;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1EncodableVector;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Integer;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Primitive;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Sequence;
import com.icbc.bcprov.org.bouncycastle.asn1.DEROctetString;
import com.icbc.bcprov.org.bouncycastle.asn1.DERSequence;
import com.icbc.bcprov.org.bouncycastle.crypto.AsymmetricBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.InvalidCipherTextException;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.MD5Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA1Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA224Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA256Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA384Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA512Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.encodings.ISO9796d1Encoding;
import com.icbc.bcprov.org.bouncycastle.crypto.encodings.OAEPEncoding;
import com.icbc.bcprov.org.bouncycastle.crypto.encodings.PKCS1Encoding;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.RSAEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM2Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithRandom;
import com.icbc.bcprov.org.bouncycastle.util.BigIntegers;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.utils.encoders.Hex;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.PSource;

public class AsymmetricCipher {

    private AsymmetricCipher() {}


    /**
     * SM2, in any case, needs an EC public key to encrypt and an EC private key to decrypt. Any
     * other name is treated as an RSA padding name, and a name buildRSAEngine does not know raises
     * ParmErrorException. For RSA the key type is not checked here and is left to the engine's
     * init.
     */
    public static byte[] encipher(String algorithm, boolean forEncryption, CipherParameters cipherParameters, byte[] input)
            throws Exception {
        if ("SM2".equalsIgnoreCase(algorithm)) {
            if (forEncryption) {
                if (cipherParameters instanceof ECPublicKeyParameters) {
                    return sm2Encryption(cipherParameters, input);
                } else {
                    throw new ParmErrorException("Cipher key param error, SM2 ECPublicKeyParameters expected");
                }
            } else {
                if (cipherParameters instanceof ECPrivateKeyParameters) {
                    return sm2Decryption(cipherParameters, input);
                } else {
                    throw new ParmErrorException("Cipher key param error, SM2 ECPrivateKeyParameters expected");
                }
            }
        } else {
            AsymmetricBlockCipher engine = null;
            engine = buildRSAEngine(algorithm);
            if (engine == null) {
                throw new ParmErrorException("Cipher algorithm param error, unsupported padding: " + algorithm);
            }
            return rsaProcess(engine, forEncryption, cipherParameters, input);
        }

    }

    /**
     * Matches names ignoring case and returns null for an unknown name. Each call builds new
     * engine objects, so returned engines are never shared between calls. The three-argument OAEP
     * branches hand the named digest to Bouncy Castle, which uses it for both the label hash and
     * MGF1. Plain OAEPPadding takes the library default, SHA-1.
     */
    private static AsymmetricBlockCipher buildRSAEngine(String algorithm) {
        AsymmetricBlockCipher engine = null;
        RSAEngine base_rsa = new RSAEngine();
        AsymmetricBlockCipher base_asymmetric_block_cipher = null;
        // NOPADDING returns the bare RSAEngine, which rsaProcess treats specially when checking
        // input length.
        if ("NOPADDING".equalsIgnoreCase(algorithm)) {
            engine = new RSAEngine();
        } else if ("PKCS1PADDING".equalsIgnoreCase(algorithm)) {
            engine = new PKCS1Encoding(base_rsa);
        } else if ("ISO9796-1PADDING".equalsIgnoreCase(algorithm)) {
            engine = new ISO9796d1Encoding(base_rsa);
        } else if ("OAEPPadding".equalsIgnoreCase(algorithm)) {
            engine = new OAEPEncoding(base_rsa);
        } else if ("OAEPWITHMD5ANDMGF1PADDING".equalsIgnoreCase(algorithm)) {
            Digest digest = new MD5Digest();
            engine = new OAEPEncoding(base_rsa, digest, null);
        } else if ("OAEPWITHSHA1ANDMGF1PADDING".equalsIgnoreCase(algorithm)
                  || "OAEPWITHSHA-1ANDMGF1PADDING".equalsIgnoreCase(algorithm)) {
            // Both spellings, with and without the hyphen, select the same digest.
            Digest digest = new SHA1Digest();
            engine = new OAEPEncoding(base_rsa, digest, null);
        } else if ("OAEPWITHSHA224ANDMGF1PADDING".equalsIgnoreCase(algorithm)
                  || "OAEPWITHSHA-224ANDMGF1PADDING".equalsIgnoreCase(algorithm)) {
            Digest digest = new SHA224Digest();
            engine = new OAEPEncoding(base_rsa, digest, null);
        } else if ("OAEPWITHSHA256ANDMGF1PADDING".equalsIgnoreCase(algorithm)
                  || "OAEPWITHSHA-256ANDMGF1PADDING".equalsIgnoreCase(algorithm)) {
            Digest digest = new SHA256Digest();
            engine = new OAEPEncoding(base_rsa, digest, null);
        } else if ("OAEPWITHSHA384ANDMGF1PADDING".equalsIgnoreCase(algorithm)
                  || "OAEPWITHSHA-384ANDMGF1PADDING".equalsIgnoreCase(algorithm)) {
            Digest digest = new SHA384Digest();
            engine = new OAEPEncoding(base_rsa, digest, null);
        } else if ("OAEPWITHSHA512ANDMGF1PADDING".equalsIgnoreCase(algorithm)
                  || "OAEPWITHSHA-512ANDMGF1PADDING".equalsIgnoreCase(algorithm)) {
            Digest digest = new SHA512Digest();
            RSAEngine rsa = new RSAEngine();
            engine = new OAEPEncoding(rsa, digest, null);
        } else if ("OAEPWITHSHA3-224ANDMGF1PADDING".equalsIgnoreCase(algorithm)) {
            // The SHA-3 branches pass the default PSource label value explicitly, whereas the
            // SHA-2 branches pass null.
            Digest digest = new SHA3Digest(224);
            engine = new OAEPEncoding(base_rsa, digest, PSource.PSpecified.DEFAULT.getValue());
        } else if ("OAEPWITHSHA3-256ANDMGF1PADDING".equalsIgnoreCase(algorithm)) {
            Digest digest = new SHA3Digest(256);
            engine = new OAEPEncoding(base_rsa, digest, PSource.PSpecified.DEFAULT.getValue());
        } else if ("OAEPWITHSHA3-384ANDMGF1PADDING".equalsIgnoreCase(algorithm)) {
            Digest digest = new SHA3Digest(384);
            engine = new OAEPEncoding(base_rsa, digest, PSource.PSpecified.DEFAULT.getValue());
        } else if ("OAEPWITHSHA3-512ANDMGF1PADDING".equalsIgnoreCase(algorithm)) {
            Digest digest = new SHA3Digest(512);
            engine = new OAEPEncoding(base_rsa, digest, PSource.PSpecified.DEFAULT.getValue());
        }
        return engine;

    }

    /**
     * init must run before getInputBlockSize, whose value depends on key size and direction. Only
     * encryption input is length-checked here. Decryption input goes straight to processBlock,
     * leaving size and padding errors to the engine.
     */
    private static byte[] rsaProcess(AsymmetricBlockCipher rsaInstance, boolean forEncryption, CipherParameters cipherParameters, byte[] input)
            throws ParmErrorException, InvalidCipherTextException, Exception {
        rsaInstance.init(forEncryption, cipherParameters);
        if (forEncryption) {
            // Bouncy Castle's raw RSAEngine reports a block one byte shorter than the modulus for
            // encryption, so the + 1 admits a full modulus-length block, e.g. 256 bytes for a
            // 2048-bit key. Padded engines already report their payload limit, e.g. 245 bytes for
            // PKCS1 with a 2048-bit key (256 − 11).
            if (rsaInstance instanceof RSAEngine) {
                if (input.length > (rsaInstance.getInputBlockSize() + 1)) {
                    throw new ParmErrorException("Cipher input exceed max length:" + rsaInstance.getInputBlockSize());
                }
            } else {
                if (input.length > rsaInstance.getInputBlockSize()) {
                    throw new ParmErrorException("Cipher input exceed max length:" + rsaInstance.getInputBlockSize());
                }
            }
        }
        try {
            // InvalidCipherTextException, raised for example on bad padding during decryption,
            // reaches the caller unchanged.
            return rsaInstance.processBlock(input, 0, input.length);
        } catch (InvalidCipherTextException e) {
            throw e;
        }
    }

    /**
     * The engine is re-initialized before every attempt, which draws fresh randomness and gives a
     * new C1 point. The loop ends at the first attempt encode accepts, and after five rejected
     * attempts null is returned.
     */
    private static byte[] sm2Encryption(CipherParameters cipherParameters, byte[] input) throws Exception {
        SM2Engine sm2_engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // A new SecureRandom per call supplies the random scalar that SM2 encryption draws for
        // each ciphertext.
        ParametersWithRandom pWithRandomParm = new ParametersWithRandom(cipherParameters, new SecureRandom());
        byte[] output = null;
        int count = 0;
        byte[] result = null;
        // retry up to 5 times until the C1 coordinates can be encoded
        while (count++ < 5) {
            if (output == null) {
                sm2_engine.init(true, pWithRandomParm);
                result = sm2_engine.processBlock(input, 0, input.length);
                output = encode(result);
            } else {
                break;
            }
        }
        return output;
    }

    /**
     * Same retry loop as the private variant, plus a choice of output. Mode 1 returns the raw
     * bytes of the last attempt whether or not encode accepted them. Other modes return the DER
     * form, which is null after five rejected attempts.
     */
    public static byte[] sm2Encryption(CipherParameters cipherParameters, String outputMode, byte[] input) throws Exception {
        SM2Engine sm2_engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        ParametersWithRandom pWithRandomParm = new ParametersWithRandom(cipherParameters, new SecureRandom());
        byte[] result = null;
        byte[] output = null;
        int count = 0;
        while (count++ < 5) {
            if (output == null) {
                sm2_engine.init(true, pWithRandomParm);
                result = sm2_engine.processBlock(input, 0, input.length);
                output = encode(result);
            } else {
                break;
            }
        }
        // mode "1" returns the raw C1C3C2 bytes, otherwise the ASN.1 encoding
        if ("1".equalsIgnoreCase(outputMode)) {
            return result;
        } else {
            return output;
        }
    }

    private static byte[] sm2Decryption(CipherParameters cipherParameters, byte[] input) throws Exception {
        // Only the DER form produced by encode is accepted: decode parses ASN.1 first and fails on
        // anything else, and the engine then gets the raw C1C3C2 bytes.
        input = decode(input);
        SM2Engine sm2_engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // Decryption uses the private key directly, so no random source is needed.
        sm2_engine.init(false, cipherParameters);
        byte[] output = null;
        output = sm2_engine.processBlock(input, 0, input.length);
        return output;
    }

    /**
     * Assumes SM2Engine output for a 256-bit curve: one format byte, then the 32-byte x and y of
     * C1, the 32-byte SM3 digest C3, and the ciphertext C2. Example: a 10-byte message gives 107
     * bytes, split at 1, 33, 65 and 97. The format byte is dropped because decode restores it as
     * 04.
     */
    private static byte[] encode(byte[] input) throws Exception {
        byte[] c1x = Arrays.copyOfRange(input, 1, 33);
        byte[] c1y = Arrays.copyOfRange(input, 33, 65);
        byte[] c3 = Arrays.copyOfRange(input, 65, 97);
        byte[] c2 = Arrays.copyOfRange(input, 97, input.length);
        // The first three hex digits are the top 12 bits. A value under 8 means the top 9 bits are
        // zero, so the DER INTEGER would be under 32 bytes, which this encoding does not send.
        // Example: 00 7F… gives 7 and is rejected; 00 80… gives 8 and is kept.
        String str_x = Hex.toHexString(c1x).substring(0, 3);
        String str_y = Hex.toHexString(c1y).substring(0, 3);
        int x_int = Integer.parseInt(str_x, 16);
        int y_int = Integer.parseInt(str_y, 16);
        if (x_int >= 8 && y_int >= 8) {
            // The sequence order is x, y, C3, C2, the order decode reads back. BigInteger with
            // sign 1 keeps the coordinates positive, so a value with its top bit set is written as
            // a 33-byte INTEGER with a 00 prefix.
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new ASN1Integer(new BigInteger(1, c1x)));
            v.add(new ASN1Integer(new BigInteger(1, c1y)));
            v.add(new DEROctetString(c3));
            v.add(new DEROctetString(c2));
            byte[] eg_data = new DERSequence(v).getEncoded("DER");
            return eg_data;
        }
        // null makes the callers' retry loop encrypt again.
        return null;
    }

    /**
     * Turns the DER ciphertext back into the raw layout, whose length is 1 + 32 + 32 + len(C3) +
     * len(C2) for coordinates below 2^256.
     */
    public static byte[] decode(byte[] encrypted)
            throws Exception {
        ASN1Sequence asn1 = (ASN1Sequence) ASN1Primitive.fromByteArray(encrypted);
        // Any other element count ends in the exception below, and wrong element types fail at the
        // casts instead.
        if (asn1.size() == 4) {
            // toByteArray adds a 00 sign byte when the top bit is set, giving 33 bytes. Dropping
            // it restores the 32-byte coordinate; a shorter one is left-padded with zeros.
            byte[] c1x = ((ASN1Integer) asn1.getObjectAt(0)).getValue().toByteArray();
            if (c1x.length == 33) {
                c1x = Arrays.copyOfRange(c1x, 1, c1x.length);
            } else if (c1x.length < 32) {
                c1x = BigIntegers.asUnsignedByteArray(32, new BigInteger(1, c1x));
            }

            byte[] c1y = ((ASN1Integer) asn1.getObjectAt(1)).getValue().toByteArray();
            if (c1y.length == 33) {
                c1y = Arrays.copyOfRange(c1y, 1, c1y.length);
            } else if (c1y.length < 32) {
                c1y = BigIntegers.asUnsignedByteArray(32, new BigInteger(1, c1y));
            }

            // C3 and C2 are copied as stored, with no length check.
            byte[] c3 = ((DEROctetString) asn1.getObjectAt(2)).getOctets();

            byte[] c2 = ((DEROctetString) asn1.getObjectAt(3)).getOctets();

            byte[] c_bytes = new byte[1 + c1x.length + c1y.length + c3.length + c2.length];
            // 04 marks an uncompressed point, the first byte SM2Engine expects before C1's
            // coordinates.
            System.arraycopy(Hex.decode("04"), 0, c_bytes, 0, 1);
            System.arraycopy(c1x, 0, c_bytes, 1, c1x.length);
            System.arraycopy(c1y, 0, c_bytes, 1 + c1x.length, c1y.length);
            System.arraycopy(c3, 0, c_bytes, 1 + c1x.length + c1y.length, c3.length);
            System.arraycopy(c2, 0, c_bytes, 1 + c1x.length + c1y.length + c3.length, c2.length);
            return c_bytes;
        }
        throw new Exception("encrypted data error!");
    }
}
