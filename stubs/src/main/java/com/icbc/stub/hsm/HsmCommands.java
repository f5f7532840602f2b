/*
 * Part of the HSM stand-in (see HsmStandIn): the answers to the HSM commands of com.icbc.hsm. No
 * real cryptography but hashes and SM2 signatures of real key pairs: values come from SHA-256 over
 * the request's fields (a value generator), and "encryption" is a reversible XOR with a key-derived
 * mask.
 */
package com.icbc.stub.hsm;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Encodable;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Integer;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1OctetString;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Sequence;
import com.icbc.bcprov.org.bouncycastle.asn1.DEROctetString;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Set;
import com.icbc.bcprov.org.bouncycastle.asn1.DERSequence;
import com.icbc.bcprov.org.bouncycastle.asn1.DERSet;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.ContentInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.SignedData;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.SignerIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.SignerInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.Certificate;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ECParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA1Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA256Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA384Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA512Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECAlgorithms;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.bcprov.org.bouncycastle.util.BigIntegers;
import com.icbc.bcprov.org.bouncycastle.util.Memoable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntPredicate;

/**
 * One handler per CMDID reads the request fields in the order the command class writes them and
 * writes the reply body. The rules other code can rely on:
 * <ul>
 * <li>Generated keys, RSA/SM2 key pairs, random data and random PINs are random. Symmetric keys
 * under the LMK are hex blobs (DES 72, SM4 56, AES 88) that carry the key value masked; KCV = digest
 * of the key value (16 hex DES, 32 SM4); a key exported under a KEK (KGL/DKG with a KEK, LTZ/L2Z)
 * is the key value XOR a KEK-derived mask, so importing it (ZTL/Z2L/KXG) gives the same key and KCV.
 * Derived keys (DKG, DK2, the PIK of PT1/PV1) are a digest of the KGK value and the data; composed
 * keys (KPI) are the XOR of the components.</li>
 * <li>Block "cipher" E(b) = b XOR mask(key) in ECB, b XOR mask(key, previous ciphertext block or
 * IV) in CBC, with X9.23/PKCS padding on the only or final block; decryption strips it. The IV
 * returned for a CBC non-final block is the last ciphertext block, as in real CBC, so data cut into
 * blocks gives the same result as in one go.</li>
 * <li>MACs (MAG/MPG/MZG, checked by MAV and KXG) are a CBC-MAC over a SHA-256 based block function,
 * chaining through FIRST/MIDDLE blocks. PIN blocks are real ISO blocks (format 0 XORed with the
 * PAN) under that cipher, so translations keep the PIN; offsets follow the IBM 3624 rule with the
 * decimalisation table; CVV, CSC, ARPC, script MAC, SD0 and stored e-bank passwords are digests of
 * their inputs (e-bank passwords: Base64 data decrypted in CBC with the PIK and IV). ARQCs
 * accepted by AQC: {@link HsmStandIn#arqc}.</li>
 * <li>SHA_OWH / SM3_OWH give the real SHA-1/256/384/512 and SM3 (SM3 with an ID: with the
 * standard Z value); the chaining vector names the digest state kept here, so a message hashed in
 * pieces gives the hash of the whole.</li>
 * <li>SM2 public blob 152 hex "82160830"+8+X||Y+8, private blob 216 hex "82240840"+72+X||Y+8
 * (SM2_KPG makes a real sm2p256v1 pair: X||Y is a point of the curve); RSA public blob 1048 hex
 * (modulus 16..528, exponent 528..1040), private 1560 hex (same modulus). A signature or ciphertext
 * depends on the public part only, so the other half of the pair (or a key imported from the same
 * X,Y or modulus) verifies or decrypts it. SM2 signatures are DER SEQUENCE{r, s}: SM2_DSG signs for
 * real (SM2 over the same e: mode 0 the data, 1 SM3(data), 2 SM3(Z||data)) when the private blob's d
 * is the private key of its X||Y (SM2_KPG pairs, SM2_KTB with a real d), and otherwise gives the
 * stand-in's own form, a digest of X||Y and e; SM2_DSV accepts either form. SM2 ciphertexts
 * are 04||C1||C3||C2 (mode 1) or DER (mode 2); RSA mode 1 uses a PKCS#1 v1.5 block; the 903 pack /
 * detached signature is Base64 of a PKCS#7 SignedData that carries the certificate and one signer,
 * named by its X||Y, whose signature covers the data and the certificate.</li>
 * <li>Verifications answer 0000 on a match and {@link #FAILED} otherwise; a request the stand-in
 * cannot read answers {@link #UNREADABLE}.</li>
 * </ul>
 */
final class HsmCommands {

