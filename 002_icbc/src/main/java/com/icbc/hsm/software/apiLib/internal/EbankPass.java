/*
 * Turns user PINs into stored codes and encrypted envelopes, using SM4, SM3 and SM2 through the
 * basic cipher, hash and key-derivation helpers. storPwd first decrypts a PIN sent by a client,
 * then does the same work as storByPass: it hashes PIN followed by storID, builds a 48-byte record
 * and encrypts it with SM4-CBC under the storage key. The two encipherPwd overloads build the
 * client side of that exchange. One encrypts a raw PIN straight under an SM4 key. The other wraps
 * a fresh random session key with SM2 and returns a '#'-separated record.
 */
package com.icbc.hsm.software.apiLib.internal;

import com.icbc.bcprov.org.bouncycastle.util.Arrays;
import com.icbc.hsm.software.apiLib.Hash;
import com.icbc.hsm.software.basic.AsymmetricCipher;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.PBEkeyGenerate;
import com.icbc.hsm.software.basic.Rules;
import com.icbc.hsm.software.basic.SymmetricCipher;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcSymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.SecureRandom;

/***************************************************************************
 *                                                                         * 
 *  eBankPass interface class. Use eBankPass class to implement common     *
 *  PIN service related operations.             *
 *                                                                         * 
 **************************************************************************/
public class EbankPass  {
	
	/**
	 * Passed to Rules.parmCheck with "SM4" by each key check here, so keys are validated against
	 * this API's rules.
	 */
	private static final String API_NAME = "pin";
	
	private String pwdAlgorithm = null;
	
	
	private EbankPass(String algorithm) {
		
		this.pwdAlgorithm = algorithm;
		
	}
	
	/**
	 * 
	 * @param algorithm       pwdAlgorithm used
	 * 
	 * @return Pwd instance.
	 */
	public static EbankPass getInstance(String algorithm) {
		
		return new EbankPass(algorithm);
	}
	
	
	/***
	* Generate eBankPass storage code, user PIN transfer from from APP platform to database.
	* @param encKey Data Encryption Key, key for encryption between client and APP.
	* @param sotrKey Data Storage Key, key to compute eBankPass storage code.
	* @param encPass Encrypted Pass ,format : base64 ( SM4 ( Passport, encKey, Mde = CBC,Padding = PKCS5)).
	* @param randomID Random number, used as IV for decrypting encPass, 16 bytes.
	* @param storID Used to correlate passwords and user identification information, 16 bytes.
	* 
	* @return eBankPass storage code.
	*/
	public  String storPwd(HsmKeyParameter encKey, IcbcSymmetricKeyParameter sotrKey, String  encPass, String randomID, String storID ) throws Exception {
		
		if(!Rules.parmCheck("SM4", encKey, API_NAME)){
			throw new ParmErrorException("enckey key type error!");
		}
		
		if(!Rules.parmCheck("SM4", sotrKey, API_NAME)){
			throw new ParmErrorException("storkey key type error!");
		}
		
		if(encPass==null){
			throw new ParmErrorException("encPass passport is null!");
		}
		
		// The check counts characters, but the IV is randomID.getBytes() in the platform default
		// charset, so only single-byte characters give a 16-byte IV.
		if((randomID==null) || (randomID.length() != 16)){
			throw new ParmErrorException("Random ID must be 16 bytes!");
		}
		
		if((storID==null) || (storID.length() != 16)){
			throw new ParmErrorException("storID ID must be 16 bytes!");
		}
		
		
		byte[] randombyte = randomID.getBytes();

			// The false flag selects decryption. encPass is Base64-decoded and deciphered with
			// SM4-CBC and PKCS5 padding, using randombyte as the IV.
			byte[] passwdvalue2 = SymmetricCipher.blockCipher("SM4","CBC", "PKCS5PADDING", false, encKey, randombyte, Base64.decode(encPass));
			
			if((passwdvalue2 == null)||(passwdvalue2.length == 0))
				throw new ParmErrorException("decipher error! ");
			
			String password = new String(passwdvalue2);
			
			
			// The hash input is the PIN text followed directly by the 16-character storID, with no
			// separator.
			String strTemp = password + storID; 
			
			Hash hash = Hash.getInstance("SM3");
			
			byte[] dataHash;
			try {
				dataHash = hash.GenerateHash(strTemp.getBytes());
			} catch (Exception e) {
				throw new ParmErrorException("storPwd: Hash fail!"+e.getMessage());
			}
			
			//"str(Len(Passwd))|hash(Passwd||ID)|fixed padding"
			byte[] sorceData  = new byte[48];
			
			// The length field is counted in characters and written as four characters: a
			// 6-character PIN gives "0006", a 12-character PIN gives "0012".
			int PassL = password.length();
			
			String PassLen =null;
			
			if( PassL >= 10) {
				PassLen  = "00"+ PassL;
			}else {	
				PassLen  = "000"+ PassL;
			}
			System.arraycopy(PassLen.getBytes(), 0, sorceData, 0, 4);
			// Bytes 4 to 35 hold the 32-byte SM3 digest.
			System.arraycopy(dataHash, 0, sorceData, 4, 32);
			// Only the first 12 bytes of this 24-character text are copied, filling bytes 36 to
			// 47. The record is then exactly 48 bytes, three SM4 blocks, which NOPADDING requires.
			System.arraycopy("0C0C0C0C0C0C0C0C0C0C0C0C".getBytes(), 0, sorceData, 36, 12);
			
			// The true flag selects encryption. No IV is passed here, unlike the decryption step.
			byte[] passwdvalue3 = SymmetricCipher.blockCipher("SM4","CBC", "NOPADDING", true, sotrKey,null,sorceData);
			
			if((passwdvalue3 == null)||(passwdvalue3.length == 0))
				throw new ParmErrorException("encipher error! ");
			
			return Base64.toBase64String(passwdvalue3);

		
	}
	
