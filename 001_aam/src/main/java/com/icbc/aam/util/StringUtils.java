package com.icbc.aam.util;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * String helpers of the request builders.
 */
final class StringUtils {

    private StringUtils() {
        throw new UnsupportedOperationException("no instance");
    }

    /**
     * null gives "", any other string is returned as it is.
     */
    public static String defaultString(String str) {
        return str == null ? "" : str;
    }

    /**
     * A flat JSON object of the map's entries, e.g. {"userName":"u","password":"p"}.
     */
    public static String simpleConcatJson(Map<String, String> map) {
        return JSON.toJSONString(map);
    }

}
