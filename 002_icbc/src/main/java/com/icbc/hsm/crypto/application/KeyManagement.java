/*
 * Wraps the HSM command classes HsmDESAPIs, HsmSM4APIs, HsmSM2APIs and HsmRSAAPIs behind
 * key-management calls that generate, import, diversify and check DES, SM4, AES, SM2 and RSA keys.
 * Most methods turn a key usage name such as PIK, MAK, DEK or KEK into a four-character code,
 * build a new API object for the call, forward the arguments and return the API's String array,
 * whose element 0 is a return code. Around that call they take System.nanoTime and report the
 * method name, the summed argument lengths and the outcome to StatService. The only shared state
 * is the localKEK/localDEK pair, which importSM4Key2 creates lazily under a lock and reuses on
 * later calls to the same instance. The static get* helpers cut fixed offsets out of hex strings
 * and make no device call.
 */
package com.icbc.hsm.crypto.application;

import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.api.HsmSM2APIs;
import com.icbc.hsm.crypto.api.HsmSM4APIs;
import com.icbc.hsm.crypto.api.SM2envelope;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.extend.ICBCreformatter;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.Util4file;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 密钥管理
 */
public class KeyManagement {

    /**
     * Static logger shared by every instance, used for import check-value mismatches and for
     * certificate reading and parsing errors.
     */
    private static Logger logger = LoggerFactory.getLogger(KeyManagement.class);
    
    
    
    
    /**
    *  生成对称密钥-api1
    * @param keyType 密钥用途类型 1字节
    * @param checkValue  3字节密钥校验值，可为null(实际返回密钥校验值的头3个字节)
    * @return 头 返回码  1:密钥类型  2:密钥类型 + 32H 密钥值  3:密钥校验值ziped(6HEX)
    */
	   public String[] generateDESkey(String keyType,String checkValue){
		   
	      // The start time is taken before any work, so the duration given to insertPerformance
	      // covers name mapping, the device call and result handling.
	      long start=System.nanoTime();
		   
	    	 HsmDESAPIs api=new HsmDESAPIs();
	    	 
	    	 String keyTypeMapped=null;
	    	 
	    	 // Matching ignores case, so "pik" and "PIK" give the same code; any other name, KEK
	    	 // included in this method, leaves keyTypeMapped null, and that null is forwarded to
	    	 // the API unchanged.
	    	 if("PIK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0050";
	    	 }
	    	 else if ("MAK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0070";
	    	 }
	    	 else if ("DEK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0040";
	    	 }
	    	 
	    	// The scheme is fixed to HsmCmdConstant.TRIPLE and the third argument to "00000000";
	    	// checkValue may be null and is passed through as given.
	    	String[] ret=api.generateRandomKey( keyTypeMapped, HsmCmdConstant.TRIPLE, "00000000", checkValue);
			// The statistics record the total character count of the non-null inputs: keyType
			// "PIK" with checkValue "A1B2C3" gives 3 + 6 = 9. keyType must be non-null, since its
			// length is read on both branches.
			long inputLength=0;
			 
			 if(checkValue==null){
					inputLength=keyType.length();
			 }
			 else {
				 
					inputLength=keyType.length();
					inputLength+=checkValue.length();
				 
			 }
		       
	        // isReturnCodeNormal(ret[0]) turns the device's return code into the success flag
	        // stored with the timing, so ret must have at least one element.
	        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.generateDESkey", inputLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), start);

	    	
	    	return ret;
	    	
	    	
  }
	   
	   
	   /**
	    *  生成对称密钥-api1
	    * @param keyType 密钥用途类型 1字节
	    * @return 头 返回码  1:密钥类型  2:密钥类型 + 32H 密钥值  3:密钥校验值ziped(6HEX)
	    */
		   public String[] generateDESkey2(String keyType,String checkValue,String keyScheme){
			   
			   long start=System.nanoTime();
				   
		    	 HsmDESAPIs api=new HsmDESAPIs();
		    	 
		    	 String keyTypeMapped=null;
		    	 
		    	 if("PIK".equalsIgnoreCase(keyType)){
		    		 keyTypeMapped="0050";
		    	 }
		    	 else if ("MAK".equalsIgnoreCase(keyType)){
		    		 keyTypeMapped="0070";
		    	 }
		    	 else if ("DEK".equalsIgnoreCase(keyType)){
		    		 keyTypeMapped="0040";
		    	 }
		    	 else if ("KEK".equalsIgnoreCase(keyType)){
		    		 keyTypeMapped="0010";
		    	 }
		    	 
		    	 String kk=null;
		    	 
		    	 // keyScheme is matched to one of the HsmCmdConstant schemes by name, ignoring
		    	 // case; an unmatched scheme leaves kk null, and it is still sent to
		    	 // generateRandomKey.
		    	 if("SINGLE".equalsIgnoreCase(keyScheme)){
		    		
		    		 kk=HsmCmdConstant.SINGLE;
		    	 }
		    	 else if ("DOUBLE".equalsIgnoreCase(keyScheme)){
		    		
		    		 kk=HsmCmdConstant.DOUBLE;
		    	 }
		    	 else if ("TRIPLE".equalsIgnoreCase(keyScheme)){
		    		 
		    		 kk=HsmCmdConstant.TRIPLE;
		    				 
		    	 }
		    	
				 
		    	String[] ret=api.generateRandomKey( keyTypeMapped, kk, "00000000", checkValue);
				// keyScheme is counted on both branches, so it must be non-null even though an
				// unmatched value is otherwise tolerated.
				long inputLength=0;
				 
				 if(checkValue==null){
						inputLength=keyType.length();
						inputLength+=keyScheme.length();
				 }
				 else {
					 
						inputLength=keyType.length();
						inputLength+=checkValue.length();
						inputLength+=keyScheme.length();
					 
				 }
			       
		        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP,
		        		"KeyManagement.generateDESkey2", inputLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), start);

		    	
		    	return ret;
		    	
		    	
	  }
		   	   

	   
	   
	   
	   /**
	    * 对称密钥导入
	    * @param keyType
	    * @param keyData
	    * @param checkValue
	    * @return
	    */
	   public String[] importDESkey(String keyType,String keyData,String keyScheme,String checkValue){
		   

		 long start=System.nanoTime();

	    	 HsmDESAPIs api=new HsmDESAPIs();
	    	 
	    	 String keyTypeMapped=null;
	    	 
	    	 if("PIK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0050";
	    	 }
	    	 else if ("MAK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0070";
	    	 }
	    	 else if ("DEK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0040";
	    	 }
	    	 
	    	 // keyScheme is passed through unmapped here; on a normal return ret[2] holds the
	    	 // check value the device computed for the imported key.
	    	 String[] ret=api.importKey(keyTypeMapped, keyScheme, keyData);
	    	 
	    	 
	    	 // The comparison runs only after a normal return, so a device failure is returned
	    	 // untouched; a null checkValue skips the comparison entirely.
	    	 if(AbstractHsmCmd.isReturnCodeNormal(ret[0])){
	    		 
	    		 String resCheckValue=ret[2];
	    		 
	    		 if(checkValue!=null){
	    			 // A prefix match lets a caller send a short check value: "ABC123" accepts a
	    			 // device value "ABC1234F...". On mismatch the log shows only as many device
	    			 // characters as the caller sent.
	    			 if(!resCheckValue.startsWith(checkValue)){

	    				 logger.error("importDESkey fail, check value not match! "+"上送的是chekvalue [{}] ，导入加密机算出的是value [{}]", checkValue, resCheckValue.substring(0,Math.min(checkValue.length(), resCheckValue.length())));
	    				 // The device result is replaced with code "1234" and the key and check
	    				 // value are cleared, so a caller never receives a key whose check value
	    				 // disagreed; the statistics call below also sees this overwritten code.
	    				 ret[0]="1234";
	    			     ret[1]=null;
	    				 ret[2]=null;
	    			 }
	    		 }
	    		 
	    	 }
	    	 
	    	 
	    	 
	    	 long inputLength=0;
			 
			 if(checkValue==null){
				 inputLength=keyType.length();
					inputLength+=keyData.length();
					inputLength+=keyScheme.length();
			 }
			 else {
				 
				 inputLength=keyType.length();
					inputLength+=keyData.length();
					inputLength+=keyScheme.length();
					inputLength+=checkValue.length();
				 
			 }
	       
	        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.importDESkey", inputLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), start);

	    	return ret;
	   }
		   
	   
	   
	   /**
	     *  生成双倍长对称密钥-api5
	     * @param keyType 密钥用途类型 1字节
	     * @param kcv 3 字节密钥校验值，可为 NULL(实际返回密钥校验值的头 3 个字节)
	     * @return
	     */
		   public String[] generateDESkey1(String keyType,String kcv){
			   
		 long start=System.nanoTime();

		     HsmRSAAPIs api=new HsmRSAAPIs();
		    	 
		    	 String keyTypeMapped=null;
		    	 
		    	 if("PIK".equalsIgnoreCase(keyType)){
		    		 keyTypeMapped="0050";
		    	 }
		    	 else if ("MAK".equalsIgnoreCase(keyType)){
		    		 keyTypeMapped="0070";
		    	 }
		    	 else if ("DEK".equalsIgnoreCase(keyType)){
		    		 keyTypeMapped="0040";
		    	 }
		    	 
		    	// Although the key is DES, the call goes through HsmRSAAPIs.desKeyGenerate with
		    	// kcv first and a fixed third argument "3".
		    	String[] ret=api.desKeyGenerate(kcv, keyTypeMapped,"3");
		    	
		    	
		    	
		    	// kcv is counted only when it is not null, since the parameter note
		    	// allows null.
		    	long inputLength=keyType.length();
		    	       if(kcv!=null) inputLength+=kcv.length();
		    	       
		        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.generateDESkey1", inputLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), start);

		    	return ret;
			   
   }
		   
		   
		   /**
		    * 导入对称密钥-API6
		    * @param keyType
		    * @param keyHex
		    * @return
		    */
		   
		   public synchronized  static String[] importDESkey(String keyType,String kcv,String keyHex){

			 // This overload is static and synchronized, so its callers and those of the static
			 // importAESkey queue on the KeyManagement class lock; it shares its name and
			 // statistics label with the four-argument instance importDESkey.
			 long start=System.nanoTime();

	    	 HsmRSAAPIs api=new HsmRSAAPIs();
	    	 
	    	 String keyTypeMapped=null;
	    	 
	    	 if("PIK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0050";
	    	 }
	    	 else if ("MAK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0070";
	    	 }
	    	 else if ("DEK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0040";
	    	 }
	    	 
	    	 // keyHex is decoded to bytes before the call, so it must be valid hex; the device
	    	 // result is returned with no check-value comparison.
	    	 String[] ret=api.desKeyImport(kcv, keyTypeMapped, Hex.decode(keyHex));
	    	 
	    	 // kcv's length is read with no null test, so this overload needs a non-null kcv.
	    	 long inputLength=keyType.length();
	    	 inputLength+=kcv.length();
	    	 inputLength+=keyHex.length();
	    	 
	        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.importDESkey", inputLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), start);

	    	 return ret;
	  }
	   
	   
		   
		   /**
		    * 双倍长密钥分散
		    * @param keyData
		    * @param keyScheme
		    * @param diversifier
		    * @return
		    */
		   public String[] diversifyDESkey(String keyData, String keyScheme, String diversifier){
			   
			   long start=System.nanoTime();
			   HsmDESAPIs api=new HsmDESAPIs();
			   
			   String[] ret=api.diversifyKey( keyData, keyScheme, diversifier);
				 
				 // keyScheme may be null; the branch only decides whether its length is added,
				 // while keyData and diversifier are counted on both branches and must be
				 // non-null.
				 long inputLength=0;
				 
				 if(keyScheme==null){
					 inputLength=keyData.length();
					 inputLength+=diversifier.length();
				 }
				 else {
					 
					 inputLength=keyData.length();
					 inputLength+=keyScheme.length();
					 inputLength+=diversifier.length();
					 
				 }
			       
			 StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.diversifyDESkey", inputLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), start);

				 
				 return ret;
			   
		   }
		   
		   
		   
		   /**
	    *  SM4对称密钥生成-api1
	    * @param keyType 密钥用途类型 1字节
	    * @param checkValue  3字节密钥校验值，可为null(实际返回密钥校验值的头3个字节)
	    * @return 头 返回码  1:密钥类型  2:密钥类型 + 32H 密钥值  3:密钥校验值ziped(6HEX)
	    */
	   public String[] generateSM4key(String keyType,String checkValue){
		   
	      long start=System.nanoTime();
		   
	    	 HsmSM4APIs api=new HsmSM4APIs();
	    	 
	    	 String keyTypeMapped=null;
	    	 
	    	 if("PIK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0050";
	    	 }
	    	 else if ("MAK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0070";
	    	 }
	    	 else if ("DEK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0040";
	    	 }
	    	 else if ("KEK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0010";
	    	 }
	    	 
	    	// The SM4 generator takes no scheme argument; the second argument is fixed to
	    	// "00000000" and checkValue, possibly null, is forwarded.
	    	String[] ret=api.generateRandomKey( keyTypeMapped,"00000000", checkValue);
			long inputLength=0;
			 
			 if(checkValue==null){
					inputLength=keyType.length();
			 }
			 else {
				 
					inputLength=keyType.length();
					inputLength+=checkValue.length();
				 
			 }
		       
	        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.generateSM4key", inputLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), start);

	    	
	    	return ret;
	    	
	    	
  }
	   
	   
	   /**
	    * 导入SM4密钥 ICBC-API20
	    * @param keyType 密钥用途类型 1字节  设备自动补到4字节
	    * @param keyData 密钥类型 + 32H 密钥值
	    * @param keySchemeTable 校验密钥
	    * @param checkValue 
	    * @return
	    */
	  
	   public String[] importSM4key( String keyType, String keyData,String keySchemeTable,String checkValue){
		   
		 long start=System.nanoTime();

	    	 HsmSM4APIs api=new HsmSM4APIs();
	    	 
	    	 String keyTypeMapped=null;
	    	 
	    	 if("PIK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0050";
	    	 }
	    	 else if ("MAK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0070";
	    	 }
	    	 else if ("DEK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0040";
	    	 }
	    	 else if ("KEK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0010";
	    	 }
	    	 
	    	 String[] ret=null;
	    	 
	    	 // KEK keys are imported through importKey2, and every other type, an unmatched one
	    	 // included, through importKey; both receive the same mapped type, keySchemeTable,
	    	 // keyData and "00000000".
	    	 if("KEK".equalsIgnoreCase(keyType))
	    	    ret=api.importKey2(keyTypeMapped, keySchemeTable,keyData,"00000000");
	    	 else
	    		 ret=api.importKey(keyTypeMapped, keySchemeTable,keyData,"00000000");
	    	 
	    	 
	    	 // On a normal return ret[2] holds the device check value; it must be non-null here,
	    	 // because both the prefix test and the info log call methods on it.
	    	 if(AbstractHsmCmd.isReturnCodeNormal(ret[0])){
	    		 
	    		 String csValue=ret[2];
	    		 
	    		 // When checkValue is null the key is accepted without comparison and the device's
	    		 // full check value is logged at info level instead.
	    		 if(checkValue!=null){
	    			 // Same prefix rule and same "1234" replacement as the four-argument
	    			 // importDESkey, so a mismatch clears ret[1] and ret[2].
	    			 if(!csValue.startsWith(checkValue)){

	    				 logger.error("importSM4key fail, check value not match! "+"上送的是chekvalue [{}] ，导入加密机算出的是value [{}] ", checkValue, csValue.substring(0,Math.min(checkValue.length(), csValue.length())));
	    				 ret[0]="1234";
	    			     ret[1]=null;
	    				 ret[2]=null;
	    			 }
	    		 }
	    		 else
	    			 logger.info("checkvalue送null默认不对工作密钥做校验，上送的是chekvalue [{}] ，加密机算chekvalue是 [{}] ", checkValue, csValue.substring(0,csValue.length()));
	    	 }
	    	 
	    	 
	    	 long inputLength=0;
			 
			 if(checkValue==null){
				 inputLength=keyType.length();
					inputLength+=keyData.length();
					inputLength+=keySchemeTable.length();
			 }
			 else {
				 
				 inputLength=keyType.length();
					inputLength+=keyData.length();
					inputLength+=keySchemeTable.length();
					inputLength+=checkValue.length();
				 
			 }

	        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.importSM4key", inputLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), start);

	    	return ret;
	  }
		   
		   

	   
	     /**
	     *  SM4密钥生成-api5
	     * @param keyType 密钥用途类型 1字节
	     * @param kcv 3 字节密钥校验值，可为 NULL(实际返回密钥校验值的头 3 个字节)
	     * @return
	     */
		   public String[] generateSM4key1(String keyType,String kcv){
			   
		 long start=System.nanoTime();

		     HsmSM2APIs api=new HsmSM2APIs();
		    	 
		    	 String keyTypeMapped=null;
		    	 
		    	 if("PIK".equalsIgnoreCase(keyType)){
		    		 keyTypeMapped="0050";
		    	 }
		    	 else if ("MAK".equalsIgnoreCase(keyType)){
		    		 keyTypeMapped="0070";
		    	 }
		    	 else if ("DEK".equalsIgnoreCase(keyType)){
		    		 keyTypeMapped="0040";
		    	 }
		    	 
		    	// SM4 generation goes through HsmSM2APIs. kcv may be null; its length is counted
		    	// only when it is present.
		    	String[] ret=api.sm4KeyGenerate(kcv, keyTypeMapped);
		    	
		    	
		    	
		    	long inputLength=0;
		    	
		    	 inputLength=keyType.length();
			     if(kcv!=null) inputLength+=kcv.length();
		    	       
		        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.generateSM4key1", inputLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), start);
		    	
		    	return ret;
			   
		   }
		   
		   
		   /**
		     *  SM4密钥生成-api22
		     * @param keyType 密钥用途类型 1字节
		     * @param kcv 3 字节密钥校验值，可为 NULL(实际返回密钥校验值的头 3 个字节)
		     * @return
		     */
		   public String[] generateSM4key1(String keyType,String kcv,String keyScheme){
			   
		 long start=System.nanoTime();
		   
		     HsmSM2APIs api=new HsmSM2APIs();
		    	 
		    	 String keyTypeMapped=null;
		    	 
		    	 if("PIK".equalsIgnoreCase(keyType)){
		    		 keyTypeMapped="0050";
		    	 }
		    	 else if ("MAK".equalsIgnoreCase(keyType)){
		    		 keyTypeMapped="0070";
		    	 }
		    	 else if ("DEK".equalsIgnoreCase(keyType)){
		    		 keyTypeMapped="0040";
		    	 }
		    	 
		    	// keyScheme is forwarded unmapped as a third argument to sm4KeyGenerate, after kcv
		    	// and the mapped type.
		    	String[] ret=api.sm4KeyGenerate(kcv, keyTypeMapped,keyScheme);
		    	
		    	long inputLength=0;
		    	
		    	inputLength=keyType.length();
			    if(kcv!=null) inputLength+=kcv.length();
			    // keyScheme is counted with no null test, so unlike kcv it must be present.
			    inputLength+=keyScheme.length();
			    
		    	       
		        // Timing is recorded under the same name as the two-argument generateSM4key1, so
		        // the statistics do not tell the two overloads apart.
		        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.generateSM4key1", inputLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), start);

		    	
		    	return ret;
		   }
		   
		   
		   
		   /**
		    * 导入SM4密钥-api7
		    * @param keyType
		    * @param keyHex
		    * @return
		    */
		   public String[] importSM4key(String keyType,String kcv,String keyHex){
			   
		 long start=System.nanoTime();
		   
		   HsmSM2APIs api=new HsmSM2APIs();
	    	 
	    	 String keyTypeMapped=null;
	    	 
	    	 if("PIK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0050";
	    	 }
	    	 else if ("MAK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0070";
	    	 }
	    	 else if ("DEK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0040";
	    	 }
	    	 
	    	 // As in the static importDESkey, keyHex is hex-decoded and kcv must be non-null for
	    	 // the length sum, but this instance method takes no lock.
	    	 String[] ret=api.sm4KeyImport(kcv, keyTypeMapped, Hex.decode(keyHex));
	    	 
	    	 long inputLength=0;
	    	 
	    	 inputLength=keyType.length();
	    	 inputLength+=kcv.length();
	    	 inputLength+=keyHex.length();
	    	 
	        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.importSM4key", inputLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), start);
	    	
	    	 return ret;
		   }
		   
		   
		   /**
		    * 导入SM4密钥-api18
		    * @param keyType
		    * @param keyHex
		    * @return
		    */
		   public String[] importSM4key1(String keyType,String kcv,String keyHex,String keyScheme){
			   
		 long start=System.nanoTime();
		   
		   HsmSM2APIs api=new HsmSM2APIs();
	    	 
	    	 String keyTypeMapped=null;
	    	 
	    	 if("PIK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0050";
	    	 }
	    	 else if ("MAK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0070";
	    	 }
	    	 else if ("DEK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0040";
	    	 }
	    	 
	    	 // keyScheme is added as a fourth argument; all four inputs are counted below, so none
	    	 // may be null.
	    	 String[] ret=api.sm4KeyImport(kcv, keyTypeMapped, Hex.decode(keyHex), keyScheme);
	    	 
	    	 long inputLength=0;
	    	 
	    	 inputLength=keyType.length();
	    	 inputLength+=kcv.length();
	    	 inputLength+=keyHex.length();
	    	 inputLength+=keyScheme.length();
	    	 
	        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.importSM4key1", inputLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), start);

	    	
	    	 return ret;
		   }
		   
		   
		   
		   /**
		    * SM4密钥分散
		    * @param keyData
		    * @param keyScheme
		    * @param diversifier
		    * @return
		    */
		   public String[] diversifySM4key(String keyData, String keyScheme, String diversifier){
			   
			   long start=System.nanoTime();
			   
			   HsmSM4APIs api=new HsmSM4APIs();
			   
			   // Mirrors diversifyDESkey through HsmSM4APIs; again only keyScheme may be null, and
			   // it then simply drops out of the length sum.
			   String[] ret=api.diversifyKey( keyData, keyScheme, diversifier);
				 
				 long inputLength=0;
				 
				 if(keyScheme==null){
					 inputLength=keyData.length();
					 inputLength+=diversifier.length();
				 }
				 else {
					 
					 inputLength=keyData.length();
					 inputLength+=keyScheme.length();
					 inputLength+=diversifier.length();
					 
				 }
			       
			 StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.diversifySM4key", inputLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), start);

				 
				 return ret;
			   
		   }
		   
		   
		   /**
		    * SM2双证书密钥对生产
		    * @return
		    */
		   public String[] generateSM2keyPair(){
			   
			   long start=System.nanoTime();
			   
			   HsmSM2APIs api=new HsmSM2APIs();
			   
			   // The only argument is the fixed "0", and the method has no inputs, so the
			   // statistics record an input length of 0.
			   String[] ret=api.sm2KeyPairGenerate("0");
			   
			  
		        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.generateSM2keyPair", 0, AbstractHsmCmd.isReturnCodeNormal(ret[0]), start);

			   
			   return ret;
			   
		   }
		   
		   
		   /**
		    * RSA密钥对生成
		    * @param rsaKeyLength
		    * @return
		    */
		   public String[] generateRSAkeyPair(String rsaKeyLength){
			   
			   long start=System.nanoTime();
			   
			   HsmRSAAPIs api=new HsmRSAAPIs();
			   
			   // rsaKeyLength is forwarded as a string after the fixed "0"; it must be non-null
			   // because its length is recorded.
			   String[] ret=api.RSAkeyPairGenerate("0", rsaKeyLength);
			   
		         long inputLength=rsaKeyLength.length();
		         
		         StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.generateRSAkeyPair", inputLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), start);

			   
			   
			   return ret;
			   
		   }
		   
		   /**
		    * 导入sm2public KEY
		    * @param keyX
		    * @param keyY
		    * @return
		    */
		   
		   public String[] importSM2publicKey(String keyX,String keyY){
			   
		 long start=System.nanoTime();
		   
		   HsmSM2APIs api=new HsmSM2APIs();
		   
		   String type="0";
		   
		   // keyX and keyY are passed as given after the fixed type "0"; both lengths are summed
		   // below, so neither may be null.
		   String[] ret=api.sm2PubKeyImport(type, keyX, keyY);
		   
	         long inputLength=keyX.length();
	         inputLength+=keyY.length();
	         
	         StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.importSM2publicKey", inputLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), start);

	         
		   return ret;
		   
	   }
		   
		   
		   
		   /**
		    * 导入RSA public KEY
		    * @param certData
		    * @return
		    */
		   
		   public String[] importRSApublicKey(byte[] certData){
			   
		 long start=System.nanoTime();

		   BigInteger rsapublickey[]=null;
		   
		   try {
			// parseX509 yields a BigInteger array whose elements 0 and 1 go to importPubKey in the
			// positions importRSApublicKey2 fills with modulus and pubExponent. Any parsing
			// exception returns "9997" with a null second element and records no statistics.
			rsapublickey=ICBCreformatter.parseX509(certData);
		} catch (Exception e) {
			logger.error("parse input data error!",e);
			return new String[]{"9997",null};
		}
		   
		   HsmRSAAPIs api=new HsmRSAAPIs();
		   
		   
		   
		   String type="0";
		   
		   // toString(16) gives lowercase hex without leading zeros, so a value of 65537 is sent
		   // as "10001".
		   String[] ret=api.importPubKey(type, rsapublickey[0].toString(16), rsapublickey[1].toString(16));
		   
	         // The certificate's byte count, not a character count, is recorded.
	         long inputLength=certData.length;
	         
		     StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.importRSApublicKey", inputLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), start);


		   return ret;
		   
	   }
		   
		   
		   
		   
		   /**
		    * Imports an RSA public key given directly as modulus and public exponent strings, with
		    * no certificate parsing; both go to importPubKey after the fixed type "0", and their
		    * lengths are summed for the statistics.
		    */
		   public String[] importRSApublicKey2(String modulus, String pubExponent){
			   
		 long start=System.nanoTime();

		   HsmRSAAPIs api=new HsmRSAAPIs();
		   
		   String type="0";
		   
		   String[] ret=api.importPubKey(type,modulus,pubExponent);
		   
	        long inputLength=modulus.length();
	        inputLength+=pubExponent.length();
	        
		     StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.importRSApublicKey2", inputLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), start);

	        
		   return ret;
		   
	   }
		   
		   
		   
		   /**
		    * Returns null unless skeydata is exactly 152 hex digits of either case starting with
		    * "82160830". Otherwise it returns the 128 digits from index 16 to 143, which is 64
		    * bytes; the first 16 digits, prefix included, and the last 8 are dropped.
		    */
		   public static String getSM2XY(String skeydata){
			   
			   String sm2xy=null;
			   if(!skeydata.matches("\\p{XDigit}{152}"))
				   return sm2xy;
			   if(!skeydata.startsWith("82160830"))
				   return sm2xy;
			   
			   sm2xy=skeydata.substring(16,144);
			   
			   return sm2xy;
			   
			   
		   }
		   
		   
		   /**
		    * Same pattern for a longer layout: exactly 216 hex digits starting with "82240840" are
		    * required, and the 128 digits from index 80 to 207 are returned, dropping the first 80
		    * and the last 8. Any other input returns null.
		    */
		   public static String getSM2XYfromPrv(String skeydata){
			   
			   String sm2xy=null;
			   if(!skeydata.matches("\\p{XDigit}{216}"))
				   return sm2xy;
			   if(!skeydata.startsWith("82240840"))
				   return sm2xy;
			   
			   sm2xy=skeydata.substring(80,208);
			   
			   return sm2xy;
			   
			   
		   }
		   
		   
		   /**
		    * Needs exactly 1048 hex digits and, unlike the SM2 helpers, checks no prefix; digits
		    * 16 to 527, that is 512 digits or 2048 bits, are parsed as a non-negative BigInteger.
		    * Any other input returns null.
		    */
		   public static BigInteger getRSAmodulus(String skeydata){
			   
			   BigInteger modulus=null;
			   String modulusHEX=null;
			   if(!skeydata.matches("\\p{XDigit}{1048}"))
				   return modulus;
			   
			   modulusHEX=skeydata.substring(16,528);
			   modulus=new BigInteger(modulusHEX,16);
			   return modulus;
			   
			   
		   }
		   
