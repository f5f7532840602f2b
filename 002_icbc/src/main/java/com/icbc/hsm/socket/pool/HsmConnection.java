/*
 * Wraps one TCP socket to a hardware security module and exchanges frames that carry a two-byte
 * big-endian length prefix. connectOnly opens the socket, sets its options and wraps its streams.
 * connectAndTest does the same, then sends a fixed probe and uses the reply to build a readable
 * id. sendAndReceive adds the length prefix, sends the command and reads one framed reply.
 * connectState moves from DISCONNECTED to NORMAL on connect and to ABNORMAL on any I/O failure,
 * and close returns it to DISCONNECTED. The pool and HsmPoolPolicy read that state through
 * isConnectNormal.
 */
package com.icbc.hsm.socket.pool;

import com.icbc.hsm.socket.base.HostInfo;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsm.utils.encoders.Strings;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * socket连接类 <br>
 * 内部函数一般都不支持线程安全，需要外部进行控制
 * <p>
 *
 * <b>功能：</b>操作加密机的socket的抽象封装
 *
 *
 */
public class HsmConnection {
    private Logger logger = LoggerFactory.getLogger(HsmConnection.class);

    /** 连接状态-正常 */
    public static final Integer NORMAL_STATE = 1;

    /** 连接状态-异常 */
    public static final Integer ABNORMAL_STATE = 0;

    /**
     * This is the state before the first connect and after close. isConnectNormal treats it the
     * same as ABNORMAL_STATE.
     */
    public static final Integer DISCONNECTED_STATE = -1;

    /**
     * 当前这个Socket的标识<br>
     * 由三个部分组成：
     * <UL>
     * <LI>服务信息（Host IP地址或设备版本信息）
     * <LI>建立的当前时间
     * <LI>Socket的LocalPort
     * </UL>
     */
    private String id = null;

    /** socket读取的超时时间 */
    private int timeout = 3000;

    /** connect时的超时时间 */
    private int connTimeout = 1000;

    /** hsm ip */
    private String hostIp = "";

    /** hsm port */
    private int port;

    /** socket localPort */
    private int localPort;

    /** hsm优先级 */
    private int priority;

    /**
     * socket连接的状态<br>
     * 连接状态 <BR>
     * <UL>
     * <LI>1：normal <BR>
     * <LI>0：abnormal <BR>
     * <LI>-1:DISCONNECTED_STATE
     * </UL>
     * Other：bug
     */
    private int connectState = ABNORMAL_STATE;

    /** socket建立时间 */
    private Long createTime;

    /** socket最近使用时间 */
    private long lastUsedTime;

    /** The connection with the Host */
    private Socket hsmSock = null;

    /** 输出流 */
    private DataOutputStream out = null;

    /** 输入流 */
    private DataInputStream in = null;

    // socket连接的服务信息，用于记录统计
    private String ServerInfo = null;

    /**
     * 构造函数
     */
    public HsmConnection() {
        // createTime is fixed when the object is built, not when it connects. The id built in
        // connectAndTest shows this construction time.
        this.createTime = new Long(System.currentTimeMillis());
        this.lastUsedTime = System.currentTimeMillis();
        this.connectState = DISCONNECTED_STATE;
        this.hsmSock = null;
        this.out = null;
        this.in = null;
    }

    /**
     * 关闭加密机socket
     *
     * @throws IOException
     */
    public void close() throws IOException {
        // Nothing happens when no socket is open, so the state is left as it is. If Socket.close
        // throws, the streams and state are not cleared.
        if (this.hsmSock != null) {
            this.hsmSock.close();
            this.hsmSock = null;
            this.out = null;
            this.in = null;
            this.connectState = DISCONNECTED_STATE;
        }
    }

    /**
     * 连接到加密机，并发送查询设备版本的报文进行验证
     *
     * @throws Exception
     */
    public void connect() throws Exception {
        connectAndTest();
    }

