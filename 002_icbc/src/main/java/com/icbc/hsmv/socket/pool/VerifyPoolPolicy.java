/*
 * Sends one request string to servers taken from the shared VerifyConnectionPool and returns a
 * two-element array of return code and raw reply. CryptoRequest runs each send through
 * tryHsmRequest, which borrows a connection other than the one passed in, sends, and stores the
 * parsed code and reply in instance fields that must be read before the next send. On an abnormal
 * code the request is resent on other connections and the codes are compared to choose which
 * connection to mark abnormal. A whole pass repeats only after an exception.
 */
package com.icbc.hsmv.socket.pool;

import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.socket.pool.HsmPoolConstant;
import com.icbc.hsm.stat.StatService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 密码服务卡的交易策略Class
 */
public class VerifyPoolPolicy {

	public static Logger logger = LoggerFactory.getLogger(VerifyPoolPolicy.class);

	/**
	 * When false, an abnormal first code is returned as it is, without resending.
	 */
	private boolean failRetry = true;

	/**
	 * 0 selects the default limit computed in CryptoRequest; any other value becomes the limit
	 * directly.
	 */
	private int failRetryCount = 0;

	/**
	 * Compared with HsmPoolConstant.SOCK_CONN_TYPE_SHORT; short connections default to a limit of
	 * 3, others to the pool's connection count plus one.
	 */
	private int shortConnect = HsmPoolConstant.SOCK_CONN_TYPE_NON_SHORT;

	/**
	 * Reset to null and then written by each tryHsmRequest call, so it only ever describes the
	 * latest send.
	 */
	private String commonRtnCode = null;

	private String commonRtnComm = null;

	/**
	 * Returns {code, reply}: "9997" and null for null or empty input, "9992" and null when the
	 * last pass threw, otherwise the code and reply of the last send. Example: long connections,
	 * failRetryCount 0 and 4 pooled connections give a limit of 5; if every pass throws on its
	 * first send, six passes run, since retryCount reaches 5 only at the start of the sixth.
	 */
	public String[] CryptoRequest(String cryptoData) {

		String errCode = null;
		String resultComm = null;

		String[] result = new String[2];

		VerifyConnection connection1 = null;
		VerifyConnection connection2 = null;
		// connection3 is also the exclusion for a pass's first send; finally nulls it, so each
		// pass starts with none.
		VerifyConnection connection3 = null;

		// 通信异常时置位，决定是否继续重试
		boolean tryFlag = false;

		// 本轮是否需要输出重试日志
		boolean logRetry = false;

		String tryInfo = null;

		if (cryptoData == null || cryptoData.length() == 0) {
			result[0] = "9997";
			result[1] = null;
			return result;
		}

		int maxRetryCount = 0;

		if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT) {
			if (this.failRetryCount == 0) {
				maxRetryCount = 3;
			} else {
				maxRetryCount = failRetryCount;
			}

		} else {
			if (failRetryCount == 0) {
				maxRetryCount = VerifyConnectionPool.getInstance().getConnCount() + 1;
			} else {
				maxRetryCount = failRetryCount;
			}
		}

