/*
 * Validates ePay inputs locally, then sends them to the HSM service through Communication.travel
 * and unpacks the reply bean. Each operation reports errors and then returns null or false: bad
 * input gets 8996, a null reply gets 8999, and a non-normal reply code is recorded together with
 * the request and reply dumps. Offset generation stores the card type on the inherited cardType
 * field before filling its request. Offset verification builds a Pinblock and an Offset from the
 * factor and lets the Offset decide. Weak-password offset generation joins the password list into
 * one comma-separated string for its request.
 */
package com.icbc.hsmv.crypto.verifyService.Epay;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.verifyService.offset.Offset;
import com.icbc.hsmv.crypto.verifyService.offset.OffsetFactory;
import com.icbc.hsmv.crypto.verifyService.pinblock.Pinblock;
import com.icbc.hsmv.crypto.verifyService.pinblock.PinblockEnvelope;
import com.icbc.hsmv.crypto.verifyService.pinblock.PinblockFactory;
import com.icbc.hsmv.json.api.EpayOffsetGenerateDomesticBean;
import com.icbc.hsmv.json.api.IcbcOffsetDomesticEbbBean;

import java.util.ArrayList;

/**
 * ePay Offset 生成与验证
 */
public class EpayOffsetGenerateDomestic extends EpayTransferPinblock {

    /**
     * These three fields are only read and written by their accessors; the operations below take
     * their values as parameters instead.
     */
    private String keyForm;
    private String cardno2;
    // HEX
    private String transactionData;

    /**
     *
     * @param keyForm       ePay Key Form
     * @param cardno        明文卡号
     * @param transactionData HEX编码交易数据
     * @return String[]={"明文密码","Offset"}
     */
    public String[] epayOffsetGenerateDomestic(String keyForm, String cardno,
                                     String transactionData) {

        //生成Bean
        EpayOffsetGenerateDomesticBean cmdBean = new EpayOffsetGenerateDomesticBean();

        String clearPwd = null;
        String offset = null;

        // Only null is rejected here; failure is reported through SetReturnCodeAbnormal and the
        // caller sees a null result.
        if(keyForm == null){
            SetReturnCodeAbnormal("8996", keyForm);
            return null;
        }

        // The null test comes first so the length calls cannot throw; a number passes only if
        // GF.verifyNumber accepts it and it is 11 to 25 characters long, e.g. a 16-digit card
        // passes and a 10-digit one gets 8996.
        if(cardno == null || !GF.verifyNumber(cardno) || cardno.length() > 25 || cardno.length() < 11){
            SetReturnCodeAbnormal("8996", cardno);
            return null;
        } else {
            // Side effect on shared state: the inherited cardType is overwritten on every accepted
            // call and then copied into the request, so a 16-digit number sends type "0".
            this.cardType = getCardType(cardno);
        }

        // Checked last, so a bad key form or card number is reported before bad transaction data.
        if(!GF.verifyHex(transactionData)){
            SetReturnCodeAbnormal("8996", transactionData);
            return null;
        }

        //填充并使用api
        cmdBean.setApiName("Epayoffset.Generate.Domestic");
        cmdBean.setKeyForm(keyForm);
        cmdBean.setCardno2(cardno);
        cmdBean.setTransactionData(transactionData);
        cmdBean.setCardType(cardType);
        // Marks the request as domestic; the EpayPassword requests use the same flag constant.
        cmdBean.setFlag(HSMConstants.DOMESTIC_FLAG);

        // The reply is cast back to the request's bean class, so a reply of another class would
        // throw ClassCastException here.
        EpayOffsetGenerateDomesticBean respBean = (EpayOffsetGenerateDomesticBean) Communication.travel(cmdBean);

        if (respBean == null) {
            SetReturnCodeToBeanNullError("8999", cmdBean.mapToString());
            return null;
        } else {
            // 解析Bean的数据
            String returnCode = respBean.getReturnCode();
            // On a normal code the reply supplies both values, returned as {clear PIN, offset} in
            // that order.
            if (isReturnCodeNormal(returnCode)) {
                String[] strings = new String[2];
                clearPwd = respBean.getClearPwd();
                offset = respBean.getOffset();
                strings[0] = clearPwd;
                strings[1] = offset;
                return strings;
            } else {
                // The service's own code is recorded with both the request and reply dumps, so the
                // caller can see why it failed.
                SetReturnCodeAbnormal(returnCode, cmdBean.mapToString(), respBean.mapToString());
                return null;
            }
        }
    }

