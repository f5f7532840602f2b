/*
 * Base type for PIN-block values: it keeps the PIN block, PAN, format and related transfer values
 * in public fields with accessors, and derives a card type from the PAN.
 */
package com.icbc.hsmv.crypto.verifyService.pinblock;

import com.icbc.hsm.utils.encoders.GF;

public abstract class Pinblock {
    public String pikFrom;
    public String tranzoneno;
    public String pan;
    /**
     * Stays "0" until setFormat changes it.
     */
    public String format = "0";
    public String pinblock;
    public String cardType;
    
    public String getpikFrom(){
        return pikFrom;
    }
    public String gettranzoneno(){
        return tranzoneno;
    }
    public String getpan(){
        return pan;
    }
    public void setpikFrom(String pikFrom) {
        this.pikFrom = pikFrom;
    }
    public void settranzoneno(String tranzoneno) {
        this.tranzoneno = tranzoneno;
    }
    public void setpan(String pan) {
        this.pan = pan;
    }
    public void setPinblock(String pinblock) {
        this.pinblock = pinblock;
    }
    public String getPinblock() {
        return pinblock;
    }
    public void setFormat(String format) {
        this.format = format;
    }
    public String getFormat() {
        return format;
    }
    /**
     * A PAN of 11 to 19 digits gives "0" (for example, a 16-digit number); failing that, it gives
     * "2" if GF.verifyNumber(pan, 25) accepts it. A null or empty PAN gives null. If neither test
     * passes, whatever an earlier call cached in cardType is returned.
     */
    public String getCardType() {
        if(pan == null || "".equals(pan)){
            return null;
        }
        if(pan.matches("\\p{Digit}{11,19}+")){
            cardType = "0";
        }else if(GF.verifyNumber(pan, 25)){
            cardType = "2";
        }
        return cardType;    
    }
}
