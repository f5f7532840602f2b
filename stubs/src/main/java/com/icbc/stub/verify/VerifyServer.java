package com.icbc.stub.verify;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the verify server that com.icbc.hsmv (Communication, VerifyConnectionPool) talks
 * to: the host that stands in front of the HSM. A plain TCP server on 127.0.0.1 that reads one
 * flat JSON line per request ({"k":"v",...,"k":null}) and answers one line in the same form: the
 * request's keys, "returnCode":"0000", "serverIp" set, and
 * each key that came in null filled with digits or hex of a SHA-256 digest of the key and the
 * request's values, in the form the client expects for that key (FORMS), so different input gives
 * different output. The pool's handshake line is answered the same way. No crypto is done and
 * nothing is checked.
 */
public final class VerifyServer implements Closeable {

	private static final String HOST = "127.0.0.1";

	/**
	 * Form of a filled value by key, or by "apiName key" where one key has another form for that
	 * request: Dn = n digits, Hn = n hex, E = an SM4 pinblock envelope. Any other key gets H16.
	 */
	private static final Map<String, String> FORMS = new HashMap<String, String>();

	static {
		String[][] forms = { { "D3", "csc3", "cvv" }, { "D4", "csc4" }, { "D5", "csc5", "IcbcCvvAccno.generate cvv" },
				{ "D6", "offset", "offset2", "printPass", "passClear", "clearPwd", "pin" }, { "D8", "workdate" },
				{ "D15", "accNO" }, { "E", "envelope" }, { "H80", "storeSha1", "storeSha1o" },
				{ "H32", "pinkey", "storeSm4pass", "storeSm4passo", "ubkey", "ubcomkey", "ubrekey", "luk", "tokenData" },
				// the 141-character SM offsets
				{ "H141", "IcbcOffsetDomestic.OffsetGenerateDomestic offset",
						"IcbcOffsetDomestic.OffsetGenerateInternation offset", "OffsetPin.Generate offset",
						"Epayoffset.Generate.Domestic offset", "Offset.Generate.Domestic.Ebb offset",
						"IcbcOffsetDomestic.IcbcOffsetVerifyDomestic offset2",
						"IcbcOffsetDomestic.IcbcOffsetVerifyInternation offset2",
						"Icbc.Accno.Internation.Offset.Verify offset2",
						"IcbcOffsetDomestic.ChangeCardButPassDomestic offset2" } };
		for (String[] f : forms) {
			for (int i = 1; i < f.length; i++) {
				FORMS.put(f[i], f[0]);
			}
		}
	}

	private final ServerSocket server;
	private volatile Map<String, String> last;

	/** Listens on 127.0.0.1 at port (0 = any free port) and serves each connection in a thread. */
	public VerifyServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName(HOST));
		Thread accept = new Thread(this::acceptLoop, "verify stand-in");
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The last request received other than the pool's handshake (apiName getService). */
	public Map<String, String> last() {
		return last;
	}

	public void close() throws IOException {
		server.close();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread t = new Thread(() -> serve(socket), "verify stand-in connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
			for (String line; (line = in.readLine()) != null;) {
				Map<String, String> request = parse(line);
				if (!"getService".equals(request.get("apiName"))) {
					last = request;
				}
				out.write(answer(request) + "\n");
				out.flush();
			}
		} catch (IOException e) {
			// the client closed the connection
		}
	}

	/** {"k":"v","n":null,"i":6} → k=v, n=null, i=6, in the line's order. */
	static Map<String, String> parse(String line) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		String body = line.trim().replaceAll("^\\{|\\}$", "");
		// commas inside quoted values stay in the value
		for (String pair : body.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
			int colon = pair.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String value = pair.substring(colon + 1).trim();
			map.put(pair.substring(0, colon).replace("\"", "").trim(),
					value.equals("null") ? null : value.replace("\"", ""));
		}
		return map;
	}

	static String answer(Map<String, String> request) {
		// The request id (serverAdd holds a clock value) is left out, so equal input gives equal
		// output.
		Map<String, String> values = new TreeMap<String, String>(request);
		values.remove("serverAdd");
		String api = request.get("apiName");
		Map<String, String> reply = new LinkedHashMap<String, String>(request);
		reply.put("returnCode", "0000");
		reply.put("serverIp", HOST);
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> e : reply.entrySet()) {
			String value = e.getValue();
			if (value == null) {
				String form = FORMS.getOrDefault(api + " " + e.getKey(), FORMS.getOrDefault(e.getKey(), "H16"));
				value = fill(form, e.getKey() + values);
			}
			sb.append('"').append(e.getKey()).append("\":\"").append(value).append("\",");
		}
		sb.setCharAt(sb.length() - 1, '}');
		return sb.toString();
	}

	private static String fill(String form, String seed) {
		if (form.equals("E")) {
			return "SM4#" + fill("H56", seed) + "#" + fill("H32", seed + "#") + "#" + fill("H12", seed + "##");
		}
		int n = Integer.parseInt(form.substring(1));
		StringBuilder sb = new StringBuilder();
		for (int round = 0; sb.length() < n; round++) {
			for (byte b : sha256(round + seed)) {
				sb.append(form.charAt(0) == 'D' ? Integer.toString((b & 0xff) % 10)
						: String.format("%02X", b & 0xff));
			}
		}
		return sb.substring(0, n);
	}

	private static byte[] sha256(String s) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the stand-in on 127.0.0.1 at args[0] (default 8889) and serves until stopped. */
	public static void main(String[] args) throws Exception {
		VerifyServer s = new VerifyServer(args.length > 0 ? Integer.parseInt(args[0]) : 8889);
		System.out.println("verify stand-in listening on " + HOST + ":" + s.getPort());
		Thread.currentThread().join();
	}
}