	/***
	* Generate eBankPass storage code, user PIN transfer from app platform to database.
	* @param sotrKey Data Storage Key, user data local symmetric key.
	* @param passport User PIN.
	* @param storID User ID.
	* 
	* @return eBankPass storage code.
	*/
	public  String  storByPass(IcbcSymmetricKeyParameter sotrKey,String passport, String storID) throws Exception{
		
		
		if(!Rules.parmCheck("SM4", sotrKey, API_NAME)){
			throw new ParmErrorException("storkey key type error!");
		}
		
		if(passport==null){
			throw new ParmErrorException("encPass passport is null!");
		}
		
		if((storID==null)||(storID.length()!=16)){
			throw new ParmErrorException("storID ID must be 16 bytes!");
		}		
		
		// The PIN arrives in clear, so no decryption step is done. From here on the 48-byte record
		// is built exactly as in storPwd.
		String password = passport;
		
		String strTemp = password + storID;
		
		Hash hash = Hash.getInstance("SM3");
		
		byte[] dataHash;
		try {
			dataHash = hash.GenerateHash(strTemp.getBytes());
		} catch (Exception e) {
			throw new ParmErrorException("storPwd: Hash fail!"+e.getMessage());
		}
		
		//"str(Len(Passwd))|hash(Passwd||ID)|fixed padding"
		byte[] sorceData  = new byte[48];
		
		int PassL = password.length();
		
		String PassLen =null;
		
		if( PassL >= 10) {
			PassLen  = "00"+ PassL;
		}else {	
			PassLen  = "000"+ PassL;
		}
		System.arraycopy(PassLen.getBytes(), 0, sorceData, 0, 4);
		System.arraycopy(dataHash, 0, sorceData, 4, 32);
		System.arraycopy("0C0C0C0C0C0C0C0C0C0C0C0C".getBytes(), 0, sorceData, 36, 12);
		
		byte[] passwdvalue3 = SymmetricCipher.blockCipher("SM4","CBC", "NOPADDING", true, sotrKey,null,sorceData);
		
		if((passwdvalue3 == null)||(passwdvalue3.length == 0))
			throw new ParmErrorException("encipher error! ");
		
		return Base64.toBase64String(passwdvalue3);
		
	}
	
	
    /**
     * Produces the encPass format that storPwd decrypts: Base64 of SM4-CBC with PKCS5 padding over
     * the PIN bytes, with randomNamber as the IV.
     */
    public String encipherPwd(IcbcSymmetricKeyParameter  aesKey, String rawPwd, byte[] randomNamber) throws Exception {
		
    	if (!Rules.parmCheck("SM4", aesKey, API_NAME)){
    		throw new ParmErrorException("key type error!");
    	}
		
		if (rawPwd==null){
			throw new ParmErrorException("passport is null!");
		}
		
      if (randomNamber==null||randomNamber.length!=16){
      throw new ParmErrorException("Random ID must be 16 bytes!");
    }
    byte[] passwdvalue3=SymmetricCipher.blockCipher("SM4","CBC", "PKCS5PADDING", true, aesKey,randomNamber,rawPwd.getBytes());
    if((passwdvalue3 == null)||(passwdvalue3.length == 0))
      throw new ParmErrorException("encipher error! ");
      
      return Base64.toBase64String(passwdvalue3);	
    }
    
