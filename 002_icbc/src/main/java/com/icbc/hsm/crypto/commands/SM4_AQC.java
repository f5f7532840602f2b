/*
 * Builds the SM4_AQC request. It carries the same 56-hex, 16-digit, 4-hex and 16-hex fields as
 * SM4_APC, plus a 4-hex length and a raw byte payload. The setters validate and store, and init
 * calls them all without checking their results. getCommandinByte writes the text fields as ASCII,
 * appends the payload bytes unchanged and refuses anything over 8192 bytes. setResponse records
 * the reply and its common header, but extracts no value beyond the return code.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

public class SM4_AQC extends AbstractHsmCmd
{
    private String inIMKac = null;
    private String cardSn = null;
    private String atc = null;
    private String arqc = null;
    /**
     * Sent exactly as given. The code never derives it from data, so the caller must keep the two
     * consistent.
     */
    private String dataLen = null;
    /**
     * A private copy of the caller's payload, so later changes to the caller's array do not alter
     * the request.
     */
    private byte[] data = null;

    public SM4_AQC()
    {
        CMDID = "SM4_AQC";
    }

    public void init(String head, String in_imk_ac_Str, String cardSn, String atc, String arqc, String dataLen, byte[] data)
    {
        setHead(head);
        setIncomeAck(in_imk_ac_Str);
        setCardSn(cardSn);
        setAtc(atc);
        setArqc(arqc);
        setDataLen(dataLen);
        setData(data);
    }

    public boolean setIncomeAck(String inIMKac)
    {
        if (null == inIMKac) return false;
        if (!inIMKac.matches("\\p{XDigit}{56}"))
            return false;
        this.inIMKac = inIMKac;
        return true;
    }

    public boolean setCardSn(String CardSn)
    {
        if (null == CardSn) return false;
        if (!CardSn.matches("\\p{Digit}{16}"))
            return false;
        this.cardSn = CardSn;
        return true;
    }

    public boolean setAtc(String atc)
    {
        if (null == atc) return false;
        if (!atc.matches("\\p{XDigit}{4}"))
            return false;
        this.atc = atc;
        return true;
    }

    public boolean setArqc(String arqc)
    {
        if (null == arqc) return false;
        if (!arqc.matches("\\p{XDigit}{16}"))
            return false;
        this.arqc = arqc;
        return true;
    }

    public boolean setDataLen(String dataLen)
    {
        if (null == dataLen) return false;
        if (!dataLen.matches("\\p{XDigit}{4}"))
            return false;
        this.dataLen = dataLen;
        return true;
    }

    public boolean setData(byte[] data)
    {
        if (null == data) return false;
        // copyOfRange over the whole array makes a full copy. An empty array is accepted and
        // simply sends no payload bytes.
        this.data = Arrays.copyOfRange(data, 0, data.length);
        return true;
    }

    @Override
    public byte[] getCommandinByte()
    {
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;

        if (null != header
                && null != inIMKac
                && null != cardSn
                && null != atc
                && null != arqc
                && null != dataLen
                && null != data
                )
        {
            // Holds only the text part of the request. The binary payload in this.data is copied
            // in afterwards as raw bytes, so it never passes through a String.
            StringBuffer data1 = new StringBuffer(128);
            StringBuffer reqTailer = new StringBuffer(128);//currently add the tailer length is zero
            data1.append(header)
                    .append(CMDID)
                    .append(inIMKac)
                    .append(cardSn)
                    .append(atc)
                    .append(arqc)
                    .append(dataLen);
            int length2 = this.data.length;
            // The total is text chars plus payload bytes plus the empty tailer. For example, a
            // 100-char text part and 32 payload bytes give 132.
            requestData = new byte[data1.length() + length2 + reqTailer.length()];
            if (requestData.length > 8192)//设置指令不能超出的最大长度
            {
                return null;
            }
            System.arraycopy(data1.toString().getBytes(), 0, requestData, 0, data1.length());//将header ,CMDID ,inIMKac,cardSn,atc ,arqc ,dataLen的byte数组存到requestData中
            System.arraycopy(this.data, 0, requestData, data1.length(), length2);//将data的byte数组存到requestData中
            // With reqTailer empty this copies nothing, and the payload stays the last part of the
            // request.
            System.arraycopy(reqTailer.toString().getBytes(), 0, requestData, data1.length() + length2, reqTailer.length());
        }
        return requestData;
    }

    @Override
    public void setResponse(byte[] response)
    {

        this.setResponseData(response);
        // Clears the previous return code before the new reply is examined.
        returnCode = null;
        setCommonHead();

        // Nothing is read past the header even on success, so an abnormal code only ends the
        // method early.
        if (!isReturnCodeNormal())
        {
            return;
        }
    }

    @Override
    public String toString()
    {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("SM4_AQC [");
        strBuf.append("ID=").append(CMDID).append(", ");
        strBuf.append("inIMKac=").append(inIMKac).append(", ");
        strBuf.append("cardSn=").append(cardSn).append(", ");
        strBuf.append("atc=").append(atc).append(", ");
        strBuf.append("arqc=").append(arqc).append(", ");
        strBuf.append("dataLen=").append(dataLen).append(", ");
        // The payload is binary, so it is printed through toHex, while the fields above are
        // already hex text.
        strBuf.append("data=").append(toHex(data)).append(", ");
        strBuf.append("rHeader=").append(rHeader).append(", ");
        strBuf.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        strBuf.append("rcode=").append(returnCode).append(", ");
        strBuf.append("]");
        return strBuf.toString();
    }

    public boolean checkParam()
    {
        return false;
    }
}
