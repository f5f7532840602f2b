/*
 * Builds the SM4_DEC request from hex-encoded dek, mode, padding, block type, IV and a
 * block-aligned binary payload. It then parses the returned plaintext and, for a non-final CBC
 * block, the next IV. init first clears every input field except the header, so values from an
 * earlier use cannot leak into the new request, and then applies each setter. getCommandinByte
 * joins the text fields as ASCII, appends the payload bytes and refuses anything over 8192 bytes.
 * setResponse reads a 4-hex length at offset 68, then the plaintext, then a 32-character IV when
 * the mode and block type require it.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

public class SM4_DEC extends AbstractHsmCmd
{
    private String dek = null;
    private String mode = null;
    private String padding = null;
    private String blockType = null;
    private String iv = null;
    private String dataLength = null;
    private byte[] data = null;

    private Integer rOutLength; // 返回明文的长度 1-4，4位16进制
    private byte[] rOutData = null; // 返回的明文内容
    private String rIV = null; // 此处先实现cbc工作模式不分组的情况

    public SM4_DEC()
    {
        CMDID = "SM4_DEC";
    }

    public void init(String head, String dek, String mode, String padding, String blockType, String iv, byte[] data)
    {
        // Unlike the fields cleared on the next line, the header is kept when setHead is given an
        // unacceptable value.
        setHead(head);
        this.dek = this.mode = this.padding = this.blockType = this.iv = this.dataLength = null;
        this.data = null;
        setDek(dek);
        setMode(mode);
        setPad(padding);
        setblockType(blockType);
        setIV(iv);
        setData(data);
    }

    @Override
    public void setHead(String header)
    {
        // Only a 32-character header is stored. Null or any other length leaves the current header
        // unchanged, and the caller is not told.
        if (null != header)
        {
            if (32 == header.length())
            {
                this.header = header;
            }
        }
    }

    public boolean setDek(String dek)
    {
        if (null == dek) return false;
        if (dek.length() != 56
                || !dek.matches("\\p{XDigit}*")
                ) return false;
        this.dek = dek;
        return true;
    }

    public boolean setMode(String mode)
    {
        if (null == mode) return false;
        // Accepts only the ECB and CBC constants, ignoring case.
        if (mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_ECB) != 0
                && mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC) != 0
                ) return false;
        this.mode = mode;
        return true;
    }

    public boolean setPad(String Pad)
    {
        if (null == Pad) return false;
        if (Pad.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_NONE) != 0
                && Pad.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_X923) != 0
                && Pad.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_PKCS) != 0
                ) return false;
        this.padding = Pad;
        return true;
    }

    public boolean setblockType(String blockType)
    {
        if (null == blockType) return false;
        if (blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_ONLY) != 0
                && blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_NONE_FINAL) != 0
                && blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_FINAL) != 0
                ) return false;
        this.blockType = blockType;
        return true;
    }

    public boolean setIV(String iv)
    {
        // A null IV is replaced with HsmCmdConstant.DEFAULTSM4IV, so the request can still be
        // built. A non-null IV must be exactly 32 hex digits.
        if (null == iv)
        {
            iv = HsmCmdConstant.DEFAULTSM4IV;
            this.iv = iv;
            return true;
        }
        if (iv.length() != 32
                || !iv.matches("\\p{XDigit}*")
                ) return false;
        this.iv = iv;
        return true;
    }

    public boolean setData(byte[] data)
    {
        if (null == data) return false;
        // Accepts lengths that are multiples of 16 (the SM4 block), including empty input. For
        // example, 16 bytes gives dataLength "0010".
        if (data.length % 16 <= 0)
        {
            // The length must also be a multiple of 16, so the largest length passing both tests
            // is 8032 bytes, which gives dataLength 1F60.
            if (data.length > 8042) return false; //目前支持的最大长度为：8042个字节
            // Four uppercase hex digits, zero-padded. For example, 48 bytes gives 0030.
            dataLength = String.format("%1$04X", data.length);
            this.data = new byte[data.length];
            System.arraycopy(data, 0, this.data, 0, data.length);
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public byte[] getCommandinByte()
    {
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;

        // rOutLength restarts at 0 rather than null, so getOutLen reports zero until a normal
        // reply is parsed.
        rOutLength = 0;
        rOutData = null;
        rIV = null;

        if (null != header
                && null != dek
                && null != mode
                && null != padding
                && null != blockType
                && null != iv
                && null != dataLength
                && null != data
                )
        {
            final String strData = header
                    + CMDID
                    + dek
                    + mode
                    + padding
                    + blockType
                    + iv
                    + dataLength;
            requestData = new byte[strData.length() + data.length];
            // The check covers the text prefix too, so even an accepted 8032-byte payload is
            // refused once the total passes 8192.
            if (requestData.length > 8192)
            {
                return null;
            }

            System.arraycopy(strData.getBytes(), 0, requestData, 0, strData.length());
            System.arraycopy(data, 0, requestData, strData.length(), data.length);
        }
        return requestData;
    }

    @Override
    public void setResponse(byte[] response)
    {

        this.setResponseData(response);

        returnCode = null;
        rOutLength = new Integer(0);
        rOutData = null;
        rIV = null;

        setCommonHead();

        if (!isReturnCodeNormal())
        {
            return;
        }

        // The plaintext length is four hex characters at offsets 68 to 71. For example, 0020 gives
        // 32, and the plaintext is then copied from offset 72.
        byte[] bytesTmp = new byte[4];
        System.arraycopy(responseData, 68, bytesTmp, 0, 4);
        rOutLength = Integer.valueOf(Strings.fromByteArray(bytesTmp), 16);
        rOutData = new byte[rOutLength.intValue()];
        // A reply shorter than 72 plus the stated length makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(responseData, 72, rOutData, 0, rOutLength);
        // Uses this object's mode and blockType, so they must still be the request's values when
        // the reply arrives. The IV sits right after the plaintext, e.g. at 104 to 135 after 32
        // plaintext bytes.
        if (mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC) == 0
                && blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_NONE_FINAL) == 0
                )
        {
            bytesTmp = new byte[32];
            System.arraycopy(responseData, 72 + rOutLength.intValue(), bytesTmp, 0, 32);
            rIV = Strings.fromByteArray(bytesTmp);
        }
    }

    public byte[] getrOutData()
    {
        // Throws NullPointerException unless a normal reply has been parsed, and otherwise returns
        // a copy of the plaintext.
        return Arrays.copyOf(rOutData, rOutData.length);
    }

    public String getRC()
    {
        return returnCode;
    }

    public String getOV()
    {
        return rIV;
    }

    public Integer getOutLen()
    {
        return rOutLength;
    }

    @Override
    public String toString()
    {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("DEC [");
        strBuf.append("head=").append(header).append(", ");
        strBuf.append("ID=").append(CMDID).append(", ");
        strBuf.append("dek=").append(dek).append(", ");
        strBuf.append("mode=").append(mode).append(", ");
        strBuf.append("padding=").append(padding).append(", ");
        strBuf.append("blockType=").append(blockType).append(", ");
        strBuf.append("iv=").append(iv).append(", ");
        strBuf.append("dataLength=").append(dataLength).append(", ");
        strBuf.append("data=").append(toHex(data)).append(", ");
        strBuf.append("rHeader=").append(toHex(rHeader)).append(", ");
        strBuf.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        strBuf.append("rCode=").append(returnCode).append(", ");
        strBuf.append("rOutLength=").append(rOutLength).append(", ");
        // Only the plaintext's byte count is printed, never its content.
        strBuf.append("rOutData=").append(null == rOutData ? null : "<" + rOutData.length + " bytes>").append(", ");
        strBuf.append("rIV=").append(rIV).append("] ");
        return strBuf.toString();
    }
}
