/*
 * Re-encrypts a passbook PIN block of format 4 from one key to another. translatePin checks the
 * input, and extract decrypts the block and removes the account-data mask to recover the PIN
 * digits. Pinblock then re-encrypts the PIN under the new key with 12 account digits.
 */
package com.icbc.hsm.software.apiLib.internal;

import com.icbc.hsm.software.apiLib.Pinblock;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.SymmetricCipher;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Hex;

public class Pinblock4Passbook {

	/**
	 * 存折类密码转加密（格式4）
	 * 
	 * @param oldkey
	 *            ：源密钥
	 * @param newkey
	 *            ：目标密钥
	 * @param pinBlock
	 *            ：pinBlock数据
	 * @param panSeq
	 *            ：PAN数据
	 * @return String ：存折类密码转加密（格式4）返回的密码密文
	 */
	public static String translatePin(HsmKeyParameter oldkey, HsmKeyParameter newkey, String pinBlock, String panSeq)
			throws Exception {
		// 16 hex characters make one 8-byte DESede block; the account data must be exactly 25
		// decimal digits.
		if (!pinBlock.matches("\\p{XDigit}{16}"))
			throw new ParmErrorException("pinblock error!");
		if(!panSeq.matches("\\p{Digit}{25}"))
			throw new ParmErrorException("pan data error!");
		
		String pin = extract(oldkey, pinBlock, panSeq);

		// Takes the 12 digits before the last one: for 25 digits this is substring(12, 24).
		String pan = panSeq.substring(panSeq.length()-1-12,panSeq.length()-1);

		return Pinblock.getInstance().encipherPin(newkey, pin, pan);
	}
	
	private static String extract(HsmKeyParameter kp, String pinBlock, String panSeq) throws Exception {
		String pinb = pinBlock;
		String accn = panSeq;
		if (accn == null) {
			accn = "1234567890123456789012345";
		}
		byte[] pinb4Dec = Hex.decode(pinb);
		byte[] padData = null;
		padData = SymmetricCipher.blockCipher("DESede", "ECB", "NOPadding", false, kp, padData, pinb4Dec);
		String PANBlock = accn;
		// The 25 digits are split into two 8-byte masks: "00" plus digits 0–13, and "00" plus
		// digits 14–24 plus "FFF". Both are XORed onto the decrypted block.
		byte[] pan1 = Hex.decode("00" + PANBlock.substring(0, 14));
		byte[] pan2 = Hex.decode("00" + PANBlock.substring(14, 25) + "FFF");
		byte[] paddingASC = Util.Xor(padData, pan1);
		byte[] paddingHEX = Util.Xor(paddingASC, pan2);
		String unPinblock = Hex.toHexString(paddingHEX);
		// The unmasked block is a length byte from 4 to 12, then that many PIN digits, then F
		// padding. "04" "1234" "FFFFFFFFFF" gives "1234"; a 12-digit PIN leaves two F characters,
		// and at least one is required.
		String lenstr = unPinblock.substring(0, 2);
		if(Integer.parseInt(lenstr, 16) < 4 || Integer.parseInt(lenstr, 16) > 12)
			throw new Exception("extract pinblock error!");
		String pinstr = unPinblock.substring(2, 2 + Integer.parseInt(lenstr, 16));
		String padstr = unPinblock.substring(2 + Integer.parseInt(lenstr, 16));
		if (pinstr.matches("\\p{Digit}+") && padstr.matches("[Ff]+"))
			return pinstr;
		throw new Exception("extract pinblock error!");

	}

}
