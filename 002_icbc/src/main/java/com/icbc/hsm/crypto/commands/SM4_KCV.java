/*
 * Builds the request that asks the HSM for an SM4 key check value and reads the 32-character value
 * from its reply. Call init, then getCommandinByte, then setResponse with the device bytes, then
 * getKCV.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * 校验SM4算法的密钥校验值
 */
public class SM4_KCV extends AbstractHsmCmd {
    private String key = null;
    private String rKCV;

    public SM4_KCV() {
        CMDID = "SM4_KCV"; /* 校验SM4算法的密钥校验值 */
    }

    /**
     * 初始化校验SM4算法的密钥校验值指令
     *
     * @param headMsg
     *            报文头
     * @param key
     *            密钥,56位16进制数
     */
    public void init(String headMsg, String key) {
        this.setHead(headMsg);
        this.setKey(key);
    }

    public boolean setKey(String key) {
        if (key == null) {
            return false;
        }
        // Accepts only 56 hexadecimal characters; on rejection the previous key, or null, stays in
        // place.
        if (key.length() != 56 ||
            !key.matches("\\p{XDigit}*")) {
            return false;
        }
        this.key = key;
        return true;
    }

    @Override
    public byte[] getCommandinByte() {
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rKCV = null;

        // Returns null until both a header and a valid key have been set.
        if (header == null ||
            key == null) {
            return null;
        }
        // The request is pure text: header, command ID and key with no separators.
        String local = header + CMDID + key;
        requestData = local.getBytes();
        return requestData;
    }

    @Override
    public void setResponse(byte[] responseinByte) {
        setResponseData(responseinByte);
        returnCode = null;
        rKCV = null;

        setCommonHead();
        // getKCV keeps returning null when the return code is not normal.
        if (!isReturnCodeNormal()) {
            return;
        }

        // 获取密钥校验值
        byte[] data = new byte[32];
        // The check value is the 32 bytes at offsets 68 to 99 of the reply.
        System.arraycopy(responseData, 68, data, 0, 32);
        rKCV = Strings.fromByteArray(data);
    }

    public String getKCV() {
        return rKCV;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("KCV [");
        sb.append("head=").append(header).append(", ");
        sb.append("ID=").append(CMDID).append(", ");
        sb.append("Key=").append(key).append(", ");
        sb.append("rHeader=").append(toHex(rHeader)).append(", ");
        sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        sb.append("return code=").append(returnCode).append(", ");
        sb.append("rKCV=").append(rKCV).append("] ");
        return sb.toString();
    }
}
