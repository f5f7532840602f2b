/*
 * Keeps one process-wide pool of VerifyConnection sockets spread over a list of verify hosts,
 * reached through getInstance. Callers set the host list and limits and then call initPool (or
 * quickInitPool, which does both). After that, getConnection and releaseConnection move each
 * connection between freeQueue and usedQueue, and totalConnection counts both. The public
 * maintenance passes checkFreeTime and checkMinConn retire aged or idle connections and top the
 * pool back up to the minimum, and initPool hands the pool to a CheckConnectionThread daemon. In
 * short-connection mode nothing is pooled: each getConnection opens a new socket and each release
 * closes it.
 */
package com.icbc.hsmv.socket.pool;

import com.icbc.hsm.journal.KafkaInfo;
import com.icbc.hsm.journal.kafkaProducer;
import com.icbc.hsm.journal.kafkaRuntime;
import com.icbc.hsm.properties.HsmProperties;
import com.icbc.hsm.stat.StatService;
import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.Util;
import com.icbc.hsmv.socket.base.CheckConnectionThread;
import com.icbc.hsmv.socket.base.ConnectionPoolException;
import com.icbc.hsmv.socket.base.ConnectionTimeoutException;
import com.icbc.hsmv.socket.base.CreateConnectionThread;
import com.icbc.hsmv.socket.base.VerifyHostInfo;

import java.io.IOException;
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

public class VerifyConnectionPool {
    private static Logger logger = LoggerFactory.getLogger(VerifyConnectionPool.class);

    /**
     * Set true only at the end of a successful initPool and false by destroyPool or a failed init;
     * it is one of the three conditions isPoolInit requires.
     */
    private boolean enabled = false;

    /**
     * Idle connections ready to hand out. The queue object's own monitor is also the wait/notify
     * signal that wakes callers blocked in turnToUsed(int).
     */
    protected ConcurrentLinkedQueue<VerifyConnection> freeQueue;

    /**
     * Connections handed to callers and not yet released; turnToUsed and turnToFree move entries
     * between this queue and freeQueue while holding the pool lock.
     */
    protected ConcurrentLinkedQueue<VerifyConnection> usedQueue;

    /**
     * Mirrors every pooled connection, free or used, for server-info and key lookups. It is a
     * plain LinkedList, so every write happens in a synchronized method and every read runs inside
     * synchronized (this).
     */
    private LinkedList<VerifyConnection> connList;

    /**
     * Expired free connections that are already out of the count and connList; they stay open
     * until clearDeleteQueue closes them.
     */
    protected ConcurrentLinkedQueue<VerifyConnection> deleteQueue;

    /**
     * When non-null, createNew builds connections through this class's no-argument constructor and
     * casts the result to VerifyConnection.
     */
    protected Class<?> connectionClass = null;

    private int minConnection;
    private int maxConnection;

    /**
     * Milliseconds, used both as the limit for creating a connection in getConnection and as the
     * total wait for a free one.
     */
    private int waittimeout;
    private int socktimeout;

    private int checkInterval;

    /**
     * SOCK_CONN_TYPE_SHORT disables pooling entirely; SOCK_CONN_TYPE_NON_SHORT keeps connections
     * in the queues and starts the daemon.
     */
    private int shortConnect;
    private int maxLifeCycleTime;

    private Thread checkConnection;
    private List<VerifyHostInfo> hostList = null;
    /**
     * Counts free plus used connections, plus any slot reserved by reserveSlot while a creation is
     * still running; isPoolLack and isPoolFull compare it with the limits.
     */
    private AtomicInteger totalConnection = new AtomicInteger(0);

    /**
     * setFailRetryCount keeps this within 1..32, but setRetryCnt writes it without that range
     * check.
     */
    private int failRetryCount = 3;
    private boolean failRetry = true;

    private VerifyConnectionPool() {
        this.minConnection = VerifyPoolConstant.MIN_CONNECTION_NUM;
        this.maxConnection = VerifyPoolConstant.MAX_CONNECTION_NUM;
        this.maxLifeCycleTime = VerifyPoolConstant.DEFAULT_MAX_LIFECYCLE_TIME;
        this.checkInterval = VerifyPoolConstant.DEFAULT_CHECK_INTERVAL;
        this.waittimeout = VerifyPoolConstant.DEFAULT_TIME_OUT;
        this.socktimeout = VerifyPoolConstant.DEFAULT_SOCK_TIME_OUT;
        this.shortConnect = VerifyPoolConstant.SOCK_CONN_TYPE_NON_SHORT;
        this.checkConnection = null;

        this.freeQueue = new ConcurrentLinkedQueue<VerifyConnection>();
        this.usedQueue = new ConcurrentLinkedQueue<VerifyConnection>();
        this.deleteQueue = new ConcurrentLinkedQueue<VerifyConnection>();
        this.connList = new LinkedList<VerifyConnection>();
    }

