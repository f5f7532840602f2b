/*
 * Builds the RSA_KGL request from a key type, an eight-digit usage field, a one-digit length flag
 * and a 1048-hex-digit RSA public key, and parses the reply into an LMK-encrypted key and a key
 * exported under that public key. Inputs are set through init or the individual setters. Each
 * setter returns false on bad input and leaves its field unchanged. getCommandinByte then yields
 * the request bytes or null. setResponse takes the reply bytes and fills the values returned by
 * getWorkingKey and getExportedKey. Both methods reset request and reply state held in fields
 * inherited from AbstractHsmCmd.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * <code><table width = "80%" border = "1">
 * <tr><td>命令名称</td><td>生成并导出对称密钥</td></tr>
 * <tr><td>命令编号</td><td>RSA_KGL</td></tr>
 * <tr><td>功能描述</td><td>生成工作密钥，返回LMK加密的密钥及RSA公钥加密导出的密钥</td></tr></table></code>
 *  <b>命令格式</b>
 * <table width = "80%" border="1" cellpadding="2" cellspacing="0">
 *     <tr><td colspan="2">请求报文格式</td></tr>
 *     <tr><td>命令头</td><td>不定长</td></tr>
 *     <tr><td>命令编号</td><td>RSA_KGL</td></tr>
 *     <tr><td>密钥类型</td><td>PIK、MAK、DEK</td></tr>
 *     <tr><td>密钥属性</td><td>8N，缺省为00000000</td></tr>
 *     <tr><td>密钥长度</td><td>1N，取值1、2、3</td></tr>
 *     <tr><td>RSA公钥</td><td>1048个十六进制字符</td></tr>
 * <tr><td colspan="2">应答报文格式</td></tr>
 *     <tr><td>命令头</td><td>反回命令头</td></tr>
 *     <tr><td>命令返回码</td><td>2N</td></tr>
 *     <tr><td>LMK加密密钥</td><td>72个字节</td></tr>
 *     <tr><td>密钥长度</td><td>4H，导出密钥的字节数</td></tr>
 *     <tr><td>导出密钥</td><td>RSA公钥加密的密钥</td></tr> </table></code>
 */
public class RSA_KGL extends AbstractHsmCmd{
    
    /**
     * Stored as the caller spelled it, because the check is case-insensitive: "pik" is kept as
     * "pik".
     */
    private String keyType = null;//密钥类型
    private String keyUsage = null;//密钥属性
    private String keyLength = null;//密钥长度标识
    private String rsaPubKey = null;//RSA公钥
    
    private String rKeyUnLMK;//LMK加密密钥
    private int outLen;//输出长度
    private String out;//导出密钥
    
    public RSA_KGL() {
        CMDID = "RSA_KGL";
    }

    /**
     * The setters' boolean results are discarded here. An invalid argument leaves that field at
     * its prior value, which is null on a fresh object, so getCommandinByte will then return null.
     */
    public void init(String header, String keyType, String keyUsage, String keyLength, String rsaPubKey) {
        setHead(header);
        setkeyType(keyType);
        setkeyUsage(keyUsage);
        setLength(keyLength);
        setSM2PubKey(rsaPubKey);
    }

    /**
     * 设置密钥类型
     * @param keyType
     * @return
     */
    public boolean setkeyType(String keyType) {
        // Accepted only when it equals PIK, MAK or DEK ignoring case. A rejected value keeps
        // whatever was stored before.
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
        // Null is not an error here: it selects the default usage of eight zeros and reports
        // success.
        if (keyUsage == null) {
            this.keyUsage = "00000000";
            return true;
        }
        else if ((keyUsage.length() != 8) || (!(keyUsage.matches("\\p{Digit}{8}+")))) {
            return false;
        }
        // Only a string of exactly eight digits, such as "00000001", gets this far.
        this.keyUsage = keyUsage;
        return true;
    }

