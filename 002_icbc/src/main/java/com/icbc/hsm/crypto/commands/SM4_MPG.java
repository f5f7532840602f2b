/*
 * Builds the SM4_MPG request, which sends a 56-hex-digit key, a MAC mode, a block position (only,
 * first, middle or final), a 32-hex-digit IV, a 4-hex-digit length and the data block, and reads
 * 32 characters back. getMAC returns that value for only and final blocks and getOV for first and
 * middle; each returns null otherwise. Calls go init or setters, getCommandinByte, setResponse,
 * then a getter, which needs macBlock set. Both getCommandinByte and setResponse clear the earlier
 * result first.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class SM4_MPG extends AbstractHsmCmd{
    private String makpik = null; // 十六进制格式
    private String mode = null; // MAC运算模式
    private String macBlock = null; // 计算类型:only/first/middle/final
    private String iv = null; // 初始化向量，为空时使用默认向量
    private String dataLength = null; // 数据长度
    private byte[] data = null; // 数据
    private String rMACorIV = null; // 返回的MAC或IV
    
    /**
     * 构造函数
     */
    public SM4_MPG() {
        super();
        CMDID = "SM4_MPG";
    }
    
    public void init(String head, String makpik, String mode, String macBlock, String iv,
            byte[] data) {
        setHead(head);
        // Setter results are discarded; a rejected argument leaves that field unchanged and a null
        // field makes getCommandinByte return null. A null iv becomes the default IV.
        this.setMak(makpik);
        this.setMode(mode);
        this.setMACblock(macBlock);
        this.setIV(iv);
        this.setData(data);
    }
    
    public boolean setMak(String makpik) {
        if (makpik == null)
            return false;
        
        // Exactly 56 characters, all hex digits.
        if ((makpik.length() == 56) && makpik.matches("\\p{XDigit}*"))
            this.makpik = makpik;
        else
            return false;
        return true;
    }
    
    public boolean setMode(String mode) {
        if (mode == null)
            return false;
        
        // Compared case-insensitively, stored with the caller's casing.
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
            // A null IV is accepted and replaced with the default, so this branch always succeeds.
            this.iv = HsmCmdConstant.DEFAULTSM4IV;
            return true;
        }
        // Needs exactly 32 hex digits; anything else keeps the earlier iv.
        if (iv.matches("\\p{XDigit}{32}"))
            this.iv = iv;
        else
            return false;
        return true;
    }
    
    public boolean setData(byte[] data) {
        if (data == null)
            return false;
        
        // Data is capped at 8059 bytes; the 8192-byte check on the whole request also applies.
        if (data.length > 8059)
            return false;
        
        // Four uppercase hex digits, e.g. 300 bytes gives "012C"; the cap keeps the length within
        // four digits.
        dataLength = String.format("%1$04X", data.length);
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
        return true;
    }
    
    @Override
    public byte[] getCommandinByte() {
        requestData = null;
        
        // 初始化返回值信息
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rMACorIV = null;
        
        if ((header == null) || (makpik == null) || (mode == null) || (macBlock == null)
                || (iv == null) || (dataLength == null) || (data == null))
            return requestData;
        
        String msgBuffer;
        
        msgBuffer = header + CMDID + makpik + mode + macBlock + iv
                + dataLength;
        requestData = new byte[msgBuffer.length() + data.length];
        // Requests over 8192 bytes return null.
        if (requestData.length > 8192)
            return null;
        
        System.arraycopy(msgBuffer.getBytes(), 0, requestData, 0, msgBuffer.length());
        System.arraycopy(data, 0, requestData, msgBuffer.length(), data.length);
        
        return requestData;
    }
    
    @Override
    public void setResponse(byte[] tmpData) {
        setResponseData(tmpData);
        
        // 初始化返回值信息
        returnCode = null;
        rMACorIV = null;
        
        // 得到公共报文信息
        setCommonHead();
        if (!isReturnCodeNormal())
            return;
        
        // 设置返回报文的MAC或IV
        byte[] tmpIV;
        tmpIV = new byte[32];
        // The value is the 32 bytes at offset 68, whatever the block position.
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
        // Returns the stored value only for first and middle blocks, the opposite of getMAC.
        if ((macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FIRST) == 0)
                || (macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_MIDDLE) == 0))
            return rMACorIV;
        else
            return null;
    }
    
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("MPG [");
        buffer.append("head=").append(this.header).append(", ");
        buffer.append("ID=").append(this.CMDID).append(", ");
        buffer.append("makpik=").append(this.makpik).append(", ");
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
