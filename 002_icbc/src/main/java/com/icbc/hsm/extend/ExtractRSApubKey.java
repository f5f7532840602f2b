package com.icbc.hsm.extend;

import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.RSA_KIM;
import com.icbc.hsm.socket.base.HostInfo;
import com.icbc.hsm.socket.pool.HsmConnectionPool;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractRSApubKey {
	/**
	 * 1048位十六进制字符：16位头部、512位模数、512位公钥指数、8位尾部
	 */
	public final static String PATTERN_KEY_TYPE_RSA_PUB = new String("\\p{XDigit}{1048}");
	
	/**
	 * reformat RSA publickey as x.509 format
	 * <p>
	 * @param publickey key exported from hsm
	 * @return publickey as x.509 format, Base64 encoded
	 */
	public static byte[] reformatRSApubKey(byte[] publickey){
		String key = new String(publickey);
		if (!key.matches("\\p{ASCII}*")){
			return null;// 非ASCII字符
		}
		if ((key != null) && (key.matches(PATTERN_KEY_TYPE_RSA_PUB))){
			String modulus = key.substring(16, 528);
			String exp = key.substring(528, 1040);
			
			BigInteger mod = new BigInteger(modulus, 16);
			BigInteger  pubExp = new BigInteger(exp, 16);
			
			KeyFactory  fact ;
			RSAPublicKey  ralPublicKey;
			byte [] key_x509 = null;
			try {
				fact = KeyFactory.getInstance("RSA");
				ralPublicKey = (RSAPublicKey) fact.generatePublic(new RSAPublicKeySpec(mod, pubExp));
				key_x509 = ralPublicKey.getEncoded();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return Base64.toBase64String(key_x509).getBytes();
		}else{
			return null;
		}
	}
	
	
	/**
	 * return RSA public key exponent
	 */
	public static String getRSApubExp(byte[] publickey){
		String key = new String(publickey);
		if (!key.matches("\\p{ASCII}*")){
			return null;
		}
		if ((key != null) && (key.matches(PATTERN_KEY_TYPE_RSA_PUB))){
			return key.substring(528, 1040);
		}else{
			return null;
		}
	}
	
	/**
	 * return RSA public key modulus
	 */
	public static String getRSAmodulus(byte[] publickey){
		String key = new String(publickey);
		if (!key.matches("\\p{ASCII}*")){
			return null;
		}
		if ((key != null) && (key.matches(PATTERN_KEY_TYPE_RSA_PUB))){
			return key.substring(16, 528);
		}else{
			return null;
		}
	}
	
	
	public static boolean writeFile(String fname, byte[] bcontent){
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(fname);
			os.write(bcontent);			
			os.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		}
	}
	
	/**
	 * read file
	 */
	public static byte[] readFile(String fname){
		FileInputStream is = null;
		try {
			is = new FileInputStream(fname);
			byte bFile[] = new byte [is.available()];
			is.read(bFile);			
			is.close();
			return bFile;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e1) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	
	/**
	 * extract RSA public key from X.509 encoded public key (format: DER or BASE64)
	 * and convert it to the hsm key format
	 * <p>
	 * @param RSAcertificateX509
	 *            X.509 encoded public key in DER format or BASE64 format
	 * @param info
	 *            HSM information
	 * @return public key in hsm format, or null if the hsm returns an error
	 * @throws Exception
	 */
	public static String parseX509(byte[] RSAcertificateX509, HostInfo info) throws Exception{
		byte [] cer = (RSAcertificateX509 == null) ? null : Arrays.copyOf(RSAcertificateX509, RSAcertificateX509.length);
		if (cer == null) {
			return null;
		}
		String s = new String(cer);
		if (s.matches("[\\p{Alnum}+/\\p{Space}]+[=]{0,2}")) { //perhaps val of Base64
			cer = Base64.decode(s);
		}
		
		KeyFactory fact = KeyFactory.getInstance("RSA");
		RSAPublicKey ralPublicKey;
		ralPublicKey = (RSAPublicKey) fact.generatePublic(new X509EncodedKeySpec(cer));
		BigInteger pubExp = ralPublicKey.getPublicExponent();
		BigInteger number = ralPublicKey.getModulus();		
		
		String ralkey = null;
		RSA_KIM  kim =  HsmRSAAPIs.buildRSAKIMReq("0", number.toString(16), pubExp.toString(16));
		
		HsmConnectionPool.getInstance().quickInitPool(info);	
		kim.setResponse(HsmConnectionPool.getInstance().CryptoRequest(kim.getCommandinByte()));

		if (AbstractHsmCmd.isReturnCodeNormal(kim.getReturnCode())){
			ralkey = kim.getRSApublicKey();
		}
		return ralkey;
	}
	
	/**
	 * extract RSA modulus and public exponent from X.509 encoded public key (format: DER or BASE64)
	 * <p>
	 * @param RSAcertificateX509
	 * X.509 encoded public key in DER format or BASE64 format
	 * @return BigInteger[2]{0:modulus /1:public exponent}
	 * @throws Exception
	 */
	public static BigInteger[] parseX509(byte[] RSAcertificateX509) throws Exception{
		byte [] cer = Arrays.copyOf(RSAcertificateX509, RSAcertificateX509.length);
		if (cer == null) {
			return null;
		}
		String s = new String(cer);
		if (s.matches("[\\p{Alnum}+/\\p{Space}]+[=]{0,2}")) { //val of Base64
			cer = Base64.decode(s);
		}
		
		KeyFactory fact = KeyFactory.getInstance("RSA");
		RSAPublicKey ralPublicKey;

		ralPublicKey = (RSAPublicKey) fact.generatePublic(new X509EncodedKeySpec(cer));
		BigInteger pubExp = ralPublicKey.getPublicExponent();
		BigInteger modulus =  ralPublicKey.getModulus();
		
		return new BigInteger[]{modulus,pubExp};
	}	

	public static void main(String[] args) throws Exception{
		if (args.length != 5){
			return;
		}
		Logger logger = LoggerFactory.getLogger(ExtractRSApubKey.class);
		
		if ("0".equalsIgnoreCase(args[0])){
			String rpubFile = args[1];
			String outFile = args[2];
			byte [] spkey = readFile(rpubFile);
			if (logger.isDebugEnabled())
				logger.debug("modulus\n [{}] ",  getRSAmodulus(spkey));
			if (logger.isDebugEnabled())
				logger.debug("exponent\n [{}] ", getRSApubExp(spkey));
			
			
			if (logger.isDebugEnabled())
				logger.debug("x509 format\n [{}] ", Hex.toHexString(reformatRSApubKey(spkey)));
			
			logger.debug("save file: [{}] ",writeFile(outFile, reformatRSApubKey(spkey)));
		}

		if ("1".equalsIgnoreCase(args[0])){
			String x509 = args[1];
			String outFile = args[2];
			byte [] spkey = readFile(x509);
			HostInfo info = new HostInfo();
			info.setHostIp(args[3]);
			info.setPort(Integer.parseInt(args[4]));
			
			String certx509 = parseX509(spkey,info);
			if (logger.isDebugEnabled())
				logger.debug("上送的是加密服务层公钥 [{}] ", certx509);
			if (certx509 == null) {
				logger.error("hsm returned an error, no public key to save");
				return;
			}
			logger.debug("save file: [{}]", writeFile(outFile, certx509.getBytes()));
		}
		
	}
}
