/*
 * Runs SM2 signing, verification, encryption and decryption, SM3 hashing, and SM2/SM4 key
 * operations on a hardware security module. Most public methods build one command object, `init`
 * it, send it through the inherited `CryptoRequest`, and copy its error code and outputs into a
 * String array. Entry 0 of that array is the result code, and the code treats "0000" as normal.
 * When `HsmConnectionPool` reports the server unavailable, hashing, verification and encryption
 * first try software implementations from `extend.alg`, then still go to the HSM if the software
 * route fails. Long data is hashed in segments, with each HSM reply's vector passed into the next
 * call. Signatures are re-requested until `SM2Compat` accepts their ASN.1 form.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.crypto.commands.SM2_DEC;
import com.icbc.hsm.crypto.commands.SM2_DG2;
import com.icbc.hsm.crypto.commands.SM2_DSG;
import com.icbc.hsm.crypto.commands.SM2_DSV;
import com.icbc.hsm.crypto.commands.SM2_DV2;
import com.icbc.hsm.crypto.commands.SM2_ENC;
import com.icbc.hsm.crypto.commands.SM2_KGL;
import com.icbc.hsm.crypto.commands.SM2_KIM;
import com.icbc.hsm.crypto.commands.SM2_KPG;
import com.icbc.hsm.crypto.commands.SM2_PCG;
import com.icbc.hsm.crypto.commands.SM2_PKX;
import com.icbc.hsm.crypto.commands.SM2_STL;
import com.icbc.hsm.crypto.commands.SM3_OWH;
import com.icbc.hsm.crypto.exception.ParmErrorException;
import com.icbc.hsm.extend.SM2Compat;
import com.icbc.hsm.extend.alg.AsymmetricCipher;
import com.icbc.hsm.extend.alg.Hash;
import com.icbc.hsm.extend.alg.MessageDigest;
import com.icbc.hsm.extend.alg.Signature;
import com.icbc.hsm.socket.pool.HsmConnectionPool;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.Util4file;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Holds no fields of its own; `CryptoRequest` and `logger` come from `HsmPoolPolicy`, so calls on
 * one instance share only what the parent and the connection pool hold.
 */
public class HsmSM2APIs extends HsmPoolPolicy {

