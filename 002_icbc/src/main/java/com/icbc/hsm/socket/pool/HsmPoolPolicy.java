/*
 * Runs one command against the pool and uses return codes from up to three connections to tell a
 * faulty connection from a business error. The first result that is not normal is retried on a
 * second connection. If the two codes disagree, a third request decides which connection to mark
 * abnormal. Any exception ends the current pass with error 9990, and the loop repeats up to a
 * limit taken from the retry settings and the pool size. Every connection taken in a pass is
 * released in finally, and the command keeps the response of the last request.
 */
package com.icbc.hsm.socket.pool;

import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.stat.StatService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * <p>
 *
 * <b>类描述:  加密机代理类</b>
 *
 *
 */
public class HsmPoolPolicy {

    public Logger logger = LoggerFactory.getLogger(HsmPoolPolicy.class);

    /**
     * When this is true, a first return code that is not normal triggers the second and third
     * comparison requests.
     */
    private boolean failRetry = true;

    /**
     * A value of 0 means the retry limit is derived: 3 for short connections, or the pool's
     * connection count plus 1.
     */
    private int failRetryCount = 0;

    /**
     * The default is the long-connection type, so the limit follows the pool size unless this is
     * changed.
     */
    private int shortConnect = HsmPoolConstant.SOCK_CONN_TYPE_NON_SHORT;

    protected boolean insteadable = false;

    public HsmPoolPolicy() {
        this(false);
    }

    public HsmPoolPolicy(boolean insteadable) {
        this.insteadable = insteadable;
    }

    /**
     * 主要功能：向hsm发送命令并解析返回数据，失败时进行重试
     *
     * @param cmd
     */
    public void CryptoRequest(AbstractHsmCmd cmd) {
        HsmConnection connH1 = null, connH2 = null, connH3 = null;

        // check数据是否存在
        byte[] commandinByte = cmd.getCommandinByte();
        // An empty or missing command fails with 9997 before any connection is taken.
        if (commandinByte == null || commandinByte.length == 0) {
            cmd.setErrorCode("9997");
            cmd.setErrorMsg(cmd.getCommandID() + " get command input String fail! " + cmd.toString());
            return;
        }

        int tryTime = 0;
        boolean retry = false;
        String connInfo = null;
        int maxRetryCount;
        // 短连接重连接3次
        if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT.intValue()) {
            // For example, short connections with failRetryCount 0 give a limit of 3.
            maxRetryCount = (failRetryCount == 0) ? 3 : failRetryCount;
        } else {
            // For example, a pool reporting 4 connections gives a limit of 5.
            maxRetryCount = (failRetryCount == 0) ? HsmConnectionPool.getInstance().getConnCount() + 1 : failRetryCount;
        }

