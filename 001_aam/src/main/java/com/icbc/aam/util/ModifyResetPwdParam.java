/*
 * Mutable holder of the fields for changing or resetting a password. One instance can feed both
 * EncryptUtils.getModifyParamJson and getResetParamJson. The builders encrypt the fields under
 * keys such as NEW_PASS for newpass (modify) and ID for id (reset), then digest the plaintext with
 * the hash that digestFlag selects. Nothing is validated here, and newpass is not compared with
 * comfirmpass.
 */
package com.icbc.aam.util;

/*
 * 修改、重置密码参数类
 *
 */
public class ModifyResetPwdParam {
    /**
     * With "2", both builders produce Base64(SHA-256) of serviceName + randomKey + clientId +
     * decrypted data + timestamp + "AAM".
     */
    private String digestFlag;  //摘要算法标志 1 SHA1, 2 SHA256, 其他 SM3

    /**
     * Enters the digest text, next to the request's randomKey and timestamp.
     */
    private String clientId;  //客户端ID

    /**
     * Enters the digest text in first position.
     */
    private String serviceName;  //服务名称

    private String lang;  //语言

    private String username;  //用户名

    private String identifycode;  //身份码

    /**
     * The modify builder sends this as NEW_PASS inside the encrypted data.
     */
    private String newpass;  //新密码

    /**
     * Kept separate from newpass; this class never checks that the two match.
     */
    private String comfirmpass;  //确认密码

    private String verifyRequestNo;  //验证请求号

    private String verificationCode;  //验证码

    private String verifyType;  //验证类型

    /**
     * The reset builder sends this as ID inside the encrypted data.
     */
    private String id;  //ID


    public String getDigestFlag() {
        return digestFlag;
    }

    public void setDigestFlag(String digestFlag) {
        this.digestFlag = digestFlag;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getIdentifycode() {
        return identifycode;
    }

    public void setIdentifycode(String identifycode) {
        this.identifycode = identifycode;
    }

    public String getNewpass() {
        return newpass;
    }

    public void setNewpass(String newpass) {
        this.newpass = newpass;
    }

    public String getComfirmpass() {
        return comfirmpass;
    }

    public void setComfirmpass(String comfirmpass) {
        this.comfirmpass = comfirmpass;
    }

    public String getVerifyRequestNo() {
        return verifyRequestNo;
    }

    public void setVerifyRequestNo(String verifyRequestNo) {
        this.verifyRequestNo = verifyRequestNo;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public String getVerifyType() {
        return verifyType;
    }

    public void setVerifyType(String verifyType) {
        this.verifyType = verifyType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
