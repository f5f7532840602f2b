/*
 * Exposes SM4 operations run on a hardware security module: key generation, import, export,
 * diversification and check values, PIN block translation and encryption, and data, file and MAC
 * processing. Most methods build an SM4 command object, call its init, send it through the
 * inherited CryptoRequest, then copy its error code into slot 0 of a String array. They fill the
 * later slots only when that code is normal. Slot 0 starts at "9999", so a method that returns
 * before sending anything reports that code. The bulk data, file and chunked MAC methods split
 * input into chunks and flag each non-final chunk differently from the last one. They feed the
 * chaining value one chunk returns (getOV) in as the IV of the next, so chunks must go in order.
 */
package com.icbc.hsm.crypto.api;

import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.D2S_PTR;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.crypto.commands.S2D_PTR;
import com.icbc.hsm.crypto.commands.SM4_CPE;
import com.icbc.hsm.crypto.commands.SM4_DEC;
import com.icbc.hsm.crypto.commands.SM4_DKG;
import com.icbc.hsm.crypto.commands.SM4_ENC;
import com.icbc.hsm.crypto.commands.SM4_KCV;
import com.icbc.hsm.crypto.commands.SM4_KGL;
import com.icbc.hsm.crypto.commands.SM4_L2Z;
import com.icbc.hsm.crypto.commands.SM4_LTZ;
import com.icbc.hsm.crypto.commands.SM4_MAG;
import com.icbc.hsm.crypto.commands.SM4_MAV;
import com.icbc.hsm.crypto.commands.SM4_MZG;
import com.icbc.hsm.crypto.commands.SM4_PTR;
import com.icbc.hsm.crypto.commands.SM4_Z2L;
import com.icbc.hsm.crypto.commands.SM4_ZTL;
import com.icbc.hsm.crypto.exception.ParmErrorException;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.Util4file;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * logger and CryptoRequest are inherited from HsmPoolPolicy. The class holds only three constant
 * codes, so each call keeps its state in local variables.
 */
public class HsmSM4APIs extends HsmPoolPolicy{
	
	/**
	 * Used inside the messages of the ParmErrorException thrown by encipherSM4basic and
	 * decipherSM4basic; those paths never put it in slot 0. GEAGfileMacGenerate returns the same
	 * digits as a literal for wrong-length input.
	 */
	private static final String _HSM_ENCRYPTION_ = "9998";
	/**
	 * Returned in slot 0 when translatePinblock gets a malformed PIN block or keyExport gets an
	 * unknown key type; no request is sent in those cases.
	 */
	private static final String _ENCRYPTION_PORT_PARAM_ = "9997";//参数错误
	/**
	 * Returned in slot 0 by decipherSM4 when the ciphertext length is not a multiple of the
	 * 16-byte SM4 block.
	 */
	private static final String _ENCRPTION_PORT_DATA_LEN_ = "9991";//数据长度错误
	
	/**
	 * 随机生成SM4密钥
	 * @return String[0] 返回码, String[1] 工作密钥, String[2] KCV, String[3] 导出的密钥
	 */
	public String[] generateRandomKey(String keyType, String keyLabel, String keyAttr){

		// Four slots: code, working key, KCV and exported key. The three key slots stay null
		// unless the device reports a normal code.
		String[] pubdata = new String[4];
		pubdata[0] = "9999";
		SM4_KGL cmd = new SM4_KGL();
		cmd.init(null, keyType, keyLabel, keyAttr);
		this.CryptoRequest(cmd);
		pubdata[0] = cmd.getErrorCode();
		// On failure the raw request and response are logged as hex only at debug level, while the
		// command's toString goes to the error log every time.
		if (cmd.isReturnCodeNormal()) {
			pubdata[1] = cmd.getWorkingKey();
			pubdata[2] = cmd.getKCV();
			pubdata[3] = cmd.getExportedKey();
		} else {
			if(logger.isDebugEnabled()){
				logger.debug("发往加密机的报文 [{}] ", Hex.toHexString(cmd.getCommandinByte()));
			}
			if(logger.isDebugEnabled()){
				logger.debug("加密机返回的报文 [{}] ", Hex.toHexString(cmd.getResponseData()));	
			}
			logger.error("与加密机交互的上送和返回报文 [{}] ", cmd.toString());
		}
		return pubdata;
	}
	
	/**
	 * SM4 密钥导入
	 * @param	checkValue	密钥校验值（8位十六进制），未提供时使用00000000
	 * @return String[0] 返回码（1234: 校验值不一致）, String[1] 工作密钥, String[2] KCV
	 */
	public String[] importKey(String importKeyByteArr, String kekType, String kekArr, String checkValue) {
		
		// Three slots: code, working key as returned by the device, and KCV.
		String[] pubdata = new String[3];
		pubdata[0] = "9999";
		SM4_ZTL cmd = null;
		
		String kcv = "00000000";
		// Only an exact 8-hex-digit value counts as a supplied check value. Null, shorter, longer
		// or non-hex input falls back to 00000000, which checkKcv treats as no check, so a
		// supplied 00000000 is skipped too.
		if (checkValue != null && checkValue.matches("\\p{XDigit}{8}")) {
			//如果提供了密钥校验值，导入后与加密机算出的校验值比对，否则跳过密钥校验
			kcv = checkValue;
		}
		cmd = null;
		cmd = new SM4_ZTL();
		// A fixed 00000000 is passed to init in place of the caller's value. The comparison with
		// the caller's check value happens locally in checkKcv after the response.
		cmd.init(null, kekArr, importKeyByteArr, "00000000", kekType);
		CryptoRequest(cmd);
		pubdata[0] = cmd.getErrorCode();
		if (cmd.isReturnCodeNormal()) {
			pubdata[1] = cmd.getWorkingKey();
			pubdata[2] = cmd.getKCV();
		}
		// Example: checkValue "1a2b3c4d" and a device KCV of "1A2B3C4D" match ignoring case, so
		// pubdata is returned as is. A device KCV of "99999999" turns the result into {"1234",
		// null, null}.
		return checkKcv(pubdata, kcv);
	}
	
	/**
	 * Same flow and KCV check as importKey, but the key goes through SM4_Z2L instead of SM4_ZTL,
	 * with identical init arguments.
	 */
	public String[] importKey2(String importKeyByteArr, String kekType, String kekArr, String checkValue) {
		
		String[] pubdata = new String[3];
		pubdata[0] = "9999";
		SM4_Z2L cmd = null;
		
		String kcv = "00000000";
		if (checkValue != null && checkValue.matches("\\p{XDigit}{8}")) {
			//如果提供了密钥校验值，导入后与加密机算出的校验值比对，否则跳过密钥校验
			kcv = checkValue;
		}
		cmd = null;
		cmd = new SM4_Z2L();
		cmd.init(null, kekArr, importKeyByteArr, "00000000", kekType);
		CryptoRequest(cmd);
		pubdata[0] = cmd.getErrorCode();
		if (cmd.isReturnCodeNormal()) {
			pubdata[1] = cmd.getWorkingKey();
			pubdata[2] = cmd.getKCV();
		}
		return checkKcv(pubdata, kcv);
	}
	
	/** A given check value that the imported key's KCV does not start with gives 1234 and no key. */
	private static String[] checkKcv(String[] pubdata, String kcv) {
		// A null KCV means the import did not succeed, so the device's own code is kept. The
		// comparison is case-insensitive over the first 8 characters only. A KCV shorter than 8
		// characters cannot match and also yields 1234.
		if (pubdata[2] != null && !"00000000".equals(kcv) && !pubdata[2].regionMatches(true, 0, kcv, 0, 8)) {
			return new String[] {"1234", null, null};
		}
		return pubdata;
	}

