/*
 * Keeps one process-wide pool of socket connections to the hosts in hostList and sends request
 * bytes over them, retrying on failure. Callers set limits through the synchronized setters and
 * then call initPool or quickInitPool. In long-connection mode that opens up to minCount
 * connections and starts a daemon monitor thread that is handed this pool; in short mode each
 * getConnection opens a fresh socket and releaseConnection closes it. Pooled connections move
 * between freeQueue and usedQueue under the pool's own monitor, and connList mirrors them for
 * statistics. totalConnection counts pooled connections plus slots reserved by callers still
 * opening a socket, and callers waiting for a free connection sleep on freeQueue's monitor until
 * turnToFree or addNew wakes them.
 */
package com.icbc.hsm.socket.pool;

import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.journal.KafkaInfo;
import com.icbc.hsm.journal.kafkaProducer;
import com.icbc.hsm.journal.kafkaRuntime;
import com.icbc.hsm.properties.HsmProperties;
import com.icbc.hsm.socket.base.CheckConnectionThread;
import com.icbc.hsm.socket.base.ConnectionPoolException;
import com.icbc.hsm.socket.base.ConnectionTimeoutException;
import com.icbc.hsm.socket.base.HostInfo;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接池
 */

public class HsmConnectionPool {
    /**
     * 日志对象
     */
    private Logger logger = LoggerFactory.getLogger(HsmConnectionPool.class);

    /**
     * 连接池使能标识
     */
    private boolean enabled = false;

    /**
     * 空闲连接队列
     */
    protected ConcurrentLinkedQueue<HsmConnection> freeQueue;

    /**
     * 使用中连接队列
     */
    protected ConcurrentLinkedQueue<HsmConnection> usedQueue;
    /**
     * 连接链表
     */
    private LinkedList<HsmConnection> connList;

    /**
     * 待删除连接队列
     */
    protected ConcurrentLinkedQueue<HsmConnection> deleteQueue;

    /**
     * 连接类名，留作扩展
     */
    protected Class<?> connectionClass = null;

    /**
     * 主机信息
     */
    private List<HostInfo> hostList = null;

    /**
     * 连接池中的连接数
     */
    private AtomicInteger totalConnection = new AtomicInteger(0);

    /**
     * 连接池中最小连接数
     */
    private int minConnection = HsmPoolConstant.MIN_CONNECTION_NUM;

    /**
     * 连接池中最大连接数
     */
    private int maxConnection = HsmPoolConstant.MAX_CONNECTION_NUM;

    /**
     * 连接生命周期，单位 毫秒
     */
    private int maxLifeCycleTime = HsmPoolConstant.DEFAULT_MAX_LIFECYCLE_TIME;

    /**
     * 检查连接池的时间间隔，单位 毫秒
     */
    private int checkInterval = HsmPoolConstant.DEFAULT_CHECK_INTERVAL;

    /**
     * 请求连接超时，单位 毫秒
     */
    private int waittimeout = HsmPoolConstant.DEFAULT_TIME_OUT;

    /**
     * socket超时,单位 毫秒
     */
    private int socktimeout = HsmPoolConstant.DEFAULT_SOCK_TIME_OUT;

    /**
     * 连接类型
     */
    private int shortConnect = HsmPoolConstant.SOCK_CONN_TYPE_NON_SHORT;
    /**
     * 检查连接池线程，检查过期连接并增加最小连接数的时间间隔
     */
    private Thread checkConnection = null;
    /**
     * 连接失败重试标识，默认为开启
     */
    private boolean failRetry = true;
    /**
     * 连接失败重试次数
     */
    private int failRetryCount = 3;
    /**
     * 测试服务器时间
     */
    long past = 0L;

    /**
     * 构造函数
     */
    private HsmConnectionPool() {
        // The queues are lock-free, but every move between freeQueue and usedQueue is done inside
        // a method synchronized on the pool, so the other synchronized methods never see a
        // connection half-moved.
        freeQueue = new ConcurrentLinkedQueue<HsmConnection>();
        usedQueue = new ConcurrentLinkedQueue<HsmConnection>();
        deleteQueue = new ConcurrentLinkedQueue<HsmConnection>();
        // connList is a plain LinkedList; each read or write of it shown here happens inside a
        // method or block synchronized on this pool, and that lock is what keeps it consistent.
        connList = new LinkedList<HsmConnection>();
    }

    /**
     * 获取实例方法
     *
     * @return 返回连接池实例
     */
    public static final HsmConnectionPool getInstance() {
        // The holder class is initialised only on the first call, so the pool is built lazily, and
        // JVM class initialisation makes that construction happen once even when threads call
        // concurrently.
        return InstanceHolder.INSTANCE;
    }

    /**
     * 设置建立连接等待时间(系统忙时，客户端向服务端申请连接等待时间，如请求过多，需要排队等待，配置此值)
     *
     * @param waittimeout 建立连接等待时间，单位：毫秒
     */
    public synchronized void setWaitTimeout(int waittimeout) {
        // No bound is checked here; a value of zero or less makes turnToUsed(timeout) skip its
        // wait loop and return null at once, so a full pool fails immediately.
        this.waittimeout = waittimeout;
    }

    public int getWaitTimeout() {
        return this.waittimeout;
    }

    /**
     * 设置socket超时，小于1000毫秒时按1000毫秒设置
     *
     * @param socktimeout socktimeout
     */
    public synchronized void setSockTimeout(int socktimeout) {
        // Values under one second are raised, so 500 becomes 1000. createNew copies the value into
        // each connection it builds, so only connections created after the call see the change.
        if (socktimeout < 1000) {
            this.socktimeout = 1000;
        } else {
            this.socktimeout = socktimeout;
        }
    }

    /**
     * socket数据延时
     *
     * @return socketime out
     */
    public int getSockTimeout() {
        return this.socktimeout;
    }

    /**
     * 设置连接池中最大连接数
     *
     * @param maxConnection 最大连接数
     */
    public synchronized void setMaxCount(int maxConnection) {
        // 不能配置一个永远也用不到的值
        if (maxConnection <= HsmPoolConstant.MAX_CONNECTION_NUM) {
            // Only the upper limit is checked; the value is not compared with minConnection, and
            // lowering it closes nothing, it only makes isPoolFull true sooner.
            this.maxConnection = maxConnection;
        }
    }

    /**
     * 获取连接池中最大连接数
     *
     * @return max counts;
     */
    public int getMaxCount() {
        return this.maxConnection;
    }

    /**
     * 设置连接池中最小连接数
     *
     * @param minConnection 最小连接数
     */
    public synchronized void setMinCount(int minConnection) {
        // 不能比最小值还小，而且不能比最大值还大
        if (minConnection >= this.minConnection && minConnection <= this.maxConnection) {
            // The lower bound is the current minConnection, so the minimum can only be raised. The
            // upper bound is whatever maximum is in force at the time of the call, which makes the
            // order of setMinCount and setMaxCount matter.
            this.minConnection = minConnection;
        }
    }

    /**
     * 获取连接池中最小连接数
     *
     * @return min count
     */
    public int getMinCount() {
        return this.minConnection;
    }

    /**
     * 获取连接池中的连接总数
     *
     * @return connection count;
     */
    public int getConnCount() {
        return this.totalConnection.get();
    }

    /**
     * 设置连接类型 1:短连接（请求结束后直接断开连接）;2:长连接（连接池）
     *
     * @param shortConnect shortConnect
     */
    public synchronized void setConnectionType(int shortConnect) {
        // Any other value is ignored. getConnection and releaseConnection read the mode on every
        // call, so changing it while connections are checked out changes how those connections are
        // later released.
        if (shortConnect == 1 || shortConnect == 2) {
            this.shortConnect = shortConnect;
        }
    }