    /**
     * Holder idiom: the JVM builds INSTANCE lazily and exactly once, on the first getInstance
     * call, with class-initialisation locking making it thread-safe.
     */
    private static class InstanceHolder {
        private static final VerifyConnectionPool INSTANCE = new VerifyConnectionPool();
    }

    public static final VerifyConnectionPool getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public synchronized void setWaitTimeout(int waittimeout) {
        this.waittimeout = waittimeout;
    }

    public int getWaitTimeout() {
        return this.waittimeout;
    }

    public synchronized void setSockTimeout(int socktimeout) {
        // Values under 1000 are raised to 1000, so setSockTimeout(500) stores 1000 and
        // setSockTimeout(3000) stores 3000.
        if (socktimeout < 1000) {
            this.socktimeout = 1000;
        } else {
            this.socktimeout = socktimeout;
        }
    }

    public int getSockTimeout() {
        return this.socktimeout;
    }

    public synchronized void setMaxCount(int maxConnection) {
        // Only the ceiling is checked; a value below the current minimum is still accepted.
        if (maxConnection <= VerifyPoolConstant.MAX_CONNECTION_NUM) {
            this.maxConnection = maxConnection;
        }
    }

    public int getMaxCount() {
        return this.maxConnection;
    }

    public synchronized void setMinCount(int minConnection) {
        // The minimum can only rise and never above the current maximum: with min 2 and max 60,
        // setMinCount(1) and setMinCount(61) are ignored, while setMinCount(4) is kept.
        if (minConnection >= this.minConnection && minConnection <= maxConnection) {
            this.minConnection = minConnection;
        }
    }

    public int getMinCount() {
        return this.minConnection;
    }

    public int getConnCount() {
        return this.totalConnection.get();
    }

    public synchronized void setConnectionType(int shortConn) {
        // Any value other than 1 or 2 is ignored and the previous type stays.
        if (shortConn == 1 || shortConn == 2) {
            this.shortConnect = shortConn;
        }
    }

    public int getConnectionType() {
        return this.shortConnect;
    }

    public synchronized void setCheckInterval(int interval) {
        if (interval >= VerifyPoolConstant.MIN_CHECK_INTERVAL) {
            this.checkInterval = interval;
        }
    }

    public int getCheckInterval() {
        return this.checkInterval;
    }

    public synchronized void setmaxLifeCycleTime(int _maxLifeCycleTime) {
        if (_maxLifeCycleTime >= VerifyPoolConstant.MIN_LIFECYCLE_TIME) {
            this.maxLifeCycleTime = _maxLifeCycleTime;
        }
    }

    public int getmaxLifeCycleTime() {
        return this.maxLifeCycleTime;
    }

    public List<VerifyHostInfo> getHostList() {
        return this.hostList;
    }

    public synchronized void setHostList(List<VerifyHostInfo> hostlist) {
        this.hostList = hostlist;
    }

