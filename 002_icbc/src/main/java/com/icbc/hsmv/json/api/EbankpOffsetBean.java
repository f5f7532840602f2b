/*
 * Holds seven string fields of a request under fixed keys in the inherited map: pikfrom and flag,
 * a transferFactor and transferPinblock pair, and the storeFactor, storeSha1 and storeSm4pass
 * values. Accessors are unchecked pass-throughs to the map. EbankpVesha1OffsetBean uses the same
 * seven keys and differs only in its GENERATE string.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * 生成个人网银口令信息验证功能
 */
public class EbankpOffsetBean extends TranMessageBean {
    public static final String GENERATE="EbankpOffset.generate";
    /**
     * The seven keys start as null so the map holds each of them before any setter call.
     */
    public EbankpOffsetBean(){
        map.put("pikfrom",null);
        map.put("flag",null);
        map.put("transferFactor",null);
        map.put("transferPinblock",null);
        map.put("storeFactor",null);
        map.put("storeSha1",null);
        map.put("storeSm4pass",null);
    }
    @Override
    public void clean() {
        // super.clean() comes first, so the null puts after it are what remain for these seven
        // keys.
        super.clean();
        map.put("pikfrom",null);
        map.put("flag",null);
        map.put("transferFactor",null);
        map.put("transferPinblock",null);
        map.put("storeFactor",null);
        map.put("storeSha1",null);
        map.put("storeSm4pass",null);
    }

    public String getPikfrom(){
        return map.get("pikfrom");
    }
    public void setPikfrom(String pikfrom){map.put("pikfrom", pikfrom);}
    public String getFlag(){
        return map.get("flag");
    }
    public void setFlag(String flag){map.put("flag",flag);}
    public String getTransferFactor(){
        return map.get("transferFactor");
    }
    public void setTransferFactor(String transferFactor){map.put("transferFactor",transferFactor);}
    public String getTransferPinblock(){
        return map.get("transferPinblock");
    }
    public void setTransferPinblock(String transferPinblock){map.put("transferPinblock",transferPinblock);}
    public String getStoreFactor(){
        return map.get("storeFactor");
    }
    public void setStoreFactor(String storeFactor){map.put("storeFactor",storeFactor);}
    public String getStoreSha1(){
        return map.get("storeSha1");
    }
    public void setStoreSha1(String storeSha1){map.put("storeSha1",storeSha1);}
    public String getStoreSm4pass(){
        return map.get("storeSm4pass");
    }
    public void setStoreSm4pass(String storeSm4pass){map.put("storeSm4pass",storeSm4pass);}

}
