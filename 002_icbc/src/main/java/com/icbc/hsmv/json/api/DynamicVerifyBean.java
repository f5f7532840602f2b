/*
 * Carries a dynamic password request and its result. Five string fields live in the inherited map
 * and the two integer fields, type and passLen, live in map2. mapToString merges map2 into the
 * parent's JSON text as bare numbers. stringToMap parses such text back, sending quoted values to
 * the string map and unquoted ones to map2.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.json.JsonAnalysis;
import com.icbc.hsmv.json.bean.TranMessageBean;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 动态密码验证
 */
public class DynamicVerifyBean extends TranMessageBean {
    public static final String GENERATE = "DynamicVerify.generate";
    public static final String VERIFY = "DynamicVerify.verify";
    /**
     * Public, and replaced wholesale by stringToMap, so a reference taken before parsing stops
     * reflecting the bean.
     */
    public HashMap<String, Integer> map2 = new HashMap<>();
    /**
     * type and passLen start as null, which getType and getPassLen give as 0.
     */
    public DynamicVerifyBean() {
        map.put("pikfrom",null);
        map.put("cardNo", null);
        map2.put("type", null);
        map2.put("passLen",null);
        map.put("passClear",null);
        map.put("passCipher", null);
        map.put("returncode", null);
    }
    @Override
    public void clean() {
        // Unlike the constructor, this sets type and passLen to 0 rather than null; the getters
        // read both states as 0, but mapToString prints 0 instead of null. passClear, passCipher
        // and returncode are not touched.
        super.clean();
        map.put("pikfrom",null);
        map.put("cardNo", null);
        map2.put("type", 0);
        map2.put("passLen",0);
    }
    public String getReturncode(){return map.get("returncode");}
    public void setReturncode(String returncode) {map.put("returncode",returncode);}

    public String getPikfrom(){
        return map.get("pikfrom");
    }
    /**
     * The parameter is named pikFrom, but the value is stored under the key pikfrom.
     */
    public void setPikfrom(String pikFrom) {
        map.put("pikfrom", pikFrom);
    }
    public String getCardNo() {return map.get("cardNo");}
    public void setCardNo(String cardNo) {map.put("cardNo", cardNo);}

    /**
     * A null or absent entry gives 0.
     */
    public int getType() {return map2.get("type") == null ? 0 : map2.get("type");}
    public void setType(int type) {map2.put("type", new Integer(type));}
    public int getPassLen() {return map2.get("passLen") == null ? 0 : map2.get("passLen");}
    public void setPassLen(int passLen) {map2.put("passLen", new Integer(passLen));}

    public String getPassClear() {return map.get("passClear");}
    public void setPassClear(String passClear) {map.put("passClear", passClear);}
    public String getPassCipher() {return map.get("passCipher");}
    public void setPassCipher(String passCipher) {map.put("passCipher", passCipher);}

    @Override
    public String mapToString() {
        String s = super.mapToString();
        StringBuffer sb = new StringBuffer();
        sb.append(s);
        // replace the closing brace so the integer fields can be appended
        sb.replace(sb.length() - 1, sb.length(),",");

        // HashMap iteration order decides the order of the pairs. Example: parent text
        // {"cardNo":"1"} with type 2 and passLen 6 gives {"cardNo":"1","type":2,"passLen":6}, or
        // the two pairs swapped. With an empty map2, the final replace restores the original
        // brace.
        Set<Map.Entry<String, Integer>> entries = map2.entrySet();
        for (Map.Entry<String, Integer> en : entries) {
            sb.append("\"");
            sb.append(en.getKey());
            sb.append("\":");
            if (en.getValue() == null) {
                sb.append("null");
            } else {
                sb.append(en.getValue());
            }
            sb.append(",");
        }

        sb.replace(sb.length() - 1, sb.length(),"}");
        return sb.toString();
    }

    @Override
    public void stringToMap(String context) {
        // Parses into fresh maps and swaps them in only at the end, so an exception part-way
        // leaves the bean's existing maps as they were.
        HashMap<String, String> map1 = new HashMap<>();
        HashMap<String, Integer> map2 = new HashMap<>();

        // Commas inside quoted values, and colons after a pair's first, stay in the value. A pair
        // with no ':' throws ArrayIndexOutOfBoundsException.
        String[] keys = context.split(JsonAnalysis.PAIR_SEPARATOR);
        for (String k : keys) {
            String[] kv = k.split(":", 2);

            String key = kv[0].replaceAll("\"","").replaceAll("\\{","").replaceAll("\\}","");
            // Values are not trimmed, so a space after the colon keeps a value from matching null
            // and makes an unquoted number fail to parse.
            String value = kv[1].replaceAll("\\{","").replaceAll("\\}","").replaceAll("\n","");
            // Only the bare word null becomes null; a quoted "null" still has its quotes here and
            // is stored as the text null.
            if (value.equals("null")) {
                if (key.equals("type") || key.equals("passLen")) {
                    map2.put(key, null);
                } else {
                    map1.put(key,null);
                }
            } else if (value.equals("null") || kv[1].contains("\"")){
                // quoted values are strings, unquoted ones are integers
                value = value.replaceAll("\"", "");
                map1.put(key, value);
            } else {
                // Any unquoted value lands in map2 whatever its key, and one that is not an
                // integer, such as true, throws NumberFormatException.
                map2.put(key, new Integer(value));
            }
        }
        // Keys registered by the constructor but absent from the text are dropped; their getters
        // then give null, or 0 for type and passLen.
        map = map1;
        this.map2 = map2;
    }
}