    /**
     * In short mode the daemon is never started, so this stays false and every initPool call runs
     * its setup again.
     */
    public boolean isPoolInit() {
        if (this.enabled && this.checkConnection != null && this.getConnCount() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the previous setting so a caller can restore it afterwards.
     */
    public boolean setFailRetry(boolean b) {
        boolean before = this.failRetry;
        this.failRetry = b;
        return before;
    }

    public void setFailRetryCount(int repeat) {
        if (repeat > 0 && repeat <= 32) {
            this.failRetryCount = repeat;
        }
    }

    public boolean quickInitPool(VerifyHostInfo hip) {
        if (this.isPoolInit()) {
            return true;
        }
        if (hip == null) {
            this.enabled = false;
            logger.error("host info is null, socket pool initilization failed~");
            return false;
        }
        if (this.hostList == null) {
            this.hostList = new ArrayList<VerifyHostInfo>();
        }
        // The host is appended to any list already set, not substituted for it.
        this.hostList.add(hip);
        this.setConnectionType(2);
        this.setCheckInterval(600000);
        // setMinCount runs before setMaxCount, so the minimum of 4 is checked against whatever
        // maximum was in force before this call.
        this.setMinCount(4);
        this.setMaxCount(60);
        this.setmaxLifeCycleTime(900000);
        this.setWaitTimeout(5000);
        this.setSockTimeout(3000);
        boolean initPool = this.initPool();
        return initPool;
    }

    /**
     * Synchronized, so concurrent callers initialise once; the others see isPoolInit true and
     * return early.
     */
    public synchronized boolean initPool() {
        if (this.isPoolInit()) {
            logger.info("socket pool already initiliazed, initilization operation abort");
            return true;
        }
        if (this.hostList == null || this.hostList.size() == 0) {
            this.enabled = false;
            logger.error("host list info is null, socket pool initiliaztion failed! " +
                    "please set HostList first, then initilize socket pool");
            return false;
        }
        initKafka();
        // Pooled mode first fills the pool and then starts the daemon. It fails if not one
        // connection could be added.
        if (this.shortConnect == VerifyPoolConstant.SOCK_CONN_TYPE_NON_SHORT) {
            this.initPoolConn();
            this.initPoolDeamon();
            if (this.getConnCount() == 0) {
                this.enabled = false;
                return false;
            }
        } else {
            logger.info("user select short connection, socket pool will not initilize, deamons will not start");
            // Short mode only probes reachability: one connection is opened and immediately
            // closed, and a failed probe fails init without touching enabled.
            VerifyConnection conn = this.createNew();
            if (conn == null) {
                logger.error("verify host failed!");
                return false;
            } else {
                this.release(conn);
            }
        }

        this.enabled = true;
        // initPoolConn went through destroyPool, which calls StatService.destory, so statistics
        // are set up again here after the pool is ready.
        this.initSS();

        int processInterval = this.getCheckInterval();
        HsmProperties.getInstance().initPropertiesDeamon(processInterval);
        StatService.getInstance().addMessage("INFO", this.getRuntimeInformation());

        return true;
    }

    /**
     * Builds one log line describing the pool. Assumes hostList holds at least one entry, which
     * initPool has checked before calling it.
     */
    public String getRuntimeInformation() {
        StringBuilder sb = new StringBuilder();
        try {
            String path = this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
            // The version is the last path segment of the code source, so a location ending in
            // /lib/sdk-x.jar yields sdk-x.jar; any exception falls back to the fetch-fail text.
            String version = path.substring(path.lastIndexOf("/") + 1);
            sb.append(" hsm sdk version: ").append(version);
        } catch (Exception ex) {
            sb.append(" hsm sdk version: ").append("fetch-fail! ");
        }

        sb.append(Util.getDateTime()).append(" host ").append(HSMConstants.APP_NAME).append("  ");
        sb.append(Util.getIp()).append(" ").append(Util.getMacAddress()).append("  ");
        sb.append("connect request info:  ");

        // Only the first host is reported, by name when one is set, otherwise by IP.
        VerifyHostInfo hip = hostList.get(0);
        if (hip == null) {
            sb.append("null");
        } else {
            String domain = hip.getVerifyHostName() != null ? hip.getVerifyHostName() : hip.getVerifyHostIp();
            sb.append(domain).append("  ");
            sb.append(hip.getVerifyPort());
        }
        sb.append("  ");

        sb.append("min: ").append(minConnection).append("  ");
        sb.append("max: ").append(maxConnection).append("  ");
        sb.append("time out: ").append(socktimeout).append("  ");
        sb.append("wait connect: ").append(waittimeout).append("  ");
        sb.append("deamon thread interval: ").append(checkInterval).append("  ");
        sb.append("monitor config: ");
        String kfkIpPort = KafkaInfo.getkfkIpPort();
        if (kfkIpPort == null) {
            sb.append("null");
        } else {
            sb.append(KafkaInfo.getkfkIpPort());
        }

        return sb.toString();
    }

    /**
     * Clears any previous pool first, then tries three times the minimum so that some failed
     * connects still leave enough to reach it.
     */
    private void initPoolConn() {
        destroyPool();
        // With a minimum of 4 this makes 12 connect attempts; failed attempts are simply left out
        // of the returned list.
        LinkedList<VerifyConnection> connlist = bondleCreate(this.getMinCount() * 3);

        if (connlist.size() < this.getMinCount()) {
            logger.warn("only [{}] connections returned, expecting minum is [{}]. " +
                    "all connections will add to connectionPool ", connlist.size(), this.getMinCount());
        }
        while (connlist.size() > 0) {
            VerifyConnection conn = connlist.pollFirst();
            // Connections are added only while the count is below the minimum; the extras are
            // closed. Because bondleCreate puts new servers first, these spare connections tend to
            // be repeats of servers already covered.
            if (isPoolLack()) {
                try {
                    if (conn != null) {
                        this.addNew(conn);
                    }
                } catch (ConnectionPoolException e) {
                    logger.error("->hsmPool initilize(add connection to pool) failed", e);
                    // addNew refused the connection (pool full or already present), so it is
                    // closed so the socket is not left open.
                    release(conn);
                }
            } else {
                if (conn != null) {
                    release(conn);
                }
            }
        }

        if (this.getConnCount() == 0) {
            logger.error("->HsmPool initilization failed, no connections established," +
                    "please check host IP and port, or DNS");
        }
        else if (this.getConnCount() < this.getMinCount()) {
            logger.warn("->HsmPool initilization complete, connections: [{}] " +
                    "less than expected: [{}] ", this.getConnCount(), this.getMinCount());
        } else {
            logger.info("->HsmPool initilization complete, connections: [{}] ", this.getConnCount());
        }
    }

    /**
     * Interrupts any previous daemon and always replaces it with a new one; the old reference is
     * logged as stopped only if it has already ended.
     */
    private void initPoolDeamon() {
        if (this.checkConnection != null) {
            this.checkConnection.interrupt();
            if (!this.checkConnection.isAlive()) {
                this.checkConnection = null;
                logger.info("->old ConnectionPool deamon stopped!");
            }
        }
        int processInterval = this.getCheckInterval();
        this.checkConnection = new Thread(new CheckConnectionThread(processInterval, this));
        this.checkConnection.setName("VerifyPool Monitor");
        // A daemon thread, so it does not keep the JVM alive on its own.
        this.checkConnection.setDaemon(true);
        this.checkConnection.start();

        logger.info("->HsmPool Monitor started, thread ID: [{}] ",
                this.checkConnection.getId());
    }

    /**
     * Synchronized with the queue moves, so a connection cannot be expired while turnToUsed or
     * turnToFree is moving it.
     */
    public synchronized void checkFreeTime() {
        try {
            logger.info("HsmPool Monitor-> current pool info: freeQueue: [{}] usedQueue: [{}] " +
                            "total: [{}] socket connection max life cycle is: [{}] ",
                    getFreeCount(), getUsedCount(),
                    this.totalConnection, this.maxLifeCycleTime);
            Iterator<VerifyConnection> p = freeQueue.iterator();
            long curtime = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder();
            while (p.hasNext()) {
                VerifyConnection conn = p.next();
                // Age is measured from creation, not last use: with maxLifeCycleTime 900000, a
                // free connection created 16 minutes ago is retired even if it was used a moment
                // ago.
                if ((curtime - conn.getCreateTime() > this.maxLifeCycleTime)) {
                    // The count and connList are touched only when remove succeeds, so each
                    // connection is subtracted at most once.
                    if (this.freeQueue.remove(conn)) {
                        decreaseTotalConnection();

                        this.connList.remove(conn);

                        sb.append("<").append(conn.getKey()).append(">");

                        // Expired connections are only queued here; clearDeleteQueue, run from
                        // checkMinConn, closes them later.
                        this.deleteQueue.add(conn);
                        conn = null;
                    }
                }
            }

            if (sb.length() > 0 && logger.isDebugEnabled()) {
                logger.debug("expired connections has cleared,current connections count: [{}] , " +
                        "destroy info: [{}] ", this.totalConnection, sb.toString());
            }

            Iterator<VerifyConnection> ap = usedQueue.iterator();
            sb = new StringBuilder();
            while (ap.hasNext()) {
                VerifyConnection conn = ap.next();
                // 1000 * 60 * 60 is 3600000 ms, so a connection still checked out after an hour
                // without recorded use is taken from the caller and closed at once.
                if ((curtime - conn.getLastUsedTime() > 1000 * 60 * 60)) {
                    if (this.usedQueue.remove(conn)) {
                        decreaseTotalConnection();

                        this.connList.remove(conn);

                        sb.append("<").append(conn.getKey()).append(">");

                        release(conn);
                        conn = null;
                    }
                }
            }

            if (sb.length() > 0) {
                logger.warn("used queue connections has cleared,because of not used for 3600 seconds, " +
                        "destroy info: [{}] ", sb.toString());
            }
        } catch (Exception ce) {
            String msg = "check minimal connection fail " + ce.toString();
            logger.warn(msg, ce);
        }
    }

    /**
     * Not synchronized as a whole; each addNew takes the pool lock, and isPoolLack is rechecked
     * before every add because other threads may change the count meanwhile.
     */
    public void checkMinConn() {
        int gapCount = this.getMinCount() - this.getConnCount();
        // Already at or above the minimum: only the connections queued by checkFreeTime are
        // closed.
        if (gapCount <= 0) {
            clearDeleteQueue();
            return;
        }

        // With a minimum of 4 and 1 live connection, the gap is 3, so 9 connect attempts are made;
        // up to 3 are added and the rest are closed.
        LinkedList<VerifyConnection> connlist = bondleCreate(gapCount * 3);
        if (connlist.size() < gapCount) {
            logger.warn("only [{}] connections returned, expecting minum is [{}]. all connections will add to connectionPool ",
                    connlist.size(), this.getMinCount());
        }

        StringBuilder sb = new StringBuilder();
        while (connlist.size() > 0) {
            VerifyConnection conn = connlist.pollFirst();
            if (isPoolLack()) {
                try {
                    if (conn != null) {
                        this.addNew(conn);

                        sb.append("<").append(conn.getKey()).append(">");
                    }
                } catch (ConnectionPoolException e) {
                    logger.error("->hsmPool initilize(create connection) failed", e);
                    release(conn);
                }
            } else {
                // Surplus connections are closed directly through close rather than release.
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (IOException e) {
                        logger.error("releasing connection failed", e);
                    }
                }
            }
        }

        // Expired connections are closed after the replacements are added, so the pool is refilled
        // before the old sockets go.
        clearDeleteQueue();
        logger.info("HsmPool Monitor add new connection,current connections count: [{}] , " +
                "new connection is：[{} ]", this.totalConnection, sb.toString());
    }

    /**
     * count is the current total minus the caller's delNum; a positive result is reported to
     * StatService as a change, and zero or less is only logged at debug.
     */
    public void checkConnChange(int delNum) {
        int connCount = this.getConnCount();
        int count = connCount - delNum;
        // An extra warning is posted when the count equals MAX_CONNECTION_NUM exactly; a lower
        // configured maximum never triggers it.
        if (connCount == VerifyPoolConstant.MAX_CONNECTION_NUM) {
            logger.debug("VerifyConnectionPool conn count[{}] had been Max!", connCount);
            StatService.getInstance().addMessage("WARN", "VerifyConnectionPool conn count [" + connCount + "] had been Max!");
        }
        if (count <= 0) {
            logger.debug("VerifyConnectionPool conn count not change!change number: [{}]", count);
        } else {
            logger.debug("VerifyConnectionPool conn count had changed!change number: [{}],total conn count:[{}]", count, connCount);
            StatService.getInstance().addMessage("WARN", "VerifyConnectionPool conn count had changed!change number: [" + count + "],total conn count:[" + connCount + "]");
        }
    }

    /**
     * Reports the first host in the log and to StatService when neither the pool nor a probe
     * connection shows the server reachable.
     */
    public boolean checkServerAvailable() {
        boolean b = isServerAvailable();
        if (!b) {
            VerifyHostInfo hip = hostList.get(0);
            StringBuilder sb = new StringBuilder();
            sb.append("->can't connect to verify Server: [");
            if (hip == null) {
                sb.append("null");
            } else {
                String domain = hip.getVerifyHostName() != null ? hip.getVerifyHostName() : hip.getVerifyHostIp();
                sb.append(domain).append("  ");
                sb.append(hip.getVerifyPort());
            }
            sb.append("]");
            logger.error(sb.toString());
            StatService.getInstance().addMessage("ERROR", sb.toString());
        }
        return b;
    }

    /**
     * Waits first and only then tries to take a connection, repeating until the time budget is
     * spent; a connection that is already free is therefore taken only after a notify or a first
     * timeout.
     */
    private VerifyConnection turnToUsed(int timeout) throws InterruptedException {
        VerifyConnection conn = null;
        long starttime = System.currentTimeMillis();
        int currenttimeout = timeout;
        while (currenttimeout > 0) {
            synchronized (freeQueue) {
                // Holds only the freeQueue monitor, not the pool lock, so turnToFree and addNew
                // can still run and call notifyAll.
                freeQueue.wait(currenttimeout);
            }

            // Remaining time is recomputed from the start: with timeout 5000, a wake-up at 1200 ms
            // that finds nothing free waits again for at most 3800 ms. One last take is tried
            // after the time has run out.
            currenttimeout = timeout - (int) (System.currentTimeMillis() - starttime);

            conn = turnToUsed();
            if (conn != null) {
                break;
            }
        }

        return conn;
    }

    /**
     * Poll and add happen under the pool lock, so a connection is never in neither queue or in
     * both as far as other synchronized methods can see.
     */
    private synchronized VerifyConnection turnToUsed() {
        VerifyConnection conn = null;
        try {
            if (freeQueue.isEmpty()) {
                conn = null;
            } else {
                conn = freeQueue.poll();
                usedQueue.add(conn);
            }
        } catch (Exception ee) {
            logger.error("update connection status failed, can't set inused status from free status", ee);
        }

        return conn;
    }

    /**
     * Also wakes every waiter in turnToUsed(int); each waiter then races for the connection
     * through the synchronized turnToUsed.
     */
    private synchronized void turnToFree(VerifyConnection conn) {
        usedQueue.remove(conn);
        // A connection already in freeQueue is not added twice.
        if (!freeQueue.contains(conn)) {
            freeQueue.add(conn);
        } else {
            logger.error("insert connection to free queue stopped, cause connection already in free quee");
        }

        synchronized (freeQueue) {
            freeQueue.notifyAll();
        }
    }

    /**
     * Order in pooled mode: take a free connection, else reserve a slot and create one, else wait
     * up to waittimeout for a release; it throws ConnectionPoolException when the wait ends
     * empty-handed.
     */
    public VerifyConnection getConnection() throws ConnectionTimeoutException, ConnectionPoolException, InterruptedException {
        VerifyConnection conn = null;
        if (this.shortConnect == VerifyPoolConstant.SOCK_CONN_TYPE_SHORT) {
            // Short mode returns the raw createNew result, which is null when the connect fails.
            conn = createNew();
            return conn;
        }

        conn = turnToUsed();
        if (conn == null) {
            // reserveSlot has already raised the count by one, so concurrent callers cannot
            // overshoot maxConnection while this creation runs.
            if (!reserveSlot()) {
                conn = this.turnToUsed(this.waittimeout);

                if (conn == null) {
                    logger.error("->ConnectionPool exceed max count and no free one,used count " +
                                    "[{}] , free count [{}] , max count [{}] ",
                            this.usedQueue.size(),
                            this.freeQueue.size(),
                            this.getConnCount());
                    throw new ConnectionPoolException("ConnectionPool exceed max count and there is no free connection");
                }
            } else {
                conn = CreateConnectionThread.createConnection(this.waittimeout, this);
                if (logger.isDebugEnabled()) {
                    logger.debug("->ConnectionPool create connection: [{}] ", conn);
                }

                if (conn == null) {
                    // Creation failed, so the reserved slot is given back before throwing.
                    decreaseTotalConnection();
                    throw new ConnectionTimeoutException("create connection fail");
                }

                // The reservation is dropped and addUsed counts the connection for real, both
                // under the pool lock, so the net change is +1 and no synchronized reader sees the
                // slot counted twice.
                synchronized (this) {
                    decreaseTotalConnection();
                    addUsed(conn);
                }
            }
        }

        return conn;
    }

    protected VerifyConnection getDistinctConnection(VerifyConnection old) throws ConnectionTimeoutException,
            ConnectionPoolException, InterruptedException {
        VerifyConnection conn = null;

        conn = getConnection();

        // A null from getConnection leaves the caller with the old connection.
        if (conn == null) {
            return old;
        }

        if (old == null) {
            return conn;
        }

        // In short mode every call opens a new socket, so the old one is closed and the fresh one
        // returned without comparing servers.
        if (this.shortConnect == VerifyPoolConstant.SOCK_CONN_TYPE_SHORT) {
            releaseConnection(old);
            return conn;
        }

        // old stays with the caller, who releases it. A null server info never counts as
        // different. The loop runs at most about getConnCount() + 2 times and then returns the
        // last connection even if it reaches the same server.
        int i = 0;
        boolean find = false;
        String oldinfo = old.getServerInfo();
        // keep fetching until a connection to a different server is found or attempts run out
        do {
            if (conn.getServerInfo() != null && !conn.getServerInfo().equalsIgnoreCase(oldinfo)) {
                find = true;
            } else {
                releaseConnection(conn);
                conn = getConnection();
            }
        } while (!find && i++ <= getConnCount());

        return conn;
    }

    /**
     * Null is ignored. In short mode the socket is just closed; in pooled mode a broken connection
     * leaves the pool and a sound one goes back to freeQueue.
     */
    public void releaseConnection(VerifyConnection conn) {
        if (conn != null) {
            if (this.shortConnect == VerifyPoolConstant.SOCK_CONN_TYPE_SHORT) {
                release(conn);
                return;
            }

            if (!conn.isConnectNormal()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("->ConnectionPool release abnormal connection 上送的是连接的唯一标识 [{}] ",
                            conn.getKey());
                }
                releaseErrorConnection(conn);
            } else {
                turnToFree(conn);
            }
        }
    }

