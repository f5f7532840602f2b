/*
 * Sends AES encryption and decryption requests for byte arrays and whole files, through AES_ENC
 * and AES_DEC command objects passed to the inherited CryptoRequest. Input is cut into 4096-byte
 * chunks. Every chunk but the last goes with pad mode "0" and block mode "1"; the last goes with
 * block mode "2". The OV each request returns becomes the IV of the next, so chaining carries
 * across chunks. Array methods return String[] with the code at [0], a length at [1] and hex
 * output at [2], while the file methods return a boolean. The private basic helpers check every
 * argument and throw ParmErrorException before any command is built.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.AES_DEC;
import com.icbc.hsm.crypto.commands.AES_ENC;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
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
 * Takes logger and CryptoRequest from HsmPoolPolicy and declares no fields, so each method works
 * only on its arguments and locals.
 */
public class HsmAESAPIs
        extends HsmPoolPolicy {

    /**
     * Chain mode "0", pad mode "2" and the default IV; the variants below differ only in these
     * codes, "1" picking the other chain mode and pad "0" turning padding off.
     */
    public String[] encipherECB (String dek, byte[] srcData) {
        return encipherAES(dek, srcData, "0", "2", null);
    }

    public String[] decipherECB (String dek, byte[] srcData) {
        return decipherAES(dek, srcData, "0", "2", null);
    }

    /**
     * With pad mode "0" the input length must be a multiple of 16, or encipherAES returns "9999"
     * without sending a request.
     */
    public String[] encipherECBNoPadding (String dek, byte[] srcData) {
        return encipherAES(dek, srcData, "0", "0", null);
    }

    public String[] decipherECBNoPadding (String dek, byte[] srcData) {
        return decipherAES(dek, srcData, "0", "0", null);
    }

    public String[] encipherCBCNoPadding (String dek, byte[] srcData) {
        return encipherAES(dek, srcData, "1", "0", null);
    }

    public String[] decipherCBCNoPadding (String dek, byte[] srcData) {
        return decipherAES(dek, srcData, "1", "0", null);
    }

    public String[] encipherCBC (String dek, byte[] srcData) {
        return encipherAES(dek, srcData, "1", "2", null);
    }

    public String[] decipherCBC (String dek, byte[] srcData) {
        return decipherAES(dek, srcData, "1", "2", null);
    }

    /**
     * Returns {code, length, hex ciphertext}; the output buffer is sized from padmode before any
     * request, and only pad modes "0" and "2" are accepted here, though the helper would also take
     * "1".
     */
    public String[] encipherAES(String dek, byte[] srcData, String mode, String padmode, String iv) {
        String[] result = new String[3];
        // Stays "9999" when a parameter check fails before any request answers; otherwise it is
        // overwritten with the latest request's code.
        result[0] = "9999";
        AES_ENC test = null;
        if (padmode == null || padmode.length() == 0)
            padmode = "2";
        if (iv == null || iv.length() == 0)
            iv = HsmCmdConstant.DEFAULTAESIV;
        int ivloop = 0, permul = 4096, fillnum;
        byte[] singnData = new byte[permul];
        byte[] finalData = null;
        int outLen = 0;

        if (padmode.equalsIgnoreCase("0")) {
            if (srcData.length % 16 != 0) {
                logger.error("encipherAES parm error : padmode not match with data length, data length should be multiple size of 16");
                return result;
            } else {
                finalData = new byte[srcData.length];
            }
        } else if (padmode.equalsIgnoreCase("2")) {
            // Padding always adds at least one block: 20 bytes give (1 + 1) * 16 = 32, and 32
            // bytes give (2 + 1) * 16 = 48.
            fillnum = ((srcData.length / 16) + 1) * 16;
            finalData = new byte[fillnum];
        } else {
            logger.error("encipherAES parm error : padmode not support! 上送的是补位模式padMode [{}] ", padmode);
            return result;
        }

        // all full blocks except the last are sent without padding, chaining the IV
        for (ivloop = permul; ivloop < srcData.length; ivloop += permul) {
            // The loop body only runs while another chunk follows: for 10000 bytes it handles
            // offsets 0 and 4096 and exits with ivloop at 12288.
            System.arraycopy(srcData, ivloop - permul, singnData, 0, permul);
            try {
                test = encipherAESbasic(dek, singnData, mode, "0", "1", iv);
            } catch (ParmErrorException e) {
                String str = e.getMessage();
    			logger.error(str);
    			if (test != null)
    				result[0] = test.getErrorCode();
		        return result;
            }
            // Any code that isReturnCodeNormal rejects ends the whole call with that code and no
            // output.
            result[0] = test.getErrorCode();
            if (test.isReturnCodeNormal()) {
            } else {
            	String str = test.toString();
    			logger.info(str);
    			result[0] = test.getErrorCode();
    			return result;
            }
            byte[] outData = test.getReturnedData();
            // permul * (ivloop / permul - 1) equals ivloop - 4096, the offset the chunk was read
            // from, so the output lands at the input's position.
            System.arraycopy(outData, 0, finalData, permul * (ivloop / permul - 1), outData.length);
            // The OV of this request becomes the IV of the next, so the chunks are processed as
            // one continuous stream.
            iv = test.getOV();
        }
        // Always true once the loop ends, so a final request is always made on the srcData.length
        // - ivloop + 4096 bytes left: 10000 - 12288 + 4096 = 1808 bytes from offset 8192, while
        // exactly 8192 bytes leave a full 4096-byte last chunk. Empty input gives an empty chunk,
        // which the helper rejects, returning "9999".
        if (ivloop >= srcData.length) {
            singnData = new byte[srcData.length - ivloop + permul];
            System.arraycopy(srcData, ivloop - permul, singnData, 0, srcData.length - ivloop + permul);
            try {
                // Only this request carries the caller's pad mode and block mode "2", so padding
                // is applied once, at the end of the whole input.
                test = encipherAESbasic(dek, singnData, mode, padmode, "2", iv);
            } catch (ParmErrorException e) {
                String str = e.getMessage();
    			logger.error(str);
    			if (test != null)
    				result[0] = test.getErrorCode();
		        return result;
            }
            result[0] = test.getErrorCode();
            if (test.isReturnCodeNormal()) {
            } else {
            	String str = test.toString();
    			logger.info(str);
    			result[0] = test.getErrorCode();
    			return result;
            }
            byte[] outData = test.getReturnedData();
            // Same offset rule as above; the room past the input length was reserved when
            // finalData was sized.
            System.arraycopy(outData, 0, finalData, permul * (ivloop / permul - 1), outData.length);
        }
        // The reported length is finalData's size, fixed before any request, not a sum of the
        // lengths returned.
        result[1] = Integer.toString(finalData.length);
        result[2] = Hex.toHexString(finalData);
        return result;
    }

    /**
     * Decrypts in the same 4096-byte chunks as encipherAES, but sums the lengths each request
     * returns, so bytes removed from the last chunk shorten the result.
     */
    public String[] decipherAES(String dek, byte[] srcData, String mode, String padmode, String iv) {
        String[] result = new String[3];
        result[0] = "9999";
        // A null srcData throws here. A length that is not a multiple of 16 gives "9991". Zero
        // passes and is rejected by the helper, giving "9999".
        if (srcData.length % 16 != 0) {
            logger.error("decipherAES: data length error! data length must be mulitple size of 16! 上送的是需要解密的数据srcData的长度 [{}] ", srcData.length);
            result[0] = "9991";
            return result;
        }
        if (padmode == null || padmode.length() == 0)
            padmode = "2";
        if (iv == null || iv.length() == 0)
            iv = HsmCmdConstant.DEFAULTAESIV;
        AES_DEC test = null;
        byte[] singnData;
        char[] tempOut = null;
        // Sized to the ciphertext, the upper bound for the output; only the first outLen bytes are
        // reported.
        byte[] finalData = new byte[srcData.length];
        int permul = 4096, ivloop;
        int outLen = 0;


        singnData = new byte[permul];
        for (ivloop = permul; ivloop < srcData.length; ivloop += permul) {
            System.arraycopy(srcData, ivloop - permul, singnData, 0, permul);
            try {
                test = decipherAESbasic(dek, singnData, mode, "0", "1", iv);
            } catch (ParmErrorException e) {
                String str = e.getMessage();
                logger.error(str);
                if (test != null)
                    result[0] = test.getErrorCode();
                return result;
            }
            result[0] = test.getErrorCode();
            if (test.isReturnCodeNormal()) {
            } else {
                String str = test.toString();
                logger.info(str);
                result[0] = test.getErrorCode();
                return result;
            }
            byte[] outData = test.getrOutData();
            // Counts the bytes this request actually returned rather than the chunk size.
            outLen += outData.length;
            System.arraycopy(outData, 0, finalData, permul * (ivloop / permul - 1), outData.length);
            // Chains the OV into the next chunk's IV, as in encipherAES.
            iv = test.getOV();
        }
        // Always reached after the loop; the last chunk gets the caller's pad mode and block mode
        // "2".
        if (ivloop >= srcData.length) {
            singnData = new byte[srcData.length - ivloop + permul];
            System.arraycopy(srcData, ivloop - permul, singnData, 0, srcData.length - ivloop + permul);
            try {
                test = decipherAESbasic(dek, singnData, mode, padmode, "2", iv);
            } catch (ParmErrorException e) {
                String str = e.getMessage();
                logger.error(str);
                if (test != null)
                    result[0] = test.getErrorCode();
                return result;
            }
            result[0] = test.getErrorCode();
            if (test.isReturnCodeNormal()) {
            } else {
                String str = test.toString();
                logger.info(str);
                result[0] = test.getErrorCode();
                return result;
            }
            byte[] outData = test.getrOutData();
            outLen += outData.length;
            System.arraycopy(outData, 0, finalData, permul * (ivloop / permul - 1), outData.length);
        }
        result[1] = Integer.toString(outLen);
        // If the first chunk returns 4096 bytes and the last returns 4, outLen is 4100 and the
        // rest of finalData stays out of the hex.
        result[2] = Hex.toHexString(finalData, 0, outLen);
        return result;
    }

    /**
     * Encrypts a file with the default IV and always pads the last chunk with pad mode "2"; mode
     * is the chain mode passed straight to the helper, and true means every chunk was written.
     */
    public boolean encipherFile(String dek, String sourcePath, String destinationPath, String mode) {
        int blockCounter = 1;
        boolean sourceFileStatus = Util4file.checkFileReadAccess(sourcePath);
        if (!sourceFileStatus) {
            logger.error("encipherFile souce file error! 上送的是源文件sourcePath [{}] ", sourcePath);
            return sourceFileStatus;
        }
        // A destination that does not exist yet passes, but desFileStatus then stays false, and
        // that is what an empty source returns at the -1 check.
        boolean desFileStatus = Util4file.checkFileExists(destinationPath);
        if (desFileStatus) {
            desFileStatus = Util4file.checkFileWriteAccess(destinationPath);
            if (!desFileStatus) {
                logger.error("encipherFile destination file error! 上送的是目标文件destinationPath [{}] ", destinationPath);
                return desFileStatus;
            }
        }

        File sourceFile = new File(sourcePath);
        File destinationFile = new File(destinationPath);
        long fileLength = sourceFile.length();
        int buffLength = 4096;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            // Both streams get 4096 * 32 = 131072-byte buffers, while each request still carries
            // at most 4096 bytes.
            bis = new BufferedInputStream(new FileInputStream(sourceFile), buffLength * 32);
            bos = new BufferedOutputStream(new FileOutputStream(destinationFile), buffLength * 32);
        } catch (Exception ex) {
            logger.error("open file exception!", ex);
            // Only bis can be open here, since a failure in the second constructor leaves bos
            // null.
            Util4file.close(bis);
            return false;
        }
        byte[] singnData = new byte[buffLength];
        String iv = HsmCmdConstant.DEFAULTAESIV;
        AES_ENC test = null;
        int length = 0;
        try {
            while (true) {
                /* 读取源文件,每次读取源文件大小为singnData[] */
                byte[] finalData = null;
                // A read may return fewer than 4096 bytes, and such a short read is sent as a
                // padded last chunk.
                length = bis.read(singnData, 0, singnData.length);
                if (length == -1) {
                    bis.close();
                    bos.close();
                    return desFileStatus;
                }
                // A full chunk with bytes still available is a middle chunk, sent unpadded with
                // block mode "1"; everything else is treated as the last chunk.
                if (length == singnData.length && bis.available() > 0) {
                    try {
                        test = encipherAESbasic(dek, singnData, mode, "0", "1", iv);
                    } catch (ParmErrorException e) {
                        String str = e.getMessage();
                        logger.error(str);
                        bis.close();
                        bos.close();
                        return false;
                    }
                    if (test.isReturnCodeNormal()) {
                        finalData = test.getReturnedData();
                        bos.write(finalData);
                        // The OV carries chaining into the next chunk.
                        iv = test.getOV();
                    }
                } else {
                    // Copies only the bytes read, so the last request carries no leftover bytes
                    // from the previous read.
                    byte[] lastData = new byte[length];
                    System.arraycopy(singnData, 0, lastData, 0, length);
                    try {
                        test = encipherAESbasic(dek, lastData, mode, "2", "2", iv);
                    } catch (ParmErrorException e) {
                        String str = e.getMessage();
                        logger.error(str);
                        bis.close();
                        bos.close();
                        return false;
                    }
                    if (test.isReturnCodeNormal()) {
                        finalData = test.getReturnedData();
                        bos.write(finalData);
                        iv = test.getOV();
                    }
                }
                // Checked after both branches: a failed request wrote nothing and ends the call
                // here with false.
                if (!test.isReturnCodeNormal()) {
                    logger.error("[{}] process [{}] block fail, return code: [{}] \n hsm trace [{}] ", Util.getDateTime(), length, test.getReturnCode(), test.toString());
                    bis.close();
                    bos.close();
                    return false;
                }
                // Progress is logged every 500 chunks, 500 * 4096 = 2048000 bytes; the byte figure
                // assumes all chunks were full.
                if (blockCounter % 500 == 0) {
                    logger.info("[{}] process data(byte): [{}] of total: [{}] ", Util.getDateTime(), blockCounter * buffLength, fileLength);
                }
                blockCounter++;
                // For a non-empty file the loop ends here after the last chunk, not at the -1
                // check.
                if (bis.available() <= 0) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every exit from the try, including the early returns that already closed the
            // streams.
            try {
                bis.close();
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Mirrors encipherFile with AES_DEC. The last chunk goes with pad mode "2" and must be a
     * multiple of 16 bytes, or the helper throws and false is returned.
     */
    public boolean decipherFile(String dek, String sourcePath, String destinationPath, String mode) {
        int blockCounter = 1;
        boolean sourceFileStatus = Util4file.checkFileReadAccess(sourcePath);
        if (!sourceFileStatus) {
            logger.error("encipherFile souce file error! 上送的是sourcePath源文件 [{}] ", sourcePath);
            return sourceFileStatus;
        }
        boolean desFileStatus = Util4file.checkFileExists(destinationPath);
        if (desFileStatus) {
            desFileStatus = Util4file.checkFileWriteAccess(destinationPath);
            if (!desFileStatus) {
                logger.error("encipherFile destination file error! 上送的是目标文件destinationPath [{}] ", destinationPath);
                return desFileStatus;
            }
        }
        File sourceFile = new File(sourcePath);
        File destinationFile = new File(destinationPath);
        long fileLength = sourceFile.length();
        int buffLength = 4096;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(sourceFile), buffLength * 32);
            bos = new BufferedOutputStream(new FileOutputStream(destinationFile), buffLength * 32);
        } catch (Exception ex) {
            logger.error("open file exception!", ex);
            Util4file.close(bis);
            return false;
        }
        byte[] singnData = new byte[buffLength];
        String iv = HsmCmdConstant.DEFAULTAESIV;
        AES_DEC test = null;
        int length = 0;
        try {
            while (true) {
                /* 读取源文件,每次读取源文件大小为singnData[] */
                byte[] finalData = null;
                length = bis.read(singnData, 0, singnData.length);
                if (length == -1) {
                    bis.close();
                    bos.close();
                    return desFileStatus;
                }
                // Full 4096-byte chunks are multiples of 16 and pass the helper's length check;
                // only the last chunk can fail it.
                if (length == singnData.length && bis.available() > 0) {
                    try {
                        test = decipherAESbasic(dek, singnData, mode, "0", "1", iv);
                    } catch (ParmErrorException e) {
                        String str = e.getMessage();
                        logger.error(str);
                        bis.close();
                        bos.close();
                        return false;
                    }
                    if (test.isReturnCodeNormal()) {
                        // getrOutData gives the decrypted bytes, written as returned.
                        finalData = test.getrOutData();
                        bos.write(finalData);
                        iv = test.getOV();
                    }
                } else {
                    byte[] lastData = new byte[length];
                    System.arraycopy(singnData, 0, lastData, 0, length);
                    try {
                        test = decipherAESbasic(dek, lastData, mode, "2", "2", iv);
                    } catch (ParmErrorException e) {
                        String str = e.getMessage();
                        logger.error(str);
                        bis.close();
                        bos.close();
                        return false;
                    }
                    if (test.isReturnCodeNormal()) {
                        finalData = test.getrOutData();
                        bos.write(finalData);
                        iv = test.getOV();
                    }
                }
                // A failed request writes nothing for its chunk, and the call ends with false.
                if (!test.isReturnCodeNormal()) {
                    logger.error("[{}] process [{}] block fail, return code: [{}] \n hsm trace [{}] ", Util.getDateTime(), length, test.getReturnCode(), test.toString());
                    bis.close();
                    bos.close();
                    return false;
                }
                if (blockCounter % 500 == 0) {
                    logger.info("[{}] process data(byte): [{}] of total: [{}] ", Util.getDateTime(), blockCounter * buffLength, fileLength);
                }
                blockCounter++;
                // As in encipherFile, the loop normally ends here, after the chunk that drained
                // available().
                if (bis.available() <= 0)
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                bis.close();
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
    
    /**
     * Checks every argument, builds one AES_ENC and sends it with CryptoRequest. The command it
     * returns carries the code, output and OV the callers read. Blank pad mode, block mode and IV
     * fall back to "2", "0" and the default IV.
     */
    private AES_ENC encipherAESbasic(String dek, byte[] srcData, String mode, String padmode, String blkMode, String iv)
            throws ParmErrorException {
        if (padmode == null || padmode.length() == 0)
            padmode = "2";
        if (blkMode == null ||blkMode.length() == 0)
            blkMode = "0";
        if (iv == null || iv.length() == 0)
            iv = HsmCmdConstant.DEFAULTAESIV;
        // dek must be exactly 88 hex digits; a null dek throws NullPointerException here, not
        // ParmErrorException.
        if(!dek.matches("\\p{XDigit}{88}")){
            throw new ParmErrorException("Modulus: encipherAES(AES_ENC) Code: 9998  Reason: dek error " + dek);
        }
        // Chain mode accepts only "0" or "1", compared ignoring case.
        if(!"0".equalsIgnoreCase(mode)&&
                !"1".equalsIgnoreCase(mode)){
            throw new ParmErrorException("Module: encipherAES(AES_ENC) Code: 9998  Reason: chainMode error " + mode);
        }
        if(!"0".equalsIgnoreCase(padmode)&&
                !"1".equalsIgnoreCase(padmode)&&
                !"2".equalsIgnoreCase(padmode)){
            throw new ParmErrorException("Module: encipherAES(AES_ENC) Code: 9998  Reason: padMode error " + padmode);
        }
        if(!"0".equalsIgnoreCase(blkMode)&&
                !"1".equalsIgnoreCase(blkMode)&&
                !"2".equalsIgnoreCase(blkMode)){
            throw new ParmErrorException("Module: encipherAES(AES_ENC) Code: 9998  Reason: blkMode error " + blkMode);
        }
        // 32 hex digits are 16 bytes, one AES block.
        if(!iv.matches("\\p{XDigit}{32}"))
        {
            throw new ParmErrorException("Module: encipherAES(AES_ENC) Code: 9998  Reason: IV error " + iv);
        }
        // The chunking callers reach this with empty input, which turns into their "9999" result.
        if (srcData == null || srcData.length == 0){
            throw new ParmErrorException("Module: encipherAES(AES_ENC) Code: 9998  Reason: encryption data is NULL");
        }
        AES_ENC test = null;
        test = new AES_ENC();
        // The first init argument is null in every call in this class.
        test.init(null,dek, mode, padmode,blkMode, iv,srcData);
        CryptoRequest(test);
        return test;
    }


    /**
     * Same checks as encipherAESbasic, plus a length that is a multiple of 16, so a bad last file
     * chunk fails before any request.
     */
    private AES_DEC decipherAESbasic(String dek, byte[] srcData, String mode, String padmode, String blkMode, String iv)
            throws ParmErrorException {
        if (padmode == null || padmode.length() == 0)
            padmode = "2";
        if (blkMode == null ||blkMode.length() == 0)
            blkMode = "0";
        if (iv == null || iv.length() == 0)
            iv = HsmCmdConstant.DEFAULTAESIV;
        String[] result = new String[4];
        result[0] = "9999";
        if(!dek.matches("\\p{XDigit}{88}")){
            throw new ParmErrorException("Modulus: encipherAES(AES_DEC) Code: 9998  Reason: dek error " + dek);
        }
        if(!"0".equalsIgnoreCase(mode)&&
                !"1".equalsIgnoreCase(mode)){
            throw new ParmErrorException("Module: decipherAES(AES_DEC) Code: 9998  Reason: chainMode error " + mode);
        }
        if(!"0".equalsIgnoreCase(padmode)&&
                !"1".equalsIgnoreCase(padmode)&&
                !"2".equalsIgnoreCase(padmode)){
            throw new ParmErrorException("Module: decipherAES(AES_DEC) Code: 9998  Reason: padMode error " + padmode);
        }
        if(!"0".equalsIgnoreCase(blkMode)&&
                !"1".equalsIgnoreCase(blkMode)&&
                !"2".equalsIgnoreCase(blkMode)){
            throw new ParmErrorException("Module: decipherAES(AES_DEC) Code: 9998  Reason: blkMode error " + blkMode);
        }
        if(!iv.matches("\\p{XDigit}{32}"))
        {
            throw new ParmErrorException("Module: decipherAES(AES_DEC) Code: 9998  Reason: IV error " + iv);
        }
        if (srcData == null || srcData.length == 0){
            throw new ParmErrorException("Module: decipherAES(AES_DEC) Code: 9998  Reason: encryption data is NULL");
        }
        // A ciphertext of 4100 bytes leaves 4 over and is rejected here.
        if (srcData.length % 16 != 0)
        {
            throw new ParmErrorException("Module: decipherAES(AES_DEC) Code: 9998  Reason: encryption data lenth is error");
        }

        AES_DEC test = null;
        test = new AES_DEC();
        // Init takes the same argument order as AES_ENC, with the ciphertext last.
        test.init(null,dek, mode, padmode,blkMode, iv,srcData);
        CryptoRequest(test);
        return test;
    }

    /**
     * Handles a file through dataEncryption, with op "0" to encrypt and "1" to decrypt. The hex it
     * returns is decoded back to bytes before writing. Returns true only if every chunk comes back
     * with "0000" and output.
     */
    @Deprecated
    public boolean fileEncryption(String dek, File sourceFile, File destinationFile, String op, String mode) {
        boolean result = false;
        int buffLength = 4096;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            // Streams use 4096 * 128 = 524288-byte buffers.
            bis = new BufferedInputStream(new FileInputStream(sourceFile), buffLength * 128);
            bos = new BufferedOutputStream(new FileOutputStream(destinationFile), buffLength * 128);
            byte[] singnData = new byte[buffLength];
            String iv = HsmCmdConstant.DEFAULTAESIV;
            int length = 0;
            int process = 1;
            while (true) {
                /* 读取源文件,每次读取源文件大小为singnData[] */
                byte[] finalData = null;
                String[] test = new String[4];
                // Math.max turns the end-of-stream -1 into 0, so an empty file goes on as a
                // zero-length last chunk.
                length = Math.max(0, bis.read(singnData, 0, singnData.length));
                // Middle chunks send the whole 4096-byte buffer with pad mode "0" and block mode
                // "1", whatever length the read returned.
                if (bis.available() > 0) {
                    test = dataEncryption(dek, singnData, op, mode, iv, "0", "1");
                } else {
                    byte[] lastData = new byte[length];
                    System.arraycopy(singnData, 0, lastData, 0, length);
                    if (logger.isDebugEnabled()) logger.debug("第 [{}] 次处理输入 [{}] ", length, Hex.toHexString(lastData));
                    test = dataEncryption(dek, lastData, op, mode, iv, "2", "2");
                }
                // Any code but "0000", or a null output, ends the call with false.
                if (!"0000".equalsIgnoreCase(test[0])) {
                    bis.close();
                    bos.close();
                    return result;
                } else {
                    if (test[2] == null) {
                        bis.close();
                        bos.close();
                        return result;
                    }
                }
                if (logger.isDebugEnabled()) logger.debug("第 [{}] 次处理得到的数据 [{}] ", length, test[2]);
                bos.write(Hex.decode(test[2]));
                // test[3] is set only on a normal return, so the IV advances only after a
                // successful chunk.
                if (test[3] != null)
                    iv = test[3];
                if (process % 500 == 0) {
                    // The byte count assumes 4096 bytes for every finished chunk.
                    logger.info("[{}] 完成 [{}] 次处理，处理数据量(字节)：[{}] ", Util.getDateTime(), process, process * 4096);
                }
                process++;
                if (bis.available() <= 0) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            try {
                if (bis != null)
                    bis.close();
                if (bos != null)
                    bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        result = true;
        return result;
    }

    @Deprecated
    public String[] dataEncryption(String dek, byte[] srcData, String op, String mode, String iv, String padmode, String blkMode) {
        if (padmode == null || padmode.length() == 0)
            padmode = "2";
        if (blkMode == null ||blkMode.length() == 0)
            blkMode = "0";
        if (iv == null || iv.length() == 0)
            iv = HsmCmdConstant.DEFAULTAESIV;
        String[] result = new String[4];
        result[0] = "9999";
        // mode must match one of the two HsmCmdConstant chain-mode constants, ignoring case;
        // otherwise "9999" is returned and nothing is sent.
        if (!mode.equalsIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_ECB) && !mode.equalsIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC)) {
            return result;
        }
        AES_ENC test = null;
        AES_DEC test1 = null;
        if ("0".equalsIgnoreCase(op)) {
            test = new AES_ENC();
            test.init(null,dek, mode, padmode,blkMode, iv,srcData);
            CryptoRequest(test);
            result[0] = test.getErrorCode();
            // Length, data and OV are filled only on a normal return; otherwise they stay null and
            // result[0] carries the code.
            if (test.isReturnCodeNormal()) {
                result[2] = Hex.toHexString(test.getReturnedData());
                result[1] = test.getOutLen().toString();
                result[3] = test.getOV();
            }
        }
        if ("1".equalsIgnoreCase(op)) {
            test1 = new AES_DEC();
            test1.init(null,dek, mode, padmode,blkMode, iv,srcData);
            CryptoRequest(test1);
            result[0] = test1.getErrorCode();
            if (test1.isReturnCodeNormal()) {
                // Decrypted bytes come from getrOutData, as in decipherAES.
                result[2] = Hex.toHexString(test1.getrOutData());
                result[1] = test1.getOutLen().toString();
                result[3] = test1.getOV();
            }
        }
        return result;
    }


}
