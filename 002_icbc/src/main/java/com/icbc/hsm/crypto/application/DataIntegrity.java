/*
 * Wraps calls to the hardware security module's DES, SM4, RSA-side SHA and SM2-side SM3 API
 * classes to produce and check MACs and to compute digests, creating a fresh API object on every
 * call. The byte-array methods share one flow: reject input over 32 MiB with an early return, hand
 * a copy of the data to the backend, then record the start time, original input size and success
 * flag with StatService. Results come back as string arrays whose first element is a return code,
 * judged by AbstractHsmCmd.isReturnCodeNormal; the verify methods reduce that code to a boolean.
 * The String-argument digest overloads go straight to hashFile with no size check or statistics.
 */
package com.icbc.hsm.crypto.application;

import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;
import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.api.HsmSM2APIs;
import com.icbc.hsm.crypto.api.HsmSM4APIs;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.stat.StatService;

import java.util.Arrays;

/**
 * 本模块为数据完整性服务模块，广泛用于基于数据完整性和认证要求的应用场合，主要实现了：
 * （1）MAC生产；
 * （2）MAC校验；
 * （3）SHA-1、SHA-256、SHA-384、SHA-512杂凑运算；
 * （4）SM3杂凑运算；
 */
public class DataIntegrity {


    /**
     * 生成MAC
     *
     * @param strMKey：密钥
     * @param strData：待生成MAC的数据
     * @return MAC结果
     */
    public String[] generateMac(String strMKey, byte[] strData) {
        // Taken before any checks so the duration later given to StatService covers the copy and
        // the backend call.
        long dtStart = System.nanoTime();
        String[] strAns = null;

        // The limit is 33,554,432 bytes; an array of exactly that size is accepted. Returning here
        // skips the statistics record entirely.
        if(strData.length > 32*1024*1024){
            strAns = new String[1];
            strAns[0] = "9999";
            return strAns;
        }

        // The backend receives a fresh array, so anything it does to the buffer never reaches the
        // caller's array.
        byte[] strTmpData = Arrays.copyOfRange(strData,0,strData.length);
        // The key string length alone picks the backend: 72 characters go to DES, 56 to SM4, and
        // any other length yields "9003" without contacting the module.
        if (72 == strMKey.length()) {
            strAns = new HsmDESAPIs().generateDESMac(strMKey, strTmpData, "0", null);
        } else if (56 == strMKey.length()) {
            strAns = new HsmSM4APIs().generateSM4Mac(strMKey, strTmpData, "0", null);
        } else {
            strAns = new String[1];
            strAns[0] = "9003";
        }

        // The original length is logged, and the call counts as successful only if the first
        // result element is a normal return code.
        long lSize = strData.length;
        StatService.getInstance().insertPerformance(
                StatService.TYPE_API_APP,
                "DataIntegrity.generateMac",
                lSize,
                AbstractHsmCmd.isReturnCodeNormal(strAns[0]),
                dtStart);

        return strAns;
    }



    /**
     * 生成MAC
     *
     * @param strMKey：密钥
     * @param strData：待生成MAC的数据
     * @return MAC结果
     */
    public String[] generateMac2(String strMKey, byte[] strData, String strIDCodeOfUserName) {
        // Unlike generateMac, this variant accepts only 56-character keys, routes them to
        // generateSM4Mac2, and tolerates null data and null keys; the third parameter is not read.
        long dtStart = System.nanoTime();
        String[] strAns = null;
        // Starts at zero so the null-data path still writes a statistics record, with a size of 0.
        long lSize = 0;

        if(strData!=null){
            if(strData.length > 32*1024*1024){
                strAns = new String[1];
                strAns[0] = "9999";
                return strAns;
            }

            byte[] strTmpData = Arrays.copyOfRange(strData,0,strData.length);
            // The null test comes before the length test, so a null or empty key yields "9003"
            // instead of an exception.
            if (strMKey == null || strMKey.length() <= 0) {
                strAns = new String[1];
                strAns[0] = "9003";
            }else {
                // A 72-character key, accepted by generateMac, falls through to "9003" here.
                if(strMKey.length() == 56){
                    strAns = new HsmSM4APIs().generateSM4Mac2(strMKey, strTmpData, "0", null);
                }
                else{
                    strAns = new String[1];
                    strAns[0] = "9003";
                }
            }
            lSize = strData.length;
        }else{
            // Null data gives "9008", and the record below still runs with success judged from
            // this code.
            strAns = new String[1];
            strAns[0] = "9008";
        }
        StatService.getInstance().insertPerformance(
                StatService.TYPE_API_APP,
                "DataIntegrity.generateMac2",
                lSize,
                AbstractHsmCmd.isReturnCodeNormal(strAns[0]),
                dtStart);

        return strAns;
    }


