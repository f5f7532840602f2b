/*
 * Builds the SM4_DKG request from a 56-hex kgk, an optional 56-hex kek and 32 hex digits of data,
 * and reads up to three hex strings from the reply. A null kek is replaced by
 * HsmCmdConstant.EMPTYSM4KEY. That same constant later decides whether setResponse reads the third
 * value. getCommandinByte just concatenates the text fields, and the getters return null until a
 * normal reply has been parsed.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class SM4_DKG extends AbstractHsmCmd
{
    private String kgk = null;
    private String kek = null;
    private String data = null;

    private String rKeyUnLMK;
    private String rKCV;
    private String rKeyUnKEK;

    public SM4_DKG()
    {
        CMDID = "SM4_DKG";
    }

    public void init(String head, String kgk, String kekUnderLmk, String data)
    {
        setHead(head);
        setKGK(kgk);
        setKEK(kekUnderLmk);
        setData(data);
    }

    public boolean setKEK(String kek)
    {
        // Null is not an error here. The empty-key constant is stored instead, which also lets
        // getCommandinByte's null check on kek pass.
        if (null == kek)
        {
            this.kek = HsmCmdConstant.EMPTYSM4KEY;
            return true;
        }
        if (kek.length() != 56
                || !kek.matches("\\p{XDigit}*")
                ) return false;
        this.kek = kek;
        return true;
    }

    public boolean setKGK(String kgk)
    {
        if (null == kgk) return false;
        if (kgk.length() != 56
                || !kgk.matches("\\p{XDigit}*")
                ) return false;
        this.kgk = kgk;
        return true;
    }

    public boolean setData(String data)
    {
        if (null == data) return false;
        // Requires exactly 32 hex digits, and any other length or a non-hex character is rejected.
        if (data.length() != 32
                || !data.matches("\\p{XDigit}*")
                ) return false;

        this.data = data;
        return true;
    }

    @Override
    public byte[] getCommandinByte()
    {
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rKeyUnLMK = null;
        rKCV = null;
        rKeyUnKEK = null;

        if (null != header
                && null != kgk
                && null != kek
                && null != data
                )
        {
            final String strData = header
                    + CMDID
                    + kgk
                    + kek
                    + data;
            // Every field has a fixed length, so the request bytes come straight from the joined
            // string.
            requestData = strData.getBytes();
        }

        return requestData;
    }

    @Override
    public void setResponse(byte[] response)
    {

        this.setResponseData(response);
        returnCode = null;
        rKeyUnLMK = null;
        rKCV = null;
        rKeyUnKEK = null;

        setCommonHead();

        if (!isReturnCodeNormal())
        {
            return;
        }

        byte[] bytesTmp = new byte[56];
        // The first value is the 56 characters at offsets 68 to 123.
        System.arraycopy(responseData, 68, bytesTmp, 0, 56);
        rKeyUnLMK = Strings.fromByteArray(bytesTmp);

        bytesTmp = new byte[32];
        // The check value starts at 124 (90 + 34), directly after the first value, and runs 32
        // characters to 155.
        System.arraycopy(responseData, 90 + 34, bytesTmp, 0, 32);
        rKCV = Strings.fromByteArray(bytesTmp);

        // the key exported under KEK is only returned when a KEK was given
        if (HsmCmdConstant.EMPTYSM4KEY.compareToIgnoreCase(kek) != 0)
        {
            bytesTmp = new byte[32];
            // Read from 156 (90 + 32 + 34) to 187. A kek given explicitly as the empty-key
            // constant, in any case, is treated as absent too.
            System.arraycopy(responseData, 90 + 32 + 34, bytesTmp, 0, 32);
            rKeyUnKEK = Strings.fromByteArray(bytesTmp);
        }
    }

    public String getWorkingKey()
    {
        return rKeyUnLMK;
    }

    public String getKCV()
    {
        return rKCV;
    }

    /**
     * Null when no kek was supplied or the reply was not normal.
     */
    public String getExportedKey()
    {
        return rKeyUnKEK;
    }

    @Override
    public String toString()
    {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("KGL [");
        strBuf.append("head=").append(header).append(", ");
        strBuf.append("ID=").append(CMDID).append(", ");
        strBuf.append("KGK=").append(kgk).append(", ");
        strBuf.append("KEK=").append(kek).append(", ");
        strBuf.append("data=").append(data).append(", ");
        strBuf.append("rHeader=").append(toHex(rHeader)).append(", ");
        strBuf.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        strBuf.append("return code=").append(returnCode).append(", ");
        strBuf.append("rKeyUnLMK=").append(rKeyUnLMK).append(", ");
        strBuf.append("rKCV=").append(rKCV).append(", ");
        strBuf.append("rKeyUnKEK=").append(rKeyUnKEK).append("] ");
        return strBuf.toString();
    }
}
