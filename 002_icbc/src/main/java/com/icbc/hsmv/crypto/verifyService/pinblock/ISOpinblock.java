package com.icbc.hsmv.crypto.verifyService.pinblock;

/**
 * An ISO pinblock (16 hex) with the key that protects it, the zone of that key and the card
 * number it was formed with. Built through PinblockFactory.getInstance(pikFrom, zoneNo, pan,
 * pinblock).
 */
public class ISOpinblock extends Pinblock {
    ISOpinblock(String pikFrom, String zoneNo, String pan, String pinblock){
        this.pikFrom = pikFrom;
        this.tranzoneno = zoneNo;
        this.pan = pan;
        this.pinblock = pinblock;
    }
}