    /**
     * 校验MAC
     *
     * @param strMKey：密钥
     * @param strData：待校验的数据
     * @param strMac：MAC值
     * @return 校验结果
     */
    public boolean verfiyMac(String strMKey, byte[] strData, String strMac) {
        // Same key-length dispatch as generateMac, but the caller's MAC is passed to the backend
        // and only the pass/fail outcome is returned.
        long dtStart = System.nanoTime();
        String[] strAns = null;

        // Oversized input returns false with no statistics, which callers cannot tell apart from a
        // MAC mismatch.
        if(strData.length > 32*1024*1024){
            return false;
        }

        byte[] strTmpData = Arrays.copyOfRange(strData,0,strData.length);

        if (72 == strMKey.length()) {
            strAns = new HsmDESAPIs().verifyDESMac(strMKey, strTmpData, "0", null, strMac);
        } else if (56 == strMKey.length()) {
            strAns = new HsmSM4APIs().verifySM4Mac(strMKey, strTmpData, "0", null, strMac);
        } else {
            strAns = new String[1];
            strAns[0] = "9003";
        }

        long lSize = strData.length;
        StatService.getInstance().insertPerformance(
                StatService.TYPE_API_APP,
                "DataIntegrity.verfiyMac",
                lSize,
                AbstractHsmCmd.isReturnCodeNormal(strAns[0]),
                dtStart);

        // Any abnormal code, including "9003" for an unrecognised key length, becomes false.
        return AbstractHsmCmd.isReturnCodeNormal(strAns[0]) ? true : false;
    }



    /**
     * 生成PBOC MAC
     * @param strMKey：密钥
     * @param strData：待生成MAC的数据
     * @return MAC结果
     */
    public String[] generatePBOCMac(String strMKey, byte[] strData) {
        // No key-length check is made; every call goes to SM4 regardless of the key string.
        long dtStart = System.nanoTime();
        String[] strAns = null;
        long lSize = 0;

        if(strData!=null){
            if(strData.length > 32*1024*1024){
                strAns = new String[1];
                strAns[0] = "9999";
                return strAns;
            }

            HsmSM4APIs hsmSM4APIs = new HsmSM4APIs();
            byte[] baBuf = null;

            // Only lengths one byte short of a 16-byte multiple are extended: 31 bytes become 32
            // (the original plus the single byte that Hex.decode yields) and are sent with mode
            // "0". Every other length, such as 32, 20 or 0, is sent unchanged as a copy with mode
            // "1".
            if (strData.length % 16 == 15) {
                //这种格式的数据添加填充位
                byte[] baInc = Hex.decode("80");
                // The new buffer is one byte longer than the input, which brings the length to an
                // exact multiple of 16.
                baBuf = new byte[strData.length + baInc.length];
                System.arraycopy(strData, 0, baBuf, 0, strData.length);
                System.arraycopy(baInc, 0, baBuf, strData.length, baInc.length);
                strAns = hsmSM4APIs.generateSM4Mac(strMKey, baBuf, "0", null);
            }
            else {
                strAns = hsmSM4APIs.generateSM4Mac(strMKey, Arrays.copyOfRange(strData, 0, strData.length), "1", null);
            }
            // The logged size is the caller's length, not the padded length.
            lSize = strData.length;
        }else{
            strAns = new String[1];
            strAns[0] = "9008";
        }
        StatService.getInstance().insertPerformance(
                StatService.TYPE_API_APP,
                "DataIntegrity.generatePBOCMac",
                lSize,
                AbstractHsmCmd.isReturnCodeNormal(strAns[0]),
                dtStart);
        return strAns;
    }


    /**
     * 验证PBOC MAC
     * @param strMKey：密钥
     * @param strData：待验证MAC的数据
     * @param strMac：待验证的MAC值
     * @return MAC结果
     */
    public boolean verifyPBOCMac(String strMKey, byte[] strData, String strMac) {
        // Pads and picks modes exactly as generatePBOCMac does, so data whose MAC came from that
        // method is presented to the module in the same form for checking.
        long dtStart = System.nanoTime();
        String[] strAns = null;
        long lSize = 0;

        if(strData!=null){
            if(strData.length > 32*1024*1024){
                return false;
            }

            HsmSM4APIs hsmSM4APIs = new HsmSM4APIs();
            byte[] baBuf = null;

            // For example, 47 bytes become 48 with mode "0", while 48 bytes are copied as-is with
            // mode "1".
            if(strData.length % 16 == 15) {
                //这种格式的数据添加填充位
                byte[] baInc = Hex.decode("80");
                baBuf = new byte[strData.length + baInc.length];
                System.arraycopy(strData, 0, baBuf, 0, strData.length);
                System.arraycopy(baInc, 0, baBuf, strData.length, baInc.length);
                strAns = hsmSM4APIs.verifySM4Mac(strMKey, baBuf, "0", null, strMac);
            }
            else {
                strAns = hsmSM4APIs.verifySM4Mac(strMKey, Arrays.copyOfRange(strData, 0, strData.length),
                        "1",null, strMac);
            }
            lSize = strData.length;
        }else{
            // Null data yields "9008", which is logged and makes the method return false.
            strAns = new String[1];
            strAns[0] = "9008";
        }
        StatService.getInstance().insertPerformance(
                StatService.TYPE_API_APP,
                "DataIntegrity.verifyPBOCMac",
                lSize,
                AbstractHsmCmd.isReturnCodeNormal(strAns[0]),
                dtStart);
        return AbstractHsmCmd.isReturnCodeNormal(strAns[0]) ? true : false;
    }