    /**
     * 设置密钥长度标识
     * @param keyLength
     * @return
     */
    public boolean setLength(String keyLength) {
        // Only a single character 1, 2 or 3 passes the pattern below, so "12", "0" or "" are
        // rejected.
        if (keyLength == null) {
            return false;
        }
        else if (!keyLength.matches("[123]")) {
            return false;
        }
        this.keyLength = keyLength;
        return true;
    }

    /**
     * 设置RSA公钥
     * @param rsaPubKey
     * @return
     */
    public boolean setSM2PubKey(String rsaPubKey) {
        // Requires exactly 1048 hex digits in either case, so 1047 or 1049 characters are
        // rejected.
        if (rsaPubKey == null) {
            return false;
        }
        else if (!(rsaPubKey.matches("\\p{XDigit}{1048}"))) {
            return false;
        }
        this.rsaPubKey = rsaPubKey;
        return true;
    }

    @Override
    public byte[] getCommandinByte() {
        // Clears earlier request and reply state first, so a failed build never leaves a stale
        // message or return code behind.
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;

        // Any missing field yields null rather than a partial message.
        if (header == null || keyType == null || keyUsage == null|| keyLength== null || rsaPubKey ==null) {
            return null;
        }

        // The fields are joined with no separators, so their fixed widths (8 usage digits, 1
        // length digit, 1048 key characters) are what let the receiver split them.
        String strMsg = header + CMDID + keyType + keyUsage+ keyLength + rsaPubKey;

        requestData = strMsg.getBytes();
        // An encoded message longer than 8192 bytes is dropped and null is returned.
        if (requestData.length > 8192) {
            requestData = null;
        }
        return requestData;

    }

    @Override
    public void setResponse(byte[] responseMsg) {
        setResponseData(responseMsg);

        // Outputs are cleared before parsing, so with an abnormal return code the getters give
        // null and outLen stays 0.
        returnCode = null;
        rKeyUnLMK = null;
        outLen = 0;
        out = null;
        setCommonHead();

        if (!(isReturnCodeNormal())) {
            return;
        }

        // 应答数据从命令头和返回码之后开始
        int offset = 68;
        // The LMK-encrypted key occupies the 72 bytes at offsets 68 to 139.
        byte[] tmp = new byte[72];
        System.arraycopy(responseData, offset, tmp, 0, tmp.length);
        rKeyUnLMK = Strings.fromByteArray(tmp);
        
        offset += tmp.length;
        tmp = new byte[4];
        System.arraycopy(responseData, offset, tmp, 0, tmp.length);
        // The next four characters are a hex byte count: "0100" gives 256, so the exported key is
        // read from offset 144 to 399.
        outLen = Integer.parseInt(Strings.fromByteArray(tmp), 16);
        
        offset += tmp.length;
        tmp = new byte[outLen];
        // A reply shorter than the declared length makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(responseData, offset, tmp, 0, tmp.length);
        // The exported bytes are kept through toHex, while the LMK key is kept as text.
        out = toHex(tmp);
        
    }

    /**
     * 获得LMK加密的密钥
     * 
     * @return
     */
    public String getWorkingKey() {
        return rKeyUnLMK;
    }
    
    /**
     * 获得公钥加密导出的密钥
     * 
     * @return
     */
    public String getExportedKey() {
        return out;
    }
    
    @Override
    public String toString() {
        // Lists both the inputs and the parsed outputs, with the reply header and message passed
        // through toHex.
        StringBuffer sb = new StringBuffer();
        sb.append("KGL [");
        sb.append("head=").append(header).append(", ");
        sb.append("ID=").append(CMDID).append(", ");
        sb.append("keyType=").append(keyType).append(", ");
        sb.append("keyUsage=").append(keyUsage).append(", ");
        sb.append("keyLength=").append(keyLength).append(", ");
        sb.append("rsaPubKey=").append(rsaPubKey).append(", ");
        sb.append("rHeader=").append(toHex(rHeader)).append(", ");
        sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        sb.append("return code=").append(returnCode).append(", ");
        sb.append("rKeyUnLMK=").append(rKeyUnLMK).append(", ");
        sb.append("outLen=").append(outLen).append(", ");
        sb.append("out=").append(out).append("] ");
        return sb.toString();
    }
}
