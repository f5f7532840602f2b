/*
 * Builds a DES_DEC request for the HSM and parses its reply. Setters check each parameter and
 * store it only if it passes. getCommandinByte returns null unless every field is set. The request
 * is ASCII text (header, command id, key, mode, padding, block type, IV and a four-digit hex
 * length) followed directly by the raw ciphertext bytes. After the reply comes back, setResponse
 * reads the output length, the output bytes and, for CBC with the non-final block type, the next
 * IV at fixed offsets. The getters then return these values.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * Title:DES解密
 *
 */
public class DES_DEC extends AbstractHsmCmd {

    private String dek = null;
    private String mode = null;
    private String padding = null;
    private String blockType = null;
    private String iv = null;
    private String dataLength = null;
    private byte[] data = null;

    /**
     * Result fields are reset by both getCommandinByte and setResponse, so they only ever describe
     * the most recently parsed reply.
     */
    private Integer rOutLength;
    private byte[] rOutData = null;
    private String rIV = null;

    public DES_DEC() {
        super();

        CMDID = "DES_DEC";
    }

    public void init(String header, String dek, String mode, String padding, String blockType, String iv, byte[] data) {

        setHead(header);
        // Every parameter is cleared before the setters run, and their boolean results are
        // ignored. A rejected value therefore leaves its field null rather than keeping a value
        // from an earlier call, and getCommandinByte then returns null instead of building a
        // request from stale parameters.
        this.dek = this.mode = this.padding = this.blockType = this.iv = this.dataLength = null;
        this.data = null;
        setDek(dek);
        setMode(mode);
        setPad(padding);
        setblockType(blockType);
        setIV(iv);
        setData(data);
    }

    //必填参数在配置后验证是否配置成功
    public boolean setDek(String dek) {
        //密钥长度应存储为72字节
        if (dek == null) {
            return false;
        }
        // Requires exactly 72 hexadecimal characters in either case. For example, a 71-character
        // string or one containing 'G' returns false and leaves the field unchanged.
        if ((dek.length() != 72) || (!dek.matches("\\p{XDigit}*"))) {
            return false;
        }

        this.dek = dek;
        return true;
    }

