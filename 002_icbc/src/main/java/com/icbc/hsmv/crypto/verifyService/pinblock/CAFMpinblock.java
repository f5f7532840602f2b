package com.icbc.hsmv.crypto.verifyService.pinblock;

/**
 * The key pair, zone and card number ICBCsmoffset.generateRandom asks a random PIN for: pikFrom
 * protects the first returned pinblock and pikFrom2 the second.
 */
public class CAFMpinblock extends Pinblock {
    private String pikFrom2;

    public CAFMpinblock(String pikFrom, String pikFrom2, String zoneNo, String pan){
        this.pikFrom = pikFrom;
        this.pikFrom2 = pikFrom2;
        this.tranzoneno = zoneNo;
        this.pan = pan;
    }
    public String getpikFrom2(){
        return pikFrom2;
    }
}