/**
 * Reads the next 512 digits, index 528 to 1039, from the same 1048-digit layout as getRSAmodulus;
 * the final 8 digits are used by neither helper.
 */
public static BigInteger getRSAexponent(String skeydata){
			   
			   BigInteger exponent=null;
			   String exponentHEX=null;
			   if(!skeydata.matches("\\p{XDigit}{1048}"))
				   return exponent;
			   
			   exponentHEX=skeydata.substring(528,1040);
			   exponent=new BigInteger(exponentHEX,16);
			   
			   return exponent;
			   
			   
		   }
		   
		   /**
		    * 提取公钥(加密)证书中的SM2公钥
		    * @param certPath
		    * @return
		    */
		   
		   
	       public String[] parsePublicKeyFromCert(String certPath)
	        {
	        	
	        	long start=System.nanoTime();

	            String publickey = null;
	            // retString has two slots: 0 for the code ("0000", "9997" or "9999") and 1 for the
	            // public key, set only on success.
	            String[] retString=new String[2];
	            	
	        	// An unreadable path returns "9997" at once, before the file is opened, and
	        	// records no statistics.
	        	if(!Util4file.checkFileReadAccess(certPath)){
	        		
	        		logger.error("cert file souce file errorr! "+"上送的是公钥证书存放路径certPath [{}] ", certPath);
	        		retString[0]="9997";
	        		return retString;
	        		
	        	}
	        	
	        	
	        	File cF=new File(certPath);
	        	
	        	long tbRead=cF.length();
	        	
	        	BufferedInputStream bufferedInputstream = null;
	        	try {
					bufferedInputstream = new BufferedInputStream(new FileInputStream(cF), 4096);
				} catch (Exception e) {
					
					String erMsg=e.getMessage();
					logger.error(erMsg,e);
				}
	        	
	        	// The whole file is read into one array sized from File.length(); the cast to int
	        	// limits this to files under 2 GB.
	        	byte[]certData=new byte[(int) tbRead];
	            
				try {
					// One read call is made; the check below only logs when bytes remain or fewer
					// than the file length arrived, and parsing goes on with whatever certData
					// holds.
					int len=bufferedInputstream.read( certData, 0, certData.length);
	            
				int smallLen=certData.length;
						if (bufferedInputstream.available() > 0 || len < smallLen) {
                            logger.error("there is data remaining in file");
                        }
					} catch (IOException e) {
						 String erMsg=e.getMessage();
							logger.error(erMsg);
					}
				// The stream is closed before parsing, whether or not the read succeeded.
				try {
					bufferedInputstream.close();
				} catch (IOException e) {
					 String erMsg=e.getMessage();
						logger.error(erMsg);
				}
	        	
	        	
	     try {
				// A null result from SM2envelope is reported as "9997" and an exception as "9999";
				// both return early, so only a successful parse reaches the statistics call.
				publickey = SM2envelope.getPublicKeyFromCert(certData);
				
				if(publickey==null){
	        		
	        		logger.error("getPublicKeyFromCert parn error: "+"publickey cert parse error! "+"上送的是公钥证书存放路径certPath [{}] ", certPath);
	        		
	        		retString[0]="9997";
	        		return retString;
	        		
	        	}
				
				retString[0]="0000";
				retString[1]=publickey;
	            		
			} catch (Exception e) {
				
				String erMsg="getPublicKeyFromCert parn error: "+e.getMessage();
        		
        		logger.error(erMsg,e);
				
				retString[0]="9999";
				
				return retString;
			} 
	        
	        long inputLength=certPath.length();
	        
		     // Unlike most methods here, the code string retString[0] itself is passed instead of
		     // the boolean from isReturnCodeNormal.
		     StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.parsePublicKeyFromCert", inputLength, retString[0], start);

	     
	     return retString;
	        }
	        
	       
	       /**
	        * 对称密钥对应校验值计算   
	        * @param keyCipher
	        * @return
	        */
	       
	       public String[]  getKeyKCV(String keyCipher){
	    	   
	    	   long start=System.nanoTime();
	    	   
	    	   // ret starts as a two-element result with a null value; when neither pattern below
	    	   // matches it is returned as is, after the statistics call.
	    	   String[] ret={"9999",null};
	    	   
	    	   // The cipher length selects the algorithm: 72 hex digits go to DES and 56 hex
	    	   // digits go to SM4. The two patterns cannot both match; any other cipher gives 9999.
	    	   if(keyCipher.matches("\\p{XDigit}{72}")){
	         	   HsmDESAPIs api=new HsmDESAPIs();
	         	   
	         	   ret=api.GetDESKcv(keyCipher);
	         	   
	          }
	          if(keyCipher.matches("\\p{XDigit}{56}")){
	         	   HsmSM4APIs api=new HsmSM4APIs();
	         	   
	         	   
	         	   ret=api.GetSM4Kcv(keyCipher);
	         	   
	          }
	          
		         // keyCipher must be non-null, since matches and length are called on it.
		         long inputLength=keyCipher.length();
		         
		         StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.getKeyKCV", inputLength, ret[0], start);


	           
	           return ret;
	       }
	   
	       
	       
	       /**
	        * 生成AES密钥
	        * @param keyType
	        * @param kcv
	        * @param keyScheme
	        * @return
	        */
	       public String[] generateAESkey(String keyType,String kcv,String keyScheme){
	    	   
	    	   long start=System.nanoTime();
	    	   
	    	 HsmRSAAPIs api=new HsmRSAAPIs();
	    	 
	    	 String keyTypeMapped=null;
	    	 
	    	 if("PIK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0050";
	    	 }
	    	 else if ("MAK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0070";
	    	 }
	    	 else if ("DEK".equalsIgnoreCase(keyType)){
	    		 keyTypeMapped="0040";
	    	 }
	    	 
	    	 // As with generateDESkey1 the AES call goes through HsmRSAAPIs with kcv first; kcv
	    	 // and keyScheme are forwarded as given and both are counted, so neither may be null.
	    	 String[] ret=api.aesKeyGenerate(kcv,keyTypeMapped,keyScheme);
	    	
	    	
	    	
	    	long inputLength=0;
	    	
	    	 inputLength=keyType.length();
		     inputLength+=kcv.length();
		     inputLength+=keyScheme.length();
	    	       
		     StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.generateAESkey", inputLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), start);

	    	
	    	return ret;
	    	
	       }
	    		   
	    		   /**
	    		    * 导入AES密钥
	    		    * @param keyType
	    		    * @param kcv
	    		    * @param keyHex
	    		    * @return
	    		    */
	    		   
	    		   public synchronized static String[] importAESkey(String keyType,String kcv,String keyHex){

	    			 // Static and synchronized like the three-argument importDESkey, so the two
	    			 // share the class lock and never run at once; keyHex is hex-decoded before
	    			 // aesKeyImport.
	    			 long start=System.nanoTime();
	    				   
	    		     HsmRSAAPIs api=new HsmRSAAPIs();
	    		    	 
	    		    	 String keyTypeMapped=null;
	    		    	 
	    		    	 if("PIK".equalsIgnoreCase(keyType)){
	    		    		 keyTypeMapped="0050";
	    		    	 }
	    		    	 else if ("MAK".equalsIgnoreCase(keyType)){
	    		    		 keyTypeMapped="0070";
	    		    	 }
	    		    	 else if ("DEK".equalsIgnoreCase(keyType)){
	    		    		 keyTypeMapped="0040";
	    		    	 }
	    		    	 
	    		    	 String[] ret=api.aesKeyImport(kcv, keyTypeMapped, Hex.decode(keyHex));
	    		    	 
	    		    	 
	    		    	 long inputLength=keyType.length();
	    		    	       inputLength+=kcv.length();
	    		    	       inputLength+=keyHex.length();
	    		    	       
	    			     StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.importAESkey", inputLength, AbstractHsmCmd.isReturnCodeNormal(ret[0]), start);

	    				    	 return ret;
	    		    	
	       }
	       
	     
	       
	       public String[] generateSm4Kek(String kcv){
	    	   
	    	   long start=System.nanoTime();
	    	   
	    	   String[] ret=null;
	    	   
	    	   // Both rejections return a four-element array with only code "9999" set, before any
	    	   // timing is recorded; only a kcv of exactly 56 hex digits reaches the device, so a
	    	   // 32-digit value is refused.
	    	   if(kcv==null){
	    		   ret=new String[4];
	    		   ret[0]="9999";
	    		   return ret;
	    	   }
	    	   
	    	   if(!kcv.matches("\\p{XDigit}{56}")){
	    		   ret=new String[4];
	    		   ret[0]="9999";
	    		   return ret;
	    	   }
	    	   
	    	   HsmSM4APIs api=new HsmSM4APIs();
	    		 
	    		 // The usage code "0010" is fixed, the same code the name mapping elsewhere gives
	    		 // to KEK, and kcv goes in the third position that generateSM4key uses for its
	    		 // check value.
	    		 ret=api.generateRandomKey("0010", "00000000", kcv);
	    		 
	    		 // Every call that passes validation also adds a WARN message to StatService,
	    		 // whatever the device returns.
	    		 StatService.getInstance().addMessage("WARN", " KeyManagement.generateSm4Kek API called");

	    		  // The recorded input length is the constant 60, not a measured value.
	    		  long inputLen=60;
	    		 
	    		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.generateSm4Kek", inputLen, AbstractHsmCmd.isReturnCodeNormal(ret[0]), start);

	    	   return ret;
	    		 
	       }
	       
	       
	       
	       
	       
	       public String[] generateRandom(int byteLength){
	    	   
		 long start=System.nanoTime();

	    	   HsmDESAPIs api=new HsmDESAPIs();
	    	   
	    	   // The length field is twice byteLength in at least four uppercase hex digits:
	    	   // byteLength 16 gives 32, sent as "0020". %04X only pads, so a doubled length above
	    	   // 0xFFFF gives more than four digits, and a negative one prints in two's-complement
	    	   // form.
	    	   String inputLen=String.format("%1$04X",2*byteLength);
	    	   
	    	   String[] ret=api.generateRandomData(inputLen);
	    		 
	    		 
		        // The statistics always record an input length of 4, whatever byteLength is.
		        StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "KeyManagement.generateRandom", 4, AbstractHsmCmd.isReturnCodeNormal(ret[0]), start);


	    	   
	    	   return ret;
	       }
	       
	       
	       
	       
	       /**
	        * Imports an SM4 key supplied as hex by first enciphering it under the locally held
	        * DEK, then importing that cipher under the local KEK. A null keyData or keyType
	        * returns "9997" in a two-element array. keyType is passed to importKey unmapped,
	        * unlike the name-based methods, and this method records no statistics.
	        */
	       public String[] importSM4Key2(String keyType, String keyData){
	    	   
	    	   HsmSM4APIs api=new HsmSM4APIs();
	    	   
	    	   
	    	   String[] retString=new String[2];
	    	   
	    	   String[] ret=null;
	    	   
	    	   String generateKEK=null;
	    	   
	    	   String encryptedKey=null;
	    	   
	    	   String[] ret2=null;
	    	   
	    	   if(keyData==null){
	    		   retString[0]="9997";
	    		   return retString;
	    	   }
	    	   
	    	   if(keyType==null){
	    		   retString[0]="9997";
	    		   return retString;
	    	   }
	    	   
	    	   // lazily create the local KEK/DEK pair used to wrap the incoming clear key
	    	   if(localKEK==null||localDEK==null){
	    		   
	    		   synchronized(this){
	    			   
	    			   // The second test inside the lock stops two threads that both saw a missing
	    			   // pair from creating it twice. Testing both fields means that a failure
	    			   // after localKEK is set but before localDEK is set causes the whole pair to
	    			   // be rebuilt on the next call.
	    			   if(localKEK==null||localDEK==null){
	    			   
	    			    // The first key is generated with no check value; its ret[1] becomes
	    			    // generateKEK, which protects the next two steps but is never kept in a
	    			    // field.
	    			    ret=api.generateRandomKey("0010", null, null);
	    			   
	    			   
	    			   // Any non-normal return during setup is handed straight back to the caller,
	    			   // leaving localDEK null so the next call retries the setup.
	    			   if(!AbstractHsmCmd.isReturnCodeNormal(ret[0]))
							return ret;
						
						generateKEK=ret[1];
	    			  
	                    // The second generation passes generateKEK as the third argument; its
	                    // ret[1] becomes localKEK and its ret[3] feeds the next importKey.
	                    ret=api.generateRandomKey("0010", null,generateKEK);
	                    
	                    if(!AbstractHsmCmd.isReturnCodeNormal(ret[0]))
							return ret;
						
	                    localKEK=ret[1];
						
						// ret[3] from the second generation is imported under generateKEK with
						// usage "0040", and the import's ret[1] becomes localDEK.
						ret=api.importKey("0040", ret[3],generateKEK,null);
						
						if(!AbstractHsmCmd.isReturnCodeNormal(ret[0]))
							return ret;
						
						localDEK=ret[1];
						
	    			   }
	    		   }
	    	   }
	    	   
	    	   // The decoded key bytes are enciphered under localDEK with the fixed arguments "0",
	    	   // "0" and null; a failure here is returned directly, and on success ret[2] holds
	    	   // the cipher.
	    	   ret=api.encipherSM4(localDEK,Hex.decode(keyData),"0","0", null);
					
					if(!AbstractHsmCmd.isReturnCodeNormal(ret[0]))
						return ret;
					
					encryptedKey=ret[2];
					
					// The final import result is returned as is, so its layout follows importKey,
					// not the two-element retString.
					ret2=api.importKey(keyType, encryptedKey, localKEK, null);
					
					return ret2;
	    	 
	       }
	       
	       
	       /**
	        * localDEK and localKEK belong to the instance: a new KeyManagement starts with neither
	        * and builds its own pair on its first importSM4Key2 call.
	        */
	       private String localDEK=null;
	       
	       
	       private String localKEK=null;
	       
	       
	       }