    /**
     * Only a connection still in usedQueue is counted down, removed from connList and closed; the
     * remove result guards against subtracting the same connection twice.
     */
    private synchronized void releaseErrorConnection(VerifyConnection conn) {
        if (usedQueue.contains(conn)) {
            if (usedQueue.remove(conn)) {
                decreaseTotalConnection();

                this.connList.remove(conn);

                release(conn);
            }
        }
    }

    /**
     * Closes the connection and logs any failure with its key; nothing is rethrown.
     */
    private void release(VerifyConnection conn) {
        try {
            conn.close();
        } catch (Exception e) {
            String msg = "releasing connection fail" + conn.getKey();
            logger.error(msg, e);
        }
    }

    private void clearDeleteQueue() {
        while (!deleteQueue.isEmpty()) {
            VerifyConnection vc = deleteQueue.poll();
            if (vc != null) {
                release(vc);
            }
        }
    }

    /**
     * Adds the connection's host to hostList unless an equal entry (by equals) is already listed,
     * so a host the connection reports is kept without duplicates.
     */
    private void addNewHost(VerifyHostInfo vHost) {
        int connin = hostList.size();
        for (int i = 0; i < connin; i++) {
            VerifyHostInfo verifyHostInfo = hostList.get(i);
            if (verifyHostInfo.equals(vHost)) {
                return;
            }
        }
        hostList.add(vHost);
    }

