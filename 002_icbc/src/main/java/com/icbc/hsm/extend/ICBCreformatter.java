/*
 * Converts SM2 signatures between a DER SEQUENCE of two INTEGERs and a fixed 128-hex-digit r||s
 * string in both directions, rebuilds a 1048-hex-digit key string as a Base64 X.509 RSA key, and
 * splits an X.509 key given as DER or Base64 into modulus and exponent. All methods are static and
 * share no state.
 */
package com.icbc.hsm.extend;

import com.icbc.hsm.utils.encoders.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public class ICBCreformatter {

	public static String extractRSfromSM2signature(String hexSignature){
		String r = null;
		String s = null;
		// r and s are 32 bytes each (64 hex digits)
		if (!hexSignature.matches("\\p{XDigit}{128,}")){
			return null;
		}
		
		r= null;
		s= null;
		
		if (!hexSignature.startsWith("30")){
			return null;
		}
		// The second byte is the SEQUENCE content length, so the whole string must be that many
		// bytes plus two header bytes; e.g. "3044..." must be 70 bytes, 140 hex digits.
		int len = Integer.parseInt(hexSignature.substring(2, 4), 16);
		int slen = len + 2;
		
		if (hexSignature.length()/2 != slen){
			return null;
		}
		
		// Bytes three and four are r's INTEGER tag and length, so r's value starts at hex offset
		// 8.
		len = Integer.parseInt(hexSignature.substring(6, 8), 16);
		
		r = hexSignature.substring(8, 8+len*2);
		int sStart = 8 + len*2;
		len = Integer.parseInt(hexSignature.substring(sStart + 2, sStart + 4), 16);
		s = hexSignature.substring(sStart + 4, sStart + 4 + len*2);
		return toFixed64(r) + toFixed64(s);
	}	
	
	private static String toFixed64(String v){
		// A 33-byte INTEGER carries a leading zero byte that keeps a high top bit positive;
		// dropping it and left-padding shorter values gives exactly 64 digits, e.g. a 62-digit r
		// gains two leading zeros.
		if (v.length() == 66){
			v = v.substring(2);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = v.length(); i < 64; i++){
			sb.append('0');
		}
		return sb.append(v).toString();
	}
	
	
	public static String buildAsn1ByRS(String r, String s){
		
		if (!r.matches("\\p{XDigit}{64}")){
			return null;
		}
		
		if (!s.matches("\\p{XDigit}{64}")){
			return null;
		}
		int len = 0;		
		StringBuilder asn1 = null;
		
		// Each INTEGER is tag 02, a length, then the value; a value whose first hex digit is 8 or
		// more gets length 0x21 and a 00 prefix so DER reads it as positive, otherwise length
		// 0x20.
		asn1 = new StringBuilder();
		
		// integer=2
		
		// r
		if ( Integer.parseInt(r.substring(0,1),16) >= 8  )
			asn1.append("022100") ;
		else
			asn1.append("0220") ;
		asn1.append(r);
		// s
		if ( Integer.parseInt(s.substring(0,1),16) >= 8 ) 
			asn1.append("022100") ;
		else
			asn1.append("0220");
		asn1.append(s);
		
		// Content is 68 to 70 bytes depending on how many values were prefixed, so the SEQUENCE
		// header is "3044" to "3046".
		len = asn1.length()/2;
		asn1.insert(0, Integer.toHexString(len));
		
		// Sequence=10
		asn1.insert(0, "30");
		
		return asn1.toString();
	}
	
	
	/**
	 * reformat RSA publickey as x.509 format
	 * <p>
	 * @param icbcRSApublickey key exported from hsm
	 * @return publickey as x.509 format, Base64 encoded
	 */
	public static String reformatICBCRSApubKey(String icbcRSApublickey){
		if ((icbcRSApublickey != null) && (icbcRSApublickey.matches("\\p{XDigit}{1048}"))){
			// Skips a 16-digit header, reads 512 digits each of modulus and exponent, and ignores
			// the last 8 digits; the encoding is taken only when the key reports the X.509 format.
			String modulus = icbcRSApublickey.substring(16, 528); 
			String pubExp = icbcRSApublickey.substring(528, 1040);
			
			BigInteger mod = new BigInteger(modulus, 16);
			BigInteger exp = new BigInteger(pubExp, 16);
			
			KeyFactory  fact ;
			RSAPublicKey ralPublicKey;
			byte [] key_x509 = null;
			try {
				fact = KeyFactory.getInstance("RSA");
				ralPublicKey = (RSAPublicKey) fact.generatePublic(new RSAPublicKeySpec(mod, exp));
				if ("X.509".equalsIgnoreCase(ralPublicKey.getFormat())){
					key_x509 = ralPublicKey.getEncoded();
				}					
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return Base64.toBase64String(key_x509);
		}else{
			return null;
		}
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
		// Input of only letters, digits, '+', '/' and whitespace with up to two trailing '=' is
		// decoded as Base64; anything else goes to the key factory as DER.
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
}
