/*
 * Carries one transfer-encrypted pinblock together with its pikFrom value and raw transfer factor
 * bytes, for EbankPassword's generate, verify and modify to read.
 */
package com.icbc.hsmv.crypto.verifyService.Ebank;

import com.icbc.hsm.utils.encoders.Hex;

public class SM4TransferPinblock {
    private String transferPinblock;
    private String pikFrom;
    private byte[] transferFactor;

    public static SM4TransferPinblock getInstance(String transferPinblock, String pikFrom, byte[] transferFactor) {
        SM4TransferPinblock pinBlock = new SM4TransferPinblock();
        pinBlock.transferPinblock = transferPinblock;
        pinBlock.pikFrom = pikFrom;
        pinBlock.transferFactor = transferFactor;
        return pinBlock;
    }

    public String getTransferPinblock() {
        return transferPinblock;
    }

    public String getPikFrom() {
        return pikFrom;
    }

    /**
     * Hex-encodes the factor anew on each call. A null factor stays null, so EbankPassword's hex
     * check receives null rather than text.
     */
    public String getTransferFactor() {
        if(transferFactor == null){
            return null;
        }
        return Hex.toHexString(transferFactor);
    }
}
