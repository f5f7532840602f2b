/*
 * Wraps banking cryptographic operations around the HSM API classes: MACs, PIN block translation
 * and 3624 offsets, digital envelopes, key import and export, and wallet personalisation, plus a
 * few software helpers for padding, PIN blocks and block ciphers. Most public methods run HSM
 * calls in sequence, stop at the first result whose code isReturnCodeNormal rejects, return that
 * array unchanged, and on success record timing and an input-size figure with StatService. Results
 * are String arrays whose element 0 is a four-character return code; personalizeData and
 * pinblockTransferCBST return maps keyed by returnCode and errorMessage instead. The SM4 envelope
 * methods and encipherPin share a lazily created, class-wide localKEK/localDEK pair holding one
 * generated key twice, while decDigitalEnvelopeRSA keeps a similar DES pair per instance.
 */
package com.icbc.hsm.crypto.application;

import com.icbc.bcprov.org.bouncycastle.crypto.BlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.BufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.DataLengthException;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESedeEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.crypto.api.EbankAPIs;
import com.icbc.hsm.crypto.api.Hsm3624offset;
import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.api.HsmSM2APIs;
import com.icbc.hsm.crypto.api.HsmSM4APIs;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.crypto.exception.ParmErrorException;
import com.icbc.hsm.extend.JavaRSA;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.SecureRandom;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 专有业务功能
 */
public class ICBCfeature {
    private static Logger logger = LoggerFactory.getLogger(ICBCfeature.class);
    /**
     * Filled together with localKEK by the first caller that finds either null, then reused by
     * every instance and thread; volatile plus the class-level lock give double-checked
     * initialisation. localDEK is a 0040-type import of the same key material generated as
     * localKEK, which is what lets a clear key enciphered with localDEK be imported back under
     * localKEK.
     */
    private static volatile String localDEK = null;
    /**
     * Handle of the key generated under a throwaway KEA; the envelope methods and encipherPin use
     * it as the protecting key when importing material enciphered with localDEK.
     */
    private static volatile String localKEK = null;
    /**
     * Per-instance DES counterpart of localDEK/localKEK, filled only by decDigitalEnvelopeRSA
     * under synchronized(this); each new ICBCfeature object starts with both null and builds its
     * own pair on first use.
     */
    private String localDESDEK = null;
    private String localDESKEK = null;