    /**
     * 只建立连接，不进行测试验证
     *
     * @throws UnknownHostException
     * @throws IOException
     */
    public void connectOnly() throws UnknownHostException, IOException {
        // Each call opens a new socket. The state becomes normal after the TCP connect alone, and
        // the id is only the host IP until connectAndTest replaces it.
        this.hsmSock = new Socket();
        InetSocketAddress endpoint = new InetSocketAddress(hostIp, port);
        this.hsmSock.connect(endpoint, this.connTimeout);
        this.localPort = this.hsmSock.getLocalPort();
        this.hsmSock.setSendBufferSize(16*1024);
        this.hsmSock.setReceiveBufferSize(16*1024);
        // Reads in recvBytes throw SocketTimeoutException once timeout ms pass, 3000 by default.
        // The value is read only here, so calling setTimeout later does not change an open socket.
        this.hsmSock.setSoTimeout(this.timeout);
        this.hsmSock.setReuseAddress(true);
        // With linger on, close blocks for up to 1 second while unsent data drains.
        this.hsmSock.setSoLinger(true, 1);

        // The output is buffered, so bytes leave only on flush, and send always flushes.
        this.out = new DataOutputStream(new BufferedOutputStream(hsmSock.getOutputStream()));
        this.in = new DataInputStream(hsmSock.getInputStream());
        setConnectNormal();
        this.ServerInfo = hostIp;
        this.id = ServerInfo;
    }

    /**
     * 建立连接，同时查询设备版本信息
     *
     * @throws Exception
     */
    public void connectAndTest() throws Exception {
        this.connectOnly();

        // This probe is hex-decoded and written as-is, so no length prefix is added the way
        // sendAndReceive adds one.
        String reqInfo = "0027545454545454545454545454545454545454545454545454545454545454545448534D5F564552";
        String output;
        try {
            this.send(reqInfo);
            output = this.recvString();
        } catch (Exception e) {
            setConnectAbnormal();
            this.close();
            throw e;
        }

        if (output != null) {
            // The offsets count hex characters, two per byte: 64..128 is reply bytes 32..63 and
            // 128..136 is bytes 64..67. A reply shorter than 68 bytes throws
            // StringIndexOutOfBoundsException here, outside the catch above.
            String outinfo = Strings.fromByteArray(Hex.decode(output.substring(64, 128)));
            String retcode = output.substring(128, 136);
            // If the return code does not match, the socket stays open and normal, and the id
            // stays the host IP.
            if ("30303030".equalsIgnoreCase(retcode)) {
                // NULs become spaces and the text is cut to 16 characters, so the id looks like
                // "<16 chars> <formatted createTime> 51234", where the last part is the local
                // port.
                this.ServerInfo = outinfo.replace('\0', ' ').substring(0, 16);
                this.id = ServerInfo + " " + Util.formatTime(createTime) + " " + localPort;
            }
        } else {
            setConnectAbnormal();
            this.close();
        }
    }

    /**
     * 接收数据
     *
     * @return 十六进制字符串
     * @throws Exception
     */
    private String recvString() throws Exception {
        String output = null;
        byte[] outputByte = null;
        try {
            outputByte = recvBytes();
        } catch (IOException e) {
            setConnectAbnormal();
            String errMsg = e.getMessage();
            logger.error(errMsg);
            throw e;
        }
        if (outputByte != null)
            output = Hex.toHexString(outputByte);
        return output;
    }

    /**
     * 接收数据
     *
     * @return
     * @throws Exception
     */
    private byte[] recvBytes() throws Exception {

        byte[] outputByte = null;
        try {
            // 先读取2字节长度，再读取数据
            int outLenShort = in.readUnsignedShort();
            outputByte = new byte[outLenShort];
            // readFully blocks until the whole body arrives. An early peer close gives
            // EOFException and a slow one gives SocketTimeoutException, and both are IOExceptions
            // handled below.
            in.readFully(outputByte);
        } catch (IOException e) {
            setConnectAbnormal();
            String errMsg = "receive data from HSM failed, IOException occur~ server:" + this.id;
            logger.error(errMsg, e);
            StatService.getInstance().addMessage("ERROR", errMsg);
            throw e;
        }

        return outputByte;
    }

