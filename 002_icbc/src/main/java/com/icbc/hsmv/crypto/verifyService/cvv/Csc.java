package com.icbc.hsmv.crypto.verifyService.cvv;

/**
 * CSC运算算法
 */
public class Csc extends Cvv{
    /**
     * Csc1 and Csc2 send only the last three characters of this key as flag2, so it must be at
     * least three characters long. For example, "K00123" sends "123".
     */
    public String Cvk;
    /**
     * 密钥地区
     */
    public String Zoneno;
    /**
     * 返回密文3字节
     */
    public String Csc3;
    /**
     * 返回密文4字节
     */
    public String Csc4;
    /**
     * 返回密文5字节
     */
    public String Csc5;

    /**
     * 构造客户端对接ICBCHSM对象内容
     * @param CvvValue    原始密文
     * @param Cvk         密钥
     * @param Zoneno      密钥地区
     * @param ServiceCode 服务代码
     * @param ValidDate   有效期
     * @param CardNo      卡号
     */
    public Csc(String CvvValue,String Cvk,String Zoneno,String ServiceCode,String ValidDate,String CardNo) {
        // No value is checked here. generate() and verify() validate each field and report any
        // failure through the return code.
        this.CvvValue = CvvValue ;
        this.Cvk = Cvk ;
        this.Zoneno = Zoneno;
        this.ServiceCode = ServiceCode;
        this.ValidDate = ValidDate ;
        this.CardNo = CardNo ;
    }

    /**
     * 产生CSC密文
     * @return 返回为密文（3/4/5共3个返回字段）
     */
    @Override
    public String[] generate(){
        return null;
    }

    /**
     * 校验CSC密文
     * @return 返回为Boolean
     */
    @Override
    public boolean verify(){
        return false;
    }
    /**
     * 设置CVK密钥
     *
     * @param Cvk:Cvk密钥
     */
    public void setCvk(String Cvk){
        this.Cvk = Cvk ;
    }
    /**
     * 获取CVK密钥
     *
     * @return 返回CVK密钥
     */
    public String getCvk(){
        return Cvk ;
    }
    /**
     * 设置Zoneno密钥地区信息
     *
     * @param Zoneno:密钥地区信息
     */
    public void setZoneno(String Zoneno){
        this.Zoneno = Zoneno ;
    }
    /**
     * 获取Zoneno密钥地区信息
     *
     * @return 返回密钥地区信息
     */
    public String getZoneno(){
        return Zoneno ;
    }

    /**
     * 设置CSC密文-3
     *
     * @param Csc3 CSC密文-3
     */
    public void setCsc3(String Csc3){
        this.Csc3 =Csc3 ;
    }
    /**
     * Holds the value from the last successful generate() of a subclass. It stays null until then
     * unless set directly.
     */
    public String getCsc3(){
        return Csc3 ;
    }

    /**
     * 设置CSC密文-4
     *
     * @param Csc4 CSC密文-4
     */
    public void setCsc4(String Csc4){
        this.Csc4 =Csc4 ;
    }
    public String getCsc4(){
        return Csc4 ;
    }

    /**
     * 设置CSC密文-5
     *
     * @param Csc5 CSC密文-5
     */
    public void setCsc5(String Csc5){
        this.Csc5 =Csc5 ;
    }
    public String getCsc5(){
        return Csc5 ;
    }
}
