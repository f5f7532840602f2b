/*
 * Turns card and PIN requests into calls on the HsmCvv, HsmCsc, HsmDESAPIs, HsmRSAAPIs and
 * Hsm3624offset helpers, plus DataIntegrity, DataProtecting and a feature helper. Each public
 * method first brings card or account numbers to a fixed length through extractPan or
 * extractAccountPan. It then builds a fresh helper and returns that helper's String array. Element
 * 0 of that array is a four-character result code, and callers read later elements only after
 * comparing it with "0000". Offsets travel as a five-field string that generateOffset builds and
 * that verifyOffset, getOffsetsByOffset, the change-card method and the offset reset method read
 * back by position, with modSub doing the digit-wise arithmetic that combines offsets. The
 * SecureRandom used for temporary passwords is the only instance state, so methods can be called
 * in any order.
 */
package com.icbc.hsm.crypto.application;

import com.icbc.hsm.crypto.api.Hsm3624offset;
import com.icbc.hsm.crypto.api.HsmCsc;
import com.icbc.hsm.crypto.api.HsmCvv;
import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.utils.StringUtil;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.SecureRandom;
import java.util.Random;

/**
 * 中间平台使用的加密机交易封装
 * 支持的类型： 偏移量 CVV CSC PIN转换 动态验证码 ARQC/ARPC
 * 
 */
@Deprecated
public class Baghsm {

	/**
	 * Length that every card number is brought to before it reaches the HSM helpers; the offset
	 * paths also build a 16-character PAN tag from numbers of this length.
	 */
	private static final int CARDNO_LEN = 16;
	/**
	 * On the account-card paths the input must be exactly this long, and it is also the longest
	 * input extractAccountPan accepts.
	 */
	private static final int ACCNO_LEN = 25;

	/**
	 * A cardType of "0" selects the customer-card path and CARD_TYPE_1 the account-card path; the
	 * CSC methods compare CARD_TYPE_1 with kiRole instead.
	 */
	private static final String CARD_TYPE_0 = "0";
	private static final String CARD_TYPE_1 = "1";

	/**
	 * 生成CVV
	 * 
	 * @param cvkA
	 *            CVK密钥A
	 * @param cvkB
	 *            CVK密钥B
	 * @param serviceCode
	 *            服务代码
	 * @param expiryDate
	 *            截止日期
	 * @param cardType
	 *            卡类别
	 * @param panSource
	 *            pan
	 * @return 加密机返回结果
	 */
	public String[] IcbcCvvGenerate(String cvkA, String cvkB, String serviceCode, String expiryDate, String cardType, String panSource) {
		String[] returns = null;

		// A new helper is built per call, and panSource is cut or padded to 16 characters first,
		// so a card number shorter than 11 or longer than 19 characters reaches the helper as
		// null.
		HsmCvv hsmCvv = new HsmCvv();
		// HsmCvv takes the two keys, the service code and the date in IcbcCvvVerify's order.
		returns = hsmCvv.generateCvv(cvkA, cvkB, serviceCode, expiryDate, "3", extractPan(panSource, CARDNO_LEN));

		return returns;
	}

	/**
	 * 验证CVV
	 * 
	 * @param key
	 *            密钥
	 * @param offset
	 * @param identifyTag
	 * @param identifyCode
	 * @param cvv
	 *            识别码
	 * @param panSource
	 *            卡号
	 * @return 加密机返回结果
	 */
	public String[] IcbcCvvVerify(String key, String offset, String identifyTag, String identifyCode, String cvv,
			String panSource) {
		String[] returns = null;

		HsmCvv hsmCvv = new HsmCvv();
		// The CVV's own length goes as a decimal string ahead of the value, so a 3-digit CVV "123"
		// is sent as "3" followed by "123".
		returns = hsmCvv.verifyCvv(key, offset, identifyTag, identifyCode, String.valueOf(cvv.length()), cvv,
				extractPan(panSource, CARDNO_LEN));

		return returns;
	}

	/**
	 * 生成CSC
	 * 
	 * @param cscKey
	 *            密钥
	 * @param kiRole
	 *            密钥角色
	 * @param cardType
	 *            卡标识码
	 * @param csc
	 *            卡片的CSC值
	 * @param panSource
	 *            pan，必须为15位
	 * @return 加密机返回结果
	 */

	public String[] IcbcCscGenerate(String cscKey, String kiRole, String cardType, String csc, String panSource) {

		String[] returns = null;
		HsmCsc hsmcsc = new HsmCsc();
		// kiRole为1时csc值为常量000
		if (CARD_TYPE_1.equalsIgnoreCase(kiRole)) {
			csc = "000";
		}
		// The PAN length is checked after the csc override, and any length other than 15 returns a
		// four-element array holding only "9997" at index 0, without calling the HSM.
		if (panSource.length() != 15) {
			returns = new String[4];
			returns[0] = "9997";
			return returns;
		}
		returns = hsmcsc.generateCsc(cscKey, kiRole, csc, cardType, panSource);
		return returns;
	}

	/**
	 * 验证CSC
	 * 
	 * @param key
	 *            密钥
	 * @param kiRole
	 *            密钥角色
	 * @param cardType
	 *            卡标识码
	 * @param csc
	 *            卡片的CSC值
	 * @param panSource
	 *            pan，必须为15位
	 * @param cvv
	 *            卡片验证码
	 * @return 加密机返回结果
	 */
	public String[] IcbcCscVerify(String key, String kiRole, String cardType, String csc, String panSource,
			String cvv) {

		String[] returns = null;
		HsmCsc hsmcsc = new HsmCsc();
		// kiRole为1时csc值为000
		if (CARD_TYPE_1.equalsIgnoreCase(kiRole)) {
			csc = "000";
		}
		if (panSource.length() != 15) {
			returns = new String[4];
			returns[0] = "9997";
			return returns;

		}
		// The rules are the same as for generation, and the CVV goes with its length prefix as in
		// the CVV verify path.
		returns = hsmcsc.verifyCsc(key, kiRole, csc, cardType, panSource, String.valueOf(cvv.length()), cvv);
		return returns;
	}

	/**
	 * PIN块转换（ISO0格式）
	 * 
	 * @param ZPK1
	 *            加密工作密钥
	 * @param oldpinblock
	 * @param pinblockFormat
	 * @param panSource
	 * @return
	 */

