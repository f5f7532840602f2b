/*
 * Generates and verifies a VISA CVV whose inputs come from a nine-character voucher number rather
 * than from separate fields. Each call first splits voucherNo into accno2, expiry date and service
 * code, writing them into the inherited fields. It then fills an IcbcCvvAccnoBean, checks the card
 * number, accno2 and, for verify, the CVV locally, and sends the bean through
 * Communication.travel. Any refused value stops the call with reason code 8996 and that value; a
 * null reply gives 8999.
 */
package com.icbc.hsmv.crypto.verifyService.cvv;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.IcbcCvvAccnoBean;

/*
 * 用于按凭证号计算的VISA CVV 生成与校验服务
 * CvvValue   ：输入或者输出的CVV服务结果
 * Cvk        ：密钥
 * Zoneno     ：密钥地区
 * voucherNo  ：9位凭证号，从中解析服务代码、有效期和accno2
 * CardNo     : 卡号，17至19位数字
 */
public class VisaCvvAccno extends Cvv {
    /**
     * 卡密钥
     */
    public String Cvk;
    /**
     * 密钥地区
     */
    public String Zoneno;
    /*
      VISA 凭证号
     */
    private String voucherNo;
    /**
     * Set only by parseVoucherNo and the setter; each generate or verify overwrites it from
     * voucherNo.
     */
    private String accno2;

    /*
      构造客户端对接ICBCHSM对象内容
      VISA RFT   CvvValue   ：输入或者输出的CVV服务结果
      VISA RFT   voucherNo  ：凭证号（必须长度为9位）
      VISA RFT   Cvk        ：密钥
      VISA RFT   Zoneno     ：密钥地区
      VISA RFT   CardNo     : 卡号
     */
    public VisaCvvAccno(String CvvValue,String voucherNo,String Cvk,String Zoneno,String CardNo) {
        this.CvvValue = CvvValue ;
        this.voucherNo = voucherNo;
        this.Cvk = Cvk ;
        this.Zoneno = Zoneno ;
        this.CardNo = CardNo;
    }

    /*
      解析凭证号：前2位为accno2，第3-6位为有效期，第7-9位为服务代码
      return 解析结果
     */
    private boolean parseVoucherNo(){
        boolean workResult = false;

        // Only length is checked here; for "123456789" accno2 becomes "12", ValidDate "3456" and
        // ServiceCode "789". Any other length leaves the fields unchanged and returns false, and
        // the digits are checked later by the bean setters and GF.verifyNumber.
        if( voucherNo.length() == 9  ){
            this.ServiceCode = voucherNo.substring(6, 9);
            this.ValidDate   = voucherNo.substring(2, 6);
            this.accno2      = voucherNo.substring(0, 2);
            workResult = true;
        }

        return workResult;
    }

    /*
      该方法生成Visa Cvv Value
      return				返回CVV值，失败时返回null
     */
    @Override
    public String[] generate() {
        // Allocated up front but returned only on success; every failure path returns null
        // instead.
        String data[] = new String[1];
        IcbcCvvAccnoBean bean = new IcbcCvvAccnoBean();
        bean.setApiName("IcbcCvvAccno.generate");
        if( !parseVoucherNo() ){
            SetReturnCodeAbnormal("8996",voucherNo);
            return null;
        }
        if( !bean.setCvk(Cvk) ){
            SetReturnCodeAbnormal("8996",Cvk);
            return null;
        }
        if( !bean.setSercode(ServiceCode) ){
            SetReturnCodeAbnormal("8996",ServiceCode);
            return null;
        }
        if( !bean.setdTime(ValidDate) ){
            SetReturnCodeAbnormal("8996",ValidDate);
            return null;
        }
        // The card number is checked here as 17, 18 or 19 digits, so the return value of
        // bean.setCardno below is not used.
        if( !( GF.verifyNumber(CardNo, 17) || GF.verifyNumber(CardNo, 18) || GF.verifyNumber(CardNo, 19) ) ){
            SetReturnCodeAbnormal("8996",CardNo);
            return null;
        }
        bean.setCardno(CardNo);
        if( !bean.setZoneno(Zoneno) ){
            SetReturnCodeAbnormal("8996",Zoneno);
            return null;
        }
        // accno2 comes from the voucher's first two characters and must be two digits before it
        // goes on the bean.
        if( !GF.verifyNumber(accno2, 2) ){
            SetReturnCodeAbnormal("8996",accno2);
            return null;
        }
        bean.setAccno2(accno2);
        bean.setFlag(HSMConstants.DOMESTIC_FLAG);
        IcbcCvvAccnoBean icbcCvvAccnoBean = (IcbcCvvAccnoBean) Communication.travel(bean);
        if(icbcCvvAccnoBean==null){
            SetReturnCodeToBeanNullError("8999",bean.mapToString());
            return null;
        }
        String RC=icbcCvvAccnoBean.getReturnCode();
        if(isReturnCodeNormal(RC)){
            // The generated CVV is also kept in CvvValue, so getCvvValue returns it afterwards.
            CvvValue = icbcCvvAccnoBean.getCvv();
            data[0]=CvvValue;
            return data;
        }else{
            SetReturnCodeAbnormal(RC ,bean.mapToString(),icbcCvvAccnoBean.mapToString());
        }

        return null;
    }