    /**
     *
     * @param pinblock      16位HEX Pinblock 或 Pinblock信封
     * @param factor        因子
     * @param keyType       密钥类型
     * @param keyID         密钥ID
     * @param ePayOffset    Offset
     * @param keyForm       ePay Key Form
     * @return true:验证通过 false:验证不通过
     */
    public boolean epayOffsetVerfiy(String pinblock, String factor, String keyType, String keyID, String ePayOffset, String keyForm) {

        // Stays false if the pinblock fails both format checks, in which case 8996 is recorded and
        // no Offset is built.
        boolean bRes = false;
        Pinblock pb = null;
        Offset o = null;
        // Exactly 16 hex characters is treated as a raw pinblock under key keyID in zone keyType,
        // formed with the card number factor; anything else must pass the envelope check, and
        // then keyType and keyID are not used. The offset is checked against factor.
        if (GF.verifyHex(pinblock, 16)){
            pb = PinblockFactory.getInstance(keyID, keyType, factor, pinblock);
            o = OffsetFactory.getInstance(ePayOffset, factor);
        }else if(PinblockEnvelope.checkEnvelope(pinblock)){
            pb = PinblockFactory.getInstance(pinblock);
            o = OffsetFactory.getInstance(ePayOffset, factor);
        }else {
            SetReturnCodeAbnormal("8996", pinblock);
            return bRes;
        }
        // The outcome comes entirely from Offset.verify; this method records no code of its own
        // for a mismatch.
        bRes = o.verify(pb);
        return bRes;
    }

    /**
     * Checks the envelope, then the card number, then the weak-password list, and sends them for
     * an offset; returns the offset or null.
     */
    public String verfiyWeakPassGenOffset(String envelope, String cardno,ArrayList lowPasswords ) {
        String r = null;
        IcbcOffsetDomesticEbbBean e = new IcbcOffsetDomesticEbbBean();
        String lowPassWord = null;

        if (!PinblockEnvelope.checkEnvelope(envelope)) {
            SetReturnCodeAbnormal("8996", envelope);
            return null;
        } else if (!GF.verifyNumber(cardno) || cardno.length() > 25 || cardno.length() < 11) {
            SetReturnCodeAbnormal("8996", cardno);
            return null;
        }

        // Elements are joined with commas via toString, e.g. ["123456", "111111"] becomes
        // "123456,111111".
        if(lowPasswords != null && lowPasswords.size() > 0){
            lowPassWord = lowPasswords.get(0).toString();
            for(int i=1;i<lowPasswords.size();i++){
                lowPassWord = lowPassWord + "," + lowPasswords.get(i).toString();
            }
        }else {
            // A null or empty list is rejected; lowPassWord is still null at this point, so null
            // is the value recorded with the error.
            SetReturnCodeAbnormal("8996", lowPassWord);
            return null;
        }

        e.setApiName("Offset.Generate.Domestic.Ebb");
        e.setEnvelope(envelope);
        e.setCardno2(cardno);
        e.setLowPassword(lowPassWord);

        IcbcOffsetDomesticEbbBean respBean = (IcbcOffsetDomesticEbbBean) Communication.travel(e);
        if (respBean == null) {
            SetReturnCodeToBeanNullError("8999", e.mapToString());
            return null;
        } else {
            // 解析Bean的数据
            String returnCode = respBean.getReturnCode();
            if (isReturnCodeNormal(returnCode)) {
                // Only the offset is taken from the reply; unlike epayOffsetGenerateDomestic, no
                // clear PIN is returned.
                r = respBean.getOffset();
                return r;
            } else {
                SetReturnCodeAbnormal(returnCode, e.mapToString(), respBean.mapToString());
                return null;
            }
        }
    }

    public String getKeyForm() {
        return keyForm;
    }


    public void setKeyForm(String keyForm) {
        this.keyForm = keyForm;
    }


    public String getCardno2() {
        return cardno2;
    }


    public void setCardno2(String cardno2) {
        this.cardno2 = cardno2;
    }


    public String getTransactionData() {
        return transactionData;
    }

    public void setTransactionData(String transactionData) {
        this.transactionData = transactionData;
    }

}
