/*
 * Bundles an envelope ciphertext, a key source, a zone number and an algorithm flag with the
 * resulting PIN block, as five string entries under fixed keys in the inherited map. Plain
 * unchecked accessors read and write them, and GENERATE holds the operation name string.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * 国密转国际
 */
public class DomesticPtrInternationBean extends TranMessageBean{
    public static final String GENERATE="DomesticPtrInternation.generate";
    /**
     * Each of the five keys is put with null so it exists in the map from the start.
     */
    public DomesticPtrInternationBean() {
        map.put("envelope", null);
        map.put("pikFrom", null);
        map.put("zoneNo", null);
        map.put("flag", null);
        map.put("pinblock2", null);
    }

    @Override
    public void clean() {
        // Cleans the parent first, then resets the five keys to null, leaving them present and
        // empty when the bean is reused.
        super.clean();
        map.put("envelope", null);
        map.put("pikFrom", null);
        map.put("zoneNo", null);
        map.put("flag", null);
        map.put("pinblock2", null);
    }

    /**
     * 密钥卡片密文，SM2私钥保护
     * @return
     */
    public String getEnvelope() {
        return map.get("envelope");
    }
    public void setEnvelope(String envelope) {
        map.put("envelope", envelope);
    }

    /**
     * 密钥进出口
     * @return
     */
    public String getPikFrom() {
        return map.get("pikFrom");
    }
    public void setPikFrom(String pikFrom) {
        map.put("pikFrom", pikFrom);
    }
    /**
     * 存储区号
     * @return
     */
    public String getZoneNo() {
        return map.get("zoneNo");
    }
    public void setZoneNo(String zoneNo) {
        map.put("zoneNo", zoneNo);
    }
    /**
     * 密码算法
     * @return
     */
    public String getFlag() {
        return map.get("flag");
    }
    public void setFlag(String flag) {
        map.put("flag", flag);
    }
    /**
     * PIN密文
     * @return
     */
    public String getPinblock2() {
        return map.get("pinblock2");
    }

    public void setPinblock2(String pinblock2) {
        map.put("pinblock2", pinblock2);
    }

}
