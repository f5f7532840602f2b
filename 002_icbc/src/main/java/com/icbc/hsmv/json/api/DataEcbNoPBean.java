/*
 * Holds the input and output of a data encryption or decryption call, with its key source, zone,
 * flag, return code and output length, as seven string entries in the inherited map. ENC and DEC
 * hold the two operation name strings. Every setter stores its argument unchecked, null included.
 * DataPkcs5Bean and DataX923Bean reuse all of it and change only the name constants.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class DataEcbNoPBean extends TranMessageBean {
    public static final String ENC = "EncDataEcbNoP.generate";
    public static final String DEC = "DecDataEcbNoP.generate";
    /**
     * Registers all seven keys as null so each is present in the map before any setter runs.
     */
    public DataEcbNoPBean(){
        map.put("in",null);
        map.put("dekForm",null);
        map.put("zoneNo",null);
        map.put("flag", null);
        map.put("returncode",null);
        map.put("outLen",null);
        map.put("out", null);
    }

    /**
     * 清空数据
     */
    @Override
    public void clean() {
        // Only "in" and "zoneNo" are reset here. The other keys keep whatever super.clean leaves in them.
        super.clean();
        map.put("in", null);
        map.put("zoneNo", null);
    }

    public String getReturncode() {
        return map.get("returncode");
    }

    public void setReturncode(String returncode) {
        map.put("returncode",returncode);
    }

    public String getIn() {
        return map.get("in");
    }

    public void setIn(String in) {
        map.put("in", in);
    }

    public String getZoneNo() {
        return map.get("zoneNo");
    }
    public void setZoneNo(String zoneNo) {
        map.put("zoneNo", zoneNo);
    }
    public String getOutLen() {
        return map.get("outLen");
    }

    public void setOutLen(String outLen) {
        map.put("outLen", outLen);
    }
    public String getDekForm() {
        return map.get("dekForm");
    }

    public void setDekForm(String dekForm) {
        map.put("dekForm", dekForm);
    }
    public String getFlag() {
        return map.get("flag");
    }

    public void setFlag(String flag) {
        map.put("flag",flag);
    }

    public String getOut() {
        return map.get("out");
    }
    public void setOut(String out) {
        map.put("out", out);
    }

}
