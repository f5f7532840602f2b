package com.icbc.hsm.extend;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1EncodableVector;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Integer;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Primitive;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Sequence;
import com.icbc.bcprov.org.bouncycastle.asn1.DERSequence;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.IOException;
import java.math.BigInteger;

public class RSToAns1 {	
	
	/**
	 * reformatRS： 将HSM的DER签名转为64字节签名r/s
	 * @param hsm_sign  3045 02 20[32] 02 20[32]
	 * @return 结果码及r/s签名的十六进制串
	 */
	//DER whit '00' Prefix reformat --? IOT whitout '00'Prefix
	public static String[] reformatRS(String hsm_sign) {	
		// hsm_sign is hex of a DER SEQUENCE { INTEGER r, INTEGER s }. Success gives {"0000", 128
		// hex chars}. Any parse or length error gives {"9997", null}.
		byte[] rs=Hex.decode(hsm_sign);
		String[] resParams = new String[2];
		byte[] ASN1=null;
		if(rs!=null) {
		try {
			 ASN1 = reformatRS(rs);
		}catch(Exception e) {			
			resParams[0] = "9997";
			return resParams;
		}	
			resParams[0] = "0000";
			resParams[1]=Hex.toHexString(ASN1);
			return resParams;
		}else {
			resParams[0] = "9997";
			return resParams;
		}	
	}
	
	/**
	 * reformat DER --->> reformat RS，长度为33字节且以00开头的r/s去掉前面的00
	 * @throws Exception 
	 */
	public static byte[] reformatRS(byte[] rs) throws Exception {

		String hex = null;
		// A non-SEQUENCE input or a non-INTEGER element fails the cast, which the String overload
		// reports as 9997.
		ASN1Sequence err = (ASN1Sequence) ASN1Primitive.fromByteArray(rs);
		if (err.size() == 2) {
			ASN1Integer Rep = (ASN1Integer) err.getObjectAt(0);
			// toByteArray is minimal two's complement. A 32-byte r with its top bit set becomes 33
			// bytes starting with 00. An r with a leading zero byte becomes 31 bytes and is
			// left-padded with 00 to 32 bytes.
			byte[] RepByte = padTo32(Rep.getValue().toByteArray());
			if (RepByte.length < 32) {
				throw new Exception("signature r is less than 32 byte: " + RepByte);
			}
			ASN1Integer Ser = (ASN1Integer) err.getObjectAt(1);
			byte[] SerByte = padTo32(Ser.getValue().toByteArray());
			if (SerByte.length < 32) {
				throw new Exception("signature s is less than 32 byte: " + SerByte);
			}
			String R = Hex.toHexString(RepByte);
			// 66 hex chars is 33 bytes. Dropping the 00 sign byte leaves 64 hex chars, so R + S is
			// 128 hex chars, or 64 bytes.
			if (R.length() == 66 && R.substring(0, 2).equalsIgnoreCase("00")) {
				R = R.substring(2, R.length());
			}
			String S = Hex.toHexString(SerByte);
			if (S.length() == 66 && S.substring(0, 2).equalsIgnoreCase("00")) {
				S = S.substring(2, S.length());
			}
			hex = R + S;
		}
		
		return Hex.decode(hex);

	}
	
	private static byte[] padTo32(byte[] b) {
		if (b.length != 31) {
			return b;
		}
		byte[] p = new byte[32];
		System.arraycopy(b, 0, p, 32 - b.length, b.length);
		return p;
	}
	
	/**
	 * 已开发认证规范格式
	 * @param sign IOT
	 * @return DER
	 * @throws Exception
	 */
	public static String reformatASN1(String sign) throws Exception {
		
		// This overload takes Base64 input and returns hex, whereas the String form of reformatRS
		// takes hex.
		byte[] rs=com.icbc.hsm.utils.encoders.Base64.decode(sign);

	  return	com.icbc.hsm.utils.encoders.Hex.toHexString(reformatASN1(rs));
	}
	
	
	
	/**
	 * reformat IOT --->> reformat DER，r/s最高位为1时DER编码会在前面填充00
	 */
	//IOT --? DER whit '00' Prefix
	public static byte[] reformatASN1(byte[] rSign) throws Exception {
		// Bytes past the first 64 are ignored. The first 32 are r and the next 32 are s.
		if(rSign.length < 64) {
			throw new Exception("signature is not 64 byte: " + rSign);
		}
		byte[] ASN1=null;
		try {	
			byte[] R = com.icbc.bcprov.org.bouncycastle.util.Arrays.copyOfRange(rSign,0,32);
			byte[] S = com.icbc.bcprov.org.bouncycastle.util.Arrays.copyOfRange(rSign,32,64);
			
			ASN1EncodableVector v = new ASN1EncodableVector();
			// Signum 1 keeps r and s non-negative. DER then prefixes 00 when the top bit is set,
			// so each INTEGER holds up to 33 content bytes.
			v.add(new ASN1Integer(new BigInteger(1,R)));
			v.add(new ASN1Integer(new BigInteger(1,S)));
			DERSequence d = new DERSequence(v);
			ASN1=d.getEncoded("DER");
			
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return ASN1;
	}
}
