/*
 * Wraps DES and SM4 hardware security module commands behind methods that each return a String
 * array whose slot 0 holds an error code and whose later slots are filled only on success. Each
 * public method builds a command object, calls its init, hands it to the inherited CryptoRequest,
 * then reads results from the command's getters. Bulk encrypt, decrypt, translate and MAC methods
 * split data into 4096-byte chunks, flagging middle chunks and the last chunk differently and
 * feeding each chunk's returned vector into the next call as its IV. The file methods run the same
 * chunk loop over buffered streams. The private basic helpers validate their arguments and throw
 * ParmErrorException, which the public loops catch, log and turn into a failed result.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.DES_CPE;
import com.icbc.hsm.crypto.commands.DES_CTT;
import com.icbc.hsm.crypto.commands.DES_DEC;
import com.icbc.hsm.crypto.commands.DES_DK2;
import com.icbc.hsm.crypto.commands.DES_DKG;
import com.icbc.hsm.crypto.commands.DES_ENC;
import com.icbc.hsm.crypto.commands.DES_KCV;
import com.icbc.hsm.crypto.commands.DES_KGL;
import com.icbc.hsm.crypto.commands.DES_LTZ;
import com.icbc.hsm.crypto.commands.DES_MAG;
import com.icbc.hsm.crypto.commands.DES_MAV;
import com.icbc.hsm.crypto.commands.DES_MPG;
import com.icbc.hsm.crypto.commands.DES_PT1;
import com.icbc.hsm.crypto.commands.DES_PT2;
import com.icbc.hsm.crypto.commands.DES_PTR;
import com.icbc.hsm.crypto.commands.DES_RNG;
import com.icbc.hsm.crypto.commands.DES_RPG;
import com.icbc.hsm.crypto.commands.DES_ZTL;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.crypto.commands.SM4_KXG;
import com.icbc.hsm.crypto.commands.SM4_MPG;
import com.icbc.hsm.crypto.exception.ParmErrorException;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.Util4file;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * DES算法相关API
 *
 */
public class HsmDESAPIs extends HsmPoolPolicy {


    /**
     * 生成随机密钥
     *
     * @param zmk     加密ZMK
     * @param keyid   密钥标识
     * @param keytype 密钥类型
     * @param format  密钥输出格式
     * @return 执行结果数组 <br>
     * result[0] :错误码 <br>
     * result[1] :密钥密文 <br>
     * result[2] :密钥KCV <br>
     * result[3] :keyValue密钥值的密文   <br>
     **/

