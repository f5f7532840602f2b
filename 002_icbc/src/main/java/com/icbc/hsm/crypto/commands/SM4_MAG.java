/*
 * Builds the SM4_MAG request, which sends a 56-hex-digit key, a MAC mode, a block position (only,
 * first, middle or final), a 32-hex-digit IV, a 4-hex-digit length and the data block, and reads a
 * 32-character value from the reply. For only and final blocks that value comes out of getMAC; for
 * first and middle it comes out of getOV, and the other getter returns null. Calls go init or
 * setters, getCommandinByte, setResponse, then a getter, which needs macBlock set.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class SM4_MAG extends AbstractHsmCmd{
    private String mak = null; // 十六进制格式
    private String mode = null; // MAC运算模式
    private String macBlock = null; // 计算类型:only/first/middle/final
    private String iv = null; // 初始化向量，为空时使用默认向量
    private String dataLength = null; // 数据长度
    private byte[] data = null; // 数据
    
    private String rMACorIV = null; // 返回的MAC或IV
    
    /**
     * 构造函数
     */
    public SM4_MAG() {
        super();
        CMDID = "SM4_MAG";
    }
    
    public void init(String head, String mak, String mode, String macBlock, String iv,
            byte[] data) {
        setHead(head);
        // Setter results are discarded; a rejected argument leaves that field unchanged and a null
        // field makes getCommandinByte return null. A null iv is the exception, since setIV swaps
        // in the default IV.
        this.setDek(mak);
        this.setMode(mode);
        this.setMACblock(macBlock);
        this.setIV(iv);
        this.setData(data);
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
        
        // Compared case-insensitively with the two constants, but stored with the caller's casing,
        // which is what the request carries.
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
            // A null IV is accepted and replaced with the default, so iv stays null only if setIV
            // was never called or rejected its argument.
            this.iv = HsmCmdConstant.DEFAULTSM4IV;
            return true;
        }
        if (iv.matches("\\p{XDigit}{32}")) {
            this.iv = iv;
        } else {
            return false;
        }
        return true;
    }
    
    public boolean setData(byte[] data) {
        if (data == null)
            return false;
        
        // Data is capped at 8059 bytes; getCommandinByte also refuses a whole request over 8192
        // bytes.
        if (data.length > 8059)
            return false;
        
        // The length is written as four uppercase hex digits, e.g. 300 bytes gives "012C"; the
        // 8059 cap keeps it within four digits.
        dataLength = String.format("%1$04X", data.length);
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
        return true;
    }
    
    @Override
    public byte[] getCommandinByte() {
        requestData = null;
        
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rMACorIV = null;
        
        if ((header == null) || (mak == null) || (mode == null) || (macBlock == null)
                || (iv == null) || (dataLength == null) || (data == null))
            return requestData;
        
        String msgBuffer;
        
        msgBuffer = header + CMDID + mak + mode + macBlock + iv
                + dataLength;
        requestData = new byte[msgBuffer.length() + data.length];
        // Requests over 8192 bytes return null instead of being sent.
        if (requestData.length > 8192)
            return null;
        
        System.arraycopy(msgBuffer.getBytes(), 0, requestData, 0, msgBuffer.length());
        System.arraycopy(data, 0, requestData, msgBuffer.length(), data.length);
        return requestData;
    }
    
    @Override
    public void setResponse(byte[] returnMsg) {
        setResponseData(returnMsg);
        
        returnCode = null;
        rMACorIV = null;
        setCommonHead();
        if (!isReturnCodeNormal())
            return;
        
        byte[] tmpIV = new byte[32];
        // The value is the 32 bytes at offset 68, read the same way for every block position.
        System.arraycopy(responseData, 68, tmpIV, 0, 32);
        rMACorIV = Strings.fromByteArray(tmpIV);
    }
    
    public String getMAC() {
        // Throws NullPointerException if macBlock was never set; returns null for first and middle
        // blocks.
        if ((macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_ONLY) == 0)
                || (macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FINAL) == 0))
            return rMACorIV;
        else
            return null;
    }
    
    public String getOV() {
        // The reverse of getMAC: only first and middle blocks return the stored value.
        if ((macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FIRST) == 0)
                || (macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_MIDDLE) == 0))
            return rMACorIV;
        else
            return null;
    }
    
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("MAG [");
        buffer.append("head=").append(this.header).append(", ");
        buffer.append("ID=").append(this.CMDID).append(", ");
        buffer.append("mak=").append(this.mak).append(", ");
        buffer.append("mode=").append(this.mode).append(", ");
        buffer.append("MACblock=").append(this.macBlock).append(", ");
        buffer.append("iv=").append(this.iv).append(", ");
        buffer.append("dataLength=").append(this.dataLength).append(", ");
        buffer.append("data=").append(this.toHex(this.data)).append(", ");
        
        buffer.append("rHeader=").append(toHex(rHeader)).append(", ");
        buffer.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        buffer.append("return code=").append(this.returnCode).append(", ");
        buffer.append("rMACorIV=").append(this.rMACorIV).append("] ");
        
        return buffer.toString();
    }
}