		int retryCount = 0;
		do {
			try {
				logRetry = false;
				if (tryFlag) {
					logRetry = true;
					// Passes restart only after an exception, so this counts those restarts.
					retryCount++;
				}

				tryFlag = false;

				// 发送第一次接收到乱码
				tryInfo = null;
				connection1 = tryHsmRequest(cryptoData, connection3);

				// 交易成功的comm
				String firstCode = this.commonRtnCode;
				errCode = firstCode;
				resultComm = this.commonRtnComm;

				tryInfo = connection1.getKey();
				if (AbstractHsmCmd.isReturnCodeNormal(this.commonRtnCode) == false && failRetry == true) {

					// 发送第二次接收到乱码
					connection2 = tryHsmRequest(cryptoData, connection1);
					// 交易成功的comm
					String secondCode = this.commonRtnCode;
					errCode = secondCode;
					resultComm = this.commonRtnComm;

					tryInfo = connection2.getKey();
					logRetry = true;
					retryCount++;
					// The same code, compared ignoring case, from two connections is taken as a
					// real error for this request: no connection is marked abnormal and no third
					// send is made.
					if (secondCode == null || !AbstractHsmCmd.isReturnCodeNormal(this.commonRtnCode)) {
						// 只有前后两情况的返回码相同时才认为强制重试之前的返回码为函数调用错误
						if (secondCode != null && secondCode.equalsIgnoreCase(firstCode)) {
							logger.info("hsm server [{}] and [{}] returncode is same，send data[{}]", connection1.getKey(),
									connection2.getKey(), cryptoData);
						} else {

							// 发送第三次接收到乱码
							connection3 = tryHsmRequest(cryptoData, connection3);
							// 交易成功的comm
							String thirdCode = this.commonRtnCode;
							errCode = thirdCode;
							resultComm = this.commonRtnComm;

							tryInfo = connection3.getKey();
							// If the third code matches the first, connection2 is marked abnormal;
							// if it matches the second, connection1; if all three differ, only a
							// statistics message is recorded.
							if (thirdCode == null || !AbstractHsmCmd.isReturnCodeNormal(this.commonRtnCode)) {
								// 只有前后两情况的返回码相同时才认为强制重试之前的返回码为函数调用错误
								if (thirdCode != null && thirdCode.equalsIgnoreCase(firstCode)) {
									logger.info("hsm server error detected: [{}] \n fail data: [{}] ",
											connection2.getKey(), cryptoData);
									StatService.getInstance().addMessage("ERROR", "server1: " + connection2.getKey()
											+ " returncode: " + secondCode + "  error for data: " + cryptoData);
									connection2.setConnectAbnormal();
								} else if (thirdCode != null && thirdCode.equalsIgnoreCase(secondCode)) {
									logger.info("hsm server error detected: [{}] \n fail data: [{}] ",
											connection1.getKey(), cryptoData);
									StatService.getInstance().addMessage("ERROR", "server1: " + connection1.getKey()
											+ " returncode: " + firstCode + "  error for data: " + cryptoData);
									connection1.setConnectAbnormal();
								} else {
									logger.info("hsm server error detected: [{}] [{}] \n fail data: [{}] ",
											connection1.getKey(), connection2.getKey(), cryptoData);
									StatService.getInstance()
											.addMessage("ERROR",
													"server1: " + connection1.getKey() + " returncode: " + firstCode
															+ " server2: " + connection2.getKey() + " returncode: "
															+ secondCode + " server3: " + connection3.getKey()
															+ " returncode: " + thirdCode + " difference for data: "
															+ cryptoData);
								}
							} else {
								// The third send succeeded, so its reply is returned and
								// connection2 is marked abnormal.
								logger.info("hsm server error detected: [{}] ", connection2.getKey());
								logger.info("hsm server retry sucess: [{}] ", connection3.getKey());
								StatService.getInstance().addMessage("ERROR",
										"server: " + connection1.getKey() + " returncode: " + firstCode
												+ " server2: " + connection2.getKey() + " returncode: " + secondCode
												+ "  error for data: " + cryptoData);
								connection2.setConnectAbnormal();
							}
							logRetry = true;
							retryCount++;
						}
					} else {
						// The second send succeeded, so its reply is returned and connection1 is
						// marked abnormal.
						logger.info("hsm server error detected: [{}]  ", connection1.getKey());
						logger.info("hsm server retry sucess: [{}]  ", connection2.getKey());
						StatService.getInstance().addMessage("ERROR",
								"server1: " + connection1.getKey() + " returncode: " + firstCode
										+ "  error for data: " + cryptoData);
						connection1.setConnectAbnormal();
					}
				}

				if (logRetry) {
					logger.info("retry message [{}] times of [{}], conn [{}],data [{}]",
							new Object[] { retryCount, maxRetryCount, tryInfo, cryptoData });
				}

			} catch (Exception ex) {
				// Only exceptions repeat the loop; abnormal return codes never do.
				tryFlag = true;
				logger.info("failed socket [{}], connInfo [{}], error info [{}]",
						new Object[] { cryptoData, tryInfo, ex.getMessage() });
				errCode = "9992";
				resultComm = null;
				StatService.getInstance().addMessage("ERROR",
						"connInfo: " + tryInfo + " failed socket: " + cryptoData + " Exception: " + ex.getMessage());
			} finally {
				// tryHsmRequest releases a connection itself and rethrows when sending fails, so
				// that connection never reaches these variables and is not released twice.
				if (null != connection1) {
					VerifyConnectionPool.getInstance().releaseConnection(connection1);
				}

				if (null != connection2) {
					VerifyConnectionPool.getInstance().releaseConnection(connection2);
				}

				if (null != connection3) {
					VerifyConnectionPool.getInstance().releaseConnection(connection3);
				}

				// Cleared so the next pass neither releases these again nor excludes a stale
				// connection3.
				connection1 = null;
				connection2 = null;
				connection3 = null;
			}
		} while (tryFlag == true && retryCount < maxRetryCount);

		result[0] = errCode;
		result[1] = resultComm;
		return result;
	}

	private VerifyConnection tryHsmRequest(String cryptoData, VerifyConnection cnn) throws Exception {
		commonRtnCode = null;
		commonRtnComm = null;

		VerifyConnection connection = null;

		long insertDateStart = System.nanoTime();
		String rtnMsg = null;
		// The pool is asked for a connection other than cnn; cnn is null on the first send of each
		// pass.
		connection = VerifyConnectionPool.getInstance().getDistinctConnection(cnn);
		try {
			rtnMsg = connection.sendAndReceive(cryptoData);
		} catch (Exception e) {
			VerifyConnectionPool.getInstance().releaseConnection(connection);
			throw e;
		}
		// A null reply yields code 8999 and leaves the stored reply null.
		if (rtnMsg == null) {
			commonRtnCode = "8999";
		} else {
			// 获取返回码,不用做全面解析
			commonRtnCode = getRtcode(rtnMsg);
			commonRtnComm = rtnMsg;
		}
		// Records elapsed time from insertDateStart, the request length and whether the code
		// counts as normal.
		StatService.getInstance().insertPerformance(StatService.TYPE_CONNECTION, connection.getServerInfo(),
				cryptoData.length(), AbstractHsmCmd.isReturnCodeNormal(commonRtnCode), insertDateStart);

		return connection;
	}

	private static String getRtcode(String recvData) {
		String rt = "";
		String rtchar = "";
		// Example: in {"returnCode":"0000"} the 14-character marker starts at 1, so scanning
		// begins at 15, stops after the quote at 19 and returns substring(15, 19), "0000"; without
		// the marker "" is returned.
		int rtIndex = recvData.indexOf("\"returnCode\":\"");
		if (rtIndex < 0) {
			return rt;
		}
		rtIndex += 14;
		// 判断返回码在报文中的起始位置
		int rtCnt = 0;
		// The value must be closed by a quote; scanning stops at the first one.
		while (!rtchar.equalsIgnoreCase("\"")) {
			rtchar = recvData.substring(rtIndex, rtIndex + 1);
			rtIndex++;
			rtCnt++;
		}
		rt = recvData.substring(rtIndex - rtCnt, rtIndex - 1);
		return rt;
	}

}
