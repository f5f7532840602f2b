package com.icbc.hsmv.crypto.verifyService.cvv;

import com.icbc.hsm.utils.HSMConstants;

/*
 * SM4 CVV算法方案
 * CvvValue   ：输入或者输出的CVV服务结果
 * Cvk        ：密钥
 * Zoneno     ：密钥地区
 * ServiceCode：服务代码
 * ValidDate  : 有效期
 * CardNo     : 卡号
 */
public class IcbcSm4Cvv extends Cvv{
    private String Cvk;
    private String Zoneno;

    /*
     * 构造客户端对接ICBCHSM对象内容
     * CvvValue   ：输入或者输出的CVV服务结果
     * Cvk        ：密钥
     * Zoneno     ：密钥地区
     * ServiceCode：服务代码
     * ValidDate  : 有效期
     * CardNo     : 卡号
     */
    public IcbcSm4Cvv(String CvvValue,String Cvk,String Zoneno,String ServiceCode,String ValidDate,String CardNo) {
        this.CvvValue = CvvValue ;
        this.Cvk = Cvk ;
        this.Zoneno = Zoneno ;
        this.ServiceCode = ServiceCode;
        this.ValidDate = ValidDate ;
        this.CardNo = CardNo;
    }

    /**
     * 该方法不做运算，直接设置错误码
     * @return String 返回只含一个null元素的数组
     */
    @Override
    public String[] generate() {
        // No request is sent. Every call records return code "0008" with reason "8995".
        setreturncode("0008");
        setresoncode("8995");
        // The lookup reads resoncode, so it has to follow setresoncode.
        setmessage(HSMConstants.errCodeTable.get(resoncode));
        // Returns a one-element array holding null rather than null itself, so callers must check
        // the return code, not the array.
        String data[] = new String[1];
        data[0] = null ;
        return data;
    }
    /**
     * 该方法不做校验，直接设置错误码
     *
     * @return Boolean，始终为false
     */
    @Override
    public boolean verify() {
        setreturncode("0008");
        setresoncode("8995");
        setmessage(HSMConstants.errCodeTable.get(resoncode));
        return false ;
    }
}
