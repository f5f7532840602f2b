/*
 * Hashes a UTF-8 string with the named algorithm and returns the digest Base64-encoded;
 * EncryptUtils uses it to sign request envelopes.
 */
package com.icbc.aam.util;

import com.icbc.bcprov.org.bouncycastle.util.encoders.Base64;
import com.icbc.hsm.software.apiLib.Hash;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message digest Utility.
 */
final class MessageDigestUtils {
    private static final Logger logger = LoggerFactory.getLogger(MessageDigestUtils.class);

    private MessageDigestUtils() {
        throw new UnsupportedOperationException("no instance");
    }

    public static String generateHash(String data, String hashType) {
        // Called outside the try, so anything thrown while obtaining the algorithm reaches the
        // caller instead of producing an empty result.
        Hash hash = Hash.getInstance(hashType);

        try {
            byte[] encData = hash.GenerateHash(data.getBytes("UTF-8"));
            return Base64.toBase64String(encData);
        } catch (Exception ex) {
            // data may hold plaintext credentials, so it is not logged
            logger.error("[MessageDigestUtils] generate hash error", ex);
        }

        return "";
    }

}
