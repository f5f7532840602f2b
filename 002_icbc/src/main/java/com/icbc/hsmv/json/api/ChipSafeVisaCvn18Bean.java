/*
 * Holds a VISA CVN18 chip-card request and its result as string entries under nine fixed keys in
 * the inherited map. The constructor and clean() both register every key as null. The validating
 * setters return false and leave the map unchanged when a GF check rejects the value, while flag
 * and rtnResult are stored unchecked.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * 金融IC卡 VISA CVN18 算法
 */
public class ChipSafeVisaCvn18Bean extends TranMessageBean {
    public static final String VISA_CVN18_ARPC = "visa.cvn18.ChipSafe.arpc";

    //密钥来源
    public String getKeyForm() {return map.get("keyForm");}
    /**
     * Returns false and keeps the stored value only when keyForm is null; any other string, empty
     * included, is stored.
     */
    public boolean setKeyForm(String keyForm) {
        if (keyForm == null) {return false;}
        map.put("keyForm", keyForm);
        return true;
    }
    //保险密钥索引
    public String getZoneno() {return map.get("zoneno");}
    public boolean setZoneno(String zoneno) {
        // Stored only if GF.verifyNumber(zoneno, 5) passes; on failure the method returns false
        // and the previous value stays, so callers must check the result.
        if (!GF.verifyNumber(zoneno, 5)) {return false;}
        map.put("zoneno", zoneno);
        return true;
    }
    //用途标识
    public String getFlag() {return map.get("flag");}
    public void setFlag(String flag) {
        map.put("flag", flag);
    }
    //卡号
    public String getPan() {return map.get("pan");}
    public boolean setPan(String pan) {
        // Checked with the one-argument GF.verifyNumber, while zoneno and panSeq use the
        // two-argument form.
        if (!GF.verifyNumber(pan)) {return false;}
        map.put("pan", pan);
        return true;
    }
    //卡序列号
    public String getPanSeq() {return map.get("panSeq");}
    public boolean setPanSeq(String panSeq) {
        if (!GF.verifyNumber(panSeq, 2)) {return false;}
        map.put("panSeq", panSeq);
        return true;
    }
    //应用事务计数器
    public String getAtc() {return map.get("atc");}
    public boolean setAtc(String atc) {
        if (!GF.verifyHex(atc, 4)) {return false;}
        map.put("atc", atc);
        return true;
    }
    //消息鉴别码
    public String getArqc() {return map.get("arqc");}
    public boolean setArqc(String arqc) {
        if (!GF.verifyHex(arqc, 16)) {return false;}
        map.put("arqc", arqc);
        return true;
    }
    //卡状态更新数据
    public String getCsu() {return map.get("csu");}
    public boolean setCsu(String csu) {
        // Accepted when either GF.verifyHex(csu, 8) or GF.verifyHex(csu, 24) passes; false comes
        // back only if both checks fail.
        if (!GF.verifyHex(csu, 8) &&
                !GF.verifyHex(csu, 24)) {return false;}
        map.put("csu", csu);
        return true;
    }
    public String getRtnResult() {return map.get("rtnResult");}
    public void setRtnResult(String rtnResult) {
        map.put("rtnResult", rtnResult);
    }

    public ChipSafeVisaCvn18Bean() {
        map.put("keyForm",null);
        map.put("zoneno", null);
        map.put("pan", null);
        map.put("panSeq",null);
        map.put("csu",null);
        map.put("arqc", null);
        map.put("atc", null);
        map.put("flag",null);
        map.put("rtnResult", null);
    }


    @Override
    public void clean() {
        // super.clean() runs before the puts, so the nine keys end up present and null whatever
        // the parent does to the map.
        super.clean();
        map.put("keyForm",null);
        map.put("zoneno", null);
        map.put("pan", null);
        map.put("panSeq",null);
        map.put("csu",null);
        map.put("arqc", null);
        map.put("atc", null);
        map.put("flag",null);
        map.put("rtnResult", null);
    }

}
