package com.icbc.hsm.software.apiLib.internal;

import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.software.apiLib.Cipher;
import com.icbc.hsm.software.apiLib.Pinblock;
import com.icbc.hsm.software.basic.AsymmetricCipher;
import com.icbc.hsm.software.basic.DiversifiedKeyGenerate;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcSymmetricKeyParameter;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

/**
 * CTP feature used for special business logics, such as:
 * 
 * <p>
 * <li>1. key exchange, exporting a new key wrapped by an asymmetric key</li>
 * <li>2. derive the PIN length from an encrypted pinblock</li>
 * <li>3. pin block format translation</li>
 * </p>
 */
public class CTPfeature {

	/**
	 * Exchange a new SM4 key (ZMK) under the asymmetric key and export the
	 * working key derived from spk, encrypted under that ZMK.
	 * 
	 * @param asymmetricKey key used to wrap the ZMK
	 * @param spk           key the working key is derived from
	 * @param value         diversification data, 16 zero bytes when empty
	 * @return map of "ZMKbySM2", "WKbyZMK" and the check values
	 *         "DualZMKvalid", "DualWKvalid", "NonDualZMKvalid", "NonDualWKvalid"
	 * @throws Exception
	 */
	public HashMap<String, String> exchangeKey(HsmKeyParameter asymmetricKey, IcbcSymmetricKeyParameter spk,
			byte[] value) throws Exception {
		if (value == null || value.length == 0)
			value = new byte[16];

		HashMap<String, String> data = new HashMap<String, String>();
		KeyManager keyManager = KeyManager.getInstance("SM4");
		KeyManager.KeyHolder keyholder = null;
		if (asymmetricKey instanceof IcbcAsymmetricKeyParameter) {
			keyholder = keyManager.exchangeKey((IcbcAsymmetricKeyParameter) asymmetricKey, 16);
		} else if (asymmetricKey instanceof ClearKeyParameter) {
			keyholder = keyManager.exchangeKey((ClearKeyParameter) asymmetricKey, 16);
		} else {
			throw new Exception("asymmetricKey type error!");
		}

		byte[] zmkbysm2 = AsymmetricCipher.reformatC1C2C3(Hex.decode(keyholder.getWappedExportedKey()));

		HsmKeyParameter zmk = keyholder.getHsmKeyParameter();

		Cipher encryption = Cipher.getInstance("SM4", "ECB", "NOPADDING");

		byte[] dualpadding = new byte[16];
		byte[] nodualpadding = new byte[16];
		Arrays.fill(dualpadding, (byte) '0');
		Arrays.fill(nodualpadding, (byte) 0);

		data.put("ZMKbySM2", Hex.toHexString(zmkbysm2));

		ClearKeyParameter sk = (ClearKeyParameter) new DiversifiedKeyGenerate().generate(spk, value, "1");

		// working key encrypted by the ZMK
		data.put("WKbyZMK", Hex.toHexString(encryption.encipher(zmk, ((KeyParameter) sk.getBCkey()).getKey())));

		data.put("DualZMKvalid", Hex.toHexString(encryption.encipher(zmk, dualpadding)));

		data.put("DualWKvalid", Hex.toHexString(encryption.encipher(sk, dualpadding)));

		data.put("NonDualZMKvalid", Hex.toHexString(encryption.encipher(zmk, nodualpadding)));

		data.put("NonDualWKvalid", Hex.toHexString(encryption.encipher(sk, nodualpadding)));

		return data;
	}

	/**
	 * @param spk        spk or mk;
	 * @param value      传入的ID即用户ID；
	 * @param ciphertext 密码数字字节;
	 * @return 密码明码lenght, 无效返回-1;
	 * @throws Exception
	 */
	public int getLength(IcbcSymmetricKeyParameter spk, byte[] value, byte[] ciphertext) throws Exception {
		ClearKeyParameter sk = (ClearKeyParameter) new DiversifiedKeyGenerate().generate(spk, value, "1");
		Cipher encryption = Cipher.getInstance("SM4", "ECB", "NOPADDING");
		byte[] plaincode = encryption.decipher(sk, ciphertext);

		if (plaincode != null) {
			// 获得不是数字位的起始位置即最小的0位
			int index = -1;
			for (int i = 0; i < plaincode.length; i++) {
				if (plaincode[i] == (byte) 0) {
					index = i;
					break;
				}
			}
			if (index == -1) {
				throw new Exception("decryption error!");
			}
			// 之后的字节都应为0
			int errcnt = 0;
			for (int i = 0; i < plaincode.length; i++) {
				if (i < index) {
					if (plaincode[i] < (byte) 48 || plaincode[i] > (byte) 57) {
						++errcnt;
					}
				} else if (i < (plaincode.length - 1)) {
					if (plaincode[i] != (byte) 0 || plaincode[i] != plaincode[i + 1]) {
						++errcnt;
						break;
					}
				}
			}
			return errcnt == 0 ? index : -1;
		} else {
			throw new Exception("decipher fail!");
		}
	}

