/*
 * Wraps three HSM requests, one decryption and two PIN-block conversions, behind methods that
 * share one flow: copy the arguments into fields, fill a request bean with a fixed API name, check
 * each value through the bean's boolean setters, set the domestic flag and send the bean with
 * Communication.travel. Every failure path records a return code through the inherited Pay helpers
 * and returns null, so callers must test for null and then read the recorded code. The fields only
 * mirror the latest call's arguments, and no request reads them.
 */
package com.icbc.hsmv.crypto.verifyService.pay;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.ApayDecBean;
import com.icbc.hsmv.json.api.ApayPinptrBean;

/** Apple Pay方面函数列表 
 *  apayDec()               Apple Pay解密 
 *  apayPinblockTransfer()  Apple Pay个人标准格式密文转换 
 *  apayEnvelopeTransfer()  Apple Pay境内行自定义格式密文转换 **/

public class ApplePay extends Pay {
    
    /**
     * Written at the start of each request method, before validation, so after a rejected call
     * these fields still hold the rejected arguments.
     */
    private String cardno;
    private String atc;
    private String data;
    private String keyForm;
    private String pinblock;
    private String arqc;
    
    /**
     * 解密
     * return             {arqcret, dataret} 2个元素
     *                    成功则返回加密机返回的arqcret和dataret
     *                    失败则返回null
     */
    public String[] apayDec(String cardno, String atc, String arqc, String data) {
        
        this.cardno = cardno;
        this.atc = atc;
        this.arqc = arqc;
        this.data = data;
        // result is filled only on success, as {arqcret, dataret} in that order; every other path
        // returns null rather than a partly filled array.
        String[] result = new String[2];
        String arqcret = null;
        String dataret = null;
        
        ApayDecBean bean = new ApayDecBean();
        bean.setApiName("apay.Dec");
        
        // Values are checked in a fixed order (cardno, atc, arqc, data). The first one the bean
        // rejects is reported with code 8996 and its own value, so later bad values stay
        // unreported until it is corrected.
        if(!bean.setCardno(cardno)) {
            SetReturnCodeAbnormal("8996",cardno);
            return null;
        }
        
        if(!bean.setAtc(atc)) {
            SetReturnCodeAbnormal("8996",atc);
            return null;
        }
        
        if(!bean.setArqc(arqc)) {
            SetReturnCodeAbnormal("8996",arqc);
            return null;
        }
        
        if(!bean.setData(data)){
            SetReturnCodeAbnormal("8996",data);
            return null;
        }
        bean.setFlag(HSMConstants.DOMESTIC_FLAG);
        // The reply is cast back to the request's bean type, and its fields are read only after
        // the null and return-code checks below.
        ApayDecBean rest = (ApayDecBean) Communication.travel(bean);
        
        // A null reply means no usable answer came back; code 8999 is recorded along with the
        // serialized request.
        if(rest == null) {
            SetReturnCodeToBeanNullError("8999",bean.mapToString());
            return null;
        }
        
        String returnCode = rest.getReturnCode();
        if(isReturnCodeNormal(returnCode)) {
            arqcret = rest.getArqcret();
            dataret = rest.getDataret();
            result[0] = arqcret;
            result[1] = dataret;
            return result;
        }else {
            // An abnormal code from the HSM is passed on unchanged, together with both the request
            // string and the response string.
            SetReturnCodeAbnormal(returnCode,bean.mapToString(),rest.mapToString());
            return null;
        }
    }
    
    /**
     * 个人标准格式密文转换
     * return             转换后的pinblock
     *                    错误则返回null
     */
    public String apayPinblockTransfer(String keyForm, String cardno, String pinblock) {
        
        // keyForm is checked first, then cardno, then pinblock, and the first rejection stops the
        // call with code 8996; on success only the reply's pinout is returned.
        this.keyForm = keyForm;
        this.cardno = cardno;
        this.pinblock = pinblock;
        String pinout = null;
        
        ApayPinptrBean bean = new ApayPinptrBean();
        bean.setApiName("Apay.Pin.Ptr");
        
        if(!bean.setKeyForm(keyForm)) {
            SetReturnCodeAbnormal("8996",keyForm);
            return null;
        }
        
        if(!bean.setCardno(cardno)) {
            SetReturnCodeAbnormal("8996",cardno);
            return null;
        }
        
        if(!bean.setPinblock(pinblock)) {
            SetReturnCodeAbnormal("8996",pinblock);
            return null;
        }
        bean.setFlag(HSMConstants.DOMESTIC_FLAG);
        ApayPinptrBean rest = (ApayPinptrBean) Communication.travel(bean);
        
        if(rest == null) {
            SetReturnCodeToBeanNullError("8999",bean.mapToString());
            return null;
        }
        
        String returnCode = rest.getReturnCode();
        if(isReturnCodeNormal(returnCode)) {
            pinout = rest.getPinout();
            return pinout;
        }else {
            SetReturnCodeAbnormal(returnCode,bean.mapToString(),rest.mapToString());
            return null;
        }
    }
    
    /**
     * Same flow and bean type as apayPinblockTransfer; the only difference is the API name
     * "Apay.Pin.Domestic.Ptr", so a change to either method's flow must be made in both.
     */
    public String apayEnvelopeTransfer(String keyForm, String cardno, String pinblock) {
        
        this.keyForm = keyForm;
        this.cardno = cardno;
        this.pinblock = pinblock;
        String pinout = null;
        
        ApayPinptrBean bean = new ApayPinptrBean();
        bean.setApiName("Apay.Pin.Domestic.Ptr");
        
        if(!bean.setKeyForm(keyForm)) {
            SetReturnCodeAbnormal("8996",keyForm);
            return null;
        }
        
        if(!bean.setCardno(cardno)) {
            SetReturnCodeAbnormal("8996",cardno);
            return null;
        }
        
        if(!bean.setPinblock(pinblock)) {
            SetReturnCodeAbnormal("8996",pinblock);
            return null;
        }
        bean.setFlag(HSMConstants.DOMESTIC_FLAG);
        ApayPinptrBean rest = (ApayPinptrBean) Communication.travel(bean);
        
        if(rest == null) {
            SetReturnCodeToBeanNullError("8999",bean.mapToString());
            return null;
        }
        
        String returnCode = rest.getReturnCode();
        if(isReturnCodeNormal(returnCode)) {
            pinout = rest.getPinout();
            return pinout;
        }else {
            SetReturnCodeAbnormal(returnCode,bean.mapToString(),rest.mapToString());
            return null;
        }
    }
    
    /**
     * These setters only update the mirrored fields and feed no request, because each request
     * method overwrites the fields from its own arguments.
     */
    public void setCardno(String cardno) {
        this.cardno = cardno;
    }

    public String getCardno() {
        return cardno;
    }

    public void setAtc(String atc) {
        this.atc = atc;
    }

    public String getAtc() {
        return atc;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public void setKeyForm(String keyForm) {
        this.keyForm = keyForm;
    }

    public String getKeyForm() {
        return keyForm;
    }

    public void setPinblock(String pinblock) {
        this.pinblock = pinblock;
    }

    public String getPinblock() {
        return pinblock;
    }

    public void setArqc(String arqc) {
        this.arqc = arqc;
    }

    public String getArqc() {
        return arqc;
    }
}
