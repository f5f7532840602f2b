/*
 * Wraps HSM calls for symmetric, RSA and SM2 encryption, key sealing and SM2 envelopes, returning
 * results as string arrays (or a map for envelopes) with a return code first. The symmetric
 * methods pick the algorithm from the key string's length alone: 72 goes to HsmDESAPIs, 56 to
 * HsmSM4APIs and 88 to HsmAESAPIs. They reject inputs over 33554432 bytes and repack the callee's
 * array into {return code, payload}. A locally produced "9999" marks oversize data or an unmatched
 * key length. seal and unSeal chain KeyManagement with this class's CBC-with-IV methods, and the
 * SM2 calls reorder mode-3 ciphertext through C1C2C3ToAns1. The class keeps no fields, and only
 * the two RSA methods are static synchronized, sharing the class lock.
 */
package com.icbc.hsm.crypto.application;

import com.icbc.hsm.crypto.api.HsmAESAPIs;
import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.api.HsmSM2APIs;
import com.icbc.hsm.crypto.api.HsmSM4APIs;
import com.icbc.hsm.crypto.api.SM2envelope;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.crypto.exception.ParmErrorException;
import com.icbc.hsm.extend.C1C2C3ToAns1;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.encoders.Hex;

import java.util.Arrays;
import java.util.HashMap;

/**
 * 功能描述：数据保护 API (主要包括对称加解密（ECB ,CBC), RSA 公钥加密和私钥解密, 公钥数字信封，私钥解数字信封)
 *
 */
public class DataProtecting {

    /**
     * ECB 模式对称加密
     *
     * @param key
     *            crypto key SKEY(DEK)(key),可为DES,SM4,AES密钥
     * @param hexData
     *            待加密的数据
     * @return 0 return code 1 密文(返回字符型)
     */
    public String[] encipherECB(String key, byte[] hexData) {
		// Taken before the size check but only read at the end, so the early returns below leave
		// no performance record.
		long startTime = System.nanoTime();
		String[] result = null;
		// The cap is 33554432 bytes (32 × 1024 × 1024). Larger input returns a one-element array
		// {"9999"} rather than the usual two slots, so callers must check the length before
		// reading index 1. A null hexData throws NullPointerException here.
		if(hexData.length>33554432){
			result = new String[1];
			result[0] = "9999";
			return result;
		}
        // Hands the HSM API a fresh copy, so whatever it does to its array cannot change the
        // caller's buffer.
        byte[] data = Arrays.copyOfRange(hexData, 0, hexData.length);
        // Only the key string's length selects the algorithm; for example, a 56-character key goes
        // to HsmSM4APIs whatever its content. A null key throws here.
        if (key.length() == 72) {
            result = new HsmDESAPIs().encipherECB(key, data);
        } else if (key.length() == 56) {
            result = new HsmSM4APIs().encipherECB(key, data);
        } else if (key.length() == 88) {
            result = new HsmAESAPIs().encipherECB(key, data);
        } else {
            // Any other length, for example 64, returns {"9999"} without calling the HSM and
            // without a stat record.
            return new String[]{"9999"};
        }
        // Repacks to {code, payload}: the callee's index 2 becomes index 1 and its index 1 is
        // dropped. For example, {"0000", x, "AB12"} becomes {"0000", "AB12"}. A callee result of
        // length 1 or 2 leaves index 1 null.
        String[] rusult = new String[2];
        rusult[0] = result[0];
        if (result.length == 3) {
            rusult[1] = result[2];
        }
		// Records the original input length, success judged from the callee's code rather than the
		// repacked array, and the nanoTime start.
		long data_length = hexData.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
				"DataProtecting.encipherECB", data_length,
				AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
        return rusult;
    }

    /**
     * ECB 模式对称解密
     *
     * @param key
     *            crypto key SKEY(DEK)(key),可为DES,SM4,AES密钥
     * @param hexData
     *            待解密的数据
     * @return 0 return code 1 明文(返回字符型)
     */
    public String[] decipherECB(String key, byte[] hexData) {
		// Same cap, key-length dispatch and repacking as encipherECB; only the callee method and
		// the stat name differ.
		long startTime = System.nanoTime();
		String[] result = null;
		if(hexData.length>33554432){
			result = new String[1];
			result[0] = "9999";
			return result;
		}
        byte[] data = Arrays.copyOfRange(hexData, 0, hexData.length);
        if (key.length() == 72) {
            // 72-character keys go to DES, 56 to SM4 and 88 to AES, exactly as in encipherECB, so
            // a key enciphered there deciphers here.
            result = new HsmDESAPIs().decipherECB(key, data);
        } else if (key.length() == 56) {
            result = new HsmSM4APIs().decipherECB(key, data);
        } else if (key.length() == 88) {
            result = new HsmAESAPIs().decipherECB(key, data);
        } else {
            return new String[]{"9999"};
        }
        String[] rusult = new String[2];
        rusult[0] = result[0];
        if (result.length == 3) {
            rusult[1] = result[2];
        }
		long data_length = hexData.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
				"DataProtecting.decipherECB", data_length,
				AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
        return rusult;
    }

