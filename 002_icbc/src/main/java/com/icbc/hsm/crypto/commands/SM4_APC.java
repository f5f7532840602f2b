/*
 * Builds the SM4_APC request for a hardware security module and reads a 16-character ARPC from the
 * reply. Callers fill the fields through init or the individual setters. Each setter checks the
 * value's format and returns false without storing it when the check fails. getCommandinByte joins
 * the header, command id and fields as ASCII text, and returns null until every field is set.
 * setResponse then takes the ARPC from a fixed offset, but only when the return code is normal.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * sm4应用报文计算指令
 *
 */
public class SM4_APC extends AbstractHsmCmd
{
    /**
     * Holds exactly 56 hex digits once setIncomeAck accepts a value, and stays null until then.
     */
    private String inIMKac = null;
    private String cardSn = null;
    private String atc = null;
    private String arqc = null;
    private String arc = null;
    /**
     * Filled only by setResponse after a normal return code, and cleared at the start of every
     * setResponse call.
     */
    private String arpc;

    public SM4_APC()
    {
        CMDID = "SM4_APC";
    }

    /**
     * 报文计算指令所有参数均有调用方封装完毕
     *
     * @param head
     * @param in_imk_ac_Str
     * @param cardSn
     * @param atc
     * @param arqc
     * @param arc
     */
    public void init(String head, String in_imk_ac_Str, String cardSn, String atc, String arqc, String arc)
    {
        // init ignores each setter's boolean result. A rejected value leaves that field as it was
        // (null on a fresh object), and getCommandinByte then returns null.
        setHead(head);
        setIncomeAck(in_imk_ac_Str);
        setCardSn(cardSn);
        setAtc(atc);
        setArqc(arqc);
        setArc(arc);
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

    public boolean setArc(String arc)
    {
        if (null == arc) return false;
        if (!arc.matches("\\p{XDigit}{4}"))
            return false;
        this.arc = arc;
        return true;
    }

    @Override
    public byte[] getCommandinByte()
    {
        // Clears the results of any earlier exchange, so an incomplete set of fields yields null
        // rather than an old request.
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;

        if (null != header
                && null != inIMKac
                && null != cardSn
                && null != atc
                && null != arqc
                && null != arc
                )
        {
            StringBuffer data = new StringBuffer(128);
            StringBuffer reqTailer = new StringBuffer(128);//currently add the tailer length is zero
            data.append(header)
                    .append(CMDID)
                    .append(inIMKac)
                    .append(cardSn)
                    .append(atc)
                    .append(arqc)
                    .append(arc);
            // The length is counted in chars. Every accepted field is hex or decimal digits and
            // CMDID is ASCII, so this matches the getBytes() byte count as long as the header is
            // ASCII too.
            requestData = new byte[data.length() + reqTailer.length()];
            // Requests longer than 8192 bytes are refused by returning null.
            if (requestData.length > 8192)//设置指令不能超出的最大长度
            {
                return null;
            }
            System.arraycopy(data.toString().getBytes(), 0, requestData, 0, data.length());//将header ,CMDID ,inIMKac,cardSn,atc ,arqc ,arc的byte数组存到requestData中
            System.arraycopy(reqTailer.toString().getBytes(), 0, requestData, data.length(), reqTailer.length());
        }
        return requestData;
    }

    @Override
    public void setResponse(byte[] response)
    {

        this.setResponseData(response);

        // arpc is reset before parsing, so a reply with an error code leaves no ARPC from an
        // earlier call.
        returnCode = null;
        arpc = null;

        setCommonHead();

        if (!isReturnCodeNormal())
        {
            return;
        }


        // Reads the 16 bytes from offset 68 (36 + 24 + 8) up to 84 as a string. A reply between 68
        // and 84 bytes long is padded with zero bytes by copyOfRange, and a shorter one throws.
        arpc = Strings.fromByteArray(Arrays.copyOfRange(responseData, 36 + 24 + 8, 36 + 24 + 8 + 16));
    }

    @Override
    public String toString()
    {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("SM4_APC [");
        strBuf.append("ID=").append(CMDID).append(", ");
        strBuf.append("inIMKac=").append(inIMKac).append(", ");
        strBuf.append("cardSn=").append(cardSn).append(", ");
        strBuf.append("atc=").append(atc).append(", ");
        strBuf.append("arqc=").append(arqc).append(", ");
        strBuf.append("arc=").append(arc).append(", ");
        strBuf.append("rHeader=").append(rHeader).append(", ");
        strBuf.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        strBuf.append("rcode=").append(returnCode).append(", ");
        strBuf.append("return arpc=").append(arpc);
        strBuf.append("]");
        return strBuf.toString();
    }

    /**
     * Null until a reply with a normal return code has been parsed.
     */
    public String getArpc()
    {
        return arpc;
    }

    public boolean checkParam()
    {
        return false;
    }
}
