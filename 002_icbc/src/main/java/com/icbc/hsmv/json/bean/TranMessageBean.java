/*
 * Keeps a message as a string map of fixed keys. The constructor fills the map with the client IP
 * and app name from constants and a fresh serverAdd tag. mapToString renders the map as one
 * JSON-like object, and stringToMap rebuilds it from such text by replacing the whole map. clean
 * resets only returnCode so the bean can be reused, and returnCodeNormal reads the reply's code.
 */
package com.icbc.hsmv.json.bean;

import com.icbc.hsm.json.JsonAnalysis;
import com.icbc.hsm.utils.HSMConstants;

import java.util.HashMap;
import java.util.Map;

public abstract class TranMessageBean {

    /**
     * Every accessor reads and writes this one map. setMap and stringToMap swap in a new instance,
     * so a reference taken from getMap earlier no longer follows later changes.
     */
    public HashMap<String, String> map = new HashMap<String, String>();

    //****CONSTRUCTORS****
    public TranMessageBean() {

        // Seeds all six keys, even those with null values, so mapToString emits each of them;
        // serverAdd gets a per-bean tag from setServerAdd.
        map.put("messageIp", HSMConstants.CLIENT_IP);
        map.put("appName", HSMConstants.APP_NAME);
        map.put("serverIp", null);
        map.put("serverAdd", setServerAdd());
        map.put("apiName", null);
        map.put("returnCode", null);

    }

    /**
     * Only returnCode is reset; every other field keeps its value for the next request.
     */
    public void clean() {

        map.put("returnCode", null);

    }

    /**
     * True only for return codes 0000, 0001 or 0004, compared case-insensitively; a missing or
     * null code and any other value give false.
     */
    public boolean returnCodeNormal() {
        boolean normal = false;

        if (map.get("returnCode") == null) {
            normal = false;
        } else if ("0000".equalsIgnoreCase(map.get("returnCode"))) {
            normal = true;
        } else if ("0001".equalsIgnoreCase(map.get("returnCode"))) {
            normal = true;
        } else if ("0004".equalsIgnoreCase(map.get("returnCode"))) {
            normal = true;
        }

        return normal;
    }

    /**
     * Stores nothing despite its name: it returns "APP_NAME CLIENT_IP nanoTime", e.g. app X, IP
     * ip1 and nanoTime 42 give "X ip1 42". The nano time makes each bean's tag differ.
     */
    public String setServerAdd() {
        StringBuilder serverAdd = new StringBuilder(100);
        serverAdd.append(HSMConstants.APP_NAME).append(" ");
        serverAdd.append(HSMConstants.CLIENT_IP).append(" ");
        serverAdd.append(System.nanoTime());
        return serverAdd.toString();
    }

    public String getMessageIp() {
        return (String) map.get("messageIp");
    }

    public void setMessageIp(String messageIp) {
        map.put("messageIp", messageIp);
    }

    public String getApiName() {
        return map.get("apiName");
    }

    public void setApiName(String apiName) {
        map.put("apiName", apiName);
    }

    public String getReturnCode() {
        return map.get("returnCode");
    }

    public void setReturnCode(String returnCode) {
        map.put("returnCode", returnCode);
    }

    public String getAppName() {
        return map.get("appName");
    }

    public void setAppName(String appName) {
        map.put("appName", appName);
    }

    public String getServerIp() {
        return map.get("serverIp");
    }

    public void setServerIp(String serverIp) {
        map.put("serverIp", serverIp);
    }

    public String getServerAdd() {
        return map.get("serverAdd");
    }

    public void setServerAdd(String serverAdd) {
        map.put("serverAdd", serverAdd);
    }

    public void setMap(HashMap<String, String> map) {
        this.map = map;
    }

    public HashMap<String, String> getMap() {
        return map;
    }

    /**
     * Writes each entry as "key":"value", or as "key":null for a null value, comma-joined in
     * HashMap iteration order, then overwrites the last comma with the closing brace; e.g.
     * apiName=x and returnCode=null give {"apiName":"x","returnCode":null}, in either order.
     * Values are written as they are.
     */
    public String mapToString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("{");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            buffer.append("\"");
            buffer.append(entry.getKey());
            buffer.append("\":");
            if (entry.getValue() == null) {
                buffer.append("null");
            } else {
                buffer.append("\"");
                buffer.append(entry.getValue());
                buffer.append("\"");
            }
            buffer.append(",");
        }

        buffer.replace(buffer.length() - 1, buffer.length(), "}");
        return buffer.toString();
    }

    /**
     * Splits on commas outside quotes and on each pair's first colon, and strips quotes and braces,
     * so names hold no colon and values no quote or brace.
     */
    public void stringToMap(String str) {
        HashMap<String, String> qrmap = new HashMap<String, String>();
        String name = null;
        String value = null;
        String[] strs = str.split(JsonAnalysis.PAIR_SEPARATOR);
        for (String s : strs) {
            String[] fields = s.split(":", 2);
            name = fields[0].replaceAll("\"", "").replaceAll("\\{", "").replaceAll("\\}", "");
            value = fields[1].replaceAll("\"", "").replaceAll("\\{", "").replaceAll("\\}", "").replaceAll("\n", "");
            // Compares the field without brace or newline, so only an unquoted null becomes a
            // null value; a quoted "null" is stored as text.
            if (fields[1].replaceAll("[}\n]", "").equals("null")) {
                qrmap.put(name, null);
            } else {
                qrmap.put(name, value);
            }
        }
        // Replaces the map instead of merging into it, so keys absent from str are dropped.
        map = qrmap;
    }
}