    /**
     * Returns {code, public key, private key}. The "9999" placeholder is overwritten by the
     * command's own error code after the request, and both keys stay null unless that reply is
     * normal.
     */
    public String[] sm2KeyPairGenerate(String pcg) {
        String[] result = {"9999", null, null};
        SM2_KPG cmd = null;
        cmd = new SM2_KPG();
        cmd.init(null, pcg);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            result[1] = cmd.getPublicKey();
            result[2] = cmd.getPrivateKey();
        }
        return result;
    }

    /**
     * Sends one `SM2_KIM` command with the DEK and key block and returns {code, SM2 public key};
     * the key is filled only on a normal reply.
     */
    public String[] sm2PubKeyImport(String pcg, String DEK, String keyBlock) {
        String[] result = {"9999", null};
        SM2_KIM cmd = null;
        cmd = new SM2_KIM();
        cmd.init(null, pcg, DEK, keyBlock);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            result[1] = cmd.getSM2publicKey();
        }
        return result;
    }

    /**
     * A null DEK is replaced by `HsmCmdConstant.DEK`. The "2" fills the slot that the
     * three-argument overload takes as `keyLengthFlag`, so this call matches that overload with
     * `keyLengthFlag` "2". Returns {code, working key, exported key}.
     */
    public String[] sm4KeyGenerate(String keyType, String dek) {
        String[] result = {"9999", null, null};
        if (dek == null) {
            dek = HsmCmdConstant.DEK;
        }
        SM2_KGL cmd = null;
        cmd = new SM2_KGL();
        cmd.init(null, dek, "00000000", "2", keyType);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            result[1] = cmd.getWorkingKey();
            result[2] = cmd.getExportedKey();
        }
        return result;
    }

    /**
     * Sends the raw key bytes and the expected check value in one `SM2_STL` command, with the DEK
     * defaulting as in `sm4KeyGenerate`. Only the working key is returned; `result[2]` is never
     * set.
     */
    public String[] sm4KeyImport(String verifyCheckValue, String dek, byte[] byteKey) {
        String[] result = {"9999", null, null};
        if (dek == null) {
            dek = HsmCmdConstant.DEK;
        }
        SM2_STL cmd = null;
        cmd = new SM2_STL();
        cmd.init(null, dek, "00000000", "2", verifyCheckValue, byteKey);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            result[1] = cmd.getWorkingKey();
        }
        return result;
    }

    /**
     * Same as the two-argument overload except that the caller chooses `keyLengthFlag` instead of
     * the fixed "2".
     */
    public String[] sm4KeyGenerate(String keyType, String dek, String keyLengthFlag) {
        String[] result = {"9999", null, null};
        if (dek == null)
            dek = HsmCmdConstant.DEK;
        SM2_KGL cmd = null;
        cmd = new SM2_KGL();
        cmd.init(null, dek, "00000000", keyLengthFlag, keyType);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            result[1] = cmd.getWorkingKey();
            result[2] = cmd.getExportedKey();
        }
        return result;
    }

    /**
     * Same as the three-argument import, with a caller-chosen `keyLengthFlag`; `result[2]` also
     * stays null here.
     */
    public String[] sm4KeyImport(String verifyCheckValue, String dek, byte[] byteKey, String keyLengthFlag) {
        String[] result = {"9999", null, null};
        if (dek == null)
            dek = HsmCmdConstant.DEK;
        SM2_STL cmd = null;
        cmd = new SM2_STL();
        cmd.init(null, dek, "00000000", keyLengthFlag, verifyCheckValue, byteKey);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            result[1] = cmd.getWorkingKey();
        }
        return result;
    }

    /**
     * Returns {code, hash hex} for `msg`, hashing on the HSM in chained 6000-byte segments.
     * Software hashing is used before the HSM only when the server is reported unavailable, and
     * again after an HSM failure if it is still unavailable.
     */
    public String[] sm3Hash(String flag, String pubKey, byte[] id, byte[] msg) {
        String[] result = new String[2];
        byte[] vector = null;
        String[] tmp = null;
        // An empty or null message yields a one-element array {"9999"}, unlike the two-element
        // result of every other path.
        if (msg == null || msg.length == 0) {
            tmp = new String[1];
            tmp[0] = "9999";
            return tmp;
        }
        // If software hashing does not give "0000", `tmp` is reset to null so the final-segment
        // test below still runs for short messages.
        if (!HsmConnectionPool.getInstance().isServerAvailable()) {
            tmp = sm3HashBasicBySoft(flag, pubKey, id, msg);
            if ("0000".equalsIgnoreCase(tmp[0])) {
                return tmp;
            }
            tmp = null;
        }
        // Segmentation example for a 13000-byte `msg`: the loop sends bytes 0–5999 and 6000–11999,
        // leaving index at 18000; the final step then sends 13000-18000+6000 = 1000 bytes from
        // offset 12000. The last segment is always 1 to 6000 bytes long.
        int len = 6000;
        byte[] buffer = new byte[len];
        int index = len;
        while (index < msg.length) {//分段计算hash
            // The buffer is reused; every loop copy fills all 6000 bytes, so no stale bytes from
            // the previous segment remain.
            System.arraycopy(msg, index - len, buffer, 0, len);
            tmp = sm3HashBasic(flag, pubKey, id, vector, buffer);
            if (AbstractHsmCmd.isReturnCodeNormal(tmp[0])) {
                // The vector returned for one segment is the chaining input for the next, so
                // segments must be sent in order.
                vector = Hex.decode(tmp[2]);
            } else {
                break;
            }
            index += len;
        }
        // `tmp` is null only when no full segment was sent (`msg` of 6000 bytes or less). After a
        // `break`, index is still below `msg.length`, so the final segment is skipped and the
        // failure code is kept.
        if ((tmp == null || AbstractHsmCmd.isReturnCodeNormal(tmp[0])) && index >= msg.length) {
            buffer = new byte[msg.length - index + len];
            System.arraycopy(msg, index - len, buffer, 0, msg.length - index + len);
            tmp = sm3HashBasic(flag, pubKey, id, vector, buffer);
        }
        // Software hashing runs over the whole message, not per segment, and only replaces the HSM
        // answer if it succeeds.
        if (!AbstractHsmCmd.isReturnCodeNormal(tmp[0]) && !HsmConnectionPool.getInstance().isServerAvailable()) {
            String[] tmp2 = sm3HashBasicBySoft(flag, pubKey, id, msg);
            if ("0000".equalsIgnoreCase(tmp2[0])) {
                return tmp2;
            }
        }
        // Returns the hash (`tmp[1]`); the chaining vector in `tmp[2]` is dropped.
        result[0] = tmp[0];
        result[1] = tmp[1];
        return result;
    }

    /**
     * Returns {code, hash hex} of a file's SM3 digest, computed with a software streaming digest
     * when the server is unavailable, otherwise with chained 4096-byte HSM calls.
     */
    public String[] hashFile(String sourcePath) {

        String[] result = new String[2];

        int bufferSize = 4096;//缓冲区大小

        // An unreadable source gives {"9999", null} without opening the file.
        if (!Util4file.checkFileReadAccess(sourcePath)) {
            logger.error("source file error! 上送的是源文件sourcePath [{}] ", sourcePath);
            result[0] = "9999";
            return result;
        }
        File file = new File(sourcePath);
        long fileLength = file.length();

        BufferedInputStream in = null;
        // The stream buffer is 4096*32 = 131072 bytes, while each HSM call carries at most 4096.
        try {
            in = new BufferedInputStream(new FileInputStream(file), bufferSize * 32);
        } catch (Exception e) {
            logger.error("open file exception!", e);
            result[0] = "9999";
            return result;
        }

        // If the software digest throws, the stream may be partly consumed, so it is closed and
        // reopened from the start before the HSM path reads it.
        if (!HsmConnectionPool.getInstance().isServerAvailable()) {
            try {
                byte[] tmp = MessageDigest.streamDigest("SM3", in);
                result[0] = "0000";
                result[1] = Hex.toHexString(tmp);
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error(" file close exception!", e);
                }
                return result;
            } catch (Exception e) {
                logger.error("soft hash file exception!", e);
                try {
                    in.close();
                    in = new BufferedInputStream(new FileInputStream(file), bufferSize * 32);
                } catch (Exception e2) {
                    logger.error("open file exception!", e2);
                    result[0] = "9999";
                    return result;
                }
            }
        }

        // Each block is hashed with the previous reply's vector, and `finalHash` tracks the hash
        // from the latest normal reply.
        byte[] contents = new byte[bufferSize];// 设置读取文件内容缓冲区
        // `processBytes` counts blocks, not bytes, starting at 1.
        int processBytes = 1;// 默认处理完成第一块数据
        byte[] vector = null;
        String finalHash = null;
        String[] tmp = null;
        try {
            do {
                int bufferReadBytes = in.read(contents, 0, contents.length);
                // A full block with more data available is sent as-is. Any other read is copied to
                // an exact-length array, so a short final block does not carry leftover bytes from
                // the previous read.
                if (bufferReadBytes == contents.length && in.available() > 0) {
                    tmp = sm3HashBasic("0", null, null, vector, contents);
                    if ("0000".equalsIgnoreCase(tmp[0])) {
                        vector = Hex.decode(tmp[2]);
                        finalHash = tmp[1];
                    }
                } else {
                    byte[] tmp16 = new byte[bufferReadBytes];
                    System.arraycopy(contents, 0, tmp16, 0, bufferReadBytes);
                    tmp = sm3HashBasic("0", null, null, vector, tmp16);
                    if ("0000".equalsIgnoreCase(tmp[0])) {
                        vector = Hex.decode(tmp[2]);
                        finalHash = tmp[1];
                    }
                }
                // Any non-"0000" reply clears `finalHash` and stops reading, which makes the
                // method return "9999".
                if (!"0000".equalsIgnoreCase(tmp[0])) {
                    finalHash = null;
                    break;
                }
                // Logs every 500 blocks; at block 500 it reports 500*4096 = 2048000 bytes.
                if (processBytes % 500 == 0)
                    logger.info("[{}] process data(byte): [{}] of total: [{}] ", new Object[]{Util.getDateTime(), processBytes * bufferSize, fileLength});
                processBytes++;
            } while (in.available() > 0);
            // finalHash holds the hash of the last block; a block the HSM did not answer normally
            // clears it.
            if (finalHash != null) {
                result[0] = "0000";
                result[1] = finalHash;
            } else {
                result[0] = "9999";
            }

            return result;
        } catch (Exception e) {
            logger.error("hash file exception!", e);
            result[0] = "9999";
            return result;
        } finally {

            // Runs for both the normal and the exception return inside the try, so the stream is
            // closed on every exit of the HSM path.
            try {
                in.close();
            } catch (IOException e) {
                logger.error(" file close exception!", e);
            }
        }
    }

    /**
     * Returns {code, signature hex}. Already-hashed input is signed directly. Messages under 6144
     * bytes are sent whole for the HSM to hash. Larger ones are hashed in software first and then
     * signed as a hash.
     */
    public String[] sm2Sign(String pubKey, String flag, byte[] id, byte[] msg) {
        String[] sign = new String[2];
        if (msg == null || msg.length == 0) {
            sign[0] = "9999";
            return sign;
        }
        // `flag` "0" marks `msg` as already hashed; a copy is signed with hash flag "0" and the ID
        // is ignored.
        if ("0".equalsIgnoreCase(flag)) {//已HASH的
            byte[] buffer = null;
            buffer = new byte[msg.length];
            System.arraycopy(msg, 0, buffer, 0, msg.length);
            return sm2SignBasic(pubKey, "0", null, buffer);
        }
        // 6*1024 = 6144, so a 6143-byte message goes to the HSM whole and a 6144-byte one is
        // hashed in software. The HSM hash flag is "1" without an ID and "2" with one.
        if (msg.length < 6 * 1024) {//6k以内走HASH
            byte[] buffer = null;
            buffer = new byte[msg.length];
            System.arraycopy(msg, 0, buffer, 0, msg.length);
            String flg = "1";
            if (id == null || id.length == 0) {
                flg = "1";
            } else {
                flg = "2";
            }
            return sm2SignBasic(pubKey, flg, id, buffer);
        } else {
            byte[] buffer = null;
            String[] tmp = null;
            // In `sm3HashBasicBySoft`, any flag other than "0" takes the branch that mixes in the
            // ID and the public key's XY, so "2" here means that branch.
            if (id == null || id.length == 0) {
                tmp = sm3HashBasicBySoft("0", pubKey, id, msg);
            } else {
                tmp = sm3HashBasicBySoft("2", pubKey, id, msg);
            }
            // A software hash failure returns {"8999", null}, the helper's failure code.
            if ("0000".equalsIgnoreCase(tmp[0])) {
                buffer = Hex.decode(tmp[1]);
                return sm2SignBasic(pubKey, "0", null, buffer);
            }
            sign[0] = tmp[0];
            return sign;
        }
    }

    /**
     * Signs a file by path. The target need not exist; its write access is checked only when it
     * already exists. Returns false on any check failure.
     */
    public boolean sm2Sign(String pubKey, String sourcePath, String targetPath) {
        boolean result = false;

        if (!Util4file.checkFileReadAccess(sourcePath)) {
            logger.error("source file can't read! sourcePath [{}] ", sourcePath);
            return result;
        }
        if (Util4file.checkFileExists(targetPath)) {
            if (!Util4file.checkFileWriteAccess(targetPath)) {
                logger.error("destination file error! destinationPath [{}] ", targetPath);
                return result;
            }
        }

        File dstFile = null;
        File file = null;
        try {
            file = new File(sourcePath);
            dstFile = new File(targetPath);
        } catch (Exception e) {
            logger.error("create file instance error! files: [{}] [{}]", sourcePath, targetPath);
            return result;
        }

        // Delegates the digest, signing and writing to the `File` overload.
        return sm2Sign(pubKey, file, dstFile);
    }

    /**
     * Digests the whole file in software with a fixed ID and the public key's XY, signs that hash
     * on the HSM, and writes the signature to `dstFile` as Base64. Returns true only if the write
     * and the close both succeed.
     */
    public boolean sm2Sign(String pubKey, File file, File dstFile) {
        int bufferSize = 4096;//缓冲区大小
        boolean result = false;
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file), bufferSize * 32);
        } catch (Exception e) {
            logger.error("open file exception!", e);
            return false;
        }

        Hash digest = Hash.getInstance("SM3");
        // This fixed ID is used for every file signature, so a verifier must use the same ID.
        byte[] id = Hex.decode("31323334353637383132333435363738");
        byte[] msg = null;
        try {
            // The stream is digested in one pass, and the result is signed with flag "0" because
            // it is already a hash.
            msg = digest.GenerateHash(in, id, Hash.getXY(pubKey));
        } catch (Exception e) {
            logger.error("digest file exception!", e);
            try {
                in.close();
            } catch (Exception e2) {
            }
            return false;
        }

        String[] tmp = sm2SignBasic(pubKey, "0", null, msg);

        BufferedOutputStream out = null;

        if (!AbstractHsmCmd.isReturnCodeNormal(tmp[0])) {
            String server_msg = "generate signature error! " + tmp[0];
            logger.error(server_msg);
        } else {
            // The hex signature from the HSM is decoded to bytes and then Base64-encoded, so the
            // file holds Base64 text of the raw signature.
            byte[] contents = Base64.encode(Hex.decode(tmp[1]));// 设置写入文件内容缓冲区
            try {
                out = new BufferedOutputStream(new FileOutputStream(dstFile), bufferSize);
                out.write(contents);
                result = true;
            } catch (Exception e) {
                logger.error("open file exception!", e);
                result = false;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    logger.error(" file close exception!", e);
                    // A failed close marks the write as failed, even after `out.write` returned.
                    result = false;
                }
            }
        }

        // The input stream is closed whether signing succeeded or not; close errors are ignored.
        try {
            in.close();
        } catch (Exception e) {
        }
        return result;
    }


    /**
     * Returns a one-element {code} array. The same size rules as `sm2Sign` pick between sending
     * the message whole and hashing it in software. Software verification is tried before and
     * after the HSM only while the server is reported unavailable.
     */
    public String[] sm2Verify(String pubKey, String flag, byte[] id, byte[] msg, byte[] sign) {
        String[] result = new String[1];
        if (msg == null || msg.length == 0 || sign == null || sign.length == 0) {
            result[0] = "9999";
            return result;
        }

        // A failed software check does not decide the outcome; the HSM is still asked.
        if (!HsmConnectionPool.getInstance().isServerAvailable()) {
            boolean success = sm2VerifyBasicBySoft(pubKey, flag, id, msg, sign);
            if (success) {
                result[0] = "0000";
                return result;
            }
        }

        String[] tmp = null;
        // `flag` "0" sends `msg` as an existing hash with no ID; any other flag hashes before
        // verifying.
        if ("0".equalsIgnoreCase(flag)) {//已HASH的
            byte[] buffer = null;
            buffer = new byte[msg.length];
            System.arraycopy(msg, 0, buffer, 0, msg.length);
            tmp = sm2VerifyBasic(pubKey, "0", null, buffer, sign);
        } else {//未hash，以HASH方式验签
            byte[] buffer = null;
            if (msg.length < 6 * 1024) {//6k以内走HASH
                buffer = new byte[msg.length];
                System.arraycopy(msg, 0, buffer, 0, msg.length);
                String flg = "1";
                if (id == null || id.length == 0) {
                    flg = "1";
                } else {
                    flg = "2";
                }
                tmp = sm2VerifyBasic(pubKey, flg, id, buffer, sign);
            } else {
                // The software hash for large messages uses "1" when an ID is given; the helper
                // treats "1" and "2" alike. If that hash fails, `tmp[0]` carries its "8999" code.
                if (id == null || id.length == 0) {
                    tmp = sm3HashBasicBySoft("0", pubKey, id, msg);
                } else {
                    tmp = sm3HashBasicBySoft("1", pubKey, id, msg);
                }
                if ("0000".equalsIgnoreCase(tmp[0])) {
                    buffer = Hex.decode(tmp[1]);
                    tmp = sm2VerifyBasic(pubKey, "0", null, buffer, sign);
                }
            }
        }
        // If software verification later succeeds, this HSM code is replaced by "0000".
        result[0] = tmp[0];

        //服务器签名验签失败降级以软件再验签一次
        if (!AbstractHsmCmd.isReturnCodeNormal(tmp[0]) && !HsmConnectionPool.getInstance().isServerAvailable()) {
            boolean success = sm2VerifyBasicBySoft(pubKey, flag, id, msg, sign);
            if (success) {
                result[0] = "0000";
            }
        }
        return result;
    }

    /**
     * Sends `pubKey`, `serialNumber` and `sign` in one `SM2_PCG` command and returns {code,
     * `getP7B()` result}, the second filled only on a normal reply.
     */
    public String[] generate903PACK(String pubKey, byte[] serialNumber, byte[] sign) {
        String[] result = new String[2];
        SM2_PCG cmd = null;
        result[0] = "9999";
        cmd = new SM2_PCG();
        cmd.init(null, pubKey, serialNumber, sign);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            result[1] = cmd.getP7B();
        }
        return result;
    }

    /**
     * Sends `serialNumber` and `P7B` in one `SM2_PKX` command and returns {code, `getSM2PubKey()`
     * result}.
     */
    public String[] extractPubKeyFrom903PACK(byte[] serialNumber, byte[] P7B) {
        String[] result = new String[2];
        SM2_PKX cmd = null;
        result[0] = "9999";
        cmd = new SM2_PKX();
        cmd.init(null, serialNumber, P7B);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            result[1] = cmd.getSM2PubKey();
        }
        return result;
    }

    /**
     * Sends `priKey`, `serialNumber` and `sign` in one `SM2_DG2` command and returns {code,
     * `getP7B()` result}.
     */
    public String[] sm2DetachSign(String priKey, byte[] serialNumber, byte[] sign) {
        String[] result = new String[2];
        SM2_DG2 cmd = null;
        result[0] = "9999";
        cmd = new SM2_DG2();
        cmd.init(null, priKey, serialNumber, sign);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            result[1] = cmd.getP7B();
        }
        return result;
    }

    /**
     * Sends `serialNumber` and `P7B` in one `SM2_DV2` command and returns {code, `getSM2PubKey()`
     * result}.
     */
    public String[] sm2DetachVerify(byte[] serialNumber, byte[] P7B) {
        String[] result = new String[2];
        SM2_DV2 cmd = null;
        result[0] = "9999";
        cmd = new SM2_DV2();
        cmd.init(null, serialNumber, P7B);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            result[1] = cmd.getSM2PubKey();
        }
        return result;
    }

    /**
     * One `SM3_OWH` round trip. It returns {code, hash hex, vector hex}, where the vector is the
     * hex-encoded chaining state that callers decode and pass in as `vector` for the next segment.
     */
    private String[] sm3HashBasic(String flag, String pubKey, byte[] id, byte[] vector, byte[] msg) {
        String[] result = {"9999", null, null};
        SM3_OWH cmd = null;
        cmd = new SM3_OWH();
        cmd.init(null, flag, pubKey, id, vector, msg);
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            result[1] = cmd.getHASH();
            result[2] = cmd.getVector();
        }
        return result;
    }

    /**
     * Returns {code, signature hex}. Flag "2" requires a non-empty ID, flags "0" and "1" send no
     * ID, and any other flag gives "9997" without contacting the HSM.
     */
    private String[] sm2SignBasic(String pubKey, String flag, byte[] id, byte[] msg) {
        String[] sign = new String[2];
        sign[0] = "9999";
        SM2_DSG cmd = new SM2_DSG();
        if ("2".equalsIgnoreCase(flag)) {//ID+msg
            if (id == null || id.length == 0) {
                sign[0] = "9997";
                logger.error("sm2SignBasic: ID can't be null! ");
                return sign;
            }
            cmd.init(null, pubKey, flag, id, msg);
        } else if ("0".equalsIgnoreCase(flag) || "1".equalsIgnoreCase(flag)) {//msg
            cmd.init(null, pubKey, flag, null, msg);
        } else {
            sign[0] = "9997";
            logger.error("sm2SignBasic: HASH type error! 上送的是散列标识HASHflag [{}] ", flag);
            return sign;
        }
        // The same command is resent while the signature fails `validateICBCAsn1`. `count++ < 5`
        // passes for counts 0 through 4, so there are at most 6 sends. If all of them fail the
        // check, both entries end up null.
        int count = 0;
        boolean valueFlag = true;
        do {
            byte[] tmp = null;
            CryptoRequest(cmd);
            sign[0] = cmd.getErrorCode();
            if (cmd.isReturnCodeNormal()) {
                sign[1] = cmd.getSignature();
                tmp = Hex.decode(sign[1]);
            }

            // A non-normal reply leaves `tmp` null and `valueFlag` unchanged. On the first try
            // that ends the loop with the error code; after a rejected signature it counts as
            // another attempt.
            if (tmp != null) {
                if (!SM2Compat.validateICBCAsn1(tmp)) {
                    logger.debug("sm2SignBasic: generate SM2 signature [{}] not compact with ASN1, regenerate [{}]", sign[1], count);
                    valueFlag = false;
                    sign[0] = null;
                    sign[1] = null;
                } else {
                    valueFlag = true;
                }
            }
        } while ((!valueFlag) && (count++ < 5));
        return sign;
    }

    /**
     * Returns a one-element {code} array from one `SM2_DSV` round trip, with the same flag and ID
     * rules as `sm2SignBasic`.
     */
    private String[] sm2VerifyBasic(String pubKey, String flag, byte[] id, byte[] msg, byte[] sign) {
        // The signature is first reformatted by `SM2Compat`; if that returns null, the original
        // bytes are sent unchanged.
        byte[] bcSign = SM2Compat.reformatBcAsn1(sign);
        if (bcSign == null) {
            bcSign = sign;
        }
        // The hex form is built only when debug logging is on and the reformatted bytes differ
        // from the input.
        if (logger.isDebugEnabled() && !Arrays.equals(sign, bcSign)) {
            String pList = null;
            if (bcSign != null) {
                pList = Hex.toHexString(bcSign);
            }
            logger.debug("sm2VerifyBasic: reformat SM2 signature to [{}] ", pList);
        }

        String[] result = new String[1];
        result[0] = "9999";
        SM2_DSV cmd = new SM2_DSV();
        if ("2".equalsIgnoreCase(flag)) {//ID+msg
            if (id == null || id.length == 0) {
                result[0] = "9997";
                logger.error("sm2VerifyBasic: ID can't be null! ");
                return result;
            }
            cmd.init(null, pubKey, flag, id, msg, bcSign);
        } else if ("0".equalsIgnoreCase(flag) || "1".equalsIgnoreCase(flag)) {//msg
            cmd.init(null, pubKey, flag, null, msg, bcSign);
        } else {
            result[0] = "9997";
            logger.error("sm2VerifyBasic: HASH type error! 上送的是散列标识HASHflag [{}] ", flag);
            return result;
        }
        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        return result;
    }

    /**
     * Returns {code, output length in bytes as decimal, output hex}; for example, 100 output bytes
     * give "100" and 200 hex characters. Invalid arguments throw `ParmErrorException` before any
     * work is done.
     */
    public String[] encipherSM2(String DEK, String chainmode, byte[] plainData) throws ParmErrorException {
        String[] result = {"9999", null, null};

        // The DEK must be exactly 152 hex digits; the software path reads characters 16 to 144 of
        // it as the two 64-digit key coordinates.
        if (!DEK.matches("\\p{XDigit}{152}")) {
            throw new ParmErrorException("Modulus: encipherSM2(SM2_ENC) Code: " + "9998" + "  Reason: dek error " + DEK);
        }
        if (!"1".equalsIgnoreCase(chainmode) && !"2".equalsIgnoreCase(chainmode)) {
            throw new ParmErrorException("Module: encipherSM2(SM2_ENC) Code: " + "9998" + "  Reason: chainMode error " + chainmode);
        }
        if (plainData == null || plainData.length == 0) {
            throw new ParmErrorException("Module: encipherSM2(SM2_ENC) Code: " + "9998" + "  Reason: encryption data is NULL");
        }

        // Software encryption is tried only when the server is unavailable. A null or empty
        // software result falls through to the HSM.
        if (!HsmConnectionPool.getInstance().isServerAvailable()) {
            byte[] str = sm2EncryptionBasicBySoft(DEK, chainmode, plainData);
            if (str != null && str.length > 0) {
                result[0] = "0000";
                result[1] = Integer.toString(str.length);
                result[2] = Hex.toHexString(str);
                return result;
            }
        }

        SM2_ENC cmd = null;
        cmd = new SM2_ENC();
        cmd.init(null, DEK, chainmode, plainData);

        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            byte[] tmp = cmd.getOutData();
            result[1] = Integer.toString(tmp.length);
            result[2] = Hex.toHexString(tmp);
        }

        return result;
    }

    /**
     * Returns {code, length, hex} like `encipherSM2`. Here the DEK must be exactly 216 hex digits,
     * and there is no software path: decryption always goes to the HSM.
     */
    public String[] decipherSM2(String DEK, String chainmode, byte[] cipherData) throws ParmErrorException {
        String[] result = {"9999", null, null};

        if (!DEK.matches("\\p{XDigit}{216}")) {
            throw new ParmErrorException("Modulus: encipherSM2(SM2_DEC) Code: " + "9998" + "  Reason: dek error " + DEK);
        }
        if (!"1".equalsIgnoreCase(chainmode) && !"2".equalsIgnoreCase(chainmode)) {
            throw new ParmErrorException("Module: encipherSM2(SM2_DEC) Code: " + "9998" + "  Reason: chainMode error " + chainmode);
        }
        if (cipherData == null || cipherData.length == 0) {
            throw new ParmErrorException("Module: encipherSM2(SM2_DEC) Code: " + "9998" + "  Reason: encryption data is NULL");
        }
        SM2_DEC cmd = null;
        cmd = new SM2_DEC();
        cmd.init(null, DEK, chainmode, cipherData);

        CryptoRequest(cmd);
        result[0] = cmd.getErrorCode();
        if (cmd.isReturnCodeNormal()) {
            byte[] tmp = cmd.getOutData();
            result[1] = Integer.toString(tmp.length);
            result[2] = Hex.toHexString(tmp);
        }

        return result;
    }

    /**
     * Returns {"0000", hash hex}, or {"8999", null} when hashing throws or when `getXY` gives
     * null. Flag "0" hashes `msg` alone; any other flag hashes it with `id` and the public key's
     * XY.
     */
    private String[] sm3HashBasicBySoft(String flag, String pubKey, byte[] id, byte[] msg) {
        byte[] tmp = null;
        Hash digest = Hash.getInstance("SM3");
        if ("0".equalsIgnoreCase(flag)) {
            try {
                tmp = digest.GenerateHash(msg);
            } catch (Exception e1) {
                logger.error("Hash.getInstance(\"SM3\") to GenerateHash(data) fail!", e1);
            }
        } else {
            String xy = Hash.getXY(pubKey);
            if (xy != null) {
                try {
                    tmp = digest.GenerateHash(msg, id, xy);
                } catch (Exception e2) {
                    logger.error("Hash.getInstance(\"SM3\") to GenerateHash(data, ID, xy) fail!", e2);
                }
            }
        }

        String[] hash = new String[2];
        if (tmp != null) {
            hash[0] = "0000";
            hash[1] = Hex.toHexString(tmp);
        } else {
            hash[0] = "8999";
            hash[1] = null;
        }

        return hash;
    }

    /**
     * Rebuilds the public key from characters 16–80 and 80–144 of `pubKey`, so `pubKey` must hold
     * at least 144 hex characters. Parsing happens outside the try blocks, so a short or non-hex
     * key throws to the caller. Any exception raised inside `verify` gives false.
     */
    private boolean sm2VerifyBasicBySoft(String pubKey, String flag, byte[] id, byte[] msg, byte[] sign) {
        CipherParameters key = Signature.getPublicKey(
                new BigInteger(pubKey.substring(16, 80), 16),
                new BigInteger(pubKey.substring(80, 144), 16), id);

        boolean validateSign = false;
        // Flag "0" verifies with "NoneWithSM2", and the ID enters only through the key parameters.
        if ("0".equalsIgnoreCase(flag)) {
            try {
                validateSign = Signature.verify("NoneWithSM2", key, msg, sign);
            } catch (Exception e3) {
                validateSign = false;
            }
        } else {
            // Any other flag uses "SM3withSM2" and needs a non-null `id`. A null `id` gives false,
            // while an empty array is still passed on to `verify`.
            if (id != null) {
                try {
                    validateSign = Signature.verify("SM3withSM2", key, msg, sign);
                } catch (Exception e4) {
                    validateSign = false;
                }
            }
        }

        return validateSign;
    }

    /**
     * Builds the key the same way as `sm2VerifyBasicBySoft` but with no ID, and passes `flag`
     * through as the chain mode.
     */
    private static byte[] sm2EncryptionBasicBySoft(String pubKey, String flag, byte[] msg) {
        CipherParameters key = Signature.getPublicKey(
                new BigInteger(pubKey.substring(16, 80), 16),
                new BigInteger(pubKey.substring(80, 144), 16), null);

        byte[] str = null;
        // Any encryption exception is swallowed and null is returned, which makes `encipherSM2`
        // fall through to the HSM.
        try {
            str = AsymmetricCipher.sm2Encryption(key, flag, msg);
        } catch (Exception e3) {
        }

        return str;
    }
}
