/*
 * Asks the HSM to generate a random SM4 key and parses the key under LMK, its check value and,
 * optionally, a copy exported under a caller-supplied KEK. init feeds the setters,
 * getCommandinByte assembles a text request, and setResponse splits the reply at fixed offsets.
 * The export choice made in setKEK is reused by setResponse, which reads the third field only when
 * a real KEK was set. init does not clear fields first, so a rejected argument leaves any value
 * from an earlier init in place.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * 生成SM4算法密钥并导出
 */
public class SM4_KGL
    extends AbstractHsmCmd {
    private String keyType = null;
    private String keyUsage = null;
    /**
     * Always "2" after setkeyLength; no caller input reaches it.
     */
    private String keyLength = null;
    private String kek = null;
    private String rKeyUnLMK;
    private String rKCV;
    private String rKeyUnKEK;

    public SM4_KGL() {
        CMDID = "SM4_KGL"; /* 生成SM4算法密钥并导出 */
    }

    /**
     * 生成一个随机SM4算法密钥
     *
     * @param headMsg
     *            报文头
     * @param keyType
     *            密钥类型(PIK/MAK/DEK/KEK/KGK)
     * @param keyUsage
     *            8位字符[0-9]密钥用法,为空时使用全0
     * @param kek
     *            导出用密钥加密密钥,为空时不导出
     */
    public void init(String headMsg, String keyType, String keyUsage,
                     String kek) {
        this.setHead(headMsg);
        this.setkeyType(keyType);
        this.setkeyUsage(keyUsage);
        this.setkeyLength();
        this.setKEK(kek);

    }

    public boolean setkeyType(String keyType) {
        if (keyType == null) {
            return false;
        }
        // Accepted only if equal, ignoring case, to one of the five type constants; stored with
        // the caller's casing.
        if (keyType.compareToIgnoreCase(HsmCmdConstant.PIK) != 0 &&
            keyType.compareToIgnoreCase(HsmCmdConstant.MAK) != 0 &&
            keyType.compareToIgnoreCase(HsmCmdConstant.DEK) != 0 &&
            keyType.compareToIgnoreCase(HsmCmdConstant.KEK) != 0 &&
            keyType.compareToIgnoreCase(HsmCmdConstant.KGK) != 0) {
            return false;
        }
        this.keyType = keyType;
        return true;
    }

    public boolean setkeyUsage(String keyUsage) {
        if (keyUsage == null) {
            // A null usage becomes eight zeros rather than an error.
            this.keyUsage = "00000000";
            return true;
        }
        // Requires exactly eight decimal digits, e.g. "00000001".
        if (keyUsage.length() == 8 && keyUsage.matches("\\p{Digit}{8}+")) {
            this.keyUsage = keyUsage;
            return true;
        }
        return false;
    }



    public boolean setkeyLength() {
        this.keyLength = "2";
        return true;
    }

    public boolean setKEK(String kek) {
        if (kek == null) {
            // A null KEK is replaced by the empty-key constant, which setResponse treats as no
            // export.
            this.kek = HsmCmdConstant.EMPTYSM4KEY;
            return true;
        }
        // Otherwise the KEK must be exactly 56 hex characters.
        if (kek.length() != 56 ||
            !kek.matches("\\p{XDigit}*")) {
            return false;
        }
        this.kek = kek;
        return true;
    }

    @Override
    public byte[] getCommandinByte() {
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rKeyUnLMK = null;
        rKCV = null;
        rKeyUnKEK = null;

        if (header == null ||
            this.keyType == null ||
            this.keyUsage == null ||
            this.keyLength == null ||
            null == this.kek) {
            return null;
        }

        // Text fields are joined in this fixed order with no separators; the request has no binary
        // part.
        String local = header + CMDID + this.keyType + this.keyUsage +
            this.keyLength + this.kek;

        requestData = local.getBytes();
        return requestData;
    }

    @Override
    public void setResponse(byte[] responseinByte) {
        setResponseData(responseinByte);
        returnCode = null;
        rKeyUnLMK = null;
        rKCV = null;
        rKeyUnKEK = null;

        setCommonHead();
        // All three results stay null on an abnormal return code.
        if (!isReturnCodeNormal()) {
            return;
        }

        // 获取LMK加密下的密钥
        byte[] data = new byte[56];
        // Reply layout from offset 68: 56 characters of key under LMK (68 to 123), then 32 of
        // check value (124 to 155).
        System.arraycopy(responseData, 68, data, 0, 56);
        rKeyUnLMK = Strings.fromByteArray(data);

        // 获取密钥校验值
        data = new byte[32];
        System.arraycopy(responseData, 68 + 56, data, 0,
                         32);
        rKCV = Strings.fromByteArray(data);

        // 获取KEK加密下的密钥
        if (HsmCmdConstant.EMPTYSM4KEY.compareToIgnoreCase(kek) != 0) {
            data = new byte[32];
            System.arraycopy(responseData, 68 + 56 + 32,
                             data, 0, 32);
            rKeyUnKEK = Strings.fromByteArray(data);
        }
    }

    public String getWorkingKey() {
        return rKeyUnLMK;
    }

    public String getKCV() {
        return rKCV;
    }

    public String getExportedKey() {
        return rKeyUnKEK;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("KGL [");
        sb.append("head=").append(header).append(", ");
        sb.append("ID=").append(CMDID).append(", ");
        sb.append("keyType=").append(keyType).append(", ");
        sb.append("keyUsage=").append(keyUsage).append(", ");
        sb.append("KEK=").append(kek).append(", ");
        sb.append("rHeader=").append(toHex(rHeader)).append(", ");
        sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        sb.append("return code=").append(returnCode).append(", ");
        sb.append("rKeyUnLMK=").append(rKeyUnLMK).append(", ");
        sb.append("rKCV=").append(rKCV).append(", ");
        sb.append("rKeyUnKEK=").append(rKeyUnKEK).append("] ");
        return sb.toString();
    }
}
