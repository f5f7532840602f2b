/*
 * Builds the SM4_MAC request from a header, a 56-hex-digit key, a 16-digit card number, a
 * 4-hex-digit ATC, a caller-supplied 4-hex-digit length field and a raw data block, and reads an
 * 8-byte MAC from the reply. The sequence is init or the setters, getCommandinByte to produce the
 * request, setResponse with the reply, then getMac. Text fields are written as characters and the
 * data block follows them as raw bytes.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

public class SM4_MAC extends AbstractHsmCmd {
    private String inIMKsmi = null; // 内部IMK密钥
    private String cardSn = null;
    private String atc = null;
    private String dataLen = null;
    private byte[] data = null;
    private String mac;
    /**
     * 构造函数
     */
    public SM4_MAC() {
        super();
        CMDID = "SM4_MAC";
    }
    
    /**
     * Setter results are discarded; a rejected argument leaves that field unchanged, and any null
     * field makes getCommandinByte return null.
     */
    public void init(String head, String inIMKsmi, String cardSn, String atc, String dataLen, byte[] data) {
        setHead(head);
        this.setIncomeAck(inIMKsmi);
        this.setCardSn(cardSn);
        this.setAtc(atc);
        this.setDataLen(dataLen);
        this.setData(data);
    }
    
    public boolean setIncomeAck(String inIMKsmi) {
        if (inIMKsmi == null)
            return false;
        
        if (inIMKsmi.matches("\\p{XDigit}{56}"))
            this.inIMKsmi = inIMKsmi;
        else
            return false;
        
        return true;
    }
    
    public boolean setCardSn(String sn) {
        if (sn == null)
            return false;
        
        // The card number must be exactly 16 decimal digits; hex letters are rejected here, while
        // the key, ATC and length field accept them.
        if (sn.matches("\\p{Digit}{16}"))
            this.cardSn = sn;
        else
            return false;
        
        return true;
    }
    
    public boolean setAtc(String atc) {
        if (atc == null)
            return false;
        
        if (atc.matches("\\p{XDigit}{4}"))
            this.atc = atc;
        else
            return false;
        
        return true;
    }
    
    public boolean setDataLen(String dataLen) {
        if (dataLen == null)
            return false;
        
        // The length field is stored as given; nothing here computes it from or compares it with
        // the data array.
        if (dataLen.matches("\\p{XDigit}{4}"))
            this.dataLen = dataLen;
        else
            return false;
        
        return true;
    }
    
    public boolean setData(byte[] data) {
        if (data == null)
            return false;
        // Stores a copy, so later changes to the caller's array do not alter the request.
        this.data = Arrays.copyOfRange(data, 0, data.length);
        return true;
    }
    
    @Override
    public byte[] getCommandinByte() {
        requestData = null;
        
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        
        if ((header == null) || (inIMKsmi == null) || (cardSn == null) || (atc == null)
                || (dataLen == null) || (data == null))
            return requestData;
        
        StringBuffer buffer = new StringBuffer(128);
        
        // tail is never appended to, so it contributes zero bytes; the copies below still write
        // the text fields, the data and the tail in that order.
        StringBuffer tail = new StringBuffer(128);
        
        buffer.append(header).append(CMDID).append(inIMKsmi).append(cardSn).append(atc)
            .append(dataLen);
        int len = data.length;
        
        requestData = new byte[buffer.length() + len + tail.length()];
        // Requests longer than 8192 bytes are refused with null.
        if (requestData.length > 8192) {
            return null;
        }
        
        System.arraycopy(buffer.toString().getBytes(), 0, requestData, 0, buffer.length());
        System.arraycopy(data, 0, requestData, buffer.length(), len);
        System.arraycopy(tail.toString().getBytes(), 0, requestData, buffer.length() + len,
            tail.length());
        
        return requestData;
    }
    
    @Override
    public void setResponse(byte[] data) {
        setResponseData(data);
        
        returnCode = null;
        // Cleared before parsing so a failed reply leaves getMac returning null.
        mac = null;
        setCommonHead();
        if (!isReturnCodeNormal())
            return;
        
        // The MAC is the 8 bytes at offsets 68 through 75, directly after the first 68 bytes of
        // the reply.
        byte[] block = Arrays.copyOfRange(responseData, 68, 76);
        this.mac = Strings.fromByteArray(block);
    }
    
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("SM4_AQC [");
        buffer.append("ID=").append(CMDID).append(", ");
        buffer.append("inIMKac=").append(inIMKsmi).append(", ");
        buffer.append("cardSn=").append(cardSn).append(", ");
        buffer.append("atc=").append(atc).append(", ");
        buffer.append("dataLen=").append(dataLen).append(", ");
        buffer.append("data=").append(toHex(data)).append(", ");
        
        buffer.append("rHeader=").append(toHex(rHeader)).append(", ");
        buffer.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        buffer.append("rcode=").append(returnCode).append(", ");
        buffer.append("return mac=").append(mac);
        buffer.append("]");
        
        return buffer.toString();
    }
    
    public String getMac(){
        return mac;
    }
}
