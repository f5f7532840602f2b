package com.icbc.hsmv.crypto.verifyService.cvv;

import com.icbc.hsmv.crypto.commands.HSMResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * CVV 生成与校验服务的抽象基类
 */
public abstract class Cvv extends HSMResult {
    /**
     * Subclasses read these public fields directly in generate() and verify(), so values set
     * through the setters take effect on the next call. On failure, generate() returns null in
     * Csc1, Csc2, VisaCvv and VisaCvvAccno, but a one-element array holding null in IcbcSm4Cvv.
     * The logger uses the Cvv name for every subclass.
     */
    public Logger logger = LoggerFactory.getLogger(Cvv.class);
    /**
     * 服务代码
     */
    public String ServiceCode;

    /**
     * 有效日期
     */
    public String ValidDate;

    /**
     * 账号（PAN）
     */
    public String CardNo;

    /**
     * 原始密文
     */
    public String CvvValue ;


    /**
     * 产生CVV密文
     * @return 返回为密文
     */
    public abstract String[] generate();
    /**
     * 校验CVV密文
     * @return 返回为Boolean
     */
    public abstract boolean verify();

    /**
     * 服务代码
     * @param ServiceCode 服务代码
     */
    public void setServiceCode(String ServiceCode){
        this.ServiceCode=ServiceCode ;
    }
    /**
     * 获取服务代码
     *
     * @return 返回服务代码
     */
    public String getServiceCode(){
        return this.ServiceCode;
    }
    /**
     * 有效期Date
     * @param ValidDate 有效期
     */
    public void setValidDate(String ValidDate){
        this.ValidDate=ValidDate ;
    }
    /**
     * 获取有效期
     *
     * @return 返回有效期
     */
    public String getValidDate(){
        return this.ValidDate;
    }
    /**
     * 指定账号（PAN）
     * @param CardNo 账号
     */
    public void setCardNo(String CardNo){
        this.CardNo=CardNo ;
    }
    /**
     * 获取账号（PAN）
     *
     * @return 返回账号
     */
    public String getCardNo(){
        return this.CardNo;
    }
    /**
     * 设置原始密文
     * @param CvvValue 原始密文
     */
    public void setCvvValue(String CvvValue){
        this.CvvValue=CvvValue ;
    }
    /**
     * 获取原始密文
     *
     * @return 返回原始密文
     */
    public String getCvvValue(){
        return this.CvvValue;
    }
}
