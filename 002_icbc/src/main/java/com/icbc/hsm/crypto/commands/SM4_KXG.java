/*
 * Builds a request carrying a PIK or MAK type, a 32-hex encryption key, a 56-hex zmk, a MAC string
 * and ciphertext bytes, and reads back a key under LMK with its check value. The setters validate
 * and store each field. getCommandinByte joins the text fields and appends the raw ciphertext, and
 * setResponse pulls two fixed-width fields out of the reply. init does not clear fields, so a
 * rejected argument keeps whatever an earlier call stored.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * 使用指定密钥转加密SM4算法的PIK和MAK
 */
public class SM4_KXG extends AbstractHsmCmd {
    private String keyType = null;
    private String encKey = null;
    private String zmk = null;
    private String mac = null;
    private String dataLength = null;
    /**
     * Private copy of the ciphertext, appended raw after the text part of the request.
     */
    private byte[] data = null;

    /**
     *
     * result
     */
    private String rKeyUnLMK;
    private String rKCV;

    public SM4_KXG()
    {
        CMDID = "SM4_KXG"; /* 使用指定密钥转加密SM4算法的PIK和MAK */
    }

    /**
     * 初始化使用指定密钥转加密SM4算法的PIK和MAK命令
     *
     * @param headMsg
     *          报文头
     * @param keyType
     *          PIK或MAK
     * @param encKey
     *          32H
     *          加密密钥
     * @param zmk
     *          56H
     *          母密钥
     * @param mac
     *          MAC校验值
     * @param data
     *          密钥密文，最大8057字节
     */
    public void init(String headMsg, String keyType, String encKey,
                     String zmk, String mac, byte[] data) {
        this.setHead(headMsg);
        this.setKeyType(keyType);
        this.setEncKey(encKey);
        this.setZmk(zmk);
        this.setMAC(mac);
        this.setData(data);
    }

    public boolean setKeyType(String keyType) {
        if (keyType == null) {
            return false;
        }
        // Only the PIK and MAK constants are accepted, compared without regard to case.
        if (keyType.compareToIgnoreCase(HsmCmdConstant.PIK) != 0 &&
            keyType.compareToIgnoreCase(HsmCmdConstant.MAK) != 0) {
            return false;
        }
        this.keyType = keyType;
        return true;
    }

    public boolean setEncKey(String encKey) {
        // Null or empty fails at once; otherwise exactly 32 hex characters are required.
        if (encKey == null || encKey.length() == 0) {
            return false;
        }
        if (!encKey.matches("\\p{XDigit}*") ||
            encKey.length() != 32) {
            return false;
        }
        this.encKey = encKey;
        return true;
    }

    public boolean setZmk(String zmk) {
        if (zmk == null) {
            return false;
        }
        // Exactly 56 hex characters.
        if (!zmk.matches("\\p{XDigit}{56}")) {
            return false;
        }
        this.zmk = zmk;
        return true;
    }

    public boolean setData(byte[] data) {
        if (data == null) {
            return false;
        }
        // 8057 bytes is the largest accepted; the whole request is still checked against 8192 when
        // it is built.
        if (data.length > 8057) {
            return false;
        }
        // The length becomes four uppercase hex digits, e.g. 64 bytes gives "0040".
        dataLength = String.format("%1$04X", data.length);
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
        return true;
    }

    public boolean setMAC(String mac) {
        if (mac == null) {
            return false;
        }
        // Any non-null string is stored with no format or length check, so its width in the
        // request is whatever the caller passes.
        this.mac = mac;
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

        // Returns null until every field, the MAC included, has been accepted.
        if (header == null ||
            this.zmk == null ||
            this.keyType == null || this.encKey == null ||
            this.dataLength == null ||
            this.data == null || this.mac == null) {
            return null;
        }

        // The text part runs keyType, encKey, zmk, mac, dataLength; the raw data follows it
        // directly.
        String local = header + CMDID + this.keyType + this.encKey +
            this.zmk + this.mac + this.dataLength;

        requestData = new byte[local.length() + data.length];
        // Returns null when the assembled request would exceed 8192 bytes.
        if (requestData.length > 8192) {
            return null;
        }
        System.arraycopy(local.getBytes(), 0,
                         requestData, 0,
                         local.length());
        System.arraycopy(data, 0, requestData, local.length(), data.length);
        return requestData;
    }

    @Override
    public void setResponse(byte[] responseinByte) {
        setResponseData(responseinByte);
        returnCode = null;
        rKeyUnLMK = null;
        rKCV = null;

        setCommonHead();
        // Both results stay null on an abnormal return code.
        if (!isReturnCodeNormal()) {
            return;
        }

        // 获取LMK加密下的密钥
        byte[] data = new byte[56];
        // Reply offsets 68 to 123 hold the 56-character key under LMK, and 124 to 155 hold the
        // 32-character check value.
        System.arraycopy(responseData, 68, data, 0,
                         56);
        rKeyUnLMK = Strings.fromByteArray(data);

        // 获取密钥校验值
        data = new byte[32];
        System.arraycopy(responseData, 68 + 56, data, 0, 32);
        rKCV = Strings.fromByteArray(data);
    }

    public String getWorkingKey() {
        return rKeyUnLMK;
    }

    public String getKCV() {
        return rKCV;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("KXG [");
        sb.append("head=").append(header).append(", ");
        sb.append("ID=").append(CMDID).append(", ");
        sb.append("KeyType=").append(keyType).append(", ");
        sb.append("encKey=").append(encKey).append(", ");
        sb.append("zmk=").append(zmk).append(", ");
        sb.append("mac=").append(mac).append(", ");
        sb.append("dataLength=").append(dataLength).append(", ");
        sb.append("data=").append(toHex(data)).append(", ");
        sb.append("rHeader=").append(toHex(rHeader)).append(", ");
        sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        sb.append("return code=").append(returnCode).append(", ");
        sb.append("rKeyUnLMK=").append(rKeyUnLMK).append(", ");
        sb.append("rKCV=").append(rKCV).append("] ");
        return sb.toString();
    }
}