    /**
     * CBC 模式对称加密
     *
     * @param key
     *            crypto key SKEY(DEK)(key),可为DES,SM4,AES密钥
     * @param hexData
     *            待加密的数据
     * @return 0 return code 1 密文(返回字符型)
     */
    public String[] encipherCBC(String key, byte[] hexData) {
		// Follows the encipherECB pattern with the CBC callees; no IV is passed from this layer,
		// so any IV is chosen inside the HSM API classes.
		long startTime = System.nanoTime();
		String[] result = null;
		if(hexData.length>33554432){
			result = new String[1];
			result[0] = "9999";
			return result;
		}
        byte[] data = Arrays.copyOfRange(hexData, 0, hexData.length);
        if (key.length() == 72) {
            result = new HsmDESAPIs().encipherCBC(key, data);
        } else if (key.length() == 56) {
            result = new HsmSM4APIs().encipherCBC(key, data);
        } else if (key.length() == 88) {
            result = new HsmAESAPIs().encipherCBC(key, data);
        } else {
            return new String[]{"9999"};
        }
        String[] rusult = new String[2];
        rusult[0] = result[0];
        if (result.length == 3) {
            rusult[1] = result[2];
        }
		long data_length = hexData.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
				"DataProtecting.encipherCBC", data_length,
				AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
        return rusult;
    }

    /**
     * CBC 模式对称解密
     *
     * @param key
     *            crypto key SKEY(DEK)(key),可为DES,SM4,AES密钥
     * @param hexData
     *            待解密的数据
     * @return 0 return code 1 明文(返回字符型)
     */
    public String[] decipherCBC(String key, byte[] hexData) {
		// Counterpart of encipherCBC with the same dispatch and the same one-slot {"9999"} reply
		// for oversize input.
		long startTime = System.nanoTime();
		String[] result = null;
		if(hexData.length>33554432){
			result = new String[1];
			result[0] = "9999";
			return result;
		}
        byte[] data = Arrays.copyOfRange(hexData, 0, hexData.length);
        if (key.length() == 72) {
            result = new HsmDESAPIs().decipherCBC(key, data);
        } else if (key.length() == 56) {
            result = new HsmSM4APIs().decipherCBC(key, data);
        } else if (key.length() == 88) {
            result = new HsmAESAPIs().decipherCBC(key, data);
        } else {
            return new String[]{"9999"};
        }
        String[] rusult = new String[2];
        rusult[0] = result[0];
        if (result.length == 3) {
            rusult[1] = result[2];
        }
		long data_length = hexData.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
				"DataProtecting.decipherCBC", data_length,
				AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
        return rusult;
    }