    /**
     * SHA1消息摘要
     *
     * @param strData：待运算的数据
     * @return SHA1杂凑结果
     */
    public String[] sha1(byte[] strData) {
        // Selector "1" is the value passed to SHAx for SHA-1; the other byte-array SHA methods
        // differ only in this selector and the name logged.
        long dtStart = System.nanoTime();
        String[] strAns = null;

        if(strData.length > 32*1024*1024){
            strAns = new String[1];
            strAns[0] = "9999";
            return strAns;
        }

        byte[] strTmpData = Arrays.copyOfRange(strData,0,strData.length);

        strAns = new HsmRSAAPIs().SHAx("1", strTmpData);
        long lSize = strData.length;
        StatService.getInstance().insertPerformance(
                StatService.TYPE_API_APP,
                "DataIntegrity.sha1",
                lSize,
                AbstractHsmCmd.isReturnCodeNormal(strAns[0]),
                dtStart);

        return strAns;
    }

    /**
     * SHA1消息摘要
     *
     * @param strData：文件
     * @return SHA1杂凑结果
     */
    public String[] sha1(String strData) {
        // Passes the string to hashFile with the same selector as the byte-array version; there is
        // no size limit, timing or statistics record on this path.
        String[] strAns = null;
        strAns = new HsmRSAAPIs().hashFile(strData, "1");
        return strAns;
    }

    /**
     * SHA256消息摘要
     *
     * @param strData：待运算的数据
     * @return SHA256杂凑结果
     */
    public String[] sha256(byte[] strData) {
        long dtStart = System.nanoTime();
        String[] strAns = null;

        if(strData.length > 32*1024*1024){
            strAns = new String[1];
            strAns[0] = "9999";
            return strAns;
        }

        byte[] strTmpData = Arrays.copyOfRange(strData,0,strData.length);

        // Selector "2" requests SHA-256 from SHAx.
        strAns = new HsmRSAAPIs().SHAx("2", strTmpData);
        long lSize = strData.length;
        StatService.getInstance().insertPerformance(
                StatService.TYPE_API_APP,
                "DataIntegrity.sha256",
                lSize,
                AbstractHsmCmd.isReturnCodeNormal(strAns[0]),
                dtStart);

        return strAns;
    }

    /**
     * sha256消息摘要
     *
     * @param strData：文件
     * @return SHA256杂凑结果
     */
    public String[] sha256(String strData) {
        String[] strAns = null;
        // Same hashFile path as sha1(String), with selector "2".
        strAns = new HsmRSAAPIs().hashFile(strData, "2");
        return strAns;
    }

    /**
     * SHA384消息摘要
     *
     * @param strData：待运算的数据
     * @return SHA384杂凑结果
     */
    public String[] sha384(byte[] strData) {
        long dtStart = System.nanoTime();
        String[] strAns = null;

        if(strData.length > 32*1024*1024){
            strAns = new String[1];
            strAns[0] = "9999";
            return strAns;
        }

        byte[] strTmpData = Arrays.copyOfRange(strData,0,strData.length);

        // Selector "3" requests SHA-384 from SHAx.
        strAns = new HsmRSAAPIs().SHAx("3", strTmpData);
        long lSize = strData.length;
        StatService.getInstance().insertPerformance(
                StatService.TYPE_API_APP,
                "DataIntegrity.sha384",
                lSize,
                AbstractHsmCmd.isReturnCodeNormal(strAns[0]),
                dtStart);
        return strAns;
    }

    /**
     * SHA384消息摘要
     *
     * @param strData：文件
     * @return SHA384杂凑结果
     */
    public String[] sha384(String strData) {
        String[] strAns = null;
        // hashFile with selector "3"; no statistics are recorded.
        strAns = new HsmRSAAPIs().hashFile(strData, "3");
        return strAns;
    }