    public String[] generateRandomKey(String zmk, String keyid, String keytype, String format) {

        // Slot 0 starts as 9999, so a result that is never filled still reads as a failure; slots
        // 1 to 3 stay null unless the command's code is normal.
        String[] result = {"9999", null, null, null};
        DES_KGL cmd = null;
        cmd = new DES_KGL();
        // The first init argument is null here, as in every command built in this class; zmk is
        // followed by keytype and then keyid, which is not the order of this method's own
        // parameters.
        cmd.init(null, zmk, keytype, keyid, format);
        // CryptoRequest, inherited from HsmPoolPolicy, must run before the getters below are read,
        // because the error code and key values are taken from the command afterwards.
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            result[1] = cmd.getWorkingKey();
            result[2] = cmd.getKCV();
            result[3] = cmd.getExportedKey();
        }
        return result;
    }

    /**
     * 产生随机数
     *
     * @param rndlen 随机数长度
     * @return result[0] :错误码 result[1] :随机数明文
     **/

    public String[] generateRandomData(String rndlen) {

        String[] result = {"9999", null, null, null};
        DES_RNG cmd = null;
        cmd = new DES_RNG();
        // No length check is made here; rndlen goes to the command exactly as given.
        cmd.init(null, rndlen);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            result[1] = cmd.getRandomData();
        }
        return result;
    }

    /**
     * 通过ZMK导入系统主密钥
     *
     * @param pmk    LMK下的加密密钥
     * @param kek    加密ZMK
     * @param format 密钥输出格式,目前只支持16进制
     * @return 执行结果数组 <br>
     * result[0] :错误码 <br>
     * result[1] :密钥密文KEKU/KEKT 加密值 <br>
     * result[2] :KCV密钥校验值
     **/

    public String[] importKey(String pmk, String kek, String format) {

        // Three slots, unlike generateRandomKey, because only the key cryptogram and its KCV are
        // read back.
        String[] result = {"9999", null, null};
        DES_ZTL cmd = null;
        cmd = new DES_ZTL();
        // init takes format first, then pmk, then the fixed string "00000000", then kek, so the
        // order differs from this method's parameter list.
        cmd.init(null, format, pmk, "00000000", kek);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            result[1] = cmd.getWorkingKey();
            result[2] = cmd.getKCV();
        }
        return result;

    }

    /**
     * 转加密PIN
     *
     * @param dek            密钥加密密钥
     * @param zpk            源PIN密钥
     * @param pikU           目标PIN密钥
     * @param accNo          帐号
     * @param inPinBlock     原PIN BLOCK
     * @param inPinBlockFmt  源PINBLOCK格式
     * @param outPinBlockFmt 目标PINBLOCK格式
     * @return 执行结果数组 <br>
     * result[0] :错误码 <br>
     * result[1] :转加密PIN后PINBLOCK <br>
     **/
    public String[] translatePinblock05(String dek, String zpk, String pikU, String accNo, String inPinBlock, String inPinBlockFmt, String outPinBlockFmt) {

        String[] result = {"9999", null};
        DES_PT2 cmd = null;
        byte[] inByte = null;

        // The incoming pinblock must be exactly 16 hex digits, which decode to 8 bytes; a null,
        // wrongly sized or non-hex value returns 9997 without contacting the module.
        if (inPinBlock == null || inPinBlock.length() != 16 || !inPinBlock.matches("\\p{XDigit}+")) {
            result[0] = "9997";
            return result;
        }
        // Both formats accept only "0" or "5"; for example, an input format "0" with an output
        // format "1" is rejected with 9997 by the next check.
        if (!"0".equalsIgnoreCase(inPinBlockFmt) && !"5".equalsIgnoreCase(inPinBlockFmt)) {
            result[0] = "9997";
            return result;
        }
        if (!"0".equalsIgnoreCase(outPinBlockFmt) && !"5".equalsIgnoreCase(outPinBlockFmt)) {
            result[0] = "9997";
            return result;
        }


        try {
            // Turns the 16 validated hex digits into 8 bytes for the command; any decoder
            // exception is reported as 9997, like the checks above, and the rejected pinblock is
            // logged.
            inByte = Hex.decode(inPinBlock);
        } catch (Exception e) {
            result[0] = "9997";
            logger.error("translatePinblock pinblock error! " + inPinBlock);
            return result;
        }

        cmd = new DES_PT2();

        // init takes the key-encryption key and the source PIN key first, then the two formats,
        // the pinblock bytes, the target key and the account number.
        cmd.init(null, dek, zpk, inPinBlockFmt, outPinBlockFmt, inByte, pikU, accNo);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            // The returned pinblock bytes are hex encoded, so n bytes become a string of 2n
            // characters.
            result[1] = Hex.toHexString(cmd.getEncryptedPin());
        }
        return result;
    }

    /**
     * 转加密PIN
     *
     * @param dek            密钥加密密钥
     * @param zpk            源PIN密钥
     * @param pikU           目标PIN密钥
     * @param accNo          帐号
     * @param inPinBlock     原PIN BLOCK
     * @param inPinBlockFmt  源PINBLOCK格式
     * @param outPinBlockFmt 目标PINBLOCK格式
     * @return 执行结果数组 <br>
     * result[0] :错误码 <br>
     * result[1] :转加密PIN后PINBLOCK <br>
     **/

    public String[] translatePinblock(String dek, String zpk, String pikU, String accNo, String inPinBlock, String inPinBlockFmt, String outPinBlockFmt) {

        String[] result = {"9999", null};
        byte[] inByte = null;
        DES_PTR cmd = null;

        // Only the length and the hex digits are checked here: inPinBlock must be non-null, and
        // both formats reach DES_PTR unchanged with no 0 or 5 restriction.
        if (inPinBlock.length() != 16 || !inPinBlock.matches("\\p{XDigit}+")) {
            result[0] = "9997";
            return result;

        }


        try {
            inByte = Hex.decode(inPinBlock);
        } catch (Exception e) {
            result[0] = "9997";
            logger.error("translatePinblock pinblock error! " + inPinBlock);
            return result;
        }


        cmd = new DES_PTR();

        // The argument order matches translatePinblock05, but the command is DES_PTR instead of
        // DES_PT2.
        cmd.init(null, dek, zpk, inPinBlockFmt, outPinBlockFmt, inByte, pikU, accNo);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            result[1] = Hex.toHexString(cmd.getEncryptedPin());
        }
        return result;
    }

    /**
     * 加密PIN,输入帐号
     *
     * @param pik         PIN密钥
     * @param pin         PIN
     * @param cardNumber  卡号
     * @return 执行结果数组 <br>
     * result[0] :错误码 <br>
     * result[1] :PIN BLOCK <br>
     **/

    public String[] encipherPin(String pik, String pin, String cardNumber) {
        // The fixed value "0" is passed as the command's second argument, between pik and
        // cardNumber, and callers cannot change it.
        String pinBlockLnge = "0";

        String[] result = {"9999", null};
        DES_CPE cmd = null;
        cmd = new DES_CPE();
        cmd.init(null, pik, pinBlockLnge, cardNumber, pin);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            result[1] = Hex.toHexString(cmd.getEncryptedPin());
        }
        return result;

    }

    /**
     * 生成随机密码
     *
     * @param dek       密钥加密密钥
     * @param cardNumber   卡号
     * @param pinBlockLnge PIN长度
     * @return 执行结果数组 <br>
     * result[0] :错误码 <br>
     * result[1] :加密PIN <br>
     **/
    public String[] generateRandomPin(String dek, String cardNumber, int pinBlockLnge) {
        String pinBlockFmt = "0";

        String[] result = {"9999", null};
        DES_RPG cmd = null;

        // A length outside 4 to 12 is refused before any command is built; slot 0 stays 9999 and
        // this case has no local code of its own.
        if (pinBlockLnge < 4 || pinBlockLnge > 12) {
            logger.error("pinLength error!");
            return result;
        }

        cmd = new DES_RPG();

        // The length is sent as lower-case hex from Integer.toHexString, so 4 becomes "4" and 12
        // becomes "c"; the pinblock format is fixed at "0".
        cmd.init(null, dek, pinBlockFmt, Integer.toHexString(pinBlockLnge), cardNumber);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            result[1] = Hex.toHexString(cmd.getEncryptedPin());
        }
        return result;
    }


    /**
     * 密钥分散
     *
     * @param key           工作密钥密文(密钥加密密钥)
     * @param divideData    分散因子
     * @param kek           密钥加密密钥
     * @return              执行结果数组 <br>
     *                      result[0] :错误码 <br>
     *                      result[1] :分散后密钥密文 <br>
     *                      result[2] :KCV密钥校验值 <br>
     *                      result[3] :keyValue密钥值的密文 <br>
     **/
    public String[] diversifyKey(String key, String divideData, String kek) {

        String[] result = {"9999", null, null, null};
        DES_DKG cmd = null;
        cmd = new DES_DKG();
        cmd.init(null, key, divideData, kek);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        // Success here means an exact, case-insensitive match with "0000" rather than
        // isReturnCodeNormal; the null test keeps compareToIgnoreCase from being handed null.
        if (result[0] != null && "0000".compareToIgnoreCase(result[0]) == 0) {
            result[1] = cmd.getWorkingKey();
            result[2] = cmd.getKCV();
            result[3] = cmd.getExportedKey();
        }
        return result;
    }


    public String[] translateECB(String sk, String destSK, byte[] srcBuf) {
        // Padding mode "2" and two null vectors are passed, so translateDES substitutes the
        // default DES IV on both sides; chain mode "0" is ECB according to translateDES's
        // documentation.
        return this.translateDES(sk, destSK, "0", "2", null, null, srcBuf);
    }

    public String[] translateCBC(String sk, String destSK, byte[] srcBuf) {
        // The same as translateECB but with chain mode "1" (CBC), so chaining carries across
        // 4096-byte chunks through the vectors each chunk returns.
        return this.translateDES(sk, destSK, "1", "2", null, null, srcBuf);
    }


    public String[] encipherECB(String sk, byte[] srcbuf) {

        // Padding "2" always pads, so encipherDES sizes the output at the next multiple of 8 above
        // the input length; for example, 16 bytes in gives 24 bytes out.
        return this.encipherDES(sk, srcbuf, "0", "2", null);
    }

    public String[] decipherECB(String sk, byte[] srcbuf) {

        // The input must be a multiple of 8 bytes, or decipherDES returns 9991; the length
        // reported is the sum of what the module returns per chunk.
        return this.decipherDES(sk, srcbuf, "0", "2", null);
    }

    public String[] encipherECBNoPadding(String sk, byte[] srcbuf) {

        // With no padding, an input whose length is not a multiple of 8 makes encipherDES return
        // 9999 without sending anything.
        return this.encipherDES(sk, srcbuf, "0", "0", null);
    }

    public String[] decipherECBNoPadding(String sk, byte[] srcbuf) {

        // This path has the same 8-byte rule as decipherECB, with padding "0" passed to the
        // module.
        return this.decipherDES(sk, srcbuf, "0", "0", null);
    }

    public String[] encipherCBCNoPadding(String sk, byte[] srcbuf) {

        // CBC without padding has the same multiple-of-8 rule as encipherECBNoPadding, and the
        // default IV starts the chain.
        return this.encipherDES(sk, srcbuf, "1", "0", null);
    }

    public String[] decipherCBCNoPadding(String sk, byte[] srcbuf) {

        // CBC decryption with padding "0"; ciphertext length must be a multiple of 8, or 9991 is
        // returned.
        return this.decipherDES(sk, srcbuf, "1", "0", null);
    }

    public String[] encipherCBC(String sk, byte[] srcbuf) {

        // CBC with padding "2", so output is 8 to 15 bytes... wait, always between 1 and 8 bytes
        // longer than the input, rounded to whole blocks, for example 10 bytes in gives 16 out.
        return this.encipherDES(sk, srcbuf, "1", "2", null);
    }

    public String[] decipherCBC(String sk, byte[] srcbuf) {

        // CBC decryption with padding "2" and the default IV, chunked in 4096-byte steps like
        // every call to decipherDES.
        return this.decipherDES(sk, srcbuf, "1", "2", null);
    }

    /**
     * 使用指定DES密钥对数据进行加密
     *
     * @param sk         加密密钥 length==72
     * @param srcbuf     数据 length>=0
     * @param chainMode    加密方式 1 CBC 0 ECB
     * @param paddingMode  数据块填充方式 0表示不填充,数据长度须为8的整数倍
     * @param vector       初始向量 length==16
     * @return 执行结果数组 <br>
     * result[0] :错误码 <br>
     * result[1] :数据长度 <br>
     * result[2] :输出的数据HEX值 <br>
     */

    public String[] encipherDES(String sk, byte[] srcbuf, String chainMode, String paddingMode, String vector) {
        String[] result = {"9999", null, null};
        // An empty padding mode means "2" and an empty vector means the default DES IV, so the
        // chunk helper always receives explicit values.
        if (paddingMode == null || paddingMode.length() == 0) {
            paddingMode = "2";
        }
        if (vector == null || vector.length() == 0) {
            vector = HsmCmdConstant.DEFAULTDESIV;
        }
        // Each module call carries at most 4096 bytes, so longer data is sent in several calls.
        int roundSize = 4096;
        byte rinbuf[] = new byte[roundSize];
        byte rinbuf1[] = null;
        DES_ENC roundCmd = null;

        int totalTail = 0;
        // totalTail is the output size. Unpadded input must already be a multiple of 8 and keeps
        // its length; modes "1" and "2" always add padding, so 10 bytes gives 16 and 16 bytes
        // gives 24. Any other mode returns 9999 at once.
        if ("0".equalsIgnoreCase(paddingMode)) {
            if (srcbuf.length % 8 == 0) {
                totalTail = srcbuf.length;
            } else {
                return result;
            }
        } else if ("2".equalsIgnoreCase(paddingMode) || "1".equals(paddingMode)) {
            totalTail = (srcbuf.length / 8 + 1) * 8;
        } else {
            return result;
        }
        byte totalbuf[] = new byte[totalTail];

        // position adds up the chunk output lengths, but result[1] reports totalbuf.length, the
        // size computed above.
        int position = 0;
        // i marks the end of the current chunk. With 10000 bytes, the loop handles chunks ending
        // at 4096 and 8192; i then becomes 12288 and the tail covers 10000 - 12288 + 4096 = 1808
        // bytes starting at 8192.
        int i = roundSize;
        while (i < srcbuf.length) {
            rinbuf1 = null;
            rinbuf = new byte[roundSize];
            System.arraycopy(srcbuf, i - roundSize, rinbuf, 0, roundSize);

            try {
                // Middle chunks are sent with block flag "1"; a validation exception is logged and
                // ends the method with the result as it stands.
                roundCmd = encipherDESbasic(sk, rinbuf, chainMode, paddingMode, "1", vector);
            } catch (ParmErrorException e) {
                String context = e.getMessage();
                logger.error(context);
                return result;
            }
            result[0] = roundCmd.getErrorCode();
            if (!roundCmd.isReturnCodeNormal()) {
                String trace = roundCmd.toString();
                logger.info(trace);
                return result;
            }
            rinbuf1 = roundCmd.getReturnedData();
            // Chunk k, counting from 0, is written at offset 4096*k, because i/4096 - 1 equals k;
            // for example, i = 8192 places the output at 4096.
            System.arraycopy(rinbuf1, 0, totalbuf, roundSize * (i / roundSize - 1), rinbuf1.length);
            // This chunk's output vector becomes the IV for the next chunk, so CBC chaining
            // continues across chunk boundaries.
            vector = roundCmd.getOV();
            i = i + roundSize;
            position = position + rinbuf1.length;
        }//while
        // This test always holds after the loop. For an exact multiple of 4096, the tail is a full
        // chunk: 8192 bytes gives a loop pass for 0 to 4095 and a tail of 4096 to 8191. Only an
        // empty srcbuf yields an empty tail.
        if (i >= srcbuf.length) {
            rinbuf1 = null;
            rinbuf = new byte[srcbuf.length - i + roundSize];
            System.arraycopy(srcbuf, i - roundSize, rinbuf, 0, srcbuf.length - i + roundSize);
            try {
                // The last chunk is sent with block flag "2". An empty tail makes the helper throw
                // because the data is empty, so zero-length input returns 9999.
                roundCmd = encipherDESbasic(sk, rinbuf, chainMode, paddingMode, "2", vector);
            } catch (ParmErrorException e) {
                String context = e.getMessage();
                logger.error(context);
                return result;
            }
            result[0] = roundCmd.getErrorCode();
            if (!roundCmd.isReturnCodeNormal()) {
                String trace = roundCmd.toString();
                logger.info(trace);
                return result;
            }
            rinbuf1 = roundCmd.getReturnedData();
            System.arraycopy(rinbuf1, 0, totalbuf, roundSize * (i / roundSize - 1), rinbuf1.length);
        }//if
        result[1] = Integer.toString(totalbuf.length);
        result[2] = Hex.toHexString(totalbuf);
        return result;

    }

    /**
     * 使用指定DES密钥对数据进行解密
     *
     * @param sk        加密密钥 length==72
     * @param srcbuf    数据 length>=0
     * @param chainMode   加密方式 1 CBC 0 ECB
     * @param paddingMode 数据块填充方式 0表示不填充
     * @param vector      初始向量 length==16
     * @return 执行结果数组 <br>
     * result[0] :错误码 <br>
     * result[1] :数据长度 <br>
     * result[2] :输出的数据HEX值 <br>
     */

    public String[] decipherDES(String sk, byte[] srcbuf, String chainMode, String paddingMode, String vector) {

        String[] result = {"9999", null, null};
        // Ciphertext must be whole 8-byte blocks, or 9991 is returned before any chunking. Empty
        // input passes this check but is rejected later by decipherDESbasic, so the result stays
        // 9999.
        if (srcbuf.length % 8 != 0) {
            logger.error("9991  DES_DEC decipher data length must be 8n ");
            result[0] = "9991";
            return result;
        }

        if (paddingMode == null || paddingMode.length() == 0) {
            paddingMode = "2";
        }
        if (vector == null || vector.length() == 0) {
            vector = HsmCmdConstant.DEFAULTDESIV;
        }
        int roundSize = 4096;
        byte rinbuf[] = new byte[roundSize];
        byte rinbuf1[] = null;
        DES_DEC roundCmd = null;

        // totalbuf is sized to the input, but only its first position bytes are returned, so if
        // the module returns fewer bytes for a chunk the unused end is left out.
        byte totalbuf[] = new byte[srcbuf.length];
        //总数据长度
        int position = 0;
        int i = roundSize;
        while (i < srcbuf.length) {
            rinbuf1 = null;
            rinbuf = new byte[roundSize];
            System.arraycopy(srcbuf, i - roundSize, rinbuf, 0, roundSize);
            try {
                roundCmd = decipherDESbasic(sk, rinbuf, chainMode, paddingMode, "1", vector);
            } catch (ParmErrorException e) {
                String context = e.getMessage();
                logger.error(context);
                return result;
            }
            result[0] = roundCmd.getErrorCode();
            if (!roundCmd.isReturnCodeNormal()) {
                String trace = roundCmd.toString();
                logger.info(trace);
                return result;
            }
            // getrOutData supplies this chunk's output, and position accumulates the lengths used
            // for result[1] and the hex range.
            rinbuf1 = roundCmd.getrOutData();

            position = position + rinbuf1.length;
            // Output goes to the chunk's input offset, 4096*k for chunk k, which relies on each
            // middle chunk returning 4096 bytes.
            System.arraycopy(rinbuf1, 0, totalbuf, roundSize * (i / roundSize - 1), rinbuf1.length);
            // Like encipherDES, the next chunk's IV is this chunk's returned vector.
            vector = roundCmd.getOV();
            i = i + roundSize;
        }//while
        if (i >= srcbuf.length) {
            rinbuf1 = null;
            rinbuf = new byte[srcbuf.length - i + roundSize];
            System.arraycopy(srcbuf, i - roundSize, rinbuf, 0, srcbuf.length - i + roundSize);
            try {
                roundCmd = decipherDESbasic(sk, rinbuf, chainMode, paddingMode, "2", vector);
            } catch (ParmErrorException e) {
                String context = e.getMessage();
                logger.error(context);
                return result;
            }
            result[0] = roundCmd.getErrorCode();
            if (!roundCmd.isReturnCodeNormal()) {
                String trace = roundCmd.toString();
                logger.info(trace);
                return result;
            }
            rinbuf1 = roundCmd.getrOutData();
            position = position + rinbuf1.length;
            System.arraycopy(rinbuf1, 0, totalbuf, roundSize * (i / roundSize - 1), rinbuf1.length);
        }//if
        // Both slots use position, so the length and the hex string cover only the bytes actually
        // returned.
        result[1] = Integer.toString(position);
        result[2] = Hex.toHexString(totalbuf, 0, position);
        return result;
    }

    /**
     * 使用指定DES密钥对密文数据进行转加密
     *
     * @param sk          源密钥 length==72
     * @param destSK      目标密钥 length==72
     * @param srcbuf      密文数据 长度须为8的整数倍
     * @param chainMode   加密方式 1 CBC 0 ECB
     * @param paddingMode 数据块填充方式
     * @param vector      初始向量 length==16
     * @param fromVector  初始向量 length==16
     * @return 执行结果数组 <br>
     * result[0] :错误码 <br>
     * result[1] :数据长度 <br>
     * result[2] :输出的数据HEX值 <br>
     */
    public String[] translateDES(String sk, String destSK, String chainMode, String paddingMode, String vector,
                                 String fromVector, byte[] srcbuf) {

        String[] result = {"9999", null, null};
        // Source ciphertext that is not whole 8-byte blocks gives 9991 before any call is made.
        if (srcbuf.length % 8 != 0) {
            logger.error("9991  DES_CTT\u8f6c\u6362\u524d\u7684\u5bc6\u6587\u6570\u636e\u4e0d\u6ee1\u8db3\u5206\u7ec4\u6574\u6570\u500d\uff01");
            result[0] = "9991";
            return result;
        }

        if (paddingMode == null || paddingMode.length() == 0) {
            paddingMode = "2";
        }
        if (vector == null || vector.length() == 0) {
            vector = HsmCmdConstant.DEFAULTDESIV;
        }
        // fromVector has its own default, so either IV can be given without the other.
        if (fromVector == null || fromVector.length() == 0) {
            fromVector = HsmCmdConstant.DEFAULTDESIV;
        }
        int roundSize = 4096;
        byte rinbuf[] = new byte[roundSize];
        byte rinbuf1[] = null;
        DES_CTT roundCmd = null;

        byte totalbuf[] = new byte[srcbuf.length];
        //总数据长度
        int position = 0;
        int i = roundSize;
        while (i < srcbuf.length) {
            rinbuf1 = null;
            rinbuf = new byte[roundSize];
            System.arraycopy(srcbuf, i - roundSize, rinbuf, 0, roundSize);
            try {
                // The helper receives source key, target key, chain mode, padding, flag "1",
                // vector, fromVector and then the chunk; the last chunk below uses flag "2".
                roundCmd = translateDESEncryptionBasic(sk, destSK, chainMode, paddingMode, "1", vector, fromVector, rinbuf);
            } catch (ParmErrorException e) {
                String context = e.getMessage();
                logger.error(context);
                return result;
            }
            result[0] = roundCmd.getErrorCode();
            if (!roundCmd.isReturnCodeNormal()) {
                String trace = roundCmd.toString();
                logger.info(trace);
                return result;
            }
            rinbuf1 = roundCmd.getrOutData();

            position = position + rinbuf1.length;
            System.arraycopy(rinbuf1, 0, totalbuf, roundSize * (i / roundSize - 1), rinbuf1.length);
            // Both IVs carry forward to the next chunk: vector takes this chunk's getInputV and
            // fromVector its getOutputV.
            vector = roundCmd.getInputV();
            fromVector = roundCmd.getOutputV();
            i = i + roundSize;
        }//while
        if (i >= srcbuf.length) {
            rinbuf1 = null;
            rinbuf = new byte[srcbuf.length - i + roundSize];
            System.arraycopy(srcbuf, i - roundSize, rinbuf, 0, srcbuf.length - i + roundSize);
            try {
                roundCmd = translateDESEncryptionBasic(sk, destSK, chainMode, paddingMode, "2", vector, fromVector, rinbuf);
            } catch (ParmErrorException e) {
                String context = e.getMessage();
                logger.error(context);
                return result;
            }
            result[0] = roundCmd.getErrorCode();
            if (!roundCmd.isReturnCodeNormal()) {
                String trace = roundCmd.toString();
                logger.info(trace);
                return result;
            }
            rinbuf1 = roundCmd.getrOutData();
            position = position + rinbuf1.length;
            System.arraycopy(rinbuf1, 0, totalbuf, roundSize * (i / roundSize - 1), rinbuf1.length);
        }//if
        // As in decipherDES, the reported length and hex cover only the bytes the module returned.
        result[1] = Integer.toString(position);
        result[2] = Hex.toHexString(totalbuf, 0, position);
        return result;
    }


    /**
     * 通过读写文件进行加密
     *
     * @param key            加密密钥
     * @param sourcePath     带加密的文件
     * @param destPath       加密完成的文件
     * @param chainMode      加密方式 1 CBC 0 ECB
     * @return boolean       true为成功, false为失败
     * <pre>
     *    failure reason includes:
     *   		source file is not exist
     *   		encipher file exception
     * </pre>
     */

    public boolean encipherFile(String key, String sourcePath, String destPath, String chainMode) {
        boolean succ = false;

        //检查上传的是否是文件
        succ = Util4file.checkFileReadAccess(sourcePath);
        // The source must pass the read-access check. An existing destination must also pass a
        // write-access check, while a missing destination is created by FileOutputStream when it
        // is opened.
        if (!succ) {
            logger.error("encipherFile souce file error! 上送的是源文件sourcePath [{}] ", sourcePath);
            return succ;
        } else {
            // succ is cleared here and then set by the existence check, so from this point it
            // records whether the destination already existed and was writable.
            succ = false;
        }
        succ = Util4file.checkFileExists(destPath);
        if (succ) {
            //检查上传的是否是文件
            succ = Util4file.checkFileWriteAccess(destPath);
            if (!succ) {
                logger.error("encipherFile destination file error! 上送的是目标文件destinationPath [{}] ", destPath);
                return succ;
            }
        }
        File in = new File(sourcePath);
        File out = new File(destPath);

        // total is used only in the progress messages.
        long total = in.length();
        int roundSize = 4096;
        byte rinbuf[] = null;
        byte rinbuf1[] = null;


        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            // Both streams buffer 32 chunks, 4096 * 32 = 131072 bytes. If either stream fails to
            // open, the input is closed and false is returned.
            bis = new BufferedInputStream(new FileInputStream(in), roundSize * 32);
            bos = new BufferedOutputStream(new FileOutputStream(out), roundSize * 32);
        } catch (Exception e) {
            logger.error("open file exception!", e);
            Util4file.close(bis);
            return false;
        }
        rinbuf = new byte[roundSize];

        // The IV starts at the default DES IV and is replaced by each successful chunk's output
        // vector.
        String inv = HsmCmdConstant.DEFAULTDESIV;
        DES_ENC roundCmd = null;
        int count = 1;
        try {
            while (true) {
                int bytesRead = 0;
                rinbuf1 = null;
                // read can return fewer than 4096 bytes; a short read is then handled as the final
                // chunk below.
                bytesRead = bis.read(rinbuf, 0, rinbuf.length);
                // End of stream on this read returns succ, which still holds the outcome of the
                // destination checks; this happens for an empty source file.
                if (bytesRead == -1) {
                    bis.close();
                    bos.close();
                    return succ;
                }

                // A chunk is a middle chunk (flag "1") only if it is full and the stream still
                // reports bytes available. Otherwise it is final (flag "2") and only the bytes
                // read are sent; for example, a 5000-byte file goes out as 4096 bytes and then 904
                // bytes.
                if (bytesRead == rinbuf.length && bis.available() > 0) {
                    try {
                        // Padding is fixed at "2" for file encryption, so the final chunk is
                        // padded.
                        roundCmd = encipherDESbasic(key, rinbuf, chainMode, "2", "1", inv);
                    } catch (ParmErrorException e) {
                        String context = e.getMessage();
                        logger.error(context);
                        bis.close();
                        bos.close();
                        return false;
                    }
                    if (roundCmd.isReturnCodeNormal()) {
                        rinbuf1 = roundCmd.getReturnedData();
                        bos.write(rinbuf1);
                        inv = roundCmd.getOV();
                    }
                } else {
                    rinbuf1 = null;
                    rinbuf1 = new byte[bytesRead];
                    System.arraycopy(rinbuf, 0, rinbuf1, 0, bytesRead);
                    try {
                        roundCmd = encipherDESbasic(key, rinbuf1, chainMode, "2", "2", inv);
                    } catch (ParmErrorException e) {
                        String context = e.getMessage();
                        logger.error(context, e);
                        bis.close();
                        bos.close();
                        return false;
                    }
                    if (roundCmd.isReturnCodeNormal()) {
                        rinbuf1 = roundCmd.getReturnedData();
                        bos.write(rinbuf1);
                        inv = roundCmd.getOV();
                    }
                }//if
                // Both branches leave roundCmd set. A non-normal code is logged with the chunk
                // size and the command trace, and the method returns false.
                if (!roundCmd.isReturnCodeNormal()) {
                    logger.error("[{}] process [{}] block fail, return code: [{}] hsm trace [{}] ",
                			Util.getDateTime(),bytesRead, roundCmd.getErrorCode(), roundCmd.toString());
                    bis.close();
                    bos.close();
                    return false;
                }

                // Progress is logged every 500 chunks, that is every 500 * 4096 = 2048000 bytes.
                if (count % 500 == 0) {
                    logger.info("[{}] process data(byte): [{}] of total: [{}] ",Util.getDateTime(), count * roundSize, total);
                }
                count++;
                // The loop ends once no bytes are reported available, which normally follows the
                // final chunk.
                if (!(bis.available() > 0)) {
                    break;
                }
            }//while
        } catch (Exception e) {
            // Any exception thrown inside the loop, including I/O errors, returns false; the
            // finally block still closes both streams.
            logger.error("encrypt file exception!", e);
            return false;
        } finally {
            // This runs on every exit from the try block, including the early returns, which have
            // already closed the streams themselves.
            try {
                bis.close();
                bos.close();
            } catch (IOException e) {
                logger.error("file close exception!", e);
            }
        }//finally
        // Reached only after the final chunk succeeded and the loop broke out.
        return true;

    }

    /**
     * 通过读写文件进行解密
     *
     * @param key        解密密钥
     * @param sourcePath 带解密的文件
     * @param destPath   解密完成的文件
     * @param chainMode  解密方式 1 CBC 0 ECB
     * @return boolean 成功或失败
     */
    public boolean decipherFile(String key, String sourcePath, String destPath, String chainMode) {
        boolean succ = false;

        //检查上传的是否是文件
        succ = Util4file.checkFileReadAccess(sourcePath);
        // The same source and destination checks as encipherFile; the log text is shared with it.
        if (!succ) {
            logger.error("encipherFile souce file error! 上送的是源文件sourcePath [{}] ", sourcePath);
            return succ;
        } else {
            succ = false;
        }
        succ = Util4file.checkFileExists(destPath);
        if (succ) {
            //检查上传的是否是文件
            succ = Util4file.checkFileWriteAccess(destPath);
            if (!succ) {
                logger.error("encipherFile destination file error! 上送的是目标文件destinationPath [{}] ", destPath);
                return succ;
            }
        }
        File in = new File(sourcePath);
        File out = new File(destPath);

        // total is used only in the progress messages.
        long total = in.length();
        int roundSize = 4096;
        byte rinbuf[] = null;
        byte rinbuf1[] = null;


        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(in), roundSize * 32);
            bos = new BufferedOutputStream(new FileOutputStream(out), roundSize * 32);
        } catch (Exception e) {
            logger.error("open file exception!", e);
            Util4file.close(bis);
            return false;
        }
        rinbuf = new byte[roundSize];
        // Decryption starts from the default DES IV and chains through each chunk's returned
        // vector, matching encipherFile's chaining.
        String inv = HsmCmdConstant.DEFAULTDESIV;
        DES_DEC roundCmd = null;
        int count = 1;
        try {
            while (true) {
                int bytesRead = 0;
                rinbuf1 = null;
                bytesRead = bis.read(rinbuf, 0, rinbuf.length);
                if (bytesRead == -1) {
                    bis.close();
                    bos.close();
                    return succ;
                }
                // A full chunk with more bytes available is a middle chunk with flag "1"; anything
                // else is the last chunk with flag "2".
                if (bytesRead == rinbuf.length && bis.available() > 0) {
                    try {
                        // Padding "2" matches encipherFile, so a file it produced can be read back
                        // with the same key and chain mode.
                        roundCmd = decipherDESbasic(key, rinbuf, chainMode, "2", "1", inv);
                    } catch (ParmErrorException e) {
                        String context = e.getMessage();
                        logger.error(context, e);
                        bis.close();
                        bos.close();
                        return false;
                    }
                    if (roundCmd.isReturnCodeNormal()) {
                        rinbuf1 = roundCmd.getrOutData();
                        bos.write(rinbuf1);
                        inv = roundCmd.getOV();
                    }
                } else {
                    rinbuf1 = null;
                    rinbuf1 = new byte[bytesRead];
                    System.arraycopy(rinbuf, 0, rinbuf1, 0, bytesRead);
                    try {
                        // decipherDESbasic requires whole 8-byte blocks, so a final chunk whose
                        // length is not a multiple of 8 throws and the method returns false.
                        roundCmd = decipherDESbasic(key, rinbuf1, chainMode, "2", "2", inv);
                    } catch (ParmErrorException e) {
                        String context = e.getMessage();
                        logger.error(context, e);
                        bis.close();
                        bos.close();
                        return false;
                    }

                    if (roundCmd.isReturnCodeNormal()) {
                        rinbuf1 = roundCmd.getrOutData();
                        bos.write(rinbuf1);
                        inv = roundCmd.getOV();

                    }
                }//if
                // A failed chunk is logged with its size, code and trace, and the method returns
                // false; bytes already written stay in the destination.
                if (!roundCmd.isReturnCodeNormal()) {
                    logger.error("[{}] process [{}] block fail, return code: [{}] \n hsm trace [{}] ",
                            Util.getDateTime(),bytesRead, roundCmd.getErrorCode(), roundCmd.toString());
                    bis.close();
                    bos.close();
                    return false;
                }

                if (count % 500 == 0) {
                    logger.info("[{}] process data(byte): [{}] of total: [{}] ",Util.getDateTime(), count * roundSize, total);
                }
                count++;
                // Stops once the stream reports nothing more available.
                if (!(bis.available() > 0)) {
                    break;
                }
            }//while
        } catch (Exception e) {
            // Any exception inside the loop returns false, after the finally block closes both
            // streams.
            logger.error("encrypt file exception!", e);
            return false;
        } finally {
            try {
                bis.close();
                bos.close();
            } catch (IOException e) {
                logger.error("close file exception!", e);
            }
        }//finally
        // Success is reported only after the final chunk completed normally.
        return true;

    }

    /**
     * DES数据加密结构组建
     *
     * @param deK        密钥不含校验码
     * @param srcbuf     原始数据
     * @param chainMode    DES加密模式（ECB或CBC）
     * @param paddingMode  数据块长度填充方式
     * @param blkMode      数据包编号
     * @param vector     初始向量 length==16
     * @return DES数据加密对象
     */
    private DES_ENC encipherDESbasic(String deK, byte[] srcbuf, String chainMode, String paddingMode, String blkMode,
                                     String vector)
            throws ParmErrorException {

        // Defaults are padding "2", block flag "0" when none is given, and the default DES IV.
        if (paddingMode == null || paddingMode.length() == 0) {
            paddingMode = "2";
        }
        if (blkMode == null || blkMode.length() == 0) {
            blkMode = "0";
        }
        if (vector == null || vector.length() == 0) {
            vector = HsmCmdConstant.DEFAULTDESIV;
        }
        //DES加密密钥
        if (!deK.matches("\\p{XDigit}{72}")) {
            // The key must be exactly 72 hex digits. Every check in this helper throws
            // ParmErrorException with a message carrying 9998 and the rejected value, and nothing
            // is sent until all checks pass.
            String context = "Modulus: encipherDES(DES_ENC) Code: 9998  Reason: dek error " + deK;
            throw new ParmErrorException(context);
        }
        //DES加密模式（ECB或CBC）
        if ("0".equalsIgnoreCase(chainMode) || "1".equalsIgnoreCase(chainMode)) {
        } else {
            String context = "Module: encipherDES(DES_ENC) Code: 9998  Reason: chainMode error " + chainMode;
            throw new ParmErrorException(context);
        }
        //DES数据块长度填充方式
        if ("0".equalsIgnoreCase(paddingMode) || "1".equalsIgnoreCase(paddingMode) || "2".equalsIgnoreCase(paddingMode)) {
        } else {
            String context = "Module: encipherDES(DES_ENC) Code: 9998  Reason: padMode error " + paddingMode;
            throw new ParmErrorException(context);
        }
        //数据包编号
        if ("0".equalsIgnoreCase(blkMode) || "1".equalsIgnoreCase(blkMode) || "2".equalsIgnoreCase(blkMode)) {
        } else {
            String context = "Module: encipherDES(DES_ENC) Code: 9998  Reason: blkMode error " + blkMode;
            throw new ParmErrorException(context);
        }
        if (!vector.matches("\\p{XDigit}{16}")) {
            String context = "Module: encipherDES(DES_ENC) Code: 9998  Reason: IV error " + vector;
            throw new ParmErrorException(context);
        }
        // Empty data is refused here, which is how encipherDES ends up returning 9999 for
        // zero-length input.
        if (srcbuf == null || srcbuf.length == 0) {
            throw new ParmErrorException("Module: encipherDES(DES_ENC) Code: 9998  Reason: encryption data is NULL");
        }

        DES_ENC roundCmd = null;
        roundCmd = new DES_ENC();
        // init order is key, chain mode, padding, block flag, IV, data; the caller reads results
        // and the output vector from the returned command.
        roundCmd.init(null, deK, chainMode, paddingMode, blkMode, vector, srcbuf);
        CryptoRequest(roundCmd);
        return roundCmd;
    }

    /**
     * DES数据解密结构组建
     *
     * @param deK     密钥不含校验码
     * @param srcbuf     原始数据
     * @param chainMode    DES解密模式（ECB或CBC）
     * @param paddingMode  数据块长度填充方式
     * @param blkMode      数据包编号
     * @param vector     初始向量 length==16
     * @return DES数据解密对象
     */
    private DES_DEC decipherDESbasic(String deK, byte[] srcbuf, String chainMode, String paddingMode, String blkMode,
                                     String vector) throws ParmErrorException {

        // The same defaults as encipherDESbasic: padding "2", block flag "0", default DES IV.
        if (paddingMode == null || paddingMode.length() == 0) {
            paddingMode = "2";
        }
        if (blkMode == null || blkMode.length() == 0) {
            blkMode = "0";
        }
        if (vector == null || vector.length() == 0) {
            vector = HsmCmdConstant.DEFAULTDESIV;
        }

        String[] result = {"9999", null, null, null};
        DES_DEC roundCmd = null;

        //DES加密密钥
        if (!deK.matches("\\p{XDigit}{72}")) {
            String context = "Modulus: decipherDES(DES_DEC) Code: 9998  Reason: dek error " + deK;
            throw new ParmErrorException(context);
        }
        //DES加密模式（ECB或CBC）
        if ("0".equalsIgnoreCase(chainMode) || "1".equalsIgnoreCase(chainMode)) {
        } else {
            String context = "Module: decipherDES(DES_DEC) Code: 9998  Reason: chainMode error " + chainMode;
            throw new ParmErrorException(context);
        }
        //DES数据块长度填充方式
        if ("0".equalsIgnoreCase(paddingMode) || "1".equalsIgnoreCase(paddingMode) || "2".equalsIgnoreCase(paddingMode)) {
        } else {
            String context = "Module: decipherDES(DES_DEC) Code: 9998  Reason: padMode error " + paddingMode;
            throw new ParmErrorException(context);
        }
        //数据包编号
        if ("0".equalsIgnoreCase(blkMode) || "1".equalsIgnoreCase(blkMode) || "2".equalsIgnoreCase(blkMode)) {
        } else {
            String context = "Module: decipherDES(DES_DEC) Code: 9998  Reason: blkMode error " + blkMode;
            throw new ParmErrorException(context);
        }
        if (!vector.matches("\\p{XDigit}{16}")) {
            String context = "Module: decipherDES(DES_DEC) Code: 9998  Reason: IV error " + vector;
            throw new ParmErrorException(context);
        }
        if (srcbuf == null || srcbuf.length == 0) {
            throw new ParmErrorException("Module: decipherDES(DES_DEC) Code: 9998  Reason: decryption data is NULL");
        }

        // Besides the checks shared with the encrypt helper, the data must be whole 8-byte blocks.
        if (srcbuf.length % 8 != 0) {
            String context = "Module: decipherDES(DES_DEC) Code: 9998  Reason: decryption data size is not 8*n :" + srcbuf.length;
            throw new ParmErrorException(context);
        }

        roundCmd = new DES_DEC();
        // The caller reads getrOutData and getOV from the returned command after CryptoRequest.
        roundCmd.init(null, deK, chainMode, paddingMode, blkMode, vector, srcbuf);
        CryptoRequest(roundCmd);
        return roundCmd;
    }



    /**
     * 产生MAC
     *
     * @param key  密钥HEX编码
     * @param srcbuf  产生MAC的数据
     * @param chainMode  DES加密模式<br>
     *                   chainMode 0 ECB <br>
     *                   chainMode 1 CBC <br>
     * @param padMode    数据填充模式
     * @param vector     密钥初始化向量
     * @return 执行结果数组 <br>
     * result[0] :错误码 <br>
     * result[1] :MAC的HEX编码 <br>
     */
    private String[] magDESbasic(String key, byte[] srcbuf, String chainMode, String padMode, String vector) {

        AbstractHsmCmd roundCmd = null;
        DES_MAG cmd = null;
        byte outBuf[] = null;
        String[] result = {"9999", null};


        // These defaults differ from the cipher helpers: chain mode "0" and padding "0".
        if (chainMode == null || chainMode.length() == 0) {
            chainMode = "0";
        }
        if (padMode == null || padMode.length() == 0) {
            padMode = "0";
        }
        if (vector == null || vector.length() == 0) {
            vector = HsmCmdConstant.DEFAULTDESIV;
        }

        cmd = new DES_MAG();

        cmd.init(null, key, chainMode, padMode, vector, srcbuf);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        // Padding "0" or "3" yields a finished MAC through getMAC, while "1" or "2" yields the
        // intermediate vector through getOV for chaining into the next chunk. Any other mode
        // leaves slot 1 null even on success.
        if (cmd.isReturnCodeNormal()) {
            //产生后得MAC
            if ("0".equalsIgnoreCase(padMode) || "3".equalsIgnoreCase(padMode)) {
                result[1] = cmd.getMAC();
            }
            //中间过程的数据块，下次计算MAC需要使用
            if ("1".equalsIgnoreCase(padMode) || "2".equalsIgnoreCase(padMode)) {
                result[1] = cmd.getOV();
            }
        }

        return result;
    }


    /**
     * 校验MAC
     *
     * @param key  密钥HEX编码
     * @param srcbuf  产生MAC的数据
     * @param chainMode  DES加密模式 <br>
     *                   chainMode 0 ECB <br>
     *                   chainMode 1 CBC <br>
     * @param padMode    数据填充模式
     * @param vector     密钥初始化向量
     * @param mac  需要校验的MAC
     * @return 执行结果数组 <br>
     * result[0] :错误码 <br>
     * result[1] :生成的传递数据 <br>
     */

    private String[] mavDESbasic(String key, byte[] srcbuf, String chainMode, String padMode, String vector, String mac) {

        AbstractHsmCmd roundCmd = null;
        DES_MAV cmd = null;

        String[] result = {"9999", null};

        if (chainMode == null || chainMode.length() == 0) {
            chainMode = "0";
        }
        if (padMode == null || padMode.length() == 0) {
            padMode = "0";
        }
        if (vector == null || vector.length() == 0) {
            vector = HsmCmdConstant.DEFAULTDESIV;
        }

        cmd = new DES_MAV();

        // The expected mac is passed with every call, including chained middle calls.
        cmd.init(null, key, chainMode, padMode, vector, srcbuf, mac);

        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        // Only chained modes return a vector; for "0" or "3", callers read the verification
        // outcome from slot 0 alone.
        if (cmd.isReturnCodeNormal()) {
            //中间过程的数据块，下次计算MAC需要使用
            if ("1".equalsIgnoreCase(padMode) || "2".equalsIgnoreCase(padMode)) {
                result[1] = cmd.getOV();
            }
        }
        return result;
    }


    /**
     * DES数据转加密结构组建
     *
     * @param deK          加密密钥不含校验码
     * @param deKU         解密密钥不含校验码
     * @param chainMode        加密模式
     * @param padMode      数据块长度填充方式
     * @param blkMode          数据包编号
     * @param vector         初始向量 length==16
     * @param fromVector         初始向量 length==16
     * @param srcbuf        原始数据
     * @return 执行结果数组
     */
    private DES_CTT translateDESEncryptionBasic(String deK, String deKU, String chainMode, String padMode,
                                                String blkMode, String vector, String fromVector, byte[] srcbuf)
            throws ParmErrorException {

        // Defaults are padding "2", block flag "0", and the default DES IV for both sides.
        if (padMode == null || padMode.length() == 0) {
            padMode = "2";
        }
        if (blkMode == null || blkMode.length() == 0) {
            blkMode = "0";
        }
        if (vector == null || vector.length() == 0) {
            vector = HsmCmdConstant.DEFAULTDESIV;
        }
        if (fromVector == null || fromVector.length() == 0) {
            fromVector = HsmCmdConstant.DEFAULTDESIV;
        }

        //DES加密密钥
        if (!deK.matches("\\p{XDigit}{72}")) {
            // Both keys must be 72 hex digits, checked in turn; both vectors must be 16 hex
            // digits.
            String context = "Modulus: translateDESEncryptionBasic(DES_CTT) Code: 9998  Reason: dek error " + deK;
            throw new ParmErrorException(context);
        }
        //DES解密密钥
        if (!deKU.matches("\\p{XDigit}{72}")) {
            String context = "Modulus: translateDESEncryptionBasic(DES_CTT) Code: 9998  Reason: dek error " + deKU;
            throw new ParmErrorException(context);
        }
        //DES加密模式（ECB或CBC）
        if ("0".equalsIgnoreCase(chainMode) || "1".equalsIgnoreCase(chainMode)) {
        } else {
            String context = "Module: translateDESEncryptionBasic(DES_CTT) Code: 9998  Reason: chainMode error " + chainMode;
            throw new ParmErrorException(context);
        }
        //DES数据块长度填充方式
        if ("0".equalsIgnoreCase(padMode) || "1".equalsIgnoreCase(padMode) || "2".equalsIgnoreCase(padMode)) {
        } else {
            String context = "Module: translateDESEncryptionBasic(DES_CTT) Code: 9998  Reason: padMode error " + padMode;
            throw new ParmErrorException(context);
        }
        //数据包编号
        if ("0".equalsIgnoreCase(blkMode) || "1".equalsIgnoreCase(blkMode) || "2".equalsIgnoreCase(blkMode)) {
        } else {
            String context = "Module: translateDESEncryptionBasic(DES_CTT) Code: 9998  Reason: blkMode error " + blkMode;
            throw new ParmErrorException(context);
        }
        if (!vector.matches("\\p{XDigit}{16}")) {
            String context = "Module: translateDESEncryptionBasic(DES_CTT) Code: 9998  Reason: IV error " + vector;
            throw new ParmErrorException(context);
        }

        if (!fromVector.matches("\\p{XDigit}{16}")) {
            String context = "Module: translateDESEncryptionBasic(DES_CTT) Code: 9998  Reason: IV error " + fromVector;
            throw new ParmErrorException(context);
        }

        // Data must be non-empty whole blocks. translateDES already returns 9991 for other
        // lengths, so in that path this check catches empty input.
        if (srcbuf == null || srcbuf.length == 0 || srcbuf.length % 8 != 0) {
            throw new ParmErrorException("Module: translateDESEncryptionBasic(DES_CTT) Code: 9998  Reason: encryption data is NULL or data length is not 8 integer multiple");
        }
        DES_CTT roundCmd = null;
        roundCmd = new DES_CTT();
        // init order is both keys, chain mode, padding, block flag, then vector before fromVector,
        // and finally the data.
        roundCmd.init(null, deK, deKU, chainMode, padMode, blkMode, vector, fromVector, srcbuf);
        CryptoRequest(roundCmd);
        return roundCmd;
    }

    /**
     * DES计算MAC, 数据按4096字节分块计算
     *
     * @param sk        密钥
     * @param srcbuf    产生MAC的数据 length>=0
     * @param chainMode   DES加密模式
     * @param vector      初始向量 length==16
     * @return 执行结果数组
     */
    public String[] generateDESMac(String sk, byte[] srcbuf, String chainMode, String vector) {

        // Slot 1 stays null unless the final chunk succeeds.
        String[] result = new String[2];
        result[0] = "9999";
        String lastResult[] = null;

        if (vector == null || vector.length() == 0) {
            vector = HsmCmdConstant.DEFAULTDESIV;
        }

        int roundSize = 4096;
        byte rinbuf[] = new byte[roundSize];
        byte rinbuf1[] = null;

        // Middle chunks use padding "2" and return an intermediate vector that becomes the next
        // IV; the last chunk uses "3" and returns the MAC. For 5000 bytes, that means 4096 bytes
        // with "2" and then 904 bytes with "3".
        int i = roundSize;
        while (i < srcbuf.length) {
            rinbuf = new byte[roundSize];
            System.arraycopy(srcbuf, i - roundSize, rinbuf, 0, roundSize);
            // A failing middle chunk copies only its code to the result and stops.
            lastResult = this.magDESbasic(sk, rinbuf, chainMode, "2", vector);
            if (!AbstractHsmCmd.isReturnCodeNormal(lastResult[0])) {
                result[0] = lastResult[0];
                return result;
            }
            vector = lastResult[1];
            i = i + roundSize;
        }
        // As in encipherDES, the tail is always sent; an empty srcbuf sends one empty final chunk,
        // which no local check rejects.
        if (i >= srcbuf.length) {
            rinbuf1 = null;
            rinbuf = new byte[srcbuf.length - i + roundSize];
            System.arraycopy(srcbuf, i - roundSize, rinbuf, 0, srcbuf.length - i + roundSize);
            lastResult = this.magDESbasic(sk, rinbuf, chainMode, "3", vector);
            if (!AbstractHsmCmd.isReturnCodeNormal(lastResult[0])) {
                result[0] = lastResult[0];
                return result;
            }

            result[0] = lastResult[0];
            // The MAC comes from the final "3" call only.
            result[1] = lastResult[1];
        }
        return result;
    }


    /**
     * DES校验MAC 依赖于generateDESMac
     *
     * @param sk       密钥
     * @param srcbuf   产生MAC的数据 length>=0
     * @param chainMode  DES加密模式
     * @param vector   初始向量 length==16
     * @param mac      需要检查的mac
     * @return 执行结果数组
     */

    public String[] verifyDESMac(String sk, byte[] srcbuf, String chainMode, String vector, String mac) {

        String[] result = new String[2];
        result[0] = "9999";
        String lastResult[] = null;
        if (vector == null || vector.length() == 0) {
            vector = HsmCmdConstant.DEFAULTDESIV;
        }

        int roundSize = 4096;
        byte rinbuf[] = new byte[roundSize];

        int i = roundSize;
        while (i < srcbuf.length) {
            rinbuf = new byte[roundSize];

            System.arraycopy(srcbuf, i - roundSize, rinbuf, 0, roundSize);
            // Middle chunks chain their vectors exactly as in generateDESMac, so the same data,
            // key and IV reproduce the same MAC.
            lastResult = this.mavDESbasic(sk, rinbuf, chainMode, "2", vector, mac);
            if (!AbstractHsmCmd.isReturnCodeNormal(lastResult[0])) {
                result[0] = lastResult[0];
                return result;
            }
            vector = lastResult[1];

            i = i + roundSize;
        }//while
        if (i >= srcbuf.length) {
            rinbuf = new byte[srcbuf.length - i + roundSize];
            System.arraycopy(srcbuf, i - roundSize, rinbuf, 0, srcbuf.length - i + roundSize);
            // The last call with padding "3" decides the outcome. Only slot 0 is filled; slot 1
            // stays null.
            lastResult = this.mavDESbasic(sk, rinbuf, chainMode, "3", vector, mac);
            result[0] = lastResult[0];
        }//if
        return result;

    }

    /**
     * 密钥导出
     *
     * @param key  需要导出的密钥tkh/wkh
     * @param ktk  密钥加密密钥
     * @return 执行结果数组 <br>
     * result[0] :错误码 <br>
     * result[1] :密文 <br>
     * result[2] :校验值 <br>
     */

    protected String[] keyExport(String key, String ktk) {

        AbstractHsmCmd cmd = null;
        String result[] = {"9999", null, null};

        DES_LTZ roundCmd = null;
        roundCmd = new DES_LTZ();
        // ktk comes before key in the init order.
        roundCmd.init(null, ktk, key);
        CryptoRequest(roundCmd);
        result[0] = roundCmd.getErrorCode();
        if (roundCmd.isReturnCodeNormal()) {
            result[1] = roundCmd.getKey();
            result[2] = roundCmd.getKCV();
        }
        return result;
    }


    public String[] macGenerate(String key, byte[] srcbuf) {

        String padMode = "0";
        String vector = HsmCmdConstant.DEFAULTDESIV;


        AbstractHsmCmd cmd = null;
        String result[] = {"9999", null};

        DES_MAG roundCmd = null;
        roundCmd = new DES_MAG();

        // One call with no chunking, using ECB "0", padding "0" and the default DES IV; getMAC is
        // read on success.
        roundCmd.init(null, key, "0", padMode, vector, srcbuf);
        CryptoRequest(roundCmd);
        result[0] = roundCmd.getErrorCode();
        if (roundCmd.isReturnCodeNormal()) {
            result[1] = roundCmd.getMAC();
        }
        return result;
    }

    public String[] macVerify(String key, byte[] srcbuf, String mac) {

        String padMode = "0";
        String vector = HsmCmdConstant.DEFAULTDESIV;

        AbstractHsmCmd cmd = null;
        // A one-element array: the command's code is the whole verification outcome.
        String result[] = {"9999"};

        DES_MAV roundCmd = null;
        roundCmd = new DES_MAV();

        roundCmd.init(null, key, "0", padMode, vector, srcbuf, mac);
        CryptoRequest(roundCmd);
        result[0] = roundCmd.getErrorCode();
        return result;
    }

    public String[] dataEncryption(String key, byte[] destData, String encrypt, String padMode) {
        // Fixed values are "2", the default IV and block flag "0"; the data goes out in a single
        // call with no chunking.
        String chainMode = "2";
        String vector = HsmCmdConstant.DEFAULTDESIV;
        String blkMode = "0";

        AbstractHsmCmd roundCmd = null;
        String result[] = {"9999", null, null};

        // padMode must be "0" or "1", or 9997 is returned before anything is sent.
        if (!"0".equalsIgnoreCase(padMode) && !"1".equalsIgnoreCase(padMode)) {
            result[0] = "9997";
            return result;
        }

        //加密
        if ("0".equalsIgnoreCase(encrypt)) {
            // encrypt "0" encrypts and "1" decrypts; any other value sends nothing and returns
            // 9999.
            DES_ENC encryptionCmd = new DES_ENC();
            encryptionCmd.init(null, key, padMode, chainMode, blkMode, vector, destData);
            CryptoRequest(encryptionCmd);
            result[0] = encryptionCmd.getErrorCode();
            if (encryptionCmd.isReturnCodeNormal()) {
                result[2] = Hex.toHexString(encryptionCmd.getReturnedData());
                // Slot 1 holds the command's getOutLen as text and slot 2 the hex output.
                result[1] = encryptionCmd.getOutLen().toString();
            }

        }
        //解密
        if ("1".equalsIgnoreCase(encrypt)) {
            // The decrypt branch uses the same arguments and slots as the encrypt branch, reading
            // getrOutData instead of getReturnedData.
            DES_DEC decipher = new DES_DEC();
            decipher.init(null, key, padMode, chainMode, blkMode, vector, destData);
            CryptoRequest(decipher);
            result[0] = decipher.getErrorCode();
            if (decipher.isReturnCodeNormal()) {
                result[2] = Hex.toHexString(decipher.getrOutData());
                result[1] = decipher.getOutLen().toString();
            }

        }
        return result;
    }

    public String[] dataEncryption(String key, String destData, String encrypt, String padMode) {
        String[] result = {"9999"};
        byte datain[] = new byte[1];
        try {
            // If the hex string fails to decode, the result is a one-element {"9999"} array,
            // shorter than the three-slot array from the byte overload.
            datain = Hex.decode(destData);
        } catch (Exception e) {
            return result;
        }
        return this.dataEncryption(key, datain, encrypt, padMode);
    }

    public String[] macGenerate8583(String key, byte[] srcbuf) {

        byte inbuf[] = null;

        //srcbuf长度正好是8倍数
        if (srcbuf.length % 8 == 0) {
            // An exact multiple of 8 is copied unchanged.
            inbuf = new byte[srcbuf.length];
            System.arraycopy(srcbuf, 0, inbuf, 0, srcbuf.length);
        } else {
            // Otherwise the data is zero-padded to the next multiple of 8: 10 bytes become 16 with
            // six zero bytes appended. Empty input takes the branch above and gives an empty
            // buffer.
            inbuf = new byte[srcbuf.length + 8 - srcbuf.length % 8];
            System.arraycopy(srcbuf, 0, inbuf, 0, srcbuf.length);
            for (int i = 0; i < 8 - srcbuf.length % 8; i++) {
                inbuf[inbuf.length - 1 - i] = 0x00;
            }
        }

        // The accumulator starts at eight zero bytes and every 8-byte block is XORed in; for
        // example, blocks 01 02 .. 08 and 11 12 .. 18 give eight 10 bytes.
        byte tmpbuf1[] = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

        byte tmpbuf2[] = new byte[8];
        for (int i = 0; i < inbuf.length / 8; i++) {
            System.arraycopy(inbuf, i * 8, tmpbuf2, 0, 8);
            tmpbuf1 = Util.Xor(tmpbuf1, tmpbuf2);

        }
        // The 8-byte XOR becomes 16 upper-case hex characters, and the ASCII bytes of that text,
        // not the raw block, are MACed by macGenerate.
        return this.macGenerate(key, Hex.toHexString(tmpbuf1).toUpperCase().getBytes());

    }


    /**
     * 密钥分散2
     *
     * @param ksk         加密密钥
     * @param key         需分散密钥密文
     * @param divideData1 分散因子1
     * @param divideData2 分散因子2
     * @return 执行结果数组
     */

    public String[] diversifyKey2(String ksk, String key, String divideData1, String divideData2) {

        String[] result = {"9999", null, null, null};
        DES_DK2 cmd = null;
        cmd = new DES_DK2();
        // ksk precedes key and the two factors in the init order.
        cmd.init(null, ksk, key, divideData1, divideData2);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        // As in diversifyKey, success requires an exact "0000".
        if (result[0] != null && "0000".compareToIgnoreCase(result[0]) == 0) {
            result[1] = cmd.getWorkingKey();
            result[2] = cmd.getKCV();
            result[3] = cmd.getExportedKey();
        }
        return result;
    }


    /**
     * pinblock格式012
     *
     * @param dek            加密密钥
     * @param zpk            输入的密钥
     * @param pikU           输出密钥
     * @param accNo          帐号
     * @param inPinBlock     输入的pinblock
     * @param inPinBlockFmt  输入的pinblock格式
     * @param outPinBlockFmt 输出pinblock格式
     * @return 执行结果数组
     */

    public String[] translatePinblock012(String dek, String zpk, String pikU, String accNo, String inPinBlock, String inPinBlockFmt, String outPinBlockFmt) {

        String[] result = {"9999", null};
        byte inByte[] = null;
        DES_PTR cmd = null;
        // The same checks and command as translatePinblock: a non-null pinblock of 16 hex digits,
        // with the formats unchecked.
        if (inPinBlock.length() != 16 || !inPinBlock.matches("\\p{XDigit}+")) {
            result[0] = "9997";
            return result;
        }


        try {
            inByte = Hex.decode(inPinBlock);
        } catch (Exception e) {
            result[0] = "9997";
            logger.error("translatePinblock pinblock error! " + inPinBlock);
            return result;
        }


        cmd = new DES_PTR();
        cmd.init(null, dek, zpk, inPinBlockFmt, outPinBlockFmt, inByte, pikU, accNo);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            result[1] = Hex.toHexString(cmd.getEncryptedPin());
        }
        return result;
    }


    /**
     * pinblock格式012
     *
     * @param dek           加密密钥
     * @param zpk          输入的密钥
     * @param pikU          输出密钥
     * @param inPinBlockFmt 输入的pinblock格式
     * @param outPinBlockFmt 输出pinblock格式
     * @param inPinBlock     输入的pinblock
     * @param outPinBlock    数据包
     * @param accNo          帐号
     * @return 执行结果数组
     */


    public String[] translatePinblock012Z(String dek, String zpk, String pikU, String inPinBlockFmt, String outPinBlockFmt, String inPinBlock, String outPinBlock, String accNo) {

        String[] result = {"9999", null};
        byte inByte[] = null;
        DES_PT1 cmd = null;
        // Only the pinblock is validated: it must be non-null and 16 hex digits, otherwise 9997.
        if (inPinBlock.length() != 16 || !inPinBlock.matches("\\p{XDigit}+")) {
            result[0] = "9997";
            return result;
        }
        try {
            inByte = Hex.decode(inPinBlock);
        } catch (Exception e) {
            result[0] = "9997";
            logger.error("translatePinblock pinblock error! " + inPinBlock);
            return result;
        }
        cmd = new DES_PT1();
        // DES_PT1 takes pikU before the formats, and the extra outPinBlock string after the
        // pinblock bytes, followed by accNo.
        cmd.init(null, dek, zpk, pikU, inPinBlockFmt, outPinBlockFmt, inByte, outPinBlock, accNo);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            result[1] = Hex.toHexString(cmd.getEncryptedPin());
        }
        return result;
    }


    /**
     * 产生密钥更替验证值
     *
     * @param key     密钥
     * @param kcData  随机数据
     * @return 执行结果数组
     */

    public String[] gcfResetKeyMac(String key, byte[] kcData) {

        String padMode = "0";
        String chainMode = "0";
        String vector = null;

        AbstractHsmCmd cmd = null;
        String result[] = {"9999", null};

        // The key's length selects the algorithm: 72 hex digits uses DES_MPG with the DES IV, 56
        // uses SM4_MPG with the SM4 IV, and both use chain "0" and padding "0". Since the two
        // patterns cannot both match, any other key leaves 9999 and sends nothing.
        if (key.matches("\\p{XDigit}{72}")) {

            vector = HsmCmdConstant.DEFAULTDESIV;
            DES_MPG roundCmd = null;
            roundCmd = new DES_MPG();
            roundCmd.init(null, key, chainMode, padMode, vector, kcData);
            CryptoRequest(roundCmd);
            result[0] = roundCmd.getErrorCode();
            if (roundCmd.isReturnCodeNormal()) {
                result[1] = roundCmd.getMAC();
            }

        }

        // The SM4 branch mirrors the DES branch, differing only in command class and IV.
        if (key.matches("\\p{XDigit}{56}")) {

            vector = HsmCmdConstant.DEFAULTSM4IV;

            SM4_MPG roundCmd = null;
            roundCmd = new SM4_MPG();
            roundCmd.init(null, key, chainMode, padMode, vector, kcData);
            CryptoRequest(roundCmd);
            result[0] = roundCmd.getErrorCode();
            if (roundCmd.isReturnCodeNormal()) {
                result[1] = roundCmd.getMAC();
            }
        }

        return result;
    }


    /**
     * 导入密钥更替密钥
     *
     * @param key    密钥
     * @param deKM   密钥类型
     * @param kcrk   密钥更替密钥
     * @param kcvHex 密钥更替验证值
     * @param kcData 生成密钥更替验证值所用的数据
     * @return 执行结果数组  // result[0]:错误码  result[1]:导入解密密钥密文 result[2]:解密密钥KCV
     */
    public String[] gcfResetKey(String key, String deKM, String kcrk, String kcvHex, byte[] kcData) {


        String[] result = {"9999", null, null};

        // A 72-digit key takes the DES path and a 56-digit key the SM4_KXG path; any other length
        // returns 9999 with null slots.
        if (key.matches("\\p{XDigit}{72}")) {

            // These calls go through a new HsmDESAPIs instance rather than this object.
            HsmDESAPIs hsm = new HsmDESAPIs();
            String[] resDEK = null;
            String deK = null;
            String deKCV = null;
            // importKey receives "0070" as pmk, kcrk as kek and key as format; a failure is
            // returned as is, and on success slots 1 and 2 become deK and deKCV.
            result = hsm.importKey("0070", kcrk, key);

            if (!AbstractHsmCmd.isReturnCodeNormal(result[0])) {
                return result;
            }
            deK = result[1];
            deKCV = result[2];

            // The imported key is checked by verifying kcvHex as a MAC over kcData, in ECB with
            // the default IV. On failure, the verify code is returned and slots 1 and 2 are
            // cleared.
            String[] likeGuiFAN = hsm.verifyDESMac(deK, kcData, "0", null, kcvHex);

            if (!AbstractHsmCmd.isReturnCodeNormal(likeGuiFAN[0])) {
                result[0] = likeGuiFAN[0];
                result[1] = null;
                result[2] = null;
                return result;
            }


            // With "0070" the key already imported is returned with code "0000". Any deKM other
            // than "0070" or "0050" falls past both tests, and since a 72-digit key cannot match
            // the 56-digit test, the method returns the first import's result.
            if (deKM.equals("0070")) {
                result[0] = "0000";
                result[1] = deK;
                result[2] = deKCV;
                return result;
            }

            // "0050" runs a second import with "0050" as its first argument and returns that
            // result, rewriting the code to "0000" on success; a failure is returned unchanged.
            if (deKM.equals("0050")) {
                resDEK = null;
                resDEK = hsm.importKey("0050", kcrk, key);
                if (AbstractHsmCmd.isReturnCodeNormal(resDEK[0])) {
                    deK = resDEK[1];
                    deKCV = resDEK[2];
                    resDEK[0] = "0000";
                    resDEK[1] = deK;
                    resDEK[2] = deKCV;
                    return resDEK;
                }
                return resDEK;
            }
        }

        if (key.matches("\\p{XDigit}{56}")) {
            SM4_KXG cmd = null;
            cmd = new SM4_KXG();
            // All inputs, deKM, kcrk, key, kcvHex and kcData, go to a single SM4_KXG command, and
            // the working key and KCV are read from it.
            cmd.init(null, deKM, kcrk, key, kcvHex, kcData);
            CryptoRequest(cmd);
            result[0] = cmd.getErrorCode();
            if (cmd.isReturnCodeNormal()) {
                result[1] = cmd.getWorkingKey();
                result[2] = cmd.getKCV();
            }
        }
        return result;

    }

    /**
     * 获取换KCV
     *
     * @param key    密钥密文
     * @return 执行结果数组
     */
    public String[] GetDESKcv(String key) {

        String[] result = {"9999", null, null, null};
        DES_KCV cmd = null;
        cmd = new DES_KCV();
        // Only the key cryptogram is passed.
        cmd.init(null, key);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        // Only slot 1 is filled, with getKCV, and only when the code is exactly "0000"; slots 2
        // and 3 always stay null.
        if (result[0] != null && "0000".compareToIgnoreCase(result[0]) == 0) {
            result[1] = cmd.getKCV();
        }
        return result;
    }


}