    static final String FAILED = "0099";
    static final String UNREADABLE = "0098";
    private static final byte[] DEVICE = Arrays.copyOf("HSM STAND-IN".getBytes(ISO_8859_1), 16);
    private static final String VERSION = "HSM STAND-IN 1.0";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Memoable> CHAINS = Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Memoable> eldest) {
            return size() > 1000;
        }
    });
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    /** SM2 curve a, b, Gx, Gy (public parameters, for the Z value of SM3 with an ID). */
    private static final String SM2_CURVE = "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC"
            + "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93"
            + "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7"
            + "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0";

    /** Key blob width (hex), KCV width (hex) and block size (bytes) of an algorithm. */
    private record Alg(int width, int kcv, int block) {
    }

    private static final Alg DES = new Alg(72, 16, 8);
    private static final Alg SM4 = new Alg(56, 32, 16);
    private static final Alg AES = new Alg(88, 32, 16);

    private interface Handler {
        void answer(Req r, Out o);
    }

    private static final Map<String, Handler> TABLE = new HashMap<>();

    private HsmCommands() {
    }

    static {
        on("HSM_VER", (r, o) -> o.f(VERSION));
        on("HSM_QCU", (r, o) -> o.f(String.format("%04d", Math.min(9999, HsmStandIn.openConnections()))));
        on("DES_RNG", (r, o) -> {
            int n = Integer.parseInt(r.rest(), 16);
            o.f(hex(random(n)).substring(0, n));
        });

        // keys: generate, derive, import, export, compose, check value
        on("DES_KGL", (r, o) -> {
            r.s(12);
            byte[] k = random(8 * Integer.parseInt(r.s(1)));
            newKey(o, DES, k, r.s(72));
        });
        on("SM4_KGL", (r, o) -> {
            r.s(13);
            newKey(o, SM4, random(16), r.s(56));
        });
        on("DES_DKG", (r, o) -> {
            String kgk = r.s(72), kek = r.s(72), data = r.rest();
            newKey(o, DES, stream(data.length() / 2, "DRV", key(kgk), data), kek);
        });
        on("DES_DK2", (r, o) -> {
            String kgk = r.s(72), mode = r.s(1), kek = r.s(72), data = r.rest();
            newKey(o, DES, stream(data.length() / 2, "DRV", key(kgk), data, mode), kek);
        });
        on("SM4_DKG", (r, o) -> {
            String kgk = r.s(56), kek = r.s(56);
            newKey(o, SM4, stream(16, "DRV", key(kgk), r.rest()), kek);
        });
        on("DES_ZTL", (r, o) -> importKey(r, o, DES));
        on("SM4_ZTL", (r, o) -> importKey(r, o, SM4));
        on("SM4_Z2L", (r, o) -> importKey(r, o, SM4));
        on("DES_LTZ", (r, o) -> exportKey(r, o, DES));
        on("SM4_LTZ", (r, o) -> exportKey(r, o, SM4));
        on("SM4_L2Z", (r, o) -> exportKey(r, o, SM4));
        on("DES_KCV", (r, o) -> o.f(kcv(key(r.s(72)), 16)));
        on("SM4_KCV", (r, o) -> o.f(kcv(key(r.s(56)), 32)));
        on("DES_KPI", (r, o) -> compose(r, o, DES));
        on("SM4_KPI", (r, o) -> compose(r, o, SM4));
        on("DES_KXG", (r, o) -> exchange(r, o, DES));
        on("SM4_KXG", (r, o) -> exchange(r, o, SM4));

        // data: encrypt, decrypt, translate, MAC
        on("DES_ENC", (r, o) -> cipher(r, o, DES, true));
        on("DES_DEC", (r, o) -> cipher(r, o, DES, false));
        on("SM4_ENC", (r, o) -> cipher(r, o, SM4, true));
        on("SM4_DEC", (r, o) -> cipher(r, o, SM4, false));
        on("AES_ENC", (r, o) -> cipher(r, o, AES, true));
        on("AES_DEC", (r, o) -> cipher(r, o, AES, false));
        on("DES_CTT", (r, o) -> {
            byte[] from = key(r.s(72)), to = key(r.s(72));
            boolean cbc = "1".equals(r.s(1));
            r.s(1);
            boolean last = !"1".equals(r.s(1));
            byte[] fromIv = unhex(r.s(16)), toIv = unhex(r.s(16)), in = pad(r.blob(), 8, "0");
            byte[] out = crypt(true, to, 8, cbc, toIv, crypt(false, from, 8, cbc, fromIv, in));
            o.h(out);
            if (cbc && !last) {
                o.f(hex(tail(in, 8))).f(hex(tail(out, 8)));
            }
        });
        for (String id : new String[] {"DES_MAG", "DES_MPG"}) {
            on(id, (r, o) -> o.f(mac(r, DES)));
        }
        for (String id : new String[] {"SM4_MAG", "SM4_MPG", "SM4_MZG"}) {
            on(id, (r, o) -> o.f(mac(r, SM4)));
        }
        on("DES_MAV", (r, o) -> macVerify(r, o, DES));
        on("SM4_MAV", (r, o) -> macVerify(r, o, SM4));

        // card data: CVV, CSC, ARQC/ARPC, script MAC
        on("DES_CVG", (r, o) -> {
            String keys = r.s(151);
            int n = Integer.parseInt(r.s(1));
            r.s(4);
            o.f(Integer.toString(n)).f(cvv(keys, r.rest(), n));
        });
        on("DES_CVV", (r, o) -> {
            String keys = r.s(151);
            int n = Integer.parseInt(r.s(1));
            String given = r.s(n);
            r.s(4);
            check(given.equals(cvv(keys, r.rest(), n)));
        });
        on("DES_CSG", (r, o) -> {
            String fields = r.s(80), pan = r.s(Integer.parseInt(r.s(4)));
            o.f(csc(fields, pan, 5)).f(csc(fields, pan, 4)).f(csc(fields, pan, 3));
        });
        on("DES_CSV", (r, o) -> {
            String fields = r.s(80), pan = r.s(Integer.parseInt(r.s(4)));
            int n = Integer.parseInt(r.s(1));
            check(r.rest().equals(csc(fields, pan, n)));
        });
        on("DES_AQC", (r, o) -> arqcVerify(r, DES));
        on("SM4_AQC", (r, o) -> arqcVerify(r, SM4));
        on("DES_APC", (r, o) -> o.f(hex(sha("ARPC", key(r.s(72)), r.rest())).substring(0, 16)));
        on("SM4_APC", (r, o) -> o.f(hex(sha("ARPC", key(r.s(56)), r.rest())).substring(0, 16)));
        on("DES_MAC", (r, o) -> o.f(hex(sha("SMI", key(r.s(72)), r.restBytes())).substring(0, 8)));
        on("SM4_MAC", (r, o) -> o.f(hex(sha("SMI", key(r.s(56)), r.restBytes())).substring(0, 8)));

        // PIN: encrypt, random PIN, translate, offsets, e-bank passwords
        on("DES_CPE", (r, o) -> {
            String pik = r.s(72), format = r.s(1), pin = r.until(';');
            o.b(pinBlock(key(pik), DES, format, pin, r.until(';')));
        });
        on("SM4_CPE", (r, o) -> {
            String pik = r.s(56), format = r.s(1), pin = r.until(';');
            o.b(pinBlock(key(pik), SM4, format, pin, r.until(';')));
        });
        on("DES_RPG", (r, o) -> {
            String pik = r.s(72), format = r.s(1);
            String pin = digits(Integer.parseInt(r.s(1), 16), random(32));
            o.b(pinBlock(key(pik), DES, format, pin, r.until(';')));
        });
        on("DES_PTR", (r, o) -> translate(r, o, key(r.s(72)), DES, DES));
        on("DES_PT2", (r, o) -> translate(r, o, key(r.s(72)), DES, DES));
        on("S2D_PTR", (r, o) -> translate(r, o, key(r.s(56)), SM4, DES));
        on("D2S_PTR", (r, o) -> translate(r, o, key(r.s(72)), DES, SM4));
        on("SM4_PTR", (r, o) -> translate(r, o, key(r.s(56)), SM4, SM4));
        on("DES_PT1", (r, o) -> {
            String kgk = r.s(72);
            int n = r.pick(l -> r.ahead(l + 82).matches("\\d*;\\d*;"));
            String data = r.s(n);
            translate(r, o, stream(n / 2, "DRV", key(kgk), data), DES, DES);
        });
        on("DES_POG", (r, o) -> {
            byte[] pik = key(r.s(72));
            String pvk = r.s(72), table = r.s(16), check = r.s(16), format = r.s(1);
            byte[] block = r.bytes(8);
            String pin = pin(pik, DES, format, block, r.rest());
            o.f(String.format("%04d", pin.length())).f(ibmOffset(pvk, table, check, pin, pin.length()));
        });
        on("DES_POV", (r, o) -> offsetVerify(r, key(r.s(72))));
        on("DES_PV1", (r, o) -> {
            String kgk = r.s(72);
            int n = r.pick(l -> r.ahead(l + 113).matches("[0-9A-Fa-f]{4}\\d+"));
            String data = r.s(n);
            offsetVerify(r, stream(n / 2, "DRV", key(kgk), data));
        });
        on("SM4_POG", (r, o) -> {
            byte[] pik = key(r.s(56));
            String pvk = r.s(56), check = r.s(32), format = r.s(1);
            byte[] block = r.bytes(16);
            o.f("0034").f(sm4Offset(pvk, check, pin(pik, SM4, format, block, r.rest()))).f(check).f(pvk);
        });
        on("SM4_POV", (r, o) -> {
            byte[] pik = key(r.s(56));
            String pvk = r.s(56), check = r.s(32), format = r.s(1);
            byte[] block = r.bytes(16);
            String given = r.s(Integer.parseInt(r.s(4)));
            check(given.equalsIgnoreCase(sm4Offset(pvk, check, pin(pik, SM4, format, block, r.rest()))));
        });
        on("DES_SD0", (r, o) -> {
            byte[] pik = key(r.s(72)), dek = key(r.s(72)), block = r.bytes(8);
            o.f(hex(sha("SD0", dek, pin(pik, DES, "0", block, r.rest()))).substring(0, 40));
        });
        on("DES_PCK", (r, o) -> passwordCheck(r, DES));
        on("SM4_PCK", (r, o) -> passwordCheck(r, SM4));
        on("DES_PNG", (r, o) -> o.f(savedPasswords(r, DES)));
        on("SM4_PNG", (r, o) -> o.f(savedPasswords(r, SM4)));
        on("DES_PNV", (r, o) -> passwordVerify(r, DES));
        on("SM4_PNV", (r, o) -> passwordVerify(r, SM4));

        // RSA
        on("RSA_KPG", (r, o) -> {
            r.s(1);
            int bits = Integer.parseInt(r.s(4));
            String modulus = String.format("%0512X", new BigInteger(bits, RANDOM).setBit(bits - 1).setBit(0));
            String exponent = String.format("%0512X", BigInteger.valueOf(65537));
            o.f(rsaKey("52534150", modulus, exponent, bits)).f(rsaKey("52534156", modulus, exponent + hex(random(256)), bits));
        });
        on("RSA_KIM", (r, o) -> {
            r.s(1);
            int bits = Integer.parseInt(r.s(4));
            o.f(rsaKey("52534150", r.s(512), r.s(512), bits));
        });
        on("RSA_KTB", (r, o) -> {
            r.s(1);
            int bits = Integer.parseInt(r.s(4));
            String modulus = r.s(512), exponent = r.s(512);
            String hidden = hex(xor(unhex(r.s(512)), stream(256, "RSAD", modulus)));
            o.f(rsaKey("52534156", modulus, exponent + hidden, bits));
        });
        on("RSA_ENC", (r, o) -> {
            String modulus = modulus(r.s(1048));
            o.h(rsaEncrypt(modulus, r.s(1), r.blob()));
        });
        on("RSA_DEC", (r, o) -> {
            String modulus = modulus(r.s(1560));
            o.h(rsaDecrypt(modulus, r.s(1), r.blob()));
        });
        on("RSA_DSG", (r, o) -> {
            String modulus = modulus(r.s(1560));
            o.h(rsaSign(modulus, r.s(1), r.blob()));
        });
        on("RSA_DSV", (r, o) -> {
            String modulus = modulus(r.s(1048)), mode = r.s(1);
            check(Arrays.equals(rsaSign(modulus, mode, r.blob()), r.blob()));
        });
        on("RSA_KGL", (r, o) -> {
            r.s(12);
            byte[] k = random(8 * Integer.parseInt(r.s(1)));
            o.f(lmk(DES, k)).h(rsaEncrypt(modulus(r.s(1048)), "1", k));
        });
        on("RSA_KG2", (r, o) -> {
            r.s(12);
            byte[] k = random(8 + 8 * Integer.parseInt(r.s(1)));
            o.f(lmk(AES, k)).h(rsaEncrypt(modulus(r.s(1048)), "1", k));
        });
        on("RSA_RTL", (r, o) -> {
            r.s(12);
            String modulus = modulus(r.s(1560));
            o.f(lmk(DES, rsaDecrypt(modulus, "1", r.blob())));
        });
        on("RSA_RT2", (r, o) -> {
            r.s(12);
            String modulus = modulus(r.s(1560));
            o.f(lmk(AES, rsaDecrypt(modulus, "1", r.blob())));
        });

        // SM2 and hashes
        on("SM2_KPG", (r, o) -> {
            // a real sm2p256v1 key pair, so the public key serves local (BouncyCastle) use
            BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, SM2.getN().subtract(BigInteger.ONE), RANDOM);
            String xy = sm2Xy(d);
            o.f(sm2Public(xy)).f(sm2Private(xy, BigIntegers.asUnsignedByteArray(32, d)));
        });
        on("SM2_KIM", (r, o) -> {
            r.s(1);
            o.f(sm2Public(r.s(128).toUpperCase()));
        });
        on("SM2_KTB", (r, o) -> {
            r.s(1);
            String xy = r.s(128).toUpperCase();
            o.f(sm2Private(xy, unhex(r.s(64))));
        });
        on("SM2_ENC", (r, o) -> {
            String xy = xy(r.s(152));
            o.h(sm2Encrypt(xy, r.s(1), r.blob()));
        });
        on("SM2_DEC", (r, o) -> {
            String xy = xy(r.s(216));
            o.h(sm2Decrypt(xy, r.s(1), r.blob()));
        });
        on("SM2_DSG", (r, o) -> {
            String key = r.s(216), xy = xy(key);
            byte[] e = sm2E(xy, r.s(1), r.blob(), r.blob());
            BigInteger d = sm2D(key, xy);
            o.h(d != null ? sm2RealSign(d, e) : sm2Sign(xy, e));
        });
        on("SM2_DSV", (r, o) -> {
            String xy = xy(r.s(152));
            byte[] e = sm2E(xy, r.s(1), r.blob(), r.blob()), signature = r.blob();
            check(Arrays.equals(sm2Sign(xy, e), signature) || sm2RealVerify(xy, e, signature));
        });
        on("SM2_KGL", (r, o) -> {
            r.s(12);
            String format = r.s(1);
            byte[] k = random(16);
            o.f(lmk(SM4, k)).h(sm2Encrypt(xy(r.s(152)), format, k));
        });
        on("SM2_STL", (r, o) -> {
            r.s(12);
            String format = r.s(1), xy = xy(r.s(216));
            o.f(lmk(SM4, sm2Decrypt(xy, format, r.blob())));
        });
        for (String id : new String[] {"SM2_DG2", "SM2_PCG"}) {
            on(id, (r, o) -> {
                String xy = xy(r.s(r.pick(l -> r.blobsFollow(l, 2), 216, 152, 128)));
                byte[] data = r.blob();
                o.h(Base64.getEncoder().encode(signedData(xy, data, certificate(r.blob()))));
            });
        }
        for (String id : new String[] {"SM2_DV2", "SM2_PKX"}) {
            on(id, (r, o) -> {
                byte[] data = r.blob();
                o.f(sm2Public(signer(data, r.blob())));
            });
        }
        on("SHA_OWH", (r, o) -> {
            String mode = r.s(1);
            Digest digest = switch (mode) {
                case "1" -> new SHA1Digest();
                case "2" -> new SHA256Digest();
                case "3" -> new SHA384Digest();
                default -> new SHA512Digest();
            };
            hash(o, digest, r.blob(), null, r.blob());
        });
        on("SM3_OWH", (r, o) -> {
            byte[] z = null;
            if (!"0".equals(r.s(1))) {
                String xy = xy(r.s(r.pick(l -> r.blobsFollow(l, 3), 152, 216, 128)));
                z = z(r.blob(), xy);
            }
            hash(o, new SM3Digest(), r.blob(), z, r.blob());
        });
    }

    private static void on(String cmdId, Handler handler) {
        TABLE.put(cmdId, handler);
    }

    /** The whole reply message to one request message. */
    static byte[] reply(byte[] request) {
        long start = System.nanoTime();
        Out o = new Out();
        try {
            Handler handler = TABLE.get(new String(request, 32, 7, ISO_8859_1));
            if (handler == null) {
                o.reject(UNREADABLE);
            } else {
                handler.answer(new Req(request, 39), o);
            }
        } catch (Mismatch e) {
            o.reject(FAILED);
        } catch (RuntimeException e) {
            o.reject(UNREADABLE);
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.writeBytes(Arrays.copyOf(request, 32));
        reply.writeBytes(DEVICE);
        reply.writeBytes(String.format("%016d", (System.nanoTime() - start) / 1000).getBytes(ISO_8859_1));
        reply.writeBytes(o.code.getBytes(ISO_8859_1));
        reply.writeBytes(o.body.toByteArray());
        return reply.toByteArray();
    }

    /** The ARQC that DES_AQC / SM4_AQC accept for these inputs (the card's cryptogram, 16 hex). */
    static String arqc(String imk, String cardSn, String atc, byte[] data) {
        return hex(sha("ARQC", key(imk), cardSn, atc, data)).substring(0, 16);
    }

    // ---- keys

    private static String lmk(Alg alg, byte[] k) {
        byte[] blob = new byte[alg.width / 2];
        int room = blob.length - 12;
        blob[0] = (byte) k.length;
        System.arraycopy("LMK".getBytes(ISO_8859_1), 0, blob, 1, 3);
        System.arraycopy(xor(k, stream(room, "LMK")), 0, blob, 4, Math.min(k.length, room));
        System.arraycopy(sha("CHK", k), 0, blob, blob.length - 8, 8);
        return hex(blob);
    }

    /** The key value a blob carries; an all-zero field is "no key". */
    private static byte[] key(String blob) {
        if (blob.matches("0*")) {
            return new byte[0];
        }
        byte[] v = unhex(blob);
        int room = v.length - 12;
        if (room <= 0) {
            return sha("KEY", blob);
        }
        int n = v[0] & 0xFF;
        n = n < 1 || n > room ? room : n;
        return xor(Arrays.copyOfRange(v, 4, 4 + n), stream(room, "LMK"));
    }

    private static String kcv(byte[] k, int width) {
        return hex(sha("KCV", k)).substring(0, width);
    }

    private static String wrap(String kek, byte[] k) {
        return hex(xor(k, stream(k.length, "KEK", key(kek))));
    }

    private static void newKey(Out o, Alg alg, byte[] k, String kek) {
        o.f(lmk(alg, k)).f(kcv(k, alg.kcv));
        if (!kek.matches("0*")) {
            o.f(wrap(kek, k));
        }
    }

    private static void importKey(Req r, Out o, Alg alg) {
        String kek = r.s(alg.width);
        r.s(14);
        byte[] k = unhex(wrap(kek, unhex(r.rest())));
        o.f(lmk(alg, k)).f(kcv(k, alg.kcv));
    }

    private static void exportKey(Req r, Out o, Alg alg) {
        String kek = r.s(alg.width);
        byte[] k = key(r.s(alg.width));
        o.f(wrap(kek, k)).f(kcv(k, alg.kcv));
    }

    /** Parts "0" starts from zero, later parts XOR the component into the key carried so far. */
    private static void compose(Req r, Out o, Alg alg) {
        r.s(13);
        boolean first = "0".equals(r.s(1));
        byte[] sofar = key(r.s(alg.width)), k = unhex(r.rest());
        k = xor(k, first ? new byte[0] : sofar);
        o.f(lmk(alg, k)).f(kcv(k, alg.kcv));
    }

    /** Imports a key under a ZMK after checking the MAC (ANSI mode, zero IV) of the data with it. */
    private static void exchange(Req r, Out o, Alg alg) {
        r.s(4);
        int[] macs = alg == DES ? new int[] {8, 12, 16} : new int[] {8, 12, 16, 32};
        for (int enc : alg == DES ? new int[] {16, 32, 48} : new int[] {32}) {
            for (int mac : macs) {
                if (r.blobsFollow(enc + alg.width + mac, 1)) {
                    String encrypted = r.s(enc), zmk = r.s(alg.width), given = r.s(mac);
                    byte[] k = unhex(wrap(zmk, unhex(encrypted)));
                    check(hex(mac(k, alg.block, "0", new byte[alg.block], r.blob(), true)).startsWith(given.toUpperCase()));
                    o.f(lmk(alg, k)).f(kcv(k, alg.kcv));
                    return;
                }
            }
        }
        throw new IllegalArgumentException("unreadable key exchange");
    }

    // ---- data

    private static void cipher(Req r, Out o, Alg alg, boolean encrypt) {
        byte[] k = key(r.s(alg.width));
        boolean cbc = "1".equals(r.s(1));
        String padding = r.s(1);
        boolean last = !"1".equals(r.s(1));
        byte[] iv = unhex(r.s(2 * alg.block)), in = r.blob();
        String pad = last ? padding : "0";
        byte[] out = encrypt ? crypt(true, k, alg.block, cbc, iv, pad(in, alg.block, pad))
                : unpad(crypt(false, k, alg.block, cbc, iv, pad(in, alg.block, "0")), alg.block, pad);
        o.h(out);
        if (cbc && !last) {
            o.f(hex(tail(encrypt ? out : pad(in, alg.block, "0"), alg.block)));
        }
    }

    /** The block "cipher": each block XOR a key mask; in CBC the mask also covers the previous block. */
    private static byte[] crypt(boolean encrypt, byte[] k, int size, boolean cbc, byte[] iv, byte[] in) {
        byte[] previous = Arrays.copyOf(iv == null ? new byte[0] : iv, size), out = new byte[in.length];
        for (int i = 0; i < in.length; i += size) {
            byte[] block = Arrays.copyOfRange(in, i, i + size);
            byte[] result = xor(block, cbc ? stream(size, "BLK", k, previous) : stream(size, "BLK", k));
            System.arraycopy(result, 0, out, i, size);
            previous = encrypt ? result : block;
        }
        return out;
    }

    /** Padding "1" X9.23, "2" PKCS (at least one byte); anything else fills with zeros to a block. */
    private static byte[] pad(byte[] in, int size, String padding) {
        boolean padded = "1".equals(padding) || "2".equals(padding);
        int n = padded ? size - in.length % size : (size - in.length % size) % size;
        byte[] out = Arrays.copyOf(in, in.length + n);
        if (padded) {
            Arrays.fill(out, in.length, out.length, "2".equals(padding) ? (byte) n : 0);
            out[out.length - 1] = (byte) n;
        }
        return out;
    }

    private static byte[] unpad(byte[] in, int size, String padding) {
        int n = in.length == 0 ? 0 : in[in.length - 1] & 0xFF;
        boolean padded = "1".equals(padding) || "2".equals(padding);
        return padded && n >= 1 && n <= size && n <= in.length ? Arrays.copyOf(in, in.length - n) : in;
    }

    /** CBC-MAC over a SHA-256 block function; the only or final block is padded by the mode. */
    private static byte[] mac(byte[] k, int size, String mode, byte[] iv, byte[] data, boolean last) {
        if (last && "1".equals(mode)) {
            data = concat(data, new byte[] {(byte) 0x80});
        }
        data = pad(data.length == 0 ? new byte[size] : data, size, "0");
        byte[] state = Arrays.copyOf(iv, size);
        for (int i = 0; i < data.length; i += size) {
            state = Arrays.copyOf(sha("MAC", k, xor(Arrays.copyOfRange(data, i, i + size), state)), size);
        }
        return state;
    }

    private static String mac(Req r, Alg alg) {
        byte[] k = key(r.s(alg.width));
        String mode = r.s(1), block = r.s(1);
        byte[] iv = unhex(r.s(2 * alg.block));
        return hex(mac(k, alg.block, mode, iv, r.blob(), "0".equals(block) || "3".equals(block)));
    }

    private static void macVerify(Req r, Out o, Alg alg) {
        boolean chained = "12".contains(r.ahead(alg.width + 1).substring(0, 1));
        String mac = mac(r, alg);
        r.s(1);
        String given = r.rest();
        if (chained) {
            o.f(mac);
        } else {
            check(!given.isEmpty() && mac.startsWith(given.toUpperCase()));
        }
    }

    // ---- card data

    private static String cvv(String keys, String pan, int n) {
        return digits(n, sha("CVV", key(keys.substring(0, 72)), key(keys.substring(72, 144)), keys.substring(144), pan));
    }

    private static String csc(String fields, String pan, int n) {
        return digits(n, sha("CSC", key(fields.substring(0, 72)), fields.substring(72), pan, n));
    }

    private static void arqcVerify(Req r, Alg alg) {
        String imk = r.s(alg.width), cardSn = r.s(16), atc = r.s(4), given = r.s(16);
        r.s(4);
        check(given.equalsIgnoreCase(arqc(imk, cardSn, atc, r.restBytes())));
    }

    // ---- PIN

    /** ISO PIN block: format digit, length, PIN, F fill; format 0 XORs the PAN field. */
    private static byte[] clearPin(String format, String pin, String pan, int size) {
        StringBuilder block = new StringBuilder(format).append(Integer.toHexString(pin.length())).append(pin);
        while (block.length() < 2 * size) {
            block.append('F');
        }
        return xor(unhex(block.toString()), panField(format, pan, size));
    }

    private static byte[] panField(String format, String pan, int size) {
        if (!"0".equals(format) || pan.length() < 12) {
            return new byte[0];
        }
        // a 12-digit field is the PAN field itself; a longer number gives its 12 digits before the check digit
        String field = pan.length() == 12 ? pan : pan.substring(pan.length() - 13, pan.length() - 1);
        return unhex(("0000" + field + "0".repeat(32)).substring(0, 2 * size));
    }

    private static byte[] pinBlock(byte[] pik, Alg alg, String format, String pin, String pan) {
        return crypt(true, pik, alg.block, false, null, clearPin(format, pin, pan, alg.block));
    }

    private static String pin(byte[] pik, Alg alg, String format, byte[] block, String pan) {
        String clear = hex(xor(crypt(false, pik, alg.block, false, null, block), panField(format, pan, alg.block)));
        int n = Character.digit(clear.charAt(1), 16);
        return clear.substring(2, 2 + (n < 4 || n > 12 ? 4 : n));
    }

    private static void translate(Req r, Out o, byte[] inKey, Alg in, Alg out) {
        byte[] outKey = key(r.s(out.width));
        String inFormat = r.s(1), outFormat = r.s(1);
        byte[] block = r.bytes(in.block);
        String pin = pin(inKey, in, inFormat, block, r.until(';'));
        o.b(pinBlock(outKey, out, outFormat, pin, r.until(';')));
    }

    /** IBM 3624: offset digit = PIN digit - natural PIN digit (mod 10), natural PIN decimalised. */
    private static String ibmOffset(String pvk, String table, String check, String pin, int n) {
        String natural = hex(sha("PVV", key(pvk), check));
        StringBuilder offset = new StringBuilder();
        for (int i = 0; i < n; i++) {
            int p = i < pin.length() ? Character.digit(pin.charAt(i), 16) : 0;
            int d = table.charAt(Character.digit(natural.charAt(i), 16)) - '0';
            offset.append(Math.floorMod(p - d, 10));
        }
        return offset.toString();
    }

    private static void offsetVerify(Req r, byte[] pik) {
        String pvk = r.s(72), table = r.s(16), check = r.s(16), format = r.s(1);
        byte[] block = r.bytes(8);
        int n = Integer.parseInt(r.s(4));
        String given = r.s(n);
        check(given.equals(ibmOffset(pvk, table, check, pin(pik, DES, format, block, r.rest()), n)));
    }

    private static String sm4Offset(String pvk, String check, String pin) {
        return hex(stream(17, "SM4OFF", key(pvk), check.toUpperCase(), pin));
    }

    /** The password of an e-bank request: Base64 ciphertext decrypted in CBC, trailing zeros cut. */
    private static String password(byte[] pik, Alg alg, Req r) {
        byte[] iv = r.bytes(alg.block);
        byte[] data = Base64.getDecoder().decode(r.s(Integer.parseInt(r.s(4))));
        byte[] clear = crypt(false, pik, alg.block, true, iv, pad(data, alg.block, "0"));
        int n = clear.length;
        while (n > 0 && clear[n - 1] == 0) {
            n--;
        }
        return new String(clear, 0, n, ISO_8859_1);
    }

    private static void passwordCheck(Req r, Alg alg) {
        int length = password(key(r.s(alg.width)), alg, r).length();
        check(length >= Integer.parseInt(r.s(4)) && length <= Integer.parseInt(r.s(4)));
    }

    /** SHA-1 form (28), 3DES form (96) and SM4 form (64) of the stored password, Base64. */
    private static String savedPasswords(Req r, Alg alg) {
        byte[] pik = key(r.s(alg.width));
        String desPvk = r.s(72), sm4Pvk = r.s(56);
        String pwd = password(pik, alg, r), id = r.s(Integer.parseInt(r.s(4)));
        Base64.Encoder b64 = Base64.getEncoder();
        return b64.encodeToString(Arrays.copyOf(sha("PWD1", pwd, id), 20))
                + b64.encodeToString(stream(72, "PWD3", key(desPvk), pwd, id))
                + b64.encodeToString(stream(48, "PWD4", key(sm4Pvk), pwd, id));
    }

    private static void passwordVerify(Req r, Alg alg) {
        String all = savedPasswords(r, alg), given = r.s(Integer.parseInt(r.s(4)));
        int at = given.length() == 28 ? 0 : given.length() == 96 ? 28 : 124;
        check(at + given.length() <= all.length() && all.substring(at, at + given.length()).equals(given));
    }

    // ---- RSA

    private static String rsaKey(String tag, String modulus, String rest, int bits) {
        String body = tag + String.format("%08X", bits) + modulus + rest;
        return body + hex(sha("CHK", body)).substring(0, 8);
    }

    private static String modulus(String blob) {
        return blob.length() >= 528 ? blob.substring(16, 528).toUpperCase() : hex(stream(256, "MOD", blob));
    }

    private static int size(String modulus) {
        int bytes = (new BigInteger(modulus, 16).bitLength() + 7) / 8;
        return bytes == 0 ? 256 : bytes;
    }

    /** Mode "1": PKCS#1 v1.5 type 2 block; other modes: the data left-padded with zeros. */
    private static byte[] rsaEncrypt(String modulus, String mode, byte[] data) {
        int k = size(modulus);
        byte[] block = new byte[k];
        if ("1".equals(mode)) {
            check(data.length <= k - 11);
            block[1] = 2;
            for (int i = 2; i < k - data.length - 1; i++) {
                block[i] = (byte) (1 + RANDOM.nextInt(255));
            }
        } else {
            check(data.length <= k);
        }
        System.arraycopy(data, 0, block, k - data.length, data.length);
        return xor(block, stream(k, "RSA", modulus));
    }

    private static byte[] rsaDecrypt(String modulus, String mode, byte[] data) {
        int k = size(modulus);
        check(data.length == k);
        byte[] block = xor(data, stream(k, "RSA", modulus));
        if (!"1".equals(mode)) {
            return block;
        }
        int zero = 2;
        while (zero < k && block[zero] != 0) {
            zero++;
        }
        check(block[0] == 0 && block[1] == 2 && zero < k);
        return Arrays.copyOfRange(block, zero + 1, k);
    }

    private static byte[] rsaSign(String modulus, String mode, byte[] data) {
        byte[] signature = stream(size(modulus), "RSASIG", modulus, mode, data);
        signature[0] &= 0x7F;
        return signature;
    }

    // ---- SM2

    private static String sm2Public(String xy) {
        return "8216083000000000" + xy + hex(sha("CHK", xy)).substring(0, 8);
    }

    private static String sm2Private(String xy, byte[] d) {
        return "8224084000000000" + hex(xor(d, stream(32, "SM2D", xy))) + xy + hex(sha("CHK", xy, d)).substring(0, 8);
    }

    /** X||Y of the public point dG. */
    private static String sm2Xy(BigInteger d) {
        return hex(SM2.getG().multiply(d).normalize().getEncoded(false)).substring(2);
    }

    /** X||Y of a public blob, a private blob or a bare X||Y. */
    private static String xy(String key) {
        return switch (key.length()) {
            case 128 -> key.toUpperCase();
            case 152 -> key.substring(16, 144).toUpperCase();
            case 216 -> key.substring(80, 208).toUpperCase();
            default -> hex(stream(64, "XY", key));
        };
    }

    /** Z = SM3(ENTL || ID || a || b || Gx || Gy || X || Y), default ID 1234567812345678. */
    private static byte[] z(byte[] id, String xy) {
        if (id.length == 0) {
            id = "1234567812345678".getBytes(ISO_8859_1);
        }
        byte[] in = concat(new byte[] {(byte) (id.length >> 5), (byte) (id.length << 3)}, id, unhex(SM2_CURVE + xy));
        return finish(new SM3Digest(), in);
    }

    /** The value an SM2 signature covers: mode 0 the data, 1 SM3(data), 2 SM3(Z||data). */
    private static byte[] sm2E(String xy, String mode, byte[] id, byte[] data) {
        return "0".equals(mode) ? data : finish(new SM3Digest(), "2".equals(mode) ? concat(z(id, xy), data) : data);
    }

    /** The stand-in's own signature form: a digest of X||Y and e. */
    private static byte[] sm2Sign(String xy, byte[] e) {
        BigInteger r = new BigInteger(1, sha("SM2R", xy, e)), s = new BigInteger(1, sha("SM2S", xy, e));
        return der(new ASN1Integer(r), new ASN1Integer(s));
    }

    /** d of a private blob when it is the private key of the blob's X||Y (a real pair), else null. */
    private static BigInteger sm2D(String key, String xy) {
        if (!key.matches("[0-9A-Fa-f]{216}")) {
            return null;
        }
        BigInteger d = new BigInteger(1, xor(unhex(key.substring(16, 80)), stream(32, "SM2D", xy)));
        boolean real = d.signum() > 0 && d.compareTo(SM2.getN()) < 0
                && sm2Xy(d).equals(xy);
        return real ? d : null;
    }

    /** A real SM2 signature of e: r = (e + x1) mod n for (x1, y1) = kG, s = (1 + d)^-1 (k - rd) mod n. */
    private static byte[] sm2RealSign(BigInteger d, byte[] e) {
        BigInteger n = SM2.getN(), k, r, s;
        do {
            k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
            r = new BigInteger(1, e).add(SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
            s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
        } while (r.signum() == 0 || r.add(k).equals(n) || s.signum() == 0);
        return der(new ASN1Integer(r), new ASN1Integer(s));
    }

    /** Whether a DER SEQUENCE{r, s} is a real SM2 signature of e under the point X||Y. */
    private static boolean sm2RealVerify(String xy, byte[] e, byte[] signature) {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(signature);
            BigInteger n = SM2.getN(), r = ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue(),
                    s = ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue(), t = r.add(s).mod(n);
            if (seq.size() != 2 || r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
                return false;
            }
            ECPoint p = SM2.getCurve().decodePoint(unhex("04" + xy));
            BigInteger x1 = ECAlgorithms.sumOfTwoMultiplies(SM2.getG(), s, p, t).normalize().getAffineXCoord().toBigInteger();
            return r.equals(new BigInteger(1, e).add(x1).mod(n));
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /** C1 = 04||x||y (random), C3 = digest of key, C1 and data, C2 = data XOR mask; mode "2" as DER. */
    private static byte[] sm2Encrypt(String xy, String mode, byte[] data) {
        byte[] c1 = random(64), c3 = sha("C3", xy, c1, data), c2 = xor(data, stream(data.length, "C2", xy, c1));
        if ("2".equals(mode)) {
            return der(new ASN1Integer(new BigInteger(1, Arrays.copyOf(c1, 32))),
                    new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c1, 32, 64))), new DEROctetString(c3), new DEROctetString(c2));
        }
        return concat(new byte[] {4}, c1, c3, c2);
    }

    private static byte[] sm2Decrypt(String xy, String mode, byte[] data) {
        byte[] c1, c3, c2;
        if ("2".equals(mode)) {
            ASN1Sequence seq = ASN1Sequence.getInstance(data);
            c1 = concat(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue()),
                    BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue()));
            c3 = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
            c2 = ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets();
        } else {
            int at = data.length > 0 && data[0] == 4 ? 1 : 0;
            check(data.length >= at + 96);
            c1 = Arrays.copyOfRange(data, at, at + 64);
            c3 = Arrays.copyOfRange(data, at + 64, at + 96);
            c2 = Arrays.copyOfRange(data, at + 96, data.length);
        }
        byte[] clear = xor(c2, stream(c2.length, "C2", xy, c1));
        check(Arrays.equals(c3, sha("C3", xy, c1, clear)));
        return clear;
    }

    /** Hash with a chaining vector: the vector names the digest state kept here between calls. */
    private static void hash(Out o, Digest digest, byte[] vector, byte[] prefix, byte[] data) {
        if (vector.length > 0) {
            Memoable saved = CHAINS.get(hex(vector));
            check(saved != null);
            digest = (Digest) saved.copy();
        } else if (prefix != null) {
            digest.update(prefix, 0, prefix.length);
        }
        digest.update(data, 0, data.length);
        byte[] token = random(16);
        CHAINS.put(hex(token), ((Memoable) digest).copy());
        o.h(token).h(finish((Digest) ((Memoable) digest).copy(), new byte[0]));
    }

    private static byte[] finish(Digest digest, byte[] in) {
        digest.update(in, 0, in.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    // ---- the 903 pack / detached signature

    /** The caller's certificate (Base64 text or DER); other bytes are carried as an OCTET STRING. */
    private static ASN1Encodable certificate(byte[] cert) {
        for (int i = 0; i < 2; i++) {
            try {
                return Certificate.getInstance(i == 0 ? Base64.getMimeDecoder().decode(cert) : cert);
            } catch (RuntimeException e) {
                // not this form
            }
        }
        return new DEROctetString(cert);
    }

    /** DER PKCS#7 SignedData: no content, the certificate, one signer named by its X||Y (key id). */
    private static byte[] signedData(String xy, byte[] data, ASN1Encodable cert) {
        AlgorithmIdentifier sm3 = new AlgorithmIdentifier(GMObjectIdentifiers.sm3);
        byte[] signature = sm2Sign(xy, sha("P7", xy, data, encoded(cert)));
        SignerInfo signer = new SignerInfo(new SignerIdentifier(new DEROctetString(unhex(xy))), sm3, (ASN1Set) null,
                new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign), new DEROctetString(signature), (ASN1Set) null);
        SignedData signed = new SignedData(new DERSet(sm3), new ContentInfo(CMSObjectIdentifiers.data, null),
                new DERSet(cert), null, new DERSet(signer));
        return encoded(new ContentInfo(CMSObjectIdentifiers.signedData, signed));
    }

    /** The signer's X||Y of a pack (Base64 or DER) whose signature covers data and its certificate. */
    private static String signer(byte[] data, byte[] pack) {
        try {
            pack = Base64.getDecoder().decode(pack);
        } catch (IllegalArgumentException e) {
            // not Base64: taken as it is
        }
        try {
            SignedData signed = SignedData.getInstance(ContentInfo.getInstance(pack).getContent());
            SignerInfo signer = SignerInfo.getInstance(signed.getSignerInfos().getObjectAt(0));
            String xy = hex(ASN1OctetString.getInstance(signer.getSID().getId()).getOctets());
            byte[] expected = sm2Sign(xy, sha("P7", xy, data, encoded(signed.getCertificates().getObjectAt(0))));
            check(Arrays.equals(signer.getEncryptedDigest().getOctets(), expected));
            return xy;
        } catch (RuntimeException e) {
            throw new Mismatch();
        }
    }

    // ---- values

    private static byte[] encoded(ASN1Encodable value) {
        try {
            return value.toASN1Primitive().getEncoded("DER");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] der(ASN1Encodable... parts) {
        try {
            return new DERSequence(parts).getEncoded();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** SHA-256 over the parts (strings as UTF-8, byte arrays as they are), each closed by 0x1F. */
    private static byte[] sha(Object... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (Object part : parts) {
                md.update(part instanceof byte[] b ? b : String.valueOf(part).getBytes(UTF_8));
                md.update((byte) 0x1F);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** n bytes derived from the parts. */
    private static byte[] stream(int n, Object... parts) {
        byte[] seed = sha(parts), out = new byte[n];
        for (int i = 0; i < n; i += 32) {
            System.arraycopy(sha(seed, i), 0, out, i, Math.min(32, n - i));
        }
        return out;
    }

    private static String digits(int n, byte[] from) {
        StringBuilder sb = new StringBuilder();
        for (byte[] b = from; sb.length() < n; b = sha(b)) {
            for (int i = 0; i < b.length && sb.length() < n; i++) {
                sb.append((b[i] & 0xFF) % 10);
            }
        }
        return sb.toString();
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** a XOR b over a's length (b shorter counts as zeros). */
    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = a.clone();
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            out[i] ^= b[i];
        }
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static byte[] tail(byte[] b, int n) {
        return Arrays.copyOfRange(b, Math.max(0, b.length - n), b.length);
    }

    private static String hex(byte[] b) {
        return HexFormat.of().withUpperCase().formatHex(b);
    }

    private static byte[] unhex(String s) {
        return HexFormat.of().parseHex(s);
    }

    private static void check(boolean ok) {
        if (!ok) {
            throw new Mismatch();
        }
    }

    /** A verification or decryption that does not match: the reply code is FAILED. */
    private static final class Mismatch extends RuntimeException {
        Mismatch() {
            super(null, null, false, false);
        }
    }

    /** Reads the request's fields in order from a position. */
    private static class Req {
        final byte[] b;
        int p;

        Req(byte[] b, int p) {
            this.b = b;
            this.p = p;
        }

        String s(int n) {
            return new String(bytes(n), ISO_8859_1);
        }

        byte[] bytes(int n) {
            if (n < 0 || p + n > b.length) {
                throw new IllegalArgumentException("request too short");
            }
            p += n;
            return Arrays.copyOfRange(b, p - n, p);
        }

        String rest() {
            return s(b.length - p);
        }

        byte[] restBytes() {
            return bytes(b.length - p);
        }

        /** A length of 4 hex digits, then that many bytes. */
        byte[] blob() {
            return bytes(Integer.parseInt(s(4), 16));
        }

        String until(char separator) {
            int end = p;
            while (b[end] != separator) {
                end++;
            }
            String v = s(end - p);
            p++;
            return v;
        }

        /** The text from n bytes ahead to the end ("" when past the end). */
        String ahead(int n) {
            return p + n > b.length ? "" : new String(b, p + n, b.length - p - n, ISO_8859_1);
        }

        /** Whether exactly n length-prefixed blobs fill the request from n bytes ahead. */
        boolean blobsFollow(int ahead, int n) {
            int at = p + ahead;
            for (int i = 0; i < n; i++) {
                if (at + 4 > b.length) {
                    return false;
                }
                String len = new String(b, at, 4, ISO_8859_1);
                if (!len.matches("[0-9A-Fa-f]{4}")) {
                    return false;
                }
                at += 4 + Integer.parseInt(len, 16);
            }
            return at == b.length;
        }

        /** The first width (default 16, 32, 48: the lengths of diversification data) that fits. */
        int pick(IntPredicate fits, int... widths) {
            for (int w : widths.length == 0 ? new int[] {16, 32, 48} : widths) {
                if (fits.test(w)) {
                    return w;
                }
            }
            throw new IllegalArgumentException("no field width fits");
        }
    }

    /** The return code and the body of a reply. */
    private static final class Out {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        String code = "0000";

        Out f(String text) {
            return b(text.getBytes(ISO_8859_1));
        }

        Out b(byte[] bytes) {
            body.writeBytes(bytes);
            return this;
        }

        /** A length of 4 upper-case hex digits, then the bytes. */
        Out h(byte[] bytes) {
            return f(String.format("%04X", bytes.length)).b(bytes);
        }

        void reject(String failure) {
            code = failure;
            body.reset();
        }
    }
}