	/**
	 * 密钥分散
	 * @param workKey
	 * @param bs14data
	 * @param terminalNo
	 * @return String[0] 返回码, String[1] 工作密钥, String[2] KCV, String[3] 导出的密钥
	 */
	public String[] diversifyKey(String workKey, String bs14data, String terminalNo) {
		// Success here is tested by comparing the code with 0000 ignoring case rather than through
		// isReturnCodeNormal. A null code leaves the key slots empty.
		String[] pubdata = new String[4];
		pubdata[0] = "9999";
		SM4_DKG cmd = null;
		
		cmd = new SM4_DKG();
		cmd.init(null, workKey, bs14data, terminalNo);
		CryptoRequest(cmd);
		pubdata[0] = cmd.getErrorCode();
		if (pubdata[0] != null && "0000".compareToIgnoreCase(pubdata[0]) == 0) {
			pubdata[1] = cmd.getWorkingKey();
			pubdata[2] = cmd.getKCV();
			pubdata[3] = cmd.getExportedKey();
		}
		return pubdata;
	}

	
	/**
	 * 转加密, PIN密文转换
	 * @param srcKey
	 * @param dstKey
	 * @param srcPan
	 * @param dstPan
	 * @param src
	 * @param srcFormat
	 * @param dstFormat
	 * @return
	 */
	public String[] translatePinblock(String srcKey, String dstKey, String srcPan, String dstPan, String src, String srcFormat, String dstFormat) {
        // Slot 1 receives the translated PIN block as hex on success.
        String[] pubdata = new String[2];
        pubdata[0] = "9999";
        // The command is chosen from the hex lengths of the two keys. A 56-character source with a
        // 72-character destination uses S2D_PTR, and two 56-character keys use SM4_PTR. Only a
        // 72-character source with a 56-character destination skips this block and uses D2S_PTR.
        // Any other length pair returns 9999 without a request.
        if(!srcKey.matches("\\p{XDigit}{72}") || !dstKey.matches("\\p{XDigit}{56}")){
        	if(srcKey.matches("\\p{XDigit}{56}") && dstKey.matches("\\p{XDigit}{72}")){
        		 // Both branches in this block expect a 32-hex-digit (16-byte) PIN block; anything
        		 // else returns 9997 before decoding.
        		 if(!src.matches("\\p{XDigit}{32}")){
      	        	pubdata[0] = _ENCRYPTION_PORT_PARAM_;
      	        	return pubdata;
      	        }
      	        S2D_PTR scmd;
      	        byte[] pinblockByte = null;
      		try{
      			pinblockByte = Hex.decode(src);
      		}catch(Exception e){
      			// A decoding failure is reported as 9997 and the rejected input is logged.
      			pubdata[0] = _ENCRYPTION_PORT_PARAM_;
      			logger.error("translatePinblock pinblock error! " + src);
  				return pubdata;
      		}
      		scmd = new S2D_PTR();
      		scmd.init(null, srcKey, dstKey, srcFormat, dstFormat, pinblockByte, srcPan, dstPan);
      		this.CryptoRequest(scmd);
      		pubdata[0] = scmd.getErrorCode();
      		if (scmd.isReturnCodeNormal()) {
  				pubdata[1] = Hex.toHexString(scmd.getEncryptedPin());
  			}
        	}else if(srcKey.matches("\\p{XDigit}{56}") && dstKey.matches("\\p{XDigit}{56}")){
        		if(!src.matches("\\p{XDigit}{32}")){
        			pubdata[0] = _ENCRYPTION_PORT_PARAM_;
        			return pubdata;
        		}
        		SM4_PTR pcmd;
        		byte[] pinblockByte = null;
        		try{
        			pinblockByte = Hex.decode(src);
        		}catch(Exception e){
        			pubdata[0] = _ENCRYPTION_PORT_PARAM_;
        			logger.error("translatePinblock pinblock error! " + src);
        			return pubdata;
        		}
        		pcmd = new SM4_PTR();
        		pcmd.init(null, srcKey, dstKey, srcFormat, dstFormat, pinblockByte, srcPan, dstPan);
        		this.CryptoRequest(pcmd);
        		pubdata[0] = pcmd.getErrorCode();
        		if (pcmd.isReturnCodeNormal()) {
        			pubdata[1] = Hex.toHexString(pcmd.getEncryptedPin());
        		}
        	}
        	
        	
        	// Reached after either 56-character-source branch and by unmatched length pairs, which
        	// leave slot 0 at 9999.
        	return pubdata;
        }
        // The 72-character source with 56-character destination pair expects a 16-hex-digit
        // (8-byte) PIN block instead.
        if(!src.matches("\\p{XDigit}{16}")){
        	pubdata[0] = _ENCRYPTION_PORT_PARAM_;
        	return pubdata;
        }
        D2S_PTR dcmd;
        byte[] src0 = null;
		try{
			src0 = Hex.decode(src);
		}catch(Exception e){
			pubdata[0] = _ENCRYPTION_PORT_PARAM_;
			logger.error("translatePinblock pinblock error! " + src);
			
			return pubdata;
		}
		dcmd = new D2S_PTR();
		// All three PIN commands take the same init arguments in the same order. Only the command
		// class and the expected block size differ between the paths.
		dcmd.init(null, srcKey, dstKey, srcFormat, dstFormat, src0, srcPan, dstPan);
		this.CryptoRequest(dcmd);
		pubdata[0] = dcmd.getErrorCode();
		if (dcmd.isReturnCodeNormal()) {
			pubdata[1] = Hex.toHexString(dcmd.getEncryptedPin());
		}
		return pubdata;
	}
	
	//SM pin 加密
	public String[] encipherPin(String key, String PAN, String pin) {
		// Pad mode 0 is fixed. SM4_CPE's init takes the PIN before the PAN, the reverse of this
		// method's parameter order.
		String padMode = "0";
		String[] pubdata = new String[2];
		pubdata[0] = "9999";
		
		SM4_CPE cmd = new SM4_CPE();
		cmd.init(null, key, padMode, pin, PAN);
		this.CryptoRequest(cmd);
		pubdata[0] = cmd.getErrorCode();
		if (cmd.isReturnCodeNormal()) {
			pubdata[1] = Hex.toHexString(cmd.getEncryptedPin());
		}
		return pubdata;
		
	}

	//ECB 补位 加密
	public String[] encipherECB(String dek, byte[] srcData){
		// These eight wrappers fix the chaining mode (0 or 1) and padding mode (0 or 2) and pass a
		// null IV. encipherSM4 and decipherSM4 replace the null IV with DEFAULTSM4IV.
		return encipherSM4(dek, srcData, "0", "2", null);
	}
	
	//ECB 补位 解密
	public String[] decipherECB(String dek, byte[] srcData){
		return decipherSM4(dek, srcData, "0", "2", null);
		
	}
	
	//ECB 不补位 加密
	public String[] encipherECBNoPadding(String dek, byte[] srcData){
		return encipherSM4(dek, srcData, "0", "0", null);
	}
	
	//ECB 不补位 解密
	public String[] decipherECBNoPadding(String dek, byte[] srcData){
		return decipherSM4(dek, srcData, "0", "0", null);
	}
	//CBC 不补位 加密
	public String[] encipherCBCNoPadding(String dek, byte[] srcData){
		return encipherSM4(dek,srcData,"1","0", null);
	}
	//CBC 不补位 解密
	public String[] decipherCBCNoPadding(String dek, byte[] srcData){
		return decipherSM4(dek, srcData, "1", "0", null);
	}
	//CBC 补位 加密
	public String[] encipherCBC(String dek, byte[] srcData){
		return encipherSM4(dek,srcData,"1","2", null);
		
	}
	//CBC 补位 解密
	public String[] decipherCBC(String dek, byte[] srcData){
		return decipherSM4(dek, srcData, "1", "2", null);
	}
	
	