	public String[] IcbcPtrIso0(String ZPK1, String oldpinblock, String pinblockFormat, String panSource) {
		String[] returns = null;

		HsmDESAPIs hsmGF = new HsmDESAPIs();
		String pan = extractPan(panSource, CARDNO_LEN);

		// The same normalised PAN fills both the source and the destination PAN arguments, and
		// "0","0" are fixed flags passed through.
		returns = hsmGF.translatePinblock(ZPK1, oldpinblock, pan, pan, pinblockFormat, "0", "0");

		return returns;
	}

	/**
	 * 生成随机PIN块
	 * 
	 * @param ZPK1
	 *            加密工作密钥
	 * @param panSource
	 * @param pinLength
	 *            PIN长度
	 * @return
	 */

	public String[] IcbcRanPinblock0(String ZPK1, String panSource, int pinLength) {
		String[] returns = null;

		HsmDESAPIs hsmGF = new HsmDESAPIs();
		String pan = extractPan(panSource, CARDNO_LEN);

		// pinLength is forwarded unchecked; the change-card method passes the length of the old
		// offset value and reads the new PIN block from element 1 of the result.
		returns = hsmGF.generateRandomPin(ZPK1, pan, pinLength);

		return returns;
	}

	/**
	 * PIN块格式转换（ISO1/ISO2格式）
	 * 
	 * @param zpk1
	 *            加密工作密钥
	 * @param oldpinblock
	 * @param oldpinBlockfm
	 *            只支持1或2
	 * @param newpinBlockfm
	 * @param panSource
	 * @return
	 */
	public String[] IcbcPtrIso012(String zpk1, String oldpinblock, String oldpinBlockfm, String newpinBlockfm,
			String panSource) {
		String[] returns = null;
		HsmDESAPIs hsmGF = new HsmDESAPIs();
		// flag为0表示用zpk1加密信息的pin长度
		String pinLenFlag = "0";
		// Any old format other than "1" or "2" returns null instead of a code array, so callers
		// must test for null before reading element 0.
		if ("1".equalsIgnoreCase(oldpinBlockfm) || "2".equalsIgnoreCase(oldpinBlockfm)) {
			String pan = extractPan(panSource, CARDNO_LEN);
			returns = hsmGF.translatePinblock012(zpk1, oldpinblock, pan, pan, newpinBlockfm, pinLenFlag, oldpinBlockfm);
		} else {
			return null;
		}
		return returns;
	}

	/**
	 * 客户卡偏移量产生
	 * 
	 * @param zmk
	 * @param zpk
	 * @param offsetChar
	 * @param pinBlock
	 *            十六进制PIN块
	 * @param panSource
	 * @return
	 */
	public String[] IcbcCardOffsetGenerate(String zmk, String zpk, String offsetChar, String pinBlock,
			String panSource) {
		// Fixed check string that goes to the offset helper and is stored as field 2 of the offset
		// string, from which verifyOffset later reads it back.
		String check = "0123456789012345";
		String smlTag = "0";
		// A pin block that fails GF.verifyHex gives code 8996 before any decoding or HSM call.
		if (!GF.verifyHex(pinBlock)) {
			return new String[] { "8996" };
		}
		byte[] modData = Hex.decode(pinBlock);
		String pan = extractPan(panSource, CARDNO_LEN);
		// Builds the 16-character PAN tag from characters 0–10 and 10–14, which repeats character
		// 10 and drops the last one: "1234567890123456" becomes "12345678901" + "12345" =
		// "1234567890112345".
		String pan16 = pan.substring(0, 11) + pan.substring(10, 15);
		return new Baghsm().generateOffset(zmk, zpk, offsetChar, check, pan16, smlTag, modData, pan);
	}

	/**
	 * 偏移量产生
	 * 
	 * @param zmk
	 * @param zpk
	 * @param offsetChar
	 * @param pinBlock
	 *            十六进制PIN块
	 * @param panSource
	 * @param cardType
	 *            0-客户卡 1-账户卡
	 * @return
	 */
	public String[] IcbcOffsetGenerate(String zmk, String zpk, String offsetChar, String pinBlock, String panSource,
			String cardType) {
		String check = "0123456789012345";
		String smlTag = "0";
		if (!GF.verifyHex(pinBlock)) {
			return new String[] { "8996" };
		}
		byte[] modData = Hex.decode(pinBlock);
		String pan = null;
		String pan16 = null;
		// A customer card ("0") gets the same PAN handling as the customer-card generator; equals
		// is case-sensitive here.
		if (CARD_TYPE_0.equals(cardType)) {
			pan = extractPan(panSource, CARDNO_LEN);
			pan16 = pan.substring(0, 11) + pan.substring(10, 15);
		} else if (CARD_TYPE_1.equals(cardType)) {
			// An account number must be exactly 25 characters. Its last 12 characters, from index
			// 13, become the PAN sent to the HSM, while the PAN tag is built from its last 16
			// characters via extractAccountPan.
			if (panSource.length() != ACCNO_LEN) {
				return new String[] { "8996" };
			}
			pan = panSource.substring(13);
			String tempPan = extractAccountPan(panSource, CARDNO_LEN);
			pan16 = tempPan.substring(0, 11) + tempPan.substring(10, 15);
		} else {
			// Any cardType other than "0" or "1", including null, returns 8996.
			return new String[] { "8996" };
		}
		return new Baghsm().generateOffset(zmk, zpk, offsetChar, check, pan16, smlTag, modData, pan);
	}

	// 卡号长度在11到len之间左补0，超过len（最长19位）取后len位，其余返回null
	private String extractPan(String panSource, int len) {
		String pan;
		// For example, a 13-character input "1234567890123" becomes "0001234567890123", and an
		// 18-character input keeps its last 16 characters.
		if (panSource.length() >= 11 && panSource.length() < len) {
			pan = padString(panSource, "0", len);
		} else if (panSource.length() == len) {
			pan = panSource;
		} else if (panSource.length() > len && panSource.length() <= 19) {
			pan = panSource.substring(panSource.length() - len, panSource.length());
		} else {
			// Callers that take substrings of this result throw a NullPointerException when the
			// input was shorter than 11 or longer than 19 characters.
			pan = null;
		}
		return pan;
	}

	// 与extractPan相同，但允许最长25位的账号
	private String extractAccountPan(String panSource, int len) {
		String pan;
		if (panSource.length() >= 11 && panSource.length() < len) {
			pan = padString(panSource, "0", len);
		} else if (panSource.length() == len) {
			pan = panSource;
		} else if (panSource.length() > len && panSource.length() <= ACCNO_LEN) {
			// With len 16 and a 25-character account number, this branch keeps the last 16
			// characters.
			pan = panSource.substring(panSource.length() - len, panSource.length());
		} else {
			pan = null;
		}
		return pan;
	}

