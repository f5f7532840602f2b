/*
 * Carries the request and result of an offset conversion as eight string entries in the inherited
 * map, each under its own key: a key source, a zone, two card numbers, a card type, a flag and two
 * offsets. Setters store values as given, with no format check, and getters return null for
 * anything not yet set. DOMTOINTER holds the operation name string.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * 国密偏移算法求解偏移
 */
public class DomesticOffsetToInternationBean extends TranMessageBean{
    public static final String DOMTOINTER = "DomesticPtrInternation";
    /**
     * All eight keys start as null so the map has each one from construction on.
     */
    public DomesticOffsetToInternationBean() {
        map.put("pvkFrom", null);
        map.put("zoneno2", null);
        map.put("cardno", null);
        map.put("cardno2", null);
        map.put("cardType", null);
        map.put("offset", null);
        map.put("flag", null);
        map.put("offset2", null);
    }

    @Override
    public void clean() {
        // The parent is cleaned first and the eight keys are then put back as null, so they are
        // present and null afterwards regardless of what super.clean() removes.
        super.clean();
        map.put("pvkFrom", null);
        map.put("zoneno2", null);
        map.put("cardno", null);
        map.put("cardno2", null);
        map.put("cardType", null);
        map.put("offset", null);
        map.put("flag", null);
        map.put("offset2", null);
    }

    /**
     * 偏移密钥进出场
     * @return
     */
    public String getPvkFrom() {
        return map.get("pvkFrom");
    }
    /**
     * Stored as given; unlike the checked setters of ChipSafeVisaCvn18Bean, no setter here
     * validates or returns a result.
     */
    public void setPvkFrom(String pvkFrom) {
        map.put("pvkFrom", pvkFrom);
    }
    /**
     * 解密密码文,存储密钥区号
     * @return
     */
    public String getZoneno2() {
        return map.get("zoneno2");
    }
    public void setZoneno2(String zoneno2) {
        map.put("zoneno2", zoneno2);
    }

    /**
     * 国密偏移算法求解偏移国密算法选项
     * @return
     */
    public String getFlag() {
        return map.get("flag");
    }
    public void setFlag(String flag) {
        map.put("flag", flag);
    }

    /**
     * 接入卡号
     * @return
     */
    public String getCardno() {
        return map.get("cardno");
    }
    public void setCardno(String cardno) {
        map.put("cardno", cardno);
    }

    /**
     * 密文密码卡号
     * @return
     */

    public String getCardno2() {
        return map.get("cardno2");
    }
    public void setCardno2(String cardno2) {
        map.put("cardno2", cardno2);
    }
    /**
     * 卡类型
     */
    public void setCardType(String cardType) {
        map.put("cardType", cardType);
    }
    public String getCardType() {
        return map.get("cardType");
    }
    /**
     * 偏移密钥pvk加密偏移
     * @return
     */
    public String getOffset() {
        return map.get("offset");
    }
    public void setOffset(String offset) {
        map.put("offset", offset);
    }

    /**
     * 生成卡密钥加密偏移
     * @return
     */

    public String getOffset2() {
        return map.get("offset2");
    }
    public void setOffset2(String offset2) {
        map.put("offset2", offset2);
    }
}