	/**
	 * 
	 * @param spk           spk or mk;
	 * @param value         传入的ID即用户ID；
	 * @param iccPINkey     key the PIN is encrypted under by Pinblock;
	 * @param iccPINLength  密码长度;
	 * @param iccPINBlock   密码 SM4block;
	 * @param HSMPINBLOCKFM pin block format passed to Pinblock
	 * 
	 * @return the PIN block from Pinblock "ICBC"
	 * @throws Exception
	 */
	public String pinTranslate(IcbcSymmetricKeyParameter spk, byte[] value, IcbcKeyParameter iccPINkey, int iccPINLength,
			byte[] iccPINBlock, String HSMPINBLOCKFM) throws Exception {
		ClearKeyParameter sk = (ClearKeyParameter) new DiversifiedKeyGenerate().generate(spk, value, "1");
		// 解密密码
		Cipher encryption = Cipher.getInstance("SM4", "ECB", "NOPADDING");
		byte[] plainpin = encryption.decipher(sk, iccPINBlock);

		// 验证明码识别
		boolean piniscan = true;
		for (int i = 0; i < iccPINLength; i++) {
			if (plainpin[i] < (byte) 48 || plainpin[i] > (byte) 57) {
				piniscan = false;
			}
		}

		// 明码不合法应退出
		if (!piniscan) {
			throw new Exception("decryption error!");
		}
		String plainpinStr = new String(plainpin, 0, iccPINLength);

		return Pinblock.getInstance("ICBC").encipherPin(iccPINkey, plainpinStr, HSMPINBLOCKFM);
	}

	public String pinTranslateCTB(IcbcSymmetricKeyParameter spk, byte[] value, IcbcKeyParameter iccPINkey,
			int iccPINLength, byte[] iccPINBlock) throws Exception {
		if (iccPINLength > 0 && iccPINLength <= 15) {
			ClearKeyParameter sk = (ClearKeyParameter) new DiversifiedKeyGenerate().generate(spk, value, "1");
			// 解密密码
			Cipher encryption = Cipher.getInstance("SM4", "ECB", "NOPADDING");
			byte[] plainpin = encryption.decipher(sk, iccPINBlock);

			// 验证明码识别
			boolean piniscan = true;
			for (int i = 0; i < iccPINLength; i++) {
				if (plainpin[i] < (byte) 48 || plainpin[i] > (byte) 57) {
					piniscan = false;
				}
			}
			// 明码不合法应退出
			if (!piniscan) {
				throw new Exception("CTPfeature pinTranslateCTB decryption error!");
			}
			String plainpinStr = new String(plainpin, 0, iccPINLength);
			SecureRandom r = new SecureRandom();// 创建随机对象
			StringBuffer sbuffer = new StringBuffer();
			for (int i = 0; i < 15 - iccPINLength; i++) {
				sbuffer.append(r.nextInt(10));
			}
			String Blocktemp = Hex.toHexString(
					new StringBuffer().append(plainpinStr).append(":").append(sbuffer.toString()).toString().getBytes());

			Blocktemp = Blocktemp + "0808080808080808";// 16进制string
			byte[] BlocktempBlock = Hex.decode(Blocktemp);

			byte[] hexValue = null;
			try {
				hexValue = Cipher.getInstance("DESede", "ECB", "NOPADDING").encipher(iccPINkey,
						BlocktempBlock);
				if (hexValue == null) {
					throw new Exception("false : CTPfeature pinTranslateCTB run DES ECB NOPADDING encipher/decipher fail!");
				}
			} catch (Exception e) {
				throw new Exception("false : CTPfeature pinTranslateCTB run  DES ECB NOPADDING encipher/decipher fail, exception:" + e.toString());
			}

			String iccPINBlockChang = Base64.toBase64String(hexValue);

			String front = (iccPINLength >= 10) ? (iccPINLength + "") : ("0" + iccPINLength);

			return front + iccPINBlockChang;
		} else {
			throw new Exception("CTPfeature pinTranslateCTB length error!length is not 1-15.");
		}
	}

