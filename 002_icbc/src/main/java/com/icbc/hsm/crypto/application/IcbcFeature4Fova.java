/*
 * Application-level wrappers for online-banking password work: building a random password with its
 * digest and ciphertext, generating and verifying passwords, enciphering and migrating PIN
 * ciphertexts, and RSA decryption in the security module. Each method creates an EbankAPIs or
 * HsmRSAAPIs object, passes its arguments on, and returns or tests a string array whose slot 0 is
 * the status code; the random-password method first builds the password itself and hashes it
 * through DataIntegrity.sha1. Every method records a StatService timing entry whose size is the
 * sum of its input lengths. The static logger is the only state shared between calls.
 */
package com.icbc.hsm.crypto.application;

import com.icbc.hsm.crypto.api.EbankAPIs;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IcbcFeature4Fova {
    private static Logger logger = LoggerFactory.getLogger(IcbcFeature4Fova.class);

    /**
     * 生成银行卡号对应的随机密码
     *
     * @param account     账号
     * @param zpkKey      密钥
     * @param pinType     密码类型：1-8位数字，其他包括字母
     * @return [0]=errorCode,[1]=加密结果,[2]=生成的随机值,[3]=随机密码的Hash值
     */
    public String[] generateFovaEbankRandomPWD(String account, byte[] zpkKey, final String pinType) {
        long start = System.nanoTime();

        String[] alldata = null;

        String randomValue = null;
        byte[] ranValue;
        String subRandomValue;
        String hashData;
        SecureRandom sr = new SecureRandom();
        // Length for the letter-based passwords: 8 to 14 inclusive, because nextInt(7) yields 0-6.
        // The numeric type ignores it and always uses 8.
        int length = sr.nextInt(7) + 8;
        // 64 random bytes give an 88-character Base64 string, two of which are padding, so plenty
        // of characters survive the filtering below.
        byte[] randomData = new byte[64];
        sr.nextBytes(randomData);
        if ("1".equalsIgnoreCase(pinType)) {
            // Signum 1 makes the value non-negative, so the decimal string has no minus sign; its
            // first 8 digits become the password.
            subRandomValue = new BigInteger(1, randomData).toString().substring(0, 8);
            ranValue = subRandomValue.getBytes();
        } else if ("3".equalsIgnoreCase(pinType)) {
            // Type 3 keeps only upper-case letters and the digits 3, 4, 6, 7, 8 and 9. It drops
            // the Base64 symbols, the digits 0, 1, 2 and 5, and the letters I, O, S and Z.
            randomValue = Base64.toBase64String(randomData).toUpperCase().replaceAll("\\+", "").replaceAll("\\/", "").replaceAll("\\=", "")
                    .replaceAll("0", "").replaceAll("1", "").replaceAll("2", "").replaceAll("5", "")
                    .replaceAll("I", "").replaceAll("O", "").replaceAll("S", "").replaceAll("Z", "");
            // Doubling gives twice as many characters to cut from. For example, 40 surviving
            // characters become 80, and the first 8-14 of those form the password.
            randomValue += randomValue;
            subRandomValue = randomValue.substring(0, length);
            ranValue = subRandomValue.getBytes();
        } else {
            // Every other type keeps all ten digits and removes only the Base64 symbols and the
            // letters I, O, S and Z.
            randomValue = Base64.toBase64String(randomData).toUpperCase().replaceAll("\\+", "").replaceAll("\\/", "").replaceAll("\\=", "")
                    .replaceAll("I", "").replaceAll("O", "").replaceAll("S", "").replaceAll("Z", "");
            randomValue += randomValue;
            subRandomValue = randomValue.substring(0, length);
            ranValue = subRandomValue.getBytes();
        }
        // Only the length is logged, never the password itself.
        if (logger.isDebugEnabled()) {
            logger.debug("generate random data, length [{}]", ranValue.length);
        }

        DataIntegrity dipi = new DataIntegrity();
        alldata = new String[4];
        // The hash runs before encryption. Its hex result is decoded and re-encoded as Base64 into
        // slot 3.
        String[] hashResult = dipi.sha1(ranValue);
        if (!AbstractHsmCmd.isReturnCodeNormal(hashResult[0])) {
            // A hash failure puts its error code in [0], where it stays below.
            alldata[0] = hashResult[0];
        } else {
            hashData = hashResult[1];
            alldata[3] = Base64.toBase64String(Hex.decode(hashData));
        }

        EbankAPIs ebankapis = new EbankAPIs();
        String[] returnData = null;

        returnData = ebankapis.fovaPinEncrypt(ranValue, account, zpkKey);
        // An encryption failure replaces the whole array with the API's, which discards the hash
        // in slot 3.
        if (!AbstractHsmCmd.isReturnCodeNormal(returnData[0])) {
            alldata = returnData;
        } else {
            // A hash error already in slot 0 is kept. For example, if the hash fails but
            // encryption succeeds, the result has the hash code in [0], [1] and [2] filled, and
            // [3] null.
            if (alldata[0] == null) {
                alldata[0] = returnData[0];
            }
            alldata[1] = returnData[1];
            // Slot 2 returns the clear password as a String built with the platform default
            // charset.
            alldata[2] = new String(ranValue);
        }

        // The size counts the generated password bytes, not the pinType string.
        long dataLen = ranValue.length
                + account.length()
                + zpkKey.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
                "IcbcFeature4Fova.generateFovaEbankRandomPWD", dataLen,
                AbstractHsmCmd.isReturnCodeNormal(alldata[0]), start);
        return alldata;
    }

    /**
     * 计算ebank-EBPP密码
     *
     * @param account     账号
     * @param requestId   请求标识
     * @param countryCode 国家代码
     * @param pinType     密码类型
     * @param pinLen      验证口令长度
     */
    public String[] generateFovaEbankPWD(String account, String requestId, String countryCode, byte[] pinType, byte[] pinLen) {
        long start = System.nanoTime();
        String[] alldata = null;

        EbankAPIs ebankapis = new EbankAPIs();
        alldata = ebankapis.fovaPinGenerate(account, requestId, countryCode, pinType, pinLen);

        long dataLen = account.length()
                + requestId.length()
                + countryCode.length()
                + pinType.length
                + pinLen.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
                "IcbcFeature4Fova.generateFovaEbankPWD", dataLen,
                AbstractHsmCmd.isReturnCodeNormal(alldata[0]), start);
        return alldata;
    }

    /***
     * 验证ebank-EBPP密码
     * @param account  账号
     * @param originalData 原始数据明文:应用端计算的结果 sha1，sha2的值
     * @param pinType 密码类型
     * @param minusLength 验证口令长度
     * @param pinCiher ebank 密码
     */
    public boolean verifyFovaEbankPWD(String account, String originalData, String countryCode, byte[] pinType, byte[] minusLength, String pinCiher) {
        long start = System.nanoTime();
        String[] alldata = null;
        EbankAPIs ebankapis = new EbankAPIs();
        alldata = ebankapis.fovaPinVerify(account, originalData, countryCode, pinType, minusLength, pinCiher);

        long dataLen = account.length()
                + originalData.length()
                + countryCode.length()
                + pinType.length
                + minusLength.length
                + pinCiher.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
                "IcbcFeature4Fova.verifyFovaEbankPWD", dataLen,
                AbstractHsmCmd.isReturnCodeNormal(alldata[0]), start);

        // True exactly when the verify call reports a normal status, the same test used for the
        // statistics flag.
        if (AbstractHsmCmd.isReturnCodeNormal(alldata[0])) {
            return true;
        } else {
            return false;
        }
    }

    /***
     * 使用加密机进行数据加密
     * @param plainPin  明文pin,后台随机产生
     * @param account  客户帐号后主参
     * @param zpkKey zpk
     * @return [0]=errorCode,[1]=encode
     */
    public String[] encryptFovaEbankPWD(byte[] plainPin, String account, byte[] zpkKey) {
        long start = System.nanoTime();
        String[] alldata = null;

        EbankAPIs ebankapis = new EbankAPIs();
        alldata = ebankapis.fovaPinEncrypt(plainPin, account, zpkKey);

        long dataLen = plainPin.length
                + account.length()
                + zpkKey.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
                "IcbcFeature4Fova.encryptFovaEbankPWD", dataLen,
                AbstractHsmCmd.isReturnCodeNormal(alldata[0]), start);
        return alldata;
    }

    /**
     * pinblock密文转换
     *
     * @param account     账号
     * @param pinEncryptd pinBlock
     * @param keyKey      本地存储的密钥
     * @return
     */
    public String[] migrateFovaEbankPWD(String account, String pinEncryptd, byte[] keyKey) {
        long start = System.nanoTime();
        String[] alldata = null;

        EbankAPIs ebankapis = new EbankAPIs();
        // The account is converted to bytes with the platform default charset before the call, but
        // its string length is what gets counted below.
        alldata = ebankapis.fovaPinMigration(account.getBytes(), pinEncryptd, keyKey);

        long dataLen = account.length()
                + pinEncryptd.length()
                + keyKey.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
                "IcbcFeature4Fova.migrateFovaEbankPWD", dataLen,
                AbstractHsmCmd.isReturnCodeNormal(alldata[0]), start);
        return alldata;

    }

    /**
     * 使用加密机中的RSA私钥解密
     *
     * @param source
     * @param key
     * @return [0]=error, [1]=key;
     * @see
     */
    public String[] rsaDecrypt(String source, byte[] key) {
        long start = System.nanoTime();

        String[] alldata = new HsmRSAAPIs().RSAdec(source, "0", key);

        long dataLen = source.length()
                + key.length;
        // The size adds the source string's length to the key's byte count.
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
                "IcbcFeature4Fova.rsaDecrypt", dataLen,
                AbstractHsmCmd.isReturnCodeNormal(alldata[0]), start);

        return alldata;
    }
}
