/*
 * Builds the RSA_KIM request from a mode digit, a modulus and a public exponent given as hex, and
 * reads a 1048-byte RSA public key from the reply. The modulus setter also derives the four-digit
 * bit-length field, so the modulus must be set for the request to be built. Both the modulus and
 * the exponent are normalised to 512 uppercase hex characters. After getCommandinByte produces the
 * request, setResponse parses the reply, and getRSApublicKey returns the key or null.
 */
package com.icbc.hsm.crypto.commands;

import java.math.BigInteger;

/**
 * <b>命令名称</b>  RSA公钥生成<br/>
 * <b>命令编号</b>  RSA_KIM<br/>
 * <b>功能描述</b>  由模数和公钥指数得到RSA公钥<br/>
 * <b>命令格式</b><br/>
 * 请求报文格式<br/>
 * <code><table width = "80%" border="1" cellpadding="2" cellspacing="0">
 * <tr><td>命令头</td><td>不定长</td></tr>
 * <tr><td>命令编号</td><td>RSA_KIM</td></tr>
 * <tr><td>模式</td><td>1N，取值0、1、2</td></tr>
 * <tr><td>模数长度</td><td>4N，模数的位数</td></tr>
 * <tr><td>模数</td><td>512个十六进制字符</td></tr>
 * <tr><td>公钥指数</td><td>512个十六进制字符</td></tr></table></code></br>
 * <code>应答报文格式<table width = "80%" border =
 * "1">
 * <tr><td>命令头</td><td>反回命令头</td></tr>
 * <tr><td>命令返回码</td><td>2N，"00"：正确</td></tr>
 * <tr><td>RSA公钥</td><td>1048个字节</td></tr></table></code></br>
 */

public class RSA_KIM extends AbstractHsmCmd {

    private String mode = null; // 模式
    /**
     * Has no setter of its own. It is filled only by setModulus, from the parsed value.
     */
    private String modulusLength = null; // 模数长度
    private String modulus = null; // 模数

    private String publicExponent = null; // 公钥指数
    private String rRSApublicKey = null; // RSA公钥

    public RSA_KIM() {
        CMDID = "RSA_KIM";
    }

    /**
     * Setter results are ignored, so a rejected argument shows up later as a null request from
     * getCommandinByte.
     */
    public void init(String header, String mode, String modulus, String publicExponent) {
        setHead(header);
        setMode(mode);
        setModulus(modulus);
        setPublicExponent(publicExponent);
    }
    
    /**
     * 设置模式
     * @param mode
     * @return
     */
    public boolean setMode(String mode) {
        // Mode must be exactly one character: 0, 1 or 2.
        if (mode == null) {
            return false;
        }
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
        // The pattern requires at least one hex digit, so an empty string is rejected.
        BigInteger modulusBinary = new BigInteger(modulus, 16);
        // Bit length as four decimal digits: "00FF" is 255, whose bit length is 8, giving "0008".
        // Leading zeros in the input do not count.
        modulusLength = String.format("%1$04d", modulusBinary.bitLength()); 
        // Re-renders the value as uppercase hex, zero-padded to 512 characters. For example, "ff"
        // becomes 510 zeros followed by "FF".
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
        // Same padding as the modulus: "10001" becomes 507 zeros followed by "10001".
        this.publicExponent = String.format("%1$0512X", publicExponentBinary);        
        return true;
    }

    @Override
    public byte[] getCommandinByte() {
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        // The previous public key is also dropped, so a failed build cannot be mistaken for a new
        // result.
        rRSApublicKey = null;

        // All five parts are required. Since modulusLength comes from setModulus, an unset modulus
        // fails here too.
        if (header == null || mode == null || modulusLength == null || modulus == null || publicExponent == null) {
            return null;
        }

        // After the command ID come one mode digit, four length digits and two 512-character
        // fields, with no separators.
        String strMsg = header + CMDID + mode + modulusLength + modulus + publicExponent;

        requestData = strMsg.getBytes();

        return requestData;
    }

    @Override
    public void setResponse(byte[] responseMsg) {

        // Fixed width of the key field: it spans offsets 68 to 1115 of the reply.
        int rRSApublicKeyLen = 1048;

        setResponseData(responseMsg);

        returnCode = null;
        rRSApublicKey = null;

        setCommonHead();

        // On an abnormal return code, getRSApublicKey stays null.
        if (!(isReturnCodeNormal())) {
            return;
        }

        // 应答数据从命令头和返回码之后开始
        int offset = 68;

        byte[] tmp = new byte[rRSApublicKeyLen];
        System.arraycopy(responseData, offset, tmp, 0, tmp.length);
        // new String(byte[]) decodes with the platform default charset.
        rRSApublicKey = new String(tmp);
    }

    /**
     * 获得RSA公钥
     * 
     * @return
     */
    public String getRSApublicKey() {
        return rRSApublicKey;
    }

    @Override
    public String toString() {
        // Shows the padded modulus and exponent as they will be sent, along with the reply fields.
        StringBuffer sb = new StringBuffer();
        sb.append("KIM [");
        sb.append("head=").append(header).append(", ");
        sb.append("ID=").append(CMDID).append(", ");
        sb.append("mode=").append(mode).append(", ");
        sb.append("modulusLength=").append(modulusLength).append(", ");
        sb.append("modulus=").append(modulus).append(", ");
        sb.append("publicExponent=").append(publicExponent).append(", ");
        sb.append("rHeader=").append(toHex(rHeader)).append(", ");
        sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        sb.append("return code=").append(returnCode).append(", ");
        sb.append("rRSApublicKey=").append(rRSApublicKey).append("] ");

        return sb.toString();
    }

}