        HsmConnection firDistinctConn = null;
        // tryTime only rises when a pass starts after an exception. If every pass throws, there
        // are limit + 1 passes: with a limit of 5, tryTime reaches 5 on the sixth pass and the
        // loop stops.
        do {
            boolean logRetry = false;
            if (retry) {
                // retry for socket error
                logRetry = true;
                tryTime++;
            }
            retry = false;
            connInfo = null;
            try {
                // 第一次调用
                connH1 = tryHsmRequest(cmd, firDistinctConn);
                // Each code is captured right away, because the next tryHsmRequest resets the
                // command's response.
                String connRetCode1 = cmd.getReturnCode();
                connInfo = connH1.getKey();
                // 如果是第一次，返回不对的情况下重试一次
                if (!cmd.isReturnCodeNormal() && failRetry) {
                    // 第二次重试
                    connH2 = tryHsmRequest(cmd, connH1);
                    // A normal second code blames the first connection. A second code equal to the
                    // first and still not normal is treated as a business error, and no connection
                    // is marked. Any other outcome triggers a third request.
                    String connRetCode2 = cmd.getReturnCode();
                    connInfo = connH1.getKey();
                    tryTime++;
                    // 记录重试日志
                    logRetry = true;
                    if (connRetCode2 != null && cmd.isReturnCodeNormal()) {
                        // 第二次重试成功，说明第一个连接有问题，所以记录日志将第一个连接set成不可用
                        logger.info("hsm server error detected: [{}]  ", connH1.getKey());
                        logger.info("hsm server retry sucess: [{}]  ", connH2.getKey());
                        StatService.getInstance().addMessage("ERROR",
                                "server1: " + connH1.getKey() + " returncode: " + connRetCode1 + "  error for data: " + cmd.toString());
                        connH1.setConnectAbnormal();
                    } else if (connRetCode2 != null && connRetCode2.equalsIgnoreCase(connRetCode1) && !cmd.isReturnCodeNormal()) {
                        // 两次返回码相同，说明是业务的问题
                        logger.info("hsm server [{}] and [{}] returncode is same ", connH1.getKey(), connH2.getKey(), cmd.toString());
                    } else {
                        // The third request passes firDistinctConn, which stays null in this
                        // method, not connH1 or connH2.
                        connH3 = tryHsmRequest(cmd, firDistinctConn);
                        String connRetCode3 = cmd.getReturnCode();
                        connInfo = connH1.getKey();
                        // 三次重试，有一次是成功的，说明有一个链接是有问题的
                        if (connRetCode3 != null && cmd.isReturnCodeNormal()) {
                            // 第三次重试成功，说明第二个连接有问题，所以记录日志将第二个连接set成不可用
                            logger.info("hsm server error detected: [{}] ", connH2.getKey());
                            logger.info("hsm server retry sucess: [{}] ", connH3.getKey());
                            StatService.getInstance().addMessage("ERROR",
                                    "server: " + connH1.getKey() + " returncode: " + connRetCode1 + " server2: " + connH2.getKey()
                                            + " returncode: " + connRetCode2 + "  error for data: " + cmd.toString());
                            connH2.setConnectAbnormal();
                        } else if (connRetCode3 != null && connRetCode3.equalsIgnoreCase(connRetCode1) && !cmd.isReturnCodeNormal()) {
                            // 第一次与第三次返回码相同，说明是第二个Server有问题
                            logger.info("hsm server error detected: [{}] \n fail data: [{}] ", connH2.getKey(), cmd.toString());
                            StatService.getInstance().addMessage("ERROR",
                                    "server1: " + connH2.getKey() + " returncode: " + connRetCode2 + "  error for data: " + cmd.toString());
                            // The first and third codes agree, for example A1, B2, A1, so the
                            // second connection is the odd one and is marked abnormal.
                            connH2.setConnectAbnormal();
                        } else if (connRetCode3 != null && connRetCode3.equalsIgnoreCase(connRetCode2) && !cmd.isReturnCodeNormal()) {
                            // 第二次与第三次返回码相同，说明是第一个Server有问题
                            logger.info("hsm server error detected: [{}] \n fail data: [{}] ", connH1.getKey(), cmd.toString());
                            StatService.getInstance().addMessage("ERROR",
                                    "server1: " + connH1.getKey() + " returncode: " + connRetCode1 + "  error for data: " + cmd.toString());
                            // The second and third codes agree, for example A1, B2, B2, so the
                            // first connection is marked.
                            connH1.setConnectAbnormal();
                        } else {
                            // All three codes differ, so the result is only logged and no
                            // connection is marked.
                            logger.info("hsm server error detected: [{}] [{}] \n fail data: [{}] ", connH1.getKey(), connH2.getKey(),
                                    cmd.toString());
                            StatService.getInstance().addMessage("ERROR",
                                    "server1: " + connH1.getKey() + " returncode: " + connRetCode1 + " server2: " + connH2.getKey()
                                            + " returncode: " + connRetCode2 + " server3: " + connH3.getKey() + " returncode: " + connRetCode3
                                            + " difference for data: " + cmd.toString());
                        }
                        logRetry = true;
                        // These counts add to tryTime toward the limit, but retry stays false, so
                        // without an exception the loop still ends after this pass.
                        tryTime++;
                    }
                }
                if (logRetry) {
                    logger.info("retry message [{}] times of [{}], conn [{}],data [{}]", tryTime, maxRetryCount, connInfo, cmd.toString());
                }

            } catch (Exception e) {
                // Any exception from any of the requests lands here. The command keeps error 9990
                // unless a later pass overwrites it.
                retry = true;
                logger.info("failed socket [{}], connInfo [{}], error info [{}]", cmd.toString(), connInfo, e.getMessage());
                cmd.setErrorCode("9990");
                cmd.setErrorMsg(cmd.getCommandID());
                StatService.getInstance().addMessage("ERROR",
                        "connInfo: " + connInfo + " failed socket: " + cmd.toString() + " Exception: " + e.getMessage());
            } finally {
                // Release connections
                if (null != connH1) {
                    // When tryHsmRequest throws, it has already released its connection and the
                    // variable was never assigned, so that connection is not released twice.
                    HsmConnectionPool.getInstance().releaseConnection(connH1);
                }
                if (null != connH2) {
                    HsmConnectionPool.getInstance().releaseConnection(connH2);
                }
                if (null != connH3) {
                    HsmConnectionPool.getInstance().releaseConnection(connH3);
                }

                // These are cleared so a later pass never releases a connection left over from an
                // earlier one.
                connH1 = null;
                connH2 = null;
                connH3 = null;
            }
        } while (retry && tryTime < maxRetryCount);
    }

    /**
     * Resets the command, takes a connection from the pool, runs the exchange and stores the
     * reply. It records statistics and returns the connection still held, so the caller must
     * release it.
     */
    private HsmConnection tryHsmRequest(AbstractHsmCmd cmd, HsmConnection firDistinctConn) throws Exception {
        // 重置返回命令
        cmd.resetResponse();
        byte[] commandin = cmd.getCommandinByte();

        byte[] out = null;
        // The timer starts before the pool call, so the recorded time includes waiting for a
        // connection.
        long startTime = System.nanoTime();
        HsmConnection conn = HsmConnectionPool.getInstance().getDistinctConnection(firDistinctConn);

        try {
            out = conn.sendAndReceive(commandin);
        } catch (Exception e) {
            // On failure, the connection goes back to the pool here before the exception
            // propagates, because the caller never receives it.
            HsmConnectionPool.getInstance().releaseConnection(conn);
            throw e;
        }
        // set返回命令
        cmd.setResponse(out);

        // 记录性能
        StatService.getInstance().insertPerformance(StatService.TYPE_CONNECTION, conn.getServerInfo(), cmd.getCommandLength(),
                AbstractHsmCmd.isReturnCodeNormal(cmd.getReturnCode()), startTime);

        // One record is kept per server and one per command ID. Both are written only after a
        // successful exchange.
        StatService.getInstance().insertPerformance(StatService.TYPE_API_HSM, cmd.getCommandID(), cmd.getCommandLength(),
                AbstractHsmCmd.isReturnCodeNormal(cmd.getReturnCode()), startTime);
        return conn;
    }

}