    /*
      该方法校验封装后的原密文数据的CVV是否正确。
      return	Boolean，供调用者判断是否正确(true,校验通过;false,校验不通过)
     */
    @Override
    public boolean verify() {
        boolean result = false;

        // Parsing comes first, so the ServiceCode and ValidDate fields hold the voucher's values
        // before they are put on the bean.
        if( !parseVoucherNo() ){
            SetReturnCodeAbnormal("8996",voucherNo);
            return false;
        }

        IcbcCvvAccnoBean bean = new IcbcCvvAccnoBean();
        bean.setApiName("IcbcCvvAccno.verify");
        if( !bean.setCvk(Cvk) ){
            SetReturnCodeAbnormal("8996",Cvk);
            return false;
        }
        if( !bean.setSercode(ServiceCode) ){
            SetReturnCodeAbnormal("8996",ServiceCode);
            return false;
        }
        if( !bean.setdTime(ValidDate) ){
            SetReturnCodeAbnormal("8996",ValidDate);
            return false;
        }
        if( !( GF.verifyNumber(CardNo, 17) || GF.verifyNumber(CardNo, 18) || GF.verifyNumber(CardNo, 19) ) ){
            SetReturnCodeAbnormal("8996",CardNo);
            return false;
        }
        bean.setCardno(CardNo);
        if( !bean.setZoneno(Zoneno) ){
            SetReturnCodeAbnormal("8996",Zoneno);
            return false;
        }
        if( !GF.verifyNumber(accno2, 2) ){
            SetReturnCodeAbnormal("8996",accno2);
            return false;
        }
        bean.setAccno2(accno2);
        // Verify accepts only a five-digit CVV here, e.g. "12345"; generate has no such check
        // since it produces the value.
        if(  !GF.verifyNumber(CvvValue, 5) ){
            SetReturnCodeAbnormal("8996",CvvValue);
            return false;
        }
        bean.setCvv(CvvValue);

        bean.setFlag(HSMConstants.DOMESTIC_FLAG);

        IcbcCvvAccnoBean icbcCvvAccnoBean = (IcbcCvvAccnoBean) Communication.travel(bean);
        if(icbcCvvAccnoBean==null){
            SetReturnCodeToBeanNullError("8999",bean.mapToString());
            return result;
        }
        String RC=icbcCvvAccnoBean.getReturnCode();
        // A code that isReturnCodeNormal does not accept is recorded with the request and reply
        // text, and false is returned.
        if(isReturnCodeNormal(RC))
            result = true;
        else
            SetReturnCodeAbnormal(RC,bean.mapToString(),icbcCvvAccnoBean.mapToString());
        return result;
    }

    /**
     * 设置accno2
     * @param accno2 账号
     */
    public void setaccNo2(String accno2){
        // A value set here is replaced by the next generate or verify, because parseVoucherNo
        // rewrites accno2 from voucherNo.
        this.accno2=accno2 ;
    }
    /**
     * 获取accno2
     *
     * @return 返回accno2
     */
    public String getaccNo2(){
        return this.accno2;
    }
}
