/*
 * Mutable holder of the password-login fields, filled through setters and read by
 * EncryptUtils.getAuthParamJson. That builder splits the fields between the plain request JSON and
 * an SM4-encrypted data part, and it digests that data. The test shows that lang and deviceNum
 * left null come out as empty strings. Nothing is validated here.
 */
package com.icbc.aam.util;

/*
 * 密码认证参数类
 *
 */
public class AuthPwdParam {
    /**
     * Part of the digest text. The text is serviceName + randomKey + clientId + the data plaintext
     * + timestamp + "AAM".
     */
    private String clientId;  //客户端ID

    private String cryptFlag;  //加密标志

    /**
     * DigestEnum.getDigestByFlag maps this value, so null or an unknown flag such as "9" also
     * gives SM3.
     */
    private String digestFlag;  //摘要算法标志 1 SHA1, 2 SHA256, 其他 SM3

    private String userName;  //用户名

    /**
     * Held as plain text here. The builder puts it into the encrypted data part together with
     * userName.
     */
    private String password;  //密码

    /**
     * Sent in the outer request, not the encrypted data; null is sent as "".
     */
    private String lang;  //语言

    /**
     * Joins clientId in the digest text.
     */
    private String serviceName;  //服务名称

    private String verificationCode;  //验证码

    private String verifyRequestNo;  //验证请求号

    private String verifyType;  //验证类型

    /**
     * Goes into the encrypted data, where null becomes "".
     */
    private String deviceNum;  //设备号

    private String outFlag;  //外部标志


    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getCryptFlag() {
        return cryptFlag;
    }

    public void setCryptFlag(String cryptFlag) {
        this.cryptFlag = cryptFlag;
    }

    public String getDigestFlag() {
        return digestFlag;
    }

    public void setDigestFlag(String digestFlag) {
        this.digestFlag = digestFlag;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public String getVerifyRequestNo() {
        return verifyRequestNo;
    }

    public void setVerifyRequestNo(String verifyRequestNo) {
        this.verifyRequestNo = verifyRequestNo;
    }

    public String getVerifyType() {
        return verifyType;
    }

    public void setVerifyType(String verifyType) {
        this.verifyType = verifyType;
    }

    public String getDeviceNum() {
        return deviceNum;
    }

    public void setDeviceNum(String deviceNum) {
        this.deviceNum = deviceNum;
    }

    public String getOutFlag() {
        return outFlag;
    }

    public void setOutFlag(String outFlag) {
        this.outFlag = outFlag;
    }

}
