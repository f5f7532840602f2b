/*
 * Builds the RSA_KPG request that asks for an RSA key pair of a given bit length, and splits the
 * reply into a public and a private key. The mode and length are validated by their setters.
 * getCommandinByte joins them after the header and command ID, or returns null if either is
 * missing. setResponse reads the two keys at fixed offsets, and getPublicKey and getPrivateKey
 * return them.
 */
package com.icbc.hsm.crypto.commands;

/**
 * <b>命令名称</b>  RSA密钥对产生<br/>
 * <b>命令编号</b>  RSA_KPG<br/>
 * <b>功能描述</b>  RSA密钥对产生<br/>
 * <b>命令格式</b><br/>
 * 请求报文格式<br/>
 * <code><table width = "80%" border="1" cellpadding="2" cellspacing="0">
 * <tr><td>命令头</td><td>不定长</td></tr>
 * <tr><td>命令编号</td><td>RSA_KPG</td></tr>
 * <tr><td>模式</td><td>1N，取值0、1、2</td></tr>
 * <tr><td>长度</td><td>4N，1024至2048之间128的倍数</td></tr></table></code></br>
 * <code>应答报文格式<table width = "80%" border = "1">
 * <tr><td>命令头</td><td>反回命令头</td></tr>
 * <tr><td>命令返回码</td><td>2N，"00"：正确</td></tr>
 * <tr><td>RSA公钥</td><td>1048个字节</td></tr>
 * <tr><td>RSA私钥</td><td>1560个字节</td></tr></table></code></br>
 */

public class RSA_KPG extends AbstractHsmCmd {

    private String mode = null; // 模式
    /**
     * Holds the caller's four-digit string unchanged once validated.
     */
    private String modulusLength = null; // 模数长度

    private String rRSApublicKey = null; // RSA公钥
    private String rRSAprivateKey = null; // RSA私钥

    public RSA_KPG() {
        CMDID = "RSA_KPG";
    }

    /**
     * Setter results are discarded. An invalid mode or length leaves the field as it was, which
     * makes the later build return null.
     */
    public void init(String header, String mode, String modulusLength) {
        setHead(header);
        setMode(mode);
        setModulusLength(modulusLength);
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
        // One character, 0, 1 or 2.
        if (!mode.matches("[012]")) {
            return false;
        }
        this.mode = mode;
        return true;
    }

    /**
     * 设置模数长度
     * @param modulusLength
     * @return
     */
    public boolean setModulusLength(String modulusLength) {
        if (modulusLength == null) {
            return false;
        }
        // Exactly four digits are needed, so "512" fails before the range test.
        if (!modulusLength.matches("\\p{Digit}{4}")) {
            return false;
        }
        int dataLen = Integer.parseInt(modulusLength);
        // Allows the nine values 1024, 1152, and so on up to 2048. "1100" fails because 1100 % 128
        // is 76.
        if (dataLen < 1024 || dataLen > 2048 || dataLen %128 != 0) {
            return false;
        }
        this.modulusLength = modulusLength;
        return true;
    }

    @Override
    public byte[] getCommandinByte() {
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rRSApublicKey = null;

        if (header == null || mode == null || modulusLength == null) {
            return null;
        }

        // The request is the header, the command ID, one mode digit and four length digits.
        String strMsg = header + CMDID + mode + modulusLength;

        requestData = strMsg.getBytes();

        return requestData;
    }

    @Override
    public void setResponse(byte[] responseMsg) {

        // Fixed field widths: the public key spans offsets 68 to 1115 and the private key spans
        // 1116 to 2675.
        int rRSApublicKeyLen = 1048;
        int rRSAprivateKeyLen =1560;

        setResponseData(responseMsg);
        returnCode = null;
        rRSApublicKey = null;
        rRSAprivateKey = null;

        setCommonHead();

        // On an abnormal return code both keys stay null.
        if (!(isReturnCodeNormal())) {
            return;
        }

        // 应答数据从命令头和返回码之后开始
        int offset = 68;

        byte[] tmp = new byte[rRSApublicKeyLen];
        System.arraycopy(responseData, offset, tmp, 0, tmp.length);
        rRSApublicKey = new String(tmp);
        
        // The private key begins right where the public key ends.
        offset += tmp.length;

        tmp = new byte[rRSAprivateKeyLen];
        System.arraycopy(responseData, offset, tmp, 0, tmp.length);
        // Decoded with the platform default charset, like the public key.
        rRSAprivateKey = new String(tmp);
    }

    /**
     * 获得RSA公钥
     * 
     * @return
     */
    public String getPublicKey() {
        return rRSApublicKey;
    }
    /**
     * 获得RSA私钥
     * 
     * @return
     */
    public String getPrivateKey() {
        return rRSAprivateKey;
    }

    @Override
    public String toString() {
        // Includes both parsed keys as text.
        StringBuffer sb = new StringBuffer();
        sb.append("KPG [");
        sb.append("head=").append(header).append(", ");
        sb.append("ID=").append(CMDID).append(", ");
        sb.append("mode=").append(mode).append(", ");
        sb.append("modulusLength=").append(modulusLength).append(", ");
        sb.append("rHeader=").append(toHex(rHeader)).append(", ");
        sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
        sb.append("return code=").append(returnCode).append(", ");
        sb.append("rRSApublicKey=").append(rRSApublicKey).append(", ");
        sb.append("rRSAprivateKey=").append(rRSAprivateKey).append("] ");

        return sb.toString();
    }

}
