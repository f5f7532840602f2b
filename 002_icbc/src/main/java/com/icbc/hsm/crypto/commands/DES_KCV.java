/*
 * Builds a DES_KCV request from a header and a 72-hex-character key, sent as the ASCII text header
 * + id + key, and reads the 16-character check value the HSM returns. Call init or the setters
 * first, then getCommandinByte, then setResponse with the reply, and finally getKCV.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * Title:DES密钥密钥校验值计算
 *
 */

public class DES_KCV extends AbstractHsmCmd {

    private String key = null;

    private String rKCV;

    public DES_KCV() {
        super();

        CMDID = "DES_KCV";
    }

    public void init(String header, String key) {

        // The result of setKey is ignored. A rejected key leaves the previous value, or null on a
        // fresh object.
        setHead(header);
        setKey(key);

    }

    //必填参数在配置后验证是否配置成功
    public boolean setKey(String key) {
        //加密密钥存储为72字节
        if (key == null) {
            return false;
        }
        // The key must be exactly 72 hex characters. Anything else returns false and leaves the
        // field unchanged.
        if ((key.length() != 72) || (!key.matches("\\p{XDigit}*"))){
            return false;
        }

        this.key = key;
        return true;
    }


    @Override
    public byte[] getCommandinByte() {
        requestData = null;
        super.rHeader = null;
        super.rBackMsg = null;
        super.returnCode = null;

        this.rKCV = null;


        // Returns null until both the header and the key are set, and the KCV stays cleared.
        if (this.header != null && this.key != null) {
            String cmd = this.header + this.CMDID + this.key;
            requestData = cmd.getBytes();
        }
        return (requestData);
    }


    @Override
    public void setResponse(byte[] resp) {
        super.setResponseData(resp);

        super.returnCode = null;
        // Cleared before parsing, so a reply with an abnormal return code leaves getKCV returning
        // null.
        this.rKCV = null;

        setCommonHead();
        if (!isReturnCodeNormal()) {
            return;
        }

        // The check value is the 16 characters at offsets 68 to 83 of the reply.
        byte[] tmp = new byte[16];
        System.arraycopy(super.responseData, 68, tmp, 0, 16);
        this.rKCV = Strings.fromByteArray(tmp);
    }

    public String getKCV() {
        return (this.rKCV);
    }


    @Override
    public String toString() {
        StringBuffer retString = new StringBuffer();

        retString.append("KCV [");
        retString.append("head=").append(this.header).append(", ");
        retString.append("ID=").append(this.CMDID).append(", ");
        retString.append("Key=").append(this.key).append(", ");
        retString.append("rHeader=").append(toHex(this.rHeader)).append(", ");
        retString.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
        retString.append("return code=").append(this.returnCode).append(", ");
        retString.append("rKCV=").append(this.rKCV).append("] ");

        return (retString.toString());
    }
}
