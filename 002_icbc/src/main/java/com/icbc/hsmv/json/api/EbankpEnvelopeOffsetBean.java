/*
 * Holds an envelope, a flag and the storeFactor, storeSha1 and storeSm4pass values as five string
 * entries in the inherited map. Unchecked accessors read and write them, and GENERATE holds the
 * operation name string.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * 个人网银信封口令到偏移
 */
public class EbankpEnvelopeOffsetBean extends TranMessageBean {
    public static final String GENERATE="EbankpEnvelope.Offset.Gen";
    /**
     * Registers the five keys with null through clean(), so each key is present before it is set.
     */
    public EbankpEnvelopeOffsetBean(){
        clean();
    }
    @Override
    public void clean() {
        // Parent state is cleaned before the five keys are put back as null; since the constructor
        // calls this method, construction and clean() leave the same keys.
        super.clean();
        map.put("envelope",null);
        map.put("flag",null);
        map.put("storeFactor",null);
        map.put("storeSha1",null);
        map.put("storeSm4pass",null);
    }
    public String getEnvelope(){
        return map.get("envelope");
    }
    public void setEnvelope(String envelope){map.put("envelope", envelope);}

    public String getFlag(){return map.get("flag");}
    public void setFlag(String flag ){map.put("flag",flag);}
    public String getStoreFactor(){return map.get("storeFactor");}
    public void setStoreFactor(String storeFactor){map.put("storeFactor",storeFactor);}
    public String getStoreSha1(){return map.get("storeSha1");}
    public void setStoreSha1(String storeSha1){map.put("storeSha1",storeSha1);}
    public String getStoreSm4pass(){return map.get("storeSm4pass");}
    public void setStoreSm4pass(String storeSm4pass){map.put("storeSm4pass",storeSm4pass);}
}
