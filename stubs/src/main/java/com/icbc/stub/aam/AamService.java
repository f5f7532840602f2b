/*
 * Stand-in for the AAM sign-in service that com.icbc.aam.AamEncrypt calls
 * (POST .../json/com.icbc.aam.service.IUniformEmployee/1.0/authPassword). A plain HTTP server on a
 * loopback port holding an SM2 key pair: it unwraps the session key from randomKey, decrypts data,
 * recomputes the digest and answers with a return code and, on success, the user name encrypted
 * under the session key. No user store and no password check. Written from the client's code.
 */
package com.icbc.stub.aam;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Integer;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1OctetString;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Primitive;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Sequence;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ECParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA1Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA256Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM2Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.CBCBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PKCS7Padding;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithIV;
import com.icbc.bcprov.org.bouncycastle.util.Arrays;
import com.icbc.bcprov.org.bouncycastle.util.BigIntegers;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Base64;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AamService {

	public static final String PATH = "/json/com.icbc.aam.service.IUniformEmployee/1.0/authPassword";
	private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN());
	/** One "key":value entry of a flat JSON object; the value is a string or a bare literal. */
	private static final Pattern ENTRY = Pattern.compile(
			"\\s*,?\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]*))");

	private final ECPrivateKeyParameters privateKey;
	private final HttpServer server;

	/**
	 * Starts the service on 127.0.0.1.
	 *
	 * @param port          0 for any free port
	 * @param privateKeyHex the SM2 private key in hex, or null to make a new one
	 */
	public AamService(int port, String privateKeyHex) throws IOException {
		BigInteger d = privateKeyHex != null ? new BigInteger(privateKeyHex, 16)
				: BigIntegers.createRandomInRange(BigInteger.ONE, DOMAIN.getN().subtract(BigInteger.ONE), new SecureRandom());
		privateKey = new ECPrivateKeyParameters(d, DOMAIN);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	/** @return the SM2 public key 04||X||Y in hex, the client's partner_pub_key */
	public String getPublicKey() {
		return Hex.toHexString(DOMAIN.getG().multiply(privateKey.getD()).normalize().getEncoded(false));
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** args: [port (default 0) [SM2 private key hex]] */
	public static void main(String[] args) throws IOException {
		AamService service = new AamService(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : null);
		System.out.println("requestUrl=http://127.0.0.1:" + service.getPort());
		System.out.println("partner_pub_key=" + service.getPublicKey());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String reply;
		if (!"POST".equals(exchange.getRequestMethod())) {
			reply = answer("1", "POST only", null);
		} else {
			reply = authPassword(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The request is a JSON array; element 0 holds the call's parameters. */
	String authPassword(String body) {
		Map<String, String> req = body.trim().startsWith("[") ? parseObject(body) : new HashMap<>();
		byte[] key;
		String plain;
		try {
			key = sm2Decrypt(privateKey, Hex.decode(req.get("randomKey")));
			plain = new String(sm4(false, key, Hex.decode(req.get("data"))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return answer("1", "bad randomKey or data: " + e, null);
		}
		String digestData = req.get("serviceName") + req.get("randomKey") + req.get("clientId") + plain
				+ req.get("timestamp") + "AAM";
		if (!digest(req.get("digestFlag"), digestData).equals(req.get("digest"))) {
			return answer("2", "digest mismatch", null);
		}
		String userName = parseObject(plain).get("userName");
		String data = "{\"userName\":" + quote(userName) + "}";
		return answer("0", "success", Hex.toHexString(sm4(true, key, data.getBytes(StandardCharsets.UTF_8))));
	}

	private static String answer(String returnCode, String returnMsg, String data) {
		return "{\"returnCode\":\"" + returnCode + "\",\"returnMsg\":" + quote(returnMsg)
				+ (data == null ? "" : ",\"data\":\"" + data + "\"") + "}";
	}

	/** DER SEQUENCE { x, y, C3, C2 } → SM2 decryption of 04||x||y||C3||C2 (C1C3C2). */
	public static byte[] sm2Decrypt(ECPrivateKeyParameters privateKey, byte[] der) throws Exception {
		ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(der));
		byte[] c1c3c2 = Arrays.concatenate(new byte[] { 4 },
				BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue()),
				BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue()));
		c1c3c2 = Arrays.concatenate(c1c3c2, ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets(),
				ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets());
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(false, privateKey);
		return engine.processBlock(c1c3c2, 0, c1c3c2.length);
	}

	/** SM4-CBC, zero IV, PKCS#7 padding. */
	private static byte[] sm4(boolean encrypt, byte[] key, byte[] in) {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()),
				new PKCS7Padding());
		cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), new byte[16]));
		byte[] out = new byte[cipher.getOutputSize(in.length)];
		try {
			int n = cipher.processBytes(in, 0, in.length, out, 0);
			return Arrays.copyOf(out, n + cipher.doFinal(out, n));
		} catch (Exception e) {
			throw new IllegalArgumentException("SM4: " + e.getMessage(), e);
		}
	}

	/** Base64 of the hash: flag 1 SHA1, 2 SHA256, any other SM3. */
	private static String digest(String flag, String data) {
		Digest dg = "1".equals(flag) ? new SHA1Digest() : "2".equals(flag) ? new SHA256Digest() : new SM3Digest();
		byte[] in = data.getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[dg.getDigestSize()];
		dg.update(in, 0, in.length);
		dg.doFinal(out, 0);
		return Base64.toBase64String(out);
	}

	/** Entries of the first flat JSON object in text; string values unescaped, others as written. */
	private static Map<String, String> parseObject(String text) {
		Map<String, String> map = new HashMap<>();
		Matcher m = ENTRY.matcher(text);
		int pos = text.indexOf('{') + 1;
		while (pos > 0 && m.region(pos, text.length()).lookingAt()) {
			map.put(unescape(m.group(1)), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
			pos = m.end();
		}
		return map;
	}

	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && s.charAt(++i) == 'u') {
				c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
				i += 4;
			} else if (c == '\\') {
				int k = "bfnrt".indexOf(s.charAt(i));
				c = k >= 0 ? "\b\f\n\r\t".charAt(k) : s.charAt(i);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static String quote(String s) {
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
