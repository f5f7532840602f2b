/*
 * Validates the '#'-separated text of a PIN envelope and wraps an envelope string as a Pinblock.
 * checkEnvelope accepts only SM4 or SM2 envelopes with the right part count and encodings. The
 * constructor stores its argument as pinblock without checking it.
 */
package com.icbc.hsmv.crypto.verifyService.pinblock;

import com.icbc.bcprov.org.bouncycastle.util.encoders.Base64;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsm.utils.encoders.Hex;

public class PinblockEnvelope extends Pinblock {
    public PinblockEnvelope(String envelope){
        this.pinblock = envelope;
    }
    public static boolean checkEnvelope(String envelope) {
        if(envelope == null) {
            return false;
        }
        if(envelope.contains("#")) {
            // split drops trailing empty parts, so "SM4#a#b#" gives three parts and is rejected.
            // Four or five parts are allowed, and the tag in part 0 must be exactly "SM4" or
            // "SM2", case-sensitive.
            String[] number = envelope.split("#");
            int length = number.length;
            if(length == 4 || length == 5) {
                if(number[0].equals("SM4") || (number[0].equals("SM2"))) {
                    if(number[0].equals("SM4")) {
                        // For SM4, the second part must pass GF.verifyHex with 56.
                        if(!GF.verifyHex(number[1],56)) {
                            return false;
                        }
                    }else if(number[0].equals("SM2")) {
                        // For SM2, parts 1 and 2 must be Base64 whose first decoded byte is 0x04
                        // and 0x30 respectively; each part passes verifyBase64 before it is
                        // decoded.
                        String aSymmetry = number[1];
                        String cert = number[2];
                        if(!GF.verifyBase64(aSymmetry)) {
                            return false;
                        }
                        String headByte = Hex.toHexString(Base64.decode(aSymmetry)).substring(0,2);
                        if(!headByte.equalsIgnoreCase("04")) {
                            return false;
                        }
                        if(!GF.verifyBase64(cert)) {
                            return false;
                        }
                        headByte = Hex.toHexString(Base64.decode(cert)).substring(0,2);
                        if(!headByte.equalsIgnoreCase("30")) {
                            return false;
                        }
                    }
                }else {
                    return false;
                }
            }else {
                return false;
            }
            // Whatever the tag, the second-to-last part must pass GF.verifyHex with 32: that is
            // part 2 when there are four parts and part 3 when there are five.
            if(!GF.verifyHex(number[length - 2],32)) {
                return false;
            }
        }else {
            return false;
        }
        return true;  
    }
    @Override
    public String toString() {
        return null;
    }
}