	/**
	 * 客户卡偏移量验证
	 * 
	 * @param zmk
	 * @param zpk
	 * @param pinBlock
	 *            十六进制PIN块
	 * @param offset
	 * @param panSource
	 * @return
	 */
	public String[] IcbcCardOffsetVerify(String zmk, String zpk, String pinBlock, String offset, String panSource) {
		String smlTag = "0";
		if (!GF.verifyHex(pinBlock)) {
			return new String[] { "8996" };
		}
		byte[] modData = Hex.decode(pinBlock);
		// Only the PAN is computed here; verifyOffset takes the PAN tag and check string from
		// fields 1 and 2 of the offset string instead of rebuilding them.
		String pan = extractPan(panSource, CARDNO_LEN);
		return new Baghsm().verifyOffset(zmk, zpk, smlTag, modData, offset, pan);
	}

	/**
	 * 偏移量验证
	 * 
	 * @param zmk
	 * @param zpk
	 * @param pinBlock
	 *            十六进制PIN块
	 * @param offset
	 * @param panSource
	 * @param cardType
	 *            0-客户卡 1-账户卡
	 * @return
	 */
	public String[] IcbcOffsetVerify(String zmk, String zpk, String pinBlock, String offset, String panSource,
			String cardType) {
		String smlTag = "0";
		if (!GF.verifyHex(pinBlock)) {
			return new String[] { "8996" };
		}
		byte[] modData = Hex.decode(pinBlock);
		String pan = null;
		if (CARD_TYPE_0.equals(cardType)) {
			pan = extractPan(panSource, CARDNO_LEN);
		} else if (CARD_TYPE_1.equals(cardType)) {
			if (panSource.length() != ACCNO_LEN) {
				return new String[] { "8996" };
			}
			// For an account card only the last 12 characters go to the HSM; no PAN tag is built,
			// because verifyOffset reads it from the offset string.
			pan = panSource.substring(13);
		} else {
			return new String[] { "8996" };
		}
		return new Baghsm().verifyOffset(zmk, zpk, smlTag, modData, offset, pan);
	}

	/**
	 * 主机偏移量验证
	 * 
	 * @param zmk
	 * @param zpk
	 * @param pinBlock
	 *            十六进制PIN块
	 * @param offset
	 * @param panSource
	 * @param cardType
	 *            0-客户卡 1-账户卡
	 * @return
	 */
	public String[] MainframeOffsetVerify(String zmk, String zpk, String pinBlock, String offset, String panSource,
			String cardType) {
		// This path rebuilds the PAN tag and check string itself and passes offset straight to the
		// helper in the slot where verifyOffset puts field 4, so offset here is the bare offset
		// value, not the five-field string.
		Hsm3624offset hsm3624offset = new Hsm3624offset();
		String check = "0123456789012345";
		String smlTag = "0";
		if (!GF.verifyHex(pinBlock)) {
			return new String[] { "8996" };
		}
		byte[] modData = Hex.decode(pinBlock);
		String pan = null;
		String pan16 = null;
		if (CARD_TYPE_0.equals(cardType)) {
			pan = extractPan(panSource, CARDNO_LEN);
			pan16 = pan.substring(0, 11) + pan.substring(10, 15);
		} else if (CARD_TYPE_1.equals(cardType)) {
			if (panSource.length() != ACCNO_LEN) {
				return new String[] { "8996" };
			}
			pan = panSource.substring(13);
			String tempPan = extractAccountPan(panSource, CARDNO_LEN);
			pan16 = tempPan.substring(0, 11) + tempPan.substring(10, 15);
		} else {
			return new String[] { "8996" };
		}
		return hsm3624offset.verifyOffset(zmk, zpk, check, pan16, smlTag, modData, offset, pan);
	}

	/**
	 * 生成临时密码
	 * 
	 * @param zpk1
	 * @param zpk2
	 * @param panSource
	 * @return 错误码 + zpk1加密结果 + zpk2加密的PIN
	 */

	public String[] randomPassGenerate(String zpk1, String zpk2, String panSource) {
		String[] returns = new String[3];
		int passlen = 8;
		String pass = "";

		// 随机生成8位纯数字的临时密码
		for (int i = 0; i < passlen; i++) {
			// Each of the 8 digits comes from the instance's SecureRandom and is uniform over 0–9.
			int temp = random.nextInt(10);
			pass += String.valueOf(temp);
		}
		// 临时密码转换成十六进制字符串
		String passs = GF.C2XS(pass.getBytes());

		// Starts as 8 zero bytes, and modSub with type 0 writes its result over this buffer.
		byte[] mode = new byte[passlen];

		// 临时密码取模运算
		modSub(passs, 0, mode);

		// 取前6位作为密码
		byte[] usepass = new byte[passlen];
		// Only the first 6 bytes are kept, and bytes 6 and 7 of usepass stay zero. The CBC input
		// is therefore 8 bytes, while the PIN step uses only the first 6 characters.
		System.arraycopy(mode, 0, usepass, 0, 6);

		HsmDESAPIs hsmGF = new HsmDESAPIs();

		// 用zpk1加密
		String[] gcbreturn = hsmGF.encipherCBC(zpk1, usepass);
		// When a step fails, the code goes back with the later elements still null.
		returns[0] = gcbreturn[0];
		if (!"0000".equals(gcbreturn[0])) {
			// 加密失败
			return returns;
		}

		returns[1] = gcbreturn[2];

		// The same 6-character password is encrypted under zpk2 as a PIN for panSource, which is
		// passed without extractPan normalisation.
		String[] gcpinreturn = hsmGF.encipherPin(zpk2, panSource, new String(usepass).substring(0, 6));
		returns[0] = gcpinreturn[0];
		if (!"0000".equals(gcpinreturn[0])) {
			// 加密失败
			return returns;
		}

		returns[2] = gcpinreturn[1];
		return returns;

	}

	/**
	 * 使用X923加密
	 * 
	 * @param key
	 * @param data
	 * @return
	 */
	public String[] encDataX923(String key, String data) {
		HsmDESAPIs hsmDESAPIs = new HsmDESAPIs();
		String ic = HsmCmdConstant.DEFAULTDESIV;
		// data must be hex, and the "0","1" flags and the default IV pass straight through to
		// encipherDES.
		return hsmDESAPIs.encipherDES(key, Hex.decode(data), "0", "1", ic);
	}

	/**
	 * 使用X923解密
	 * 
	 * @param key
	 * @param data
	 * @return
	 */
	public String[] decDataX923(String key, String data) {
		HsmDESAPIs hsmDESAPIs = new HsmDESAPIs();
		String ic = HsmCmdConstant.DEFAULTDESIV;
		// Uses the same flags and IV as the X923 encryption method, so its output decrypts here
		// under the same key.
		return hsmDESAPIs.decipherDES(key, Hex.decode(data), "0", "1", ic);
	}

