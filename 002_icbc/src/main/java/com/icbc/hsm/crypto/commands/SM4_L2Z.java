/*
 * Builds a request carrying a KEK and a working key, each 56 hex characters, and splits the HSM
 * reply into a converted key of variable length and a 32-character check value. Call init, then
 * getCommandinByte, then setResponse with the device bytes, then getKey and getKCV.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * 已有密钥转加密（LMK转ZMK）
 *
 */
public class SM4_L2Z extends AbstractHsmCmd {
    private String kek = null;
    private String workingKey = null;
    private String rKeyUnZMK;
    private String rKCV;

    public SM4_L2Z() {
        /* 已有密钥转加密（LMK转ZMK） */
        CMDID = "SM4_L2Z";
    }

    /**
     * 初始化密钥转加密（LMK转ZMK）命令
     *
     * @param headMsg String
     * @param kek
     *          56H
     *          KEK密钥
     * @param workingKey
     *          56H
     *          待转加密的密钥
     */
    public void init(String headMsg, String kek, String workingKey) {
        this.setHead(headMsg);
        this.setKEK(kek);
        this.setWorkingKey(workingKey);
    }

    public boolean setKEK(String kek) {
        if (kek == null) {
            return false;
        }
        // Exactly 56 hex characters; other input leaves the field unchanged.
        if (kek.length() != 56 ||
            !kek.matches("\\p{XDigit}*")) {
            return false;
        }
        this.kek = kek;
        return true;
    }

    public boolean setWorkingKey(String workingKey) {
        if (workingKey == null) {
            return false;
        }
        if (!workingKey.matches("\\p{XDigit}{56}")) {
            return false;
        }
        this.workingKey = workingKey;
        return true;
    }

    @Override
    public byte[] getCommandinByte() {
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rKeyUnZMK = null;
        rKCV = null;

        if (header == null ||
            this.kek == null ||
            this.workingKey == null) {
            return null;
        }

        // A pure text request: header, command ID, then the two 56-character keys.
        String local = header + CMDID + this.kek + this.workingKey;

        // Copies the first local.length() bytes of the encoding, which is the whole array when
        // every character encodes to one byte.
        requestData = Arrays.copyOfRange(local.getBytes(), 0, local.length());
        return requestData;
    }

    @Override
    public void setResponse(byte[] responseinByte) {

        setResponseData(responseinByte);
        returnCode = null;
        rKeyUnZMK = null;
        rKCV = null;

        setCommonHead();
        // Both results stay null on an abnormal return code.
        if (!isReturnCodeNormal()) {
            return;
        }

        // 校验值之前的部分为转加密后的密钥
        byte[] data = new byte[responseData.length - 68 -
            32];
        // The converted key has no length field. It is everything between offset 68 and the last
        // 32 bytes, so a 156-byte reply yields a 56-character key at 68 to 123. The reply must be
        // at least 100 bytes, or the array size above goes negative.
        System.arraycopy(responseData, 68, data, 0, data.length);
        rKeyUnZMK = Strings.fromByteArray(data);

        // 获取校验值
        data = new byte[32];
        // The check value is always the final 32 bytes, e.g. offsets 124 to 155 of a 156-byte
        // reply.
        System.arraycopy(responseData,
                         responseData.length - 32,
                         data, 0, data.length);
        rKCV = Strings.fromByteArray(data);
    }

    public String getKey() {
        return rKeyUnZMK;
    }

    public String getKCV() {
        return rKCV;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("L2Z [");
        sb.append("head=").append(header).append(", ");
        sb.append("ID=").append(CMDID).append(", ");
        sb.append("KEK=").append(kek).append(", ");
        sb.append("workingKey=").append(workingKey).append(", ");
        sb.append("rHeader=").append(toHex(rHeader)).append(", ");
        sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        sb.append("return code=").append(returnCode).append(", ");
        sb.append("rKeyUnZMK=").append(rKeyUnZMK).append(", ");
        sb.append("rKCV=").append(rKCV).append("] ");
        return sb.toString();
    }
}