    /**
     * 国密算法MAC生成
     *
     * @param key          - SM4工作密钥，56位十六进制
     * @param inputData    - 用于计算MAC的数据
     * @return - with mac
     * @returnCode 0000表示成功
     */
    public  String[] asmsMac(String key, byte[] inputData) {
        // Only the key length is checked here: a 56-character key goes to the HSM SM4 MAC with
        // mode "0" and no IV, any other length gives the one-element result 9997 without an HSM
        // call. Statistics are recorded in both cases with inputData.length as the size, so
        // inputData must not be null.
        long ts=System.nanoTime();
        String[] result =null;
        if(key.length()==56){
            HsmSM4APIs sm4 = new HsmSM4APIs();
            result = sm4.generateSM4Mac(key,inputData,"0",null);
        }else{
            result = new String[1];
            result[0] = "9997";
        }
        long legth=inputData.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,ICBCfeature.class.getSimpleName()+".asmsMac",legth, AbstractHsmCmd.isReturnCodeNormal(result[0]),ts);
        return result;
    }

    /**
     * 生成密码密文 - 个人网银用
     *
     * @param chanelDEK     -个人网银信道密钥加密的DEK
     * @param chanelKeyType -个人网银信道密钥密钥类型
     * @param lmk           -LMK
     * @param profile       -密码数据
     * @param fid           -信息域数据
     * @return
     * @returnCode 0000表示成功
     */
    @Deprecated
    public String[] generateFovaEbankPWD(String chanelDEK, String chanelKeyType, String lmk, byte[] profile, byte[] fid) {
        // Delegates unchanged to a fresh IcbcFeature4Fova and records no statistics, as do the
        // other two deprecated wrappers below.
        return  new IcbcFeature4Fova().generateFovaEbankPWD( chanelDEK,  chanelKeyType,  lmk,  profile,  fid);
    }


    /**
     * 校验个人网银密码 - 个人网银用
     *
     * @param chanelDEK     -个人网银信道密钥加密的DEK
     * @param chanelKeyType -个人网银信道密钥密钥类型
     * @param lmk           -LMK
     * @param profile       -密码数据
     * @param fid           -信息域数据
     * @param randomData    -随机数的十六进制表现形式
     * @return true表示校验通过
     */
    @Deprecated
    public boolean verifyFovaEbankPWD(String chanelDEK, String chanelKeyType, String lmk, byte[] profile, byte[] fid, String randomData) {
        return  new IcbcFeature4Fova().verifyFovaEbankPWD( chanelDEK,  chanelKeyType,  lmk,  profile,  fid,  randomData);
    }

    /**
     * 加密个人网银密码 - 个人网银用
     *
     * @param pinBlockData 加密数据
     * @param key          加密的密钥
     * @param kid          kid
     * @return
     * @returnCode 0000表示成功
     */
    @Deprecated
    public  String[] encryptFovaEbankPWD(byte[] pinBlockData, String key, byte[] kid){
        return  new IcbcFeature4Fova().encryptFovaEbankPWD( pinBlockData,  key,  kid);
    }


    /**
     * 解开数字信封（SM2或RSA），将其中的密钥以本地KEK加密后导入
     *
     * @param privateKey      -216位十六进制的SM2私钥，或base64编码的RSA私钥
     * @param digitalEnvelope -base64编码的数字信封
     * @return 导入后的密钥
     * @returnCode 0000表示成功，0001表示信封内为AES密钥，直接返回
     */
    public String[] decDigitalEnvelope(String privateKey, String digitalEnvelope) {
        // The key format decides the algorithm: exactly 216 hex digits selects SM2 through
        // decryptKeyBySM2, otherwise text made only of base64 characters selects JavaRSA, and
        // anything else leaves dec null and ends in 9997. A hex string also matches the base64
        // pattern, so a hex key of any other length goes to RSA.
        String[] dec=null;
        if (privateKey.matches("\\p{XDigit}{216}")) {
            dec = decryptKeyBySM2(privateKey, digitalEnvelope);
        } else if (privateKey.matches("[\\p{Alnum}+/]+[=]{0,2}")) {
            dec = JavaRSA.rsaDecrypt(privateKey, digitalEnvelope);
        }
        HsmSM4APIs sm4APIs=new HsmSM4APIs();
        String localKEA=null;
        String[] encResult =null;
        String[] importResult=null;
        String[] results=new String[2];

        if(dec==null){
            results[0]="9997";
            return results;
        }
        // 0000 means the envelope held an SM4-type key whose clear value arrives as hex in dec[1];
        // 0001, handled below, means an AES key, which goes back to the caller without touching
        // the HSM.
        if("0000".equalsIgnoreCase(dec[0])){
            String dekStr = dec[1];
            // Double-checked initialisation of the shared pair: the unlocked test skips the lock
            // once both handles exist, and the repeated test inside the lock keeps two threads
            // from each generating a pair. If a step fails, its result is returned and handles
            // assigned so far stay set; localKEK can then be non-null while localDEK is null, so
            // the next call repeats the whole sequence.
            if(localKEK==null||localDEK==null){
                synchronized (ICBCfeature.class) {
                    if(localKEK==null||localDEK==null) {
                        // The KEA is generated with no protecting key and lives only in this
                        // local; its sole use is to protect the KEK material for the re-import two
                        // steps later.
                        String[] genKEA = sm4APIs.generateRandomKey("0010", null, null);
                        if (!AbstractHsmCmd.isReturnCodeNormal(genKEA[0])) {
                            return genKEA;
                        }
                        localKEA = genKEA[1];
                        //generateRadomKEK
                        String[] genKEK = sm4APIs.generateRandomKey("0010", null, localKEA);
                        if (!AbstractHsmCmd.isReturnCodeNormal(genKEK[0])) {
                            return genKEK;
                        }
                        localKEK = genKEK[1];
                        //import DEK
                        importResult = sm4APIs.importKey("0040", genKEK[3], localKEA, null);
                        if (!AbstractHsmCmd.isReturnCodeNormal(importResult[0])) {
                            return importResult;
                        }
                        localDEK = importResult[1];
                    }
                }
            }
            // The clear key bytes are SM4-enciphered with localDEK using the "0","0" arguments and
            // no IV; encResult[2] is the ciphertext, which importKey unwraps under localKEK into a
            // 0040 handle. The import result is returned whether or not it succeeded.
            encResult = sm4APIs.encipherSM4(localDEK,Hex.decode(dekStr), "0","0",null);
            if(AbstractHsmCmd.isReturnCodeNormal(encResult[0])) {
                importResult = sm4APIs.importKey("0040", encResult[2], localKEK, null);
                return importResult;
            }
            return encResult;
        }else if("0001".equalsIgnoreCase(dec[0])) {
            String dekStr = dec[1];
            results[0] = "0001";
            results[1] = dekStr;
            return results;
        }
        // Any other decryptor code, including an SM2 API failure or the 9997 of an unknown prefix,
        // is replaced by 9997, so the detailed code is not passed on.
        results[0]="9997";
        return results;
    }

    /**
     * 解开数字信封（SM2或RSA），将其中十六进制文本形式的密钥以本地KEK加密后导入
     *
     * @param privateKey      -216位十六进制的SM2私钥，或base64编码的RSA私钥
     * @param digitalEnvelope -base64编码的数字信封
     * @return 导入后的密钥
     * @returnCode 0000表示成功，0001表示信封内为AES密钥，直接返回
     */
    public String[] decDigitalEnvelope2(String privateKey, String digitalEnvelope) {
        // Same flow and shared key pair as decDigitalEnvelope; the difference lies only in how the
        // 0000 payload is decoded.
        String[] dec=null;
        if (privateKey.matches("\\p{XDigit}{216}")) {
            dec = decryptKeyBySM2(privateKey, digitalEnvelope);
        } else if (privateKey.matches("[\\p{Alnum}+/]+[=]{0,2}")) {
            dec = JavaRSA.rsaDecrypt(privateKey, digitalEnvelope);
        }
        HsmSM4APIs sm4APIs=new HsmSM4APIs();
        String localKEA=null;
        String[] encResult =null;
        String[] importResult=null;
        String[] results=new String[2];

        if(dec==null){
            results[0]="9997";
            return results;
        }
        if("0000".equalsIgnoreCase(dec[0])){
            String dekStr = dec[1];//解密结果是十六进制文本的十六进制编码
            // The first decode turns dec[1] into text that is itself hex, and the encipher call
            // decodes that text to key bytes. Example: key bytes 1A 2B travel as the text 1A2B,
            // arrive as 31413242, become 1A2B here and then the two bytes.
            dekStr=new String(Hex.decode(dekStr));
            // The pair set-up repeats the sequence from decDigitalEnvelope under the same class
            // lock, so whichever method runs first creates the pair for all of them.
            if(localKEK==null||localDEK==null){
                synchronized (ICBCfeature.class) {
                    if(localKEK==null||localDEK==null) {
                        String[] genKEA = sm4APIs.generateRandomKey("0010", null, null);
                        if (!AbstractHsmCmd.isReturnCodeNormal(genKEA[0])) {
                            return genKEA;
                        }
                        localKEA = genKEA[1];
                        //generateRadomKEK
                        String[] genKEK = sm4APIs.generateRandomKey("0010", null, localKEA);
                        if (!AbstractHsmCmd.isReturnCodeNormal(genKEK[0])) {
                            return genKEK;
                        }
                        localKEK = genKEK[1];
                        //import DEK
                        importResult = sm4APIs.importKey("0040", genKEK[3], localKEA, null);
                        if (!AbstractHsmCmd.isReturnCodeNormal(importResult[0])) {
                            return importResult;
                        }
                        localDEK = importResult[1];
                    }
                }
            }
            encResult = sm4APIs.encipherSM4(localDEK, Hex.decode(dekStr), "0","0",null);
            if(AbstractHsmCmd.isReturnCodeNormal(encResult[0])) {
                importResult = sm4APIs.importKey("0040", encResult[2], localKEK, null);
                return importResult;
            }
            return encResult;
        }else if("0001".equalsIgnoreCase(dec[0])) {
            String dekStr = dec[1];
            results[0] = "0001";
            results[1] = dekStr;
            return results;
        }
        results[0]="9997";
        return results;
    }

    /**
     * 生成密钥注入的数字信封
     * a.01算法时，将传入的AES密钥数据以提供的RSA或sm2公钥加密
     * b.02算法时，随机生成SM4密钥，解密得到明文后再用提供的公钥加密
     *
     * @param publicKey    - RSA公钥，base64编码  或 152位十六进制sm2公钥
     * @param algorithm    - 待传输密钥算法 01: AES算法  02: SM4算法
     * @param keyData      - 当algorithm是01时，为AES密钥数据，长度35字节
     * @return - 当algorithm是01时，为公钥加密后的数字信封；
     * 当algorithm是02时，为生成的随机密钥和公钥加密后的数字信封
     * @returnCode 0000表示成功
     */

    public String[] genDigitalEnvelope(String publicKey, String algorithm, byte[] keyData) {
        // Builds the plaintext in keys in one of two ways, encrypts it with the caller's public
        // key, and shapes the result array by algorithm.
        long ts =System.nanoTime();
        String[] results = null;
        String keyHandle = null;
        byte[] keys =null ;
        // These six hex characters are the SM4 prefix decryptKeyBySM2 matches, so an envelope
        // built here decodes there with code 0000.
        String algorithmATLDT ="30327C";//algorithm type length data type
        // For 01 the 35 bytes of keyData are encrypted as they stand; no prefix is added in this
        // branch.
        if(algorithm.equals("01")){
            //keyData 长度应为35字节
            if(keyData.length!=35){
                logger.error("AES clearKey length error: [{}] ", keyData.length);
                results= new String[1];
                results[0]="9997";
                return results;
            }
            keys=keyData;
            if (logger.isDebugEnabled()) {
                logger.debug("genDigitalEnvelope AES data length : [{}] ",keyData.length);
            }
        }else if(algorithm.equals("02")){
            HsmSM4APIs sm4APIs = new HsmSM4APIs();
            // Same shared localKEK/localDEK initialisation as the envelope decoders, under the
            // class lock, so a failure here leaves the pair for the next caller to finish.
            if(localKEK==null||localDEK==null){
                synchronized (ICBCfeature.class) {
                    if(localKEK==null||localDEK==null) {
                        String[] genKEA = sm4APIs.generateRandomKey("0010", null, null);
                        if (!AbstractHsmCmd.isReturnCodeNormal(genKEA[0])) {
                            return genKEA;
                        }
                        String localKEA = genKEA[1];
                        //generateRadomKEK
                        String[] genKEK = sm4APIs.generateRandomKey("0010", null, localKEA);
                        if (!AbstractHsmCmd.isReturnCodeNormal(genKEK[0])) {
                            return genKEK;
                        }
                        localKEK = genKEK[1];

                        //import DEK
                        String[] importResult = sm4APIs.importKey("0040", genKEK[3], localKEA, null);
                        if (!AbstractHsmCmd.isReturnCodeNormal(importResult[0])) {
                            return importResult;
                        }
                        localDEK = importResult[1];
                    }
                }
            }

            //generate SM4random key
            String[] results2 = sm4APIs.generateRandomKey("0040",null, localKEK);
            if(!AbstractHsmCmd.isReturnCodeNormal(results2[0])){
                return results2;
            }
            keyHandle=results2[1];
            String smKEY=results2[3];
            // 用本地DEK解密得到密钥明文
            String[] dec2 = sm4APIs.decipherSM4(localDEK,Hex.decode(smKEY), "0","0",null);
            if(!AbstractHsmCmd.isReturnCodeNormal(dec2[0])){
                return dec2;
            }
            String keyData2=dec2[2];
            // dec2[2] is the clear key in hex; prefixing the type hex and decoding gives 3 plus
            // key-length bytes, e.g. 19 bytes for a 16-byte SM4 key.
            keys=Hex.decode(algorithmATLDT+keyData2);
        }else{
            logger.error("genDigitalEnvelope parm error : algorithm id error! 上送的是SM4算法[{}] " , algorithm);
            results= new String[1];
            results[0]="9997";
            return results;
        }
        String[] dekresults=null;
        // The public-key format picks the cipher as the decoders do: exactly 152 hex digits means
        // SM2, otherwise base64-looking text means RSA. A key matching neither gives 9998, not the
        // 9997 used for the input errors above.
        if (publicKey.matches("\\p{XDigit}{152}")) {
            dekresults = encryptKeyBySM2(publicKey, keys);
        } else if (publicKey.matches("[\\p{Alnum}+/]+[=]{0,2}")) {
            dekresults = JavaRSA.rsaEncrypt(publicKey,keys);
        }

        if(dekresults==null){
            results= new String[1];
            results[0]="9998";
            return results;
        }
        String rtn_code=dekresults[0];
        // On success the array has three slots: for 01 it is code, envelope and null; for 02 it is
        // code, SM4 key handle and envelope. A failure code is returned alone in a one-element
        // array without statistics.
        if("0000".equalsIgnoreCase(rtn_code)){
            results=new String[3];
            if(algorithm.equals("01")){
                results[0]=dekresults[0];
                results[1]=dekresults[1];
            }else if(algorithm.equals("02")){
                results[0]=dekresults[0];
                results[1]=keyHandle;
                results[2]=dekresults[1];
            }
        }else{
            results= new String[1];
            results[0]=dekresults[0];
            return results;
        }
        // The size figure counts the characters of publicKey and algorithm plus keyData bytes when
        // present; for 02 keyData may be null, and then only the first two count.
        long length=0;
        if(keyData==null){
            length=publicKey.length()+algorithm.length();
        }else{
            length=publicKey.length()+algorithm.length()+keyData.length;
        }
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,ICBCfeature.class.getSimpleName()+".genDigitalEnvelope",length, AbstractHsmCmd.isReturnCodeNormal(results[0]),ts);
        return results;
    }

    /**
     * 生成密钥注入的数字信封
     * a.01算法时，将传入的AES密钥数据以提供的RSA或sm2公钥加密
     * b.02或03算法时，随机生成SM4密钥，解密得到明文后再用提供的公钥加密
     *
     * @param publicKey    - RSA公钥，base64编码  或 152位十六进制sm2公钥
     * @param algorithm    - 待传输密钥算法 01: AES算法  02: SM4算法 03: 以03类型标识的SM4密钥
     * @param keyData      - 当algorithm是01时，为AES密钥数据，长度35字节
     * @return - 当algorithm是01时，为公钥加密后的数字信封；
     * 当algorithm是02或者03时，为生成的随机密钥和公钥加密后的数字信封
     * @returnCode 0000表示成功
     */

    public String[] genDigitalEnvelope2(String publicKey, String algorithm, byte[] keyData) {
        // Differs from genDigitalEnvelope in accepting 03 and in packing the clear key: the text
        // in dec2[2] is placed after the prefix as its own bytes instead of being hex-decoded.
        long ts =System.nanoTime();
        String[] results = null;
        String keyHandle = null;
        byte[] keys =null ;
        String algorithmATLDT ="30327C";//algorithm type length data type
        String algorithmATLDT2 ="30337C";//algorithm type 03 length data type
        if(algorithm.equals("01")){
            //keyData 长度应为35字节
            if(keyData.length!=35){
                logger.error("AES clearKey length error: [{}] ", keyData.length);
                results= new String[1];
                results[0]="9997";
                return results;
            }
            keys=keyData;
            if (logger.isDebugEnabled()) {
                logger.debug("genDigitalEnvelope AES data length : [{}] ",keyData.length);
            }
        }else if(algorithm.equals("02")|| algorithm.equals("03")){
            HsmSM4APIs sm4APIs = new HsmSM4APIs();
            if(localKEK==null||localDEK==null){
                synchronized (ICBCfeature.class) {
                    if(localKEK==null||localDEK==null) {
                        String[] genKEA = sm4APIs.generateRandomKey("0010", null, null);
                        if (!AbstractHsmCmd.isReturnCodeNormal(genKEA[0])) {
                            return genKEA;
                        }
                        String localKEA = genKEA[1];
                        //generateRadomKEK
                        String[] genKEK = sm4APIs.generateRandomKey("0010", null, localKEA);
                        if (!AbstractHsmCmd.isReturnCodeNormal(genKEK[0])) {
                            return genKEK;
                        }
                        localKEK = genKEK[1];

                        //import DEK
                        String[] importResult = sm4APIs.importKey("0040", genKEK[3], localKEA, null);
                        if (!AbstractHsmCmd.isReturnCodeNormal(importResult[0])) {
                            return importResult;
                        }
                        localDEK = importResult[1];
                    }
                }
            }

            //generate SM4random key
            String[] results2 = sm4APIs.generateRandomKey("0040",null, localKEK);
            if(!AbstractHsmCmd.isReturnCodeNormal(results2[0])){
                return results2;
            }
            keyHandle=results2[1];
            String smKEY=results2[3];
            // 用本地DEK解密得到密钥明文
            String[] dec2 = sm4APIs.decipherSM4(localDEK,Hex.decode(smKEY), "0","0",null);
            if(!AbstractHsmCmd.isReturnCodeNormal(dec2[0])){
                return dec2;
            }
            String keyData2=dec2[2];//返回的是字符串，按其字节编码
            if(algorithm.equals("02")) {
                // Example: if dec2[2] holds 32 hex characters, keys becomes the 3-byte prefix
                // followed by those 32 ASCII bytes, 35 bytes in all, the same size the 01 branch
                // demands of keyData.
                keys = Hex.decode(algorithmATLDT + Hex.toHexString(keyData2.getBytes()));
            }else{
                // 03 differs from 02 only in the prefix bytes; decryptKeyBySM2 maps both prefixes
                // to 0000, so the decoders treat them alike.
                keys = Hex.decode(algorithmATLDT2 + Hex.toHexString(keyData2.getBytes()));
            }
        }else{
            logger.error("genDigitalEnvelope parm error : algorithm id error! 上送的是SM4算法 [{}] " , algorithm);
            results= new String[1];
            results[0]="9997";
            return results;
        }
        String[] dekresults=null;
        if (publicKey.matches("\\p{XDigit}{152}")) {
            dekresults = encryptKeyBySM2(publicKey, keys);
        } else if (publicKey.matches("[\\p{Alnum}+/]+[=]{0,2}")) {
            dekresults = JavaRSA.rsaEncrypt(publicKey,keys);
        }

        if(dekresults==null){
            results= new String[1];
            results[0]="9998";
            return results;
        }
        String rtn_code=dekresults[0];
        if("0000".equalsIgnoreCase(rtn_code)){
            results=new String[3];
            if(algorithm.equals("01")){
                results[0]=dekresults[0];
                results[1]=dekresults[1];
            }else if(algorithm.equals("02")|| algorithm.equals("03")){
                results[0]=dekresults[0];
                results[1]=keyHandle;
                results[2]=dekresults[1];
            }
        }else{
            results= new String[1];
            results[0]=dekresults[0];
            return results;
        }
        long length=0;
        if(keyData==null){
            length=publicKey.length()+algorithm.length();
        }else{
            length=publicKey.length()+algorithm.length()+keyData.length;
        }
        // Statistics use the genDigitalEnvelope label, so both envelope builders report under one
        // name.
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,ICBCfeature.class.getSimpleName()+".genDigitalEnvelope",length, AbstractHsmCmd.isReturnCodeNormal(results[0]),ts);
        return results;
    }


    /**
     * 用RSA私钥解开数字信封，校验头尾格式后取出其中的DES密钥，以本地KEK加密后导入
     *
     * @param sessionKeyId      -RSA私钥
     * @param encryptKeyResult  -base64编码的数字信封
     * @return 导入后的密钥
     * @returnCode 0000表示成功
     */
    public String[] decDigitalEnvelopeRSA(String sessionKeyId, String encryptKeyResult) {

        // sessionKeyId goes straight to DataProtecting.rsaDecipher, whose plaintext arrives as hex
        // text in dec[1] and is matched against the hex frame below.
        long ts =System.nanoTime();

        HsmDESAPIs desApis= new HsmDESAPIs();

        String[] dec = null;
        String sESA =null;
        String[] encResult =null;
        String[] importResult=null;

        byte[] encryptKeyResultBytes = Base64.decode(encryptKeyResult);

        //解密后密钥数据头
        String keyHead="7B0A09226B65795470223A092233222C0A09226E65774B6579223A0922";
        //解密后密钥数据尾
        String keyEnd="220A7D";

        dec = DataProtecting.rsaDecipher(sessionKeyId, encryptKeyResultBytes);
        if(AbstractHsmCmd.isReturnCodeNormal(dec[0])){
            String keyStr = dec[1];
            if (logger.isDebugEnabled()) {
                logger.debug("RSA dec DigitalEnvelope result length: [{}] ",keyStr.length());
            }
            // Only plaintext of exactly head plus 64 plus tail hex characters is accepted, with
            // its first and last parts equal to keyHead and keyEnd ignoring case; the 64
            // characters between them are the key field.
            if(keyStr.length()==keyHead.length()+64+keyEnd.length()
                    &&keyStr.substring(0, keyHead.length()).equalsIgnoreCase(keyHead)
                    &&keyStr.substring(keyHead.length()+64,keyHead.length()+64+keyEnd.length()).equalsIgnoreCase(keyEnd)){
                // The 64-character field is hex of 32 characters of text that are themselves hex;
                // after this line keyStr holds those 32 hex digits, and the encipher call decodes
                // them once more to 16 key bytes.
                keyStr=new String(Hex.decode(keyStr.substring(keyHead.length(),keyHead.length()+64)));

                // The DES pair is held in instance fields, so the lock is the instance: calls on
                // one object share one pair, while separate objects each build their own.
                synchronized (this) {
                if(localDESKEK==null||localDESDEK==null){
                    // Mirrors the SM4 set-up with double-length DES keys: a throwaway sESA, then a
                    // KEK under it whose enciphered value results2[3] is imported under sESA as
                    // the 0040 localDESDEK, giving two handles over one key.
                    String[] keys = desApis.generateRandomKey("0010", HsmCmdConstant.DOUBLE,"00000000",null);
                    if(!AbstractHsmCmd.isReturnCodeNormal(keys[0])){
                        return keys;
                    }
                    sESA=keys[1];

                    String[] results2 = desApis.generateRandomKey("0010",
                            HsmCmdConstant.DOUBLE,"00000000",sESA);
                    if(!AbstractHsmCmd.isReturnCodeNormal(results2[0])){
                        return results2;
                    }
                    localDESKEK=results2[1];
                    String dekResult = results2[3];
                    //导入随机数据加密密钥
                    importResult = desApis.importKey("0040", dekResult,sESA);
                    if(!AbstractHsmCmd.isReturnCodeNormal(importResult[0])){
                        return importResult;
                    }
                    localDESDEK=importResult[1];
                }
                }
                //使用随机数据加密密钥加密
                encResult = desApis.encipherECBNoPadding(localDESDEK,Hex.decode(keyStr));
                if(AbstractHsmCmd.isReturnCodeNormal(encResult[0])) {
                    importResult = desApis.importKey("0040", encResult[2],localDESKEK);

                    // Statistics are recorded only on this path; every other exit returns without
                    // them.
                    long leng=sessionKeyId.length()+encryptKeyResult.length();
                    StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,ICBCfeature.class.getSimpleName()+".decDigitalEnvelopeRSA",leng, AbstractHsmCmd.isReturnCodeNormal(importResult[0]),ts);
                    return importResult;
                }
                return encResult;
            }else{
                // A plaintext whose frame does not match reuses the decryption result array with
                // its code set to 9997.
                logger.error("decDigitalEnvelope parm error : DigitalEnvelope paddding error! 上送的是需要解密的数字信封DigitalEnvelope[{}] " , encryptKeyResult);
                dec[0]="9997";
                return dec;
            }

        }

        // Reached only when rsaDecipher failed; its code is returned unchanged.
        return dec;
    }


    /**
     * RSA解密数据
     * @param sessionKeyId
     * @param data
     * @return
     */
    public String[] rsaDecrypt(String sessionKeyId, byte[] data) {
        // A direct HSM RSA decryption with mode "0" and no length or format checks; the size
        // figure is key characters plus data bytes.
        long ts =System.nanoTime();
        String[] rsas = null;

        HsmRSAAPIs rsaApis= new HsmRSAAPIs();
        //调用密码卡算法
        rsas = rsaApis.RSAdec(sessionKeyId, "0", data);

        long leng=sessionKeyId.length()+data.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,ICBCfeature.class.getSimpleName()+".rsaDecrypt",leng, AbstractHsmCmd.isReturnCodeNormal(rsas[0]),ts);
        return rsas;
    }

    /**
     * 校验网银密码，56位十六进制密钥使用SM4，72位十六进制密钥使用3DES
     *
     * @return true表示校验通过
     */
    public boolean verifyEbankPin(String key, String keyParam, byte[] pinData, String param1, String param2, String param3) {
        // Key length selects the algorithm: exactly 56 hex digits calls SM4pinVerify, exactly 72
        // calls TDESpinVerify, both with null as the third argument. Any other key returns false
        // at once with no statistics.
        long ts =System.nanoTime();
        String[] result = null;
        EbankAPIs ebankAPIs = new EbankAPIs();
        if (key.matches("\\p{XDigit}{56}")) {
            result = ebankAPIs.SM4pinVerify(key, keyParam, null, pinData, param1, param2, param3);
        } else if (key.matches("\\p{XDigit}{72}")) {
            result = ebankAPIs.TDESpinVerify(key, keyParam, null, pinData, param1, param2, param3);
        } else {
            return false;
        }
        // The size figure adds the lengths of every argument, so none of keyParam, pinData or
        // param1 to param3 may be null here.
        long leng=key.length()+keyParam.length()+pinData.length+param1.length()+param2.length()+param3.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,ICBCfeature.class.getSimpleName()+".verifyEbankPin",leng, AbstractHsmCmd.isReturnCodeNormal(result[0]),ts);
        // Only the boolean survives; the HSM return code behind a false result is not reported to
        // the caller.
        return AbstractHsmCmd.isReturnCodeNormal(result[0]);
    }

    /**
     * 生成随机SM4密钥
     *
     * @param protectKey 保护密钥
     * @returnCode 0000表示成功
     */
    public String[] generateSM4key(String protectKey) {
        long ts =System.nanoTime();
        // Generates a key of type 0010 with the 00000000 argument as given, protected by
        // protectKey, and returns the API array unchanged.
        String[] result = new HsmSM4APIs().generateRandomKey("0010", "00000000", protectKey);
        long leng=protectKey.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,ICBCfeature.class.getSimpleName()+".generateSM4key",leng, AbstractHsmCmd.isReturnCodeNormal(result[0]),ts);
        return result;
    }

    /**
     * 保护网银密码数据
     *
     * @param dek  72位十六进制DEK
     * @param data 40字节数据
     * @returnCode 0000表示成功
     */
    public String[] protectEbankPWD(String dek, byte[] data) {
        long ts =System.nanoTime();
        // Exactly 72 DEK characters and exactly 40 data bytes are required; anything else, null
        // included, gives 9999 before any HSM call and without statistics.
        if (dek == null || data == null || dek.length() != 72 || data.length != 40) {
            String[] result = new String[1];
            logger.error("input error, DEK key must be 72 hex digit, data must be 40 byte length");
            result[0] = "9999";
            return result;
        }
        // HsmDESAPIs.encipherDES with the "0","0" arguments and no IV, the same call
        // migrateEbankPWD makes.
        String[] result = new HsmDESAPIs().encipherDES(dek, data, "0", "0", null);
        long leng=dek.length()+data.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,ICBCfeature.class.getSimpleName()+".protectEbankPWD",leng, AbstractHsmCmd.isReturnCodeNormal(result[0]),ts);
        return result;
    }

    /**
     * 迁移网银密码数据
     *
     * @param dek  72位十六进制DEK
     * @param data 长度为40字节整数倍的数据
     * @returnCode 0000表示成功
     */
    public String[] migrateEbankPWD(String dek, byte[] data) {
        long ts =System.nanoTime();
        // Unlike protectEbankPWD, any multiple of 40 bytes passes, so 80 or 120 bytes are
        // accepted, and an empty array also reaches the HSM because 0 % 40 is 0.
        if (dek == null || data == null || dek.length() != 72 || data.length % 40 != 0) {
            String[] result = new String[1];
            logger.error("input error, DEK key must be 72 hex digit, data must be multis of 40 byte length");
            result[0] = "9999";
            return result;
        }
        String[] result = new HsmDESAPIs().encipherDES(dek, data, "0", "0", null);
        long leng=dek.length()+data.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,ICBCfeature.class.getSimpleName()+".migrateEbankPWD",leng, AbstractHsmCmd.isReturnCodeNormal(result[0]),ts);
        return result;
    }

    /**
     * 检查SM2密文的DER编码，整数长度字节为0x1F时视为不规范
     */
    public static boolean isNormal(String cipherHex) {
        // Only DER with a 0x81 long-form sequence length and an INTEGER tag at hex offset 6 is
        // inspected; anything else counts as normal. Offsets are in hex characters: 8 to 10 holds
        // the first integer's length byte, and the second integer's tag and length follow
        // xHexLength characters of value.
        if (cipherHex.startsWith("3081") && "02".equalsIgnoreCase(cipherHex.substring(6, 8))) {
            String xLength = cipherHex.substring(8, 10);
            if ("1F".equalsIgnoreCase(xLength)) {
                return false;
            }
            // Example: length byte 20 gives xHexLength 64, so the second tag is read at 74 to 76
            // and its length at 76 to 78; 1F there, a 31-byte integer, also makes the ciphertext
            // abnormal.
            int xHexLength = Integer.parseInt(xLength, 16) * 2;
            if ("02".equalsIgnoreCase(cipherHex.substring(10 + xHexLength, 12 + xHexLength))
                    && "1F".equalsIgnoreCase(cipherHex.substring(12 + xHexLength, 14 + xHexLength))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 8583报文MAC：数据补0到8字节整数倍后逐组异或，结果的大写十六进制串参与DES MAC计算
     */
    public String[] generate8583Mac(String key, byte[] inputData) {
        // Data is zero-padded to whole 8-byte blocks and all blocks are XORed into one 8-byte
        // value. Example: 13 input bytes become 16 with three zeros appended, and the result is
        // block one XOR block two. Empty input yields eight zero bytes.
        long ts =System.nanoTime();
        byte[] padded;
        if (inputData.length % 8 == 0) {
            padded = new byte[inputData.length];
            System.arraycopy(inputData, 0, padded, 0, inputData.length);
        } else {
            padded = new byte[inputData.length + 8 - inputData.length % 8];
            System.arraycopy(inputData, 0, padded, 0, inputData.length);
            for (int i = 0; i < 8 - inputData.length % 8; i++) {
                padded[padded.length - 1 - i] = 0;
            }
        }
        byte[] xorResult = {0, 0, 0, 0, 0, 0, 0, 0};
        byte[] block = new byte[8];
        for (int i = 0; i < padded.length / 8; i++) {
            System.arraycopy(padded, i * 8, block, 0, 8);
            xorResult = Util.Xor(xorResult, block);
        }
        // The DES MAC is taken over the 16 ASCII characters of the uppercase hex, not over the 8
        // XOR bytes, so its input is always 16 bytes long.
        String xorHex = Hex.toHexString(xorResult).toUpperCase();
        String[] result = new HsmDESAPIs().generateDESMac(key, xorHex.getBytes(), "0", null);
        long leng=key.length()+inputData.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,ICBCfeature.class.getSimpleName()+".generate8583Mac",leng, AbstractHsmCmd.isReturnCodeNormal(result[0]),ts);
        return result;
    }

    /**
     * SM2解开数字信封，按类型前缀区分：02|、03|返回0000，01|返回0001
     */
    private String[] decryptKeyBySM2(String privateKey, String digitalEnvelope) {
        // The envelope is base64-decoded and SM2-deciphered with mode "2"; a ParmErrorException
        // from the API becomes a one-element 9999 result.
        HsmSM2APIs sm2APIs = new HsmSM2APIs();
        byte[] envelopeBytes = Base64.decode(digitalEnvelope);
        String sm4Type = "30327C";
        String aesType = "30317C";
        String type03 = "30337C";
        String[] result;
        try {
            result = sm2APIs.decipherSM2(privateKey, "2", envelopeBytes);
        } catch (ParmErrorException e) {
            logger.error(e.getMessage());
            String[] error = new String[1];
            error[0] = "9999";
            return error;
        }
        if (AbstractHsmCmd.isReturnCodeNormal(result[0])) {
            String plainHex = result[2];
            if (logger.isDebugEnabled()) {
                logger.debug("decDigitalEnvelope sucess, length: [{}] ", plainHex.length());
            }
            // The first six hex characters, one three-byte prefix, pick the outcome and are
            // stripped, and the rest of the hex goes back in slot 1. The SM4 and 03 prefixes share
            // 0000, the AES prefix gets 0001, and any other prefix overwrites the decipher
            // result's code with 9997.
            String prefix = plainHex.substring(0, 6);
            if (prefix.equalsIgnoreCase(sm4Type) || prefix.equalsIgnoreCase(type03)) {
                String[] results = new String[2];
                results[0] = "0000";
                results[1] = plainHex.substring(6);
                return results;
            }
            if (prefix.equalsIgnoreCase(aesType)) {
                String[] results = new String[2];
                results[0] = "0001";
                results[1] = plainHex.substring(6);
                return results;
            }
            logger.error("decDigitalEnvelope parm error : DigitalEnvelope paddding error! 上送的是需要解密的数字信封DigitalEnvelope [{}] ", digitalEnvelope);
            result[0] = "9997";
            return result;
        }
        return result;
    }

    /**
     * SM2公钥加密密钥数据，密文编码不规范时重新加密，最多重试10次，结果为base64
     */
    private String[] encryptKeyBySM2(String publicKey, byte[] keyData) {
        // Encrypts with mode "2", then keeps encrypting again while isNormal rejects the DER in
        // result[2], at most ten more times. SM2 encryption draws a fresh random value each time,
        // so a repeat gives a differently encoded ciphertext; the loop ends with the latest one
        // after the tenth retry.
        String[] result = new String[2];
        HsmSM2APIs sm2APIs = new HsmSM2APIs();
        try {
            result = sm2APIs.encipherSM2(publicKey, "2", keyData);
        } catch (ParmErrorException e) {
            logger.error(e.getMessage());
            result[0] = "9999";
            return result;
        }
        if (AbstractHsmCmd.isReturnCodeNormal(result[0])) {
            String cipherHex = result[2];
            int retry = 0;
            while (!isNormal(cipherHex) && retry < 10) {
                logger.error("ANS.1 for SM2 encryption error!!!!!");
                retry++;
                try {
                    result = sm2APIs.encipherSM2(publicKey, "2", keyData);
                } catch (ParmErrorException e) {
                    logger.error(e.getMessage());
                    result[0] = "9999";
                    return result;
                }
                if (!AbstractHsmCmd.isReturnCodeNormal(result[0])) {
                    return result;
                }
                cipherHex = result[2];
            }
            String[] results = new String[2];
            results[0] = "0000";
            // Success builds a fresh two-element array of 0000 and the base64 of the DER bytes; a
            // failing code from any attempt is returned in the API's own array.
            results[1] = Base64.toBase64String(Hex.decode(cipherHex));
            return results;
        }
        return result;
    }

    /**
     * Passes key and data straight to gcfResetKeyMac and records key characters plus data bytes as
     * the size.
     */
    public String[] mac4GCF(String key, byte[] data) {
        long ts =System.nanoTime();
        String[] result = new HsmDESAPIs().gcfResetKeyMac(key, data);
        long leng=key.length()+data.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,ICBCfeature.class.getSimpleName()+".mac4GCF",leng, AbstractHsmCmd.isReturnCodeNormal(result[0]),ts);
        return result;
    }

    /**
     * Forwards the four keys and data to gcfResetKey unchanged; each argument must be non-null
     * because the size figure reads every length.
     */
    public String[] key4GCF(String key1, String key2, String key3, String key4, byte[] data) {
        long ts =System.nanoTime();
        String[] result = new HsmDESAPIs().gcfResetKey(key1, key2, key3, key4, data);
        long leng=key1.length()+key2.length()+key3.length()+key4.length()+data.length;
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,ICBCfeature.class.getSimpleName()+".key4GCF",leng, AbstractHsmCmd.isReturnCodeNormal(result[0]),ts);
        return result;
    }

    /**
     * 生成3624 PIN offset
     */
    public String[] genOffset(String key, String pinKey, byte[] pinBlock, String cardNo) {
        // The decimalization table is fixed and the card number is brought to 16 digits by
        // extractPan; a card outside 11 to 19 characters gives 9997 without an HSM call.
        long ts =System.nanoTime();
        String decimalizationTable = "0123456789012345";
        String pan = extractPan(cardNo, 16);
        if (pan == null) {
            String[] results = new String[1];
            results[0] = "9997";
            return results;
        }
        // 校验数据：16位卡号的前11位与其第11至15位拼接
        String validationData = pan.substring(0, 11) + pan.substring(10, 15);
        // Example: pan 1234567890123456 gives 12345678901 plus 12345, the validation data
        // 1234567890112345, 16 digits with the eleventh repeated.
        String[] result = new Hsm3624offset().generateOffset(key, pinKey, decimalizationTable, validationData, "0", pinBlock, pan);
        long leng=key.length()+pinKey.length()+pinBlock.length+cardNo.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,ICBCfeature.class.getSimpleName()+".genOffset",leng, AbstractHsmCmd.isReturnCodeNormal(result[0]),ts);
        return result;
    }

    /**
     * 校验3624 PIN offset
     */
    public String[] verOffset(String key, String pinKey, byte[] pinBlock, String cardNo, String offset) {
        // Uses the same table, PAN and validation data as genOffset, so an offset made there
        // verifies here for the same card and keys; offset is forwarded to verifyOffset unchanged.
        long ts =System.nanoTime();
        String decimalizationTable = "0123456789012345";
        String pan = extractPan(cardNo, 16);
        if (pan == null) {
            String[] results = new String[1];
            results[0] = "9997";
            return results;
        }
        // 校验数据：16位卡号的前11位与其第11至15位拼接
        String validationData = pan.substring(0, 11) + pan.substring(10, 15);
        String[] result = new Hsm3624offset().verifyOffset(key, pinKey, decimalizationTable, validationData, "0", pinBlock, offset, pan);
        long leng=key.length()+pinKey.length()+pinBlock.length+cardNo.length()+offset.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,ICBCfeature.class.getSimpleName()+".verOffset",leng, AbstractHsmCmd.isReturnCodeNormal(result[0]),ts);
        return result;
    }

    /**
     * 生成刷脸码：解密得到的数据与卡号异或取出6位码，经sm3摘要并与附加数据异或后CBC加密，结果为base64
     */
    public String[] genFacecode(String decKey, byte[] cipherData, String cardNo, String mixData, String encKey) {
        // Chain: decipher cipherData under decKey, XOR with a PAN field, require a leading 06
        // byte, take the next three bytes as a six-character code, hash its text with SM3, combine
        // with mixData and encipher in CBC under encKey.
        long ts =System.nanoTime();
        DataProtecting protecting = new DataProtecting();
        String[] dec = protecting.decipherECBNoPadding(decKey, cipherData);
        if (AbstractHsmCmd.isReturnCodeNormal(dec[0])) {
            String plainHex = dec[1];
            String pan = extractPan(cardNo, 16);
            if (pan == null) {
                String[] results = new String[1];
                results[0] = "9997";
                return results;
            }
            // Indexes 3 to 14 of the 16-digit pan form the 12-character tail of panField, which
            // with its four leading zeros is 16 hex characters, 8 bytes.
            String panPart = pan.substring(3, 15);
            String panField = "0000" + panPart;
            byte[] xorResult = null;
            try {
                xorResult = GF.XOR(plainHex, panField);
            } catch (Exception e) {
                e.printStackTrace();
                String[] results = new String[1];
                results[0] = "9999";
                return results;
            }
            String xorHex = Hex.toHexString(xorResult);
            // Example: an XOR result beginning 06123456 gives code 123456, and SM3 runs over those
            // six ASCII characters, not over three bytes. Any other first byte turns the decipher
            // result into 9999.
            if ("06".equalsIgnoreCase(xorHex.substring(0, 2))) {
                String code = xorHex.substring(2, 8);
                DataIntegrity integrity = new DataIntegrity();
                String[] digest = integrity.sm3(code.getBytes());
                if (AbstractHsmCmd.isReturnCodeNormal(digest[0])) {
                    // The 32-byte SM3 digest and mixData's text bytes go through GF.bytesXor;
                    // enc[1] is re-encoded from hex to base64 only when the encipher succeeded.
                    byte[] mixed = GF.bytesXor(Hex.decode(digest[1]), mixData.getBytes());
                    String[] enc = protecting.encipherCBCNoPadding(encKey, mixed);
                    long leng=decKey.length()+cipherData.length+cardNo.length()+cardNo.length()+mixData.length()+encKey.length();
                    StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,ICBCfeature.class.getSimpleName()+".genFacecode",leng, AbstractHsmCmd.isReturnCodeNormal(enc[0]),ts);
                    if (AbstractHsmCmd.isReturnCodeNormal(enc[0])) {
                        enc[1] = new String(Base64.encode(Hex.decode(enc[1])));
                    }
                    return enc;
                }
                return digest;
            }
            dec[0] = "9999";
            return dec;
        }
        return dec;
    }

    /**
     * 生成随机SM4密钥并将PIN块转加密到该密钥下，结果格式：SM4#密钥#PIN块#卡号
     */
    public String[] IsopEnvlPTR(String srcKey, String pinBlock, String cardNo, String reserved) {
        // A fresh SM4 key of type 0050 with no protector becomes the target PIN key; its handle
        // appears in the output text.
        long ts =System.nanoTime();
        HsmSM4APIs sm4APIs = new HsmSM4APIs();
        String[] genKey = sm4APIs.generateRandomKey("0050", "00000000", null);
        if (AbstractHsmCmd.isReturnCodeNormal(genKey[0])) {
            String pinKey = genKey[1];
            String pan = extractPan2(cardNo);
            if (pan == null) {
                String[] results = new String[1];
                results[0] = "9997";
                return results;
            }
            // The same 12-digit PAN from extractPan2 is passed as both source and target PAN, so
            // only the protecting key changes.
            String[] translated = sm4APIs.translatePinblock(srcKey, pinKey, pan, pan, pinBlock, "0", "0");
            if (AbstractHsmCmd.isReturnCodeNormal(translated[0])) {
                String newPinBlock = translated[1];
                // The output text is SM4#keyHandle#newPinBlock#pan, written into the reused
                // translation array with code 0000; statistics are recorded only on this path.
                StringBuilder builder = new StringBuilder(4096);
                builder.append("SM4#");
                builder.append(pinKey);
                builder.append("#");
                builder.append(newPinBlock);
                builder.append("#");
                builder.append(pan);
                translated[0] = "0000";
                translated[1] = builder.toString();
                long leng=srcKey.length()+pinBlock.length()+cardNo.length();
                StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,ICBCfeature.class.getSimpleName()+".IsopEnvlPTR",leng, AbstractHsmCmd.isReturnCodeNormal(translated[0]),ts);
                return translated;
            }
            return translated;
        }
        return genKey;
    }

    /**
     * 用随机SM4密钥软加密PIN块，结果格式：SM4#密钥#PIN块密文#卡号
     */
    public String[] encipherPin(String pin, String cardNo) throws Exception {
        // A 16-byte SecureRandom key is made in software, registered with the HSM as a 0050 handle
        // through the shared localDEK/localKEK pair, and used locally to SM4-encipher the PIN
        // block.
        long ts =System.nanoTime();
        SecureRandom random = new SecureRandom();
        byte[] randomKey = new byte[16];
        random.nextBytes(randomKey);
        String randomKeyHex = Hex.toHexString(randomKey);
        HsmSM4APIs sm4APIs = new HsmSM4APIs();
        if(localKEK==null||localDEK==null){
            synchronized (ICBCfeature.class) {
                if(localKEK==null||localDEK==null) {
                    String[] genKEA = sm4APIs.generateRandomKey("0010", null, null);
                    if (!AbstractHsmCmd.isReturnCodeNormal(genKEA[0])) {
                        return genKEA;
                    }
                    String localKEA = genKEA[1];
                    String[] genKEK = sm4APIs.generateRandomKey("0010", null, localKEA);
                    if (!AbstractHsmCmd.isReturnCodeNormal(genKEK[0])) {
                        return genKEK;
                    }
                    localKEK = genKEK[1];
                    String[] importResult = sm4APIs.importKey("0040", genKEK[3], localKEA, null);
                    if (!AbstractHsmCmd.isReturnCodeNormal(importResult[0])) {
                        return importResult;
                    }
                    localDEK = importResult[1];
                }
            }
        }
        // Enciphering the clear random key with localDEK and importing the result under localKEK
        // gives an HSM handle for exactly the key held in randomKey, so the handle and the local
        // cipher below use one key.
        String[] encResult = sm4APIs.encipherSM4(localDEK, Hex.decode(randomKeyHex), "0", "0", null);
        if (AbstractHsmCmd.isReturnCodeNormal(encResult[0])) {
            String[] importResult = sm4APIs.importKey("0050", encResult[2], localKEK, null);
            if (AbstractHsmCmd.isReturnCodeNormal(importResult[0])) {
                String keyHandle = importResult[1];
                // buildCUPPinblock receives the raw cardNo and throws for a PIN that is not 4 to
                // 12 digits or a card that is non-numeric or shorter than 12; the PAN in the
                // output comes separately from extractPan2.
                byte[] pinBlock = buildCUPPinblock(pin, cardNo);
                String pan = extractPan2(cardNo);
                if (pan == null) {
                    String[] results = new String[1];
                    results[0] = "9997";
                    return results;
                }
                // A BufferedBlockCipher over the bare SM4 engine processes single blocks with no
                // chaining or padding; the 16-byte PIN block is exactly one SM4 block, so doFinal
                // adds nothing, and the key-length test passes for the 16-byte key.
                BlockCipher engine = new SM4Engine();
                if (randomKey.length % engine.getBlockSize() != 0) {
                    throw new DataLengthException("data not block size aligned: data len:" + randomKey.length + "; block size:"
                            + engine.getBlockSize());
                }
                BufferedBlockCipher cipher = new BufferedBlockCipher(engine);
                cipher.init(true, new KeyParameter(randomKey));
                byte[] encPinBlock = new byte[cipher.getOutputSize(pinBlock.length)];
                int processed = cipher.processBytes(pinBlock, 0, pinBlock.length, encPinBlock, 0);
                cipher.doFinal(encPinBlock, processed);
                cipher.reset();
                String encPinHex = Hex.toHexString(encPinBlock);
                StringBuilder builder = new StringBuilder(4096);
                builder.append("SM4#");
                builder.append(keyHandle);
                builder.append("#");
                builder.append(encPinHex);
                builder.append("#");
                builder.append(pan);
                String[] results = new String[2];
                results[0] = "0000";
                results[1] = builder.toString();
                long leng=pin.length()+cardNo.length();
                StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,ICBCfeature.class.getSimpleName()+".encipherPin",leng, AbstractHsmCmd.isReturnCodeNormal(results[0]),ts);
                return results;
            }
            return importResult;
        }
        return encResult;
    }

    /**
     * 导入两把SM4工作密钥后，以导出保护密钥分别导出
     *
     * @returnCode 0000表示成功，1234表示校验值不一致
     */
    public String[] exportBIFSKey(String importKek, String exportKek, String keyCipher1, String keyCipher2, String checkValue1, String checkValue2) {
        // The four key strings must be non-null and pass GF.verifyHex against 56 for the two
        // protecting keys and 32 for the two ciphers, or 9997 comes back before any HSM work.
        // Check values may be null and are only handed on.
        if (importKek == null || exportKek == null || keyCipher1 == null || keyCipher2 == null
                || !GF.verifyHex(importKek, 56) || !GF.verifyHex(exportKek, 56)
                || !GF.verifyHex(keyCipher1, 32) || !GF.verifyHex(keyCipher2, 32)) {
            String[] results = new String[1];
            results[0] = "9997";
            return results;
        }
        KeyManagement management = new KeyManagement();
        // Both ciphers are imported as DEKs under importKek through KeyManagement, which also
        // receives the check values; the first failure is returned and later steps are skipped.
        String[] import1 = management.importSM4key("DEK", importKek, keyCipher1, checkValue1);
        if (!AbstractHsmCmd.isReturnCodeNormal(import1[0])) {
            return import1;
        }
        String keyHandle1 = import1[1];
        String[] import2 = management.importSM4key("DEK", importKek, keyCipher2, checkValue2);
        if (!AbstractHsmCmd.isReturnCodeNormal(import2[0])) {
            return import2;
        }
        String keyHandle2 = import2[1];
        HsmSM4APIs sm4APIs = new HsmSM4APIs();
        // Each handle is exported under exportKek; slot 1 holds the new cipher and slot 2 its
        // check value.
        String[] export1 = sm4APIs.keyExport(keyHandle1, exportKek, "DEK");
        if (!AbstractHsmCmd.isReturnCodeNormal(export1[0])) {
            return export1;
        }
        String exportCipher1 = export1[1];
        String exportCheck1 = export1[2];
        if (checkValue1 != null) {
            // A supplied check value only has to be a prefix of the exported one, so its first few
            // characters suffice. On mismatch the export array is reused with code 1234 and its
            // cipher and check slots cleared.
            if (!exportCheck1.startsWith(checkValue1)) {
                logger.error("exportSM4key fail, check value not match! 上送的是chekvalue [{}] ，导入加密机算出的是value [{}] ",
                        checkValue1, exportCheck1.substring(0, checkValue1.length()));
                export1[0] = "1234";
                export1[1] = null;
                export1[2] = null;
                return export1;
            }
        } else {
            logger.info("checkvalue送null默认不对工作密钥做校验，上送的是chekvalue [{}] ，加密机算chekvalue是 [{}] ",
                    checkValue1, exportCheck1);
        }
        String[] export2 = sm4APIs.keyExport(keyHandle2, exportKek, "DEK");
        if (!AbstractHsmCmd.isReturnCodeNormal(export2[0])) {
            return export2;
        }
        String exportCipher2 = export2[1];
        String exportCheck2 = export2[2];
        if (checkValue2 != null) {
            if (!exportCheck2.startsWith(checkValue2)) {
                logger.error("exportSM4key fail, check value not match! 上送的是chekvalue [{}] ，导入加密机算出的是value [{}] ",
                        checkValue2, exportCheck2.substring(0, checkValue2.length()));
                export2[0] = "1234";
                export2[1] = null;
                export2[2] = null;
                return export2;
            }
        } else {
            logger.info("checkvalue送null默认不对工作密钥做校验，上送的是chekvalue [{}] ，加密机算chekvalue是 [{}] ",
                    checkValue2, exportCheck2);
        }
        // Result order: code, cipher one, cipher two, check one, check two.
        String[] results = new String[5];
        results[0] = "0000";
        results[1] = exportCipher1;
        results[2] = exportCipher2;
        results[3] = exportCheck1;
        results[4] = exportCheck2;
        return results;
    }

    /**
     * 卡号规整为指定长度：不足时左补0，超出时取末尾，长度须在11至19之间
     */
    private static String extractPan(String cardNo, int length) {
        // Examples for length 16: a 13-digit number is left-padded with three zeros, 16 digits are
        // kept, 19 digits keep their last 16, and 10 or 20 digits give null. The lower bound 11 is
        // fixed, and only the length is examined, not the characters.
        String pan;
        if (cardNo.length() >= 11 && cardNo.length() < length) {
            pan = padString(cardNo, "0", length);
        } else if (cardNo.length() == length) {
            pan = cardNo;
        } else if (cardNo.length() > length && cardNo.length() <= 19) {
            pan = cardNo.substring(cardNo.length() - length);
        } else {
            // This failure is reported on standard output rather than the logger; callers turn the
            // null into 9997.
            System.out.println("cardno length not in(11,19)! ");
            pan = null;
        }
        return pan;
    }

    /**
     * 取卡号中不含校验位的末12位，卡号恰为12位时取全部
     */
    private static String extractPan2(String cardNo) {
        // A 12-character number is taken whole; a longer one yields the 12 digits before its last.
        // Example: 1234567890123456 gives 456789012345. Fewer than 12 characters, or a failed
        // GF.verifyNumber check, give null.
        if (cardNo.length() >= 12 && GF.verifyNumber(cardNo)) {
            String pan;
            if (cardNo.length() == 12) {
                pan = cardNo;
            } else {
                pan = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
            }
            return pan;
        }
        logger.error("cardno length < 12! 或者 cardno 含有非法字符 [{}]", cardNo);
        return null;
    }

    /**
     * Prepends padding until the builder reaches length; a source already that long or longer
     * gives a zero or negative count and is returned unchanged.
     */
    private static String padString(String source, String padding, int length) {
        StringBuilder builder = new StringBuilder(source);
        int count = length - builder.length();
        for (int i = 0; i < count; i++) {
            builder.insert(0, padding);
        }
        return builder.toString();
    }

    /**
     * 构造16字节PIN块：PIN域与卡号域异或
     */
    private static byte[] buildCUPPinblock(String pin, String pan) throws Exception {
        // The PIN field is 0, one hex digit for the PIN length, the digits, then F fill, cut to 32
        // hex characters. Example: PIN 123456 gives 06123456 followed by 24 F characters; a
        // 12-digit PIN gets length digit C.
        if (pin != null && pin.matches("\\p{Digit}{4,12}")) {
            if (pan != null && !pan.matches("\\p{Digit}+")) {
                throw new Exception("pan error!");
            }
            String pinField = ("0" + String.format("%1$01X", pin.length()) + pin
                    + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF").substring(0, 32);
            // The PAN field is 20 zeros then 12 digits: a 12-digit pan is used whole, a longer one
            // contributes the 12 digits before its last, and null gives all zeros.
            String panField;
            if (pan == null) {
                panField = "00000000000000000000000000000000";
            } else if (pan.length() == 12) {
                panField = "0000" + "0000000000000000" + pan;
            } else {
                if (pan.length() <= 12) {
                    throw new Exception("pan data error!");
                }
                // Example: for 1234567890123456 this takes indexes 3 to 14, 456789012345, the same
                // digits extractPan2 picks.
                String panDigits = pan.substring(pan.length() - 1 - 12, pan.length() - 1);
                panField = "0000" + "0000000000000000" + panDigits;
            }
            // Util.Xor combines the two 16-byte fields into the 16-byte PIN block.
            return Util.Xor(Hex.decode(pinField), Hex.decode(panField));
        }
        throw new Exception("pin error!");
    }

    /**
     * 从以0x00结尾、后续全为0x00的数字串中取出PIN
     */
    private static String extractPin(byte[] pinData) throws Exception {
        // Valid data is ASCII digits, a first 0x00 at zeroIndex, then only 0x00 bytes; e.g. 31 32
        // 33 34 00 00 00 00 returns 1234. Data with no zero byte throws at once, and any error
        // leaves pinLength at -1, so substring throws and pinblockTransferCBST turns that into
        // 9997.
        int pinLength = -1;
        int zeroIndex = -1;
        if (pinData != null) {
            for (int i = 0; i < pinData.length; i++) {
                if (pinData[i] == 0) {
                    zeroIndex = i;
                    break;
                }
            }
            if (zeroIndex == -1) {
                throw new Exception("decryption error!");
            }
            int errors = 0;
            for (int i = 0; i < pinData.length; i++) {
                if (i < zeroIndex) {
                    if (pinData[i] < '0' || pinData[i] > '9') {
                        errors++;
                    }
                } else if (i < pinData.length - 1 && (pinData[i] != 0 || pinData[i] != pinData[i + 1])) {
                    errors++;
                }
            }
            if (errors == 0) {
                pinLength = zeroIndex;
            }
            return new String(pinData).substring(0, pinLength);
        }
        throw new Exception("decipher fail!");
    }

    /**
     * 软件对称加解密，无填充
     *
     * @param key        密钥
     * @param data       数据
     * @param algorithm  DESEDE、DES或SM4
     * @param encryption true为加密
     */
    private static byte[] softSymeticProcessData(byte[] key, byte[] data, String algorithm, boolean encryption) throws Exception {
        // A BufferedBlockCipher over the bare engine processes blocks one by one in ECB without
        // padding, so data whose length is not a multiple of the block size makes doFinal throw
        // DataLengthException. Names compare ignoring case, so the DESede used by callers selects
        // DESedeEngine.
        BlockCipher engine = null;
        if (algorithm.equalsIgnoreCase("DESEDE")) {
            engine = new DESedeEngine();
        } else if (algorithm.equalsIgnoreCase("DES")) {
            engine = new DESEngine();
        } else if (algorithm.equalsIgnoreCase("SM4")) {
            engine = new SM4Engine();
        }
        // The alignment test applies to the key length against the block size; for DESede a 16- or
        // 24-byte key passes with 8-byte blocks.
        if (key.length % engine.getBlockSize() != 0) {
            throw new DataLengthException("data not block size aligned: data len:" + key.length + "; block size:"
                    + engine.getBlockSize());
        }
        BufferedBlockCipher cipher = new BufferedBlockCipher(engine);
        cipher.init(encryption, new KeyParameter(key));
        byte[] output = new byte[cipher.getOutputSize(data.length)];
        int processed = cipher.processBytes(data, 0, data.length, output, 0);
        cipher.doFinal(output, processed);
        cipher.reset();
        return output;
    }

    /**
     * 个人化数据：生成传输密钥并以SM2公钥加密，加密钱包标识，分散出数据、报文、认证密钥
     */
    public HashMap<String, String> personalizeData(String sm2PublicKey, String walletId, String dataKey, String messageKey, String authKey, String diversifyData) {
        // Input checks run first and return 9990 with a message: diversifyData must be 32 hex
        // digits, sm2PublicKey 128 hex digits split as x then y of 64 each, and walletId
        // non-empty.
        long ts =System.nanoTime();
        HashMap<String, String> map = new HashMap<>();
        if (diversifyData == null || !diversifyData.matches("\\p{XDigit}{32}")) {
            map.put("returnCode", "9990");
            map.put("errorMessage", "derivisionData must be 32 Hex value");
            return map;
        }
        if (sm2PublicKey == null || !sm2PublicKey.matches("\\p{XDigit}{128}")) {
            map.put("returnCode", "9990");
            map.put("errorMessage", "sm2PublicKey must be 128 Hex value");
            return map;
        }
        if (walletId == null || walletId.length() == 0) {
            map.put("returnCode", "9990");
            map.put("errorMessage", "id must not be null");
            return map;
        }
        // The public key is imported as two 64-character halves; the returned handle, not the hex
        // key, is what encryptKeyBySM2 receives later, so the 152-hex test genDigitalEnvelope
        // applies is not involved.
        String[] importPub = new HsmSM2APIs().sm2PubKeyImport("0", sm2PublicKey.substring(0, 64), sm2PublicKey.substring(64));
        if (!AbstractHsmCmd.isReturnCodeNormal(importPub[0])) {
            map.put("returnCode", importPub[0]);
            map.put("errorMessage", "import sm2 publicKey fail");
            return map;
        }
        String pubKeyHandle = importPub[1];
        HsmSM4APIs sm4APIs = new HsmSM4APIs();
        // Builds a per-call KEK/DEK pair the same way as the shared pair but keeps it in locals,
        // so each call gets its own transport key.
        String[] genKEA = sm4APIs.generateRandomKey("0010", null, null);
        if (!AbstractHsmCmd.isReturnCodeNormal(genKEA[0])) {
            map.put("returnCode", genKEA[0]);
            map.put("errorMessage", "generate random KEKa fail");
            return map;
        }
        String kea = genKEA[1];
        String[] genKEK = sm4APIs.generateRandomKey("0010", null, kea);
        if (!AbstractHsmCmd.isReturnCodeNormal(genKEK[0])) {
            map.put("returnCode", genKEK[0]);
            map.put("errorMessage", "generate random KEKb fail");
            return map;
        }
        String kek = genKEK[1];
        String[] importDek = sm4APIs.importKey("0040", genKEK[3], kea, null);
        if (!AbstractHsmCmd.isReturnCodeNormal(importDek[0])) {
            map.put("returnCode", importDek[0]);
            map.put("errorMessage", "import random DEKb fail");
            return map;
        }
        String dek = importDek[1];
        // The DEK is exported under the KEK and the ciphertext deciphered with the DEK itself;
        // since both handles hold one key, decoded[2] is the clear transport key.
        String[] exported = sm4APIs.keyExport(dek, kek, "DEK");
        if (!AbstractHsmCmd.isReturnCodeNormal(exported[0])) {
            map.put("returnCode", exported[0]);
            map.put("errorMessage", "export random DEKb fail");
            return map;
        }
        String[] decoded = sm4APIs.decipherECBNoPadding(dek, Hex.decode(exported[1]));
        if (!AbstractHsmCmd.isReturnCodeNormal(decoded[0])) {
            map.put("returnCode", decoded[0]);
            map.put("errorMessage", "decode fail");
            return map;
        }
        String clearKey = decoded[2];
        // The clear key's text bytes follow the SM4 type prefix, the same packing
        // genDigitalEnvelope2 uses for 02, and the base64 envelope becomes encTrsKey.
        String[] envelope = encryptKeyBySM2(pubKeyHandle, Hex.decode("30327C" + Hex.toHexString(clearKey.getBytes())));
        if (!AbstractHsmCmd.isReturnCodeNormal(envelope[0])) {
            map.put("returnCode", envelope[0]);
            map.put("errorMessage", "sm2 publicKey encipher KEK fail");
            return map;
        }
        String encTrsKey = envelope[1];
        // A walletId failing GF.verifyLetterDigit returns 9997, not the 9990 of the earlier
        // checks.
        if (!GF.verifyLetterDigit(walletId)) {
            map.put("returnCode", "9997");
            map.put("errorMessage", "walletid is not letter or digit,please check it");
            return map;
        }
        // 钱包标识补80及0到16字节整数倍
        String paddedId = Hex.toHexString(walletId.getBytes()) + "80" + "00000000000000000000000000000000";
        String idData;
        // Example: a 3-character id gives 6 hex characters, then 80 and zeros, cut to (3/16+1)*32
        // = 32 hex characters, one 16-byte block; a 16-character id is used without any 80 marker.
        if (walletId.length() % 16 == 0) {
            idData = Hex.toHexString(walletId.getBytes());
        } else {
            idData = paddedId.substring(0, (walletId.length() / 16 + 1) * 32);
        }
        // CBC encryption under the transport DEK; encId[2] is the ciphertext, returned as base64
        // in hardwareWalletId.
        String[] encId = sm4APIs.encipherCBCNoPadding(dek, Hex.decode(idData));
        if (!AbstractHsmCmd.isReturnCodeNormal(encId[0])) {
            map.put("returnCode", encId[0]);
            map.put("errorMessage", "encipher id fail");
            return map;
        }
        String hardwareWalletId = Base64.toBase64String(Hex.decode(encId[2]));
        // Each of dataKey, messageKey and authKey is diversified with diversifyData under the
        // per-call KEK; slot 1 is the new handle and slot 3 its ciphertext, base64-encoded for the
        // map.
        String[] dataResult = sm4APIs.diversifyKey(dataKey, kek, diversifyData);
        if (!AbstractHsmCmd.isReturnCodeNormal(dataResult[0])) {
            map.put("returnCode", dataResult[0]);
            map.put("errorMessage", "diversify dek fail");
            return map;
        }
        String dataEncKey = dataResult[1];
        String cipherDataEncKey = Base64.toBase64String(Hex.decode(dataResult[3]));
        String[] messageResult = sm4APIs.diversifyKey(messageKey, kek, diversifyData);
        if (!AbstractHsmCmd.isReturnCodeNormal(messageResult[0])) {
            map.put("returnCode", messageResult[0]);
            map.put("errorMessage", "diversify mak fail");
            return map;
        }
        String messageEncKey = messageResult[1];
        String cipherMessageEncKey = Base64.toBase64String(Hex.decode(messageResult[3]));
        String[] authResult = sm4APIs.diversifyKey(authKey, kek, diversifyData);
        if (!AbstractHsmCmd.isReturnCodeNormal(authResult[0])) {
            map.put("returnCode", authResult[0]);
            map.put("errorMessage", "diversify mak2 fail");
            return map;
        }
        String authKeyHandle = authResult[1];
        String cipherAuthKey = Base64.toBase64String(Hex.decode(authResult[3]));
        // The success map holds returnCode, three handle and cipher pairs, hardwareWalletId and
        // encTrsKey, while failure maps carry only returnCode and errorMessage. The statistic
        // always counts as a success because it tests the literal 0000.
        map.put("returnCode", "0000");
        map.put("authKey", authKeyHandle);
        map.put("cipherAuthKey", cipherAuthKey);
        map.put("messageEncKey", messageEncKey);
        map.put("cipherMessageEncKey", cipherMessageEncKey);
        map.put("dataEncKey", dataEncKey);
        map.put("cipherDataEncKey", cipherDataEncKey);
        map.put("hardwareWalletId", hardwareWalletId);
        map.put("encTrsKey", encTrsKey);
        long leng=sm2PublicKey.length()+walletId.length()+dataKey.length()+messageKey.length()+authKey.length()+diversifyData.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,ICBCfeature.class.getSimpleName()+".personalizeData",leng, AbstractHsmCmd.isReturnCodeNormal("0000"),ts);
        return map;
    }

    public String[] keyExport(String key, String protectKey) {
        // Exports key under protectKey with the KEK label, where exportBIFSKey uses DEK, and
        // records no statistics.
        return new HsmSM4APIs().keyExport(key, protectKey, "KEK");
    }

    /**
     * PIN块转换
     * type 1、2：信道密钥为72位十六进制，PIN块16位十六进制
     * type 3、4：信道密钥为56位十六进制，PIN块32位十六进制
     */
    public HashMap<String, String> pinblockTransferCBST(String type, String chanelDek, String chanelPinblock, String coperationDek, String kek, String pan) {
        // Checks pair each type with lengths passed to GF.verifyHex: types 1 and 2 use 72 for
        // chanelDek and 16 for chanelPinblock, 3 and 4 use 56 and 32; 1 and 3 use 16 for
        // coperationDek and 72 for kek; 2 and 4 use 56 for coperationDek; 2, 3 and 4 also run
        // GF.verifyNumber on pan. Every failure returns 9997 before any HSM call, and exactly one
        // branch below then runs.
        long ts =System.nanoTime();
        HashMap<String, String> map = new HashMap<>();
        String coperationPinblock = null;
        if (type == null || chanelDek == null || chanelPinblock == null || coperationDek == null) {
            map.put("returnCode", "9997");
            map.put("errorMessage", "parameter send null");
            return map;
        }
        boolean isType1 = type.equalsIgnoreCase("1");
        boolean isType2 = type.equalsIgnoreCase("2");
        boolean isType3 = type.equalsIgnoreCase("3");
        boolean isType4 = type.equalsIgnoreCase("4");
        if (!isType1 && !isType2 && !isType3 && !isType4) {
            map.put("returnCode", "9997");
            map.put("errorMessage", "type send error, type is " + type);
            return map;
        }
        if ((isType1 || isType2) && !(GF.verifyHex(chanelDek, 72) && GF.verifyHex(chanelPinblock, 16))) {
            map.put("returnCode", "9997");
            map.put("errorMessage",
                    "chanelDek send error, type is " + type + " chanelDek is " + chanelDek + " chanelPinblock is " + chanelPinblock);
            return map;
        }
        if ((isType3 || isType4) && !(GF.verifyHex(chanelDek, 56) && GF.verifyHex(chanelPinblock, 32))) {
            map.put("returnCode", "9997");
            map.put("errorMessage",
                    "chanelDek send error, type is " + type + " chanelDek is " + chanelDek + " chanelPinblock is " + chanelPinblock);
            return map;
        }
        if ((isType1 || isType3) && !(GF.verifyHex(coperationDek, 16) && GF.verifyHex(kek, 72) && kek != null)) {
            map.put("returnCode", "9997");
            map.put("errorMessage",
                    "chanelDek send error, type is " + type + " coperationDek is " + coperationDek + " kek is " + kek);
            return map;
        }
        if ((isType2 || isType4) && !GF.verifyHex(coperationDek, 56)) {
            map.put("returnCode", "9997");
            map.put("errorMessage", "chanelDek send error, type is " + type + " coperationDek is " + coperationDek);
            return map;
        }
        if ((isType2 || isType3 || isType4) && !(GF.verifyNumber(pan) && pan != null)) {
            map.put("returnCode", "9997");
            map.put("errorMessage", "chanelDek send error, type is " + type + " pan is " + pan);
            return map;
        }
        DataProtecting protecting = new DataProtecting();
        // Type 1 deciphers the channel PIN block under chanelDek and coperationDek under kek, then
        // re-enciphers the block in software with DESede keyed by the ASCII of that clear key's
        // uppercase hex. Example: an 8-byte clear key shown as 16 hex characters becomes a 16-byte
        // two-key DESede key.
        if (isType1) {
            String[] dec = protecting.decipherECBNoPadding(chanelDek, Hex.decode(chanelPinblock));
            if (!AbstractHsmCmd.isReturnCodeNormal(dec[0])) {
                map.put("returnCode", dec[0]);
                map.put("errorMessage", "decipherECBNoPadding chanelPinblock fail");
                return map;
            }
            byte[] pinBlock = Hex.decode(dec[1]);
            String[] decKey = protecting.decipherECBNoPadding(kek, Hex.decode(coperationDek));
            if (!AbstractHsmCmd.isReturnCodeNormal(decKey[0])) {
                map.put("returnCode", decKey[0]);
                map.put("errorMessage", "decipherECBNoPadding coperationDek fail");
                return map;
            }
            byte[] keyBytes = decKey[1].toUpperCase().getBytes();
            byte[] encrypted;
            try {
                encrypted = softSymeticProcessData(keyBytes, pinBlock, "DESede", true);
            } catch (Exception e) {
                map.put("returnCode", "9997");
                map.put("errorMessage", "softSymeticProcessData exception " + e);
                return map;
            }
            coperationPinblock = Hex.toHexString(encrypted);
        }
        // Type 2 parses the deciphered block as a zero-terminated ASCII PIN, rebuilds a 16-byte
        // PIN block with pan, and enciphers it on the HSM under coperationDek.
        if (isType2) {
            String[] dec = protecting.decipherECBNoPadding(chanelDek, Hex.decode(chanelPinblock));
            if (!AbstractHsmCmd.isReturnCodeNormal(dec[0])) {
                map.put("returnCode", dec[0]);
                map.put("errorMessage", "decipherECBNoPadding chanelPinblock fail");
                return map;
            }
            byte[] pinData = Hex.decode(dec[1]);
            String pin;
            try {
                pin = extractPin(pinData);
            } catch (Exception e) {
                map.put("returnCode", "9997");
                map.put("errorMessage", "extractPin exception " + e);
                return map;
            }
            byte[] pinBlock;
            try {
                pinBlock = buildCUPPinblock(pin, pan);
            } catch (Exception e) {
                map.put("returnCode", "9997");
                map.put("errorMessage", "buildCUPPinblock exception " + e);
                return map;
            }
            String[] enc = protecting.encipherECBNoPadding(coperationDek, pinBlock);
            if (!AbstractHsmCmd.isReturnCodeNormal(enc[0])) {
                map.put("returnCode", enc[0]);
                map.put("errorMessage", "decipherECBNoPadding chanelPinblock fail");
                return map;
            }
            coperationPinblock = enc[1];
        }
        // Type 3 deciphers the SM4 channel block, whose first byte gives the PIN length and whose
        // following hex digits are the PIN.
        if (isType3) {
            String[] dec = protecting.decipherECBNoPadding(chanelDek, Hex.decode(chanelPinblock));
            if (!AbstractHsmCmd.isReturnCodeNormal(dec[0])) {
                map.put("returnCode", dec[0]);
                map.put("errorMessage", "decipherECBNoPadding chanelPinblock fail");
                return map;
            }
            byte[] pinData = Hex.decode(dec[1]);
            // 首字节为PIN长度，其后为PIN
            int pinLength = Integer.parseInt(Hex.toHexString(pinData).substring(0, 2));
            String pin = Hex.toHexString(pinData).substring(2, 2 + pinLength);
            if (!GF.verifyNumber(pin)) {
                map.put("returnCode", "9997");
                map.put("errorMessage", "CTPfeature pinTranslateCTB decryption error!");
                return map;
            }
            // The 8-byte block holds the PIN's ASCII digits followed by zero bytes, e.g. 31 32 33
            // 34 35 36 00 00, and is enciphered with the same software DESede as type 1.
            byte[] pinBlock = new byte[8];
            System.arraycopy(pin.getBytes(), 0, pinBlock, 0, pinLength);
            String[] decKey = protecting.decipherECBNoPadding(kek, Hex.decode(coperationDek));
            if (!AbstractHsmCmd.isReturnCodeNormal(decKey[0])) {
                map.put("returnCode", decKey[0]);
                map.put("errorMessage", "decipherECBNoPadding coperationDek fail");
                return map;
            }
            byte[] keyBytes = decKey[1].toUpperCase().getBytes();
            byte[] encrypted;
            try {
                encrypted = softSymeticProcessData(keyBytes, pinBlock, "DESede", true);
            } catch (Exception e) {
                map.put("returnCode", "9997");
                map.put("errorMessage", "softSymeticProcessData exception " + e);
                return map;
            }
            coperationPinblock = Hex.toHexString(encrypted);
        }
        // Type 4 re-enciphers the deciphered SM4 block under coperationDek on the HSM without
        // parsing it.
        if (isType4) {
            String[] dec = protecting.decipherECBNoPadding(chanelDek, Hex.decode(chanelPinblock));
            if (!AbstractHsmCmd.isReturnCodeNormal(dec[0])) {
                map.put("returnCode", dec[0]);
                map.put("errorMessage", "decipherECBNoPadding chanelPinblock fail");
                return map;
            }
            String[] enc = protecting.encipherECBNoPadding(coperationDek, Hex.decode(dec[1]));
            if (!AbstractHsmCmd.isReturnCodeNormal(enc[0])) {
                map.put("returnCode", enc[0]);
                map.put("errorMessage", "decipherECBNoPadding chanelPinblock fail");
                return map;
            }
            coperationPinblock = enc[1];
        }
        // errorMessage is stored as null on success, and the statistic always counts as a success
        // because it tests the literal 0000.
        map.put("returnCode", "0000");
        map.put("coperationPinblock", coperationPinblock);
        map.put("errorMessage", null);
        long leng=type.length()+chanelDek.length()+chanelPinblock.length()+coperationDek.length();
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,ICBCfeature.class.getSimpleName()+".pinblockTransferCBST",leng, AbstractHsmCmd.isReturnCodeNormal("0000"),ts);
        return map;
    }

    /**
     * 数字货币MAC生成，数据不超过33554432字节
     */
    public String[] generateDcepMac(String key, byte[] inputData) {
        // Null or oversize input gives 9999 with size 0 in the statistics; otherwise the data is
        // padded by dcepMacDataPadding and MACed with SM4 mode "0" and no IV. Statistics use the
        // DataIntegrity label, not this class's name.
        long ts =System.nanoTime();
        long leng = 0L;
        String[] result;
        if (inputData != null && inputData.length <= 33554432) {
            byte[] padded = dcepMacDataPadding(inputData);
            result = new HsmSM4APIs().generateSM4Mac(key, padded, "0", null);
            leng = inputData.length;
        } else {
            result = new String[1];
            result[0] = "9999";
        }
        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,"DataIntegrity.generateDcepMac",leng, AbstractHsmCmd.isReturnCodeNormal(result[0]),ts);
        return result;
    }

    /**
     * 数字货币MAC校验，数据不超过33554432字节
     */
    public boolean verifyDcepMac(String key, byte[] inputData, String mac) {
        // Pads exactly as generateDcepMac, so a MAC made there verifies here; null or oversize
        // data returns false without statistics.
        long ts =System.nanoTime();
        if (inputData != null && inputData.length <= 33554432) {
            byte[] padded = dcepMacDataPadding(inputData);
            String[] result = new HsmSM4APIs().verifySM4Mac(key, padded, "0", null, mac);
            long leng = inputData.length;
            StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,"DataIntegrity.verifyDcepMac",leng, AbstractHsmCmd.isReturnCodeNormal(result[0]),ts);
            return AbstractHsmCmd.isReturnCodeNormal(result[0]);
        }
        return false;
    }

    /**
     * 数据补80及0到16字节整数倍；数据不足16字节时再追加一个80开头的块
     */
    private static byte[] dcepMacDataPadding(byte[] data) {
        // Always appends 80 then zeros up to a 16-byte boundary, and inputs under 16 bytes get a
        // second block starting with 80, so any input shorter than 32 bytes ends at 32. Examples:
        // 5 bytes plus 80, 10 zeros and a 16-byte block gives 32; 15, 16, 20 and 0 bytes also give
        // 32.
        int length = data.length;
        int padLength = 16 - length % 16;
        int blocks = length / 16;
        String padding = null;
        String dataHex = Hex.toHexString(data);
        // padLength 1 with no full block means 15 bytes: the first 80 closes the block and the
        // rest of the literal adds the second block.
        if (padLength == 1 && blocks == 0) {
            padding = "8080000000000000000000000000000000";
        } else if (padLength > 1 && blocks == 0) {
            byte[] zeros = new byte[padLength - 1];
            padding = "80" + Hex.toHexString(zeros) + "80000000000000000000000000000000";
        } else if (padLength == 16) {
            padding = "80000000000000000000000000000000";
        } else if (padLength == 1 && blocks >= 1) {
            padding = "80";
        } else if (padLength > 1 && blocks >= 1) {
            byte[] zeros = new byte[padLength - 1];
            padding = "80" + Hex.toHexString(zeros);
        }
        return Hex.decode(dataHex + padding);
    }
}