    /**
     * 获取当前连接池的连接类型
     *
     * @return short connection;
     */
    public int getConnectionType() {
        return this.shortConnect;
    }

    /**
     * 设置连接池自身检查时间间隔，小于最小检查间隔将不能被设置
     *
     * @param checkInterval 时间间隔
     */
    public synchronized void setCheckInterval(int checkInterval) {
        // A value under the minimum is dropped without any signal, so the caller cannot tell that
        // the old interval is still in force.
        if (checkInterval >= HsmPoolConstant.MIN_CHECK_INTERVAL) {
            this.checkInterval = checkInterval;
        }
    }

    /**
     * 获取连接池自检时间间隔
     *
     * @return 返回时间间隔
     */
    public int getCheckInterval() {
        return this.checkInterval;
    }

    /**
     * 设置连接生命周期，小于最小生命周期将不能被设置
     *
     * @param maxLifeCycleTime 生命周期
     */
    public synchronized void setmaxLifeCycleTime(int maxLifeCycleTime) {
        // As with the check interval, a value under the minimum is silently ignored.
        if (maxLifeCycleTime >= HsmPoolConstant.MIN_LIFECYCLE_TIME) {
            this.maxLifeCycleTime = maxLifeCycleTime;
        }
    }

    /**
     * 获取连接生命周期
     *
     * @return life cycle
     */
    public int getmaxLifeCycleTime() {
        return this.maxLifeCycleTime;
    }

    /**
     * 获取主机列表
     *
     * @return host list;
     */
    public List<HostInfo> getHostList() {
        // Returns the live list, so changes made through it alter the hosts that getRandHost draws
        // from.
        return hostList;
    }

    /**
     * 设置主机列表
     *
     * @param hostList 主机列表
     */
    public synchronized void setHostList(List<HostInfo> hostList) {
        // The list is stored by reference; addNewHost later appends to this same list, so the
        // caller's list can grow.
        this.hostList = hostList;
    }

    /**
     * 是否已经初始化过
     *
     * @return 返回boolean类型
     */
    public boolean isPoolInit() {
        // All three conditions must hold. In short mode initPool never starts a monitor thread, so
        // this stays false there and every initPool call runs its full sequence again.
        if ((enabled) && (checkConnection != null) && (totalConnection.get() > 0)) {
            return true;
        }
        return false;
    }

    /**
     * 设置连接失败重试标识
     *
     * @param failRetry 标志位
     * @return 返回boolean类型
     */
    public boolean setFailRetry(boolean failRetry) {
        // Returns the previous flag so a caller can switch retries off for one operation and then
        // restore them.
        boolean orginal = this.failRetry;
        this.failRetry = failRetry;
        return orginal;
    }

    /**
     * 设置连接失败重试次数
     *
     * @param failRetryCount 重试标志次数, 有效值为1-32 ,默认为3
     */
    public void setFailRetryCount(int failRetryCount) {
        // Only values from 1 to 32 are stored; anything else keeps the current count.
        if (failRetryCount > 0 && failRetryCount <= 32) {
            this.failRetryCount = failRetryCount;
        }
    }

    /**
     * 连接池快速初始化函数，使用默认参数建立长连接池
     *
     * @param hostInfo 主机信息
     * @return 返回连接池初始化状态info
     */
    public boolean quickInitPool(HostInfo hostInfo) {

        // An initialised pool returns at once, so the given host is not added and none of the
        // defaults below are applied.
        if (isPoolInit()) {
            return true;
        }
        if (hostInfo == null) {
            enabled = false;
            logger.error("host info is null, socket pool initilization failed~");

            return false;
        }

        if (hostList == null) {
            hostList = new ArrayList<HostInfo>();
        }

        // The host is appended even if an equal entry is already in the list.
        hostList.add(hostInfo);
        //设置连接类型为长连接，2为长连接，1为短连接
        setConnectionType(2);

        // The defaults are in milliseconds: a 10 minute check interval and a 15 minute connection
        // lifetime. Each one still passes through its setter's guard.
        setCheckInterval(600000);
        // The minimum is set before the maximum, so 4 is checked against the maximum in force
        // before this call, not against 60.
        setMinCount(4);
        setMaxCount(60);
        setmaxLifeCycleTime(900000);

        // Callers wait 5 seconds for a free connection, and each socket gets a 3 second timeout.
        setWaitTimeout(5000);
        setSockTimeout(3000);

        return initPool();
    }

    /**
     * 初始化方法，程序启动时调用
     *
     * @return 返回boolean
     */
    public synchronized boolean initPool() {
        // The check and the whole setup run under the pool lock, so two concurrent callers cannot
        // both build connections.
        if (isPoolInit()) {

            logger.info("socket pool already initiliazed, initilization operation abort");
            return true;
        }

        // Without hosts, getRandHost would have nothing to pick from, so initialisation stops
        // here.
        if ((hostList == null) || (hostList.size() == 0)) {
            enabled = false;
            logger.error("host list info is null, socket pool initiliaztion failed! please set HostList first, then initilize socket pool");

            return false;
        }

        // 初始化Kafka Producer
        initKafka();
        // Logs only; initKafka above has already made the decision.
        if ((kafkaRuntime.isKafkaAvailable()) && (KafkaInfo.getkfkIpPort() != null))
            logger.info("kafkaRuntime.isKafkaAvailable [{}] kafkaip [{}] ", Boolean.valueOf(kafkaRuntime.isKafkaAvailable()), KafkaInfo.getkfkIpPort());
        //长连接
        if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_NON_SHORT) {
            //初始化长连接
            initPoolConn();
            //初始化长连接内置监控维护线程
            initPoolDeamon();
            // If not one connection could be opened, the pool stays disabled and false is
            // returned.
            if (this.getConnCount() == 0) {
                enabled = false;
                return false;
            }
        } else {
            logger.info("user select short connection, socket pool will not initilize, deamons will not start");
            //验证主机是否可连接
            HsmConnection hsmConnection = this.createNew();
            if (hsmConnection == null) {
                logger.error("verify host failed!");
                //未建立连接直接返回false
                return false;
            } else {
                //释放连接
                release(hsmConnection);
            }
        }

        // enabled is set only after a path that has proven at least one connection can be made.
        enabled = true;

        // 数据统计线程启动
        initSS();

        // 初始化properties文件相关内容，包括日志级别等properties读取和判定
        int PROPERTIES_CHKINTERVAL = this.getCheckInterval();
        // The properties daemon reuses the pool's check interval as its own polling period.
        HsmProperties.getInstance().initPropertiesDeamon(PROPERTIES_CHKINTERVAL);

        // The summary built by getRuntimeInformation is recorded with StatService as an INFO
        // message.
        StatService.getInstance().addMessage("INFO", getRuntimeInformation());