    /**
     * 发送数据
     *
     * @param dataString2send
     * @throws Exception
     */
    private void send(String dataString2send) throws Exception {
        byte[] inputByte = Hex.decode(dataString2send);
        send(inputByte);
    }

    /**
     * 发送数据
     *
     * @param inputByte
     * @throws Exception
     */
    private void send(byte[] inputByte) throws Exception {

        try {
            this.out.write(inputByte);
            this.out.flush();
        } catch (IOException e) {
            setConnectAbnormal();
            String errMsg = "send data to HSM failed, IOException occur~ server:" + this.id;
            logger.error(errMsg, e);
            StatService.getInstance().addMessage("ERROR", errMsg);
            throw e;
        }

    }

    /**
     * 发送数据并接收返回数据
     *
     * @param commandin
     * @return
     * @throws Exception
     */
    public byte[] sendAndReceive(byte[] commandin) throws Exception {

        byte[] outputByte = null;
        byte[] senddata = null;

        int length = commandin.length;
        // A 300-byte command gets the prefix 0x01 0x2C. Only the low 16 bits are kept, so a length
        // of 70000 is written as 0x11 0x70.
        byte[] lengthByte2Bytes = { (byte) (length >>> 8 & 0xFF), (byte) (length >>> 0 & 0xFF) };
        senddata = new byte[length + 2];
        System.arraycopy(lengthByte2Bytes, 0, senddata, 0, lengthByte2Bytes.length);
        System.arraycopy(commandin, 0, senddata, lengthByte2Bytes.length, commandin.length);

        try {
            long startTime = System.nanoTime();
            this.send(senddata);
            outputByte = this.recvBytes();
            long endTime = System.nanoTime();
            long duration = (endTime - startTime);
            // lastUsedTime advances only on a successful round trip, so a failed exchange leaves
            // the previous value.
            this.lastUsedTime = System.currentTimeMillis();
        } catch (Exception e) {
            // A failure marks the connection abnormal but does not close it; the pool decides what
            // happens next.
            setConnectAbnormal();
            throw e;
        }

        return outputByte;
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("HsmConnection[");
        strBuilder.append(this.id);
        strBuilder.append("],STATE:");
        strBuilder.append(this.getConnectState());
        return strBuilder.toString();
    }

    @Override
    protected void finalize() throws IOException {
        this.close();
    }

    // ////////////////////////////////////////////////
    // For get attributes
    // ////////////////////////////////////////////////
    public String getKey() {
        return id;
    }

    public String getServerInfo() {
        return ServerInfo;
    }

    private void setConnectNormal() {
        this.connectState = NORMAL_STATE;
    }

    public void setConnectAbnormal() {
        this.connectState = ABNORMAL_STATE;
    }

    private int getConnectState() {
        return connectState;
    }

    public boolean isConnectNormal() {
        // connectState is an int and is compared with the unboxed constant, so only the value 1
        // counts as normal.
        return this.connectState == NORMAL_STATE.intValue() ? true : false;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    protected String getHostIp() {
        return hostIp;
    }

    public void setPort(int port) {
        this.port = port;
    }

    protected int getPort() {
        return port;
    }

    protected int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    protected int getConnectTimeout() {
        return this.connTimeout;
    }

    public void setConnectTimeout(int timeout) {
        this.connTimeout = timeout;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    protected HostInfo getHostInfo() {
        // A new HostInfo is built on each call from the current host, port and priority.
        HostInfo hInfo = new HostInfo();
        hInfo.setHostIp(hostIp);
        hInfo.setPort(port);
        hInfo.setPriority(this.priority);
        return hInfo;
    }

    public int recvStreamAvailable() {
        int ret = -1;
        try {
            // This returns the number of bytes readable without blocking. It needs a prior
            // connect, because `in` is null before connect and after close.
            ret = this.in.available();
        } catch (IOException e) {
            // 读取失败时返回-1
            ret = -1;
        }
        return ret;
    }

    public DataInputStream getDataInputStream() {
        return this.in;
    }

    public DataOutputStream getDataOutputStream() {
        return this.out;
    }
}
