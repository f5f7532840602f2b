/*
 * Builds the SM4_CPE request from a 56-hex pik, a PIN block format, a 4 to 12 digit PIN and a 12
 * to 19 digit account number, and keeps a 16-byte result from the reply. getCommandinByte writes
 * the header, command id, pik, format and PIN, then the account-number field framed by semicolons.
 * The account number itself is written only for the ISO 0 format. On a normal return code
 * setResponse copies bytes 68 to 83, and getEncryptedPin hands back a copy of them.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

public class SM4_CPE extends AbstractHsmCmd
{
    private String pik = null;
    private String pinFormat;

    private String pin;
    /**
     * 0x3B is the ASCII semicolon. It ends the PIN and closes the account-number field.
     */
    private final static char SEPARATOR = 0x3B;
    private String pan;
    private byte[] rPIN = null;

    public SM4_CPE()
    {
        CMDID = "SM4_CPE";
    }

    public void init(String head, String pik, String pinformat, String pin, String pan)
    {
        setHead(head);
        setPik(pik);
        setPinFormat(pinformat);
        setPin(pin);
        setPan(pan);
    }

    public boolean setPik(String pik)
    {
        if (null == pik) return false;
        if (pik.length() != 56
                || !pik.matches("\\p{XDigit}*")
                ) return false;
        this.pik = pik;
        return true;
    }

    public boolean setPinFormat(String pinFormat)
    {
        if (null == pinFormat) return false;
        // Only the ISO 0 and format-4 constants are accepted, compared without regard to case. Any
        // other value leaves the field unset.
        if (pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0
                && pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0
                ) return false;
        this.pinFormat = pinFormat;
        return true;
    }

    public boolean setPin(String pin)
    {
        if (null == pin) return false;
        // The whole string must be 4 to 12 decimal digits. For example, 123456 passes, while 123
        // and 12AB fail.
        if (!pin.matches("\\p{Digit}{4,12}+")
                ) return false;
        this.pin = pin;
        return true;
    }

    public boolean setPan(String pan)
    {
        if (null == pan) return false;
        // Must be 12 to 19 digits, so a 16-digit card number passes.
        if (!pan.matches("\\p{Digit}{12,19}+")
                ) return false;
        this.pan = pan;
        return true;
    }

    @Override
    public byte[] getCommandinByte()
    {
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rPIN = null;

        if (null != header
                && null != pik
                && null != pinFormat
                && null != pin
                && null != pan
                )
        {
            StringBuffer data = new StringBuffer(128);
            data.append(header)
                    .append(CMDID)
                    .append(pik)
                    .append(pinFormat)
                    .append(pin)
                    .append(SEPARATOR);
            // PAN is only sent for ISO format 0 PIN blocks
            if (HsmCmdConstant.PIN_FORMAT_ISO_0.compareToIgnoreCase(pinFormat) == 0)
            {
                data.append(pan);
            }
            // The closing separator is always written, so a format-4 request ends with the PIN
            // followed by two semicolons and an empty account field.
            data.append(SEPARATOR);
            // Every field is digits, hex or a semicolon, so with an ASCII header getBytes gives
            // one byte per character.
            requestData = data.toString().getBytes();
        }
        return requestData;
    }

    @Override
    public void setResponse(byte[] response)
    {

        this.setResponseData(response);
        returnCode = null;
        rPIN = null;

        setCommonHead();

        if (!isReturnCodeNormal())
        {
            return;
        }

        // The 16 bytes at offsets 68 to 83 are kept as raw bytes. A reply shorter than 84 bytes is
        // zero-padded by copyOfRange.
        rPIN = Arrays.copyOfRange(responseData, 68, 84);
    }

    public byte[] getEncryptedPin()
    {
        // Returns a copy so callers cannot change the stored result. It throws
        // NullPointerException if no normal reply has been parsed.
        return Arrays.copyOf(rPIN, rPIN.length);
    }

    @Override
    public String toString()
    {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("SM4_CPE [");
        strBuf.append("ID=").append(CMDID).append(", ");
        strBuf.append("pik=").append(pik).append(", ");
        strBuf.append("pinblockFormat=").append(pinFormat).append(", ");
        // The PIN and account number are masked in the text form, while the other fields print as
        // they are.
        strBuf.append("pin=").append(null == pin ? null : "****").append(", ");
        strBuf.append("pan=").append(null == pan ? null : "****").append(", ");
        strBuf.append("rHeader=").append(rHeader).append(", ");
        strBuf.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        strBuf.append("rcode=").append(returnCode).append(", ");
        strBuf.append("rpin=").append(toHex(rPIN));
        strBuf.append("]");
        return strBuf.toString();
    }

    public boolean checkParam()
    {
        return false;
    }
}
