/*
 * Performs the envelope encryption for EncryptUtils. encrypt loads the partner's SM2 public key
 * and obtains an SM4 session key from KeyManager.exchangeKey. It then encrypts the UTF-8 text with
 * SM4 in CBC mode with PKCS5 padding and returns the wrapped key, the hex ciphertext and a backup
 * form of the key. decrypt rebuilds the key from that backup string to read the reply.
 */
package com.icbc.aam.util;

import com.icbc.hsm.software.apiLib.Cipher;
import com.icbc.hsm.software.apiLib.internal.KeyManager;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.security.KeyLoader;
import com.icbc.hsm.utils.encoders.Hex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SoftEncryptUtils {
    private static final Logger logger = LoggerFactory.getLogger(SoftEncryptUtils.class);

    private SoftEncryptUtils() {
        throw new UnsupportedOperationException("no instance");
    }

    public static List<String> encrypt(String scrStr, String partnerPubKey) {
        List<String> resultList = null;
        try {
            KeyManager km = KeyManager.getInstance("SM4");

            HsmKeyParameter pubKey = KeyLoader.loadPublicKey(partnerPubKey, "SM2");
            KeyManager.KeyHolder keyHolder = km.exchangeKey((ClearKeyParameter) (Object) pubKey, 16);

            Cipher cipher = Cipher.getInstance("SM4", "CBC", "PKCS5PADDING", null);
            byte[] encryptBytes = cipher.encipher(keyHolder.getHsmKeyParameter(), scrStr.getBytes("UTF-8"));

            // The order [wrapped key, hex ciphertext, backup key] is what EncryptUtils relies on
            // when it reads indices 0, 1 and 2.
            resultList = new ArrayList<>(3);
            resultList.add(keyHolder.getWappedExportedKey());
            resultList.add((Hex.toHexString(encryptBytes)));
            resultList.add(keyHolder.backupKeyHolder());
        } catch (Exception ex) {
            logger.error("[SoftEncryptUtils] encrypt error", ex);
            // Any failure yields an immutable empty list, which callers detect with isEmpty.
            resultList = Collections.emptyList();
        }

        return resultList;
    }

    public static String decrypt(String encStr, String backupKey) {
        // Returned unchanged on any failure, so an empty result cannot be told apart from an empty
        // plaintext.
        String decryptStr = "";
        try {
            Cipher cipher = Cipher.getInstance("SM4", "CBC", "PKCS5PADDING", null);
            KeyManager.KeyHolder keyHolder = KeyManager.restoreKeyHolder(backupKey);
            byte[] decryptBytes = cipher.decipher(keyHolder.getHsmKeyParameter(), Hex.decode(encStr));
            decryptStr = new String(decryptBytes, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            logger.error("[SoftEncryptUtils] decrypt error", ex);
        }

        return decryptStr;
    }

}
