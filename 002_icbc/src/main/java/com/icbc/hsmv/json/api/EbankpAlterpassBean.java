/*
 * Holds the eleven string fields of a request under fixed keys in the inherited map. Seven of them
 * are the keys also used by EbankpOffsetBean; the others are alterType and the storeSha1o,
 * storeSm4passo and transferPinblockn entries. Every accessor reads or writes its key with no
 * check, so null and malformed values pass straight through. GENERATE holds the operation name
 * string.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 * 个人网银口令修改
 */
public class EbankpAlterpassBean extends TranMessageBean{
    public static final String GENERATE="EbankpAlterpass.generate";
    /**
     * Puts every key with null so each is present in the map from construction.
     */
    public EbankpAlterpassBean(){
        map.put("pikfrom",null);
        map.put("flag",null);
        map.put("transferFactor",null);
        map.put("transferPinblock",null);
        map.put("storeFactor",null);
        map.put("alterType",null);
        map.put("storeSha1",null);
        map.put("storeSm4pass",null);
        map.put("storeSha1o",null);
        map.put("storeSm4passo",null);
        map.put("transferPinblockn",null);
    }
    @Override
    public void clean() {
        // The parent's clean runs first; the eleven puts that follow match the constructor's, so
        // these keys end up present and null, as after construction.
        super.clean();
        map.put("pikfrom",null);
        map.put("flag",null);
        map.put("transferFactor",null);
        map.put("transferPinblock",null);
        map.put("storeFactor",null);
        map.put("alterType",null);
        map.put("storeSha1",null);
        map.put("storeSm4pass",null);
        map.put("storeSha1o",null);
        map.put("storeSm4passo",null);
        map.put("transferPinblockn",null);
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
    public String getAlterType(){
        return map.get("alterType");
    }
    /**
     * Stored without checking it against any set of allowed values.
     */
    public void setAlterType(String alterType){
        map.put("alterType",alterType);
    }
    public String getStoreSha1o(){
        return map.get("storeSha1o");
    }
    /**
     * storeSha1o and storeSm4passo are separate keys beside storeSha1 and storeSm4pass; setting
     * one pair never changes the other.
     */
    public void setStoreSha1o(String storeSha1o){map.put("storeSha1o",storeSha1o);}
    public String getStoreSm4passo(){
        return map.get("storeSm4passo");
    }
    public void setStoreSm4passo(String storeSm4passo){map.put("storeSm4passo",storeSm4passo);}
    public String getTransferPinblockn(){
        return map.get("transferPinblockn");
    }
    public void setTransferPinblockn(String transferPinblockn){map.put("transferPinblockn",transferPinblockn);}

}
