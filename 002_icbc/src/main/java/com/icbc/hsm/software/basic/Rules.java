/*
 * Decides whether a key may be used for a requested operation type. IcbcSymmetricKeyParameter keys
 * are checked against their usage only when IcbcEnvironment reports the ICBC environment.
 * HsmKeyParameter and KeyParameter keys are accepted for any type, and any other key type throws.
 */
package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.parms.icbc.IcbcSymmetricKeyParameter;

public class Rules {

    /**
     * 密钥属性校验
     * 
     * @param algorithm    ---- 算法名字
     * @param key          ---- 密钥
     * @param type         --- 密钥用法标志
     * @return 密钥校验结果
     * @throws Exception 密钥异常
     */
    public static boolean parmCheck(String algorithm, CipherParameters key, String type) throws Exception{
        if (IcbcEnvironment.isICBCEnvironment() && (key instanceof IcbcSymmetricKeyParameter)) {

            IcbcSymmetricKeyParameter icbcKey = (IcbcSymmetricKeyParameter) key;

            String algo = icbcKey.getAlgorithm();
            String usage = icbcKey.getUsage();

            // Usage and type must pair as dek/cipher, mak/mac, pik/pin or hmac/hmac, compared
            // case-insensitively; any other pairing returns false.
            if ("dek".equalsIgnoreCase(usage)
                    && "cipher".equalsIgnoreCase(type)) {
                // A dek key also needs the requested algorithm to contain the key's algorithm as a
                // case-sensitive substring. With key algorithm "AES", "AES/CBC" gives true, "aes"
                // gives false, and a null algorithm gives false.
                if (algorithm != null && algorithm.indexOf(algo) != -1) {
                    return true;
                }
                return false;
            } else if ("mak".equalsIgnoreCase(usage)
                    && "mac".equalsIgnoreCase(type)) {
                return true;
            } else if ("pik".equalsIgnoreCase(usage)
                    && "pin".equalsIgnoreCase(type)) {
                return true;
            } else if ("hmac".equalsIgnoreCase(usage)
                    && "hmac".equalsIgnoreCase(type)) {
                return true;
            } else {
                return false;
            }
        } else if (key instanceof HsmKeyParameter) {
            return true;
        } else if(key instanceof KeyParameter) {
            return true;
        }else{
            throw new Exception("key type error! "+ key.getClass().getName());
        }
    }
}
