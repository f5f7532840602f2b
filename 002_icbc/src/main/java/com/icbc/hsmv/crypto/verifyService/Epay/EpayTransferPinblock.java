/*
 * Carries a transfer-encrypted pinblock with its PIK index and transfer factor for the
 * EpayPassword commands, exposing the factor as hex. getCardType classifies a card number, and
 * EpayOffsetGenerateDomestic stores the result in the public cardType field.
 */
package com.icbc.hsmv.crypto.verifyService.Epay;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsmv.crypto.commands.HSMResult;

/**
 * ePay 转加密 Pinblock 数据对象
 */
public class EpayTransferPinblock extends HSMResult {
    /**
     * Both fields are public and nothing in this class sets them; cardType is written by
     * EpayOffsetGenerateDomestic.
     */
    public String valdata = null;
    public String cardType = null; // 卡类型
    private String transferPinblock; // Base64 转加密密文
    private String pikFrom; // PIK密钥索引
    /**
     * Kept as raw bytes; EpayPassword requires 16 of them, which arrive there as 32 hex
     * characters.
     */
    private byte[] transferFactor; // 转加密因子

    public static EpayTransferPinblock getInstance(String transferPinblock, String pikFrom, byte[] transferFactor){
        EpayTransferPinblock instance = new EpayTransferPinblock();
        instance.transferPinblock = transferPinblock;
        instance.pikFrom = pikFrom;
        instance.transferFactor = transferFactor;
        return instance;
    }

    public String getTransferPinblock() {
        return transferPinblock;
    }

    public String getPikFrom() {
        return pikFrom;
    }

    public String getTransferFactor() {
        // A null factor yields null rather than an exception; otherwise each byte becomes two hex
        // characters.
        if (transferFactor == null){
            return null;
        }
        return Hex.toHexString(transferFactor);
    }

    public String getCardType(String cardno){
        String type = null;
        if (cardno != null) {
            // matches needs the whole string to be 11 to 19 digits, so a 16-digit number gives
            // "0". Other inputs fall through to GF.verifyNumber(cardno, 25), which gives "2" if it
            // accepts them and null otherwise.
            if (cardno.matches("\\p{Digit}{11,19}+")) {
                // 11 to 19个数字
                type = "0";
            } else if (GF.verifyNumber(cardno, 25)) {
                type = "2";
            }
            return type;
        }
        return null;
    }

    public String getValdata() {
        return valdata;
    }
}