	/**
	 * 改卡不改密
	 * 
	 * @param zpk1
	 * @param zpk2
	 * @param newpan
	 * @param oldpan
	 * @param oldcardOffset
	 * @return
	 */
	public String[] changeCardButPass(String zpk1, String zpk2, String newpan, String oldpan, String oldcardOffset) {
		String[] returns = new String[2];

		String newpin = "";
		// The old offset string must split into at least 5 fields. Field 3 is the offset
		// character, and the length of field 4 sets the new PIN length.
		String[] offsetCard = StringUtil.stringToStringS(oldcardOffset);

		if (offsetCard == null || offsetCard.length < 5) {
			// 老卡偏移量错误
			returns[0] = "9999";
			return returns;
		}

		int minLen = offsetCard[4].length();

		String offsetChar = offsetCard[3];

		// The new PIN and both offsets are computed against this 16-character form of the new card
		// number.
		String newpan16 = extractPan(newpan, CARDNO_LEN);

		String[] pinReturn = IcbcRanPinblock0(zpk1, newpan16, minLen);

		if (!"0000".equals(pinReturn[0])) {
			// 返回错误
			return pinReturn;
		}

		// 新卡号生成的新密码
		newpin = pinReturn[1];
		// 新卡新密码生成新卡偏移量
		String[] newcardOffset = IcbcCardOffsetGenerate(zpk1, zpk2, offsetChar, newpin, newpan16);

		if (!"0000".equals(newcardOffset[0])) {
			// 生成新卡偏移量失败
			return newcardOffset;
		}
		if (!GF.verifyHex(newpin)) {
			return new String[] { "8996" };
		}
		String oldpan16 = extractPan(oldpan, CARDNO_LEN);
		// The same random PIN is run against the old card's PAN tag to get the offset it would
		// have there; subtracting that value lets the old card's stored offset carry over.
		String oldPanTag = oldpan16.substring(0, 11) + oldpan16.substring(10, 15);
		String[] oldcardNewOffset = new Baghsm().generateOffset(zpk1, zpk2, offsetChar, "0123456789012345",
				oldPanTag, "0", Hex.decode(newpin), newpan16);

		if (!"0000".equals(oldcardNewOffset[0])) {
			// 生成新卡密码限制的旧卡偏移量失败
			return oldcardNewOffset;
		}
		// Result = old card offset + (new-card offset − old-PAN offset), digit by digit. It is
		// stored in field 4 of the new-card offset string, and fields 0–3 of that string are kept.
		byte[] oldCardsModNewPin = GF.X2CB(StringUtil.stringToStringS(oldcardNewOffset[2])[4]);
		String[] newCard = StringUtil.stringToStringS(newcardOffset[2]);
		modSub(newCard[4], 0, oldCardsModNewPin);
		modSub(offsetCard[4], 1, oldCardsModNewPin);
		returns[0] = "0000";
		newCard[4] = GF.C2XS(oldCardsModNewPin);
		// On success, element 1 carries the rebuilt offset string; a failed step instead returns
		// the helper's own array.
		returns[1] = StringUtil.stringsToString(newCard);
		return returns;
	}

	// type 0 逐位相减 不等于0的时候逐位相加，结果写回b
	private int modSub(String sa, int type, byte[] b) {
		// Character codes above 64 are shifted down by 17, so 'A' (65) becomes '0' (48) and 'F'
		// (70) becomes '5'; the letters A–F then count as the digits 0–5.
		char[] modChar = GF.C2XS(b).toCharArray();
		for (int i = 0; i < modChar.length; i++) {
			int temp = Integer.valueOf(modChar[i]);
			if (temp > 64) {
				temp = temp - 17;
			}
			modChar[i] = (GF.X2CS(Integer.toHexString(temp), null).charAt(0));
		}

		// sa must be no longer than modChar, because index i is read from both. The result has
		// sa's length and is written over the start of b.
		char[] sc = sa.toCharArray();
		char[] out = new char[sc.length];
		for (int i = 0; i < sc.length; i++) {
			int st = Integer.valueOf(sc[i]);
			int ct = Integer.valueOf(modChar[i]);

			// Both values are character codes, so st-ct is the digit difference, and a negative
			// difference borrows 10: '3' (51) minus '7' (55) gives 51+10-55 = 6.
			if (type == 0) {
				if (st >= ct) {
					out[i] = String.valueOf(st - ct).charAt(0);
				} else {
					out[i] = String.valueOf(st + 10 - ct).charAt(0);
				}
			} else {
				// Two digit codes add up to 96 plus the digit sum, so a total below 106 means the
				// digit sum is under 10; otherwise subtracting 106 wraps it mod 10: '7' (55) plus
				// '5' (53) is 108, which gives 2.
				if (st + ct < 106) {
					out[i] = String.valueOf(st + ct - 96).charAt(0);
				} else {
					out[i] = String.valueOf(st + ct - 106).charAt(0);
				}
			}
		}
		String sss = new String(out);
		byte[] bt = GF.X2CB(sss);
		System.arraycopy(bt, 0, b, 0, bt.length);
		// Always returns 0; callers ignore it and read b.
		return 0;
	}

	/**
	 * 生成动态验证信息
	 * 
	 * @param mode
	 *            生成验证码模式 0--复杂模式 1--简单模式
	 * @param count
	 *            验证码位数 4位 5位 6位 7位 8位
	 * @param data
	 *            输入参与运算数据
	 * @param MAC_KEY
	 *            MAC密钥
	 * 
	 * @return 错误号 + 验证码 + MAC
	 */

