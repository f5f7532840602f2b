/*
 * Holds one stored ePay password record (SHA1 hash, store factor, SM4 ciphertext and PVK index)
 * and drives the HSM commands that create or check it. The generate methods turn a transfer
 * pinblock or a pinblock envelope into SM4 ciphertext, which they both return and keep in
 * storeSm4pass. verify checks a transfer pinblock against the stored SHA1 hash or the stored SM4
 * ciphertext. Each command is validated locally first, sent with Communication.travel, and
 * reported through the inherited HSMResult codes: 8995 for an unknown flag, 8996 for bad input,
 * 8999 for no reply, or the service's own code.
 */
package com.icbc.hsmv.crypto.verifyService.Epay;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.crypto.verifyService.pinblock.PinblockEnvelope;
import com.icbc.hsmv.json.api.EpayOffsetGenEbankpBean;
import com.icbc.hsmv.json.api.EpayOffsetGenZBean;
import com.icbc.hsmv.json.api.EpayVesha1OffsetGenBean;
import com.icbc.hsmv.json.api.EpayVesm4Bean;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class EpayPassword extends HSMResult{
    private String storeSha1;//HEX编码密码哈希值
    private String storeFactor;//存储因子
    /**
     * Replaced by each successful generate, generateFromPinblockEnvelope and SHA1 verify, so
     * getStoreSm4pass reflects the last such call.
     */
    private String storeSm4pass;//base64 sm4密文
    private String pvkFrom;//PVK密钥索引

    /**
     * All four fields start null and nothing shown here sets pvkFrom later, so no operation can
     * succeed on this instance: each one stops on the null pvkFrom unless an earlier check fails
     * first.
     */
    public static EpayPassword getInstance(){
        return new EpayPassword();
    }

    /**
     * Stores the values as given; nothing is checked until an operation needs them, e.g. storeSha1
     * is only checked on the SHA1 verify path.
     */
    public static EpayPassword getInstance(String storeSha1, String storeFactor, String storeSm4pass, String pvkFrom){
        EpayPassword ePayPassword = new EpayPassword();
        ePayPassword.storeFactor = storeFactor;
        ePayPassword.storeSha1 = storeSha1;
        ePayPassword.storeSm4pass = storeSm4pass;
        ePayPassword.pvkFrom = pvkFrom;
        return ePayPassword;
    }

    /**
     * Takes the Base64 envelope string from the PinblockEnvelope object and checks its format,
     * then requires pvkFrom and storeFactor before sending Epay.Offset.Gen.Z.
     */
    public String generateFromPinblockEnvelope(PinblockEnvelope pinblockEnvelope){
        String storeSm4pass = null;
        String pinblockEnvelope_b64sm2e = null;
        TranMessageBean cmdBean = null;
        pinblockEnvelope_b64sm2e = pinblockEnvelope.getPinblock();
        boolean bCheckResult = PinblockEnvelope.checkEnvelope(pinblockEnvelope_b64sm2e);
        // A null or malformed envelope goes to the else branch and gets 8996 with that value.
        if (pinblockEnvelope_b64sm2e != null && bCheckResult){
            if(pvkFrom == null){
                SetReturnCodeAbnormal("8996", pvkFrom);
                return null;
            }
            if(storeFactor==null){
                SetReturnCodeAbnormal("8996", storeFactor);
                return null;
            }
            cmdBean = new EpayOffsetGenZBean();
            ((EpayOffsetGenZBean) cmdBean).setApiName("Epay.Offset.Gen.Z");
            ((EpayOffsetGenZBean) cmdBean).setEnvelope(pinblockEnvelope_b64sm2e);
            ((EpayOffsetGenZBean) cmdBean).setPvkFrom(pvkFrom);
            ((EpayOffsetGenZBean) cmdBean).setFlag(HSMConstants.DOMESTIC_FLAG);
            ((EpayOffsetGenZBean) cmdBean).setStoreFactor(storeFactor);
            TranMessageBean respBean = (EpayOffsetGenZBean) Communication.travel(cmdBean);
            // A null reply or an abnormal code only records the error and falls through to the
            // final return, where the local storeSm4pass is still null.
            if(respBean == null){
                SetReturnCodeToBeanNullError("8999", cmdBean.mapToString());
            }else{
                String returnCode = respBean.getReturnCode();
                if(isReturnCodeNormal(returnCode)){
                    storeSm4pass = ((EpayOffsetGenZBean)respBean).getStoreSm4pass();
                    // Also kept on the instance, so a later SM4withSM3 verify on the same object
                    // sends this ciphertext.
                    this.storeSm4pass = ((EpayOffsetGenZBean)respBean).getStoreSm4pass();
                    return storeSm4pass;
                }else{
                    SetReturnCodeAbnormal(returnCode, cmdBean.mapToString(), respBean.mapToString());
                }
            }
        }else{
            // 若本地校验格式不通过，返回8996
            SetReturnCodeAbnormal("8996", pinblockEnvelope_b64sm2e);
            return null;
        }
        return storeSm4pass;
    }

    /**
     * 密码生成操作
     * @param epayTransferPinblock
     * @return 返回storeSm4pass，同时存储到storeSm4pass对象属性
     */
    public String generate(EpayTransferPinblock epayTransferPinblock){
        // Checks run in a fixed order and the first failure decides which value is recorded with
        // 8996: transfer factor, transfer pinblock, PIK index, PVK index, then store factor.
        String transferPinblock= null;
        String pikFrom= null;
        String transferFactor= null;
        String storeSm4pass = null;

        transferPinblock = epayTransferPinblock.getTransferPinblock();
        pikFrom = epayTransferPinblock.getPikFrom();
        transferFactor = epayTransferPinblock.getTransferFactor();


        // The factor comes from EpayTransferPinblock as the hex of its byte array, so 32 hex
        // characters means a 16-byte factor.
        if (!GF.verifyHex(transferFactor, 32)){
            SetReturnCodeAbnormal("8996", transferFactor);
            return storeSm4pass;
        }
        // The transfer pinblock must be Base64 and is passed on unchanged.
        if (!GF.verifyBase64(transferPinblock)){
            SetReturnCodeAbnormal("8996", transferPinblock);
            return storeSm4pass;
        }
        if(pikFrom == null){
            SetReturnCodeAbnormal("8996", pikFrom);
            return storeSm4pass;
        }
        if(pvkFrom == null){
            SetReturnCodeAbnormal("8996", pvkFrom);
            return storeSm4pass;
        }
        if(storeFactor==null){
            SetReturnCodeAbnormal("8996", storeFactor);
            return null;
        }
        // One request carries the transfer side (PIK index, transfer factor, pinblock) and the
        // store side (PVK index, store factor).
        EpayOffsetGenEbankpBean epayOffsetGenEbankpBean = new EpayOffsetGenEbankpBean();
        epayOffsetGenEbankpBean.setApiName("EpayOffset.GenEbankp");
        epayOffsetGenEbankpBean.setFlag(HSMConstants.DOMESTIC_FLAG);
        epayOffsetGenEbankpBean.setPikFrom(pikFrom);
        epayOffsetGenEbankpBean.setPvkFrom(pvkFrom);
        epayOffsetGenEbankpBean.setStoreFactor(storeFactor);
        epayOffsetGenEbankpBean.setTransferFactor(transferFactor);
        epayOffsetGenEbankpBean.setTransferPinblock(transferPinblock);
        // 发送命令
        EpayOffsetGenEbankpBean cmdBeanSend = (EpayOffsetGenEbankpBean) epayOffsetGenEbankpBean;
        EpayOffsetGenEbankpBean cmdBeanReceive = (EpayOffsetGenEbankpBean) Communication.travel(cmdBeanSend);
        // Failure paths return the local storeSm4pass, which is still null here.
        if(cmdBeanReceive == null){
            SetReturnCodeToBeanNullError("8999", cmdBeanSend.mapToString());
            return storeSm4pass;
        }else{
            String returnCode = cmdBeanReceive.getReturnCode();
            if(isReturnCodeNormal(returnCode)){
                EpayOffsetGenEbankpBean cmdBeanResp = (EpayOffsetGenEbankpBean) cmdBeanReceive;
                storeSm4pass = cmdBeanResp.getStoreSm4pass();
                // The new ciphertext is both returned and stored on the instance; on any failure
                // the instance keeps its previous value.
                this.storeSm4pass = cmdBeanResp.getStoreSm4pass();
            }else{
                SetReturnCodeAbnormal(returnCode, cmdBeanSend.mapToString(), cmdBeanReceive.mapToString());
                return storeSm4pass;
            }
        }
        return storeSm4pass;
    }

    /**
     * 密码验证操作
     * @param epayTransferPinblock
     * @param flag 签名算法标志位（ SHA1,SM4withSM3）
     * @return 返回验证结果
     */
    public boolean verify(EpayTransferPinblock epayTransferPinblock, String flag){
        // Shared checks come first (flag, transfer factor, transfer pinblock, PIK index, then the
        // instance's PVK index); only after all of them pass does the flag pick one of the two
        // commands.
        boolean bool = false;
        String transferPinblock= null;
        String pikFrom= null;
        String transferFactor= null;
        transferPinblock = epayTransferPinblock.getTransferPinblock();
        pikFrom = epayTransferPinblock.getPikFrom();
        transferFactor = epayTransferPinblock.getTransferFactor();

        // The flag is matched ignoring case, so "sha1" is accepted; anything else, including null,
        // gets 8995 rather than 8996.
        if(!(flag!=null && (flag.equalsIgnoreCase("SHA1")|| flag.equalsIgnoreCase("SM4withSM3")))){
            SetReturnCodeAbnormal("8995", flag);
            return bool;
        }
        if(!GF.verifyHex(transferFactor, 32)){
            SetReturnCodeAbnormal("8996", transferFactor);
            return bool;
        }

        if (!GF.verifyBase64(transferPinblock)){
            SetReturnCodeAbnormal("8996", transferPinblock);
            return bool;
        }

        if(pikFrom==null){
            SetReturnCodeAbnormal("8996", pikFrom);
            return bool;
        }

        if(this.pvkFrom==null){
            SetReturnCodeAbnormal("8996", this.pvkFrom);
            return bool;
        }
        if(flag.equalsIgnoreCase("SHA1")){
            // The stored hash must pass the 80-character hex check, and it is checked only on this
            // path.
            if(!GF.verifyHex(this.storeSha1, 80)){
                SetReturnCodeAbnormal("8996", this.storeSha1);
                return bool;
            }
            EpayVesha1OffsetGenBean epayVesha1OffsetGenBean = new EpayVesha1OffsetGenBean();
            epayVesha1OffsetGenBean.setApiName("EpayVesha1Offset");
            epayVesha1OffsetGenBean.setFlag(HSMConstants.DOMESTIC_FLAG);
            epayVesha1OffsetGenBean.setPikFrom(pikFrom);
            epayVesha1OffsetGenBean.setPvkFrom(pvkFrom);
            epayVesha1OffsetGenBean.setStoreFactor(storeFactor);
            epayVesha1OffsetGenBean.setTransferFactor(transferFactor);
            epayVesha1OffsetGenBean.setTransferPinblock(transferPinblock);
            epayVesha1OffsetGenBean.setStoreSha1(storeSha1);
            // 发送命令
            EpayVesha1OffsetGenBean cmdBeanSend = (EpayVesha1OffsetGenBean) epayVesha1OffsetGenBean;
            EpayVesha1OffsetGenBean cmdBeanReceive = (EpayVesha1OffsetGenBean) Communication.travel(cmdBeanSend);
            if(cmdBeanReceive == null){
                SetReturnCodeToBeanNullError("8999", cmdBeanSend.mapToString());
                return bool;
            }else{
                String returnCode = cmdBeanReceive.getReturnCode();
                if(isReturnCodeNormal(returnCode)){
                    EpayVesha1OffsetGenBean cmdBeanResp = (EpayVesha1OffsetGenBean) cmdBeanReceive;
                    // No local variable shadows the field, so a successful SHA1 check also
                    // replaces the instance's storeSm4pass with the value from the reply.
                    storeSm4pass = cmdBeanResp.getStoreSm4pass();
                    bool = true;
                }else{
                    SetReturnCodeAbnormal(returnCode, cmdBeanSend.mapToString(), cmdBeanReceive.mapToString());
                    return bool;
                }
            }
        }
        // The two flag values exclude each other, so only one branch runs; this one sends the
        // instance's current storeSm4pass, which must be Base64.
        if(flag.equalsIgnoreCase("SM4withSM3")){
            if(!GF.verifyBase64(storeSm4pass)) {
                SetReturnCodeAbnormal("8996", storeSm4pass);
                return bool;
            }else{
                EpayVesm4Bean epayVesm4Bean = new EpayVesm4Bean();
                epayVesm4Bean.setApiName("EpayVesm4.verify");
                epayVesm4Bean.setFlag(HSMConstants.DOMESTIC_FLAG);
                epayVesm4Bean.setPikFrom(pikFrom);
                epayVesm4Bean.setPvkFrom(pvkFrom);
                epayVesm4Bean.setStoreFactor(storeFactor);
                epayVesm4Bean.setTransferFactor(transferFactor);
                epayVesm4Bean.setTransferPinblock(transferPinblock);
                epayVesm4Bean.setStoreSm4pass(storeSm4pass);
                EpayVesm4Bean cmdBeanSend = (EpayVesm4Bean) epayVesm4Bean;
                EpayVesm4Bean cmdBeanReceive = (EpayVesm4Bean) Communication.travel(cmdBeanSend);
                if(cmdBeanReceive == null){
                    SetReturnCodeToBeanNullError("8999", cmdBeanSend.mapToString());
                    return bool;
                } else{
                    String returnCode = cmdBeanReceive.getReturnCode();
                    if(isReturnCodeNormal(returnCode)){
                        // A normal reply code is the success signal; nothing else is read from the
                        // reply.
                        bool=true;
                    }else{
                        SetReturnCodeAbnormal(returnCode, cmdBeanSend.mapToString(), cmdBeanReceive.mapToString());
                        return bool;
                    }
                }
            }
        }
        // True only when the selected command returned a normal code.
        return bool;
    }

    /**
     * Null until a generate call or a SHA1 verify succeeds, or a value is passed to getInstance.
     */
    public String getStoreSm4pass() {
        return storeSm4pass;
    }
}
