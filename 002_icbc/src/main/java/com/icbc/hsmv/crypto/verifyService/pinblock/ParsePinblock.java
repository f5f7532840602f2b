/*
 * Decides from length and prefix whether a PIN value is an envelope rather than a plain block.
 */
package com.icbc.hsmv.crypto.verifyService.pinblock;

public class ParsePinblock {
    public static boolean isPinblockEnvelope(String pinblcok) {
        boolean is = false;
        String regex = "\\p{XDigit}";
        int length = pinblcok.length();
        // Only two shapes return true: exactly 106 characters starting with "SM4#", or more than
        // 300 starting with "SM2#", prefix case ignored. All other inputs give false, and a null
        // input throws.
        if(length == 16 && pinblcok.matches(regex) || length == 8) {
            is = false;
        }else if(length == 106 && pinblcok.substring(0, 4).equalsIgnoreCase("SM4#")) {
            is = true;
        }else if(length > 300 && pinblcok.substring(0, 4).equalsIgnoreCase("SM2#")) {
            is = true;
        }
        return is;
    }
}