    /**
     * Throws when the pool is at the maximum or the connection is already free; otherwise the
     * connection is queued, counted, mirrored in connList, its waiters woken and its host
     * registered.
     */
    private synchronized void addNew(VerifyConnection conn) throws ConnectionPoolException {
        if (this.isPoolFull()) {
            throw new ConnectionPoolException("连接池已满,新连接无法加入连接池:" + conn.getverifyHostIp());
        }
        if (!freeQueue.contains(conn)) {
            freeQueue.add(conn);
            increaseTotalConnection();

            this.connList.add(conn);

            synchronized (freeQueue) {
                freeQueue.notifyAll();
            }
            addNewHost(conn.getVerifyHostInfo());
        } else {
            throw new ConnectionPoolException("连接池中已经存在相同连接:" + conn.getCreateTime());
        }
    }

    /**
     * Picks a uniformly random host; Random.nextInt throws IllegalArgumentException when the list
     * is empty.
     */
    private VerifyHostInfo getRandHost() {
        int si = hostList.size();
        Random rand = new Random();
        int ran = rand.nextInt(si);

        return hostList.get(ran);
    }

    /**
     * Returns a connected socket or null, and never adds it to the queues or counters; the caller
     * owns it.
     */
    public VerifyConnection createNew() {
        VerifyConnection conn = null;

        // Called outside the try, so an empty host list's exception reaches the caller instead of
        // becoming null.
        VerifyHostInfo vhi = getRandHost();
        try {
            if (connectionClass != null) {
                conn = (VerifyConnection) connectionClass.newInstance();
            } else {
                conn = new VerifyConnection();
            }

            String ip = vhi.getVerifyHostIp();
            // A host without a resolved IP yields null without trying to connect.
            if (ip == null) {
                logger.error("getHostIP failed, please check host IP or DNS config");
                conn = null;
                return conn;
            }

            if (shortConnect == VerifyPoolConstant.SOCK_CONN_TYPE_NON_SHORT) {
                if (vhi.getVerifyHostName() != null) {
                    logger.info("get host IP: [{}] by hostName:[{}] ", ip, vhi.getVerifyHostName());
                }
            }

            conn.setverifyHostIp(ip);
            conn.setverifyPort(vhi.getVerifyPort());
            conn.setTimeout(this.getSockTimeout());
            // Short mode uses connectOnly, pooled mode connect.
            if (this.shortConnect == VerifyPoolConstant.SOCK_CONN_TYPE_SHORT) {
                conn.connectOnly();
            } else {
                conn.connect();
            }
        } catch (Exception e) {
            String msg = "can't connect to host " + conn.getverifyHostIp() + " port " + conn.getverifyPort()
                    + " , please check network or IP/DNS config";
            logger.error(msg);
            if (logger.isDebugEnabled()) {
                logger.debug("", e);
            }
            conn = null;
        }

        return conn;
    }

