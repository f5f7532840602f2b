package com.icbc.hsm.extend.alg;

import com.icbc.hsm.utils.encoders.Hex;

import java.io.InputStream;

/**
 * <p>功能说明：hash算法实现</p>
 * <p>输出参数：<br>
 * sign:{摘要字节流}<br></p>
 */
public class Hash {
	
	private String hashAlgorithm =null;
	
	/**
	 * The algorithm name is only stored here. An unknown name fails later, when MessageDigest
	 * throws on the first hash call.
	 */
	private Hash(String hashAlgorithm){
		this.hashAlgorithm=hashAlgorithm;
	}
	/**
	 * 创建一个摘要算法
	 * @param hashAlgorithm 摘要算法名称
	 * @return 摘要算法实例
	 */
	public static Hash getInstance(String hashAlgorithm){
		return new Hash(hashAlgorithm);
	}
	
	/** **杂凑运算
	 * @param message 输入参数：待运算数据<br>
	 * @return sign: {输出参数：摘要字节流}<br>
	 */
	public byte[] GenerateHash(byte[] message) throws Exception {
		byte[] sign=null;
		// A null message is hashed as empty input, because MessageDigest.digest skips update on
		// null.
		sign = MessageDigest.digest(this.hashAlgorithm, message);
		
		return sign;
	
	}

	/**
	 * 输入数据运算
	 * 
	 * @param message
	 *            数据
	 * @param userId
	 *            用户身份标识信息
	 * @param publicKey
	 *            公钥
	 * @return 摘要字节流
	 * @throws Exception
	 */
	public byte[] GenerateHash(byte[] message, byte[] userId, String publicKey)
			throws Exception {
		byte[] digest = null;
		String algorithm = this.hashAlgorithm;

		byte[] userData = null;
		byte[] Z = null;
		// Z is placed in front of the message, so the result is H(Z || message). A null message
		// throws before hashing.
		Z = getZ(userId, publicKey);
		userData = new byte[Z.length + message.length];
		System.arraycopy(Z, 0, userData, 0, Z.length);
		System.arraycopy(message, 0, userData, Z.length, message.length);
		digest = MessageDigest.digest(algorithm, userData);

		return digest;
	}
	
	/**
	 * 输入输流运算（SM3）
	 * @param inputStream 输入参数：待运算数据流
	 * @param userId 用户身份标识信息
	 * @param publicKey 公钥
	 * @return sign:{结果}
	 * @throws Exception
	 */
	public byte[] GenerateHash(InputStream inputStream,byte[] userId, String publicKey) throws Exception {
		byte[] digest=null;
		byte[] Z =null;
		// This always uses SM3, whatever name was given to getInstance. With SM3 it returns the
		// same value as the byte-array overload over the whole stream content.
		Z = getZ(userId, publicKey);
		digest = MessageDigest.streamDigest("SM3", inputStream, Z);
		return digest;
	}
	
	/**
	 * 从不同长度的十六进制公钥数据中取出 "04" || X || Y 形式的公钥
	 */
	public static String getXY(String publicKey) {

		if (publicKey == null) {
			return null;
		}

		// The + quantifier also rejects the empty string. Mixed-case hex is accepted and passed
		// through unchanged.
		if (!publicKey.matches("\\p{XDigit}+")) {
			return null;
		}

		if (publicKey.length() == 128) {
			return "04" + publicKey;
		}
		// The leading two chars are not checked here; getZ rejects the key if they are not "04".
		if (publicKey.length() == 130) {
			return publicKey;
		}
		// Both longer forms keep 128 hex chars (64 bytes). For 152 chars that is chars 16 to 143;
		// for 216 chars it is chars 80 to 207.
		if (publicKey.length() == 152) {
			return "04" + publicKey.substring(16, 144);
		}
		if (publicKey.length() == 216) {
			return "04" + publicKey.substring(80, 208);
		}
		return null;
	}

	/**
	 * 计算用户身份标识哈希数据<br>
	 * ZA＝H256(ENTLA || IDA || a || b || xG || yG || xA || yA) <br>
	 * 
	 * 其中，ENTLA为两个字节整型数，表示IDA的比特长度； <br>
	 * IDA为用户的可辨别标识，未指定时使用默认标识；<br>
	 * a，b为椭圆曲线系统参数，xG, yG为基点G的坐标，<br>
	 * xA, yA为256位公钥<br>
	 * 
	 * @param id
	 *            用户身份标识信息
	 * @param publicKey
	 *            公钥
	 * @return 用户身份标识哈希数据
	 * @throws Exception
	 */
	public static byte[] getZ(byte[] id, String publicKey) throws Exception {
		String algorithm = "SM3";
		String a = null;
		String b = null;
		String userhex = null;
		String xG = null;
		String yG = null;
		String xAyA = null;
		String ENTLAhex = null;
		String data = null;

		if (id == null) {
			// A null id falls back to this fixed default identifier. An empty array gives an empty
			// identifier with ENTLA "0000".
			userhex = "31323334353637383132333435363738";
		} else {
			userhex = Hex.toHexString(id);
		}
		// The key must already be in the 130-char "04" || X || Y form; use getXY to normalise
		// other lengths. A null key throws NullPointerException.
		if (publicKey.length() != 130 || !publicKey.startsWith("04")) {
			throw new Exception("public key data error");
		}
		xAyA = publicKey.substring(2);
		a = "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC";

		b = "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93";

		xG = "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7";

		yG = "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0";
		data = userhex + a + b + xG + yG + xAyA;

		// ENTLA is the id bit length as 4 hex digits. For example, a 16-byte id gives 32 hex
		// chars, 128 bits, "0080".
		ENTLAhex = String.format("%1$04x", userhex.length() * 4);
		data = ENTLAhex + data;
		return MessageDigest.digest(algorithm, Hex.decode(data));
	}

}