	/**
	 * Translate a pin block produced by pinTranslateCTB back to an SM4 encrypted block.
	 * 
	 * @param pinFormat "0": pad with random digits; "1": pad with zero bytes
	 * @param pinBlock  two digit PIN length followed by the Base64 DESede block
	 * @return hex string;
	 */
	public String pinTranslateCTB2(IcbcSymmetricKeyParameter spk, byte[] value, IcbcKeyParameter iccPINkey, String pinFormat, String pinBlock) throws Exception {
		if(pinBlock == null || pinBlock.length() <= 2) {
			throw new Exception("pinblockIn error!");
		} else {
			int lengtn = Integer.valueOf(pinBlock.substring(0, 2));
			pinBlock = pinBlock.substring(2, pinBlock.length());
			pinBlock = Hex.toHexString(Base64.decode(pinBlock));
			byte[] pinBlockByte = Hex.decode(pinBlock);
			
			byte[] hexValue = null;
			try {
				hexValue = Cipher.getInstance("DESede", "ECB", "NOPADDING").decipher(iccPINkey,pinBlockByte);
				if (hexValue == null) {
					throw new Exception("false : CTPfeature pinTranslateCTB2 run DES ECB NOPADDING encipher/decipher fail!");
				}
			} catch (Exception e) {
				throw new Exception("false : CTPfeature pinTranslateCTB2 run  DES ECB NOPADDING encipher/decipher fail, exception:" + e.toString());
			}
			
			if(hexValue == null || hexValue.length < lengtn) {
				throw new Exception("decipher error");
			} else {
				String plainpinStr = (new String(hexValue)).substring(0, lengtn);
				StringBuffer sbuffer = new StringBuffer();
				byte[] bb = new byte[32];
				byte[] Blocktemp = bb;
				if("0".equalsIgnoreCase(pinFormat)) {
					SecureRandom r1 = new SecureRandom();// 创建随机对象
					for (int i = 0; i < 16 - lengtn; i++) {
						sbuffer.append(r1.nextInt(10));
					}
					Blocktemp = Hex.decode(Hex.toHexString(new StringBuffer().append(plainpinStr).append(sbuffer.toString()).toString().getBytes()));
				} else if("1".equalsIgnoreCase(pinFormat)) {
					for (int i = 0; i < 16 - lengtn; i++) {
						sbuffer.append("00");
					}
					String bytetemp = Hex.toHexString(plainpinStr.getBytes());
					Blocktemp = Hex.decode(new StringBuffer().append(bytetemp).append(sbuffer.toString()).toString());
				} else {
					throw new Exception("type error");
				}
				
				ClearKeyParameter sk = (ClearKeyParameter)new DiversifiedKeyGenerate().generate(spk, value, "1");
				//转加密密码
				Cipher encryption = Cipher.getInstance("SM4", "ECB", "NOPADDING");
				return Hex.toHexString(encryption.encipher(sk, Blocktemp));
			}
		}
	}

	/**
	 * @param spk          spk or mk;
	 * @param value        传入的ID即用户ID；
	 * @param pinLength    密码有效长度;
	 * @param cipherBlock1 密码1;
	 * @param cipherBlock2 密码2;
	 * @return true if both decrypted PINs are equal;
	 * @throws Exception
	 */
	public boolean checkEncryptedPin(IcbcSymmetricKeyParameter spk, byte[] value, int pinLength, byte[] cipherBlock1,
			byte[] cipherBlock2) throws Exception {
		if (value != null && cipherBlock1 != null && cipherBlock2 != null && pinLength > 0) {
			ClearKeyParameter sk = (ClearKeyParameter) new DiversifiedKeyGenerate().generate(spk, value, "1");
			// 解密密码
			Cipher encryption = Cipher.getInstance("SM4", "ECB", "NOPADDING");
			byte[] plainpin1;
			byte[] plainpin2;
			try {
				plainpin1 = encryption.decipher(sk, cipherBlock1);
				plainpin2 = encryption.decipher(sk, cipherBlock2);
			} catch (Exception e) {
				throw new Exception("CTPfeature checkEncryptedPin run  SM4 ECB NOPADDING decipher fail, exception:" + e.toString());
			}

			// 验证明码识别
			boolean piniscan = true;
			for (int i = 0; i < pinLength; i++) {
				if (plainpin1[i] < (byte) 48 || plainpin1[i] > (byte) 57 || plainpin2[i] < (byte) 48
						|| plainpin2[i] > (byte) 57) {
					piniscan = false;
				}
			}
			if (!piniscan) {
				throw new Exception("checkEncryptedPin:the decrypted password is not 0-9!");
			}

			return new String(plainpin1, 0, pinLength).equals(new String(plainpin2, 0, pinLength));
		} else {
			throw new Exception("checkEncryptedPin:input data is empty or length not greater than 0!");
		}
	}

}