    // connections to servers not yet present in the pool are placed at the front
    private LinkedList<VerifyConnection> bondleCreate(int count) {
        // Example: with the pool already on server A, new connections to A, B, A, C come back as
        // C, B, A, A. A null server info also gets its own single entry in the map.
        HashMap<String, Integer> serInfoMap = new HashMap<String, Integer>();
        synchronized (this) {
            for (VerifyConnection ver : connList) {
                String serverInfo = ver.getServerInfo();
                if (serInfoMap.get(serverInfo) == null) {
                    serInfoMap.put(serverInfo, 1);
                }
            }
        }
        LinkedList<VerifyConnection> tempList = new LinkedList<VerifyConnection>();
        // Connections are created one at a time on the calling thread, outside the pool lock, so a
        // slow host delays only this caller.
        for (int i = 0; i < count; i++) {
            VerifyConnection ver = createNew();
            if (ver != null) {
                String serverInfo = ver.getServerInfo();
                if (serInfoMap.get(serverInfo) == null) {
                    tempList.addFirst(ver);
                    serInfoMap.put(serverInfo, 1);
                } else {
                    tempList.addLast(ver);
                }
            }
        }
        return tempList;
    }

    /**
     * True while the count is below the minimum; it decides whether freshly created connections
     * are kept.
     */
    private boolean isPoolLack() {
        return this.totalConnection.get() < this.minConnection;
    }

