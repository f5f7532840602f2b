/*
 * Builds the SM4_MAV request, which sends a 56-hex-digit key, a mode, a block position, a
 * 32-hex-digit IV, a 4-hex-digit length and the data block, then a one-character MAC length code
 * and the MAC to check. After setResponse, a first or middle block yields a 32-character value
 * through getOV; for only and final blocks nothing past the common reply header is read, so the
 * result is what that header parsing records, such as returnCode. Calls go init or setters,
 * getCommandinByte, setResponse, then getOV.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class SM4_MAV extends AbstractHsmCmd{
    private String mak = null; // 十六进制格式
    private String mode = null; // MAC运算模式
    private String macBlock = null; // 计算类型:only/first/middle/final
    private String iv = null; // 初始化向量，为空时使用默认向量
    private String dataLength = null; // 数据长度
    private byte[] data = null; // 数据
    private String macLength = null;
    private String mac = null;
    
    private String rIV = null; // 返回的IV
    
    /**
     * 构造函数
     */
    public SM4_MAV() {
        super();
        CMDID = "SM4_MAV";
    }
    
    public void init(String head, String mak, String mode, String macBlock, String iv,
            byte[] data, String mac) {
        // Setter results are discarded; a rejected argument leaves that field unchanged and a null
        // field makes getCommandinByte return null. A null iv becomes the default IV instead of
        // failing.
        setHead(head);
        this.setDek(mak);
        this.setMode(mode);
        this.setMACblock(macBlock);
        this.setIV(iv);
        this.setData(data);
        this.setMAC(mac);
    }
    
    public boolean setDek(String dek) {
        if (dek == null)
            return false;
        
        if ((dek.length() == 56) && dek.matches("\\p{XDigit}*"))
            this.mak = dek;
        else
            return false;
        return true;
    }
    
    public boolean setMode(String mode) {
        if (mode == null)
            return false;
        
        // Matched case-insensitively, stored with the caller's casing.
        if ((mode.compareToIgnoreCase(HsmCmdConstant.MAC_ANSIX) == 0)
                || (mode.compareToIgnoreCase(HsmCmdConstant.MAC_EMV) == 0))
            this.mode = mode;
        else
            return false;
        return true;
    }
    
    public boolean setMACblock(String macblock) {
        if (macblock == null)
            return false;
        
        if ((macblock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_ONLY) == 0)
                || (macblock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FIRST) == 0)
                || (macblock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_MIDDLE) == 0)
                || (macblock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FINAL) == 0))
            this.macBlock = macblock;
        else
            return false;
        return true;
    }
    
    public boolean setIV(String iv) {
        if (iv == null) {
            // A null IV means the default one, so only a rejected or never-set IV blocks the
            // request.
            this.iv = HsmCmdConstant.DEFAULTSM4IV;
            return true;
        }
        // Needs exactly 32 hex digits.
        if ((iv.length() == 32) && iv.matches("\\p{XDigit}*"))
            this.iv = iv;
        else
            return false;
        return true;
    }
    
    public boolean setData(byte[] data) {
        if (data == null)
            return false;
        
        // Data is capped at 8050 bytes; the 8192-byte check on the whole request still applies.
        if (data.length > 8050)
            return false;
        
        // Four uppercase hex digits, e.g. 8050 bytes gives "1F72".
        dataLength = String.format("%1$04X", data.length);
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
        return true;
    }
    
    public boolean setMAC(String macValue) {
        if (macValue == null)
            return false;
        
        // The MAC's character count picks the length code: 8 characters give "4", 12 give "6", 16
        // give "8", 32 give "0". Any other length returns false and leaves mac and macLength
        // unchanged; the characters themselves are not checked.
        if (macValue.length() == 8)
            this.macLength = "4";
        else if (macValue.length() == 12)
            this.macLength = "6";
        else if (macValue.length() == 16)
            this.macLength = "8";
        else if (macValue.length() == 32)
            this.macLength = "0";
        else
            return false;
        
        this.mac = macValue;
        return true;
    }
    
    @Override
    public byte[] getCommandinByte() {
        requestData = null;
        
        // 初始化返回值信息
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rIV = null;
        
        if ((header == null) || (mak == null) || (mode == null) || (macBlock == null)
                || (iv == null) || (dataLength == null) || (data == null) || (macLength == null)
                || (mac == null))
            return requestData;
        
        String msgBuffer1;
        String msgBuffer2;
        
        msgBuffer1 = header + CMDID + mak + mode + macBlock + iv
                + dataLength;
        // The length code and MAC go after the raw data, so the data block sits between two text
        // parts.
        msgBuffer2 = macLength + mac;
        requestData = new byte[msgBuffer1.length() + data.length + msgBuffer2.length()];
        // Requests over 8192 bytes return null.
        if (requestData.length > 8192)
            return null;
        
        System.arraycopy(msgBuffer1.getBytes(), 0, requestData, 0, msgBuffer1.length());
        System.arraycopy(data, 0, requestData, msgBuffer1.length(), data.length);
        System.arraycopy(msgBuffer2.getBytes(), 0, requestData, msgBuffer1.length() + data.length,
            msgBuffer2.length());
        
        return requestData;
    }
    
    @Override
    public void setResponse(byte[] tmpData) {
        setResponseData(tmpData);
        
        returnCode = null;
        rIV = null;
        setCommonHead();
        if (!isReturnCodeNormal())
            return;
        
        // Only first and middle replies are read for the 32 bytes at offset 68; for only and final
        // blocks rIV stays null.
        if ((macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FIRST) == 0)
                || (macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_MIDDLE) == 0)) {
            byte[] tmpIV = new byte[32];
            System.arraycopy(responseData, 68, tmpIV, 0, 32);
            rIV = Strings.fromByteArray(tmpIV);
        }
    }
    
    public String getOV() {
        // Throws NullPointerException if macBlock was never set; returns null for only and final
        // blocks.
        if ((macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FIRST) == 0)
                || (macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_MIDDLE) == 0))
            return rIV;
        else
            return null;
    }
    
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("MAV [");
        buffer.append("head=").append(this.header).append(", ");
        buffer.append("ID=").append(this.CMDID).append(", ");
        buffer.append("mak=").append(this.mak).append(", ");
        buffer.append("mode=").append(this.mode).append(", ");
        buffer.append("MACblock=").append(this.macBlock).append(", ");
        buffer.append("iv=").append(this.iv).append(", ");
        buffer.append("dataLength=").append(this.dataLength).append(", ");
        buffer.append("data=").append(this.toHex(this.data)).append(", ");
        buffer.append("macLength=").append(this.macLength).append(", ");
        buffer.append("mac=").append(this.mac).append(", ");
        
        buffer.append("rHeader=").append(toHex(rHeader)).append(", ");
        buffer.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        buffer.append("return code=").append(this.returnCode).append(", ");
        buffer.append("rIV=").append(this.rIV).append("] ");
        
        return buffer.toString();
    }
}