	public String[] dynamicVerifyCode(int mode, int count, String data, String MAC_KEY) {

		// 简单验证码只有数字，按64取余后落在前60个字符内有效
		String asciiSimple = "012345678901234567890123456789012345678901234567890123456789";

		// 不包含易混淆的字母 I O S Z i o s z
		String ascii = "0123456789ABCDEFGHJKLMNPQRTUVWXYabcdefghjklmnpqrtuvwxy";

		// 最终的验证码 先用字符串表示
		String dynamicstr = "";
		// 用于补齐的数据
		String fill = "0";

		// 1.SHA-1摘要
		HsmRSAAPIs hsmRSAAPIs = new HsmRSAAPIs();
		// The digest is requested with "1" over the data's bytes in the platform default charset,
		// and any code other than "0000" is returned as is.
		String[] gfre = hsmRSAAPIs.SHAx("1", data.getBytes());

		if (!"0000".equals(gfre[0])) {
			// 报错
			return gfre;
		}

		// 摘要后的结果
		String digestData = gfre[1];

		String[] ress = new String[3];
		// SHA1摘要后的数据长度
		int dataLen = 0;
		// 摘要后的数据取出指针记录
		int dataPoint = 0;
		// 摘要后的数据转换后的数据
		int dataInt = 0;
		// 最终验证码的长度
		int dynamicLen = 0;
		// 验证信息的数据
		byte[] obyte = null;
		// MAC数据 (MAC_KEY 加密验证码后取出的)
		String encData = "";

		// 判断模式 简单还是复杂 选择相应的验证字符
		if (mode == 1) {
			// 简单模式
			ascii = asciiSimple;
		}
		dynamicLen = count;
		obyte = Hex.decode(digestData);
		dataLen = obyte.length;

		// Each digest byte is taken as 0–255, reduced mod 64 and used to pick one character.
		// Values at or past the alphabet length (54 complex, 60 simple) are skipped without using
		// up a position: byte 0xC5 gives 197 % 64 = 5 and adds '5', while 0x3A gives 58, which is
		// dropped in complex mode and gives '8' in simple mode.
		for (int dataLoop = 0; dataLoop < dynamicLen;) {
			// Once every digest byte has been used, a "0" fills one position and reading starts
			// again at the first byte.
			if (dataPoint >= dataLen) {
				// 摘要后的数据已经用完，从头开始并补 0
				dataPoint = 0;
				dynamicstr += fill;
				dataLoop++;
			} else {
				dataInt = transDecimal(obyte[dataPoint++]);
				dataInt = dataInt % 64;
				// 超出字符表范围的值丢弃
				if (dataInt < ascii.length()) {
					char getV = ascii.charAt(dataInt);
					dynamicstr += String.valueOf(getV);
					dataLoop++;
					continue;
				}
			}
		}
		String pad = GF.C2XS(dynamicstr, null);
		// count must be between 4 and 8, and any other value returns 9997 only after the digest
		// work. The suffix adds 8 minus count bytes, and its last byte equals 8 minus count; 8
		// adds nothing.
		if (dynamicLen == 4) {
			pad += "00" + "00" + "00" + "04";
		} else if (dynamicLen == 5) {
			pad += "00" + "00" + "03";
		} else if (dynamicLen == 6) {
			pad += "00" + "02";
		} else if (dynamicLen == 7) {
			pad += "01";
		} else if (dynamicLen == 8) {
			// 8位无需补齐
		} else {
			ress = new String[1];
			ress[0] = "9997";
			return ress;
		}
		HsmDESAPIs hsmDESAPIs = new HsmDESAPIs();
		// The padded code is encrypted under MAC_KEY without padding. Element 2 of that result
		// becomes the MAC, returned with the plain code in element 1.
		String[] enc = hsmDESAPIs.encipherECBNoPadding(MAC_KEY, GF.X2CB(pad));

		if (!"0000".equals(enc[0])) {
			// 报错
			return enc;
		}
		encData = enc[2];
		ress = new String[3];
		ress[0] = enc[0];
		ress[1] = dynamicstr;
		ress[2] = encData;

		return ress;
	}

	/**
	 * 验证动态验证码
	 * 
	 * @param count
	 * @param MAC
	 * @param verifyCode
	 * @param SignTag
	 *            0--验证码为密文 1--验证码为明文
	 * @param MAC_KEY
	 * @param DEC_KEY
	 *            解密验证码的密钥
	 * @return
	 */

	public String[] dynamicVCodeVerify(String count, String MAC, String verifyCode, int SignTag, String MAC_KEY,
			String DEC_KEY) {
		String[] res = new String[1];
		// MAC不能为空
		if (MAC == null) {
			res[0] = "8996";
			return res;
		}

		// MacCode用来保存验证码的十六进制形式
		String MacCode = "";

		if (SignTag != 1 && SignTag != 0) {
			res[0] = "9997";
			return res;
		}
		if (SignTag == 0) {
			HsmDESAPIs hsmDESAPIs = new HsmDESAPIs();
			// 第一步 解密验证码
			String[] decStr = hsmDESAPIs.decipherDES(DEC_KEY, Hex.decode(verifyCode), "0", "0",
					HsmCmdConstant.DEFAULTDESIV);
			if (!"0000".equals(decStr[0])) {
				// 返回失败
				return decStr;
			}
			MacCode = decStr[2];

			if (MacCode == null || MacCode.length() != 16) {
				res[0] = "9997";
				return res;

			}

			// 末尾为补位 04040404 时，前面为验证码
			if ("04040404".equalsIgnoreCase(MacCode.substring(8, 16))) {
				MacCode = MacCode.substring(0, 8);
			}
			// 末尾为补位 030303 时，前面为验证码
			else if ("030303".equalsIgnoreCase(MacCode.substring(10, 16))) {
				MacCode = MacCode.substring(0, 10);
			}
			// 末尾为补位 0202 时，前面为验证码
			else if ("0202".equalsIgnoreCase(MacCode.substring(12, 16))) {
				MacCode = MacCode.substring(0, 12);
			}
			// 末尾为补位 01 时，前面为验证码
			else if ("01".equalsIgnoreCase(MacCode.substring(14, 16))) {
				MacCode = MacCode.substring(0, 14);
			}
		} else if (SignTag == 1) {

			MacCode = GF.C2XS(verifyCode, null);
		}

		// 位数不足，需要在后面补齐
		if (MacCode.length() == 8) {
			MacCode += "00" + "00" + "00" + "04";
		} else if (MacCode.length() == 10) {
			MacCode += "00" + "00" + "03";
		} else if (MacCode.length() == 12) {
			MacCode += "00" + "02";
		} else if (MacCode.length() == 14) {
			MacCode += "01";
		}
		HsmDESAPIs hsmDESAPIs = new HsmDESAPIs();
		String[] enc = hsmDESAPIs.encipherECBNoPadding(MAC_KEY, Hex.decode(MacCode));

		if (!"0000".equals(enc[0])) {

			// 报错
			return enc;
		}
		String encData = enc[2];

		// 与传入的MAC比较
		if (MAC.equalsIgnoreCase(encData)) {
			res[0] = "0000";
			return res;
		} else {
			// 校验失败
			res[0] = "1105";
			return res;
		}

	}

	private int transDecimal(byte b) {
		// Turns a signed byte into 0–255: -59 becomes 197, and 0 to 127 stay as they are.
		int ret = Integer.valueOf(b);
		if (ret < 0) {
			ret += 256;
		}
		return ret;
	}

