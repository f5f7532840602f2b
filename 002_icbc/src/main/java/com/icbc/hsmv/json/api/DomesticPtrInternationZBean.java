/*
 * Holds eight string fields under fixed keys in the inherited map: brno, workdate and workface
 * alongside an envelope, a PIN block, a flag, pinkey and zoneno. Its keys are spelled differently
 * from DomesticPtrInternationBean's, for example zoneno here against zoneNo there, so values
 * cannot be moved between the two by key name. Accessors are unchecked, and GENERATE holds the
 * operation name string.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * 国密转国际
 */
public class DomesticPtrInternationZBean extends TranMessageBean{
    public static final String GENERATE="DomesticPtrInternationZ.generate";
    /**
     * All eight keys are entered with null at construction, so each is present before any setter
     * runs.
     */
    public DomesticPtrInternationZBean() {
        map.put("brno", null);
        map.put("workdate", null);
        map.put("workface", null);
        map.put("envelope", null);
        map.put("pinblock", null);
        map.put("flag", null);
        map.put("pinkey", null);
        map.put("zoneno", null);
    }

    @Override
    public void clean() {
        // Runs the parent's clean first, then puts the eight keys back as null.
        super.clean();
        map.put("brno", null);
        map.put("workdate", null);
        map.put("workface", null);
        map.put("envelope", null);
        map.put("pinblock", null);
        map.put("flag", null);
        map.put("pinkey", null);
        map.put("zoneno", null);
    }
    public String getBrno() {
        return map.get("brno");
    }
    public void setBrno(String brno) {
        map.put("brno", brno);
    }
    public String getWorkdate() {
        return map.get("workdate");
    }
    public void setWorkdate(String workdate) {
        map.put("workdate", workdate);
    }
    public String getWorkface() {
        return map.get("workface");
    }
    public void setWorkface(String workface) {
        map.put("workface", workface);
    }
    public String getEnvelope() {
        return map.get("envelope");
    }
    public void setEnvelope(String envelope) {
        map.put("envelope", envelope);
    }
    public String getPinblock() {return map.get("pinblock");}
    /**
     * Stored as given, null included; no setter here checks its value.
     */
    public void setPinblock(String pinblock) {map.put("pinblock", pinblock);}
    public String getFlag() {
        return map.get("flag");
    }
    public void setFlag(String flag) {
        map.put("flag", flag);
    }
    public String getPinkey() {return map.get("pinkey");}
    public void setPinkey(String pinkey) {map.put("pinkey", pinkey);}
    public String getZoneno() {
        return map.get("zoneno");
    }
    public void setZoneno(String zoneno) {map.put("zoneno", zoneno);}
}
