/*
 * Builds an SM4 encrypt-or-decrypt request for the HSM and parses its reply. Callers run init (or
 * the individual setters), then getCommandinByte to get the request bytes, then pass the device
 * reply to setResponse and read the output through getReturnedData, getOutLen and getOV. Each
 * setter validates its argument and stores it only on success. getCommandinByte returns null while
 * any field is still unset, so a rejected argument shows up there rather than in init. Request and
 * result fields live on the instance, so one object serves one exchange at a time.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * 使用SM4算法对数据进行加密或解密
 */
public class SM4_ENC extends AbstractHsmCmd 
{
    /**
     * 56 hex characters once set, copied into the request as text.
     */
    private String  dek = null;
    private String  mode = null;
    private String  padding = null;
    private String  blockType = null; 
    private String  iv = null;
    private String  dataLength = null;
    /**
     * Private copy of the caller's bytes, appended raw after the text part of the request.
     */
    private byte[]  data = null;

    /**
     *
     * result
     */
    private Integer rOutLength;
    /**
     * Output bytes from the last normal reply; null before setResponse or after a non-normal
     * return code.
     */
    private byte[] rOutData = null;
    /**
     * Chaining value, filled only for CBC with a non-final block; its 32 hex characters fit what
     * setIV accepts for a later block.
     */
    private String rIV = null;

    public SM4_ENC() {
        CMDID = "SM4_ENC";
    }

    /**
     * 初始化使用DEK对数据进行加解密命令
     *
     * @param headMsg
     *            报文头
     * @param dek
     *            数据加密密钥
     * @param mode
     *            加密模式(ECB/CBC)
     * @param padding
     *            填充方式
     * @param blockType
     *            数据块类型
     * @param iv
     *            初始向量,为空时使用默认值
     * @param data
     *            最大8042字节
     */
    public void init(String headMsg, String dek, String mode, String padding,
                     String blockType, String iv, byte[] data) {
        this.setHead(headMsg);
        // Clearing every field first means a value rejected by its setter leaves the field null
        // instead of keeping a value from an earlier init, so getCommandinByte then returns null.
        this.dek = this.mode = this.padding = this.blockType = this.iv = this.dataLength = null;
        this.data = null;
        this.setDek(dek);
        this.setMode(mode);
        this.setPad(padding);
        this.setblockType(blockType);
        this.setIV(iv);
        this.setData(data);
    }

    public boolean setDek(String dek) {
        if (dek == null) {
            return false;
        }
        // The regex only checks that every character is hex; the length test is what enforces
        // exactly 56.
        if (dek.length() != 56 ||
            !dek.matches("\\p{XDigit}*")) {
            return false;
        }
        this.dek = dek;
        return true;
    }