    /**
     * ECB 模式数据转加密
     *
     * @param oldKey
     *            crypto key SKEY(DEK)(old key),可为DES,SM4,AES密钥
     * @param newKey
     *            crypto key SKEY(DEK)(new key),可为DES,SM4,AES密钥
     * @param hexData
     *            待转换加密的数据
     * @return 0 return code 1 密文(返回字符型)
     */
    public String[] translateECB(String oldKey, String newKey, byte[] hexData) {
		long start = System.nanoTime();
		String[] result = null;
		if(hexData.length>33554432){
			result = new String[1];
			result[0] = "9999";
			return result;
		}
        // No key-length check: both keys go straight to HsmDESAPIs whatever their lengths, so the
        // only local "9999" here is from the size cap.
        byte[] data = Arrays.copyOfRange(hexData, 0, hexData.length);
        //DES 之间转换
        result = new HsmDESAPIs().translateECB(oldKey, newKey, data);
        // Repacked like the other methods: index 2 of the DES reply becomes index 1.
        String[] rusult = new String[2];
        rusult[0] = result[0];
        if (result.length == 3) {
            rusult[1] = result[2];
        }
		long data_length = hexData.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
				"DataProtecting.translateECB", data_length,
				AbstractHsmCmd.isReturnCodeNormal(result[0]), start);
        return rusult;
    }

    /**
     * CBC 模式数据转加密
     *
     * @param oldKey
     *            crypto key SKEY(DEK)(old key),可为DES,SM4,AES密钥
     * @param newKey
     *            crypto key SKEY(DEK)(new key),可为DES,SM4,AES密钥
     * @param hexData
     *            待转换加密的数据
     * @return 0 return code 1 密文(返回字符型)
     */
    public String[] translateCBC(String oldKey, String newKey, byte[] hexData) {
		long start = System.nanoTime();
		String[] result = null;
		if(hexData.length>33554432){
			result = new String[1];
			result[0] = "9999";
			return result;
		}
        // Same as translateECB: always HsmDESAPIs, with no dispatch on oldKey or newKey length.
        byte[] data = Arrays.copyOfRange(hexData, 0, hexData.length);
        result = new HsmDESAPIs().translateCBC(oldKey, newKey, data);
        String[] rusult = new String[2];
        rusult[0] = result[0];
        if (result.length == 3) {
            rusult[1] = result[2];
        }
		long data_length = hexData.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
				"DataProtecting.translateCBC", data_length,
				AbstractHsmCmd.isReturnCodeNormal(result[0]), start);
        return rusult;
    }

    /**
     * ECB 模式对称加密本地文件
     *
     * @param key
     *            crypto key SKEY(DEK)(key),可为DES,SM4,AES密钥
     * @param inputFilePath
     *            待加密的数据源文件路径
     * @param outputFilePath
     *            加密后数据输出文件路径,如果为空，使用默认文件路径
     * @return 失败：false 成功：true
     */
    public boolean encipherFile(String key, String inputFilePath, String outputFilePath) {
        // Starts false, so an unmatched key length returns false without calling any API; a null
        // key throws on length().
        boolean flag = false;
        // The path is passed through unchanged; file methods have no size cap and write no
        // StatService record.
        String inData = inputFilePath;
        if (key.length() == 72) {
            // The fourth argument "0" is the only difference from encipherFileCBC, which passes
            // "1" to the same API method.
            flag = new HsmDESAPIs().encipherFile(key, inData, outputFilePath, "0");
        } else if (key.length() == 56) {
            flag = new HsmSM4APIs().encipherFile(key, inData, outputFilePath, "0");
        } else if (key.length() == 88) {
            flag = new HsmAESAPIs().encipherFile(key, inData, outputFilePath, "0");
        }
        return flag;
    }

    /**
     * ECB 模式对称解密本地文件
     *
     * @param key
     *            crypto key SKEY(DEK)(key),可为DES,SM4,AES密钥
     * @param inputFilePath
     *            待解密的数据源文件路径
     * @param outputFilePath
     *            解密后数据输出文件路径,如果为空，使用默认文件路径
     * @return 失败：false 成功：true
     */
    public boolean decipherFile(String key, String inputFilePath, String outputFilePath) {
        // Same dispatch as encipherFile using decipherFile on each API, again with "0".
        boolean flag = false;
        String inData = inputFilePath;
        if (key.length() == 72) {
            flag = new HsmDESAPIs().decipherFile(key, inData, outputFilePath, "0");
        } else if (key.length() == 56) {
            flag = new HsmSM4APIs().decipherFile(key, inData, outputFilePath, "0");
        } else if (key.length() == 88) {
            flag = new HsmAESAPIs().decipherFile(key, inData, outputFilePath, "0");
        }
        return flag;
    }

    /**
     * CBC 模式对称加密本地文件
     *
     * @param key
     *            crypto key SKEY(DEK)(key),可为DES,SM4,AES密钥
     * @param inputFilePath
     *            待加密的数据源文件路径
     * @param outputFilePath
     *            加密后数据输出文件路径,如果为空，使用默认文件路径
     * @return 失败：false 成功：true
     */
    public boolean encipherFileCBC(String key, String inputFilePath, String outputFilePath) {
        // Identical to encipherFile except for the "1" argument.
        boolean flag = false;
        String inData = inputFilePath;
        if (key.length() == 72) {
            // "1" here against "0" in encipherFile is what separates the CBC and ECB file paths at
            // this layer.
            flag = new HsmDESAPIs().encipherFile(key, inData, outputFilePath, "1");
        } else if (key.length() == 56) {
            flag = new HsmSM4APIs().encipherFile(key, inData, outputFilePath, "1");
        } else if (key.length() == 88) {
            flag = new HsmAESAPIs().encipherFile(key, inData, outputFilePath, "1");
        }
        return flag;
    }

    /**
     * CBC 模式对称解密本地文件
     *
     * @param key
     *            crypto key SKEY(DEK)(key),可为DES,SM4,AES密钥
     * @param inputFilePath
     *            待解密的数据源文件路径
     * @param outputFilePath
     *            解密后数据输出文件路径,如果为空，使用默认文件路径
     * @return 失败：false 成功：true
     */
    public boolean decipherFileCBC(String key, String inputFilePath, String outputFilePath) {
        // Identical to decipherFile except for the "1" argument.
        boolean flag = false;
        String inData = inputFilePath;
        if (key.length() == 72) {
            flag = new HsmDESAPIs().decipherFile(key, inData, outputFilePath, "1");
        } else if (key.length() == 56) {
            flag = new HsmSM4APIs().decipherFile(key, inData, outputFilePath, "1");
        } else if (key.length() == 88) {
            flag = new HsmAESAPIs().decipherFile(key, inData, outputFilePath, "1");
        }
        return flag;
    }

    /**
     * ECB 模式对称加密（不填充）
     *
     * @param key
     *            crypto key SKEY(DEK)(key),可为DES,SM4,AES密钥
     * @param hexData
     *            待加密的数据
     * @return 0 return code 1 密文(返回字符型)
     */
    public String[] encipherECBNoPadding(String key, byte[] hexData) {
		// Same shape as encipherECB; only the NoPadding callee differs.
		long startTime = System.nanoTime();
		String[] result = null;
		if(hexData.length>33554432){
			result = new String[1];
			result[0] = "9999";
			return result;
		}
        byte[] data = Arrays.copyOfRange(hexData, 0, hexData.length);
        if (key.length() == 72) {
            result = new HsmDESAPIs().encipherECBNoPadding(key, data);
        } else if (key.length() == 56) {
            result = new HsmSM4APIs().encipherECBNoPadding(key, data);
        } else if (key.length() == 88) {
            result = new HsmAESAPIs().encipherECBNoPadding(key, data);
        } else {
            return new String[]{"9999"};
        }
        String[] rusult = new String[2];
        rusult[0] = result[0];
        if (result.length == 3) {
            rusult[1] = result[2];
        }
		long data_length = hexData.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
				"DataProtecting.encipherECBNoPadding", data_length,
				AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
        return rusult;
    }

    /**
     * ECB 模式对称解密（不填充）
     *
     * @param key
     *            crypto key SKEY(DEK)(key),可为DES,SM4,AES密钥
     * @param hexData
     *            待解密的数据
     * @return 0 return code 1 明文(返回字符型)
     */
    public String[] decipherECBNoPadding(String key, byte[] hexData) {
		// Same shape as decipherECB with the NoPadding callee.
		long startTime = System.nanoTime();
		String[] result = null;
		if(hexData.length>33554432){
			result = new String[1];
			result[0] = "9999";
			return result;
		}
        byte[] data = Arrays.copyOfRange(hexData, 0, hexData.length);
        if (key.length() == 72) {
            result = new HsmDESAPIs().decipherECBNoPadding(key, data);
        } else if (key.length() == 56) {
            result = new HsmSM4APIs().decipherECBNoPadding(key, data);
        } else if (key.length() == 88) {
            result = new HsmAESAPIs().decipherECBNoPadding(key, data);
        } else {
            return new String[]{"9999"};
        }
        String[] rusult = new String[2];
        rusult[0] = result[0];
        if (result.length == 3) {
            rusult[1] = result[2];
        }
		long data_length = hexData.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
				"DataProtecting.decipherECBNoPadding", data_length,
				AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
        return rusult;
    }

    /**
     * CBC 模式对称加密（不填充）
     *
     * @param key
     *            crypto key SKEY(DEK)(key),可为DES,SM4,AES密钥
     * @param hexData
     *            待加密的数据
     * @return 0 return code 1 密文(返回字符型)
     */
    public String[] encipherCBCNoPadding(String key, byte[] hexData) {
		// Same shape as encipherCBC with the NoPadding callee.
		long startTime = System.nanoTime();
		String[] result = null;
		if(hexData.length>33554432){
			result = new String[1];
			result[0] = "9999";
			return result;
		}
        byte[] data = Arrays.copyOfRange(hexData, 0, hexData.length);
        if (key.length() == 72) {
            result = new HsmDESAPIs().encipherCBCNoPadding(key, data);
        } else if (key.length() == 56) {
            result = new HsmSM4APIs().encipherCBCNoPadding(key, data);
        } else if (key.length() == 88) {
            result = new HsmAESAPIs().encipherCBCNoPadding(key, data);
        } else {
            return new String[]{"9999"};
        }
        String[] rusult = new String[2];
        rusult[0] = result[0];
        if (result.length == 3) {
            rusult[1] = result[2];
        }
		long data_length = hexData.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
				"DataProtecting.encipherCBCNoPadding", data_length,
				AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
        return rusult;
    }

    /**
     * CBC 模式对称解密（不填充）
     *
     * @param key
     *            crypto key SKEY(DEK)(key),可为DES,SM4,AES密钥
     * @param hexData
     *            待解密的数据
     * @return 0 return code 1 明文(返回字符型)
     */
    public String[] decipherCBCNoPadding(String key, byte[] hexData) {
		// Same shape as decipherCBC with the NoPadding callee.
		long startTime = System.nanoTime();
		String[] result = null;
		if(hexData.length>33554432){
			result = new String[1];
			result[0] = "9999";
			return result;
		}
        byte[] data = Arrays.copyOfRange(hexData, 0, hexData.length);
        if (key.length() == 72) {
            result = new HsmDESAPIs().decipherCBCNoPadding(key, data);
        } else if (key.length() == 56) {
            result = new HsmSM4APIs().decipherCBCNoPadding(key, data);
        } else if (key.length() == 88) {
            result = new HsmAESAPIs().decipherCBCNoPadding(key, data);
        } else {
            return new String[]{"9999"};
        }
        String[] rusult = new String[2];
        rusult[0] = result[0];
        if (result.length == 3) {
            rusult[1] = result[2];
        }
		long data_length = hexData.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
				"DataProtecting.decipherCBCNoPadding", data_length,
				AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
        return rusult;
    }

    /**
     * CBC 模式分组加密 在对方 HSM 是两台 HSM 时，使用模拟卡和加密卡 CBC 模式组包加密 并用指定（或者全 0）IV 初始化 HASH 对象
     *
     * @param key
     *            crypto key SKEY(DEK)(key),可为DES,SM4,AES密钥
     * @param hexData
     *            待加密的数据(十六进制数据域)
     * @param iv
     *            密钥向量(十六进制数据域)
     * @return 0 return code 1 密文(ASCII格式返回)
     */
    public String[] encipherCBCWithIv(String key, byte[] hexData, String iv) {
		long startTime = System.nanoTime();
		String[] result = null;
		if(hexData.length>33554432){
			result = new String[1];
			result[0] = "9999";
			return result;
		}
        // A null iv takes the default constant for the key's algorithm. With an unmatched key
        // length iv stays null, but the dispatch below then returns "9999" before it is used.
        if (iv == null && key.length() == 72) {
            iv = HsmCmdConstant.DEFAULTDESIV;
        } else if (iv == null && key.length() == 56) {
            iv = HsmCmdConstant.DEFAULTSM4IV;
        } else if (iv == null && key.length() == 88) {
            iv = HsmCmdConstant.DEFAULTAESIV;
        }
        byte[] data = Arrays.copyOfRange(hexData, 0, hexData.length);
        if (key.length() == 72) {
            // The "1" and "2" arguments are fixed for all three algorithms and match those in
            // decipherCBCWithIv, so the two stay symmetric.
            result = new HsmDESAPIs().encipherDES(key, data, "1", "2", iv);
        } else if (key.length() == 56) {
            result = new HsmSM4APIs().encipherSM4(key, data, "1", "2", iv);
        } else if (key.length() == 88) {
            result = new HsmAESAPIs().encipherAES(key, data, "1", "2", iv);
        } else {
            return new String[]{"9999"};
        }
		// Repacks the reply the same way as encipherECB: index 2 of the callee result becomes
		// index 1.
		String[] rusult = new String[2];
        rusult[0] = result[0];
        if (result.length == 3) {
            rusult[1] = result[2];
        }
		long data_length = hexData.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
				"DataProtecting.encipherCBCWithIv", data_length,
				AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
		return rusult;
    }

    /**
     * CBC 模式分组解密 在对方 HSM 是两台 HSM 时，使用模拟卡和加密卡 CBC 模式组包解密 并用指定（全 0）IV 初始化 HASH 对象
     *
     * @param key
     *            crypto key SKEY(DEK)(key),可为DES,SM4,AES密钥
     * @param hexData
     *            待解密的数据(十六进制数据域)
     * @param iv
     *            密钥向量(十六进制数据域)
     * @return 0 return code 1 明文(ASCII格式返回)
     */
    public String[] decipherCBCWithIv(String key, byte[] hexData, String iv) {
		long startTime = System.nanoTime();
		String[] result = null;
		if(hexData.length>33554432){
			result = new String[1];
			result[0] = "9999";
			return result;
		}
        // Same default-IV choice as encipherCBCWithIv, so data enciphered there with a null iv
        // deciphers here with a null iv.
        if (iv == null && key.length() == 72) {
            iv = HsmCmdConstant.DEFAULTDESIV;
        } else if (iv == null && key.length() == 56) {
            iv = HsmCmdConstant.DEFAULTSM4IV;
        } else if (iv == null && key.length() == 88) {
            iv = HsmCmdConstant.DEFAULTAESIV;
        }
        byte[] data = Arrays.copyOfRange(hexData, 0, hexData.length);
        if (key.length() == 72) {
            // Same fixed "1" and "2" arguments as the enciphering counterpart.
            result = new HsmDESAPIs().decipherDES(key, data, "1", "2", iv);
        } else if (key.length() == 56) {
            result = new HsmSM4APIs().decipherSM4(key, data, "1", "2", iv);
        } else if (key.length() == 88) {
            result = new HsmAESAPIs().decipherAES(key, data, "1", "2", iv);
        } else {
            return new String[]{"9999"};
        }
		String[] rusult = new String[2];
		rusult[0] = result[0];
		if (result.length == 3) {
			rusult[1] = result[2];
		}
		long data_length = hexData.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
				"DataProtecting.decipherCBCWithIv", data_length,
				AbstractHsmCmd.isReturnCodeNormal(result[0]), startTime);
		return rusult;
    }

    /**
     * 公钥加密零填充
     *
     * @param key
     *            RSA_PUBLIC(modulus+exponent)
     * @param hexData
     *            待加密的数据（大于等于公钥模长，密文组包后的长度与公钥模长一致）
     * @return 0 return code 1 密文(ASCII格式)
     */
    private String[] rsaEncipherZeroPad(String key, byte[] hexData) {

        return null;
    }

    /**
     * 公钥加密
     *
     * @param key
     *            RSA_PUBLIC(modulus+exponent)
     * @param hexData
     *            待加密的数据（大于等于公钥模长，密文组包后的长度与公钥模长一致）
     * @return 0 return code 1 密文(ASCII格式)
     */
    public static synchronized String[] rsaEncipher(String key, byte[] hexData) {
		// static synchronized locks on the DataProtecting class, so rsaEncipher and rsaDecipher
		// calls in the process run one at a time.
		long startTime = System.nanoTime();
        HsmRSAAPIs hsmRSAAPIs = new HsmRSAAPIs();
        String[] res = null;
        // No size cap and no copy: the caller's array goes straight to RSAenc.
        byte[] data = hexData;
		// The HsmRSAAPIs result is returned as it is, not repacked into two slots like the
		// symmetric methods, so the payload index follows HsmRSAAPIs.
		res = hsmRSAAPIs.RSAenc(key, "1", data);
		long data_length = hexData.length;
		// Index 0 of the raw RSA result is read as the return code for the stat record.
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
				"DataProtecting.rsaEncipher", data_length,
				AbstractHsmCmd.isReturnCodeNormal(res[0]), startTime);
		return res;
    }

    /**
     * 私钥解密零填充
     *
     * @param key
     *            RSA_PRIVATE(密钥索引值+密钥值+校验值) 1024/2048 密文长度（128/256）byte
     * @param hexData
     *            待解密的数据
     * @return 0 return code 1 明文(ASCII格式)
     */
    private String[] rsaDecipherZeroPad(String key, byte[] hexData) {

        return null;
    }

    /**
     * 私钥解密
     *
     * @param key
     *            RSA_PRIVATE(密钥索引值+密钥值+校验值) 1024/2048 密文长度（128/256）byte
     * @param hexData
     *            待解密的数据
     * @return 0 return code 1 明文(ASCII格式)
     */
    public static synchronized String[] rsaDecipher(String key, byte[] hexData) {
		// Shares the class lock with rsaEncipher, so an encryption and a decryption never overlap.
		long startTime = System.nanoTime();
		HsmRSAAPIs hsmRSAAPIs = new HsmRSAAPIs();
        String[] res = null;
        byte[] data = hexData;
        // Uses the same fixed "1" argument as rsaEncipher and returns the RSAdec array unchanged.
        res = hsmRSAAPIs.RSAdec(key, "1", data);
		long data_length = hexData.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
				"DataProtecting.rsaDecipher", data_length,
				AbstractHsmCmd.isReturnCodeNormal(res[0]), startTime);
		return res;
	}


    /**
     * @param key
     *            密钥索引或密钥密钥类型不符合要求 错误码为 0x34 72
     * @param hexData
     *            待加密的数据
     * @param mode
     *            加密模式 1 C1C2C3 2 Asn1 3 C1C3C2
     * @return 0 return code 1 密文(ASCII HEX 格式)
     * @throws ParmErrorException
     */
    public String[] sm2Encipher(String key, byte[] hexData, String mode) throws ParmErrorException {
		long startTime = System.nanoTime();
		HsmSM2APIs sm2APIs = new HsmSM2APIs();
        // Preset to two nulls. A mode other than "1", "2" or "3" (compared ignoring case) calls no
        // HSM method and returns this array unchanged. A null mode throws.
        String[] res = new String[2];
        byte[] data = hexData;
        String[] result = null;
        if (mode.equalsIgnoreCase("1") || mode.equalsIgnoreCase("2")) {
            // Modes "1" and "2" are passed to the HSM as they are, and its index 2 is taken as the
            // ciphertext.
            result = sm2APIs.encipherSM2(key, mode, data);
            if (AbstractHsmCmd.isReturnCodeNormal(result[0])) {
                res[0] = result[0];// 返回码
                res[1] = result[2];// 密文
            } else {
                res[0] = result[0];// 返回码
                // On failure only the code is kept; the ciphertext slot is set to null even if the
                // HSM returned one.
                res[1] = null;
            }
        } else if (mode.equalsIgnoreCase("3")) {
            // Mode "3" asks the HSM for mode "1" output and then reorders it locally.
            result = sm2APIs.encipherSM2(key, "1", data);
            if (AbstractHsmCmd.isReturnCodeNormal(result[0])) {
                // Hex-decodes the payload, reorders the bytes with C1C2C3ToAns1.toC1C2C3, and
                // re-encodes them as hex.
                byte[] dercipherbyt = Hex.decode(result[2]);
                dercipherbyt = C1C2C3ToAns1.toC1C2C3(dercipherbyt);
                String dercipher = Hex.toHexString(dercipherbyt);
                // The success code is written as "0000" rather than copied from the HSM reply.
                res[0] = "0000";// 返回码
                res[1] = dercipher;// 密文
            } else {
                res[0] = result[0];
                res[1] = null;
            }
        }
		long data_length = hexData.length;
		// The stat uses the repacked code in res[0], so for mode "3" a success is always logged as
		// "0000".
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.sm2Encipher", data_length,AbstractHsmCmd.isReturnCodeNormal(res[0]), startTime);
        return res;
    }

    /**
     * @param key
     *            密钥索引或密钥密钥类型不符合要求 错误码为 0x34 72
     * @param hexData
     *            待解密的数据
     * @param mode
     *            加密模式 1 C1C2C3 2 Asn1 3 C1C3C2
     * @return 0 return code 1 明文
     * @throws ParmErrorException
     */
    public String[] sm2Decipher(String key, byte[] hexData, String mode) throws ParmErrorException {
		long startTime = System.nanoTime();
		HsmSM2APIs sm2APIs = new HsmSM2APIs();
		String[] res = new String[2];
        byte[] data = hexData;
		String[] result = null;
        // Modes "1" and "2" are passed through directly, matching sm2Encipher.
        if (mode.equalsIgnoreCase("1") || mode.equalsIgnoreCase("2")) {
            result = sm2APIs.decipherSM2(key, mode, data);
            if (AbstractHsmCmd.isReturnCodeNormal(result[0])) {
                res[0] = result[0];
                res[1] = result[2];
            } else {
                res[0] = result[0];
                res[1] = null;
            }
        } else if (mode.equalsIgnoreCase("3")) {
            // Mode "3" converts the input with C1C2C3ToAns1.toC1C3C2 before decrypting it as mode
            // "1". This mirrors sm2Encipher, which converts on the output side.
            data = C1C2C3ToAns1.toC1C3C2(data);
            result = sm2APIs.decipherSM2(key, "1", data);
            if (AbstractHsmCmd.isReturnCodeNormal(result[0])) {
                res[0] = result[0];
                res[1] = result[2];
            } else {
                res[0] = result[0];
                res[1] = null;
            }
        }
        // Logs the length of the caller's input, not the length of the converted buffer sent in
        // mode "3".
        long data_length = hexData.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "DataProtecting.sm2Decipher", data_length,AbstractHsmCmd.isReturnCodeNormal(res[0]), startTime);
        return res;
    }

    /**
     * 数字信封
     */
    private String[] wrapDigitEnvelope(String key, byte[] hexData, String iv) {

        return null;
    }

    /**
     * 数字信封
     */
    private String[] wrapDigitEnvelope(byte[] hexData, byte[] publicKey) {

        return null;
    }

    /**
     * 解开数字信封
     */
    private String[] unwrapDigitEnvelope(String key, byte[] hexData, String iv) {

        return null;
    }

    /**
     * 密钥信封
     *
     * @param kek
     *            密钥加密密钥
     * @param hexData
     *            待加密的数据
     * @param iv
     *            密钥向量
     * @return 返回码：返回码：0表示成功，其他错误码参见错误码文档
     *         <p>
     *         密钥密文数据：若密钥索引为空则有效。SM4密钥（256bits）密文，32字节；ASCII格式返回
     *         <p>
     *         密文数据：如果密钥索引不为空则有效。用密钥明文 加密输入的数据明文所得到的密文数据，ASCII格式返回
     */
    public String[] seal(String kek, byte[] hexData, String iv) {
        KeyManagement keyManagement2 = new KeyManagement();
        // Asks KeyManagement for a new SM4 key under kek. On success, index 1 is used as the
        // working key and index 2 is returned to the caller as the key ciphertext.
        String[] result = keyManagement2.generateSM4key1("DEK", kek);
        // Three slots: on any failure only index 0 is filled and the other two stay null.
        String[] res = new String[3];
        String key = null;
        String sealkey = null;
        String[] seals = null;
        if (AbstractHsmCmd.isReturnCodeNormal(result[0])) {
            key = result[1];
            sealkey = result[2];
        } else {
            res[0] = result[0];// 返回码
            return res;
        }
        // A second instance is created; since the class holds no fields, this behaves the same as
        // calling the method on this.
        DataProtecting dataProtecting = new DataProtecting();
        // Default IV of 32 hex zeros. Because ivs is never null, encipherCBCWithIv's own
        // default-IV branch is not reached from seal.
        String ivs = "00000000000000000000000000000000";
        if (iv != null) {
            ivs = iv;
        }
        // Goes through encipherCBCWithIv, so the generated key must have a dispatch length (56 for
        // SM4) or the reply is "9999". The 33554432-byte cap also applies.
        seals = dataProtecting.encipherCBCWithIv(key, hexData, ivs);
        if (AbstractHsmCmd.isReturnCodeNormal(seals[0])) {
            // Success is reported as "0000", with the key ciphertext at index 1 and the data
            // ciphertext at index 2.
            res[0] = "0000";// 返回码
            res[1] = sealkey;// 密钥密文
            res[2] = seals[1];// 密文数据
            return res;
        } else {
            res[0] = seals[0];// 返回码
            return res;
        }

    }

    /**
     * 解密密钥信封
     *
     * @param kek
     *            密钥加密密钥，索引模式，密钥密文即为密钥索引
     * @param sealkey
     *            密钥密文数据，ASCII格式，可为空（为空时为明文加解密） SM4密钥（256bits）密文，32字节；ASCII格式
     * @param hexData
     *            密文数据 。用密钥解密输入的密文数据所得到的数据，ASCII格式
     * @param iv
     *            密钥向量。CBC 解密时使用
     * @return 返回码 返回码：0表示成功，其他错误码参见附录
     *         明文数据
     */
    public String[] unSeal(String kek, String sealkey, byte[] hexData, String iv) {
        KeyManagement keyManagement2 = new KeyManagement();
        // Imports sealkey under kek with a fixed "2" argument. Index 1 of the reply becomes the
        // key for decipherCBCWithIv.
        String[] strings = keyManagement2.importSM4key1("DEK", kek, sealkey, "2");
        // Two slots: {code, plaintext}. On failure only index 0 is set.
        String[] res = new String[2];
        String key = null;
        String[] unseals = null;
        if (AbstractHsmCmd.isReturnCodeNormal(strings[0])) {
            key = strings[1];
        } else {
            res[0] = strings[0];// 返回码
            return res;
        }
        DataProtecting dataProtecting = new DataProtecting();
        // Uses the same 32-zero default as seal, so data sealed with a null iv unseals with a null
        // iv.
        String ivs = "00000000000000000000000000000000";
        if (iv != null) {
            ivs = iv;
        }
        // The import and decryption run as two separate HSM calls, and a failure in either is
        // reported through index 0.
        unseals = dataProtecting.decipherCBCWithIv(key, hexData, ivs);
        if (AbstractHsmCmd.isReturnCodeNormal(unseals[0])) {
            res[0] = "0000";// 返回码
            res[1] = unseals[1];
            return res;
        } else {
            res[0] = unseals[0];// 返回码
            return res;
        }

    }

	/*
	 *  公钥加密数字信封（支持大数据量）.
	 *  @param -- data[byte[]] 待加密数据
	 *  @param -- PK[byte[]] 公钥（SM2）
	 *  @return -- HashMap<String, String> Map.
	 *  (0 returnCode: 1 EnvelopedData: Base64)
	 */
	public HashMap<String, String> envelopedEncrypt(byte[] data, byte[] PK){
        long startTime = System.nanoTime();
		// Delegates entirely to SM2envelope.wap. The returned map must be non-null, because its
		// "returnCode" entry is read for the stat record.
		HashMap<String, String> result = new SM2envelope().wap(data, PK);
        // A null data is logged as length 0 instead of throwing here; how wap handles it is up to
        // SM2envelope.
        long data_length = data == null ? 0 : data.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
            "DataProtecting.envelopedEncrypt", data_length,
            AbstractHsmCmd.isReturnCodeNormal(result.get("returnCode")), startTime);
		return result;
        }

	/*
	 *  私钥解密数字信封（支持大数据量）.
	 *  @param -- data[byte[]] 待解密数据
	 *  @param -- SK String
	 *  @return -- HashMap<String, String> Map.
	 *  (0 returnCode: 1 Data: Base64)
	 */
	public HashMap<String, String> envelopedDecrypt(byte[] data, String SK){
        long startTime = System.nanoTime();
		// Delegates to SM2envelope.unWap with the key as a String, unlike envelopedEncrypt's
		// byte-array public key. Its "returnCode" entry drives the stat.
		HashMap<String, String> result = new SM2envelope().unWap(data, SK);
        // Same null-tolerant length as envelopedEncrypt, so the stat call itself never throws on
        // null data.
        long data_length = data == null ? 0 : data.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
            "DataProtecting.envelopedDecrypt", data_length,
            AbstractHsmCmd.isReturnCodeNormal(result.get("returnCode")), startTime);
		return result;
	}
}