    /**
     * Counts reserved slots too, so a creation in progress already takes up room.
     */
    public boolean isPoolFull() {
        return this.totalConnection.get() >= this.maxConnection;
    }

    /**
     * Check and increment share one lock, so two callers at max - 1 cannot both pass.
     */
    private synchronized boolean reserveSlot() {
        if (isPoolFull()) {
            return false;
        }
        increaseTotalConnection();
        return true;
    }

    /**
     * Used only for a newly created connection that goes straight to a caller, never through
     * freeQueue.
     */
    private synchronized void addUsed(VerifyConnection conn) {
        this.usedQueue.add(conn);
        increaseTotalConnection();

        this.connList.add(conn);
    }

    private void increaseTotalConnection() {
        this.totalConnection.incrementAndGet();
    }

    private void decreaseTotalConnection() {
        this.totalConnection.decrementAndGet();
    }

    public int getFreeCount() {
        return this.freeQueue.size();
    }

    public int getUsedCount() {
        return this.usedQueue.size();
    }

    /**
     * A close that throws is logged and the remaining connections are still closed; the counter
     * check below reports any count left.
     */
    private synchronized void releaseAll() {
        // The count is lowered for every polled connection whatever the close outcome, so after a
        // clean run it should read zero.
        try {
            while (!freeQueue.isEmpty()) {
                VerifyConnection vc = freeQueue.poll();
                decreaseTotalConnection();
                release(vc);
                vc = null;
            }

            while (!usedQueue.isEmpty()) {
                VerifyConnection vc = usedQueue.poll();
                decreaseTotalConnection();
                release(vc);
                vc = null;
            }


            this.connList.clear();
        } catch (Exception e) {
            logger.error("releasing connection failed", e);
        }

        // A nonzero count left here means something was counted that was in neither queue, for
        // example a slot reserved in getConnection.
        if (totalConnection.get() != 0) {
            logger.info("not all connections release sueccessfully! 上送的是连接池中连接总数totalConnection [{}] ", totalConnection);
        }
    }