    public boolean setMode(String mode) {
        if (mode == null) {
            return false;
        }
        // The match ignores case, but the value is stored as passed, so the request carries the
        // caller's casing.
        if (mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_ECB) == 0  ||
            mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC) == 0 ) {
            this.mode = mode;
            return true;
        }
        return false;
    }

    public boolean setPad(String padding) {
        if (padding == null) {
            return false;
        }
        if (padding.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_NONE) == 0  ||
            padding.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_X923) == 0  ||
            padding.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_PKCS) == 0 ) {
            this.padding = padding;
            return true;
        }
        return false;
    }

    public boolean setblockType(String blockType) {
        if (blockType == null) {
            return false;
        }
        if (blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_ONLY) == 0  ||
            blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_NONE_FINAL) == 0  ||
            blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_FINAL) == 0 ) {
            this.blockType = blockType;
            return true;
        }
        return false;
    }

    public boolean setIV(String iv) {
        if (iv == null) {
            // A null IV is replaced by the default constant rather than rejected, so a missing IV
            // never blocks the request.
            this.iv = HsmCmdConstant.DEFAULTSM4IV;
            return true;
        }
        if (iv.length() != 32 ||
            !iv.matches("\\p{XDigit}*")) {
            return false;
        }
        this.iv = iv;
        return true;
    }

    public boolean setData(byte[] data) {
        if (data == null) {
            return false;
        }
        // 8042 bytes is the largest payload accepted here; the complete request is still checked
        // against 8192 in getCommandinByte.
        if (data.length > 8042) {
            return false;
        }
        // The length goes into the request as four uppercase hex digits, e.g. 300 bytes gives
        // "012C" and 8042 gives "1F6A".
        dataLength = String.format("%1$04X", data.length);
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
        return true;
    }

    @Override
    public byte[] getCommandinByte() {

        // Resets results of any earlier exchange so stale values cannot be read after a new
        // request is built.
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rOutLength = 0;
        rOutData = null;
        rIV = null;

        if (header == null ||
            this.dek == null ||
            this.mode == null ||
            this.padding == null ||
            this.blockType == null ||
            this.iv == null ||
            this.dataLength == null ||
            this.data == null) {
            return null;
        }
        // Fields are joined with no separators, so the fixed width each setter enforces decides
        // where the next field starts.
        String local = header + CMDID + dek + mode + padding + blockType + iv
                + dataLength;

        requestData = new byte[local.length() + data.length];
        // Returns null when header, fields and data together exceed 8192 bytes, e.g. a long header
        // plus an 8042-byte payload.
        if (requestData.length > 8192) {
            return null;
        }
        System.arraycopy(local.getBytes(), 0,
                         requestData, 0,
                         local.length());
        // The raw data follows the text part directly, at offset local.length().
        System.arraycopy(data, 0, requestData, local.length(), data.length);
        return requestData;
    }

    @Override
    public void setResponse(byte[] responseinByte) {
        setResponseData(responseinByte);
        returnCode = null;
        rOutLength = new Integer(0);
        rOutData = null;
        rIV = null;

        setCommonHead();
        // On an abnormal return code the output length stays 0 and the data and IV stay null.
        if (!isReturnCodeNormal()) {
            return;
        }

        // 获取输出数据长度及数据
        byte[] data = new byte[4];
        // The reply payload begins at offset 68: four ASCII hex digits give the output length,
        // e.g. "0010" means 16 bytes copied from offset 72.
        System.arraycopy(responseData, 68, data, 0, 4);
        rOutLength = Integer.valueOf(Strings.fromByteArray(data), 16);
        if (rOutLength == 0) {
            rOutData = new byte[0];
        } else {
            rOutData = new byte[rOutLength];
            System.arraycopy(responseData, 72, rOutData, 0, rOutLength);
        }
        // For CBC with a non-final block the reply carries 32 hex characters of chaining value
        // right after the output, e.g. offsets 88 to 119 when 16 bytes were returned. This needs
        // mode and blockType set, as they are after getCommandinByte has built a request.
        if (mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC) == 0
            &&
                blockType.compareToIgnoreCase(HsmCmdConstant.
                                              ENCRYPTION_BLOCK_NONE_FINAL) == 0) {
            data = new byte[32];
            System.arraycopy(responseData, 72 + rOutLength, data, 0,
                             32);
            rIV = Strings.fromByteArray(data);
        }
    }

    public byte[] getReturnedData() {
        // Returns a copy; valid only after a normal reply, since rOutData is null otherwise.
        return Arrays.copyOf(rOutData, rOutData.length);
    }

    public String getOV() {
        return rIV;
    }

    public Integer getOutLen() {
        return rOutLength;
    }

    @Override
    public String toString() {
        // Renders both the request fields and the parsed results, with byte arrays shown through
        // toHex.
        StringBuffer sb = new StringBuffer();
        sb.append("ENC [");
        sb.append("head=").append(header).append(", ");
        sb.append("ID=").append(CMDID).append(", ");
        sb.append("dek=").append(dek).append(", ");
        sb.append("mode=").append(mode).append(", ");
        sb.append("padding=").append(padding).append(", ");
        sb.append("blockType=").append(blockType).append(", ");
        sb.append("iv=").append(iv).append(", ");
        sb.append("dataLength=").append(dataLength).append(", ");
        sb.append("data=").append(toHex(data)).append(", ");
        sb.append("rHeader=").append(toHex(rHeader)).append(", ");
        sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        sb.append("rCode=").append(returnCode).append(", ");
        sb.append("rOutLength=").append(rOutLength).append(", ");
        sb.append("rOutData=").append(toHex(rOutData)).append(", ");
        sb.append("rIV=").append(rIV).append("] ");
        return sb.toString();
    }
}
