/*
 * Computes and checks a card security code in mode 1 by sending an IcbcCsc request bean to the HSM
 * through Communication.travel and reading the reply bean. Both generate and verify fill the bean
 * in the same order and stop at the first value the bean or a local check refuses. They record the
 * outcome through the HSMResult setters inherited via Cvv, so callers read the reason code after a
 * null array or a false result. A successful generate also leaves the three code lengths in the
 * Csc3, Csc4 and Csc5 fields.
 */
package com.icbc.hsmv.crypto.verifyService.cvv;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.IcbcCscBean;

/*
* CSC运算模式1
* CvvValue    :原始密文（当作生成时，该参数设空）
* Cvk         :密钥
* Zoneno      :密钥地区
* ServiceCode :服务代码
* ValidDate   :有效期
* CardNo      :卡号
* */
public class Csc1 extends Csc {

    /**
     * Keeps every argument in the inherited fields; nothing is checked until generate or verify
     * runs.
     */
    public Csc1(String CvvValue,String Cvk,String Zoneno,String ServiceCode,String ValidDate,String CardNo) {
        super(CvvValue,Cvk,Zoneno,ServiceCode,ValidDate,CardNo);
    }

    /**
     * 该方法生成CscValue 三字节密文
     *
     * @return 字符串数组CscValue，3字节密文在数组中排序为csc5，csc4，csc3
     */
    @Override
    public String[] generate(){
        String [] data=null;
        IcbcCscBean bean = new IcbcCscBean();
        bean.setApiName("IcbcCsc.generate");
        bean.setMode("1");
        // Each bean setter returns false when it refuses the value; the refused value is passed
        // with reason code 8996, so the first bad field is the one reported.
        if(!bean.setdTime(ValidDate)){
            SetReturnCodeAbnormal("8996",ValidDate);
            return data;
        }
        if(!bean.setSercode(ServiceCode)){
            SetReturnCodeAbnormal("8996",ServiceCode);
            return data;
        }
        if(!bean.setCardno(CardNo)){
            SetReturnCodeAbnormal("8996",CardNo);
            return data;
        }
        if(!bean.setZoneno(Zoneno)){
            SetReturnCodeAbnormal("8996",Zoneno);
            return data;
        }
        bean.setFlag(HSMConstants.DOMESTIC_FLAG);
        // Only the last three characters of Cvk go to the HSM as flag2, so a Cvk of "AB123" sends
        // "123"; fewer than three characters are refused before substring is reached.
        if(Cvk.length()<3){
            SetReturnCodeAbnormal("8996",Cvk);
            return data;
        }
        bean.setFlag2(Cvk.substring(Cvk.length()-3,Cvk.length()));
        IcbcCscBean icbcCscBean = (IcbcCscBean) Communication.travel(bean);
        if(icbcCscBean==null){
            // A null reply records code 8999 with the request text.
            SetReturnCodeToBeanNullError("8999",bean.mapToString());
            return data;
        }
        String RC=icbcCscBean.getReturnCode();
        if(isReturnCodeNormal(RC)){
            // Array order is csc5, csc4, csc3; CvvValue is cleared, so getCvvValue returns null
            // after a successful generate.
            data=new String[] {icbcCscBean.getCsc5(),icbcCscBean.getCsc4(),icbcCscBean.getCsc3()};
            Csc5=icbcCscBean.getCsc5();
            Csc4=icbcCscBean.getCsc4();
            Csc3=icbcCscBean.getCsc3();
            CvvValue=null;
        }else{
            SetReturnCodeAbnormal(RC ,bean.mapToString(),icbcCscBean.mapToString());
        }
        return data;
    }

    /**
     * 该方法校验CscValue
     *
     * @return Boolean，校验结果(true,校验通过;false,校验不过)
     */
    @Override
    public boolean verify() {
        boolean result = false;
        IcbcCscBean bean = new IcbcCscBean();
        bean.setApiName("IcbcCsc.verify");
        bean.setMode("1");
        if(!bean.setdTime(ValidDate)){
            SetReturnCodeAbnormal("8996",ValidDate);
            return false;
        }
        if(!bean.setSercode(ServiceCode)){
            SetReturnCodeAbnormal("8996",ServiceCode);
            return false;
        }
        if(!bean.setCardno(CardNo)){
            SetReturnCodeAbnormal("8996",CardNo);
            return false;
        }
        if(!bean.setZoneno(Zoneno)){
            SetReturnCodeAbnormal("8996",Zoneno);
            return false;
        }
        bean.setFlag(HSMConstants.DOMESTIC_FLAG);
        if(Cvk.length()<3){
            SetReturnCodeAbnormal("8996",Cvk);
            return false;
        }
        bean.setFlag2(Cvk.substring(Cvk.length()-3,Cvk.length()));
        // The code to check must pass GF.verifyNumber before it is put on the bean; generate has
        // no such step because it sends no code.
        if(!GF.verifyNumber(CvvValue)){
            SetReturnCodeAbnormal("8996",CvvValue);
            return false;
        }
        bean.setCsc(CvvValue);
        IcbcCscBean icbcCscBean = (IcbcCscBean) Communication.travel(bean);
        if(icbcCscBean==null){
            SetReturnCodeToBeanNullError("8999",bean.mapToString());
            return result;
        }
        String RC=icbcCscBean.getReturnCode();
        if(isReturnCodeNormal(RC))
            result = true;
        else
            SetReturnCodeAbnormal(RC,bean.mapToString(),icbcCscBean.mapToString());
        return result;
    }
}