    //必填参数在配置后验证是否配置成功
    public boolean setMode(String mode) {
        //加密模式
        //ECB/CBC
        if (mode == null) {
            return false;
        }
        // The comparison ignores case, so "cbc" passes and is stored, and later sent, exactly as
        // the caller wrote it.
        if ((mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_ECB) != 0) && (mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC) != 0)) {
            return false;
        }

        this.mode = mode;
        return true;
    }

    //必填参数在配置后验证是否配置成功
    public boolean setPad(String pad) {
        //填充方式
        //NONE/X923/PKCS
        if (pad == null) {
            return false;
        }
        // Only the three padding constants pass, compared without regard to case.
        if ((pad.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_NONE) != 0) && (pad.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_X923) != 0) && (pad.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_PKCS) != 0)) {
            return false;
        }

        this.padding = pad;
        return true;
    }

    //必填参数在配置后验证是否配置成功
    public boolean setblockType(String blockType) {
        //分组模式
        //none/final/only
        if (blockType == null) {
            return false;
        }
        // Accepts the three block-type constants. Only ENCRYPTION_BLOCK_NONE_FINAL makes
        // setResponse look for a returned IV.
        if ((blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_ONLY) != 0) && (blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_NONE_FINAL) != 0) && (blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_FINAL) != 0)) {
            return false;
        }

        this.blockType = blockType;
        return true;
    }

    public boolean setIV(String iv) {

        if (iv == null) {
            // A null IV is not an error. The default DES IV constant is used instead, so a caller
            // in ECB mode can simply pass null.
            this.iv = HsmCmdConstant.DEFAULTDESIV;
            return true;
        }
        // The IV must be 16 hex characters, which is 8 bytes.
        if ((iv.length() != 16) || (!iv.matches("\\p{XDigit}*"))) {
            return false;
        }

        this.iv = iv;
        return true;
    }

    //必填参数在配置后验证是否配置成功
    public boolean setData(byte[] data) {
        // Ciphertext must be a whole number of 8-byte DES blocks. An empty array still passes this
        // check, because 0 % 8 is 0.
        if (data == null || (data.length % 8 > 0)) {
            return false;
        }
        // 最大解密数据长度（不含命令头）
        if (data.length > (8192 - 134)) {
            return false;
        }
        // The length is sent as four upper-case hex digits. For example, 24 bytes gives "0018" and
        // 8058 bytes gives "1F7A".
        this.dataLength = String.format("%1$04X", data.length);
        // The caller's array is copied, so changing it after this call does not alter the request.
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);

        return true;
    }


    @Override
    public byte[] getCommandinByte() {

        // Clears the request and all reply fields from the previous round before building, so old
        // results cannot be mistaken for new ones.
        requestData = null;
        super.rHeader = null;
        super.rBackMsg = null;
        super.returnCode = null;

        this.rOutLength = 0;
        this.rOutData = null;
        this.rIV = null;

        if (this.header != null && this.dek != null && this.mode != null && this.padding != null && this.blockType != null && this.iv != null && this.dataLength != null && this.data != null) {
            String cmd = this.header + this.CMDID + this.dek + this.mode + this.padding + this.blockType + this.iv + this.dataLength;
            // The total size is the length of the text part plus the raw data. Anything over 8192
            // bytes makes the method return null.
            requestData = new byte[cmd.length() + this.data.length];
            // 命令总长度上限
            if (requestData.length > 8192) {
                return (null);
            }
            System.arraycopy(cmd.getBytes(), 0, requestData, 0, cmd.length());
            // The ciphertext follows the text part directly, with no separator, at offset
            // cmd.length().
            System.arraycopy(this.data, 0, requestData, cmd.length(), this.data.length);
        }
        return (requestData);
    }


    @Override
    public void setResponse(byte[] resp) {
        super.setResponseData(resp);

        super.returnCode = null;
        // Results are reset before parsing, so a reply with an abnormal return code leaves the
        // length at 0 and the data and IV null.
        this.rOutLength = new Integer(0);
        this.rOutData = null;
        this.rIV = null;

        setCommonHead();
        if (!isReturnCodeNormal()) {
            return;
        }

        byte[] tmp = new byte[4];
        // The output length is four ASCII hex characters at offset 68. For example, "0018" parses
        // to 24, and those 24 bytes are read starting at offset 72.
        System.arraycopy(super.responseData, 68, tmp, 0, 4);
        this.rOutLength = Integer.valueOf(Strings.fromByteArray(tmp), 16);

        this.rOutData = new byte[this.rOutLength.intValue()];
        System.arraycopy(super.responseData, 72, this.rOutData, 0, this.rOutLength.intValue());
        // This check reads this.mode and this.blockType, so they must still hold the values the
        // request was built with. With 24 output bytes, the 16-character IV spans offsets 96 to
        // 111.
        if (this.mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC) == 0 && this.blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_NONE_FINAL) == 0) {
            tmp = new byte[16];
            System.arraycopy(super.responseData, 68 + 4 + this.rOutLength.intValue(), tmp, 0, 16);
            this.rIV = Strings.fromByteArray(tmp);
        }
    }

    /**
     * Returns a copy of the output. Call it only after a normal reply, because rOutData is null
     * otherwise and copyOf would throw.
     */
    public byte[] getrOutData() {
        return (Arrays.copyOf(this.rOutData, this.rOutData.length));
    }

    public String getRC() {
        return (this.returnCode);
    }

    public String getOV() {
        return (this.rIV);
    }

    public Integer getOutLen() {
        return (this.rOutLength);
    }


    @Override
    public String toString() {
        // Prints the input data in hex but the output only as a byte count, and includes the reply
        // header fields.
        StringBuffer retString = new StringBuffer();

        retString.append("ENC [");
        retString.append("head=").append(this.header).append(", ");
        retString.append("ID=").append(this.CMDID).append(", ");
        retString.append("dek=").append(this.dek).append(", ");
        retString.append("mode=").append(this.mode).append(", ");
        retString.append("padding=").append(this.padding).append(", ");
        retString.append("blockType=").append(this.blockType).append(", ");
        retString.append("iv=").append(this.iv).append(", ");
        retString.append("dataLength=").append(this.dataLength).append(", ");
        retString.append("data=").append(toHex(this.data)).append(", ");
        retString.append("rHeader=").append(toHex(this.rHeader)).append(", ");
        retString.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
        retString.append("rCode=").append(this.returnCode).append(", ");
        retString.append("rOutLength=").append(this.rOutLength).append(", ");
        retString.append("rOutData=").append(null == this.rOutData ? null : "<" + this.rOutData.length + " bytes>").append(", ");
        retString.append("rIV=").append(this.rIV).append("] ");

        return (retString.toString());
    }
}
