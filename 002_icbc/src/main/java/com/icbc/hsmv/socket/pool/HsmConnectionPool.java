/*
 * Lazily created singleton facade that forwards each call to VerifyConnectionPool.getInstance()
 * and holds no state of its own. Only three methods add logic: setSockTimeout raises values below
 * 1000 to 1000, setMaxCount ignores values above VerifyPoolConstant.MAX_CONNECTION_NUM, and
 * setHostList converts HostInfo entries into VerifyHostInfo. Most setters, setHostList, initPool
 * and checkFreeTime are synchronized on this facade. The getters, the retry setters and the other
 * operations are not, so this lock orders only calls made through the synchronized methods.
 */
package com.icbc.hsmv.socket.pool;

import com.icbc.hsmv.socket.base.HostInfo;
import com.icbc.hsmv.socket.base.VerifyHostInfo;

import java.util.ArrayList;
import java.util.List;

public class HsmConnectionPool {

    private HsmConnectionPool() {
    }

    /**
     * Holder idiom: INSTANCE is built when InstanceHolder is first loaded, on the first
     * getInstance call, and class initialization makes every caller get the same object.
     */
    public static final HsmConnectionPool getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public synchronized void setWaitTimeout(int waitTimeout) {
        VerifyConnectionPool.getInstance().setWaitTimeout(waitTimeout);
    }

    public int getWaitTimeout() {
        return VerifyConnectionPool.getInstance().getWaitTimeout();
    }

    public synchronized void setSockTimeout(int sockTimeout) {
        // Clamps to a floor of 1000 ms, e.g. 500 becomes 1000 while 2500 passes through unchanged.
        if (sockTimeout < 1000) {
            VerifyConnectionPool.getInstance().setSockTimeout(1000);
        } else {
            VerifyConnectionPool.getInstance().setSockTimeout(sockTimeout);
        }

    }

    public int getSockTimeout() {
        return VerifyConnectionPool.getInstance().getSockTimeout();
    }

    public synchronized void setMaxCount(int maxCount) {
        // A value above the limit is dropped without notice and the old maximum stays; there is no
        // lower-bound check here.
        if (maxCount <= VerifyPoolConstant.MAX_CONNECTION_NUM.intValue()) {
            VerifyConnectionPool.getInstance().setMaxCount(maxCount);
        }
    }

    public int getMaxCount() {
        return VerifyConnectionPool.getInstance().getMaxCount();
    }

    public synchronized void setMinCount(int minCount) {
        VerifyConnectionPool.getInstance().setMinCount(minCount);
    }

    public int getMinCount() {
        return VerifyConnectionPool.getInstance().getMinCount();
    }

    public int getConnCount() {
        return VerifyConnectionPool.getInstance().getConnCount();
    }

    public synchronized void setConnectionType(int connectionType) {
        VerifyConnectionPool.getInstance().setConnectionType(connectionType);
    }

    public int getConnectionType() {
        return VerifyConnectionPool.getInstance().getConnectionType();
    }

    public synchronized void setCheckInterval(int checkInterval) {
        VerifyConnectionPool.getInstance().setCheckInterval(checkInterval);
    }

    public int getCheckInterval() {
        return VerifyConnectionPool.getInstance().getCheckInterval();
    }

    public synchronized void setmaxLifeCycleTime(int millis) {
        VerifyConnectionPool.getInstance().setmaxLifeCycleTime(millis);
    }

    public int getmaxLifeCycleTime() {
        return VerifyConnectionPool.getInstance().getmaxLifeCycleTime();
    }

    public List<VerifyHostInfo> getHostList() {
        return VerifyConnectionPool.getInstance().getHostList();
    }

    /**
     * Builds a new list rather than mutating the pool's list. setVerifyHostIp and
     * setVerifyHostName each clear the other form, and the name is set last. So a host with a name
     * ends up name-only, and an IP-only host keeps its IP. Priority is not copied, so each entry
     * gets the default 1.
     */
    public synchronized void setHostList(List<HostInfo> hosts) {
        List<VerifyHostInfo> ret = new ArrayList<VerifyHostInfo>();

        for (int index = 0; index < hosts.size(); index++) {
            HostInfo host = (HostInfo) hosts.get(index);
            VerifyHostInfo VerifyHost = new VerifyHostInfo();
            VerifyHost.setVerifyHostIp(host.getHostIp());
            VerifyHost.setVerifyPort(host.getPort());
            VerifyHost.setVerifyHostName(host.getHostName());
            ret.add(VerifyHost);
        }

        VerifyConnectionPool.getInstance().setHostList(ret);
    }


    public boolean isPoolInit() {
        return VerifyConnectionPool.getInstance().isPoolInit();
    }

    public boolean setFailRetry(boolean isStart) {
        return VerifyConnectionPool.getInstance().setFailRetry(isStart);
    }

    public void setFailRetryCount(int failRetryCount) {
        VerifyConnectionPool.getInstance().setFailRetryCount(failRetryCount);
    }

    public boolean quickInitPool(VerifyHostInfo currentHost) {
        return VerifyConnectionPool.getInstance().quickInitPool(currentHost);
    }

    //根据设置的连接数，初始化连接池
    public synchronized boolean initPool() {
        return VerifyConnectionPool.getInstance().initPool();
    }

    //释放空闲时间过长的连接
    public synchronized void checkFreeTime() {
        VerifyConnectionPool.getInstance().checkFreeTime();
    }

    //补充因为异常而断开或超时而断开的连接。
    public void checkMinConn() {
        VerifyConnectionPool.getInstance().checkMinConn();

    }

    public VerifyConnection createNew() {
        return VerifyConnectionPool.getInstance().createNew();
    }

    public boolean isPoolFull() {
        return VerifyConnectionPool.getInstance().isPoolFull();
    }

    public int getFreeCount() {
        //用来判断有多少可用连接
        return VerifyConnectionPool.getInstance().getFreeCount();
    }

    public int getUsedCount() {
        //用来判断有多少已被使用的连接
        return VerifyConnectionPool.getInstance().getUsedCount();
    }


    public void destroyPool() {

        VerifyConnectionPool.getInstance().destroyPool();
    }

    public ArrayList<String> getCurrentConnectionKeys() {
        //得到当期连接池里所有连接的id
        return VerifyConnectionPool.getInstance().getCurrentConnectionKeys();
    }

    /**
     * Protected, so only this package or subclasses can take connections through the facade.
     */
    protected VerifyConnection fetchConnection() {
        return VerifyConnectionPool.getInstance().fetchConnection();

    }

    public void setRetryCnt(int retryCnt) {
        VerifyConnectionPool.getInstance().setRetryCnt(retryCnt);
    }

    private static class InstanceHolder {
        private static final HsmConnectionPool INSTANCE = new HsmConnectionPool();
    }
}