	/**
	 * 加密数据
	 * @param dek				密钥
	 * @param srcData			源数据
	 * @param plainPadFlag		链接模式（0 ECB, 1 CBC）
	 * @param encPadFlag		补位模式（0 不补位, 2 补位）
	 * @param cbcVec			初始向量
	 * @return pubdata
	 */
	public String[] encipherSM4(String dek, byte[] srcData, String plainPadFlag, String encPadFlag, String cbcVec) {
		// Slots: code, output length in bytes as a decimal string, and output as hex.
		String[] pubdata = new String[3];
		pubdata[0] = "9999";
		if(encPadFlag==null||encPadFlag.length()==0){
			encPadFlag = "2";
		}
		if(cbcVec==null||cbcVec.length()==0){
			cbcVec=HsmCmdConstant.DEFAULTSM4IV;
		}
		// 每次提交给加密机的数据块大小
		int bs = 8000;
		byte[] by = new byte[bs];

		byte[] ret = null;
		int retLen = 0;
		int i=0;
		// Padding mode 0 requires an input length that is a multiple of 16 and keeps that length.
		// Mode 2 always adds 1 to 16 bytes: 20 bytes become (20/16+1)*16 = 32 and 32 bytes become
		// 48. Any other mode returns 9999 unsent.
		if("0".equalsIgnoreCase(encPadFlag)){
			if((srcData.length%16)==0){
				retLen = srcData.length;
				ret = new byte[retLen];
			}else{
				logger.error("encipherSM4 parm error : padmode not match with data length, data length should be multiple size of 16");
				return pubdata;
			}
		}else if("2".equalsIgnoreCase(encPadFlag)){
			retLen = (srcData.length/16+1)*16;
			ret = new byte[retLen];
		}else{
			logger.error("encipherSM4 parm error : padmode not support! 上送的是补位模式 padMode[{}] ", encPadFlag);
			return pubdata;
		}
		SM4_ENC cmd=null;
		// i marks the end of the current chunk. Each full 8000-byte chunk that ends before the
		// data end is sent with block mode 1. Its output is copied to offset bs*(i/bs-1), which
		// equals i-bs.
		i=bs;
		while(i<srcData.length) {
			System.arraycopy(srcData,i-bs,by,0,bs);
			try {
				cmd = encipherSM4basic(dek,by,plainPadFlag,encPadFlag,"1",cbcVec);
			}catch(ParmErrorException e){
				String msg = e.getMessage();
				logger.error(msg);
				// cmd is still null on the first chunk, so slot 0 stays 9999. On a later chunk cmd
				// holds the previous chunk's command and that code is reported.
				if(cmd!=null){
					pubdata[0] = cmd.getErrorCode();
				}
				return pubdata;
			}
			pubdata[0] = cmd.getErrorCode();
			if(!cmd.isReturnCodeNormal()){
				String str = cmd.toString();
				logger.info(str);
				pubdata[0] = cmd.getErrorCode();
				return pubdata;
			}
			byte[] tmpret = cmd.getReturnedData();
			System.arraycopy(tmpret, 0, ret, bs*(i/bs - 1), tmpret.length);
			// This chunk's chaining value becomes the next chunk's IV, so the order of requests
			// matters.
			cbcVec = cmd.getOV();
			i+=bs;
		}
		// The condition always holds once the loop ends, so the remaining bytes always go as the
		// final chunk with block mode 2. Example: 20000 bytes go as 0-8000 and 8000-16000 in the
		// loop. i is then 24000, and the last 20000-24000+8000 = 4000 bytes start at 16000.
		// Padded, they come back as 4016 bytes, giving 20016 = (20000/16+1)*16.
		if(i>=srcData.length) {
				// Data of exactly 8000 bytes skips the loop and becomes one final chunk. Empty
				// input gives a zero-length chunk, which encipherSM4basic rejects, so the result
				// is 9999.
				byte[] tmpby = new byte[srcData.length-i+bs];
				System.arraycopy(srcData,i-bs,tmpby,0,srcData.length-i+bs);
				try {
					cmd = encipherSM4basic(dek,tmpby,plainPadFlag,encPadFlag,"2",cbcVec);
				}catch(ParmErrorException e){
					String msg = e.getMessage();
					logger.error(msg, e);
					if(cmd!=null){
						pubdata[0] = cmd.getErrorCode();
					}
					return pubdata;
				}
			pubdata[0] = cmd.getErrorCode();
			if(!cmd.isReturnCodeNormal()){
				String str = cmd.toString();
				logger.info(str);
				pubdata[0] = cmd.getErrorCode();
				return pubdata;
			}
			byte[] tmpret = cmd.getReturnedData();
			System.arraycopy(tmpret, 0, ret, bs*(i/bs - 1), tmpret.length);
		}
		// Slot 1 is the full buffer length, for example "32" for 20 padded bytes, with 64 hex
		// characters in slot 2.
		pubdata[1] = Integer.toString(ret.length);
		pubdata[2] = Hex.toHexString(ret);
		return pubdata;
	}
	
	/**
	 * 解密数据
	 * @param workKey		工作密钥
	 * @param srcData		加密后的二进制数据
	 * @param plainPadFlag	链接模式（0 ECB, 1 CBC）
	 * @param encPadFlag	补位模式（0 不补位, 2 补位）
	 * @param cbcVec		初始向量
	 * @return String[0] 返回码, String[1] 解密后的数据长度, String[2] 解密后的数据
	 */
	public String[] decipherSM4(String workKey, byte[] srcData, String plainPadFlag, String encPadFlag, String cbcVec) {
		String[] pubdata = new String[3];
		pubdata[0] = "9999";

		// Checked before any request. Empty input passes this test but fails in decipherSM4basic,
		// so slot 0 stays 9999.
		if((srcData.length%16)!=0){
			logger.error("decipherSM4: data length error! data length must be mulitple size of 16! 上送的是需要解密的数据srcData的长度 [{}] ", srcData.length);
			pubdata[0]=_ENCRPTION_PORT_DATA_LEN_;
			return pubdata;
		}

		if(encPadFlag==null||encPadFlag.length()==0){
			encPadFlag = "2";
		}
		if(cbcVec==null||cbcVec.length()==0){
			cbcVec=HsmCmdConstant.DEFAULTSM4IV;
		}
		
		// 每次提交给加密机的数据块大小
		int bs = 8000;
		byte[] by = new byte[bs];
		SM4_DEC cmd=null;

		// The buffer is sized to the input, while retLen sums the lengths actually returned. If a
		// chunk's output is shorter than its input, only the first retLen bytes are hex-encoded.
		byte[] ret = new byte[srcData.length];
		int retLen = 0;
		int i=0;
		// Chunking mirrors encipherSM4. Full 8000-byte chunks go with block mode 1 while more data
		// follows, then the rest goes with block mode 2, and each chunk's OV feeds the next.
		i=bs;
		while(i<srcData.length) {
			System.arraycopy(srcData,i-bs,by,0,bs);
			try {
				cmd = decipherSM4basic(workKey,by,plainPadFlag,encPadFlag,"1",cbcVec);
			}catch(ParmErrorException e){
				String msg = e.getMessage();
				logger.error(msg);
				if(cmd!=null){
					pubdata[0] = cmd.getErrorCode();
				}
				return pubdata;
			}
			pubdata[0] = cmd.getErrorCode();
			if(!cmd.isReturnCodeNormal()){
				String str = cmd.toString();
				logger.info(str);
				pubdata[0] = cmd.getErrorCode();
				return pubdata;
			}
			byte[] tmpret = cmd.getrOutData();
			retLen+=tmpret.length;
			System.arraycopy(tmpret, 0, ret, bs*(i/bs - 1), tmpret.length);
			cbcVec = cmd.getOV();
			i+=bs;
		}
		if(i>=srcData.length) {
				byte[] tmpby = new byte[srcData.length-i+bs];
				System.arraycopy(srcData,i-bs,tmpby,0,srcData.length-i+bs);
				try {
					cmd = decipherSM4basic(workKey,tmpby,plainPadFlag,encPadFlag,"2",cbcVec);
				}catch(ParmErrorException e){
					String msg = e.getMessage();
					logger.info(msg, e);
					if(cmd!=null){
						pubdata[0] = cmd.getErrorCode();
					}
					return pubdata;
				}
			pubdata[0] = cmd.getErrorCode();
			if(!cmd.isReturnCodeNormal()){
				String str = cmd.toString();
				logger.info(str);
				pubdata[0] = cmd.getErrorCode();
				return pubdata;
			}
			byte[] tmpret = cmd.getrOutData();
			retLen+=tmpret.length;
			System.arraycopy(tmpret, 0, ret, bs*(i/bs - 1), tmpret.length);
		}
		// Example: a single 48-byte chunk that comes back as 32 bytes yields "32" in slot 1 and 64
		// hex characters in slot 2, not 96.
		pubdata[1] = Integer.toString(retLen);
		pubdata[2] = Hex.toHexString(ret,0,retLen); 
		return pubdata;
	}
	
