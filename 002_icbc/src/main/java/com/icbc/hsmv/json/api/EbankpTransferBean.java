/*
 * Holds seven string fields for a transfer request under fixed keys in the inherited map: brno,
 * workdate, workface, a card number, a flag, a PIN block and redecpass. Accessors read and write
 * the map without checks, and TRANSFER holds the operation name string.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 *支持密钥传输进口接口
 */
public class EbankpTransferBean extends TranMessageBean {
    public static final String TRANSFER = "EbankpTransfer.transfer";
    /**
     * All seven keys are put with null first, so each exists in the map from construction.
     */
    public EbankpTransferBean() {
        map.put("brno", null);
        map.put("workdate", null);
        map.put("workface", null);
        map.put("cardno", null);
        map.put("flag", null);
        map.put("pinBlock", null);
        map.put("redecpass", null);
    }

    @Override
    public void clean() {
        // Cleans the parent first, then puts the seven keys back as null, as the constructor
        // leaves them.
        super.clean();
        map.put("brno", null);
        map.put("workdate", null);
        map.put("workface", null);
        map.put("cardno", null);
        map.put("flag", null);
        map.put("pinBlock", null);
        map.put("redecpass", null);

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

    public String getCardno() {
        return map.get("cardno");
    }

    public void setCardno(String cardno) {
        map.put("cardno", cardno);
    }

    public String getFlag() {
        return map.get("flag");
    }

    public void setFlag(String flag) {
        map.put("flag", flag);
    }

    public String getPinBlock() {
        return map.get("pinBlock");
    }

    /**
     * The key pinBlock keeps a capital B, unlike the pinblock key of DomesticPtrInternationZBean.
     */
    public void setPinBlock(String pinBlock) {
        map.put("pinBlock", pinBlock);
    }

    public String getredecpass() {
        return map.get("redecpass");
    }

    public void setRedecpass(String redecpass) {
        map.put("redecpass", redecpass);
    }
}