    public String encipherPwd(IcbcAsymmetricKeyParameter  pubKey, String rawPwd, byte[] randomNamber) throws Exception {
		
    	// A non-null IV of the wrong length is rejected here with a plain Exception. A null IV
    	// passes this check and is rejected by the later check with ParmErrorException.
    	if (randomNamber!=null&&randomNamber.length!=16){
    		throw new Exception("Random ID length error!");
    	}
		
		if (rawPwd==null){
			throw new ParmErrorException("passport is null!");
		}
		
		if ((randomNamber==null)||(randomNamber.length!=16)){
			throw new ParmErrorException("Random ID must be 16 bytes!");
		}
		
		// A fresh 20-byte salt and 32 random bytes M feed the PBKDF2/SM3 derivation of a 16-byte
		// key, so each call encrypts under a new session key.
		SecureRandom secureRandom = new SecureRandom();
		byte[] salt = new byte[20];
		secureRandom.nextBytes(salt);
		byte[] M = new byte[32];
		secureRandom.nextBytes(M);
		
		byte [] sessionkey = PBEkeyGenerate.generatePBEKey("PBKDF2", "SM3", null, 16,salt, M,128);
		HsmKeyParameter sessionKey = null;

		// The same key bytes are loaded as a temporary key in the ICBC environment, and as a clear
		// SM4 key otherwise.
		if(IcbcEnvironment.isICBCEnvironment()){
			sessionKey = TempKeyBuilder.LoadKey("SM4",false, sessionkey);
		} else{
			sessionKey = ClearKeyParameter.getInstance("SM4", false, sessionkey);
		}
		// encrypt the session key with the SM2 public key
		byte[] encSK = AsymmetricCipher.encipher("SM2", true, pubKey, sessionkey);
		// The raw key array is zeroed only after its last direct use, the SM2 wrap; sessionKey was
		// built from it before this line.
		Arrays.fill(sessionkey, (byte)0x00);
		byte[] encpwd = SymmetricCipher.blockCipher("SM4","CBC", "PKCS5PADDING", true, sessionKey,randomNamber,rawPwd.getBytes());
		
		StringBuilder sb = new StringBuilder();
		// The result has the form SM2#base64(public key bytes decoded from hex)#base64(wrapped
		// session key)#base64(encrypted PIN)#base64(IV). A receiver splits on '#' to recover each
		// part.
		sb.append("SM2#");
		sb.append(Base64.toBase64String(Hex.decode(pubKey.getPublicKey()))).append("#");
		sb.append(Base64.toBase64String(encSK)).append("#");
		sb.append(Base64.toBase64String(encpwd)).append("#");
		sb.append(Base64.toBase64String(randomNamber));
		     
		     
	    return sb.toString();		
	}

}
