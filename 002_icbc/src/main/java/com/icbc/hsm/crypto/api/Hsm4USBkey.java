/*
 * Derives a per-phone key on the HSM from a hash of fingerprint bytes followed by a hex value,
 * then either re-encrypts a key under the caller's key or checks an encrypted key pair. Both
 * public methods call getUmk, which first builds or reuses a ZMK and DEK cached in static fields
 * under the class lock. Every step stops at the first abnormal return code at index 0 and returns
 * that array.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.utils.encoders.Hex;

import java.math.BigInteger;

public class Hsm4USBkey {
    /**
     * Shared across instances and rebuilt together by getUmk whenever they fail its format or XOR
     * check.
     */
    private static String dek = "";
    private static String zmk = "";
    private static String chk = "";

    /**
     * 产生USBKEY对应的SM4CMK
     * @param keyId
     * @param mobileno
     * @param packageName
     * @param signFinger
     * @return sm4CMK
     */
    public String[] generateMasterkeyOfPhone(String keyId,String mobileno,String packageName, byte[] signFinger) {
        String[] resAry = null;
        // Anything but exactly 16 decimal digits returns a one-element array holding 9997 before
        // any HSM call.
        if(!packageName.matches("\\p{Digit}{16}")){
            resAry = new String[1];
            resAry[0] = "9997";
            return resAry;
        }
        // mobileno goes in as getUmk's keyType and packageName as its hex value.
        resAry = getUmk(mobileno,packageName, signFinger);
        if (!AbstractHsmCmd.isReturnCodeNormal(resAry[0])) {
            return resAry;
        }
        byte[] umkenc_dek = Hex.decode(resAry[3]);
        HsmDESAPIs hsmLmkDes = new HsmDESAPIs();
        // Index 3 of the diversify result is decrypted under the cached dek, and its plaintext at
        // index 2 is then encrypted under keyId.
        resAry = hsmLmkDes.decipherDES(dek, umkenc_dek, "0", "0",null);
        if (!AbstractHsmCmd.isReturnCodeNormal(resAry[0])) {
            return resAry;
        }
        resAry = hsmLmkDes.encipherDES(keyId, Hex.decode(resAry[2]), "1", "0",null);
        if (!AbstractHsmCmd.isReturnCodeNormal(resAry[0])) {
            return resAry;
        }
        // Copies the result to index 1, where callers read it.
        resAry[1]=resAry[2];
        return resAry;
    }
    /**
     * 获取UMKEncPRpri并验证是否正确
     * @param sm4CMK
     * @param mobileno
     * @param signFinger
     * @param UMKEncPRpri
     * @param UMKEncPRpub
     * @return  Boolean
     */
    public boolean getRsaPublicKeyOfPhone(String sm4CMK, String mobileno, byte[] signFinger,byte[]UMKEncPRpri, byte[]UMKEncPRpub) {
        // Only exactly 10 decimal digits pass; anything else returns false without an HSM call.
        if(!mobileno.matches("\\p{Digit}{10}")){
            return false;
        }
        String[] resAry = null;
        resAry = getUmk(sm4CMK, mobileno, signFinger);
        if (!AbstractHsmCmd.isReturnCodeNormal(resAry[0])) {
            return false;
        }
        String umk = resAry[1];
        HsmDESAPIs  hsmLmkDes = new HsmDESAPIs();
        // Index 1 of getUmk's result decrypts UMKEncPRpri; the method returns true only when the
        // decrypted hex at index 2 equals UMKEncPRpub's hex, ignoring case.
        String[] bankkey = hsmLmkDes.decipherDES(umk, UMKEncPRpri,"1","2",null);
        if (!AbstractHsmCmd.isReturnCodeNormal(bankkey[0])) {
            return false;
        }
        if(bankkey[2].equalsIgnoreCase(Hex.toHexString(UMKEncPRpub))){
            return true;
        }
        return false;
    }

    /**
     * True when dek XOR zmk, printed in hex without leading zeros, equals chk; e.g. dek 0F and zmk
     * 0A give 5. getUmk builds chk the same way, so the dropped zeros match.
     */
    private static boolean valid() {
        if(null==dek||null==zmk||null==chk){

            return false;
        }else{
           BigInteger dek_new = new BigInteger(dek,16);
           BigInteger zmk_new = new BigInteger(zmk,16);
           BigInteger chk_new = dek_new.xor(zmk_new);
            if(chk.equalsIgnoreCase(chk_new.toString(16))){
                return true;
            }else {
                return false;
            }
        }
    }

    private String[] getUmk(String keyType,String sm4Cmk, byte[] signFinger) {

        String[] resAry = null;
        HsmDESAPIs hsmDESApis = new HsmDESAPIs();

        String tmk = "";
        String reg = "\\p{XDigit}{72}";
        synchronized (Hsm4USBkey.class) {
        // The regex tests short-circuit first, so valid() only parses strings of exactly 72 hex
        // digits.
        if (dek != null && dek.matches(reg) && zmk != null && zmk.matches(reg) && valid()) {
            //dek、zmk存在并且有效
        }else{
            // Cleared first, so a failure part way leaves nulls that fail the check above and
            // force a rebuild on the next call.
            dek = null;
            zmk = null;
            chk = null;

            resAry = hsmDESApis.generateRandomKey(HsmCmdConstant.ZMK, HsmCmdConstant.TRIPLE, "00000000", null);
            if (!AbstractHsmCmd.isReturnCodeNormal(resAry[0])) {
                return resAry;
            }
            tmk = resAry[1];
            // The second key also comes back at index 3 under tmk; importing that as a DEK must
            // reproduce its check value, else 9991 is returned.
            resAry = hsmDESApis.generateRandomKey(HsmCmdConstant.ZMK, HsmCmdConstant.TRIPLE, "00000000", tmk);
            if (!AbstractHsmCmd.isReturnCodeNormal(resAry[0])) {
                return resAry;
            }
            zmk = resAry[1];
            String chk_old = resAry[2];
            String dek_tmk = resAry[3];
            resAry = hsmDESApis.importKey(HsmCmdConstant.DEK,dek_tmk,tmk);
            if (!AbstractHsmCmd.isReturnCodeNormal(resAry[0])) {
                return resAry;
            }
            dek = resAry[1];
            String chk_new = resAry[2];
            if(!chk_old.equalsIgnoreCase(chk_new)){
                resAry = new String[1];
                resAry[0] = "9991";
                return resAry;
            }else {
                chk = (new BigInteger(dek, 16).xor(new BigInteger(zmk, 16))).toString(16);
            }

        }
        }

        // 签名指纹在前，sm4Cmk 在后
        byte[] sm4Cmk_byte = Hex.decode(sm4Cmk);
        byte[] op_byte = new byte[signFinger.length+sm4Cmk_byte.length];
        System.arraycopy(signFinger, 0, op_byte, 0, signFinger.length);
        System.arraycopy(sm4Cmk_byte, 0, op_byte, signFinger.length, sm4Cmk_byte.length);

        HsmRSAAPIs hsmRsaApis = new HsmRSAAPIs();

        resAry = hsmRsaApis.SHAx("2",op_byte);
        if(!AbstractHsmCmd.isReturnCodeNormal(resAry[0])) {
            return resAry;
        }
        // The first 48 hex characters of the hash are diversified under zmk with keyType.
        String umk = resAry[1].substring(0, 48);
        resAry = hsmDESApis.diversifyKey(keyType,zmk, umk);
        if(!AbstractHsmCmd.isReturnCodeNormal(resAry[0])) {
            return resAry;
        }
        return resAry;
    }
}
