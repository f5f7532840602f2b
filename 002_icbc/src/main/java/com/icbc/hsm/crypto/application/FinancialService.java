/*
 * Wraps hardware security module calls for PIN work: enciphering and generating PINs, translating
 * PIN blocks from one key to another, generating and verifying online-banking passwords, and the
 * deprecated offset and payment-password routines. Each method creates a new HsmDESAPIs,
 * HsmSM4APIs, EbankAPIs or Baghsm object, passes its arguments on, and reads the status code from
 * slot 0 of the returned string array through AbstractHsmCmd.isReturnCodeNormal. Most paths then
 * record a StatService timing entry with the System.nanoTime start and a size that is the sum of
 * the input lengths. No state is shared between calls apart from the static logger, so the methods
 * need no particular call order.
 */
package com.icbc.hsm.crypto.application;

import com.icbc.hsm.crypto.api.EbankAPIs;
import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.api.HsmSM4APIs;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.encoders.Hex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinancialService {
    /**
     * One static logger serves the instance methods and the static deprecated ones alike.
     */
    private static Logger logger = LoggerFactory
            .getLogger(FinancialService.class);

    /**
     * pinBlock
     *
     * @param pinBlock
     * @param account
     * @param pinDEK
     * @return /* ret, //ret;
     * szPinBlock, //8字节pinBlock
     * pinBlock为null代表无密码
     * alldata	[0]=ret,[1]=pinBlock{
     * "0000","B6A0 07CC 5780 364B", "0"
     * },
     * @see
     */
    public String[] encipherPin(String pinBlock, String account, String pinDEK) {
        // Taken before the API object is built, so the recorded time covers the whole HSM round
        // trip and is handed to insertPerformance as its last argument.
        long start = System.nanoTime();
        String[] alldata = null;

        HsmDESAPIs desapis = new HsmDESAPIs();
        // HsmDESAPIs.encipherPin takes the key, the account and then the clear PIN.
        alldata = desapis.encipherPin(pinDEK, account, pinBlock);

        // The recorded size is the sum of the three string lengths; for example, a 6-digit PIN, a
        // 19-digit account and a 32-character key give 57.
        long dataLen = pinBlock.length()
                + account.length()
                + pinDEK.length();
        // The success flag comes from slot 0 of the API result, so the API has to return an array
        // with at least one slot.
        StatService.getInstance().insertPerformance(
                StatService.TYPE_API_APP,
                "FinancialService.encipherPin",
                dataLen,
                AbstractHsmCmd.isReturnCodeNormal(alldata[0]), start);
        return alldata;
    }

    /**
     * 生成随机密码
     *
     * @param
     * @return
     * @see
     */
    public String[] generateRandomPin(String account, int length, String pinEncKey_Use) {
        long start = System.nanoTime();
        String[] alldata = null;
        HsmDESAPIs desapis = new HsmDESAPIs();
        // The API takes the key, the account and then the length.
        alldata = desapis.generateRandomPin(pinEncKey_Use, account, length);

        // The length argument is an int, not a string, so only the account and key lengths make up
        // the size.
        long dataLen = account.length() + pinEncKey_Use.length();
        StatService.getInstance().insertPerformance(
                StatService.TYPE_API_APP,
                "FinancialService.generateRandomPin",
                dataLen,
                AbstractHsmCmd.isReturnCodeNormal(alldata[0]), start);
        return alldata;
    }

    /**
     * Reencipher PIN block from TPK to TPK
     *
     * @param sourcePinBlockString 源pinBlock
     * @param keyInfoTypeSource    源PIN密钥类型(该密钥可以用零主密钥和零密钥两种密钥来加密)
     * @param sourcePekString      源PEK(PIN密钥)
     * @param destPekString        目的PEK(PIN密钥)
     * @param msgId                用于返回输出缓冲区接收目标PIN BLOCK
     * @return err_code, //
     * "0000", "BA4E1ECF41042C1A", "77B759FE029AACA5", "77B759FE029AACA5",
     * "F9E19434F906BE0E", "sq123456789-01", format, //format;
     */
    public String[] reencipherPinBlock(String sourcePinBlockString,
                                       String keyInfoTypeSource,
                                       String msgId,
                                       String sourcePekString,
                                       String destPekString) {
        long start = System.nanoTime();
        // Starts as a one-slot array holding 9999. If no length combination below matches, this
        // array is returned, and 9999 is also the status the statistics see.
        String[] alldata = new String[1];
        alldata[0] = "9999";

        // 金桥密码加密
        if (sourcePinBlockString.matches("\\p{XDigit}{72}")
                && keyInfoTypeSource.matches("\\p{XDigit}{72}")) {
            HsmDESAPIs desapis = new HsmDESAPIs();
            // Both algorithm flags are fixed to "0" here, whereas reencipherPinBlock1 passes on
            // the flags its caller supplies.
            alldata = desapis.translatePinblock(sourcePinBlockString,
                    keyInfoTypeSource, sourcePekString, destPekString, msgId,
                    "0", "0");
        }
        // 国密加密
        if (sourcePinBlockString.matches("\\p{XDigit}{72}")
                && keyInfoTypeSource.matches("\\p{XDigit}{56}")) {
            HsmSM4APIs sm4apis = new HsmSM4APIs();
            alldata = sm4apis.translatePinblock(sourcePinBlockString, keyInfoTypeSource, sourcePekString, destPekString, msgId, "0", "0");
        }
        // 金桥=>国密
        if (sourcePinBlockString.matches("\\p{XDigit}{56}")
                && keyInfoTypeSource.matches("\\p{XDigit}{72}")) {
            HsmSM4APIs sm4apis = new HsmSM4APIs();
            alldata = sm4apis.translatePinblock(sourcePinBlockString, keyInfoTypeSource, sourcePekString, destPekString, msgId, "0", "0");
        }
        // 国密解密
        if (sourcePinBlockString.matches("\\p{XDigit}{56}")
                && keyInfoTypeSource.matches("\\p{XDigit}{56}")) {
            HsmSM4APIs sm4apis = new HsmSM4APIs();
            alldata = sm4apis.translatePinblock(sourcePinBlockString, keyInfoTypeSource, sourcePekString, destPekString, msgId, "0", "0");
        }

        // All five arguments are counted in the size, so msgId and both PEK strings must be
        // non-null by this point.
        long dataLen = sourcePinBlockString.length()
                + keyInfoTypeSource.length()
                + msgId.length()
                + sourcePekString.length()
                + destPekString.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
                "FinancialService.reencipherPinBlock", dataLen,
                AbstractHsmCmd.isReturnCodeNormal(alldata[0]), start);
        return alldata;
    }

    /**
     * Reencipher PIN block from TPK to TPK。新增了算法标识
     *
     * @param sourcePinBlockString          源pinBlock
     * @param keyInfoTypeSource             源PIN密钥类型(该密钥可以用零主密钥和零密钥两种密钥来加密)
     * @param sourcePekString               源PEK(PIN密钥)
     * @param destPekString                 目的PEK(PIN密钥)
     * @param msgId                         用于返回输出缓冲区接收目标PIN BLOCK
     * @param EncryptionAlgorithmFlagSource 源PIN密钥加密算法标识
     * @param EncryptionAlgorithmFlagDest   目的PIN密钥加密算法标识
     * @return err_code, //
     * "0000", "BA4E1ECF41042C1A", "77B759FE029AACA5", "77B759FE029AACA5",
     * "F9E19434F906BE0E", "sq123456789-01", format, //format;
     */
    public String[] reencipherPinBlock1(String sourcePinBlockString,
                                        String keyInfoTypeSource,
                                        String msgId,
                                        String sourcePekString,
                                        String destPekString,
                                        String EncryptionAlgorithmFlagSource,
                                        String EncryptionAlgorithmFlagDest) {
        long start = System.nanoTime();
        String[] alldata = new String[1];
        // Same 9999 default as reencipherPinBlock. It is returned unchanged when the length tests
        // below match nothing.
        alldata[0] = "9999";

        // These three are the only strings that the pattern tests and the size sum dereference.
        // Returning here also skips the statistics entry.
        if (sourcePinBlockString == null || keyInfoTypeSource == null || msgId == null) {
            return alldata;
        }

        // 金桥密码加密
        if (sourcePinBlockString.matches("\\p{XDigit}{72}")
                && keyInfoTypeSource.matches("\\p{XDigit}{72}")) {
            HsmDESAPIs desapis = new HsmDESAPIs();
            //目的或者源使用“05方式”密钥
            if("5".equalsIgnoreCase(EncryptionAlgorithmFlagSource) || "5".equalsIgnoreCase(EncryptionAlgorithmFlagDest)){
                // Reached when either flag equals "5". For example, source "0" with destination
                // "5" comes here. Because the literal is the receiver, a null flag counts as not
                // "5" rather than throwing.
                alldata = desapis.translatePinblock05(sourcePinBlockString,
                        keyInfoTypeSource, sourcePekString, destPekString, msgId,
                        EncryptionAlgorithmFlagSource, EncryptionAlgorithmFlagDest);
            }else{
                // Every other flag value, null included, takes the standard translation, and both
                // flags are passed on unchanged.
                alldata = desapis.translatePinblock(sourcePinBlockString,
                        keyInfoTypeSource, sourcePekString, destPekString, msgId,
                        EncryptionAlgorithmFlagSource, EncryptionAlgorithmFlagDest);
            }
        }
        // 国密加密
        if (sourcePinBlockString.matches("\\p{XDigit}{72}")
                && keyInfoTypeSource.matches("\\p{XDigit}{56}")) {
            // The SM4 branches make no "5" check: both flags go straight to
            // HsmSM4APIs.translatePinblock.
            HsmSM4APIs sm4apis = new HsmSM4APIs();
            alldata = sm4apis.translatePinblock(sourcePinBlockString, keyInfoTypeSource, sourcePekString, destPekString, msgId, EncryptionAlgorithmFlagSource, EncryptionAlgorithmFlagDest);
        }
        // 金桥=>国密
        if (sourcePinBlockString.matches("\\p{XDigit}{56}")
                && keyInfoTypeSource.matches("\\p{XDigit}{72}")) {
            HsmSM4APIs sm4apis = new HsmSM4APIs();
            alldata = sm4apis.translatePinblock(sourcePinBlockString, keyInfoTypeSource, sourcePekString, destPekString, msgId, EncryptionAlgorithmFlagSource, EncryptionAlgorithmFlagDest);
        }
        // 国密解密
        if (sourcePinBlockString.matches("\\p{XDigit}{56}")
                && keyInfoTypeSource.matches("\\p{XDigit}{56}")) {
            HsmSM4APIs sm4apis = new HsmSM4APIs();
            alldata = sm4apis.translatePinblock(sourcePinBlockString, keyInfoTypeSource, sourcePekString, destPekString, msgId, EncryptionAlgorithmFlagSource, EncryptionAlgorithmFlagDest);
        }

        // Only the three null-checked strings are counted here, so null PEK strings or flags
        // cannot break the size sum.
        long dataLen = sourcePinBlockString.length()
                + keyInfoTypeSource.length()
                + msgId.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
                "FinancialService.reencipherPinBlock", dataLen,
                AbstractHsmCmd.isReturnCodeNormal(alldata[0]), start);
        return alldata;
    }

    /**
     * ebank-EBPP产品,计算eBank密码pinCipher和pinInfo
     *
     * @param encodePin  CBC,ECB模式 金桥是 72相同取得 64
     * @param account    账号
     * @param validateLength  验证口令长度 4,6,8 需要 验证的口令长度 nDigitOut //输出pin位数
     * @param mac   验证码
     * @param zmk        主密钥
     * @return err_code,        返回码, // "0000", 0-成功，其他要错误码
     * pinCipher,       密码信息, // "****", EBankPIN 验证口令
     * pinInfo,         密文密钥, // "", 密文密钥
     */
    public String[] generateEbankPin(String encodePin, String account, byte[] validateLength, String mac, String zmk) {
        long start = System.nanoTime();
        // Stays a one-slot array holding 9999 when encodePin is neither 72 nor 56 characters long.
        String[] alldata = new String[]{"9999"};

        EbankAPIs eBankAPIs = new EbankAPIs();

        // The encodePin length selects the algorithm: 72 characters for TDES, 56 for SM4. No other
        // length is routed, and alldata then keeps the "9999" code. The API slots are (PIK, SM4
        // PVK, DES PVK, IV, account data, ID), as ICBCfeature.verifyEbankPin fills them.
        if (encodePin.length() == 72) {
            alldata = eBankAPIs.TDESpinGenerate(encodePin, zmk, null, validateLength, account, mac);
        } else if (encodePin.length() == 56) {
            alldata = eBankAPIs.SM4pinGenerate(encodePin, zmk, null, validateLength, account, mac);
        }

        // On success, slots 2 and 3 of the API result are set to null, so the API must return at
        // least four slots; slot 0 and slot 1 reach the caller unchanged. On failure, the array is
        // returned exactly as the API gave it.
        if (AbstractHsmCmd.isReturnCodeNormal(alldata[0])) {
            alldata[2] = null;
            alldata[3] = null;
        }
        // validateLength is a byte array, so its array length is what gets counted.
        long dataLen = encodePin.length()
                + account.length()
                + validateLength.length
                + mac.length()
                + zmk.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
                "FinancialService.generateEbankPin", dataLen,
                AbstractHsmCmd.isReturnCodeNormal(alldata[0]), start);
        return alldata;
    }

    /**
     * ebank-EBPP产品,计算eBank密码验证pin
     *
     * @param encodePin      CBC,ECB模式 金桥是 72相同取得 64
     * @param account        账号
     * @param pinInfo_Len        pinInfo长度,金桥是取前4位
     * @param cmdFileValue_Mac   验证码
     * @param pinInfo_ZMK        主密钥
     * @param cmdFileValue_Len   验证口令长度 4,6,8 需要 验证的口令长度 nDigitOut //输出pin位数
     * @return 验证是否通过
     */
    public boolean verifyEbankPin(String encodePin, String account, byte[] pinInfo_Len, String cmdFileValue_Mac, String pinInfo_ZMK, String cmdFileValue_Len) {
        long start = System.nanoTime();
        String[] alldata = new String[]{"9999"};
        // Stays false unless a verify call runs and reports a normal status; an encodePin of any
        // other length keeps 9999 and returns false.
        boolean result = false;

        EbankAPIs eBankAPIs = new EbankAPIs();

        // Same slots as generateEbankPin, then the saved password.
        if (encodePin.length() == 72) {
            alldata = eBankAPIs.TDESpinVerify(encodePin, pinInfo_ZMK, null, pinInfo_Len, account, cmdFileValue_Mac, cmdFileValue_Len);
        } else if (encodePin.length() == 56) {
            alldata = eBankAPIs.SM4pinVerify(encodePin, pinInfo_ZMK, null, pinInfo_Len, account, cmdFileValue_Mac, cmdFileValue_Len);
        }

        if (AbstractHsmCmd.isReturnCodeNormal(alldata[0])) {
            result = true;
        }

        long dataLen = encodePin.length()
                + account.length()
                + pinInfo_Len.length
                + cmdFileValue_Mac.length()
                + pinInfo_ZMK.length()
                + cmdFileValue_Len.length();
        // The boolean outcome is itself the success flag for the statistics.
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
                "FinancialService.verifyEbankPin", dataLen, result, start);
        return result;
    }

    /**
     * 计算金融IC卡cvv2密码,在密钥服务器上设置了密钥类型后,可不输入pik参数
     * want_uppercase标记为D时，密钥大小写自动转换
     *
     * @param pik             PIK(PIN密钥),若不指定则传null
     * @param pvk             PVK1(PIN验证密钥)
     * @param pikFrom         非对称密钥文件，或上送的是交易渠道
     * @param cvvFileValuePan 标记数据字典中PAN
     * @param cvvFileValueTrk 密钥长度
     * @return
     * @Deprecated 不推荐使用
     */
    @Deprecated
    public static String[] icbcCardPassGenerate(String pik, String pvk, String need2Verify, String pikFrom, String cvvFileValuePan, String cvvFileValueTrk, byte[] cvvFileValueLen) {
        long start = System.nanoTime();

        // Two slots: [0] holds the status code; [1] takes slot 2 of the generateOffset result and
        // stays null unless that call succeeds.
        String[] alldata = new String[2];

        // Each early exit returns before any HSM call or statistics entry: code 8998 for a missing
        // pik or pvk, and 9997 for a PAN that is null or shorter than 14 characters. Slot 1 stays
        // null in these cases.
        if (pik == null) {
            logger.error("pik not found! keys must be loaded first! 上送的是交易渠道,数据字典(关键字)pikFrom [{}] ", pikFrom);
            alldata[0] = "8998";
            return alldata;
        }
        if (pvk == null) {
            logger.error("pvk not found! keys must be loaded first! 上送的是PVK密钥值 [{}] ", pvk);
            alldata[0] = "8998";
            return alldata;
        }

        String pinFormat = HsmCmdConstant.PIN_FORMAT_ISO_0; // 默认ISO-0
        // A fixed 16-character value passed to generateOffset in its PVV slot.
        String PVV = "1234567890123456"; // 默认输出为随机数
        if (cvvFileValuePan == null || cvvFileValuePan.length() < 14) {
            logger.error("pan error! 上送的是完整账号pan_pinblock [{}] ", cvvFileValuePan);
            alldata[0] = "9997";
            return alldata;
        }
        // Left-pads cvvFileValueTrk with sixteen zeros and keeps the last 16 characters. For
        // example, "123" becomes "0000000000000123", and input longer than 16 characters keeps
        // only its last 16.
        String newPan = "0000000000000000" + cvvFileValueTrk;
        newPan = newPan.substring(newPan.length() - 16, newPan.length());
        // Joins characters 0-10 with characters 10-14, so character 10 appears twice and the
        // result is 16 long. The "123" example gives "0000000000000012".
        String pinoffset = newPan.substring(0, 11) + newPan.substring(10, 15);

        String[] returnData = null;
        Baghsm offset = new Baghsm();
        // The PAN goes in as the last argument, and cvvFileValueLen is passed as the byte array it
        // arrived as.
        returnData = offset.generateOffset(pik, pvk, need2Verify, PVV, pinoffset, pinFormat, cvvFileValueLen, cvvFileValuePan);

        // 请求指令长：L+CHR（共3字节）+（需上送交易渠道）枚举+密钥+返回指令长：L+CHR（共3字节）+密码校验值PVV（16字节）=71字节
        alldata[0] = returnData[0];
        if (AbstractHsmCmd.isReturnCodeNormal(alldata[0])) {
            // Only the status and slot 2 of the HSM result are copied out; any other slots are
            // dropped.
            alldata[1] = returnData[2];
        }

        long dataLen = pik.length()
                + pvk.length()
                + need2Verify.length()
                + pikFrom.length()
                + cvvFileValuePan.length()
                + cvvFileValueTrk.length()
                + cvvFileValueLen.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
                "FinancialService.icbcCardPassGenerate", dataLen,
                AbstractHsmCmd.isReturnCodeNormal(alldata[0]), start);

        return alldata;
    }

    /**
     * 验证金融IC卡cvv2密码,在密钥服务器上设置了密钥类型后,可不输入cmdFileValue_Pik参数
     * want_uppercase标记为D时，密钥大小写自动转换
     *
     * @param cmdFileValue_Pik   PIK(PIN密钥),若不指定则传null
     * @param cmdFileValue_Pvk   PVK1(PIN验证密钥)
     * @param cvvFileValueTrk    密钥长度
     * @param cvvFileValueDKeyId 密钥标识
     * @param pinInfo            PIN密码信息
     * @param cvvFileValueOffset offset 验证偏移
     * @return
     * @Deprecated 不推荐使用
     */
    @Deprecated
    public static boolean icbcCardPassVerify(String cmdFileValue_Pik, String cmdFileValue_Pvk, String cvvFileValueTrk, String cvvFileValueDKeyId, byte[] pinInfo, String cvvFileValueOffset) {
        long start = System.nanoTime();
        String[] alldata = null;

        // Both key checks return false before the HSM call and without a statistics entry.
        String pik = cmdFileValue_Pik;
        if (pik == null) {
            logger.error("pik not found! keys must be loaded first! 上送的是交易渠道,数据字典(关键字)pikFrom [{}] ", cvvFileValueTrk);
            return false;
        }
        String pvk = cmdFileValue_Pvk;
        if (pvk == null) {
            logger.error("pvk not found! keys must be loaded first! 上送的是PVK密钥值 [{}] ", pvk);
            return false;
        }

        String pinFormat = HsmCmdConstant.PIN_FORMAT_ISO_0; // 默认ISO-0
        Baghsm offset = new Baghsm();
        // The PIN format is always the ISO-0 constant; pinInfo, the offset and the key identifier
        // are passed through as given.
        alldata = offset.verifyOffset(pik, pvk, pinFormat, pinInfo, cvvFileValueOffset, cvvFileValueDKeyId);

        long dataLen = cmdFileValue_Pik.length()
                + cmdFileValue_Pvk.length()
                + cvvFileValueTrk.length()
                + cvvFileValueDKeyId.length()
                + pinInfo.length
                + cvvFileValueOffset.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
                "FinancialService.icbcCardPassVerify", dataLen,
                AbstractHsmCmd.isReturnCodeNormal(alldata[0]), start);

        // The test that sets the statistics flag also decides the boolean result.
        if (AbstractHsmCmd.isReturnCodeNormal(alldata[0])) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 校验相关
     *
     * @param pik              pik
     * @param mak              mak
     * @param pvk              pvk
     * @param pikNeedVerifyLen pikFrom
     * @param macNeedVerify    是MAC验证字符串
     * @param psamNumber       完整账号tag_5A
     * @param tpk              上送的交易渠道
     * @return
     * @Deprecated 不推荐使用
     */
    @Deprecated
    public static String[] epayPassGenerate(String pik, String mak, String pvk,
                                            String pikNeedVerifyLen, byte[] macNeedVerify, String psamNumber,
                                            String tpk) {
        long start = System.nanoTime();

        // Each key check and each failed HSM step returns null rather than a status array. These
        // exits all come before the statistics entry, so only runs that reach the offset step are
        // recorded.
        if (pik == null) {
            logger.error("pik not found! keys must be loaded first! 上送的是交易渠道,数据字典(关键字)pikFrom [{}] ", tpk);
            return null;
        }
        if (mak == null) {
            logger.error("mak not found! keys must be loaded first! 上送的是PVK密钥值 [{}] ", mak);
            return null;
        }
        if (pvk == null) {
            logger.error("pvk not found! keys must be loaded first! 上送的是PVK密钥值 [{}] ", pvk);
            return null;
        }

        String macBlock = null;
        //step1：计算MAC
        HsmDESAPIs hsmDESAPIs = new HsmDESAPIs();
        //计算MAC
        String[] returnData = hsmDESAPIs.generateDESMac(mak, macNeedVerify, "0", macBlock);
        // A MAC failure is logged with its status and stops the method before the PIN step.
        if (!AbstractHsmCmd.isReturnCodeNormal(returnData[0])) {
            logger.error("call  HsmDESAPIs generateDESMac error: [{}] ", returnData[0]);
            return null;
        }
        // Upper-cases the MAC hex, maps A-F to 0-5 so that only decimal digits remain, and keeps
        // the first six. For example, a MAC beginning "3A9F1C2B" gives "309512". These six digits
        // are then enciphered as the PIN under pik, with psamNumber in the account slot.
        String hexMacStr = null;
        //取前6位作为密钥索引值
        hexMacStr = returnData[1].toUpperCase().replace('A', '0')
                .replace('B', '1').replace('C', '2').replace('D', '3')
                .replace('E', '4').replace('F', '5').substring(0, 6);
        //step2：加密pinblock
        //计算pinblock
        String[] encData = hsmDESAPIs.encipherPin(pik, psamNumber, hexMacStr);
        if (!AbstractHsmCmd.isReturnCodeNormal(encData[0])) {
            logger.error("call HsmDESAPIs encipherPin error: [{}] ", encData[0]);
            return null;
        }
        // Slot 1 of the encipher result is the PIN block that step 3 and the returned array both
        // use.
        String pinBlock = encData[1];

        //step3：计算偏移量offset
        String PVV = "1234567890123456";
        String pinFormat = HsmCmdConstant.PIN_FORMAT_ISO_0; // 默认ISO-0
        // Same padding as the card routine above, applied to psamNumber; for example, a 19-digit
        // number keeps only its last 16 digits before the overlapping join.
        String newPan = "0000000000000000" + psamNumber;
        newPan = newPan.substring(newPan.length() - 16, newPan.length());
        String pinoffset = newPan.substring(0, 11) + newPan.substring(10, 15);
        // Hex.decode turns the step-2 PIN block into raw bytes, so the offset is computed over the
        // block just made.
        byte[] pinBlockData = Hex.decode(pinBlock);

        String[] offset3624Data = null;
        Baghsm offset = new Baghsm();
        // pikNeedVerifyLen goes into the slot the card routine fills with need2Verify.
        offset3624Data = offset.generateOffset(pik, pvk, pikNeedVerifyLen, PVV,
                pinoffset, pinFormat, pinBlockData, psamNumber);

        long dataLen = pik.length()
                + mak.length()
                + pvk.length()
                + pikNeedVerifyLen.length()
                + macNeedVerify.length
                + psamNumber.length()
                + tpk.length();
        // The statistic uses only the status of the offset step, since earlier failures have
        // already returned.
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
                "FinancialService.epayPassGenerate", dataLen,
                AbstractHsmCmd.isReturnCodeNormal(offset3624Data[0]), start);

        if (!AbstractHsmCmd.isReturnCodeNormal(offset3624Data[0])) {
            logger.error("call Hsm3624offset generateOffset error: [{}] ", offset3624Data[0]);
            return null;
        }
        String offsetData = offset3624Data[2]; //计算offset成功的结果是保存在offset3624Data[2]
        String[] returnValueData = new String[4]; //array中第一个参数是返回码
        returnValueData[0] = "0000";
        returnValueData[1] = pinBlock;
        // Slot 2 gives the caller the six MAC-derived digits that were enciphered into the block
        // in slot 1.
        returnValueData[2] = hexMacStr;
        returnValueData[3] = offsetData;
        return returnValueData;
    }

    /**
     * 校验指令报文
     *
     * @param pik
     * @return
     * @Deprecated 不推荐使用
     */
    @Deprecated
    public static boolean epayPassVerify(String pik, String mak, String pvk,
                                         byte[] macNeedVerifyData, String macLen, String pinFormat, String pinoffset) {
        long start = System.nanoTime();

        // Each key check returns false before the HSM call and without a statistics entry.
        if (pik == null) {
            logger.error("pik not found! keys must be loaded first! 上送的是交易渠道,数据字典(关键字)pikFrom [{}] ", pinFormat);
            return false;
        }

        if (mak == null) {
            logger.error("mak not found! keys must be loaded first! 上送的是密钥mak [{}] ", mak);
            return false;
        }
        if (pvk == null) {
            logger.error("pvk not found! keys must be loaded first! 上送的是PVK密钥值 [{}] ", pvk);
            return false;
        }

        String[] alldata = null;
        String pinFormatICBC = HsmCmdConstant.PIN_FORMAT_ISO_0; // 默认ISO-0
        Baghsm offset = new Baghsm();
        // The HSM call always gets the fixed ISO-0 format; macNeedVerifyData fills the
        // PIN-information slot and macLen the last slot, in the same argument order as the
        // deprecated card verify method above.
        alldata = offset.verifyOffset(pik, pvk, pinFormatICBC, macNeedVerifyData, pinoffset, macLen);

        long dataLen = mak.length()
                + pik.length()
                + pvk.length()
                + macNeedVerifyData.length
                + macLen.length()
                + pinFormat.length()
                + pinoffset.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
                "FinancialService.epayPassVerify", dataLen,
                AbstractHsmCmd.isReturnCodeNormal(alldata[0]), start);
        // A failure is logged with its status before returning false; success is not logged.
        if (AbstractHsmCmd.isReturnCodeNormal(alldata[0])) {
            return true;
        } else {
            logger.error("call Hsm3624offset verifyOffset error: [{}] ", alldata[0]);
            return false;
        }

    }


}
