/*
 * Streams a source file through a remote DES service in fixed-size chunks and writes each returned
 * result to a destination file. Two public drivers open 4 MB buffered streams and read the file
 * chunk by chunk. Each chunk goes to a protected request builder: ECBEncryption for 4104-byte
 * chunks, or Encryption for 4096-byte chunks, which also passes mode, padding and block-type
 * flags. The builder frames a text header plus the raw bytes, sends it through the shared
 * connection pool, and parses the hex form of the reply into a four-element result array. A driver
 * stops with false at the first chunk whose code is not "0000" or whose payload is missing.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.socket.base.HostInfo;
import com.icbc.hsm.socket.pool.HsmConnectionPool;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsm.utils.encoders.Strings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能：实现数据源批量加解密的DES算法Java API接口
 * 功能列表：
 * 1. TPFDfileDecryption
 * 2. fileEncryption
 * 注　意：调用该类中的TPFDfileDecryption方法后，明/密文没有加入分隔符“，”！！！
 */
public class BatchDESAPIs {
    private Logger logger = LoggerFactory.getLogger(BatchDESAPIs.class);

    /**
     * 本函数方法实现TPFD-DES计算（连续加密解密）
     *
     * @param hostInfo:         包含设备的IP和端口
     * @param dataEncryptKey：由ZMK加密的数据加密密钥
     * @param srcFile：源文件
     * @param dstFile：目标文件
     * @param flag：1-解密，其他-加密
     * @return 文件处理成功：返回true 文件处理失败：返回false
     */
    public boolean TPFDfileDecryption(HostInfo hostInfo, String dataEncryptKey, File srcFile, File dstFile, String flag) {
        // The pool is configured with hostInfo before any chunk is sent, so every later builder
        // call goes to that device.
        HsmConnectionPool pool = HsmConnectionPool.getInstance();
        // 设定连接池分配参数
        pool.quickInitPool(hostInfo);
        // 3：初始化返回码
        String decryptOutCode = "9999";
        // 5：初始化IV
        String initialIV = HsmCmdConstant.DEFAULTDESIV;
        //文件处理正常时return值为true，不正常时为false
        boolean execStat = false;
        String decryptData = null;
        // 6：定义写文件流
        BufferedOutputStream outFile = null;
        BufferedInputStream inFile = null;

        // 4194304 is 4 × 1024 × 1024 bytes for both streams, so disk reads and writes are large
        // while each device request stays small.
        int fsbs = 4194304;// 设置文件流缓冲区大小为4M,单位是字节
        try {
            // 7：打开读文件流
            inFile = new BufferedInputStream(new FileInputStream(srcFile), fsbs); //读缓冲区大小（4M）

            // 再打开写文件流
            outFile = new BufferedOutputStream(new FileOutputStream(dstFile), fsbs); //写缓冲区大小（4M）

            // 8：设定读缓冲区大小
            int fileReadLen = 4104;
            byte[] fileInBuf = new byte[fileReadLen];
            int fileUsedLen = 0;
            // 当前处理的数据包序号
            int packetNo = 1;
            while (true) {
                // 读入缓冲区
                fileUsedLen = Math.max(0, inFile.read(fileInBuf, 0, fileInBuf.length));
                String[] decryptionResult;

                // available() after the read decides whether this chunk is the last. If bytes
                // remain, the whole buffer is sent; otherwise only the fileUsedLen bytes actually
                // read are sent.
                if (inFile.available() > 0) {
                    // 调用加解密接口并传入ECB加密参数，实现连续解密
                    decryptionResult = ECBEncryption(pool, dataEncryptKey, fileInBuf, initialIV, flag, HsmCmdConstant.ENCRYPTION_BLOCK_ONLY);
                    // ECBEncryption sets res[3] to DEFAULTDESIV in every success branch, so the IV
                    // stays at its default. A null res[3] after a failure keeps the previous IV.
                    if (decryptionResult[3] != null) {
                        initialIV = decryptionResult[3];
                    }
                } else {
                    // 发送文件最后4096字节以内数据，去除文件缓存的多余数据
                    byte[] actualIn = new byte[fileUsedLen];
                    System.arraycopy(fileInBuf, 0, actualIn, 0, fileUsedLen);

                    // 调用加解密接口并传入ECB加密参数，实现连续解密（最后数据块）
                    decryptionResult = ECBEncryption(pool, dataEncryptKey, actualIn, initialIV, flag, HsmCmdConstant.ENCRYPTION_BLOCK_ONLY);
                }
                decryptOutCode = decryptionResult[0];

                // 代表运行失败
                if (!"0000".equalsIgnoreCase(decryptOutCode)) {
                    logger.error("[{}]第 [{}] 个4096字节数据包解密失败，return code：[{}]", Util.getDateTime(), packetNo, decryptOutCode);
                    // 关闭输入输出文件流
                    inFile.close();
                    outFile.close();
                    return execStat;
                }
                // 取出处理后的数据
                decryptData = decryptionResult[2];

                // 解密、校验完成后，开始写入解密数据
                if (decryptData != null) {
                    // 成功写入文件
                    outFile.write(Hex.decode(decryptData));
                    // 每处理250次打印信息并记录日志，方便运维
                    if (packetNo % 250 == 0) {
                        logger.error("[{}]完成[{}]次解密，处理数据量：[{}]", Util.getDateTime(), packetNo, packetNo * 4096);
                    }
                } else {
                    inFile.close();
                    outFile.close();
                    return execStat;
                }
                packetNo++;

                // 读取完毕，正常结束文件处理
                if (inFile.available() <= 0) {
                    outFile.close();
                    inFile.close();
                    break;
                }
            }
            //系统将文件处理结果返回给调用函数
            execStat = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return execStat;
        } finally {
            // The streams are closed on every path, including exceptions thrown before the closes
            // inside the loop.
            try {
                if (inFile != null) {
                    inFile.close();
                }
                if (outFile != null) {
                    outFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after the loop breaks, because every failure returns earlier, so pool
        // statistics are logged only for a completed file.
        pool.loggingPoolStat();
        return execStat;
    }

    /**
     * ECB分块批量数据加解密
     *
     * @param pool：连接池
     * @param key：   加密密钥，tr-31格式或密钥索引
     * @param data：  待加解密数据,二进制;
     * @param iv：    加解密初始矢量，16字节ASCLL码
     * @param flag：  加解密标志，0-加密，1-解密
     * @param block:  分组数据标志，0-单分组，1-分组加解密结束，2-非结束标志
     * @return string[0]-返回码， string[1]-后续数据的长度,string[2]-后续数据， string[3]-最后一块加密iv
     */
    protected String[] ECBEncryption(HsmConnectionPool pool, String key, byte[] data, String iv, String flag, String block) {
        // This fixed 32-character marker opens every request. The reply must echo it in its first
        // 32 bytes, or the result is 9998.
        final String lmk = "EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE";
        String cmd = "DES_ENC";
        // Only "1", in any case, selects DES_DEC; any other flag encrypts.
        if ("1".equalsIgnoreCase(flag)) {
            cmd = "DES_DEC";
        }

        String[] res = new String[4];
        res[0] = "9999";//返回码，默认失败，
        res[1] = null;//后续数据长度
        res[2] = null;//后续数据
        res[3] = null;//最后一块加密iv

        String pattern = "\\p{XDigit}+";
        String rsp = null;

        // The key must be exactly 72 hex digits. A null, wrong-length or non-hex key returns 9997
        // without contacting the device.
        if (key == null || key.length() != 72 || !key.matches(pattern)) {
            logger.error("key error");
            res[0] = "9997";
            return res;
        }
// 参数校验
        if (!"0".equalsIgnoreCase(block) && !"1".equalsIgnoreCase(block) && !"2".equalsIgnoreCase(block)) {

            logger.error("block parm error");
            res[0] = "9997";
            return res;
        }

        String algFlag = "0";
        String byteFlag = "2";
        String isEnd = block;
// 参数数据
        int dataLen = data.length;
        // The length is written as four uppercase hex digits: 4104 becomes "1008" and 4096 becomes
        // "1000". data must not be null.
        String dataLenStr = String.format("%1$04X", dataLen);
        // The header order is marker, command, key, "0", "2", block flag, IV, length. With a
        // 16-character IV this is 32+7+72+1+1+1+16+4 = 134 bytes, and the raw data follows
        // directly.
        byte[] head = (lmk + cmd + key + algFlag + byteFlag + isEnd + iv + dataLenStr).getBytes();
        byte[] reqData = new byte[head.length + data.length];
        System.arraycopy(head, 0, reqData, 0, head.length);
        System.arraycopy(data, 0, reqData, head.length, data.length);
        try {
            // Pool exceptions are printed and swallowed, which leaves rsp null so the method
            // returns the default 9999.
            byte[] enData = pool.CryptoRequest(reqData);//重要，发送加密请求信息给hsm
            if (enData != null) {//接收hsm返回的数据
                rsp = Hex.toHexString(enData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Offsets here count hex characters, twice the byte offsets. Characters 0–64 are bytes
        // 0–31 (the marker echo), 128–136 are bytes 64–67 (the return code), and 136–144 are bytes
        // 68–71 (the payload length as hex text). The payload starts at byte 72, and bytes 32–63
        // are never read.
        if (rsp != null) {
            String rspLmk = Strings.fromByteArray(Hex.decode(rsp.substring(0, 64)));
            if (!rspLmk.equals(lmk)) {
                res[0] = "9998";
                return res;
            }
            res[0] = Strings.fromByteArray(Hex.decode(rsp.substring(128, 136)));
            if (res[0].equalsIgnoreCase("0000")) {
                res[1] = Strings.fromByteArray(Hex.decode(rsp.substring(136, 144)));
                if (isEnd.equalsIgnoreCase("1")) {
                    // For flags "1" and "0" the payload is cut to the reported length; for
                    // example, "1000" means 4096 bytes, or hex characters 144 to 8336. Flag "2"
                    // takes everything after byte 72.
                    res[2] = rsp.substring(144, 144 + Integer.parseInt(res[1], 16) * 2);
                    res[3] = HsmCmdConstant.DEFAULTDESIV;
                }
                if (isEnd.equalsIgnoreCase("2")) {
                    res[2] = rsp.substring(144);
                    res[3] = HsmCmdConstant.DEFAULTDESIV;
                }
                if (isEnd.equalsIgnoreCase("0")) {
                    res[2] = rsp.substring(144, 144 + Integer.parseInt(res[1], 16) * 2);
                    res[3] = HsmCmdConstant.DEFAULTDESIV;
                }
            }
        }
        return res;
    }

    // ==============================  批量数据加解密相关 ===================================
    /**
     * 本函数方法实现文件批量加解密
     * @param hostInfo:包含设备的IP和端口
     * @param dataEncryptKey：由ZMK加密的数据加密密钥
     * @param srcFile：源文件
     * @param dstFile：目标文件
     * @param flag：1-解密，其他-加密
     * @return：文件处理成功：返回true
     *				 文件处理失败：返回false
     */
    public boolean fileEncryption(HostInfo hostInfo, String dataEncryptKey, File srcFile, File dstFile, String flag) {
        HsmConnectionPool pool = HsmConnectionPool.getInstance();
        // 设定连接池分配参数
        pool.quickInitPool(hostInfo);
        // 3：初始化返回码
        String sJCirResultCode = "9999";
        // 5：初始化IV
        String initialIV = HsmCmdConstant.DEFAULTDESIV;
        //文件处理正常时return值为true，不正常时为false
        boolean execStat = false;
        String sPIN = null;
        // 6：定义写文件流
        BufferedOutputStream outFile = null;
        BufferedInputStream inFile = null;

        int fsbs = 4194304;// 设置文件流缓冲区大小为4M 单位是字节
        try {
            // 7：打开读文件流
            inFile = new BufferedInputStream(new FileInputStream(srcFile), fsbs); //读缓冲区大小（4M）

            // 再打开写文件流
            outFile = new BufferedOutputStream(new FileOutputStream(dstFile), fsbs); //写缓冲区大小（4M）

            // 8：设定初始缓冲区大小为4K
            int fileReadLen = 4096;
            byte[] fileInBuf = new byte[fileReadLen];
            int fileUsedLen = 0;
            // 当前处理的数据包序号
            int packetNo = 1;
            while (true) {
                // 读入缓冲区
                fileUsedLen = Math.max(0, inFile.read(fileInBuf, 0, fileInBuf.length));
                String[] encryptionResult;

                // Middle chunks are marked non-final and the last chunk is marked final, so the
                // builder knows where the data ends.
                if (inFile.available() > 0) {
                    // 调用加解密接口并传入ECB加密参数，处理非最后数据块
                    encryptionResult = Encryption(pool, dataEncryptKey, fileInBuf, initialIV, flag, HsmCmdConstant.ENCRYPTION_MODE_ECB, HsmCmdConstant.ENCRYPTION_PAD_PKCS, HsmCmdConstant.ENCRYPTION_BLOCK_NONE_FINAL);
                    // The IV returned with a successful middle chunk feeds the next request; the
                    // IV returned with the final chunk is not used.
                    if (encryptionResult[3] != null) {
                        initialIV = encryptionResult[3];
                    }
                } else {
                    // 发送文件最后4096字节以内数据，去除文件缓存的多余数据
                    byte[] actualIn = new byte[fileUsedLen];
                    System.arraycopy(fileInBuf, 0, actualIn, 0, fileUsedLen);

                    // 调用加解密接口并传入数据与长度
                    encryptionResult = Encryption(pool, dataEncryptKey, actualIn, initialIV, flag, HsmCmdConstant.ENCRYPTION_MODE_ECB, HsmCmdConstant.ENCRYPTION_PAD_PKCS, HsmCmdConstant.ENCRYPTION_BLOCK_FINAL);
                }
                sJCirResultCode = encryptionResult[0];

                // 代表运行失败
                if (!"0000".equalsIgnoreCase(sJCirResultCode)) {
                    // fileUsedLen in the log is the number of bytes read for the failing chunk.
                    logger.error("[{}]第[{}]个[{}]字节数据包处理失败，返回码：[{}] ", Util.getDateTime(), packetNo, fileUsedLen, sJCirResultCode);
                    // 关闭输入输出文件流
                    inFile.close();
                    outFile.close();
                    return execStat;
                }
                // 取出处理后的数据
                sPIN = encryptionResult[2];

                // 处理完成后，开始写入数据
                if (sPIN != null) {
                    // 成功写入文件
                    outFile.write(Hex.decode(sPIN));
                    // 每处理250次打印信息并记录日志，方便运维
                    if (packetNo % 250 == 0) {
                        logger.error("[{}]完成[{}]次处理，处理数据量：[{}] ", Util.getDateTime(), packetNo, packetNo * fileReadLen);
                    }
                } else {
                    inFile.close();
                    outFile.close();
                    return execStat;
                }
                packetNo++;

                // 读取完毕，正常结束文件处理
                if (inFile.available() <= 0) {
                    // Same end condition as the other driver; closing flushes the buffered output.
                    outFile.close();
                    inFile.close();
                    break;
                }
            }
            //系统将文件处理结果返回给调用函数
            execStat = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return execStat;
        } finally {
            try {
                if (inFile != null) {
                    inFile.close();
                }
                if (outFile != null) {
                    outFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Logged only when every chunk succeeded.
        pool.loggingPoolStat();
        return execStat;
    }

    /**
     * 功能：DATA ENCRYPTION/DECRPTION
     *
     * @param pool：连接池
     * @param key：        加密密钥，tr-31格式或密钥索引
     * @param data：       待加解密数据
     * @param iv：         加解密初始矢量，为空时使用"0000000000000000"
     * @param flag：       加解密标志，0-加密，1-解密
     * @param mode：       加密模式
     * @param padding：    数据填充模式
     * @param blockType：  分组数据标志
     * @return string[0]-返回码，
     * string[1]-后续数据的长度，
     * string[2]-后续数据，
     * string[3]-IV
     */
    protected String[] Encryption(HsmConnectionPool pool, String key, byte[] data, String iv, String flag, String mode, String padding, String blockType) {
        // The same marker is echoed and checked as in ECBEncryption.
        final String lmk = "EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE";
        String cmd = "DES_ENC";
        if ("1".equalsIgnoreCase(flag)) {
            cmd = "DES_DEC";
        }
        String[] res = new String[4];
        res[0] = "9999";//返回码，默认失败，
        res[1] = null;//后续数据长度
        res[2] = null;//后续数据
        res[3] = null;//IV
        String pattern = "\\p{XDigit}+";
        String rsp = null;

// 参数校验
        if (key == null || key.length() != 72 || !key.matches(pattern)) {
            logger.error("key error");
            res[0] = "9997";
            return res;
        }

// 参数校验
        if (!"0".equalsIgnoreCase(blockType) && !"1".equalsIgnoreCase(blockType) && !"2".equalsIgnoreCase(blockType)) {

            logger.error("block type parm error");
            res[0] = "9997";
            return res;
        }
// 参数数据
        int dataLen = data.length;
        String dataLenStr = String.format("%1$04X", dataLen);
        // A null or empty IV is replaced with sixteen "0" characters, so the header always carries
        // an IV.
        if (iv == null || iv.length() == 0) {
            iv = "0000000000000000";
        }
        // The caller's mode and padding fill the two header positions that ECBEncryption fills
        // with "0" and "2".
        byte[] head = (lmk + cmd + key + mode + padding + blockType + iv + dataLenStr).getBytes();
        byte[] reqData = new byte[head.length + data.length];
        System.arraycopy(head, 0, reqData, 0, head.length);
        System.arraycopy(data, 0, reqData, head.length, data.length);

        try {

            byte[] enData = pool.CryptoRequest(reqData);//重要，发送加密请求信息给hsm
            if (enData != null) {//接收hsm返回的数据
                rsp = Hex.toHexString(enData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rsp != null) {
            String rspLmk = Strings.fromByteArray(Hex.decode(rsp.substring(0, 64)));
            if (!rspLmk.equals(lmk)) {
                res[0] = "9998";
                return res;
            }
            res[0] = Strings.fromByteArray(Hex.decode(rsp.substring(128, 136)));
            if (res[0].equalsIgnoreCase("0000")) {
                res[1] = Strings.fromByteArray(Hex.decode(rsp.substring(136, 144)));
                // For block type "1", the bytes after the payload come back as the IV, decoded
                // from hex into a String in the default charset. For example, length "0010" gives
                // payload characters 144–176 and the IV from 176 on.
                if (blockType.equalsIgnoreCase("1")) {
                    res[2] = rsp.substring(144, 144 + Integer.parseInt(res[1], 16) * 2);
                    res[3] = new String(Hex.decode(rsp.substring(144 + Integer.parseInt(res[1], 16) * 2)));
                }
                // Types "2" and "0" return DEFAULTDESIV as the IV; type "2" takes the whole
                // remainder as payload.
                if (blockType.equalsIgnoreCase("2")) {
                    res[2] = rsp.substring(144);
                    res[3] = HsmCmdConstant.DEFAULTDESIV;
                }
                if (blockType.equalsIgnoreCase("0")) {
                    res[2] = rsp.substring(144, 144 + Integer.parseInt(res[1], 16) * 2);
                    res[3] = HsmCmdConstant.DEFAULTDESIV;
                }
            }
        }
        return res;
    }
}