	/**
	 * Visa-ARQC验证
	 * 
	 * @param issMK
	 * @param eksRole
	 * @param pan
	 * @param panSnOrg
	 * @param arqc
	 * @param authData
	 * @return
	 */

	public String[] visaArqcVerify(String issMK, String eksRole, String pan, String panSnOrg, String arqc,
			byte[] authData) {
		String macKey = "";
		// 先分散应用主密钥
		String[] cardMKres = diversifyKey(issMK, eksRole, pan, panSnOrg);
		if (!"0000".equals(cardMKres[0])) {
			// 分散应用主密钥错误
			return cardMKres;
		}
		macKey = cardMKres[1];

		DataIntegrity hsmRSAAPIs = new DataIntegrity();

		// verfiyMac returns a boolean, and a false result only overwrites element 0 with 1105.
		if (!hsmRSAAPIs.verfiyMac(macKey, authData, arqc)) {
			// arqc 验证失败
			cardMKres[0] = "1105";
		}

		return cardMKres;
	}

	/**
	 * Visa-Arpc产生
	 * 
	 * @param issMK
	 * @param eksRole
	 * @param pan
	 * @param panSnOrg
	 * @param arqc
	 * @param arpcRC
	 * @return
	 */
	public String[] visaArpcGen(String issMK, String eksRole, String pan, String panSnOrg, String arqc,
			String arpcRC) {
		String macKey = "";
		// 先分散应用主密钥
		String[] cardMKres = diversifyKey(issMK, eksRole, pan, panSnOrg);
		if (!"0000".equals(cardMKres[0])) {
			// 分散应用主密钥错误
			return cardMKres;
		}
		macKey = cardMKres[1];

		// arpcRC goes through GF.padStringAfter with "0" and 16 and is combined with the arqc by
		// GF.XOR(2, ...); the MAC over those bytes under the card key is returned as the ARPC.
		String tt = GF.padStringAfter(arpcRC, "0", 16);

		// 将arpc信息和arqc运算
		String xorString = GF.XOR(2, tt, arqc);

		String[] mac = new DataIntegrity().generateMac(macKey, GF.X2CB(xorString));
		return mac;
	}

	/**
	 * MasterCard-ARQC验证
	 * 
	 * @param issMK
	 * @param eksRole
	 * @param pan
	 * @param panSnOrg
	 * @param atc
	 * @param unpredictableNumber
	 * @param arqc
	 * @param authData
	 * @return
	 */

	public String[] masterArqcVerify(String issMK, String eksRole, String pan, String panSnOrg, String atc,
			String unpredictableNumber, String arqc, byte[] authData) {
		String macKey = "";
		// 先分散应用主密钥
		String[] cardMKres = diversifyKey(issMK, eksRole, pan, panSnOrg);
		if (!"0000".equals(cardMKres[0])) {
			// 分散应用主密钥错误
			return cardMKres;
		}
		String temp = atc;

		// The session key input is the ATC, "F000" and the unpredictable number, then the same
		// with "0F00": ATC "0001" and number "12345678" give "0001F00012345678" +
		// "00010F0012345678".
		String left = temp + "F000" + unpredictableNumber + temp + "0F00" + unpredictableNumber;

		String[] cardkey = new HsmDESAPIs().diversifyKey(cardMKres[1], eksRole, left);

		// 分散应用过程密钥失败
		if (!"0000".equals(cardkey[0])) {
			return cardkey;
		}

		macKey = cardkey[1];

		HsmDESAPIs hsmRSAAPIs = new HsmDESAPIs();

		// "1" and null are fixed arguments to verifyDESMac, and its array is returned unchanged.
		String[] result = hsmRSAAPIs.verifyDESMac(macKey, authData, "1", null, arqc);

		return result;
	}

	/**
	 * Master-Arpc产生
	 * 
	 * @param issMK
	 * @param eksRole
	 * @param pan
	 * @param panSnOrg
	 * @param arqc
	 * @param arpcRC
	 * @return
	 */
	public String[] masterArpcGen(String issMK, String eksRole, String pan, String panSnOrg, String arqc,
			String arpcRC) {
		String macKey = "";
		// 先分散应用主密钥
		String[] cardMKres = diversifyKey(issMK, eksRole, pan, panSnOrg);
		if (!"0000".equals(cardMKres[0])) {
			// 分散应用主密钥错误
			return cardMKres;
		}
		// Unlike this scheme's ARQC verify path, the MAC here uses the card key from diversifyKey
		// directly, with no session key derivation.
		macKey = cardMKres[1];

		String tt = GF.padStringAfter(arpcRC, "0", 16);

		// 将arpc信息和arqc运算
		String xorString = GF.XOR(2, tt, arqc);

		String[] mac = new DataIntegrity().generateMac(macKey, GF.X2CB(xorString));
		return mac;
	}

	/**
	 * 分散应用密钥
	 * 
	 * @return
	 */

	private String[] diversifyKey(String mk, String eksRole, String pan, String panSnOrg) {

		String temp = "";

		// The PAN is brought to 14 characters: a 16-character PAN keeps its last 14, and one of
		// 11–13 is left-padded with '0'. The sequence number is then appended.
		temp = extractPan(pan, 14) + panSnOrg;

		// The second half of the diversification data is GF.XOR of that block with sixteen F
		// characters.
		String left = temp + GF.XOR(2, temp, "FFFFFFFFFFFFFFFF");

		String org = left;

		String[] cardkey = new HsmDESAPIs().diversifyKey(mk, eksRole, org);

		return cardkey;
	}

	/**
	 * ECB无填充加密
	 * 
	 * @param MK
	 * @param data
	 * @return
	 */

	public String[] encipherECB(String MK, byte[] data) {
		DataProtecting hsmDESAPIs = new DataProtecting();
		// Both ECB methods hand the key and bytes to a new DataProtecting and return its array
		// unchanged.
		return hsmDESAPIs.encipherECBNoPadding(MK, data);

	}

	public String[] decipherECB(String MK, byte[] data) {
		DataProtecting hsmDESAPIs = new DataProtecting();
		return hsmDESAPIs.decipherECBNoPadding(MK, data);

	}

	public String[] generateFovaEbankPWD(String zdata, String yrole, String yleft, byte[] zmk, byte[] ymk) {
		// Forwards all arguments unchanged to a new feature helper.
		return new ICBCfeature().generateFovaEbankPWD(zdata, yrole, yleft, zmk, ymk);
	}

