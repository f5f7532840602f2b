/*
 * Wraps one TCP socket to a verify server that exchanges newline-terminated UTF-8 messages. After
 * setverifyHostIp and setverifyPort, connectOnly opens the socket and streams. connect adds a
 * fixed probe and, on return code 0000, builds the id from the reply's serverIp, the creation time
 * and the local port. sendAndReceive writes a request, reads until a read ends in a newline, and
 * refreshes lastUsedTime. Failures mark the state abnormal before the exception is rethrown, and
 * close resets the state to disconnected.
 */
package com.icbc.hsmv.socket.pool;

import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsmv.socket.base.VerifyHostInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyConnection {

    //*****INVARIANTS*****
    private static Logger logger = LoggerFactory.getLogger(VerifyConnection.class);

    /**
     * connectState always holds one of these three values; isConnectNormal compares it with
     * NORMAL_STATE's int value.
     */
    public static final Integer NORMAL_STATE = Integer.valueOf(1);
    public static final Integer ABNORMAL_STATE = Integer.valueOf(0);
    public static final Integer DISCONNECTED_STATE = Integer.valueOf(-1);

    //********VARIABLES******
    private String id = null;
    /**
     * Read timeout in ms, applied by connectOnly through setSoTimeout; changing it later does not
     * affect a socket that is already open.
     */
    private int timeout = 3000;
    private String verifyHostIp = "";
    private int verifyPort;
    /**
     * Local port of the socket, put into the id to tell apart several connections to the same
     * server.
     */
    private int localPort;
    private int priority;
    private int connectState;
    private Long createTime; //被创建的系统时间
    private long lastUsedTime; //最近一次使用的系统时间

    private Socket hsmSock = null; //socket
    private DataOutputStream out = null; //output stream to HSM
    private DataInputStream in = null; //input stream from HSM
    /**
     * Holds the configured IP after connectOnly, replaced by the reply's serverIp after a
     * successful probe.
     */
    private String ServerInfo = null;

    //******CONSTRUCTORS*******
    //Constructor - creates an unconnected connection object
    public VerifyConnection() throws Exception {
        // The object ends construction in DISCONNECTED_STATE with no socket; createTime and
        // lastUsedTime both start at construction time.
        this.connectState = ABNORMAL_STATE;
        this.createTime = new Long(System.currentTimeMillis());
        this.lastUsedTime = System.currentTimeMillis();
        this.connectState = DISCONNECTED_STATE;
        this.hsmSock = null;
        this.out = null;
        this.in = null;
    }


    //*********PUBLIC METHODS*********
    public void close() throws IOException {
        // Does nothing when there is no socket, so a repeated call leaves the state as it was,
        // e.g. abnormal stays abnormal.
        if (this.hsmSock != null) {
            this.hsmSock.close();
            this.hsmSock = null;
            this.out = null;
            this.in = null;
            connectState = DISCONNECTED_STATE;
        }
    }

    //****end of close

    //connect to the host and send a getService test request
    public void connect() throws Exception {
        connectAndTest();
    }

    public void connectOnly() throws IOException {
        // The connect timeout is fixed at 1000 ms and is separate from the read timeout applied
        // below.
        hsmSock = new Socket();
        InetSocketAddress address = new InetSocketAddress(verifyHostIp, verifyPort);
        hsmSock.connect(address, 1000); //connect to HSM
        this.localPort = hsmSock.getLocalPort();
        hsmSock.setSendBufferSize(65515);
        hsmSock.setReceiveBufferSize(65515);
        hsmSock.setSoTimeout(timeout);
        hsmSock.setReuseAddress(true);
        // With SO_LINGER on for 1 second, close blocks for up to a second while unsent data
        // drains.
        hsmSock.setSoLinger(true, 1);
        //添加失败则报异常
        out = new DataOutputStream(new BufferedOutputStream(hsmSock.getOutputStream())); //output stream to HSM
        in = new DataInputStream(hsmSock.getInputStream()); //input stream from HSM
        // The state turns normal only after both streams are open; an exception earlier in this
        // method leaves the state unchanged.
        setConnectNormal();
        ServerInfo = verifyHostIp;
        // Until a probe succeeds, the id is just the configured IP.
        id = ServerInfo;

    }

    public void connectAndTest() throws Exception {
        connectOnly();

        //尝试发送一个查询
        String getServiceStr = "7B226170704E616D65223A22462D48534D222C227365727665724970223A6E756C6C2C22736572766572416464223A6E756C6C2C226170694E616D65223A2267657453657276696365222C2272657475726E436F6465223A6E756C6C2C226D6573736167654970223A223132322E372E37372E313230227D0A";

        String respStr;
        // A send or receive failure marks the connection abnormal, closes it and rethrows the
        // original exception.
        try {
            send(getServiceStr);
            respStr = recvString();
        } catch (Exception e) {
            setConnectAbnormal();
            close();
            throw e;
        }
        // A null reply or a failed exchange closes the connection here.
        if (null != respStr) {
            // A reply with any other return code, or none, leaves the connection open and normal,
            // with the id still the plain IP.
            String rtcode = getRtcode(respStr);
            if ("0000".equalsIgnoreCase(rtcode)) {
                ServerInfo = getServerIp(respStr);
                // E.g. serverIp S, the creation time as formatted by Util.formatTime as T, and
                // local port 50123 give the id "S T 50123".
                id = ServerInfo + " " + Util.formatTime(createTime.longValue()) + " " + localPort;
                logger.debug("creat verify connect to serverip [{}],id[{}]", ServerInfo, id);
            }
        } else {

            setConnectAbnormal();
            close();
        }
    }

    /**
     * Returns the text between "serverIp":" and the next quote. indexOf finds the key, +12 skips
     * the 12-character key with its opening quote, and the loop scans one character at a time up
     * to and including the closing quote. len counts the scanned characters, and the substring
     * drops that quote; e.g. "serverIp":"1.2" yields 1.2.
     */
    private static String getServerIp(String str) {
        int offset = str.indexOf("\"serverIp\":\"") + 12;
        int len = 0;
        String tmpStr = "";
        String client = "";
        while (!tmpStr.equalsIgnoreCase("\"")) {
            tmpStr = str.substring(offset, offset + 1);
            offset++;
            len++;
        }

        client = str.substring(offset - len, offset - 1);
        return client;
    }

    //提取返回报文里面的的返回码
    private static String getRtcode(String str) {
        // Uses the same scan as getServerIp with the 14-character returnCode key. If no quoted
        // value follows the key, it returns an empty string; e.g. "returnCode":null gives "".
        int offset = str.indexOf("\"returnCode\":\"");
        if (offset < 0) {
            return "";
        }
        offset += 14;
        int len = 0;
        String tmpStr = "";
        String client = "";
        while (!tmpStr.equalsIgnoreCase("\"")) {
            tmpStr = str.substring(offset, offset + 1);
            offset++;
            len++;
        }

        client = str.substring(offset - len, offset - 1);
        return client;
    }

    private String getReturnCode(String str) {
        if (str.contains(",\"returnCode\":\"8992\",")) {
        }
        if (str.contains(",\"returnCode\":\"8993\",")) {
        }
        if (str.contains(",\"returnCode\":\"8994\",")) {
        }
        return null;
    }

    /**
     * Appends the newline terminator and encodes the text as UTF-8; the byte[] overload sends its
     * bytes as given, with nothing added.
     */
    public String sendAndReceive(String json) throws Exception {

        byte[] buf = (json + "\n").getBytes("utf8");
        return sendAndReceive(buf);
    }

    /**
     * Reads up to 4096 bytes at a time into a growing buffer and stops once a read ends in a
     * newline byte, which stays in the result. A newline in the middle of a read does not end it.
     * A read timeout raises SocketTimeoutException, an IOException, which the handler below turns
     * into the abnormal state.
     */
    private String recvString() throws Exception {
        int readLen = 0;
        ByteArrayOutputStream retDataBuf = new ByteArrayOutputStream();
        boolean isread = false;
        try {
            while (isread == false) {
                byte[] data = new byte[4096];
                byte[] b = null;
                readLen = in.read(data);
                if (readLen > 0) {
                    b = new byte[readLen];
                    System.arraycopy(data, 0, b, 0, b.length);
                    retDataBuf.write(b, 0, b.length);
                    // a newline byte never occurs inside a multi-byte UTF-8 character
                    if (b[b.length - 1] == '\n') {
                        isread = true;
                    }
                }

                // This plain Exception bypasses the IOException handler; sendAndReceive and
                // connectAndTest mark the state abnormal in their own handlers.
                if (readLen == -1) {
                    throw new Exception("receive data from HSM failed,inputStream readLen: " + readLen);
                }
            }

            String ret = new String(retDataBuf.toByteArray(), "utf8");
            if (ret == null) {
                logger.error("no data received");
            }
            return ret;
        } catch (IOException e) {
            setConnectAbnormal(); //during the recv there was data error
            throw e;
        }

    }

    private void send(String header) throws Exception {
        // Hex.decode turns the hex text into raw bytes, two hex digits per byte.
        byte[] byteout = Hex.decode(header);
        send(byteout);
    }

    /**
     * The output stream is buffered, so flush is needed for the bytes to reach the socket before
     * recvString starts waiting.
     */
    private void send(byte[] out) throws Exception {
        try {
            this.out.write(out);
            this.out.flush();
        } catch (IOException e) {
            setConnectAbnormal(); //during the send there was data error
            logger.error("send data to HSM failed, IOException occur~");
            throw e;
        }
    }

    /**
     * Sends a fresh copy of header; the caller must include the newline terminator, since
     * recvString waits for the reply's newline.
     */
    public String sendAndReceive(byte[] header) throws Exception {

        byte[] sendData = null;
        String ret;

        int headerLen = header.length;
        sendData = new byte[headerLen];
        System.arraycopy(header, 0, sendData, 0, headerLen);

        try {
            send(sendData);
            ret = recvString();
            this.lastUsedTime = System.currentTimeMillis(); // (only) after send & recv successfully update the lastUsedTime
            return ret;
        } catch (Exception e) {
            setConnectAbnormal(); //set the connect state to false if anythings wrong during the connecitve communication
            throw e;
        }
    }

    /**
     * Prints the state as its int value: 1 normal, 0 abnormal, -1 disconnected.
     */
    public String toString() {
        StringBuilder debugString = new StringBuilder();
        debugString.append("HsmConnection[").append(this.id);
        debugString.append("],STATE:").append(getConnectState());
        return debugString.toString();
    }

    //if HsmConnection is freed by GC, then the socket should be closed.
    protected void finalize() throws IOException {
        this.close();
    }

    //***********SETTERS AND GETTERS*********************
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
        return (this.connectState == NORMAL_STATE.intValue());
    }

    public void setverifyHostIp(String verifyHostIp) {
        this.verifyHostIp = verifyHostIp;
    }

    protected String getverifyHostIp() {
        return verifyHostIp;
    }

    public void setverifyPort(int verifyPort) {
        this.verifyPort = verifyPort;
    }

    protected int getverifyPort() {
        return verifyPort;
    }

    protected int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public long getCreateTime() {
        return this.createTime.longValue();
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    /**
     * Builds a new VerifyHostInfo from the stored IP, port and priority; nothing in this class
     * assigns priority, so it is 0 here.
     */
    protected VerifyHostInfo getVerifyHostInfo() {
        VerifyHostInfo hostInfo = new VerifyHostInfo();
        hostInfo.setVerifyHostIp(verifyHostIp);
        hostInfo.setVerifyPort(verifyPort);
        hostInfo.setPriority(priority);
        return hostInfo;
    }

    /**
     * Runs getServerIp on a sample reply and prints the result; the connection built here is never
     * connected.
     */
    public static void main(String[] args) {
        VerifyConnection cona = null;
        String str = "{\"appName\":\"F-HSM\",\"serverIp\":\"203.0.113.1\",\"serverAdd\":null,\"apiName\":\"getService\",\"returnCode\":\"0000\",\"version\":\"V1.12.2.0\",\"messageIp\":\"203.0.113.2\"}";
        try {
            cona = new VerifyConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String ip = VerifyConnection.getServerIp(str);
        System.out.println("ip " + ip);
    }

}
