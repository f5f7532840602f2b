/*
 * Builds the SM4_LTZ request from a header, a 56-hex-digit key-encryption key and a 56-hex-digit
 * working key, and splits the reply into a key ciphertext and a check value. Callers set the
 * fields through init or the setters, call getCommandinByte for the request bytes, pass the reply
 * to setResponse, then read getKey and getKCV. Both getCommandinByte and setResponse clear the
 * earlier results first, so no value from a previous exchange survives.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * SM4 密钥转换：提交密钥加密密钥和工作密钥，返回密钥密文及校验值
 */
public class SM4_LTZ extends AbstractHsmCmd{
    private String kek = null;// 已知密钥加密密钥（十六进制格式）
    private String workingKey = null; // 工作密钥密文，56位十六进制
    private String rKeyUnZMK = null; // 返回的密钥密文
    private String rKCV = null;
    
    /**
     * 构造函数
     */
    public SM4_LTZ() {
        super();
        CMDID = "SM4_LTZ";
    }
    
    /**
     * Setter results are discarded, so a rejected key leaves that field as it was (null on a new
     * object) and getCommandinByte then returns null.
     */
    public void init( String head, String kek, String workingKey) {
        setHead( CMDID);
        setKEK( kek);
        setWorkingKey( workingKey);
        return;
    }
    
    /**
     * 密钥加密密钥
     * @param kek - 十六进制格式
     * @return true表示设置成功，false表示设此失败
     */
    public boolean setKEK( String kek) {
        if( kek == null)
            return false;
        
        // Needs exactly 56 characters, all hex digits; anything else returns false and keeps the
        // stored key.
        if( kek.length() == 56 
                && kek.matches( "\\p{XDigit}*"))
            this.kek = kek;
        else
            return false;
        return true;
    }
    
    /**
     * 设置工作密钥
     * @param pkEncryptedKey - 56位十六进制
     * @return true表示设置成功，false表示设置失败
     */
    public boolean setWorkingKey( String pkEncryptedKey) {
        if( pkEncryptedKey == null)
            return false;
        
        if( pkEncryptedKey.matches( "\\p{XDigit}{56}"))
            this.workingKey = pkEncryptedKey;
        else
            return false;
        return true;
    }
    
    /**
     * 得到报文字节流
     * @return 请求报文，参数不全时为null
     */
    @Override
    public byte[] getCommandinByte() {
        requestData = null;
        
        // 初始化返回值信息
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rKeyUnZMK = null;
        rKCV = null;
        
        if( ( header == null) || ( kek == null) || ( workingKey == null))
            return requestData;
        
        String msgBuffer = header + CMDID + kek + workingKey;
        // Takes msgBuffer.length() bytes of the encoded text, which is the whole message when each
        // character encodes to one byte.
        requestData = Arrays.copyOfRange( msgBuffer.getBytes(), 0, msgBuffer.length());
        
        return requestData;
    } 
    
    @Override
    public void setResponse(byte[] tmpData) {
        setResponseData( tmpData);
        // 初始化返回值信息
        returnCode = null;
        rKeyUnZMK = null;
        rKCV = null;
        
        // 得到公共报文信息
        setCommonHead();
        if( !isReturnCodeNormal())
            return;
        
        // 设置返回报文的密钥密文
        byte[] tmpKey;
        // The key ciphertext sits between the first 68 bytes and the trailing 32-byte check value;
        // a 156-byte reply gives 156 - 68 - 32 = 56 bytes from offset 68.
        tmpKey = new byte[responseData.length - 68 - 32];
        System.arraycopy(responseData, 68, tmpKey, 0, tmpKey.length);
        this.rKeyUnZMK = Strings.fromByteArray( tmpKey);
        
        // 设置返回报文的校验值
        byte[] tmpKCV;
        tmpKCV = new byte[32];
        // The check value is the last 32 bytes of the reply.
        System.arraycopy( responseData, responseData.length - 32, tmpKCV, 0, 32);
        this.rKCV = Strings.fromByteArray( tmpKCV);
    }
    
    public String getKey() {
        return rKeyUnZMK;
    }
    
    public String getKCV() {
        return rKCV;
    }
    
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("LTZ [");
        buffer.append("head=").append( header).append( ", ");
        buffer.append("ID=").append( CMDID).append(", ");
        buffer.append("KEK=").append( kek).append(", ");
        buffer.append("workingKey=").append( workingKey).append(", ");
        
        buffer.append("rHeader=").append(toHex( rHeader)).append(", ");
        buffer.append("rBackMsg=").append(toHex( rBackMsg)).append(", ");
        buffer.append("return code=").append(returnCode).append(", ");
        buffer.append("rKeyUnZMK=").append(rKeyUnZMK).append(", ");
        buffer.append("rKCV=").append(rKCV).append("] ");
        
        return buffer.toString();
    }

}