    /**
     * SHA512消息摘要
     *
     * @param strData：待运算的数据
     * @return SHA512杂凑结果
     */
    public String[] sha512(byte[] strData) {
        long dtStart = System.nanoTime();
        String[] strAns = null;

        if(strData.length > 32*1024*1024){
            strAns = new String[1];
            strAns[0] = "9999";
            return strAns;
        }

        byte[] strTmpData = Arrays.copyOfRange(strData,0,strData.length);

        // Selector "4" requests SHA-512 from SHAx.
        strAns = new HsmRSAAPIs().SHAx("4", strTmpData);
        long lSize = strData.length;
        StatService.getInstance().insertPerformance(
                StatService.TYPE_API_APP,
                "DataIntegrity.sha512",
                lSize,
                AbstractHsmCmd.isReturnCodeNormal(strAns[0]),
                dtStart);
        return strAns;
    }

    /**
     * SHA512消息摘要
     *
     * @param strData：文件
     * @return SHA512杂凑结果
     */
    public String[] sha512(String strData) {
        String[] strAns = null;
        // hashFile with selector "4"; no statistics are recorded.
        strAns = new HsmRSAAPIs().hashFile(strData, "4");
        return strAns;
    }

    /**
     * 国密SM3消息摘要
     *
     * @param strData：待运算的数据
     * @return SM3杂凑结果
     */
    public String[] sm3(byte[] strData) {
        long dtStart = System.nanoTime();
        String[] strAns = null;

        if(strData.length > 32*1024*1024){
            strAns = new String[1];
            strAns[0] = "9999";
            return strAns;
        }

        byte[] strTmpData = Arrays.copyOfRange(strData,0,strData.length);

        // Mode "0" is called with a null ID and null initial value, so only the data reaches
        // sm3Hash.
        strAns = new HsmSM2APIs().sm3Hash("0", null, null, strTmpData);
        long lSize = strData.length;
        StatService.getInstance().insertPerformance(
                StatService.TYPE_API_APP,
                "DataIntegrity.sm3",
                lSize,
                AbstractHsmCmd.isReturnCodeNormal(strAns[0]),
                dtStart);
        return strAns;
    }


    /**
     * 带ID的国密SM3消息摘要
     *
     * @param strTmpData：待运算的数据
     * @param ID：id
     * @return SM3杂凑结果
     */
    public String[] sm3_withid(byte[] strTmpData,String ID) {
        // Here the parameter holds the caller's data and the local strData is the copy, the
        // reverse of the naming in the other methods.
        long dtStart = System.nanoTime();
        String[] strAns = null;

        if(strTmpData.length > 32*1024*1024){
            strAns = new String[1];
            strAns[0] = "9999";
            return strAns;
        }

        byte[] strData = Arrays.copyOfRange(strTmpData,0,strTmpData.length);
        // Mode "3" takes the caller's ID together with a fixed 16-byte value built from the ASCII
        // string via the platform default charset.
        strAns = new HsmSM2APIs().sm3Hash("3", ID, "1234567812345678".getBytes(), strData);
        long lSize = strTmpData.length;
        StatService.getInstance().insertPerformance(
                StatService.TYPE_API_APP,
                "DataIntegrity.sm3_withid",
                lSize,
                AbstractHsmCmd.isReturnCodeNormal(strAns[0]),
                dtStart);
        return strAns;
    }


    /**
     * 带ID的国密SM3消息摘要
     *
     * @param strTmpData：待运算的数据
     * @param ID：id
     * @param initValue CE值
     * @return SM3杂凑结果
     */
    public String[] sm3_withid_2(byte[] strTmpData,String ID, byte[] initValue) {
        // Identical to sm3_withid except that the caller supplies the value passed in place of the
        // fixed 16-byte one; it goes to the backend unchecked.
        long dtStart = System.nanoTime();
        String[] strAns = null;

        if(strTmpData.length > 32*1024*1024){
            strAns = new String[1];
            strAns[0] = "9999";
            return strAns;
        }

        byte[] strData = Arrays.copyOfRange(strTmpData,0,strTmpData.length);
        // The same mode "3" call as sm3_withid, with initValue passed through as given.
        strAns = new HsmSM2APIs().sm3Hash("3", ID, initValue, strData);
        long lSize = strTmpData.length;
        StatService.getInstance().insertPerformance(
                StatService.TYPE_API_APP,
                "DataIntegrity.sm3_withid_2",
                lSize,
                AbstractHsmCmd.isReturnCodeNormal(strAns[0]),
                dtStart);
        return strAns;
    }


    /**
     * 国密SM3消息摘要
     *
     * @param strData：文件
     * @return SM3杂凑结果
     */
    public String[] sm3(String strData) {
        String[] strAns = null;
        // Uses the SM2 API's own hashFile, which takes no algorithm selector; no size limit or
        // statistics apply.
        strAns = new HsmSM2APIs().hashFile(strData);
        return strAns;
    }


}
