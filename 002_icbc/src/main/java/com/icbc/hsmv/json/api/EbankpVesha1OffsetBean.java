/*
 * Carries the same seven string keys as EbankpOffsetBean in the inherited map, with identical
 * unchecked accessors; only the GENERATE name string differs. Code that fills one bean can fill
 * the other with the same setter calls.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * 生成口令信息验证功能（SHA1对称密钥算法）
 */
public class EbankpVesha1OffsetBean extends TranMessageBean{
    public static final String GENERATE="EbankpVesha1Offset.generate";
    /**
     * Each key is registered with null so it is present before any setter runs.
     */
    public EbankpVesha1OffsetBean(){
        map.put("pikfrom",null);
        map.put("flag",null);
        map.put("transferFactor",null);
        map.put("transferPinblock",null);
        map.put("storeFactor",null);
        map.put("storeSha1",null);
        map.put("storeSm4pass",null);
    }

    @Override
    public void clean(){
        // Cleans the parent first, then resets the seven keys to null, so a reused bean keeps none
        // of its previous values in them.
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
    /**
     * Stored as given; the PIN block text gets no format check.
     */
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