        return true;
    }

    /**
     * 获取当前Socket连接池的信息，包括版本、配置、kafka等内容
     *
     * @return 返回runtime info;
     */
    public String getRuntimeInformation() {
        StringBuilder sb = new StringBuilder();

        try {
            // 包版本
            String bagPath = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
            bagPath = bagPath.substring(bagPath.lastIndexOf("/") + 1);
            sb.append(" hsm sdk version: ").append(bagPath);

        } catch (Exception e) {
            sb.append(" hsm sdk version: fetch-fail! ");
        }

        sb.append(Util.getDateTime())
                .append(" host ").append(HSMConstants.APP_NAME).append("  ")
                .append(Util.getIp()).append(" ").append(Util.getMacAddress())
                .append("  connect request info:  ");

        // Only the first host is reported. initPool has already required a non-empty list before
        // this is called from there.
        HostInfo hostInfo = this.hostList.get(0);

        if (hostInfo == null) {
            sb.append("null");
        } else {
            sb.append(hostInfo.getHostName() != null ? hostInfo.getHostName() : hostInfo.getHostIp())
                    .append("  ").append(hostInfo.getPort());
        }


        sb.append("  min: ").append(minConnection).append("  max: ").append(maxConnection).append("  time out: ")
                .append(socktimeout).append("  wait connect: ").append(waittimeout).append("  deamon thread interval: ")
                .append(checkInterval).append("  monitor config: ");

        if (KafkaInfo.getkfkIpPort() == null) {
            sb.append("null");
        } else {
            sb.append(KafkaInfo.getkfkIpPort());
        }

        return sb.toString();
    }

    /**
     * 初始化长连接
     */
    private void initPoolConn() {
        // The pool is emptied first so that a re-initialisation starts from zero. destroyPool also
        // stops the monitor and StatService, and initPool restarts both later.
        destroyPool();
        // Three times the minimum is requested, so with a minimum of 4 up to 12 connects are
        // tried. bondleCreate puts connections to servers not yet seen at the front, and only the
        // first few up to the minimum are kept.
        LinkedList<HsmConnection> minConnList = bondleCreate(this.getMinCount() * 3);

        if (minConnList.size() < this.getMinCount()) {
            logger.warn("only [{}] connections returned, expecting minum is [{}]. all connections will add to connectionPool ", minConnList.size(), this.getMinCount());
        }

        // Connections are added while the count is below the minimum; the surplus is closed with
        // release, which leaves the counters alone because those connections were never counted.
        while (minConnList.size() > 0) {
            HsmConnection hsmConnection = minConnList.pollFirst();
            if (this.isPoolLack() && hsmConnection != null) {
                try {
                    addNew(hsmConnection);
                } catch (ConnectionPoolException e) {
                    logger.error("->hsmPool initilize(add connection to pool) failed", e);
                    // addNew refused the connection, either because the pool was full or because
                    // it was a duplicate, so it is closed rather than leaked.
                    release(hsmConnection);
                }
            } else {
                if (hsmConnection != null) {
                    release(hsmConnection);
                }
            }
        }

        // The three outcomes are logged at different levels so an empty pool stands out as an
        // error.
        if (this.getConnCount() == 0) {
            logger.error("->HsmPool initilization failed, no connections established,please check host IP and port, or DNS");
        } else if (this.getConnCount() < this.getMinCount()) {
            logger.warn("->HsmPool initilization complete, connections: [{}] less than expected: [{}] ", this.getConnCount(), this.getMinCount());
        } else {
            logger.info("->HsmPool initilization complete, connections: [{}] ", this.getConnCount());
        }
    }

    /**
     * 初始化长连接监控维护线程
     */
    private void initPoolDeamon() {
        // The old monitor is interrupted. Its reference is cleared only if it has already stopped,
        // and it is replaced below in either case.
        if (checkConnection != null) {
            checkConnection.interrupt();
            if (!checkConnection.isAlive()) {
                checkConnection = null;
                logger.info("->old ConnectionPool deamon stopped!");
            }
        }

        int checkInterval = this.getCheckInterval();
        // The monitor thread receives the interval and this pool, and does its maintenance through
        // the pool's public methods.
        checkConnection = new Thread(new CheckConnectionThread(checkInterval, this));
        checkConnection.setName("HsmPool Monitor");
        // As a daemon thread it does not keep the JVM alive at shutdown.
        checkConnection.setDaemon(true);
        checkConnection.start();
        logger.info("->HsmPool Monitor started, thread ID: [{}] ", checkConnection.getId());

    }

    /**
     * 获取连接池连接状态
     *
     * @return 返回boolean;
     */
    public boolean checkHostAvailable() {
        // The probe connects to a random host, while the error message always names the first host
        // in the list.
        boolean available = isHostAvailable();
        if (!available) {
            HostInfo hostInfo = this.hostList.get(0);
            StringBuilder sb = new StringBuilder();
            sb.append("->can't connect to Hsm Server: [");
            if (hostInfo == null) {
                sb.append("null");
            } else {
                sb.append(hostInfo.getHostName() != null ? hostInfo.getHostName() : hostInfo.getHostIp())
                        .append("  ").append(hostInfo.getPort());
            }
            sb.append("]");

            logger.error(sb.toString());
            StatService.getInstance().addMessage("ERROR", sb.toString());
        }
        return available;
    }

    /**
     * 清理超过生命周期的空闲连接，以及超过一小时未使用的使用中连接
     */
    public synchronized void checkFreeTime() {

        try {
            logger.info("HsmPool Monitor check(connection)FreeTime start -> current pool info: freeQueue: [{}] usedQueue: [{}] total: [{}] socket connection max life cycle is: [{}] ", this.getFreeCount(), this.getUsedCount(), totalConnection, this.maxLifeCycleTime);
            // The iterator of ConcurrentLinkedQueue is weakly consistent, so removing entries
            // during the walk does not throw.
            Iterator<HsmConnection> iterator = freeQueue.iterator();
            long now = System.currentTimeMillis();

            StringBuilder sb = new StringBuilder();
            while (iterator.hasNext()) {
                HsmConnection hsmConnection = iterator.next();
                // Age is measured from creation, not last use. With a 900000 ms lifetime, a
                // connection created 16 minutes ago expires even if it was used a moment ago.
                if ((now - hsmConnection.getCreateTime()) > this.maxLifeCycleTime) {
                    // Counters and connList are changed only when the removal succeeds, so a
                    // connection is never counted down twice.
                    if (freeQueue.remove(hsmConnection)) {
                        decreaseTotalConnection();
                        connList.remove(hsmConnection);
                        sb.append("<");
                        sb.append(hsmConnection.getKey());
                        sb.append(">");
                        // Expired sockets are not closed here but queued; checkMinConn drains
                        // deleteQueue, so they close on the next minimum-count check.
                        deleteQueue.add(hsmConnection);
                        hsmConnection = null;
                    }
                }
            }
            if ((sb.length() > 0) && (logger.isDebugEnabled())) {
                logger.debug("expired connections has cleared,current connections count: [{}] , destroy info: [{}] ", totalConnection, sb.toString());
            }

            iterator = usedQueue.iterator();
            StringBuilder sbUseToFree = new StringBuilder();
            while (iterator.hasNext()) {
                HsmConnection hsmConnection = iterator.next();
                // 3600000 ms is one hour since the connection was last used. Such a connection is
                // taken out of the count and closed at once.
                if ((now - hsmConnection.getLastUsedTime()) > 3600000) {
                    if (usedQueue.remove(hsmConnection)) {
                        decreaseTotalConnection();
                        connList.remove(hsmConnection);
                        sbUseToFree.append("<");
                        sbUseToFree.append(hsmConnection.getKey());
                        sbUseToFree.append(">");
                        this.release(hsmConnection);
                        hsmConnection = null;
                    }
                }
            }

            if (sbUseToFree.length() > 0) {
                logger.warn("used queue connections has cleared,because of not used for 3600 seconds, destroy info: [{}] ", sbUseToFree.toString());
            }

        } catch (Exception e) {
            // Any failure is logged and swallowed, so the monitor thread keeps running.
            String msg = "check minimal connection fail " + e.toString();
            logger.warn(msg, e);
        }
    }

    /**
     * 检查连接是否达到最少连接数
     */
    public void checkMinConn() {
        // The shortfall is tripled to make up for failed connects. With a minimum of 4 and 1
        // connection, 9 connects are attempted.
        int newNumber = (this.getMinCount() - this.getConnCount()) * 3;

        if (newNumber <= 0) {
            // Even when no connections are needed, connections queued by checkFreeTime are closed
            // here.
            clearDeleteQueue();

            return;
        }

        LinkedList<HsmConnection> newConnList = bondleCreate(newNumber);
        // The warning fires when fewer than the shortfall come back; in the example, fewer than 3
        // out of 9 attempts.
        if (newConnList.size() < newNumber / 3) {
            logger.warn("only [{}] connections returned, expecting minum is [{}]. all connections will add to connectionPool", newConnList.size(), this.getMinCount());
        }
        StringBuilder sb = new StringBuilder();
        while (newConnList.size() > 0) {
            HsmConnection hsmConnection = newConnList.pollFirst();
            // Once the minimum is reached, the rest are closed directly; they were never counted,
            // so no counter changes.
            if (this.isPoolLack() && hsmConnection != null) {
                try {
                    addNew(hsmConnection);
                    sb.append("<");
                    sb.append(hsmConnection.getKey());
                    sb.append(">");
                } catch (ConnectionPoolException e) {
                    logger.error("->hsmPool initilize(create connection) failed", e);
                    release(hsmConnection);
                }
            } else {
                if (hsmConnection != null) {
                    try {
                        hsmConnection.close();
                    } catch (IOException e) {
                        logger.error("releasing connection failed", e);
                    }
                }
            }
        }
        // Expired connections are closed only after the replacements have been added, so the pool
        // is not left short while the old sockets shut down.
        clearDeleteQueue();
        logger.info("HsmPool Monitor add new connection,current connections count: [{}] , new connection is：[{}] ", totalConnection, sb.toString());

    }

    /**
     * 检查连接池中的连接数是否有新的变化
     *
     * @param base 上次检查时的连接数
     */
    public void checkConnChange(int base) {

        // base is the count from the caller's previous check; a positive difference means
        // connections were added in between.
        int newConn = this.getConnCount();
        int changeNum = newConn - base;

        // The comparison is with the fixed upper constant, not the configured maxConnection.
        if (newConn == HsmPoolConstant.MAX_CONNECTION_NUM) {
            logger.debug("hsmConnectionPool conn count[{}] had been Max!", newConn);
            StatService.getInstance().addMessage("WARN", "hsmConnectionPool conn count [" + newConn + "] had been Max!");
        }
        // A drop in the count is logged the same way as no change.
        if (changeNum <= 0) {
            logger.debug("hsmConnectionPool conn count not change!change number: [{}]", changeNum);
        } else {
            logger.debug("hsmConnectionPool conn count had changed!change number: [{}],total conn count:[{}]", changeNum, newConn);
            StatService.getInstance().addMessage("WARN", "hsmConnectionPool conn count had changed!change number: [" + changeNum + "],total conn count:[" + newConn + "]");
        }
    }

    /**
     * 按连接超时时间更新连接的状态，从中取出一个连接
     *
     * @param timeout timeout
     * @return 返回HsmConnection
     * @throws InterruptedException InterruptedException
     */
    private HsmConnection turnToUsed(int timeout) throws InterruptedException {
        // Waits on freeQueue's monitor without holding the pool lock, so threads releasing
        // connections can still enter turnToFree and wake this one.
        HsmConnection hsmConnection = null;
        long now = System.currentTimeMillis();
        int sleepTime = timeout;
        // Each pass waits first and polls afterwards; a timeout of zero or less returns null
        // without polling.
        while (sleepTime > 0) {
            synchronized (freeQueue) {
                freeQueue.wait(sleepTime);
            }
            // The remaining time is recomputed after each wake-up. With a timeout of 5000 ms, a
            // waiter woken at 1200 ms who finds the queue already emptied by another thread sleeps
            // about 3800 ms more.
            sleepTime = timeout - (int) (System.currentTimeMillis() - now);
            hsmConnection = turnToUsed();
            if (hsmConnection != null) {
                return hsmConnection;
            }
        }
        return hsmConnection;
    }

    /**
     * 更新连接状态，从空闲状态更新为忙碌状态
     *
     * @return 返回一个HsmConnection
     */
    private synchronized HsmConnection turnToUsed() {
        HsmConnection hsmConnection = null;
        try {
            // An empty queue returns null, which tells getConnection to reserve a slot or wait.
            if (freeQueue.isEmpty()) {
                return null;
            }

            // Poll and add happen under the pool lock, so the connection always passes from
            // freeQueue into usedQueue as one step.
            hsmConnection = freeQueue.poll();
            usedQueue.add(hsmConnection);

        } catch (Exception e) {
            logger.error("update connection status failed, can't set inused status from free status", e);
        }
        return hsmConnection;
    }

    /**
     * 更新连接状态，从忙碌状态更新为空闲状态
     *
     * @param hsmConnection hsmConnection
     */
    private synchronized void turnToFree(HsmConnection hsmConnection) {
        // The removal is attempted even for a connection not in usedQueue; the result is not
        // checked.
        usedQueue.remove(hsmConnection);

        // This guard keeps a double release from putting the same connection into the free queue
        // twice.
        if (!freeQueue.contains(hsmConnection)) {
            freeQueue.add(hsmConnection);
        } else {
            logger.error("insert connection to free queue stopped, cause connection already in free quee");
        }

        // notifyAll needs freeQueue's monitor held. All waiters wake, and each one tries
        // turnToUsed, so only as many succeed as there are free connections.
        synchronized (freeQueue) {
            freeQueue.notifyAll();
        }
    }

    /**
     * 获取连接，优先从空闲队列中取，连接池未满时新建连接
     *
     * @return 返回HsmConnection;
     * @throws ConnectionTimeoutException ConnectionTimeoutException
     * @throws ConnectionPoolException    ConnectionPoolException
     * @throws InterruptedException       InterruptedException
     */
    public HsmConnection getConnection() throws ConnectionTimeoutException,
            ConnectionPoolException, InterruptedException {
        // In short mode the new connection is neither queued nor counted, and it may be null if
        // the connect failed.
        HsmConnection hsmConnection = null;
        //短连接1（长连接为2时）
        if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT) {
            return createNew();
        }

        // Reusing a free connection is tried first.
        hsmConnection = turnToUsed();
        if (hsmConnection == null) {
            // reserveSlot raises the count under the lock before the slow connect, so concurrent
            // callers cannot all see room and push the pool past its maximum.
            if (!reserveSlot()) {
                // The pool is full, so the caller waits up to waittimeout for another thread to
                // return a connection.
                hsmConnection = turnToUsed(waittimeout);
                if (hsmConnection == null) {
                    // The value logged as the max count is the current connection count, not
                    // maxConnection.
                    logger.error("->ConnectionPool exceed max count and no free one,used count [{}] , free count [{}] , max count [{}] ", usedQueue.size(), freeQueue.size(), this.getConnCount());

                    throw new ConnectionPoolException("ConnectionPool exceed max count and there is no free connection");
                }
            } else {
                // The connect runs outside any lock, as createNew requires.
                hsmConnection = createNew();

                if (logger.isDebugEnabled()) {
                    logger.debug("->ConnectionPool create connection: [{}] ", hsmConnection);
                }

                // On failure the reserved slot is given back before throwing.
                if (hsmConnection == null) {
                    decreaseTotalConnection();
                    throw new ConnectionTimeoutException("create connection fail");
                }

                // The reservation is dropped and addUsed counts the connection again, so the total
                // is unchanged; the placeholder just becomes a real entry in usedQueue and
                // connList.
                synchronized (this) {
                    decreaseTotalConnection();
                    addUsed(hsmConnection);
                }
            }
        }

        return hsmConnection;
    }

    /**
     * 获取一个连接，且该连接与传入的不同，防止两个加密线程占用同一个连接，造成阻塞或资源竞争
     *
     * @param hsmConnection hsmConnection
     * @return 返回HsmConnection
     * @throws ConnectionTimeoutException ConnectionTimeoutException
     * @throws ConnectionPoolException    ConnectionPoolException
     * @throws InterruptedException       InterruptedException
     */

    public HsmConnection getDistinctConnection(HsmConnection hsmConnection) throws ConnectionTimeoutException, ConnectionPoolException, InterruptedException {
        // Only a null from getConnection in short mode reaches the first branch, and the caller
        // then gets back the connection it passed in.
        HsmConnection hsmConnection1 = null;
        hsmConnection1 = getConnection();
        if (hsmConnection1 == null) {
            return hsmConnection;
        } else if (hsmConnection == null) {
            return hsmConnection1;
        } else if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT) {
            // In short mode the passed connection is closed and the new one is returned without
            // comparing servers.
            releaseConnection(hsmConnection);
            return hsmConnection1;
        }

        //长连接情况下，此时除去建链时发生异常和返回了空连接对象两种情况，hsmConnection1和hsmConnection都不可能为null。
        //判断获取到的连接中serverInfo和传入的连接不同
        int retry = 0;
        boolean conValid = false;
        // If the passed connection has no serverInfo, equalsIgnoreCase(null) is false, so any new
        // connection with a non-null serverInfo is accepted.
        String distinctObject1 = hsmConnection.getServerInfo();

        // A rejected connection goes to the tail of freeQueue, so the next getConnection usually
        // returns a different one. With 4 connections the body runs at most 6 times, and the last
        // connection fetched is returned even if its server still matches.
        do {

            if (hsmConnection1.getServerInfo() != null && !hsmConnection1.getServerInfo().equalsIgnoreCase(distinctObject1)) {
                conValid = true;
            } else {
                releaseConnection(hsmConnection1);
                hsmConnection1 = getConnection();
            }
        } while (conValid == false && retry++ <= this.getConnCount());
        return hsmConnection1;
    }

    /**
     * 释放连接
     *
     * @param hsmConnection hsmConnection
     */
    public void releaseConnection(HsmConnection hsmConnection) {
        // A null argument does nothing.
        if (hsmConnection != null) {
            if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT) {
                // Short connections are always closed, never pooled.
                release(hsmConnection);
                return;
            } else if (!hsmConnection.isConnectNormal()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("->ConnectionPool release abnormal connection 上送的是连接的唯一标识 [{}] ", hsmConnection.getKey());
                }

                // A connection flagged abnormal is closed and dropped from the pool instead of
                // being reused.
                releaseErrorConnection(hsmConnection);
                return;
            }

            // A healthy long connection goes back to freeQueue and wakes any waiters.
            turnToFree(hsmConnection);
        }
    }

    /**
     * 释放错误的连接
     *
     * @param hsmConnection hsmConnection
     */
    private synchronized void releaseErrorConnection(
            HsmConnection hsmConnection) {
        // Only connections still in usedQueue are counted down and closed; anything else passes
        // through without any action.
        if (usedQueue.contains(hsmConnection)) {
            if (usedQueue.remove(hsmConnection)) {
                decreaseTotalConnection();
                connList.remove(hsmConnection);
                release(hsmConnection);
            }
        }
    }

    /**
     * Closes the socket only; counters and queues are left to the caller, and a failure to close
     * is logged, not thrown.
     */
    private void release(HsmConnection hsmConnection) {
        try {
            hsmConnection.close();
        } catch (Exception e) {
            String msg = "releasing connection fail" + hsmConnection.getKey();

            logger.error(msg, e);
        }
    }

    /**
     * Drains the connections that checkFreeTime moved out of the pool and closes each one.
     */
    private void clearDeleteQueue() {
        while (!deleteQueue.isEmpty()) {
            HsmConnection hsmConnection = deleteQueue.poll();

            if (hsmConnection != null) {
                release(hsmConnection);
            }
        }
    }

    /**
     * Adds a host only if no entry is equal to it by HostInfo.equals, which prevents duplicate
     * entries from connections.
     */
    private void addNewHost(HostInfo hostInfo) {
        int length = hostList.size();

        for (int i = 0; i < length; i++) {
            if (hostList.get(i).equals(hostInfo)) {
                return;
            }
        }

        hostList.add(hostInfo);
    }

    /**
     * 增加新的连接并放入空闲池中
     *
     * @param hsmConnection hsmConnection
     * @throws ConnectionPoolException 连接异常
     */
    private synchronized void addNew(HsmConnection hsmConnection)
            throws ConnectionPoolException {
        // The full check runs under the pool lock, and a rejected connection is left for the
        // caller to close.
        if (isPoolFull()) {
            throw new ConnectionPoolException("连接池已满,新连接无法加入连接池:"
                    + hsmConnection.getHostIp());
        }
        if (!freeQueue.contains(hsmConnection)) {
            freeQueue.add(hsmConnection);
            increaseTotalConnection();
            connList.add(hsmConnection);
            // Waiters in turnToUsed(timeout) are woken because a new free connection has just
            // appeared.
            synchronized (freeQueue) {
                freeQueue.notifyAll();
            }
            // The connection's host is recorded in hostList unless an equal entry already exists.
            addNewHost(hsmConnection.getHostInfo());
        } else {
            throw new ConnectionPoolException("连接池中已经存在相同连接:"
                    + hsmConnection.getCreateTime());
        }
    }

    /**
     * Picks a host uniformly at random. An empty list makes Random.nextInt(0) throw
     * IllegalArgumentException, and a null list throws NullPointerException.
     */
    private HostInfo getRandHost() {
        int length = hostList.size();
        Random random = new Random();
        int ran = random.nextInt(length);

        return hostList.get(ran);
    }

    /**
     * 创建新的连接. 新建连接有可能耗时巨大, 所以尽量不要在同步方法中调用此方法
     *
     * @return 返回HsmConnection
     */
    public HsmConnection createNew() {
        HsmConnection hsmConnection = null;
        // The host is chosen outside the try block, so errors from getRandHost reach the caller
        // instead of turning into null.
        HostInfo hostInfo = getRandHost();
        try {

            if (connectionClass != null) {
                // A configured subclass is built through its no-argument constructor; any
                // reflective failure lands in the catch and yields null.
                hsmConnection = (HsmConnection) connectionClass.newInstance();
            } else {
                hsmConnection = new HsmConnection();
            }

            String hostIp = hostInfo.getHostIp();

            // A host without an IP produces a null connection, after an error is logged.
            if (hostIp == null) {
                logger.error("getHostIP failed, please check host IP or DNS config");
                hsmConnection = null;
                return hsmConnection;
            }

            // The host name lookup is logged only for long connections, since short ones would log
            // on every request.
            if ((shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_NON_SHORT) && (hostInfo.getHostName() != null)) {
                logger.info("get host IP: [{}] by hostName: [{}] ", hostIp, hostInfo.getHostName());
            }

            hsmConnection.setHostIp(hostIp);
            hsmConnection.setPort(hostInfo.getPort());
            hsmConnection.setTimeout(this.getSockTimeout());

            // Short connections use connectOnly, while pooled connections go through connect.
            if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT) {
                //短连接只建立连接
                hsmConnection.connectOnly();
            } else {
                hsmConnection.connect();
            }
        } catch (Exception e) {
            String errmsg = "can't connect to host " + hsmConnection.getHostIp() + " port " + hsmConnection.getPort() + " , please check network or IP/DNS config. reason: " + e.getMessage();
            logger.error(errmsg);

            if (logger.isDebugEnabled()) {
                logger.debug("", e);
            }

            // Every failure ends as null, so each caller must check for null.
            hsmConnection = null;
        }
        return hsmConnection;
    }

    /**
     * Opens up to newConnNum connections and orders them so the ones to servers not yet in the
     * pool come first.
     */
    private LinkedList<HsmConnection> bondleCreate(int newConnNum) {
        // The map serves as a set of seen serverInfo values; the stored value is never read.
        HashMap<String, Integer> hm = new HashMap<String, Integer>();

        // The lock is held only while connList is read; the slow connects below run without it.
        synchronized (this) {
            for (HsmConnection hsmConnection : connList) {
                String serverInfo = hsmConnection.getServerInfo();

                if (hm.get(serverInfo) == null) {
                    hm.put(serverInfo, 1);
                }
            }
        }

        LinkedList<HsmConnection> newList = new LinkedList<HsmConnection>();

        // With 12 requested and two servers A and B already absent from the pool, the first A and
        // first B connections go to the front and the other 10 to the back, so a caller that keeps
        // 4 takes one of each server first.
        for (int i = 0; i < newConnNum; i++) {
            HsmConnection hsmConnection = createNew();
            if (hsmConnection != null) {
                String serverInfo = hsmConnection.getServerInfo();

                if (hm.get(serverInfo) == null) {
                    newList.addFirst(hsmConnection);
                    hm.put(serverInfo, 1);
                } else {
                    newList.addLast(hsmConnection);
                }
            }
        }

        return newList;
    }

    /**
     * 检查连接池的连接数是否达到最小连接数
     *
     * @return boolean
     */
    private boolean isPoolLack() {
        // The count includes reserved slots, so a getConnection still connecting already counts
        // toward the minimum.
        return (totalConnection.get() < minConnection);
    }

    /**
     * 连接池的连接数是否达到最大连接数
     *
     * @return 返回boolean
     */
    public boolean isPoolFull() {
        // Counts reserved slots as well, which is what stops concurrent reservations from going
        // over the maximum.
        return (totalConnection.get() >= maxConnection);
    }

    /**
     * Reserves room for one connection that the caller will open outside the lock; a false result
     * means the pool is full.
     */
    private synchronized boolean reserveSlot() {
        if (isPoolFull()) {
            return false;
        }
        increaseTotalConnection();
        return true;
    }

    /**
     * Counts a connection that goes straight into use without ever passing through freeQueue.
     */
    private synchronized void addUsed(HsmConnection hsmConnection) {
        usedQueue.add(hsmConnection);
        increaseTotalConnection();
        connList.add(hsmConnection);
    }

    /**
     * Wraps the atomic counter so every count change goes through these two helpers.
     */
    private void increaseTotalConnection() {
        totalConnection.incrementAndGet();
    }

    private void decreaseTotalConnection() {
        totalConnection.decrementAndGet();
    }

    /**
     * 获取空闲池连接数
     *
     * @return int
     */
    public int getFreeCount() {
        return freeQueue.size();
    }

    /**
     * 获取忙碌连接数
     *
     * @return int
     */
    public int getUsedCount() {
        return usedQueue.size();
    }

    /**
     * Closes every free and in-use connection and counts each one down; sockets still held by
     * callers are closed too.
     */
    private synchronized void releaseAll() {
        try {
            while (!freeQueue.isEmpty()) {
                HsmConnection hsmConnection = freeQueue.poll();
                decreaseTotalConnection();
                release(hsmConnection);
                hsmConnection = null;
            }
            while (!usedQueue.isEmpty()) {
                HsmConnection hsmConnection = usedQueue.poll();
                decreaseTotalConnection();
                release(hsmConnection);
                hsmConnection = null;
            }
            connList.clear();
        } catch (Exception e) {
            logger.error("releasing connection failed", e);
        }

        // A non-zero count left here comes from slots still reserved by a getConnection that has
        // not finished.
        if (totalConnection.get() != 0) {
            logger.info("not all connections release sueccessfully! 上送的是连接池中连接总数totalConnection [{}] ", totalConnection);
        }
    }

    /**
     * 销毁连接池，释放所有空闲和已被占用的连接
     *
     */
    public void destroyPool() {
        // Statistics are logged first because getPoolStat reads connList, which releaseAll clears.
        loggingPoolStat();
        releaseAll();

        if (checkConnection != null) {
            // The monitor is interrupted; its reference is kept if it is still running at this
            // point.
            checkConnection.interrupt();

            if (!checkConnection.isAlive()) {
                checkConnection = null;
                logger.info("->ConnectionPool destroyed!");
            }
        }
        // The pool is disabled, so isPoolInit turns false and a later initPool rebuilds it.
        enabled = false;
        // 停止数据统计线程
        StatService.getInstance().destory();
    }

    /**
     * 连接池自身的统计信息 logging.
     */
    public void loggingPoolStat() {
        // A null result means short mode, where there are no pooled connections to report.
        ArrayList<String> stat = getPoolStat();

        if ((stat == null) || (stat.size() == 0)) {
            return;
        }

        StringBuilder sb = new StringBuilder(4096);

        sb.append("[HSM pool stat]\n");

        for (String s : stat) {
            sb.append(s).append("\n");
        }

        logger.info(sb.toString());
    }

    /**
     * 连接池统计信息
     *
     * @return 返回存有统计信息的ArrayList
     */
    public ArrayList<String> getPoolStat() {
        // Short mode keeps no pooled connections, so null is returned instead of an empty list.
        if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT) {
            return null;
        }

        ArrayList<String> stat = new ArrayList<String>();
        ArrayList<String> currentKey = this.getCurrentConnectionKeys();
        StatService ss = StatService.getInstance();
        String tmp;
        // The list holds one key per connection, so a server with several connections has its
        // summary added several times.
        for (String key : currentKey) {
            tmp = ss.getPerformanceSummary(key, null);
            if (tmp != null) {
                stat.add(tmp);
            }
        }
        return stat;
    }

    /**
     * 获取连接状态信息
     *
     * @param key key
     * @return 返回连接状态信息
     */
    public String getConnStat(String key) {
        String tmp = StatService.getInstance().getPerformanceSummary(key, null);
        return tmp;
    }


    /**
     * 获取缓存中的连接
     *
     * @return 返回此时缓存连接
     */
    public synchronized ArrayList<String> getCurrentConnectionKeys() {
        // Returns serverInfo values, not the per-connection keys that
        // getCurrentConnectionKeys_ServerInfo returns.
        if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT) {
            return null;
        }

        ArrayList<String> currentKey = new ArrayList<String>();

        for (HsmConnection hsmConnection : connList) {
            String key = hsmConnection.getServerInfo();

            if (key != null) {
                currentKey.add(key);
            }
        }

        return currentKey;
    }

    /**
     * Lists the per-connection keys of every pooled connection whose serverInfo matches the
     * argument, ignoring case.
     */
    public synchronized ArrayList<String> getCurrentConnectionKeys_ServerInfo(
            String serverInfo) {
        if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT) {
            return null;
        }

        ArrayList<String> currentKey = new ArrayList<String>();

        for (HsmConnection hsmConnection : connList) {
            String key = hsmConnection.getKey();
            if ((key != null)
                    && (hsmConnection.getServerInfo().equalsIgnoreCase(serverInfo))) {

                currentKey.add(key);
            }
        }

        return currentKey;
    }


    /**
     * Makes a single send and receive on a connection the caller already holds, with no retry.
     * Errors are only logged, and the connection is always released afterwards, so the caller must
     * not use it again.
     */
    public void CryptoRequestOnly(HsmConnection hsmConnection, AbstractHsmCmd hsmCommand) {
        String socketinfo = null;
        byte[] buff = hsmCommand.getCommandinByte();
        try {
            socketinfo = hsmConnection.getKey();
            hsmCommand.setResponse(hsmConnection.sendAndReceive(buff));
        } catch (Exception e) {
            String msg = "failed socket info:" + socketinfo;

            logger.error(msg);

            if (e instanceof SocketTimeoutException) {
                msg = " SocketTimeoutException! \n " + e.getMessage();
                logger.error(msg);
            } else if (e instanceof SocketException) {
                msg = " SocketException! \n " + e.getMessage();
                logger.error(msg);
            } else if (e instanceof IOException) {
                msg = " IOException! \n " + e.getMessage();
                logger.error(msg);
            } else {
                // Anything other than an I/O error also gets its stack trace printed to standard
                // error.
                e.printStackTrace();
                msg = " other exception! \n " + e.toString();
                logger.error(msg);
            }

        } finally {
            if (null != hsmConnection) {
                releaseConnection(hsmConnection);
            }
        }
    }

    /**
     * 加密机地址请求 并发送请求报文
     * 采用整个报文为十六进制时
     *
     * @param buffString 十六进制报文
     * @return 以十六进制方式返回的响应报文
     * @throws Exception 抛出异常
     */
    public String CryptoRequest(String buffString) throws Exception {

        // The hex text is decoded to bytes, sent through the byte overload, and the reply is
        // encoded back to hex.
        byte[] bufferByte = Hex.decode(buffString);


        bufferByte = CryptoRequest(bufferByte);
        buffString = Hex.toHexString(bufferByte);
        return buffString;
    }

    /**
     * 加密机地址请求 并发送请求报文 全字节型
     * 采用整个报文为原始字节
     *
     * @param bufferByte 加密命令字节
     * @return 以字节方式返回的响应报文
     * @throws Exception 抛出异常
     */
    public byte[] CryptoRequest(byte[] bufferByte) throws Exception {
        // A new connection is taken for every attempt and released before the next one.
        HsmConnection hsmConnection = null;
        byte[] response = null;

        boolean retry = false;

        // fConnCount sets the retry budget. The loop condition allows fConnCount + 1 retries, so a
        // count of 3 gives up to 5 attempts: the checks on 0, 1, 2 and 3 pass, and the check on 4
        // stops the loop.
        int fConnCount = 0;
        if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT) {
            if (this.failRetryCount == 0) {
                fConnCount = 3;
            } else {
                fConnCount = this.failRetryCount;
            }
        } else {
            if (this.failRetryCount == 0) {
                fConnCount = this.getConnCount() + 1;
            } else {
                fConnCount = this.failRetryCount;
            }
        }

        int retryTimes = 0;
        do {
            // 本轮是否为重试
            boolean retried = false;
            if (retry) {
                logger.info("retry sending data! [{}] of [{}] ", retryTimes, fConnCount);
                retried = true;
            }

            retry = false;
            String socketinfo = null;
            try {
                // getConnection can return null in short mode; the call on null then throws inside
                // the try and counts as a failed attempt.
                hsmConnection = this.getConnection();
                socketinfo = hsmConnection.getKey();
                response = hsmConnection.sendAndReceive(bufferByte);
                if (retried) {
                    logger.info("retry sending data to HSM successful");
                }
            } catch (Exception e) {
                // Every kind of failure, including pool exhaustion, triggers another attempt.
                retry = true;

                String msg = "failed socket info:" + socketinfo;

                logger.error(msg);

                if (e instanceof SocketTimeoutException) {
                    msg = " SocketTimeoutException! \n " + e.getMessage();
                    logger.error(msg);
                } else if (e instanceof SocketException) {
                    msg = " SocketException! \n " + e.getMessage();
                    logger.error(msg);
                } else if (e instanceof IOException) {
                    msg = " IOException! \n " + e.getMessage();
                    logger.error(msg);
                } else {
                    e.printStackTrace();
                    msg = " other exception! \n " + e.toString();
                    logger.error(msg);
                }

            } finally {
                // The connection is released after every attempt: a healthy one goes back to the
                // pool, and one flagged abnormal is closed.
                if (null != hsmConnection) {
                    releaseConnection(hsmConnection);
                }
                hsmConnection = null;
            }

        } while (retry && (retryTimes++ <= fConnCount));

        // retryTimes is above zero only after at least one failed attempt, and the whole request
        // is then logged as hex.
        if (retryTimes >= 1) {
            logger.error("retry message [{}] times : [{}] ", Integer.valueOf(retryTimes), Hex.toHexString(bufferByte));
        }

        // Null is returned when every attempt failed.
        return response;
    }

    /**
     * Sends the command's bytes and stores the reply in the command. An abnormal return code is
     * cross-checked on connections to other servers, and the server whose reply disagrees with the
     * other two is marked abnormal.
     */
    public void CryptoRequest(AbstractHsmCmd hsmCommand) throws Exception {
        HsmConnection hsmConnection = null;

        HsmConnection fHsmConnection;

        byte[] bufferByte = hsmCommand.getCommandinByte();
        // An empty command gets error code 9997 and nothing is sent.
        if ((bufferByte == null) || (bufferByte.length == 0)) {
            hsmCommand.setErrorCode("9997");
            hsmCommand.setErrorMsg(hsmCommand.getCommandID() + " get command input String fail! " + hsmCommand.toString());
            return;
        }
        boolean retry = false;

        int fConnCount = 0;

        if (shortConnect == HsmPoolConstant.SOCK_CONN_TYPE_SHORT) {
            if (this.failRetryCount == 0) {
                fConnCount = 3;
            } else {
                fConnCount = this.failRetryCount;
            }
        } else {
            if (this.failRetryCount == 0) {
                fConnCount = this.getConnCount() + 1;
            } else {
                fConnCount = this.failRetryCount;
            }
        }

        int retryTimes = 0;
        // fHsmConnection remembers the last connection used, so a retry asks for a connection to a
        // different server.
        fHsmConnection = null;

        do {
            // 本轮是否为重试
            boolean retried = false;
            if (retry) {
                logger.info("retry sending data ![{}] of [{}] ", Integer.valueOf(retryTimes), Integer.valueOf(fConnCount));
                retried = true;
            }

            retry = false;
            String socketinfo = null;
            HsmConnection heldConnection1 = null;
            HsmConnection heldConnection2 = null;
            try {
                hsmConnection = this.getDistinctConnection(fHsmConnection);
                fHsmConnection = hsmConnection;

                socketinfo = hsmConnection.getKey();

                hsmCommand.setResponse(hsmConnection.sendAndReceive(bufferByte));
                String returnCode = hsmCommand.getReturnCode();

                // A second opinion is sought only when the first return code is abnormal and
                // retries are enabled.
                if ((!hsmCommand.isReturnCodeNormal()) && (failRetry)) {
                    // The first connection is kept checked out so that getDistinctConnection
                    // cannot hand the same one back.
                    heldConnection1 = hsmConnection;
                    hsmConnection = this.getDistinctConnection(hsmConnection);
                    HsmConnection snd_fHsmConnection = hsmConnection;

                    socketinfo = hsmConnection.getKey();
                    hsmCommand.setResponse(hsmConnection.sendAndReceive(bufferByte));
                    String returnCode2nd = hsmCommand.getReturnCode();

                    // If the second code matches the first, the result is accepted as real;
                    // otherwise a third server breaks the tie.
                    if ((returnCode2nd == null) || (!returnCode2nd.equalsIgnoreCase(returnCode))) {
                        heldConnection2 = hsmConnection;
                        hsmConnection = this.getDistinctConnection(hsmConnection);
                        HsmConnection trd_fHsmConnection = hsmConnection;

                        socketinfo = hsmConnection.getKey();
                        hsmCommand.setResponse(hsmConnection.sendAndReceive(bufferByte));
                        String returnCode3rd = hsmCommand.getReturnCode();


                        // The third code agrees with the first, so the second server is the odd
                        // one out. For example, first A1, second 00 and third A1 mark the second
                        // connection.
                        if ((returnCode3rd != null) && (returnCode3rd.equalsIgnoreCase(returnCode))) {
                            logger.info("hsm server error detected: [{}] \n fail data: [{}] ", snd_fHsmConnection.getKey(), hsmCommand.toString());
                            // The abnormal flag makes releaseConnection close this connection
                            // instead of returning it to the pool.
                            snd_fHsmConnection.setConnectAbnormal();
                        } else if ((returnCode3rd != null)
                                && (returnCode3rd.equalsIgnoreCase(returnCode2nd))) {
                            // The third code agrees with the second, so the first server is
                            // flagged instead.
                            logger.info("hsm server error detected: [{}] \n fail data: [{}] ", fHsmConnection.getKey(), hsmCommand.toString());
                            fHsmConnection.setConnectAbnormal();
                        } else {
                            // When all three codes differ, no connection is flagged and all three
                            // are only logged.
                            logger.info("hsm server error detected: [{}] [{}] [{}] \n fail data: [{}] ", fHsmConnection.getKey(), snd_fHsmConnection.getKey(), trd_fHsmConnection.getKey(), hsmCommand.toString());
                        }
                    }
                }

                // The command keeps the reply from the last connection it was sent to.
                if (retried) {
                    logger.info("retry sending data to HSM successful");
                }

            } catch (Exception e) {
                // Any exception sets code 9990 and starts another round, within the budget
                // computed above.
                retry = true;
                String msg = "failed socket :" + socketinfo + " error info:" + e.getMessage();
                logger.error(msg);

                hsmCommand.setErrorCode("9990");
                hsmCommand.setErrorMsg(hsmCommand.getCommandID() + " " + msg);

            } finally {
                // Held connections are released only in long mode, because in short mode
                // getDistinctConnection already closed the previous connection.
                if (shortConnect != HsmPoolConstant.SOCK_CONN_TYPE_SHORT) {
                    // The identity checks stop one connection from being released twice when
                    // getDistinctConnection returned a connection already held.
                    if (heldConnection1 != null && heldConnection1 != hsmConnection) {
                        releaseConnection(heldConnection1);
                    }
                    if (heldConnection2 != null && heldConnection2 != hsmConnection && heldConnection2 != heldConnection1) {
                        releaseConnection(heldConnection2);
                    }
                }
                if (null != hsmConnection) {
                    releaseConnection(hsmConnection);
                    // The last connection used is remembered, so the next round looks for one on
                    // another server.
                    fHsmConnection = hsmConnection;
                }
                hsmConnection = null;
            }

        } while (retry && (retryTimes++ <= fConnCount));

        // Logged only when at least one round failed.
        if (retryTimes >= 1) {
            logger.error("retry message [{}] times : [{}] ", Integer.valueOf(retryTimes), Hex.toHexString(bufferByte));
        }
    }

    /**
     * The new connection is not registered in the pool, so the caller owns it and must close it.
     */
    protected HsmConnection fetchConnection() {
        HsmConnection hsmConnection = null;
        hsmConnection = createNew();
        if (logger.isDebugEnabled()) {
            logger.debug(">ConnectionPool 创建新的加密连接: [{}] ", hsmConnection);
        }
        return hsmConnection;
    }

    /**
     * Configures StatService for a 15 minute statistics period, given in milliseconds, and starts
     * it.
     */
    private void initSS() {
        StatService ss = StatService.getInstance();

        // 数据统计周期为十五分钟
        ss.setStatInterval(15 * 60000);

        ss.init();
    }

    /**
     * 初始化kafka producer jdk 1.6版本不执行kafka操作
     */
    private void initKafka() {
        // The producer is started only when kafkaRuntime reports Kafka usable and an address has
        // been configured.
        if ((kafkaRuntime.isKafkaAvailable()) && (KafkaInfo.getkfkIpPort() != null)) {
            kafkaProducer.getInstance().setKfkIpPort(KafkaInfo.getkfkIpPort());
            kafkaProducer.getInstance().init();
        } else {
            logger.info("do not init KafkaThread,because kafkaip is null [{}] or Jdk is 1.6 or lower", KafkaInfo.getkfkIpPort());
        }
    }

    /**
     * 判断加密机是否正常
     *
     * @return 返回正常，true,否则返回false
     */
    public boolean isServerAvailable() {


        //如果连接池中存在连接直接返回
        if (totalConnection.get() > 0) {
            // Any counted connection, including a reserved slot, is taken as proof that the server
            // is reachable.
            return true;
        }

        //如果连接池中不存在连接,则检测加密机服务端,
        //但不能频繁检测，15S检测一次
        long now = System.currentTimeMillis();
        // Probes run at most once every 15 seconds, and past is updated before the probe. A probe
        // at 0 s that fails means a call at 10 s returns false without probing.
        if (now - past > 15000) {
            past = now;
            if (isHostAvailable()) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判断加密机服务端是否正常
     *
     * @return 返回正常, true, 否则返回false
     */
    public boolean isHostAvailable() {
        boolean availableFlag = false;
        HsmConnection hsmConnection = null;
        try {
            HostInfo hostInfo = getRandHost();
            // The probe always uses a plain HsmConnection, whatever connectionClass is set.
            hsmConnection = new HsmConnection();
            String hostIp = hostInfo.getHostIp();
            if (hostIp == null) {
                availableFlag = false;
                return availableFlag;
            }

            hsmConnection.setHostIp(hostIp);
            hsmConnection.setPort(hostInfo.getPort());
            //由于此处做的健康检测要尽量快一些，所以尝试连接的时间设定为50ms
            hsmConnection.setConnectTimeout(50);

            // The 50 ms connect timeout keeps the probe short; success means only that the TCP
            // connect worked.
            hsmConnection.connectOnly();
            hsmConnection.close();
            hsmConnection = null;
            availableFlag = true;
        } catch (Exception e) {
            // Any exception, including a failed connect, reports the host as unavailable; the
            // finally block still closes a socket that was opened.
            return availableFlag;
        } finally {
            if (hsmConnection != null) {
                try {
                    hsmConnection.close();
                } catch (IOException e) {

                }

                hsmConnection = null;

            }
        }
        return availableFlag;
    }

    /**
     * The nested holder keeps the only instance, which getInstance returns.
     */
    private static class InstanceHolder {
        private static final HsmConnectionPool INSTANCE = new HsmConnectionPool();
    }
}
