/*
 * Sends one HSM request that checks a Samsung dynamic password and reports the outcome as a
 * boolean. The arguments are first stored in fields through the setters and then checked one by
 * one by SamsungDynamicBean's boolean setters, where a rejection records code 8996 with the
 * rejected value. A bean that passes gets the domestic flag and goes out through
 * Communication.travel. A null reply records 8999, and an abnormal return code is recorded with
 * the request and response strings.
 */
package com.icbc.hsmv.crypto.verifyService.pay;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.SamsungDynamicBean;

/** SamsungPay方面函数列表 
 *  samsungDynamicVerify() Samsung动态密码验证 **/

public class SamsungPay extends Pay {
    private String cardNo;
    private String dTime;
    private String cccv;
    private String otpdPass;
    private String utc;
    
    /**
     * Samsung动态密码验证
     * return             成功返回true，失败返回false     
     */
    public boolean samsungDynamicVerify(String cardNo, String dTime, String cccv, String otpdPass, String utc) {
        
        setCardNo(cardNo);
        setdTime(dTime);
        setCccv(cccv);
        setOtpdPass(otpdPass);
        setUtc(utc);
        // false also serves as the failure value for every early exit, so a false result alone
        // cannot tell a rejected input from a failed check; only the recorded return code can.
        boolean result = false;
        
        SamsungDynamicBean bean = new SamsungDynamicBean();
        bean.setApiName("SamsungDynamic.verify");
        
        // Checks run in the order cardNo, dTime, cccv, otpdPass, utc, and only the first rejected
        // value is reported.
        if(!bean.setCardno(cardNo)) {
            SetReturnCodeAbnormal("8996",cardNo);
            return result;
        }
        
        if(!bean.setdTime(dTime)) {
            SetReturnCodeAbnormal("8996",dTime);
            return result;
        }
        
        if(!bean.setCccv(cccv)){
            SetReturnCodeAbnormal("8996",cccv);
            return result;
        }
        
        if(!bean.setOtpdpass(otpdPass)){
            SetReturnCodeAbnormal("8996",otpdPass);
            return result;
        }
        
        if(!bean.setUtc(utc)){
            SetReturnCodeAbnormal("8996",utc);
            return result;
        }
        bean.setFlag(HSMConstants.DOMESTIC_FLAG);
        SamsungDynamicBean rest = (SamsungDynamicBean) Communication.travel(bean);
        
        if(rest == null) {
            SetReturnCodeToBeanNullError("8999",bean.mapToString());
            return result;
        }
        
        String returnCode = rest.getReturnCode();
        // Success brings no data back; a normal return code is the whole answer.
        if(isReturnCodeNormal(returnCode)) {
            return true;
        }else {
            SetReturnCodeAbnormal(returnCode,bean.mapToString(),rest.mapToString());
            return result;
        }
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getdTime() {
        return dTime;
    }

    public void setdTime(String dTime) {
        this.dTime = dTime;
    }

    public String getCccv() {
        return cccv;
    }

    public void setCccv(String cccv) {
        this.cccv = cccv;
    }

    public String getOtpdPass() {
        return otpdPass;
    }

    public void setOtpdPass(String otpdPass) {
        this.otpdPass = otpdPass;
    }

    public String getUtc() {
        return utc;
    }

    public void setUtc(String utc) {
        this.utc = utc;
    }
}
