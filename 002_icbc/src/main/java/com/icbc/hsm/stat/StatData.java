/*
 * Collects response-time and send-size statistics for one source at two levels. The two-argument
 * writePerformanceData feeds running totals and a ring of the last 100 response times. The
 * four-argument overload also files each transaction into per-second buckets held in two
 * alternating 60-slot groups: one is active and the other keeps the previous minute. The protected
 * getters join the two groups into 120-slot arrays with the older group first, and reset wipes
 * everything under both locks. Writers take topXLock and groupLock one after the other and never
 * nested, while reset nests groupLock inside topXLock.
 */
package com.icbc.hsm.stat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class StatData implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Set true by the constructor and at the end of reset, and false during reset and after
     * disabled; only isEnable reads it here.
     */
    private boolean           available        = false;
    /**
     * Wall-clock millis of construction; reset leaves it alone and moves only begin_time.
     */
    private Long              create_time      = new Long(0);                                      // 创建时间
    private Long              begin_time       = new Long(0);                                      // 开始采集时间
    private AtomicLong        transactionCount = new AtomicLong(0);                                // 交易计数器，累计
    private AtomicLong        totoalTransactionTime = new AtomicLong(0);                           // 交易响应时间，累计
    private AtomicLong        totoalSendByte    = new AtomicLong(0);
    /**
     * maxTransactionTime and maxSendLength are plain Longs changed only inside topXLock, where the
     * compare and the store happen together.
     */
    private Long              maxTransactionTime = new Long(0);
    private Long              maxSendLength   = new Long(0);
    /**
     * Long instance used only as the monitor for the bucket groups and groupFlag.
     */
    private Object            groupLock        = new Long(0);
    private boolean           groupFlag        = false;                                            // true 使用第二组，false使用第一组
    private static final int  listSize         = 60;                                               // TPS数组容量
    // tps长度为60的数组，0号存的是1分钟内对应下标的tps
    // 转化为相对时间(nanoTime转相对时间，避免系统时间校正时的干扰)
    private long              tpsGroup1TimeStamp  = 0L;                                            // 当前生效的时间戳， 与TPS组1对应
    /**
     * Nano start of group 1, the origin its bucket index is measured from; it is set to 0 when the
     * group goes inactive. Group 2's pair below works the same way.
     */
    private long              tpsGroup1NanoTime   = 0L;
    private long              tpsGroup2TimeStamp  = 0L;                                            // 当前生效的时间戳， 与TPS组2对应
    private long              tpsGroup2NanoTime   = 0L;
    /**
     * Each group owns seven parallel arrays indexed by seconds since that group's start: counts,
     * max, min, total response, successes, failures and send length.
     */
    private short[]           tpsGroup1           = new short[listSize];                           // tps数组组1
    private short[]           tpsGroup2           = new short[listSize];
    private long[]            maxGroup1           = new long[listSize];
    private long[]            maxGroup2           = new long[listSize];
    private long[]            minGroup1           = new long[listSize];
    private long[]            minGroup2           = new long[listSize];
    private long[]            allGroup1           = new long[listSize];
    private long[]            allGroup2           = new long[listSize];
    private short[]           successTimesGroup1  = new short[listSize];
    private short[]           successTimesGroup2  = new short[listSize];
    private short[]           failTimesGroup1     = new short[listSize];
    private short[]           failTimesGroup2     = new short[listSize];
    private long[]            allSendLengthGroup1 = new long[listSize];
    private long[]            allSendLengthGroup2 = new long[listSize];
    // 最近的100 笔交易
    private Object            topXLock         = new Long(0);
    private static final int  size             = 100;
    /**
     * Next slot to write in fifoTopX; it wraps after 100 writes, so once the ring is full the slot
     * it points at holds the oldest entry.
     */
    private int               counter         = 0;                                                // FIFO写入位置
    private long[]            fifoTopX        = new long[size];                                   // 存放最近的100笔交易

    /**
     * Both groups start at the same instant with group 1 active, so the first minute of
     * transactions fills group 1.
     */
    public StatData() {
        create_time = System.currentTimeMillis();
        begin_time = create_time;
        available = true;
        groupFlag = false;
        tpsGroup1NanoTime = System.nanoTime();
        tpsGroup1TimeStamp = System.currentTimeMillis();
        tpsGroup2NanoTime = tpsGroup1NanoTime;
        tpsGroup2TimeStamp = tpsGroup1TimeStamp;
    }

    /**
     * Holds this object's monitor, then topXLock, then groupLock, so no writer can be mid-update
     * while the arrays are swapped for fresh zeroed ones. counter is not rewound, and
     * getRespTimeList skips zero slots, so the new empty ring still reads back as empty.
     * create_time is kept while begin_time moves to now.
     */
    protected synchronized void reset() {
        synchronized (topXLock) {
        synchronized (groupLock) {
        available = false;
        begin_time = System.currentTimeMillis();
        transactionCount.set(0);
        totoalTransactionTime.set(0);
        maxTransactionTime = 0l;
        totoalSendByte.set(0);
        maxSendLength = 0l;
        fifoTopX = new long[size];
        available = true;
        groupFlag = false;
        tpsGroup1NanoTime = System.nanoTime();
        tpsGroup1TimeStamp = System.currentTimeMillis();
        tpsGroup2NanoTime = tpsGroup1NanoTime;
        tpsGroup2TimeStamp = tpsGroup1TimeStamp;
        tpsGroup1 = new short[listSize];
        tpsGroup2 = new short[listSize];
        maxGroup1 = new long[listSize];
        maxGroup2 = new long[listSize];
        minGroup1 = new long[listSize];
        minGroup2 = new long[listSize];
        allGroup1 = new long[listSize];
        allGroup2 = new long[listSize];
        allSendLengthGroup1 = new long[listSize];
        allSendLengthGroup2 = new long[listSize];
        successTimesGroup1 = new short[listSize];
        successTimesGroup2 = new short[listSize];
        failTimesGroup1 = new short[listSize];
        failTimesGroup2 = new short[listSize];
        }
        }
    }

    /**
     * Updates the cumulative atomics without a lock, then the ring and both maxima under topXLock.
     * A zero delta is ignored entirely; the ring also uses 0 to mark an empty slot.
     */
    public void writePerformanceData(long delta, long sendLength) {
        if (delta == 0) {
            return;
        }
        transactionCount.getAndIncrement();
        totoalTransactionTime.getAndAdd(delta);
        totoalSendByte.getAndAdd(sendLength);
        synchronized (topXLock) {
            // The wrap check runs before the write, so counter can rest at 100 between calls;
            // getRespTimeList reads that the same as 0.
            if (counter == size) {
                counter = 0; // 队列索引回绕
            }
            fifoTopX[counter++] = delta;
            if (sendLength > maxSendLength) {
                maxSendLength = sendLength;
            }
            if (delta > maxTransactionTime) {
                maxTransactionTime = delta;
            }
        }
    }

    /**
     * Calls the two-argument form first, which returns early on a zero delta, but this method
     * still files that zero into the buckets. result counts as success only when it equals "1"
     * ignoring case, and it must not be null because equalsIgnoreCase is called on it. nanoTime
     * must share System.nanoTime's origin, since it is compared with the group starts.
     */
    public void writePerformanceData(long delta, long sendLength, String result, long nanoTime) {
        writePerformanceData(delta, sendLength);

        synchronized (groupLock) {
            if (!groupFlag) { // 使用第一组
                // Whole seconds since group 1 started: with start N, nanoTime N+2.5e9 gives index
                // 2, and N+61e9 gives 61, which triggers the switch below. Division truncates
                // toward zero, so only a nanoTime a full second or more before N gives a negative
                // index; that transaction is left out of the buckets although it is already in the
                // totals.
                int index = (int) ((nanoTime - tpsGroup1NanoTime) / 1000000000L); // 相对时间，秒
                if (index < listSize && index >= 0) {
                    tpsGroup1[index]++;
                    // 成功失败计数
                    if (result.equalsIgnoreCase("1")) {
                        successTimesGroup1[index]++;
                    } else {
                        failTimesGroup1[index]++;
                    }
                    allSendLengthGroup1[index] += sendLength;
                    if (maxGroup1[index] < delta) {
                        maxGroup1[index] = delta;
                    }
                    // A min of 0 means the bucket is still empty, so the first delta always sets
                    // it.
                    if (minGroup1[index] == 0 || minGroup1[index] > delta) {
                        minGroup1[index] = delta;
                    }
                    allGroup1[index] += delta;
                }
                // Switch: group 2 is cleared and restarted at the current System.nanoTime, not at
                // the passed nanoTime, and this transaction becomes its bucket 0. Group 1 keeps
                // its 60 seconds as the previous minute, but its start is zeroed. After an idle
                // gap longer than a minute the switch waits for the next call, so the kept minute
                // may not be adjacent to the new one.
                if (index >= listSize) { // 需要切换组
                    tpsGroup1NanoTime = 0L;
                    tpsGroup1TimeStamp = 0L;
                    tpsGroup2NanoTime = System.nanoTime();
                    tpsGroup2TimeStamp = System.currentTimeMillis();
                    for (int i = 0; i < listSize; i++) {
                        tpsGroup2[i] = 0; // 重置
                        maxGroup2[i] = 0;
                        minGroup2[i] = 0;
                        allGroup2[i] = 0;
                        successTimesGroup2[i] = 0;
                        failTimesGroup2[i] = 0;
                        allSendLengthGroup2[i] = 0;
                    }
                    groupFlag = true; // 切换
                    tpsGroup2[0]++;
                    maxGroup2[0] = delta;
                    minGroup2[0] = delta;
                    allGroup2[0] = delta;
                    if (result.equalsIgnoreCase("1")) {
                        successTimesGroup2[0]++;
                    } else {
                        failTimesGroup2[0]++;
                    }

                    allSendLengthGroup2[0] = sendLength;
                }
            } else { // 使用第二组
                // Mirror of the group-1 branch with the roles swapped: index counts seconds from
                // group 2's start, and a value of 60 or more makes group 1 active again.
                int index = (int) ((nanoTime - tpsGroup2NanoTime) / 1000000000L); // 相对时间，秒
                if (index < listSize && index >= 0) {
                    tpsGroup2[index]++;
                    
                    if (result.equalsIgnoreCase("1")) {
                        successTimesGroup2[index]++;
                    } else {
                        failTimesGroup2[index]++;
                    }
                    allSendLengthGroup2[index] += sendLength;
                    if (maxGroup2[index] < delta) {
                        maxGroup2[index] = delta;
                    }
                    if (minGroup2[index] == 0 || minGroup2[index] > delta) {
                        minGroup2[index] = delta;
                    }
                    allGroup2[index] += delta;
                }
                if (index >= listSize) { // 需要切换组
                    tpsGroup2NanoTime = 0L;
                    tpsGroup2TimeStamp = 0L;
                    tpsGroup1NanoTime = System.nanoTime();
                    tpsGroup1TimeStamp = System.currentTimeMillis();
                    for (int i = 0; i < listSize; i++) {
                        tpsGroup1[i] = 0;// 重置
                        maxGroup1[i] = 0;
                        minGroup1[i] = 0;
                        allGroup1[i] = 0;
                        successTimesGroup1[i] = 0;
                        failTimesGroup1[i] = 0;
                        allSendLengthGroup1[i] = 0;
                    }
                    groupFlag = false; // 切换
                    tpsGroup1[0]++;
                    maxGroup1[0] = delta;
                    minGroup1[0] = delta;
                    allGroup1[0] = delta;
                    if (result.equalsIgnoreCase("1")) {
                        successTimesGroup1[0]++;
                    } else {
                        failTimesGroup1[0]++;
                    }
                    allSendLengthGroup1[0] = sendLength;
                }
            }
        }
    }

    /**
     * Returns a fresh 120-slot array: slots 0-59 come from the inactive, older group and slots
     * 60-119 from the active one, each in whole seconds from that group's start. getMax, getAll,
     * getMin, getAllSendLength, getSuccessTimes and getFailTimes build their arrays the same way.
     */
    protected short[] getTPS() {
        short[] tps = new short[listSize * 2];
        if (!groupFlag) { // 第二组在前
            System.arraycopy(tpsGroup2, 0, tps, 0, listSize);
            System.arraycopy(tpsGroup1, 0, tps, listSize, listSize);
        } else { // 第一组在前
            System.arraycopy(tpsGroup1, 0, tps, 0, listSize);
            System.arraycopy(tpsGroup2, 0, tps, listSize, listSize);
        }
        return tps;
    }

    protected long[] getMax() {
        long[] value = new long[listSize * 2];
        if (!groupFlag) { // 第二组在前
            System.arraycopy(maxGroup2, 0, value, 0, listSize);
            System.arraycopy(maxGroup1, 0, value, listSize, listSize);
        } else { // 第一组在前
            System.arraycopy(maxGroup1, 0, value, 0, listSize);
            System.arraycopy(maxGroup2, 0, value, listSize, listSize);
        }
        return value;
    }

    protected long[] getAll() {
        long[] value = new long[listSize * 2];
        if (!groupFlag) { // 第二组在前
            System.arraycopy(allGroup2, 0, value, 0, listSize);
            System.arraycopy(allGroup1, 0, value, listSize, listSize);
        } else { // 第一组在前
            System.arraycopy(allGroup1, 0, value, 0, listSize);
            System.arraycopy(allGroup2, 0, value, listSize, listSize);
        }
        return value;
    }

    protected long[] getMin() {
        long[] value = new long[listSize * 2];
        if (!groupFlag) { // 第二组在前
            System.arraycopy(minGroup2, 0, value, 0, listSize);
            System.arraycopy(minGroup1, 0, value, listSize, listSize);
        } else { // 第一组在前
            System.arraycopy(minGroup1, 0, value, 0, listSize);
            System.arraycopy(minGroup2, 0, value, listSize, listSize);
        }
        return value;
    }

    protected long[] getAllSendLength() {
        long[] value = new long[listSize * 2];
        if (!groupFlag) { // 第二组在前
            System.arraycopy(allSendLengthGroup2, 0, value, 0, listSize);
            System.arraycopy(allSendLengthGroup1, 0, value, listSize, listSize);
        } else { // 第一组在前
            System.arraycopy(allSendLengthGroup1, 0, value, 0, listSize);
            System.arraycopy(allSendLengthGroup2, 0, value, listSize, listSize);
        }
        return value;
    }

    protected short[] getSuccessTimes() {
        short[] tps = new short[listSize * 2];
        if (!groupFlag) { // 第二组在前
            System.arraycopy(successTimesGroup2, 0, tps, 0, listSize);
            System.arraycopy(successTimesGroup1, 0, tps, listSize, listSize);
        } else { // 第一组在前
            System.arraycopy(successTimesGroup1, 0, tps, 0, listSize);
            System.arraycopy(successTimesGroup2, 0, tps, listSize, listSize);
        }
        return tps;
    }

    protected short[] getFailTimes() {
        short[] tps = new short[listSize * 2];
        if (!groupFlag) { // 第二组在前
            System.arraycopy(failTimesGroup2, 0, tps, 0, listSize);
            System.arraycopy(failTimesGroup1, 0, tps, listSize, listSize);
        } else { // 第一组在前
            System.arraycopy(failTimesGroup1, 0, tps, 0, listSize);
            System.arraycopy(failTimesGroup2, 0, tps, listSize, listSize);
        }
        return tps;
    }

    /**
     * Wall-clock millis at which the active group began, which is the time of slot 60 in the
     * joined arrays.
     */
    protected long getActiveTpsTimeStamp() {
        return groupFlag ? tpsGroup2TimeStamp : tpsGroup1TimeStamp;
    }

    protected long getBeginTime() {
        return begin_time;
    }

    /**
     * Copies the ring from counter to the end and then from 0 up to counter, which gives
     * oldest-to-newest order, and drops zero slots. After 103 writes counter is 3, slots 3-99 hold
     * writes 4-100 and slots 0-2 hold writes 101-103.
     */
    protected long[] getRespTimeList() {
        ArrayList<Long> list = new ArrayList<Long>();
        synchronized (topXLock) {
        for (int i = counter; i < size; i++) {
            if (fifoTopX[i] != 0) {
                list.add(Long.valueOf(fifoTopX[i]));
            }
        }
        for (int i = 0; i < counter; i++) {
            if (fifoTopX[i] != 0) {
                list.add(Long.valueOf(fifoTopX[i]));
            }
        }
        }
        long[] ls = new long[list.size()];
        for (int i = 0; i < ls.length; i++) {
            ls[i] = list.get(i).longValue();
        }
        return ls;
    }

    /**
     * Integer mean of the recent response times, truncated: 10, 20 and 25 give 55/3 = 18. Returns
     * 0 when there are no entries.
     */
    protected long getRecentRespData() {
        long[] ls = getRespTimeList();
        if (ls.length == 0) {
            return 0;
        }
        long total = 0;
        for (int i = 0; i < ls.length; i++) {
            total += ls[i];
        }
        return total / ls.length;
    }

    /**
     * Only clears the flag; the recording methods do not check it and keep collecting.
     */
    protected void disabled() {
        available = false;
    }

    public boolean isEnable() {
        return available;
    }
}