	public String[] verifyFovaEbankPWD(String zdata, String yrole, String yleft, byte[] zmk, byte[] ymk, String ebzf) {
		String[] ress = new String[1];
		// Maps the helper's boolean to "0000" for true and "1105" for false.
		if (new ICBCfeature().verifyFovaEbankPWD(zdata, yrole, yleft, zmk, ymk, ebzf)) {
			ress[0] = "0000";
		} else {
			ress[0] = "1105";
		}
		return ress;
	}

	/**
	 * CBC加密数据
	 * 
	 * @param data
	 *            十六进制数据
	 * @param key
	 * @return
	 */
	public String[] encDataPkcs5(String data, String key) {
		HsmDESAPIs hsmDESAPIs = new HsmDESAPIs();
		// Non-hex input returns 8996 before encryption; the CBC decryption method applies the same
		// check.
		if (!GF.verifyHex(data)) {
			String[] ress = new String[1];
			ress[0] = "8996";
			return ress;
		}
		return hsmDESAPIs.encipherCBC(key, Hex.decode(data));
	}

	/**
	 * CBC解密数据
	 * 
	 * @param data
	 *            十六进制数据
	 * @param key
	 * @return
	 */
	public String[] decDataPkcs5(String data, String key) {
		HsmDESAPIs hsmDESAPIs = new HsmDESAPIs();
		if (!GF.verifyHex(data)) {
			String[] ress = new String[1];
			ress[0] = "8996";
			return ress;
		}
		return hsmDESAPIs.decipherCBC(key, Hex.decode(data));
	}

	/**
	 * 农信社ARQC验证
	 * 
	 * @param issMK
	 * @param eksRole
	 * @param pan
	 * @param panSnOrg
	 * @param unpredictableNumber
	 * @param arqc
	 * @param authData
	 * @return
	 */

	public String[] nsiccsArqcVerify(String issMK, String eksRole, String pan, String panSnOrg,
			String unpredictableNumber, String arqc, byte[] authData) {
		String macKey = "";
		// 先分散应用主密钥
		String[] cardMKres = diversifyKey(issMK, eksRole, pan, panSnOrg);
		if (!"0000".equals(cardMKres[0])) {
			// 分散应用主密钥错误
			return cardMKres;
		}
		String temp = unpredictableNumber;

		// The session key input is the unpredictable number followed by "F00000000000", then again
		// with "0F0000000000": "12345678" gives "12345678F00000000000" + "123456780F0000000000".
		String left = temp + "F00000000000" + temp + "0F0000000000";

		String[] cardkey = new HsmDESAPIs().diversifyKey(cardMKres[1], eksRole, left);

		// 分散应用过程密钥失败
		if (!"0000".equals(cardkey[0])) {
			return cardkey;
		}

		macKey = cardkey[1];

		HsmDESAPIs hsmRSAAPIs = new HsmDESAPIs();

		String[] result = hsmRSAAPIs.verifyDESMac(macKey, authData, "1", null, arqc);

		return result;
	}

	/**
	 * 农信社ARPC产生
	 * 
	 * @param issMK
	 * @param eksRole
	 * @param pan
	 * @param panSnOrg
	 * @param unpredictableNumber
	 * @param arqc
	 * @param arpcRC
	 * @return
	 */
	public String[] nsiccsArpcGen(String issMK, String eksRole, String pan, String panSnOrg,
			String unpredictableNumber, String arqc, String arpcRC) {
		String macKey = "";
		// 先分散应用主密钥
		String[] cardMKres = diversifyKey(issMK, eksRole, pan, panSnOrg);
		if (!"0000".equals(cardMKres[0])) {
			// 分散应用主密钥错误
			return cardMKres;
		}
		String temp = unpredictableNumber;

		String left = temp + "F00000000000" + temp + "0F0000000000";

		// This ARPC generator derives the session key first and takes the MAC under it, so
		// unpredictableNumber must match the value used for the ARQC.
		String[] cardkey = new HsmDESAPIs().diversifyKey(cardMKres[1], eksRole, left);

		// 分散应用过程密钥失败
		if (!"0000".equals(cardkey[0])) {
			return cardkey;
		}

		macKey = cardkey[1];

		String tt = GF.padStringAfter(arpcRC, "0", 16);

		// 将arpc信息和arqc运算
		String xorString = GF.XOR(2, tt, arqc);

		String[] mac = new DataIntegrity().generateMac(macKey, GF.X2CB(xorString));

		return mac;
	}

	/**
	 * 重置偏移量
	 * 
	 * @param zmk
	 *            主密钥
	 * @param zpk
	 * @param offset
	 *            写入新偏移量的偏移字符
	 * @param panSource
	 * @param offsetTag
	 *            原偏移量串
	 * @param cardType
	 *            0-客户卡 1-账户卡
	 * @return
	 */

	public String[] IcbcRePinblock(String zmk, String zpk, String offset, String panSource, String offsetTag,
			String cardType) {

		String pan = null;
		String pan16 = null;
		String smlTag = "0";

		// 0-客户卡 1-账户卡
		if (CARD_TYPE_0.equalsIgnoreCase(cardType)) {
			pan = extractPan(panSource, CARDNO_LEN);
			pan16 = pan.substring(0, 11) + pan.substring(10, 15);
		} else if (CARD_TYPE_1.equalsIgnoreCase(cardType)) {

			if (panSource.length() != ACCNO_LEN) {
				// 报错
				return new String[] { "8996" };
			}
			pan = panSource.substring(13);
			String tempPan = extractAccountPan(panSource, CARDNO_LEN);
			pan16 = tempPan.substring(0, 11) + tempPan.substring(10, 15);

		} else {
			// 报错
			return new String[] { "8996" };
		}
		// offsetTag is the five-field offset string, and getOffsetsByOffset returns its field 4,
		// or null, which gives 9997.
		if (offsetTag == null) {
			return new String[] { "8996" };
		}
		String offsetData = getOffsetsByOffset(offsetTag);
		if (offsetData == null) {
			return new String[] { "9997" };
		}

		// A PIN of all 1s as long as the stored offset value, such as "1111" for four digits, is
		// encrypted under zmk, and its offset is computed with the new offset character.
		int offsetLen = offsetData.length();
		StringBuffer sb = new StringBuffer(offsetLen);
		for (int i = 0; i < offsetLen; i++) {
			sb.append("1");
		}

		String ones = sb.toString();

		HsmDESAPIs hsmDESAPIs = new HsmDESAPIs();
		String[] pinr = hsmDESAPIs.encipherPin(zmk, pan, ones);
		// A null array, an abnormal code or an array shorter than 2 is returned as is.
		if (pinr == null || !AbstractHsmCmd.isReturnCodeNormal(pinr[0]) || pinr.length < 2) {
			return pinr;
		}

		String newPin = pinr[1];
		String[] modR = new Baghsm().generateOffset(zmk, zpk, offset, "0123456789012345", pan16, smlTag,
				Hex.decode(newPin), pan);

		if (modR == null || !AbstractHsmCmd.isReturnCodeNormal(modR[0]) || modR.length < 3) {
			return modR;
		}

		String[] resS = StringUtil.stringToStringS(modR[2]);
		if (resS == null || resS.length < 5) {
			return new String[] { "8996" };
		}

		byte[] offsetOld = GF.X2CB(resS[4]);

		// Digit by digit mod 10, the new value is the old offset minus the all-ones offset, plus
		// 1: old "5830" and all-ones offset "2917" give "3923" and then "4034", which is encrypted
		// under zmk as the PIN for pan.
		modSub(offsetData, 0, offsetOld);

		modSub(ones, 1, offsetOld);

		String[] modResS = hsmDESAPIs.encipherPin(zmk, pan, GF.C2XS(offsetOld));
		return modResS;
	}

