package com.icbc.hsm.crypto.application;

import com.icbc.hsm.crypto.api.EbankAPIs;
import com.icbc.hsm.crypto.api.Hsm3624offset;
import com.icbc.hsm.crypto.api.Hsm4USBkey;
import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.StringUtil;
import com.icbc.hsm.utils.encoders.Hex;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

/**
 * Ebankfeature.java
 * 
 *         电子银行专用接口
 * 
 */
public class Ebankfeature {
	/**
	 * 根据手机盾硬件状态创建MK
	 *
	 * @param phoneSn
	 *            手机序列号，唯一表示
	 * @param password
	 *            用户密码
	 * @param phoneId
	 *            手机标识
	 * @param pbksrc
	 *            公钥数据
	 * @return 返回MK的密钥标识
	 *
	 */
	public String[] generateMkey(String phoneSn, String password, String phoneId, byte[] pbksrc) {
		// Start SAR
		long startTime = System.nanoTime();
		String errorInfo = null;
		// Stop SAR

		String[] temp = new Hsm4USBkey().generateMasterkeyOfPhone(phoneSn, password, phoneId, pbksrc);
		/*
		 * Insert SAR
		 */
		long dataLength = phoneSn.length() + password.length() + phoneId.length() + pbksrc.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "Ebankfeature.generateMkey", dataLength,
				AbstractHsmCmd.isReturnCodeNormal(temp[0]), startTime);
		/*
		 * End Insert SAR
		 */
		if (!AbstractHsmCmd.isReturnCodeNormal(temp[0])) {
			return temp;
		}
		return temp;
	}

	/**
	 * 根据用户手机型号和手机id进行基本信息验证
	 * 
	 * @param phoneSn
	 *            手机序列号
	 * @param phoneId
	 *            手机id
	 * @param keyid
	 *            密钥标识
	 * @param modulus
	 *            模
	 * @param exponent
	 *            公钥指数
	 * @return 验证成功或失败
	 *
	 */
	public boolean verifyPublicKey(String phoneSn, String phoneId, byte[] keyid, byte[] modulus, byte[] exponent) {
		// Start SAR
		long startTime = System.nanoTime();
		// Stop SAR

		boolean isValid = new Hsm4USBkey().getRsaPublicKeyOfPhone(phoneSn, phoneId, keyid, modulus, exponent);

		/*
		 * Insert SAR
		 */
		long dataLength = phoneSn.length() + phoneId.length() + keyid.length + exponent.length + modulus.length;
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "Ebankfeature.verifyPublicKey",
				dataLength, isValid, startTime);
		/*
		 * End Insert SAR
		 */
		return isValid;
	}

	/**
	 * 在pin+pvv进行验证
	 * 
	 * @param macKeyId
	 *            密钥标识
	 * @param sn
	 *            手机序列号
	 * @param encryptedData
	 *            加密数据
	 * @param pwd
	 *            密码
	 * @param offset
	 *            16位数字+4位信息=20位 ，前16位是16位数字，后4位对应验证结果
	 * @return 验证成功或失败
	 */
	@Deprecated
	public boolean verifyPayPass(String macKeyId, String sn, byte[] encryptedData, String pwd, String offset) {
		// Start SAR
		long startTime = System.nanoTime();
		String errorInfo = null;
		// Stop SAR
		String tmpoffset = offset.substring(0, 16);
		String vp = offset.substring(16);

		String tmp = pwd.substring(pwd.length() - 12, pwd.length());
		String[] tmpStr = new Hsm3624offset().verifyOffset(macKeyId, sn, "1234567890123456", tmpoffset, "0",
				encryptedData, vp, tmp);
		/*
		 * Insert SAR
		 */
		long dataLength = macKeyId.length() + sn.length() + encryptedData.length + pwd.length() + offset.length();
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "Ebankfeature.verifyPayPass", dataLength,
				AbstractHsmCmd.isReturnCodeNormal(tmpStr[0]), startTime);
		/*
		 * End Insert SAR
		 */
		if (!AbstractHsmCmd.isReturnCodeNormal(tmpStr[0])) {
			return false;
		}
		return true;
	}

	@Deprecated
	public String[] generatePayPass(String macKeyId, String sn, byte[] encryptedData, String pwd) {
		// Start SAR
		long startTime = System.nanoTime();
		String errorInfo = null;
		// Stop SAR

		Random ran = new SecureRandom();
		byte[] tmpr = new byte[16];
		ran.nextBytes(tmpr);

		String zeros = new BigInteger(1, tmpr).toString(10);

		zeros = zeros.substring(0, 16);

		String tmp = pwd.substring(pwd.length() - 12, pwd.length());

		String[] tmpStr = new Baghsm().generateOffset(macKeyId, sn, "epaypass", "1234567890123456", zeros, "0",
				encryptedData, tmp);
		/*
		 * Insert SAR
		 */
		long dataLength = macKeyId.length() + sn.length() + encryptedData.length + pwd.length();
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "Ebankfeature.generatePayPass",
				dataLength, AbstractHsmCmd.isReturnCodeNormal(tmpStr[0]), startTime);
		/*
		 * End Insert SAR
		 */
		if (!AbstractHsmCmd.isReturnCodeNormal(tmpStr[0])) {
			return tmpStr;
		}
		String[] tztr = StringUtil.stringToStringS(tmpStr[2]);

		tmpStr[1] = zeros + tztr[tztr.length - 1];

		return tmpStr;
	}

	/**
	 * 从加密的手机号取得验证码，与短信中验证码进行校验
	 * 
	 * @param macKeyId
	 *            密钥标识
	 * @param sn
	 *            手机序列号
	 * @param encryptedData
	 *            有用户手机加密的信息
	 * @param smsCode
	 *            短信验证码
	 * @return 验证成功或失败
	 *
	 */
	public boolean verifySMScode(String macKeyId, String sn, byte[] encryptedData, String smsCode) {
		// Start SAR
		long startTime = System.nanoTime();
		String errorInfo = null;
		// Stop SAR
		HsmDESAPIs hd = new HsmDESAPIs();
		String[] tmpStr = hd.decipherDES(macKeyId, encryptedData, "1", "0", null);
		if (!AbstractHsmCmd.isReturnCodeNormal(tmpStr[0])) {
			return false;
		}
		String str = tmpStr[2];
		String initV = smsCode.substring(0, 16);
		String tmp = smsCode.substring(16);

		tmpStr = hd.encipherDES(sn, Hex.decode(str), "1", "0", initV);
		boolean isRight = AbstractHsmCmd.isReturnCodeNormal(tmpStr[0]) && tmp.equalsIgnoreCase(tmpStr[2]);

		/*
		 * Insert SAR
		 */
		long dataLength = macKeyId.length() + sn.length() + encryptedData.length + smsCode.length();
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "Ebankfeature.verifySMScode", dataLength,
				isRight, startTime);
		/*
		 * End Insert SAR
		 */
		return isRight;
	}

	/**
	 * 生成短信验证码
	 *
	 * @param macKeyId
	 *            密钥标识
	 * @param sn
	 *            手机序列号
	 * @return 验证码2个返回值[0]错误码 [1]发送手机的相应的信息：返回的一个16进制的字符串
	 *
	 */
	public String[] generateSMScode(String macKeyId, String sn) {
		// Start SAR
		long startTime = System.nanoTime();
		String errorInfo = null;
		// Stop SAR
		Random ran = new SecureRandom();
		byte[] tmpr = new byte[8];
		ran.nextBytes(tmpr);

		String str = Hex.toHexString(tmpr);
		byte[] data = new byte[sn.length() % 8 == 0 ? sn.length() : (sn.length() / 8 + 1) * 8];
		if (data.length != sn.length()) {
			Arrays.fill(data, (byte) (data.length - sn.length()));
			System.arraycopy(sn.getBytes(), 0, data, 0, sn.length());
		} else {
			data = sn.getBytes();
		}
		HsmDESAPIs hd = new HsmDESAPIs();
		String[] tmpStr = hd.encipherDES(macKeyId, data, "1", "0", str);
		/*
		 * Insert SAR
		 */
		long dataLength = macKeyId.length() + sn.length();
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "Ebankfeature.generateSMScode", dataLength,
				AbstractHsmCmd.isReturnCodeNormal(tmpStr[0]), startTime);
		/*
		 * End Insert SAR
		 */
		if (!AbstractHsmCmd.isReturnCodeNormal(tmpStr[0])) {
			return tmpStr;
		}
		tmpStr[1] = str + tmpStr[2];
		return tmpStr;

	}

	/**
	 * 把pin块转换成tdes进行验证功能
	 * 
	 * @param macKeyId
	 *            密钥标识
	 * @param pan
	 *            主账号
	 * @param initValue
	 *            初始值
	 * @param pin
	 *            PIN
	 * @return 返回 转换的pinblock
	 *
	 */
	public String[] IsoPToTdesSha1(String macKeyId, String pan, byte[] initValue, String pin) {
		// Start SAR
		long startTime = System.nanoTime();
		String errorInfo = null;
		// Stop SAR
		EbankAPIs eb = new EbankAPIs();
		String[] pinRet = eb.IsoPinblockToTdesSha1Offset(macKeyId, pan, initValue, pin);
		/*
		 * Insert SAR
		 */
		long dataLength = macKeyId.length() + pan.length() + initValue.length + pin.length();
		StatService.getInstance().insertPerformance(StatService.TYPE_API_APP, "Ebankfeature.IsoPToTdesSha1",
				dataLength, AbstractHsmCmd.isReturnCodeNormal(pinRet[0]), startTime);
		/*
		 * End Insert SAR
		 */
		return pinRet;
	}
}
