/*
 * Maps the numeric digest flag carried in requests to the algorithm name that MessageDigestUtils
 * passes to Hash.getInstance: "1" to SHA1, "2" to SHA256, "3" to SM3.
 */
package com.icbc.aam.util;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

enum DigestEnum {
    SHA1("1", "SHA1"), SHA256("2", "SHA256"), SM3("3", "SM3");

    private final String code;
    private final String value;

    private static Map<String, String> codeToValueMap = new HashMap<>(8);

    static {
        for (DigestEnum digestEnum : EnumSet.allOf(DigestEnum.class))
            codeToValueMap.put(digestEnum.getCode(), digestEnum.getValue());
    }

    DigestEnum(String code, String value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    public static String getDigestByFlag(String code) {
        String ret = codeToValueMap.get(code);
        // Null or unknown flags fall back to SM3, so a request without a digestFlag is still
        // signed.
        if (ret == null) ret = SM3.getValue();
        return ret;
    }

}