	// 国际信用卡偏移量产生
	public String[] generateOffset(String zmk, String zpk, String offset, String check, String cardNoPlain10_15,
			String smlTag, byte[] modData, String gcPan) {
		// Hsm3624offset does the HSM work, and a null result becomes 9999.
		String[] res = new Hsm3624offset().generateOffset(zmk, zpk, check, cardNoPlain10_15, smlTag, modData, gcPan);
		if (res == null) {
			return new String[] { "9999" };
		}
		String[] modRes = new String[3];
		modRes[0] = res[0];
		if (AbstractHsmCmd.isReturnCodeNormal(modRes[0])) {
			modRes[1] = res[1];
			// On success, element 2 packs the tag "3624", the PAN tag, the check string, the
			// offset character and the helper's offset value into one string, which the verify,
			// reset and change-card paths read back by position.
			modRes[2] = StringUtil.stringsToString(new String[] { "3624", cardNoPlain10_15, check, offset, res[2] });
		}

		return modRes;
	}

	public String[] verifyOffset(String zmk, String zpk, String smlTag, byte[] modData, String offset, String gcPan) {
		// offset解析
		String[] stRes = new String[] { "9999" };
		// offset must split into exactly 5 fields, else 9999, and a blank PAN tag, check string or
		// offset value gives 9997; field 3 is not checked.
		String[] OS = StringUtil.stringToStringS(offset);
		if (OS == null || OS.length != 5) {
			return stRes;
		}

		String cardNoPlain10_15 = OS[1];
		String check = OS[2];
		String offsetStr = OS[4];

		if (GF.isBlank(cardNoPlain10_15) || GF.isBlank(check) || GF.isBlank(offsetStr)) {
			stRes[0] = "9997";
			return stRes;
		}

		String[] res = new Hsm3624offset().verifyOffset(zmk, zpk, check, cardNoPlain10_15, smlTag, modData, offsetStr,
				gcPan);

		return res;
	}

	/**
	 * 取出偏移量串中的偏移量值 offset[4]
	 * 
	 * @param offset
	 * @return
	 */
	private String getOffsetsByOffset(String offset) {

		// Applies the same parsing rules as verifyOffset but returns null for every failure.
		if (offset == null) {
			return null;
		}

		String[] OS = StringUtil.stringToStringS(offset);
		if (OS == null || OS.length != 5) {
			return null;
		}
		String cardNoPlain10_15 = OS[1];
		String check = OS[2];
		String offsets = OS[4];

		if (GF.isBlank(cardNoPlain10_15) || GF.isBlank(check) || GF.isBlank(offsets)) {
			return null;
		}

		return offsets;
	}

	/**
	 * 验证旧偏移量后生成新偏移量
	 * 
	 * @param offset1
	 * @param offset2
	 * @param offset3
	 * @param ZMK
	 * @param ZPK
	 * @param PAN
	 * @param PANSN
	 * @param cardType
	 * @return
	 */

	public String[] Z18310(byte[] offset1, byte[] offset2, String offset3, String ZMK, String ZPK, String PAN, String PANSN,
			String cardType) {
		String[] returnT = null;

		Hsm3624offset hsm3624offset = new Hsm3624offset();
		String check = "0123456789012345";
		String checkFlag = "0";
		// panTag PAN的偏移
		String panTag = null;
		String panSourse = extractPan(PAN, CARDNO_LEN);

		// Only "1" selects the account-card tag, built from characters 1–11 and 10–14; any other
		// value, including null, gets the customer-card tag.
		if ("1".equals(cardType)) {
			// 账户卡
			panTag = panSourse.substring(1, 12) + panSourse.substring(10, 15);
		} else {
			// 客户卡
			panTag = panSourse.substring(0, 11) + panSourse.substring(10, 15);
		}

		// The old offset is checked first using offset2 and offset3. Only a "0000" result goes on
		// to generate the new offset from offset1, so a failed check returns the verify result.
		returnT = hsm3624offset.verifyOffsetAP(ZMK, ZPK, PANSN, check, panTag, checkFlag, offset2, offset3, panSourse);

		String RS = returnT[0];

		if (!"0000".equals(RS)) {

			return returnT;
		}

		// 验证成功 生成新偏移量
		returnT = hsm3624offset.generateOffsetAP(ZMK, ZPK, PANSN, check, panTag, checkFlag, offset1, panSourse);

		return returnT;
	}

	/**
	 * 左补齐
	 * 
	 * @param sourceString
	 *            源字符串
	 * @param position
	 *            要补齐的字符
	 * @param length
	 *            要补齐后总字符串长度
	 * @return
	 */
	public static String padString(String sourceString, String position, int length) {
		StringBuilder sb = new StringBuilder(sourceString);
		// A source already at or over the target length comes back unchanged, and "123" padded
		// with "0" to 5 gives "00123".
		int len = length - sb.length();
		for (int i = 0; i < len; i++) {
			sb.insert(0, position);
		}
		return sb.toString();
	}

	/**
	 * The only instance state: each Baghsm has its own generator, used only for temporary
	 * passwords.
	 */
	private Random random = new SecureRandom();

	public static void main(String[] args) {
		String userData = "abcdefghi";
		// Appends "0" until the string has at least 8 characters; "abcdefghi" has 9, so the loop
		// stops at once and the output is "userData:abcdefghi|".
		while (true) {
			if (userData.length() < 8) {
				userData += "0";
			} else {
				break;
			}
		}
		System.out.print("userData:" + userData + "|");
	}

}
