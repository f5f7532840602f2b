/*
 * Runs a set of e-bank password commands. Each public method checks its inputs locally, fills one
 * request bean with an API name, the domestic flag and, except for Ebankptransfer, storeFactor,
 * then passes it to Communication.travel and reads the reply bean. Rejected input and refused or
 * missing replies are not thrown: they leave a return code, reason code and message in the
 * inherited HSMResult state and return null or false. The stores live on the instance. Generate
 * and generateFromPinblockEnvelope set storeSha1 and storeSm4pass, which later verify and modify
 * calls on the same instance send.
 */
package com.icbc.hsmv.crypto.verifyService.Ebank;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.crypto.commands.HSMResult;
import com.icbc.hsmv.crypto.verifyService.pinblock.PinblockEnvelope;
import com.icbc.hsmv.json.api.EbankpAlterpassBean;
import com.icbc.hsmv.json.api.EbankpEnvelopeOffsetBean;
import com.icbc.hsmv.json.api.EbankpOffsetBean;
import com.icbc.hsmv.json.api.EbankpTransferBean;
import com.icbc.hsmv.json.api.EbankpVesha1OffsetBean;
import com.icbc.hsmv.json.api.EbankpVesm4Bean;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class EbankPassword extends HSMResult {
    private String storeFactor;
    private String store3DesSha1;
    private String storeSm4pass;
    /**
     * newStore3DesSha1 and newStoreSm4pass hold only the results of the last successful modify;
     * modify does not copy them into the current stores.
     */
    private String newStore3DesSha1;
    private String newStoreSm4pass;
    /**
     * storeSha1 is the value the SHA1 paths send; the three-argument getInstance sets it, and each
     * successful generate replaces it.
     */
    private String storeSha1;

    public static EbankPassword getInstance() {
        // Leaves every store and storeFactor null. This class has no setter for storeFactor, so
        // every request from such an instance carries a null factor.
        return new EbankPassword();
    }
    /**
     * The first argument is kept as storeSha1, which verify and modify send for SHA1 and generate
     * replaces. storeFactor is sent to every command as given, with no local check.
     */
    public static EbankPassword getInstance(String store3DesSha1, String storeFactor, String storeSm4pass) {
        EbankPassword ebankPassword = new EbankPassword();
        ebankPassword.storeFactor = storeFactor;
        ebankPassword.storeSha1 = store3DesSha1;
        ebankPassword.storeSm4pass = storeSm4pass;
        return ebankPassword;
    }
    //网银pinblock转加密
    public String Ebankptransfer(String brno, String workdate, String workface, String cardno,
                                 byte[] pinBlock) {

        String redecpass = null;
        // The reason code is set before the message because the message looks up errCodeTable with
        // the inherited resoncode field. Swapping the two lines would report the previous reason.
        if (!GF.verifyNumber(brno, 15)) {
            //机构号错误
            super.setreturncode("0008");
            super.setresoncode("8996");
            super.setmessage(HSMConstants.errCodeTable.get(resoncode) + " brno " +
                    brno);
            return redecpass;
        }
        if (!GF.verifyNumber(cardno)) {
            //交易卡号错误
            super.setreturncode("0008");
            super.setresoncode("8996");
            super.setmessage(HSMConstants.errCodeTable.get(resoncode) + " cardno " +
                    cardno);
            return redecpass;
        }
        // The pinblock bytes are hex-encoded for this check and again for the bean and the
        // message, so the request carries hex text, not raw bytes.
        if (!GF.verifyHex(Hex.toHexString(pinBlock))) {
            //pinblock错误
            super.setreturncode("0008");
            super.setresoncode("8996");
            super.setmessage(HSMConstants.errCodeTable.get(resoncode) + " pinblock " +
                    Hex.toHexString(pinBlock));
            return redecpass;
        }
        EbankpTransferBean bean = new EbankpTransferBean();
        bean.setApiName("EbankpTransfer.transfer");
        bean.setFlag(HSMConstants.DOMESTIC_FLAG);
        bean.setBrno(brno);
        bean.setCardno(cardno);
        bean.setPinBlock(Hex.toHexString(pinBlock));
        bean.setWorkdate(workdate);
        bean.setWorkface(workface);

        // The reply is cast to the request's bean type. A null reply is taken as no reply and gets
        // reason 8999, with the request text in the message.
        final EbankpTransferBean rbean = (EbankpTransferBean) Communication.travel(bean);

        if (rbean == null) {
            //未收到返回
            super.setreturncode("0008");
            super.setresoncode("8999");
            super.setmessage(HSMConstants.errCodeTable.get(resoncode) + " " +
                    bean.mapToString());
            return redecpass;
        }


        String returnCode = rbean.getReturnCode();
        // On a normal code, the result comes from the reply. Otherwise the request and reply texts
        // go to SetReturnCodeAbnormal and the caller gets null, the same result as rejected input,
        // so callers must read the return code to tell the two apart.
        if (isReturnCodeNormal(returnCode)) {
            redecpass = rbean.getredecpass();
            return redecpass;
        } else {
            SetReturnCodeAbnormal(returnCode, bean.mapToString(), rbean.mapToString());
            return null;
        }
    }


    /**
     * ebankOffset
     * @param pinBlock   密码键体  传输密文的pin
     * @param algoringName  3DESwithSHA1&&SM4withSM3、3DESwithSHA1 或 SM4withSM3
     * @return     生成 校验因子
     */
    public String[] generate(SM4TransferPinblock pinBlock, String algoringName) {
        //pikfrom 和 transferPinBlock 是传入的
        String[] store = null;
        String transferPinblock = pinBlock.getTransferPinblock();
        String pikfrom = pinBlock.getPikFrom();
        String transferFactor = pinBlock.getTransferFactor();//导入的为流水号

        // Three algorithm names are accepted, compared without case; any other name, or null, sets
        // 8995 before a request is built. The name changes only how the reply is copied into the
        // result, not what is sent.
        if (algoringName != null && (algoringName.equalsIgnoreCase("3DESwithSHA1&&SM4withSM3")||
                algoringName.equalsIgnoreCase("3DESwithSHA1")||algoringName.equalsIgnoreCase("SM4withSM3"))) {
            // Checks run in order: factor, pinblock, key. The first failure returns null with 8996
            // and the offending value.
            if (!GF.verifyHex(transferFactor)) {
                SetReturnCodeAbnormal("8996", transferFactor);
                return store;
            }
            if (!GF.verifyBase64(transferPinblock)) {
                SetReturnCodeAbnormal("8996", transferPinblock);
                return store;
            }
            if (pikfrom == null) {
                SetReturnCodeAbnormal("8996", pikfrom);
                return store;
            }
            EbankpOffsetBean bean = new EbankpOffsetBean();
            bean.setApiName("EbankpOffset.generate");
            bean.setFlag(HSMConstants.DOMESTIC_FLAG);
            bean.setPikfrom(pikfrom);
            bean.setStoreFactor(storeFactor); //输入校验因子
            bean.setTransferFactor(transferFactor); //输入流水号传输因子
            bean.setTransferPinblock(transferPinblock);//输入传输密文pin
            EbankpOffsetBean rbean = (EbankpOffsetBean) Communication.travel(bean);
            if (rbean == null) {
                SetReturnCodeToBeanNullError("8999", bean.mapToString());
                return store;
            }
            String returnCode = rbean.getReturnCode();
            if (isReturnCodeNormal(returnCode)) {
                // Example: with "3DESwithSHA1" the result is {SHA1 store, null}. With "SM4withSM3"
                // the SM4 store moves into slot 0 and slot 1 is null, so callers must pick the
                // slot by the name they passed.
                store = new String[2];
                if (algoringName.equalsIgnoreCase("3DESwithSHA1&&SM4withSM3")) {
                    store[0] = rbean.getStoreSha1();
                    store[1] = rbean.getStoreSm4pass();
                }else if(algoringName.equalsIgnoreCase("3DESwithSHA1")) {
                    store[0] = rbean.getStoreSha1();
                    store[1] = null;
                }else if(algoringName.equalsIgnoreCase("SM4withSM3")) {
                    store[0] = rbean.getStoreSm4pass();
                    store[1] = null ;
                }

                // Both stores are kept whatever the algorithm name, so a later verify or modify on
                // this instance can use either one.
                storeSha1 = rbean.getStoreSha1();
                storeSm4pass = rbean.getStoreSm4pass();
            } else {
                // store is still null here, so a refused reply also yields null.
                SetReturnCodeAbnormal(returnCode, bean.mapToString(), rbean.mapToString());
            }
        } else {
            SetReturnCodeAbnormal("8995", algoringName);
            return store;//密码算法错误
        }
        return store;
    }

    public String[] generateFromPinblockEnvelope(PinblockEnvelope pinblockEnvelope) {
        String[] store = null;
        EbankpEnvelopeOffsetBean bean = null;
        // No local check runs on this path. The envelope's pinblock and storeFactor go out as
        // given, and a null envelope throws NullPointerException here.
        String pinblock = pinblockEnvelope.getPinblock();
        bean = new EbankpEnvelopeOffsetBean();
        ((EbankpEnvelopeOffsetBean) bean).setApiName("EbankpEnvelope.Offset.Gen");
        ((EbankpEnvelopeOffsetBean) bean).setEnvelope(pinblock);
        ((EbankpEnvelopeOffsetBean) bean).setFlag(HSMConstants.DOMESTIC_FLAG);
        ((EbankpEnvelopeOffsetBean) bean).setStoreFactor(storeFactor); //输入校验因子

        EbankpEnvelopeOffsetBean rbean = (EbankpEnvelopeOffsetBean) Communication.travel(bean);
        if (rbean == null) {
            SetReturnCodeToBeanNullError("8999", bean.mapToString());
            return store;
        }
        String returnCode = rbean.getReturnCode();
        if (isReturnCodeNormal(returnCode)) {
            // Both slots are always filled from the reply, unlike generate, which nulls slot 1 for
            // a single algorithm.
            store = new String[2];

            store[0] = rbean.getStoreSha1();
            store[1] = rbean.getStoreSm4pass();


            storeSha1 = rbean.getStoreSha1();
            storeSm4pass = rbean.getStoreSm4pass();
        } else {
            SetReturnCodeAbnormal(returnCode, bean.mapToString(), rbean.mapToString());
        }

        return store;
    }





    //密码校验
    public boolean verify(SM4TransferPinblock pinBlock, String algoringName) {
        boolean ret = false;
        String transferPinblock = pinBlock.getTransferPinblock();
        String pikfrom = pinBlock.getPikFrom();
        String transferFactor =  pinBlock.getTransferFactor() ; //导入的为流水号
        // Only "SHA1" and "SM4withSM3" are accepted here, so names that generate takes, such as
        // "3DESwithSHA1", end in 8995. The two branches below test different names, so at most one
        // request is sent.
        if (algoringName != null && (algoringName.equalsIgnoreCase("SHA1")||algoringName.equalsIgnoreCase("SM4withSM3"))) {
            if (!GF.verifyHex(transferFactor)) {
                SetReturnCodeAbnormal("8996", transferFactor);
                return false;
            }
            if (!GF.verifyBase64(transferPinblock)) {
                SetReturnCodeAbnormal("8996", transferPinblock);
                return false;
            }
            if(algoringName.equalsIgnoreCase("SHA1")) {
                // The SHA1 path sends the store from the three-argument getInstance or from the
                // last generate; it must pass the hex check before anything is built.
                if (!GF.verifyHex(storeSha1)) {
                    SetReturnCodeAbnormal("8996", storeSha1);
                    return false;
                }
               EbankpVesha1OffsetBean bean = new EbankpVesha1OffsetBean();
               bean.setApiName("EbankpVesha1Offset.generate");
               bean.setFlag(HSMConstants.DOMESTIC_FLAG);
                // pikfrom is checked after the bean is created, but a null key still returns false
                // before any request is sent.
                if (pikfrom == null) {
                    SetReturnCodeAbnormal("8996", pikfrom);
                    return false;
                }
                bean.setPikfrom(pikfrom);
                bean.setStoreFactor(storeFactor); //输入校验因子
                bean.setTransferFactor(transferFactor); //输入流水号传输因子
                bean.setTransferPinblock(transferPinblock);//输入传输密文pin
                bean.setStoreSha1(storeSha1);

                EbankpVesha1OffsetBean rbean = (EbankpVesha1OffsetBean) Communication.travel(bean);
                if (rbean == null) {
                    SetReturnCodeToBeanNullError("8999", bean.mapToString());
                    return false;
                }
                String returnCode = rbean.getReturnCode();

                if (isReturnCodeNormal(returnCode)) {
                   // A successful SHA1 check also records the SM4 store from the reply, so a later
                   // SM4withSM3 verify or modify on this instance can use it.
                   storeSm4pass = rbean.getStoreSm4pass();
                   ret = true;
                } else {
                    SetReturnCodeAbnormal(returnCode, bean.mapToString(), rbean.mapToString());
                    return false;
                }

            }
            if(algoringName.equalsIgnoreCase("SM4withSM3")) {
                // The SM4 store is checked as Base64, while storeSha1 is checked as hex; the two
                // stores are different encodings.
                if (!GF.verifyBase64(storeSm4pass)) {
                    SetReturnCodeAbnormal("8996", storeSm4pass);
                    return false;
                }
                EbankpVesm4Bean bean = new EbankpVesm4Bean();
                bean.setApiName("EbankpVesm4.verify");
                bean.setFlag(HSMConstants.DOMESTIC_FLAG);
                if (pikfrom == null) {
                    SetReturnCodeAbnormal("8996", pikfrom);
                    return false;
                }
                bean.setPikfrom(pikfrom);
                bean.setStoreFactor(storeFactor); //输入校验因子
                bean.setTransferFactor(transferFactor); //输入流水号传输因子
                bean.setTransferPinblock(transferPinblock);//输入传输密文pin
                bean.setStoreSm4pass(storeSm4pass);

                EbankpVesm4Bean rbean = (EbankpVesm4Bean) Communication.travel(bean);
                if (rbean == null) {
                    SetReturnCodeToBeanNullError("8999", bean.mapToString());
                    return false;
                }
                String returnCode = rbean.getReturnCode();

                if (isReturnCodeNormal(returnCode)) {
                   // ret becomes true only here or in the SHA1 branch; every failure returns false
                   // directly.
                   ret = true;
                } else {
                    SetReturnCodeAbnormal(returnCode, bean.mapToString(), rbean.mapToString());
                    return false;
                }
            }
        } else {
            SetReturnCodeAbnormal("8995", algoringName);
            return false;//密码算法错误
        }
        return ret;
    }


    public String[] modify(SM4TransferPinblock oldPinBlock, SM4TransferPinblock pinBlock, String algoringName){
        String[] newstore = null;
        // The algorithm name is checked first, so a bad name returns null with 8995 even when both
        // pinblocks are also invalid.
        if (algoringName == null || (!algoringName.equalsIgnoreCase("SHA1")&&!algoringName.equalsIgnoreCase("SM4withSM3"))) {
            SetReturnCodeAbnormal("8995", algoringName);
            return newstore;//密码算法错误
        } else {
            String transferPinblock = oldPinBlock.getTransferPinblock();
            String pikfrom = oldPinBlock.getPikFrom();
            String transferFactor =  oldPinBlock.getTransferFactor() ; //导入的为流水号

            String newTransferPinblock = pinBlock.getTransferPinblock();
            String newPikfrom = pinBlock.getPikFrom();
            String newTransferFactor =  pinBlock.getTransferFactor() ; //不变

            if(!GF.verifyHex(transferFactor)) {
                SetReturnCodeAbnormal("8996",transferFactor);
                return null;
            }

            if (!GF.verifyBase64(transferPinblock)) {
                SetReturnCodeAbnormal("8996",transferPinblock);
                return null;
            }
            if(!GF.verifyHex(newTransferFactor)) {
                SetReturnCodeAbnormal("8996",newTransferFactor);
                return null;
            }

            if (!GF.verifyBase64(newTransferPinblock)) {
                SetReturnCodeAbnormal("8996",newTransferPinblock);
                return null;
            }
            // Old and new pinblocks must share the transfer factor and pikFrom, because the
            // request carries only one of each. Example: factors {0x1A} and {0x1A} pass; {0x1A}
            // and {0x1B} return null with 8996 and a fixed message instead of the value.
            if(!transferFactor.equalsIgnoreCase(newTransferFactor)) {
                SetReturnCodeAbnormal("8996","新旧传输密文的传输因子不一致");
                return null;
            }

            if (pikfrom == null) {
                SetReturnCodeAbnormal("8996",pikfrom);
                return null;
            }
            if (newPikfrom == null){
                SetReturnCodeAbnormal("8996",newPikfrom);
                return null;
            }
            if(!pikfrom.equalsIgnoreCase(newPikfrom)) {
                SetReturnCodeAbnormal("8996","新旧传输密文的传输密钥pikFrom上送不一致");
                return null;
            }

            // Only the old pinblock's factor and key go into the request; the new pinblock
            // contributes just its ciphertext as transferPinblockn.
            EbankpAlterpassBean bean = new EbankpAlterpassBean();
            bean.setApiName("EbankpAlterpass.generate");
            bean.setFlag(HSMConstants.DOMESTIC_FLAG);
            bean.setPikfrom(pikfrom);
            bean.setStoreFactor(storeFactor);
            bean.setTransferFactor(transferFactor);
            bean.setTransferPinblock(transferPinblock);
            bean.setTransferPinblockn(newTransferPinblock);


            // AlterType "1" sends the SHA1 store and "2" the SM4 store; only the chosen store is
            // set on the bean, and it must pass its own format check first.
            if(algoringName.equalsIgnoreCase("SHA1")) {
                if (!GF.verifyHex(storeSha1)) {
                    SetReturnCodeAbnormal("8996",storeSha1);
                    return null;
                }
                bean.setStoreSha1(storeSha1);
                bean.setAlterType("1");
            }
            if(algoringName.equalsIgnoreCase("SM4withSM3")) {
                if (!GF.verifyBase64(storeSm4pass)) {
                    SetReturnCodeAbnormal("8996",storeSm4pass);
                    return null;
                }
                bean.setStoreSm4pass(storeSm4pass);
                bean.setAlterType("2");
            }

            EbankpAlterpassBean rbean = (EbankpAlterpassBean) Communication.travel(bean);
            if(rbean == null) {
                SetReturnCodeToBeanNullError("8999",bean.mapToString());
                return null;
            }
            String returnCode = rbean.getReturnCode();

            if(isReturnCodeNormal(returnCode)){

                // The new stores come from the reply's o-suffixed fields and are kept for the
                // getters, while storeSha1 and storeSm4pass keep their old values. The returned
                // array always has the SHA1 store first, whichever algorithm was named.
                newStore3DesSha1 = rbean.getStoreSha1o();
                newStoreSm4pass = rbean.getStoreSm4passo();
                newstore = new String[]{newStore3DesSha1,newStoreSm4pass};
            }else {
                SetReturnCodeAbnormal(returnCode, bean.mapToString(), rbean.mapToString());
                return null;
            }
            return newstore;
        }
    }


    /**
     * Returns null until a modify on this instance succeeds.
     */
    public String getNewStore3DesSha1() {
        return newStore3DesSha1;
    }

    public String getNewStoreSm4pass() {
        return newStoreSm4pass;
    }

    /**
     * Returns the SM4 store from the three-argument getInstance, the last generate, or the last
     * successful SHA1 verify, whichever ran most recently.
     */
    public String getStoreSm4pass() {
        return storeSm4pass;
    }
}
