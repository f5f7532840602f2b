/*
 * Builds the RSA_KTB request from a mode digit and the modulus, public exponent and private
 * exponent in hex, and reads a 1560-byte RSA private key from the reply. Each numeric setter
 * parses its hex input as a BigInteger and re-renders it as 512 uppercase hex characters.
 * setModulus also derives the four-digit bit-length field. getCommandinByte needs all of these
 * plus the header. setResponse fills the value returned by getRSAprivateKey.
 */
package com.icbc.hsm.crypto.commands;

import java.math.BigInteger;

/**
 * <b>命令名称</b>  RSA密钥转储<br/>
 * <b>命令编号</b>  RSA_KTB<br/>
 * <b>功能描述</b>  由模数、公钥指数和私钥指数得到RSA私钥<br/>
 * <b>命令格式</b><br/>
 * 请求报文格式<br/>
 * <code><table width = "80%" border="1" cellpadding="2" cellspacing="0">
 * <tr><td>命令头</td><td>不定长</td></tr>
 * <tr><td>命令编号</td><td>RSA_KTB</td></tr>
 * <tr><td>模式</td><td>1N，取值0、1、2</td></tr>
 * <tr><td>长度</td><td>4N，模数的位数</td></tr>
 * <tr><td>模数</td><td>512个十六进制字符</td></tr>
 * <tr><td>公钥指数</td><td>512个十六进制字符</td></tr>
 * <tr><td>私钥指数</td><td>512个十六进制字符</td></tr></table></code></br>
 * <code>应答报文格式<table width = "80%" border = "1">
 * <tr><td>命令头</td><td>反回命令头</td></tr>
 * <tr><td>命令返回码</td><td>2N，"00"：正确</td></tr>
 * <tr><td>RSA私钥</td><td>1560个字节</td></tr></table></code></br>
 */

public class RSA_KTB extends AbstractHsmCmd {

    private String mode = null; // 模式
    /**
     * Derived only inside setModulus, never set by the caller.
     */
    private String modulusLength = null; // 模数长度
    
    private String modulus = null; // 模数
    private String publicExponent = null; // 公钥指数
    private String privateExponent = null; // 私钥指数
    
    private String rRSAprivateKey = null; // RSA私钥

    public RSA_KTB() {
        CMDID = "RSA_KTB";
    }

    /**
     * Setter results are not checked. A bad argument surfaces later as a null request.
     */
    public void init(String header, String mode, String modulus, String publicExponent, String privateExponent) {
        setHead(header);
        setMode(mode);
        setModulus(modulus);
        setPublicExponent(publicExponent);
        setPrivateExponent(privateExponent);
    }
    
    /**
     * 设置模式
     * @param mode
     * @return
     */
    public boolean setMode(String mode) {
        if (mode == null) {
            return false;
        }
        // Must be a single 0, 1 or 2.
        if (!mode.matches("[012]")) {
            return false;
        }
        this.mode = mode;
        return true;
    }

    /**
     * 设置模数
     * @param modulus
     * @return
     */
    public boolean setModulus(String modulus) {
        if (modulus == null) {
            return false;
        }
        // 0-9,a-f
        if (!modulus.matches("\\p{XDigit}+")) {
            return false;
        }
        // The pattern requires at least one digit, so new BigInteger can parse the value.
        BigInteger modulusBinary = new BigInteger(modulus, 16);
        // "8000" parses to 32768, whose bit length is 16, so the field becomes "0016".
        modulusLength = String.format("%1$04d", modulusBinary.bitLength()); 
        // Zero-padded uppercase hex, 512 characters wide for any modulus up to 512 digits.
        this.modulus = String.format("%1$0512X", modulusBinary);         
        return true;
    }

    /**
     * 设置公钥指数
     * @param publicExponent
     * @return
     */
    public boolean setPublicExponent(String publicExponent) {
        if (publicExponent == null) {
            return false;
        }
        // 0-9,a-f
        if (!publicExponent.matches("\\p{XDigit}+")) {
            return false;
        }
        BigInteger publicExponentBinary = new BigInteger(publicExponent, 16);         
        // "3" becomes 511 zeros followed by "3". Lowercase input comes out uppercase.
        this.publicExponent = String.format("%1$0512X", publicExponentBinary);        
        return true;
    }
    
    /**
     * 设置私钥指数
     * @param privateExponent
     * @return
     */
    public boolean setPrivateExponent(String privateExponent) {
        if (privateExponent == null) {
            return false;
        }
        // 0-9,a-f
        if (!privateExponent.matches("\\p{XDigit}+")) {
            return false;
        }
        BigInteger privateExponentBinary = new BigInteger(privateExponent, 16);         
        // The format width is a minimum, so a value with more than 512 significant hex digits is
        // kept at full length rather than cut.
        this.privateExponent = String.format("%1$0512X", privateExponentBinary);        
        return true;
    }

    @Override
    public byte[] getCommandinByte() {
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        // Drops the previous private key so the output always reflects the latest exchange.
        rRSAprivateKey = null;

        // All six parts are required. An unset modulus also leaves modulusLength null.
        if (header == null || mode == null || modulusLength == null 
                || modulus == null || publicExponent == null || privateExponent == null) {
            return null;
        }

        // After the header and ID, the fields take 1 + 4 + 3 × 512 = 1541 characters when each
        // value fits in 512 hex digits.
        String strMsg = header + CMDID + mode + modulusLength + modulus 
        + publicExponent + privateExponent;

        requestData = strMsg.getBytes();

        return requestData;
    }

    @Override
    public void setResponse(byte[] responseMsg) {

        // Fixed width of the key field: it spans offsets 68 to 1627 of the reply.
        int rRSAprivateKeyLen =1560;

        setResponseData(responseMsg);
        returnCode = null;
        rRSAprivateKey = null;

        setCommonHead();

        // On an abnormal return code the private key remains null.
        if (!(isReturnCodeNormal())) {
            return;
        }

        // 应答数据从命令头和返回码之后开始
        int offset = 68;

        byte[] tmp = new byte[rRSAprivateKeyLen];
        System.arraycopy(responseData, offset, tmp, 0, tmp.length);
        // Decoded with the platform default charset.
        rRSAprivateKey = new String(tmp);
    }

    /**
     * 获得RSA私钥
     */
    public String getRSAprivateKey() {
        return rRSAprivateKey;
    }
    
    @Override
    public String toString() {
        // Includes the private exponent and the returned private key as plain text.
        StringBuffer sb = new StringBuffer();
        sb.append("KTB [");
        sb.append("head=").append(header).append(", ");
        sb.append("ID=").append(CMDID).append(", ");
        sb.append("mode=").append(mode).append(", ");
        sb.append("modulusLength=").append(modulusLength).append(", ");
        sb.append("modulus=").append(modulus).append(", ");
        sb.append("publicExponent=").append(publicExponent).append(", ");
        sb.append("privateExponent=").append(privateExponent).append(", ");
        sb.append("rHeader=").append(toHex(rHeader)).append(", ");
        sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        sb.append("return code=").append(returnCode).append(", ");
        sb.append("rRSAprivateKey=").append(rRSAprivateKey).append("] ");

        return sb.toString();
    }

}
