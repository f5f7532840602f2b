/*
 * Builds the RSA_RTL request, which pairs caller data with a 1560-hex-digit RSA private key, a key
 * type and an eight-digit usage field, and reads a 72-byte LMK-encrypted key from the reply. The
 * textual fields and a four-digit hex length form an ASCII prefix, and the data bytes follow
 * unchanged. Callers fill the inputs via init or the setters, then call getCommandinByte, which
 * returns the message or null. setResponse parses the reply that getWorkingKey reads.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * 数据的 RSA 私钥转换命令<br/>
 * <b>命令名称</b>  数据的 RSA 私钥转换命令<br/>
 * <b>命令编号</b>  RSA_RTL<br/>
 * <b>功能描述</b>  数据的 RSA 私钥转换命令，返回LMK加密的密钥<br/>
 * <b>命令格式</b><br/>
 * 请求报文格式<br/>
 * <code><table width = "80%" border="1" cellpadding="2" cellspacing="0">
 * <tr><td>命令头</td><td>不定长</td></tr>
 * <tr><td>命令编号</td><td>RSA_RTL</td></tr>
 * <tr><td>密钥类型</td><td>PIK、MAK、DEK</td></tr>
 * <tr><td>密钥属性</td><td>8N，缺省为00000000</td></tr>
 * <tr><td>RSA私钥</td><td>1560个十六进制字符</td></tr>
 * <tr><td>数据长度</td><td>4H</td></tr>
 * <tr><td>数据</td><td>不定长</td></tr></table></code></br>
 * <code>应答报文格式<table width = "80%" border =
 * "1">
 * <tr><td>命令头</td><td>反回命令头</td></tr>
 * <tr><td>命令返回码</td><td>2N，"00"：正确</td></tr>
 * <tr><td>LMK加密密钥</td><td>72个字节</td></tr></table></code></br>
 */
public class RSA_RTL extends AbstractHsmCmd{

    private String keyType = null;// 密钥类型
    private String keyUsage = null;// 密钥属性
    private String rsaPrvKey = null;// RSA私钥
    
    /**
     * Updated together with data in setData, so the two always describe the same payload.
     */
    private String dataLen;//数据长度
    private byte[] data;//数据
    
    private String rKeyUnLMK;//LMK加密密钥

    public RSA_RTL() {
        CMDID = "RSA_RTL";
    }

    /**
     * The boolean results are thrown away. A bad argument keeps that field's old value, null on a
     * new object, so the request cannot be built.
     */
    public void init(String header, String keyType, String keyUsage, String rsaPrvKey, byte[] data) {
        setHead(header);
        setkeyType(keyType);
        setkeyUsage(keyUsage);
        setRSAPrvKey(rsaPrvKey);
        setData(data);
    }

    /**
     * 设置密钥类型
     * @param keyType
     * @return
     */
    public boolean setkeyType(String keyType) {
        // Only PIK, MAK or DEK pass, compared case-insensitively. The original spelling is what
        // gets sent.
        if (keyType == null) {
            return false;
        }
        else if ((keyType.compareToIgnoreCase(HsmCmdConstant.PIK) !=0) 
        && (keyType.compareToIgnoreCase(HsmCmdConstant.MAK) !=0) 
        && (keyType.compareToIgnoreCase(HsmCmdConstant.DEK) !=0)) {
            return false;
        }
        this.keyType = keyType;
        return true;
    }

    /**
     * 设置密钥属性
     * @param keyUsage
     * @return
     */
    public boolean setkeyUsage(String keyUsage) {
        // Null falls back to the all-zero default and is reported as accepted.
        if (keyUsage == null) {
            this.keyUsage = "00000000";
            return true;
        }
        else if ((keyUsage.length() != 8) || (!(keyUsage.matches("\\p{Digit}{8}+")))) {
            return false;
        }
        // Only an eight-digit string gets here.
        this.keyUsage = keyUsage;
        return true;
    }

    /**
     * 设置RSA私钥
     * @param rsaPrvKey
     * @return
     */
    public boolean setRSAPrvKey(String rsaPrvKey) {
        // Exactly 1560 hex characters are required.
        if (rsaPrvKey == null) {
            return false;
        }
        else if (!(rsaPrvKey.matches("\\p{XDigit}{1560}"))) {
            return false;
        }
        this.rsaPrvKey = rsaPrvKey;
        return true;
    }
    /**
     * 设置数据
     * @param data
     * @return
     */
    public boolean setData(byte[] data) {
        // Null is refused. An empty array passes, giving length "0000" and no payload bytes.
        if (data == null) {
            return false;
        }
        // Four uppercase hex digits: a 255-byte payload gives "00FF".
        dataLen = String.format("%1$04X", data.length);
        // A private copy, so the caller can reuse its array without changing what is sent.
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
        rKeyUnLMK = null;

        // Each of the five parts must be present.
        if (header == null || keyType == null || keyUsage == null || rsaPrvKey ==null || data == null) {
            return null;
        }

        // The prefix ends with the hex length, so the receiver knows how many raw bytes follow.
        String strMsg = header + CMDID + keyType + keyUsage + rsaPrvKey + dataLen;
        requestData = new byte[strMsg.length() +data.length];
        
        // The size limit is tested on the combined length. Anything over 8192 bytes returns null.
        if (requestData.length > 8192) {
            requestData = null;
            return null;
        }
        System.arraycopy(strMsg.getBytes(), 0, requestData, 0, strMsg.length());
        // Raw payload bytes are placed directly after the prefix.
        System.arraycopy(data, 0, requestData, strMsg.length(), data.length);

        return requestData;

    }

    @Override
    public void setResponse(byte[] responseMsg) {
        setResponseData(responseMsg);

        returnCode = null;
        rKeyUnLMK = null;

        // An abnormal return code stops parsing and leaves the working key null.
        setCommonHead();

        if (!(isReturnCodeNormal())) {
            return;
        }

        // 应答数据从命令头和返回码之后开始
        int offset = 68;
        // The key field spans offsets 68 to 139 of the reply.
        byte[] tmp = new byte[72];
        System.arraycopy(responseData, offset, tmp, 0, tmp.length);
        rKeyUnLMK = Strings.fromByteArray(tmp);
        
    }

    /**
     * 获得LMK加密的密钥
     * 
     * @return
     */
    public String getWorkingKey() {
        return rKeyUnLMK;
    }
    
    @Override
    public String toString() {
        // Renders the inputs, the hex form of the data and the parsed reply fields.
        StringBuffer sb = new StringBuffer();
        sb.append("STL [");
        sb.append("head=").append(header).append(", ");
        sb.append("ID=").append(CMDID).append(", ");
        sb.append("keyType=").append(keyType).append(", ");
        sb.append("keyUsage=").append(keyUsage).append(", ");
        sb.append("rsaPrvKey=").append(rsaPrvKey).append(", ");
        sb.append("dataLen=").append(dataLen).append(", ");
        sb.append("data=").append(toHex(data)).append(", ");
        sb.append("rHeader=").append(toHex(rHeader)).append(", ");
        sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        sb.append("return code=").append(returnCode).append(", ");
        sb.append("rKeyUnLMK=").append(rKeyUnLMK).append("] ");
        return sb.toString();
    }

}