	/**
	 * 加密文件
	 * @param	key					密钥
	 * @param	sourcePath			源文件全路径
	 * @param	destinationPath		目标文件全路径
	 * @param	encipherMode		链接模式（0 ECB, 1 CBC）
	 * @return 处理结果
	 */
	public boolean encipherFile(String key, String sourcePath, String destinationPath, String encipherMode) {
		boolean flag = false;
		//检查源文件和目标文件权限
		File sourceFile = null;
		File destinationFile = null;
		SM4_ENC cmd = null;
		// Only read access to the source is required. The destination is checked for write access
		// only if it already exists; otherwise FileOutputStream creates it.
		boolean sourceFileCheck = Util4file.checkFileReadAccess(sourcePath);
		if (!sourceFileCheck) {
			//如果无法读取文件，则返回
			logger.error("encipherFile souce file error! 上送的是源文件sourcePath [{}] ", sourcePath);
			return sourceFileCheck;
		} 
		boolean destinationFileCheck = Util4file.checkFileExists(destinationPath);
		//如果已经存在目标文件，则检查
		if (destinationFileCheck) {
			destinationFileCheck = Util4file.checkFileWriteAccess(destinationPath);
			if (!destinationFileCheck) {
				//无法写入文件，则返回
				logger.error("encipherFile destination file error! 上送的是目标文件destinationPath [{}] ", destinationPath);
				return destinationFileCheck;
			}
		}
		
		sourceFile = new File(sourcePath);
		destinationFile = new File(destinationPath);
		
		// Used only in the progress log.
		long filesize = sourceFile.length();
		int bufferSize = 4096;
		BufferedInputStream inputStream = null;
		BufferedOutputStream outputStream = null;
		try {
		    // Both stream buffers are 32 times the 4096-byte chunk, 128 KB.
		    inputStream = new BufferedInputStream(new FileInputStream(sourceFile), 32 * bufferSize);
		    outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile), 32 * bufferSize);
		}catch(Exception e){
			// If the output stream fails to open, the already opened input stream is closed before
			// returning false.
			logger.error("open file exception!", e);
			Util4file.close(inputStream);
			return false;
		}
		byte[] data = new byte[bufferSize];
		// Every file starts from DEFAULTSM4IV; the caller cannot choose the IV.
		String cbcVec=HsmCmdConstant.DEFAULTSM4IV;
		int loop = 1;  
		// 循环将文件中的内容读取出来并执行加密操作
		try {
			do {
				byte[] tmpby = null;
				// An empty source returns at the first read with destinationFileCheck. That value
				// is true only when the destination already existed and is writable. The finally
				// block still closes both streams, and the destination is left empty because
				// FileOutputStream truncated it.
				int bufferReaded = inputStream.read(data, 0, data.length);
				if (bufferReaded == -1) {
				    //未读到数据
				    return destinationFileCheck;
				}
				//读满缓冲区且后面仍有数据，则不是最后一块
				if (bufferReaded == data.length && inputStream.available() > 0) { 
				    // A full 4096-byte read with bytes still available goes as a non-final chunk
				    // with block mode 1. Otherwise the bytes read are copied and sent as the final
				    // chunk with block mode 2. Padding mode 2 is passed for every chunk.
				    try {
						cmd = encipherSM4basic(key, data, encipherMode, "2", "1", cbcVec);
					} catch (ParmErrorException e) {
						String msg = e.getMessage();
						logger.error(msg, e);
						return flag;
					}
				    // Output is written and the IV advanced only on a normal code. The check after
				    // the branches stops the loop for either path.
				    if(cmd.isReturnCodeNormal()){
				    	outputStream.write(cmd.getReturnedData());
				    	cbcVec = cmd.getOV();
				    }
				} else {
					tmpby = new byte[bufferReaded];
					System.arraycopy(data,0,tmpby,0,tmpby.length);
					try {
						cmd = encipherSM4basic(key, tmpby, encipherMode, "2", "2", cbcVec);
					} catch (ParmErrorException e) {
						String msg = e.getMessage();
						logger.error(msg, e);
						return flag;
					}
					if(cmd.isReturnCodeNormal()){
						outputStream.write(cmd.getReturnedData());
						cbcVec = cmd.getOV();
					}
				}
				// Returning false here leaves any earlier chunks already written to the
				// destination.
				if(!cmd.isReturnCodeNormal()){
					logger.error("[{}] process [{}] block fail, return code: [{}] \n hsm trace [{}] ", Util.getDateTime(), bufferReaded, cmd.getReturnCode(), cmd.toString());
					return flag;
				}
				// A progress line is logged every 500 chunks, which is 500*4096 = 2,048,000 bytes.
				if (loop % 500 == 0) {
					logger.info("[{}] process data(byte): [{}] of total: [{}] ", Util.getDateTime(), loop*bufferSize, filesize);
				}
				loop++;
			} while (inputStream.available() > 0);
		} catch (Exception e) {
			e.printStackTrace();
			return flag;
		} finally {
			// Closing the buffered output stream flushes it, so the destination is complete only
			// after this point.
			try {
				inputStream.close();
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		flag = true;
		return flag;
	}
	/**
	 * 解密文件
	 * @param	workKey				工作密钥
	 * @param	sourcePath			源文件全路径
	 * @param	destinationPath		目标文件全路径
	 * @param	encipherMode		链接模式（0 ECB, 1 CBC）
	 * @return 处理结果
	 */
	public boolean decipherFile(String workKey, String sourcePath, String destinationPath, String encipherMode) {
		// Mirrors encipherFile step for step, but calls decipherSM4basic and writes getrOutData
		// instead of getReturnedData.
		boolean flag = false;
		//检查源文件和目标文件权限
		File sourceFile = null;
		File destinationFile = null;
		SM4_DEC cmd = null;
		boolean sourceFileCheck = Util4file.checkFileReadAccess(sourcePath);
		if (!sourceFileCheck) {
			//如果无法读取文件，则返回
			logger.error("encipherFile souce file error! 上送的是源文件sourcePath [{}] ", sourcePath);
			return sourceFileCheck;
		} 
		boolean destinationFileCheck = Util4file.checkFileExists(destinationPath);
		//如果已经存在目标文件，则检查
		if (destinationFileCheck) {
			destinationFileCheck = Util4file.checkFileWriteAccess(destinationPath);
			if (!destinationFileCheck) {
				//无法写入文件，则返回
				logger.error("encipherFile destination file error! 上送的是目标文件destinationPath [{}] ", destinationPath);
				return destinationFileCheck;
			}
		}
		
		sourceFile = new File(sourcePath);
		destinationFile = new File(destinationPath);
		
		long filesize = sourceFile.length();
		int bufferSize = 4096;
		BufferedInputStream inputStream = null;
		BufferedOutputStream outputStream = null;
		try {
		    inputStream = new BufferedInputStream(new FileInputStream(sourceFile), 32 * bufferSize);
		    outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile), 32 * bufferSize);
		}catch(Exception e){
			logger.error("open file exception!", e);
			Util4file.close(inputStream);
			return false;
		}
		byte[] data = new byte[bufferSize];
		String cbcVec=HsmCmdConstant.DEFAULTSM4IV;
		int loop = 1;  
		// 循环将文件中的内容读取出来并执行解密操作
		try {
			do {
				byte[] tmpby = null;
				int bufferReaded = inputStream.read(data, 0, data.length);
				if (bufferReaded == -1) {
				    //未读到数据
				    return destinationFileCheck;
				}
				//读满缓冲区且后面仍有数据，则不是最后一块
				if (bufferReaded == data.length && inputStream.available() > 0) { 
				    try {
						cmd = decipherSM4basic(workKey, data, encipherMode, "2", "1", cbcVec);
					} catch (ParmErrorException e) {
						String msg = e.getMessage();
						logger.error(msg, e);
						return flag;
					}
				    if(cmd.isReturnCodeNormal()){
				    	outputStream.write(cmd.getrOutData());
				    	cbcVec = cmd.getOV();
				    }
				} else {
					tmpby = new byte[bufferReaded];
					System.arraycopy(data,0,tmpby,0,tmpby.length);
					try {
						// decipherSM4basic rejects chunks whose length is not a multiple of 16. A
						// source whose size is not a multiple of 16 therefore fails on its final
						// chunk, and the method returns false.
						cmd = decipherSM4basic(workKey, tmpby, encipherMode, "2", "2", cbcVec);
					} catch (ParmErrorException e) {
						String msg = e.getMessage();
						logger.error(msg, e);
						return flag;
					}
					if(cmd.isReturnCodeNormal()){
						outputStream.write(cmd.getrOutData());
						cbcVec = cmd.getOV();
					}
				}
				if(!cmd.isReturnCodeNormal()){
					logger.error("[{}] process [{}] block fail, return code: [{}] \n hsm trace [{}] ", Util.getDateTime(), bufferReaded, cmd.getReturnCode(), cmd.toString());
					return flag;
				}
				if (loop % 500 == 0) {
					logger.info("[{}] process data(byte): [{}] of total: [{}] ", Util.getDateTime(), loop*bufferSize, filesize);
				}
				loop++;
			} while (inputStream.available() > 0);
		} catch (Exception e) {
			e.printStackTrace();
			return flag;
		} finally {
			try {
				inputStream.close();
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		flag = true;
		return flag;
		
	}
	
	//SM数据加密
	private  SM4_ENC encipherSM4basic(String dek, byte[] srcData, String ptMode, String padMode, String blkMode, String cbcVec) throws ParmErrorException {
		// Every argument is validated before SM4_ENC is built, so a ParmErrorException means
		// nothing was sent. Device errors are instead left in the returned command for the caller
		// to inspect.
		SM4_ENC cmd = null;
		if(padMode==null||padMode.length()==0){
			padMode = "2";
		}
		// Callers in this class pass block mode 1 for a non-final chunk and 2 for the final one;
		// an empty value defaults to 0.
		if(blkMode==null||blkMode.length()==0){
			blkMode = "0";
		}
		if(cbcVec==null||cbcVec.length()==0){
			cbcVec = HsmCmdConstant.DEFAULTSM4IV;
		}
		
		// The key must be exactly 56 hex characters and the IV exactly 32 (16 bytes). Chaining
		// mode must be 0 or 1, padding and block modes 0, 1 or 2, and the data non-empty.
		if(!dek.matches("\\p{XDigit}{56}")){
			throw new ParmErrorException("Modulus: encipherSM4(SM4_ENC) Code: " + _HSM_ENCRYPTION_ + "  Reason: dek error " + dek);
		}
		if(!("0".equalsIgnoreCase(ptMode)||"1".equalsIgnoreCase(ptMode))){
			throw new ParmErrorException("Module: encipherSM4(SM4_ENC) Code: "+ _HSM_ENCRYPTION_ + "  Reason: chainMode error " + ptMode);
		}
		if(!("0".equalsIgnoreCase(padMode)||"1".equalsIgnoreCase(padMode)||"2".equalsIgnoreCase(padMode))){
			throw new ParmErrorException("Module: encipherSM4(SM4_ENC) Code: "+ _HSM_ENCRYPTION_ + "  Reason: padMode error " + padMode);
		}
		if(!("0".equalsIgnoreCase(blkMode)||"1".equalsIgnoreCase(blkMode)||"2".equalsIgnoreCase(blkMode))){
			throw new ParmErrorException("Module: encipherSM4(SM4_ENC) Code: "+ _HSM_ENCRYPTION_ + "  Reason: blkMode error " + blkMode);
		}
		if(!cbcVec.matches("\\p{XDigit}{32}")){
			throw new ParmErrorException("Module: encipherSM4(SM4_ENC) Code: " + _HSM_ENCRYPTION_ + "  Reason: IV error " + cbcVec);
		}
		
		if(srcData==null || srcData.length==0)
			throw new ParmErrorException("Module: encipherSM4(SM4_ENC) Code: " + _HSM_ENCRYPTION_ + "  Reason: encryption data is NULL");
			
		cmd = new SM4_ENC();
		cmd.init(null, dek, ptMode, padMode, blkMode, cbcVec, srcData);
		this.CryptoRequest(cmd);
		return cmd;
	}
	
	//SM数据解密
	private SM4_DEC decipherSM4basic(String workKey, byte[] srcData, String ptMode, String padMode, String blkMode, String cbcVec) throws ParmErrorException{
		// Same defaults and checks as encipherSM4basic, plus a check that the ciphertext is a
		// multiple of 16 bytes, before SM4_DEC is sent.
		SM4_DEC cmd = null;
		if(padMode==null||padMode.length()==0){
			padMode = "2";
		}
		if(blkMode==null||blkMode.length()==0){
			blkMode = "0";
		}
		if(cbcVec==null||cbcVec.length()==0){
			cbcVec = HsmCmdConstant.DEFAULTSM4IV;
		}
		String[] pubdata = new String[4];
		pubdata[0] = "9999";
		if(!workKey.matches("\\p{XDigit}{56}")){
			throw new ParmErrorException("Modulus: encipherSM4(SM4_DEC) Code: " + _HSM_ENCRYPTION_ + "  Reason: dek error " + workKey);
		}
		if(!("0".equalsIgnoreCase(ptMode)||"1".equalsIgnoreCase(ptMode))){
			throw new ParmErrorException("Module: decipherSM4(SM4_DEC) Code: "+ _HSM_ENCRYPTION_ + "  Reason: chainMode error " + ptMode);
		}
		if(!("0".equalsIgnoreCase(padMode)||"1".equalsIgnoreCase(padMode)||"2".equalsIgnoreCase(padMode))){
			throw new ParmErrorException("Module: decipherSM4(SM4_DEC) Code: "+ _HSM_ENCRYPTION_ + "  Reason: padMode error " + padMode);
		}
		if(!("0".equalsIgnoreCase(blkMode)||"1".equalsIgnoreCase(blkMode)||"2".equalsIgnoreCase(blkMode))){
			throw new ParmErrorException("Module: decipherSM4(SM4_DEC) Code: "+ _HSM_ENCRYPTION_ + "  Reason: blkMode error " + blkMode);
		}
		if(!cbcVec.matches("\\p{XDigit}{32}")){
			throw new ParmErrorException("Module: decipherSM4(SM4_DEC) Code: " + _HSM_ENCRYPTION_ + "  Reason: IV error " + cbcVec);
		}
		if(srcData==null || srcData.length==0)
			throw new ParmErrorException("Module: decipherSM4(SM4_DEC) Code: " + _HSM_ENCRYPTION_ + "  Reason: encryption data is NULL");
		if((srcData.length%16)!=0){
			throw new ParmErrorException("Module: decipherSM4(SM4_DEC) Code: " + _HSM_ENCRYPTION_ + "  Reason: encryption data lenth is error");
		}
		
		cmd = new SM4_DEC();
		cmd.init(null,workKey,ptMode,padMode,blkMode,cbcVec,srcData);
		this.CryptoRequest(cmd);
		return cmd;
	}
	
	//SM MAC 生成
	private String[] magSM4basic(String dek, byte[] srcData, String plainPadFlagStr, String encPadFlagstr, String cbcVecValue){
		// Empty or null flags default to 0 and an empty IV to DEFAULTSM4IV. Unlike the encryption
		// helpers nothing is validated locally, so bad values reach the device.
		String plainPadFlag="";
		String encPadFlag="";
		String cbcVec="";
		
		if(plainPadFlagStr==null||plainPadFlagStr.length()==0){
			plainPadFlag = "0";
		}else{
			plainPadFlag = plainPadFlagStr;
		}
		if(encPadFlagstr==null||encPadFlagstr.length()==0){
			encPadFlag = "0";
		}else{
			encPadFlag = encPadFlagstr;
		}
		if(cbcVecValue==null||cbcVecValue.length()==0){
			cbcVec =HsmCmdConstant.DEFAULTSM4IV;
		}else{
			cbcVec = cbcVecValue;
		}
		
		String[] pubdata = new String[2];
		pubdata[0] = "9999";
		
		SM4_MAG cmd = new SM4_MAG();
		cmd.init(null, dek, plainPadFlag, encPadFlag, cbcVec, srcData);
		this.CryptoRequest(cmd);
		pubdata[0] = cmd.getErrorCode();
		if (cmd.isReturnCodeNormal()) {
			// The MAC flag decides what lands in slot 1. Flags 0 or 3 give the finished MAC; flags
			// 1 or 2 give the chaining value, which the chunking callers pass on as the next IV.
			// Any other flag leaves slot 1 null even on success.
			if("0".equalsIgnoreCase(encPadFlag)||"3".equalsIgnoreCase(encPadFlag)){
				pubdata[1] = cmd.getMAC();
			}
			if("1".equalsIgnoreCase(encPadFlag)||"2".equalsIgnoreCase(encPadFlag)){
				pubdata[1] = cmd.getOV();
			}
		}
		return pubdata;
	}
	
	//SM MAC 生成
	private String[] mzgSM4basic(String dek, byte[] srcData, String plainPadFlagStr, String encPadFlagstr, String cbcVecValue){
		// Same defaulting and result selection as magSM4basic, but the request is sent as SM4_MZG.
		String[] pubdata = null;	
		String plainPadFlag="";
		String encPadFlag="";
		String cbcVec="";
		
		if(plainPadFlagStr==null||plainPadFlagStr.length()==0){
			plainPadFlag = "0";
		}else{
			plainPadFlag = plainPadFlagStr;
		}
		if(encPadFlagstr==null||encPadFlagstr.length()==0){
			encPadFlag = "0";
		}else{
			encPadFlag = encPadFlagstr;
		}
		if(cbcVecValue==null||cbcVecValue.length()==0){
			cbcVec =HsmCmdConstant.DEFAULTSM4IV;
		}else{
			cbcVec = cbcVecValue;
		}
		
		pubdata = new String[2];
		pubdata[0] = "9999";
		
		SM4_MZG cmd = new SM4_MZG();
		cmd.init(null, dek, plainPadFlag, encPadFlag, cbcVec, srcData);
		this.CryptoRequest(cmd);
		pubdata[0] = cmd.getErrorCode();
		if (cmd.isReturnCodeNormal()) {
			if("0".equalsIgnoreCase(encPadFlag)||"3".equalsIgnoreCase(encPadFlag)) {
				pubdata[1] = cmd.getMAC();
			}
			if("1".equalsIgnoreCase(encPadFlag)||"2".equalsIgnoreCase(encPadFlag)){
				pubdata[1] = cmd.getOV();
			}
		}
		return pubdata;
	}
	
	
	//SM MAC 验证
	private String[] mavSM4basic(String dek, byte[] srcData,String plainPadFlagStr, String encPadFlagstr, String cbcVecValue, String MAC) {
		// Defaults like magSM4basic and sends SM4_MAV with the expected MAC. The verdict is
		// carried by the return code. Slot 1 gets the chaining value only for flags 1 or 2 and
		// stays null for the final flag 3.
		String[] pubdata = null;
		String plainPadFlag="";
		String encPadFlag="";
		String cbcVec="";
	
		if(plainPadFlagStr==null||plainPadFlagStr.length()==0){
			plainPadFlag = "0";
		}else{
			plainPadFlag = plainPadFlagStr;
		}
		if(encPadFlagstr==null||encPadFlagstr.length()==0){
			encPadFlag = "0";
		}else{
			encPadFlag = encPadFlagstr;
		}
		if(cbcVecValue==null||cbcVecValue.length()==0){
			cbcVec =HsmCmdConstant.DEFAULTSM4IV;
		}else{
			cbcVec = cbcVecValue;
		}
		
		pubdata = new String[2];
		pubdata[0] = "9999";
		
		SM4_MAV cmd = new SM4_MAV();
		cmd.init(null, dek, plainPadFlag, encPadFlag, cbcVec, srcData, MAC);
		this.CryptoRequest(cmd);
		pubdata[0] = cmd.getErrorCode();
		if (cmd.isReturnCodeNormal()) {
			if("1".equalsIgnoreCase(encPadFlag)||"2".equalsIgnoreCase(encPadFlag)){
				pubdata[1] = cmd.getOV();
			}
		}
		return pubdata;
	}

	
	/**
	 * SM4 MAC 生成，数据分块提交加密机
	 * @param dek					数据加密密钥
	 * @param srcData				源数据（byte）
	 * @param plainPadFlagStr		plaintext_padding_flag（0 或 1）
	 * @param cbcVecValue			初始向量ov值
	 * @return 返回码，MAC
	 */
	
	public String[] generateSM4Mac(String dek, byte[] srcData, String plainPadFlagStr, String cbcVecValue){

		String plainPadFlag="";
		String cbcVec="";
		
		String[] pubdata= new String[2];
		int i;
		pubdata[0] = "9999";
		
		// Only padding flags 0 and 1 are accepted; anything else, including null, returns 9999
		// without a request.
		if("0".equalsIgnoreCase(plainPadFlagStr) || "1".equalsIgnoreCase(plainPadFlagStr)){
			plainPadFlag = plainPadFlagStr;
		}else{
			return pubdata;
		}
		if(cbcVecValue==null || cbcVecValue.length()==0){
			cbcVec = HsmCmdConstant.DEFAULTSM4IV;
		}else{
			cbcVec = cbcVecValue;
		}
		// Each full 4096-byte chunk ending before the data end is sent with flag 2, and its
		// chaining value becomes the next IV. The rest is sent with flag 3 to obtain the MAC.
		// Example: 10000 bytes go as 0-4096 and 4096-8192; i is then 12288, and the final
		// 10000-12288+4096 = 1808 bytes start at 8192.
		int bs = 4096;
		byte[] buffer  = new byte[bs];
		String[] tmpby = null;
		
		i=bs;
		while(i<srcData.length){
			System.arraycopy(srcData,i-bs,buffer,0,bs);
			tmpby = magSM4basic(dek, buffer, plainPadFlag, "2", cbcVec);
			if(!AbstractHsmCmd.isReturnCodeNormal(tmpby[0])){
				pubdata[0] = tmpby[0];
				return pubdata;
			}
			cbcVec= tmpby[1];
			i+= bs;
		}
		
		// Always true after the loop. Empty input sends one zero-length final chunk, since nothing
		// here checks the length.
		if(i>=srcData.length) {
			byte[] tmpData = new byte[srcData.length-i+bs];
			System.arraycopy(srcData, i-bs, tmpData, 0, srcData.length-i+bs);
			tmpby = magSM4basic(dek, tmpData, plainPadFlag, "3", cbcVec);
			if(!AbstractHsmCmd.isReturnCodeNormal(tmpby[0])){
				pubdata[0] = tmpby[0];
				return pubdata;
			}
			// On success slot 1 holds the MAC from the final chunk.
			pubdata[0] = tmpby[0];
			pubdata[1] = tmpby[1];	
		}
		return pubdata;
	}
	
	/**
	 * Same chunking, flags and checks as generateSM4Mac, but every chunk goes through mzgSM4basic
	 * and so SM4_MZG.
	 */
	public String[] generateSM4Mac2(String dek, byte[] srcData, String plainPadFlagStr, String cbcVecValue){

		String plainPadFlag="";
		String cbcVec="";
		
		String[] pubdata= new String[2];
		int i;
		pubdata[0] = "9999";
		
		if("0".equalsIgnoreCase(plainPadFlagStr) || "1".equalsIgnoreCase(plainPadFlagStr)){
			plainPadFlag = plainPadFlagStr;
		}else{
			return pubdata;
		}
		if(cbcVecValue==null || cbcVecValue.length()==0){
			cbcVec = HsmCmdConstant.DEFAULTSM4IV;
		}else{
			cbcVec = cbcVecValue;
		}
		int bs = 4096;
		byte[] buffer  = new byte[bs];
		String[] tmpby = null;
		
		i=bs;
		while(i<srcData.length){
			System.arraycopy(srcData,i-bs,buffer,0,bs);
			tmpby = mzgSM4basic(dek, buffer, plainPadFlag, "2", cbcVec);
			if(!AbstractHsmCmd.isReturnCodeNormal(tmpby[0])){
				pubdata[0] = tmpby[0];
				return pubdata;
			}
			cbcVec= tmpby[1];
			i+= bs;
		}
		
		if(i>=srcData.length) {
			byte[] tmpData = new byte[srcData.length-i+bs];
			System.arraycopy(srcData, i-bs, tmpData, 0, srcData.length-i+bs);
			tmpby = mzgSM4basic(dek, tmpData, plainPadFlag, "3", cbcVec);
			if(!AbstractHsmCmd.isReturnCodeNormal(tmpby[0])){
				pubdata[0] = tmpby[0];
				return pubdata;
			}
			pubdata[0] = tmpby[0];
			pubdata[1] = tmpby[1];	
		}
		return pubdata;
	}
	
	/**
	 * SM4 MAC 验证
	 * @param	dek				密钥
	 * @param	srcData			源数据
	 * @param	MAC				mac
	 * @return pubdata
	 */
	public String[] verifySM4Mac(String dek, byte[] srcData, String plainPadFlagStr, String cbcVecValue, String MAC){
		// Unlike generateSM4Mac the padding flag is not checked here; null or empty becomes 0 in
		// mavSM4basic.
		String cbcVec="";
		
		String[] pubdata= new String[2];
		int i;
		pubdata[0] = "9999";
		
		if(cbcVecValue==null || cbcVecValue.length()==0){
			cbcVec = HsmCmdConstant.DEFAULTSM4IV;
		}else{
			cbcVec = cbcVecValue;
		}
		int bs = 4096;
		byte[] buffer  = new byte[bs];
		String[] tmpby = null;
		
		i=bs;
		while(i<srcData.length){
			System.arraycopy(srcData,i-bs,buffer,0,bs);
			// The expected MAC is sent with every chunk. Intermediate chunks use flag 2 and return
			// the chaining value for the next chunk.
			tmpby = mavSM4basic(dek, buffer, plainPadFlagStr, "2", cbcVec, MAC);
			if(!AbstractHsmCmd.isReturnCodeNormal(tmpby[0])){
				pubdata[0] = tmpby[0];
				 return pubdata;
			}
			cbcVec= tmpby[1];
			i+= bs;
		}
		if(i>=srcData.length) {
			byte[] tmpData = new byte[srcData.length-i+bs];
			System.arraycopy(srcData, i-bs, tmpData, 0, srcData.length-i+bs);
			// Only the final chunk's code is reported and slot 1 stays null, so the caller reads
			// the verification result from slot 0 alone.
			pubdata[0] = mavSM4basic(dek, tmpData, plainPadFlagStr, "3", cbcVec, MAC)[0];
		}	
		return pubdata;
	}
	
	public String[] generatePBOCMac(String key, byte[] srcData){
		// Uses padding flag 1 and the default IV. The call is timed from nanoTime and recorded
		// with StatService, with key characters plus data bytes as the length: a 56-character key
		// and 100 bytes give 156.
		long startTime = System.nanoTime();
		String[] result = generateSM4Mac(key, srcData, "1", null);
		long length = key.length() + srcData.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "HsmSM4APIs.generatePBOCMac", length, result[0], startTime);
		return result;
	}
	
	public String[] verifyPBOCMac(String key, byte[] srcData, String mac){
		// Same timing and recording as generatePBOCMac, but the recorded length also adds the
		// MAC's character count.
		long startTime = System.nanoTime();
		String[] result = verifySM4Mac(key, srcData, "1", null, mac);
		long length = key.length() + srcData.length + mac.length();
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "HsmSM4APIs.verifyPBOCMac", length, result[0], startTime);
		return result;
	}
	
	public static String getPBOC3dkgdata(String cardno) {
		// Null or empty input returns null.
		if((cardno==null)||(cardno.length()==0)){
			return null;
		}
		// The card number is parsed as hexadecimal, so a non-hex character throws
		// NumberFormatException.
		BigInteger bi = new BigInteger(cardno,16);
		StringBuffer sb = new StringBuffer();
		// The mask has one F per input digit, so the XOR below gives the digit-wise complement.
		for (int i=0;i<cardno.length();i++) {
			sb.append("F");
		}
		BigInteger binot = bi.xor(new BigInteger(sb.toString(), 16));
		// Each half has at least 16 uppercase hex digits, zero-padded on the left. Example:
		// "1234567890ABCDEF" yields "1234567890ABCDEFEDCBA9876F543210", and "12" yields
		// "0000000000000012" followed by "00000000000000ED". Longer input makes each half longer,
		// since %016X sets only a minimum width.
		cardno = String.format("%1$016X", bi) + String.format("%1$016X", binot);
		return cardno;
	}
	
	public String[] GEAGencryption(String key, byte[] srcData, String encpadflag) {
		long startTime = System.nanoTime();
		String[] result = null;
		// Flag 0 encrypts through dataEncryption with direction 0 and mode 0; flag 1 decrypts with
		// direction 1. Both pass padding flag 0, the no-padding value in encipherSM4's own doc, so
		// padding is added and removed here.
		if("0".equalsIgnoreCase(encpadflag)){
			int len16 = srcData.length % 16;
			int len160 = srcData.length/16;
			if(len16==0){
				result = dataEncryption(key, srcData,"0","0",null,"0",null);
			}else{
				// Unaligned data is extended to the next multiple of 16 with 0x80 followed by
				// zeros, copying only as many of these 15 bytes as needed. Example: 20 bytes
				// become 32, ending in 0x80 and eleven 0x00 bytes. Aligned data gets no padding.
				byte[] by = {(byte) 0x80,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00};
				byte[] tmpby = new byte[(len160+1)*16];
				System.arraycopy(srcData,0,tmpby,0,srcData.length);
				System.arraycopy(by,0,tmpby,srcData.length,tmpby.length-srcData.length);
				result = dataEncryption(key, tmpby,"0","0",null,"0",null);
			}
		}else if("1".equalsIgnoreCase(encpadflag)){
			result = dataEncryption(key, srcData,"1","0",null,"0",null);
			if("0000".equalsIgnoreCase(result[0])){
				if(result.length>=3){
					String pad ="";
					int index=0;
					// Looks for the last "80" in the final 32 hex characters, one block; an even
					// index keeps the cut on a byte boundary. Example: a last block of 11111111,
					// then 80, then 22 zero digits gives index 8, so the final 12 bytes are
					// dropped. A 0x80 at index 0 is not removed.
					pad=result[2].substring(result[2].length()-32);
					index = pad.lastIndexOf("80");
					if (index>0&&index%2==0) {
						result[2] = result[2].substring(0, result[2].length()-32+index);
					}
				}
			}
		}
		// The recorded length is key characters plus data bytes plus flag characters.
		long length = key.length() + srcData.length + encpadflag.length();
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "HsmSM4APIs.GEAGencryption", length, result[0], startTime);
		return result;
	}
	
	/**
	 * GEAG 文件MAC生成，输入数据应为32字节，补0x80及0x00共16字节后计算MAC
	 * @param	key				密钥
	 * @param	srcData			源数据
	 * @return pubdata
	 */
	public String[] GEAGfileMacGenerate(String key, byte[] srcData) {
		long startTime = System.nanoTime();
		String[] pubdata = null;
		String plainPadFlagStr = HsmCmdConstant.MAC_ANSIX;
		String encPadFlagstr = HsmCmdConstant.MAC_BLOCK_ONLY;
		String cbcVec = HsmCmdConstant.DEFAULTSM4IV;
		// Sixteen padding bytes, 0x80 then fifteen zeros, are always appended, so a valid 32-byte
		// input is sent as 48 bytes.
		byte[] retby = new byte[]{(byte) 0x80,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00};
		byte[] srcdata = new byte[srcData.length+retby.length];
		pubdata = new String[2];
		pubdata[0] = "9999";
		
		System.arraycopy(srcData, 0, srcdata, 0, srcData.length);
		System.arraycopy(retby, 0, srcdata, srcData.length, retby.length);
		
		// The length check runs after the copy; any length other than 32 returns 9998 without a
		// request.
		if(srcData.length!=32){
			pubdata[0] = "9998";
			return pubdata;
		}
		
		SM4_MAG cmd = new SM4_MAG();
		cmd.init(null, key, plainPadFlagStr, encPadFlagstr, cbcVec, srcdata);
		this.CryptoRequest(cmd);
		pubdata[0] = cmd.getErrorCode();
		// Code 0000 puts the MAC in slot 1 and code 0004 puts the chaining value there; other
		// codes leave it null.
		if (pubdata[0] != null) {
			if ("0000".compareToIgnoreCase(pubdata[0]) == 0 ) {
				pubdata[1] = cmd.getMAC();
			} else if ("0004".compareToIgnoreCase(pubdata[0]) == 0) {
				pubdata[1] = cmd.getOV();
			}
		}
		// Unlike the other methods that record statistics, this one records the command's length
		// rather than the input size.
		long length = cmd.getCommandLength();
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP.intValue(), "HsmSM4APIs.GEAGfileMacGenerate", length, pubdata[0], startTime);
		return pubdata;
	}
	
	/**
	 * SM4单块数据加解密
	 * @param	dek					密钥
	 * @param	srcData				源数据（byte）
	 * @param	direction			加解密方向（0 加密, 1 解密）
	 * @param	mode				加密模式
	 * @param	cbcVecValue			初始IV
	 * @param	in_padding_flag		输入数据补位标志
	 * @param	out_padding_flag	输出数据补位标志
	 * @return
	 */
	@Deprecated
	public String[] dataEncryption(String dek, byte[] srcData, String direction, String mode, String cbcVecValue, String in_padding_flag, String out_padding_flag){
		String[] pubdata= null;
		String cbcVec="";
		String inpadflag="";
		String outpadflag="";
		
		// Defaults are input padding 2, output padding 0 and IV DEFAULTSM4IV. The two padding
		// flags go to init in the positions where encipherSM4basic passes padding mode and block
		// mode.
		if(in_padding_flag==null||in_padding_flag.length()==0){
			inpadflag = "2";
		}else{
			inpadflag = in_padding_flag;
		}
		if(out_padding_flag==null||out_padding_flag.length()==0){
			outpadflag = "0";
		}else{
			outpadflag = out_padding_flag;
		}
		if(cbcVecValue==null||cbcVecValue.length()==0){
			cbcVec =HsmCmdConstant.DEFAULTSM4IV;
		}else{
			cbcVec = cbcVecValue;
		}
		// Four slots: code, output length, output hex and chaining value.
		pubdata = new String[4];
		pubdata[0] = "9999";
		
		// A mode other than the ECB and CBC constants, or a direction other than 0 or 1, returns
		// 9999 without a request.
		if(mode.equalsIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_ECB)||mode.equalsIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC)){
			SM4_ENC maencc = null;
			SM4_DEC madecc = null;
			if("0".equalsIgnoreCase(direction)){
				maencc = new SM4_ENC();
				maencc.init(null, dek, mode, inpadflag, outpadflag, cbcVec, srcData);
				this.CryptoRequest(maencc);
				pubdata[0] = maencc.getErrorCode();
				if(maencc.isReturnCodeNormal()){
					pubdata[2] = Hex.toHexString(maencc.getReturnedData());
					// Slot 3 lets a caller continue chaining across calls, as fileEncryption does.
					pubdata[1] = maencc.getOutLen().toString();
					pubdata[3] = maencc.getOV();
				}	
			}
			if("1".equalsIgnoreCase(direction)){
				madecc = new SM4_DEC();
				madecc.init(null, dek, mode, inpadflag, outpadflag, cbcVec, srcData);
				this.CryptoRequest(madecc);
				pubdata[0] = madecc.getErrorCode();
				if(madecc.isReturnCodeNormal()){
					pubdata[2] = Hex.toHexString(madecc.getrOutData());
					pubdata[1] = madecc.getOutLen().toString();
					pubdata[3] = madecc.getOV();
				}
			}
		}
		return pubdata;
	}
	
	/**
	 * 加解密文件
	 * @param workKey		工作密钥
	 * @param srcFile		源文件
	 * @param dstFile		目标文件
	 * @param direction		加解密方向
	 * @param mode			加密模式
	 * @return
	 */
	@Deprecated
	public boolean fileEncryption(String workKey, File srcFile, File dstFile, String direction, String mode){
		boolean flag = false;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		// 初始化一个大小为512k的缓冲区
		int bufferSize = 32 * 16 * 1024;
		int len = -1;
		try {
			// Unlike encipherFile, access is not checked first; an open failure throws into the
			// catch below and returns false.
			bis = new BufferedInputStream(new FileInputStream(srcFile), bufferSize);
			bos = new BufferedOutputStream(new FileOutputStream(dstFile), bufferSize);

			byte[] buffer = new byte[4096];
			String cbcVec=HsmCmdConstant.DEFAULTSM4IV;
			String[] pubdata = null;
			int i=1;
			do {
				// Math.max turns end-of-stream (-1) into 0, so an empty file sends a zero-length
				// final chunk.
				len = Math.max(0, bis.read(buffer, 0, buffer.length));

				// While bytes remain, the whole 4096-byte buffer is sent with output flag 1. The
				// last read is trimmed to len and sent with flag 2, in the block-mode position
				// encipherFile fills with 1 and 2.
				if(bis.available()>0){
					pubdata = dataEncryption(workKey, buffer, direction, mode, cbcVec,"2", "1");
				}else{ // 最后一段数据
					byte[] tmp_buf = new byte[len];
					System.arraycopy(buffer, 0, tmp_buf, 0, len);
					if(logger.isDebugEnabled()){
						logger.debug("第 [{}] 次处理输入 [{}] ", len, Hex.toHexString(tmp_buf));
					}
					pubdata = dataEncryption(workKey, tmp_buf, direction, mode, cbcVec,"2", "2");
				}
				// Any non-0000 code or missing output returns false; the destination keeps what
				// was already written.
				if(!"0000".equalsIgnoreCase(pubdata[0])){
					bis.close();
					bos.close();
					return false;
				} 
				if(pubdata[2]==null){
					bis.close();
					bos.close();
					return false;
				}
				if(logger.isDebugEnabled()){
					logger.debug("第 [{}] 次处理得到的数据 [{}] ", len, pubdata[2]);
				}
				bos.write(Hex.decode(pubdata[2]));
				// The chaining value is replaced only when one is returned; otherwise the previous
				// IV is reused for the next chunk.
				if(pubdata[3]!=null){
					cbcVec = pubdata[3];
				}
				// Progress is logged every 500 rounds, using i*4096 as the byte count.
				if(i%500==0){
					logger.info("[{}] 完成 [{}] 次处理，处理数据量(字节)：[{}] ", Util.getDateTime(), i, i*4096);	
				}
				i++;
			} while (bis.available() > 0);
		} catch (Exception e) {
			e.printStackTrace();
			return flag;
		} finally {
			try {
				// 关闭流
				if(bis!=null){
					bis.close();
				}
				if(bos!=null){
					bos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		flag = true;
		return flag;
	}
    
    /**
	 * 产生SM4-KCV
	 * @param	workKey				生成kcv的密钥
	 * @return	String[0] 返回码
   	 * 			String[1] kcv
	 */
	public String[] GetSM4Kcv(String workKey){
		String[] pubdata = null;
		pubdata = new String[4];
		pubdata[0] = "9999";
		
		// Only a 0000 code, compared ignoring case, fills slot 1 with the KCV.
		SM4_KCV cmd = new SM4_KCV();
		cmd.init(null, workKey);
		this.CryptoRequest(cmd);
		pubdata[0] = cmd.getErrorCode();
		if (pubdata[0] != null && "0000".compareToIgnoreCase(pubdata[0]) == 0) {
			pubdata[1] = cmd.getKCV();
		}
		return pubdata;
	}
	
	/**
	 * SM4密钥转加密
	 * @param	dstKey				保护密钥
	 * @param	workKey				待转加密的密钥
	 * @param	keyType				密钥类型（DEK 或 KEK）
	 * @return
	 */
	public String[] keyExport(String dstKey, String workKey, String keyType){
		String[] pubdata = null;
		pubdata = new String[3];
		pubdata[0] = "9999";
		
		// Only DEK or KEK in any case are accepted; others return 9997 unsent. KEK uses SM4_L2Z
		// and DEK uses SM4_LTZ, both initialised with the working key before the protecting key.
		if(!("DEK".equalsIgnoreCase(keyType)||"KEK".equalsIgnoreCase(keyType))){
			pubdata[0] = _ENCRYPTION_PORT_PARAM_;
			return pubdata;
		}else{
			if("KEK".equalsIgnoreCase(keyType)){
				SM4_L2Z cmd = null;
				cmd = new SM4_L2Z();
				cmd.init(null, workKey, dstKey);
				this.CryptoRequest(cmd);
				pubdata[0] = cmd.getErrorCode();
				if (cmd.isReturnCodeNormal()) {
					// Slot 1 holds the key returned by the device and slot 2 its KCV.
					pubdata[1] = cmd.getKey();
					pubdata[2] = cmd.getKCV();
				}	
			}
			if ("DEK".equalsIgnoreCase(keyType)) {
				SM4_LTZ cmd = null;
				cmd = new SM4_LTZ();
				cmd.init(null, workKey, dstKey);
				this.CryptoRequest(cmd);
				pubdata[0] = cmd.getErrorCode();
				if (cmd.isReturnCodeNormal()) {
					pubdata[1] = cmd.getKey();
					pubdata[2] = cmd.getKCV();
				}
			}
		}
		return pubdata;
	}
}
