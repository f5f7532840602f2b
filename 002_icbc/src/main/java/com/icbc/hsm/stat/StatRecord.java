/*
 * Holds one key's statistics for one minute in 60 slots indexed by a caller-supplied second. Each
 * slot counts all, passed and failed calls and keeps maximum, minimum and total response time and
 * total data size. insert updates a slot, reset zeroes everything for reuse, and setTimeStamp
 * labels the record to the minute.
 */
package com.icbc.hsm.stat;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class StatRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private long              timeStamp        = 0l;
    private String            timeString       = null;

    private String            key              = null; // 1.datasource name 2.app name

    /**
     * An instance field, fixed at 60 by its initializer before the constructor sizes the seven
     * arrays with it.
     */
    private int              listSize          = 60;
    private short[]           tpsList          = null;
    private short[]           passedTpsList    = null;
    private short[]           failedTpsList    = null;
    private long[]            maxResponseList  = null;
    private long[]            minResponseList  = null;
    private long[]            totalResponseList= null;
    private long[]            totalDataSizeList = null;

    public StatRecord(String key) {
        super();
        this.key = key;

        tpsList = new short[listSize];
        passedTpsList = new short[listSize];
        failedTpsList = new short[listSize];
        maxResponseList = new long[listSize];     
        minResponseList = new long[listSize];
        totalResponseList = new long[listSize];
        totalDataSizeList = new long[listSize];

    }

    /**
     * Caches a yyyyMMddHHmm string in the default time zone, so two stamps within the same minute
     * give the same text.
     */
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
        Date date = new Date();
        date.setTime(timeStamp);
        timeString = formatter.format(date);
    }

    /**
     * Zeroes all arrays and timeStamp but leaves timeString as it was, so getTimeString() still
     * shows the old minute until setTimeStamp is called again.
     */
    public synchronized void reset() {
        Arrays.fill(tpsList, (short)0);
        Arrays.fill(passedTpsList, (short)0);
        Arrays.fill(failedTpsList, (short)0);
        Arrays.fill(maxResponseList, 0l);
        Arrays.fill(minResponseList, 0l);
        Arrays.fill(totalResponseList, 0l);
        Arrays.fill(totalDataSizeList, 0l);
        this.timeStamp = 0l;
    }

    /**
     * Zero deltas and indexes outside 0-59 are dropped with no effect. Like reset, it locks the
     * record, so concurrent inserts into one slot do not lose counts.
     */
    public synchronized void insert(long delta, long sendLength, boolean result, int index) {

        if (delta == 0)
            return;

        if (index < 0 || index >= listSize)
            return;

        // add the tps
        tpsList[index]++;
        // add the success or failed
        if (result) {
            passedTpsList[index]++;
        } else {
            failedTpsList[index]++;
        }

        // all response time
        totalResponseList[index] += delta;
        totalDataSizeList[index] += sendLength;

        if (delta > maxResponseList[index]) { // max response
            maxResponseList[index] = delta;
        }
        // A min of 0 marks an unused slot, so the first delta stored always becomes its minimum.
        if (minResponseList[index] == 0 || delta < minResponseList[index]) { // min response
            minResponseList[index] = delta;
        }
    }

    /**
     * Total calls over the minute: sums all 60 tps slots into a long.
     */
    public long getAllTpsTest() {
        long sum=0l;
        for (short x : tpsList) {
            sum += x;
        }
        return sum;
    }

    public String getTimeString() {
        return timeString;
    }

    /**
     * Formats timeStamp afresh with the given pattern; after reset that is epoch 0.
     */
    public String getTimeString(String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        Date date = new Date();
        date.setTime(timeStamp);
        return formatter.format(date);
    }
    
    /**
     * Getters return the internal arrays, which later inserts and resets change in place.
     */
    public short[] getTpsList() {
        return tpsList;
    }

    public short[] getPassedTpsList() {
        return passedTpsList;
    }

    public short[] getFailedTpsList() {
        return failedTpsList;
    }

    public long[] getMaxResponseList() {
        return maxResponseList;
    }

    public long[] getMinResponseList() {
        return minResponseList;
    }

    public long[] getTotalResponseList() {
        return totalResponseList;
    }

    public long[] getTotalDataSizeList() {
        return totalDataSizeList;
    }

}