    /**
     * Not synchronized itself; the queue clearing in releaseAll runs under the pool lock, but the
     * daemon and flag updates do not.
     */
    public void destroyPool() {
        releaseAll();

        if (this.checkConnection != null) {
            this.checkConnection.interrupt();
            // interrupt does not wait, so a daemon still running keeps its reference and
            // initPoolDeamon interrupts it again later.
            if (!this.checkConnection.isAlive()) {
                this.checkConnection = null;
                logger.info("->ConnectionPool destroyed!");
            }
        }

        this.enabled = false;
        // Also stops StatService, which only initPool brings back through initSS.
        StatService.getInstance().destory();
    }

    /**
     * Returns null in short mode, otherwise a snapshot of the non-null keys taken under the pool
     * lock; later pool changes do not alter the returned list.
     */
    public ArrayList<String> getCurrentConnectionKeys() {
        if (this.shortConnect == VerifyPoolConstant.SOCK_CONN_TYPE_SHORT) {
            return null;
        }

        ArrayList<String> keys = new ArrayList<String>();
        synchronized (this) {
            for (VerifyConnection ver : connList) {
                String key = ver.getKey();
                if (key != null) {
                    keys.add(key);
                }
            }
        }

        return keys;
    }

    /**
     * Opens a connection outside the pool's bookkeeping; it is not queued or counted.
     */
    protected VerifyConnection fetchConnection() {
        VerifyConnection conn = null;

        conn = createNew();

        if (logger.isDebugEnabled()) {
            logger.debug("->ConnectionPool 创建新的加密连接: [{}] ", conn);
        }
        return conn;
    }

    private void initSS() {
        StatService ss = StatService.getInstance();
        // StatService's interval is fixed here at 900000, whatever the pool's check interval is.
        ss.setStatInterval(900000);
        ss.init();
    }

    /**
     * The Kafka producer starts only when the runtime reports Kafka available and an address is
     * configured; otherwise only a log line is written.
     */
    private void initKafka() {
        boolean kfkAvai = kafkaRuntime.isKafkaAvailable();
        String kfkIpPort = KafkaInfo.getkfkIpPort();
        if (kfkAvai && kfkIpPort != null) {
            kafkaProducer.getInstance().setKfkIpPort(KafkaInfo.getkfkIpPort());
            kafkaProducer.getInstance().init();
        } else {
            logger.info("do not init KafkaThread,because kafkaip is null [{}] or Jdk is 1.6 or lower", KafkaInfo.getkfkIpPort());
        }
    }

    public void setRetryCnt(int retryCnt) {
        if (this.shortConnect == VerifyPoolConstant.SOCK_CONN_TYPE_SHORT) {
            // In short mode the requested value is replaced by 3.
            retryCnt = 3;
        }

        this.failRetryCount = retryCnt;
    }

    /**
     * Any counted connection is taken as proof; only an empty pool triggers a probe connection,
     * which is closed at once, with exceptions from createNew and close ignored.
     */
    public boolean isServerAvailable() {
        if (this.totalConnection.get() > 0) {
            return true;
        }
        boolean status = false;
        VerifyConnection vc = null;
        try {
            vc = createNew();
        } catch (Exception ce) {
        }
        if (vc != null) {
            status = true;
            try {
                vc.close();
            } catch (Exception e) {
            }
            vc = null;
        }
        return status;
    }
}
