/*
 * Checks the EncryptUtils request builders by undoing them with private key D, whose public key
 * PUB is passed in. Each builder returns a list. Element 0 is a backup string of the session key,
 * which EncryptUtils.decrypt takes, and element 1 is the request JSON. The auth test recovers the
 * SM4 key from randomKey with SM2, decrypts data itself and recomputes the digest. The other
 * builders are undone through decrypt. DigestEnum's flag mapping is checked last.
 */
package com.icbc.aam.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ECParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.jce.provider.BouncyCastleProvider;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Base64;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;
import com.icbc.stub.aam.AamService;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class EncryptUtilsTest {
    /**
     * Provides the SM4 cipher and the SM3 digest the checks use.
     */
    private static final Provider BC = new BouncyCastleProvider();
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final BigInteger D = new BigInteger("3945208f7b2144b13f36e38ac6d39f95889393692860b51a42fb81ef4df7c5b8", 16);
    /**
     * Uncompressed hex of D·G on sm2p256v1 (04 || X || Y), the key form the builders take.
     */
    private static final String PUB = Hex.toHexString(SM2.getG().multiply(D).normalize().getEncoded(false));

    /**
     * SM4-CBC with PKCS7 padding and a 16-byte zero IV; a different IV would garble the first
     * block.
     */
    private static byte[] sm4(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("SM4/CBC/PKCS7Padding", BC);
        cipher.init(mode, new SecretKeySpec(key, "SM4"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    /**
     * Java concatenation turns a missing field into "null", so an absent field still yields a
     * comparable, and failing, digest.
     */
    private static String digest(String alg, JSONObject req, String plain) throws Exception {
        String text = req.getString("serviceName") + req.getString("randomKey") + req.getString("clientId") + plain
                + req.getString("timestamp") + "AAM";
        return Base64.toBase64String(MessageDigest.getInstance(alg, BC).digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void authParamJsonIsDigestedAndDecryptsBackWithThePartnerKey() throws Exception {
        AuthPwdParam param = new AuthPwdParam();
        param.setServiceName("svc");
        param.setClientId("c1");
        param.setDigestFlag("3");
        param.setUserName("alice");
        param.setPassword("secret");
        List<String> result = EncryptUtils.getAuthParamJson(param, PUB);
        JSONObject req = JSON.parseObject(result.get(1));
        // randomKey must be upper-case hex.
        assertEquals(req.getString("randomKey").toUpperCase(), req.getString("randomKey"));
        // lang was never set, so null must come out as "".
        assertEquals("", req.getString("lang"));
        // SM2-decrypting randomKey with D yields the raw SM4 session key.
        byte[] key = AamService.sm2Decrypt(new ECPrivateKeyParameters(D, new ECDomainParameters(SM2)),
                Hex.decode(req.getString("randomKey")));
        String plain = new String(sm4(Cipher.DECRYPT_MODE, key, Hex.decode(req.getString("data"))), StandardCharsets.UTF_8);
        JSONObject data = JSON.parseObject(plain);
        assertEquals("alice", data.getString("userName"));
        assertEquals("secret", data.getString("password"));
        assertEquals("", data.getString("deviceNum"));
        // Flag "3" must select SM3.
        assertEquals(digest("SM3", req, plain), req.getString("digest"));

        // The reply's data comes back under the same session key, restored from the backup string.
        String reply = Hex.toHexString(sm4(Cipher.ENCRYPT_MODE, key, "{\"userName\":\"alice\"}".getBytes(StandardCharsets.UTF_8)));
        // decrypt gets the hex ciphertext and the backup string only; no key is passed in.
        assertEquals("{\"userName\":\"alice\"}", EncryptUtils.decrypt(reply, result.get(0)));
    }

    @Test
    void otherBuildersEncryptTheirDataAndDigestWithTheChosenHash() throws Exception {
        Map<String, String> status = new HashMap<>();
        status.put("userName", "bob");
        // Status query: the userName value itself is encrypted in place, and no digest is added.
        List<String> result = EncryptUtils.getQryStatusParamJson(status, PUB);
        JSONObject req = JSON.parseObject(result.get(1));
        assertEquals("bob", EncryptUtils.decrypt(req.getString("userName"), result.get(0)));
        assertFalse(req.containsKey("digest"));

        QryInfoParam info = new QryInfoParam();
        info.setServiceName("svc");
        info.setQueryInfo("bob");
        result = EncryptUtils.getQryInfoParamJson(info, PUB);
        req = JSON.parseObject(result.get(1));
        // SERVICENAME stays plain in the request, while QUERYINFO is found only after decrypting
        // data.
        assertEquals("svc", req.getString("SERVICENAME"));
        assertEquals("bob", JSON.parseObject(EncryptUtils.decrypt(req.getString("data"), result.get(0))).getString("QUERYINFO"));

        ModifyResetPwdParam pwd = new ModifyResetPwdParam();
        pwd.setServiceName("svc");
        pwd.setClientId("c1");
        pwd.setDigestFlag("2");
        pwd.setUsername("bob");
        pwd.setNewpass("n1");
        pwd.setId("42");
        // Modify and reset reuse one param; with flag "2" both must digest with SHA-256.
        result = EncryptUtils.getModifyParamJson(pwd, PUB);
        req = JSON.parseObject(result.get(1));
        String plain = EncryptUtils.decrypt(req.getString("data"), result.get(0));
        assertEquals("n1", JSON.parseObject(plain).getString("NEW_PASS"));
        assertEquals(digest("SHA-256", req, plain), req.getString("digest"));
        result = EncryptUtils.getResetParamJson(pwd, PUB);
        req = JSON.parseObject(result.get(1));
        plain = EncryptUtils.decrypt(req.getString("data"), result.get(0));
        assertEquals("42", JSON.parseObject(plain).getString("ID"));
        assertEquals(digest("SHA-256", req, plain), req.getString("digest"));

        Map<String, String> any = new HashMap<>();
        any.put("serviceName", "svc");
        any.put("digestFlag", "1");
        any.put("userName", "bob");
        // Generic builder: serviceName and digestFlag stay outside, and the rest becomes the
        // encrypted JSON.
        result = EncryptUtils.getEncryptParamJson(any, PUB);
        req = JSON.parseObject(result.get(1));
        plain = EncryptUtils.decrypt(req.getString("data"), result.get(0));
        assertEquals("{\"userName\":\"bob\"}", plain);
        // The builder removes the encrypted entries from the caller's map, so a reused map no
        // longer has them.
        assertFalse(any.containsKey("userName"));
        assertEquals(digest("SHA-1", req, plain), req.getString("digest"));
    }

    @Test
    void digestFlagPicksTheHash() {
        // "1" gives SHA1 and "2" gives SHA256; "3", null and "9" all fall to SM3.
        assertEquals("SHA1", DigestEnum.getDigestByFlag("1"));
        assertEquals("SHA256", DigestEnum.getDigestByFlag("2"));
        assertEquals("SM3", DigestEnum.getDigestByFlag("3"));
        assertEquals("SM3", DigestEnum.getDigestByFlag(null));
        assertEquals("SM3", DigestEnum.getDigestByFlag("9"));
    }
}
