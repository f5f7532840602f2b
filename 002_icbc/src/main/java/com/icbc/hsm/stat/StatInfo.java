/*
 * Serializable snapshot of statistics for one host, labelled with an optional application name, IP
 * and MAC, and a log time kept both as epoch millis and as a formatted string. The figures sit in
 * three families of string-keyed maps, prefixed api_hsm, api_app and conn. Each family carries the
 * same seven metrics: per-slot counts, maximum, minimum and total response, successes, failures
 * and send length. Values are short[] for counts and long[] for times and sizes, the same shapes
 * StatData's protected getters return. The maps are protected, so classes in this package fill
 * them directly, and the public getters hand out the maps themselves.
 */
package com.icbc.hsm.stat;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class StatInfo implements Serializable {
    private static final long                serialVersionUID = 1L;

    /**
     * Text fields start as empty strings rather than null, so a snapshot made with the no-argument
     * constructor still returns non-null labels.
     */
    private String                           appName          = "";
    private String                           hostIP           = "";
    private String                           hostMac          = "";
    private long                             logTimeStamp     = 0l;
    /**
     * Derived once from logTimeStamp in the constructors and never updated afterwards; there is no
     * setter.
     */
    private String                           timeStamp        = "";

    /**
     * Keyed by a name chosen by whoever fills the map. Each key holds one array, so putting the
     * same key twice replaces the earlier array.
     */
    protected HashMap<String, short[]>       api_hsm_TpsInfo  = new HashMap<String, short[]>();

    protected HashMap<String, long[]>        api_hsm_MaxInfo  = new HashMap<String, long[]>();

    protected HashMap<String, long[]>        api_hsm_MinInfo  = new HashMap<String, long[]>();

    protected HashMap<String, long[]>        api_hsm_AllInfo  = new HashMap<String, long[]>();

    // 成功笔数
    protected HashMap<String, short[]>       api_hsm_SuccessTimesInfo = new HashMap<String, short[]>();

    // 失败笔数
    protected HashMap<String, short[]>       api_hsm_FailTimesInfo = new HashMap<String, short[]>();

    // 发送数据长度累计
    protected HashMap<String, long[]>        api_hsm_AllSendLengthInfo = new HashMap<String, long[]>();

    protected HashMap<String, short[]>       api_app_TpsInfo  = new HashMap<String, short[]>();

    protected HashMap<String, long[]>        api_app_MaxInfo  = new HashMap<String, long[]>();

    protected HashMap<String, long[]>        api_app_MinInfo  = new HashMap<String, long[]>();

    protected HashMap<String, long[]>        api_app_AllInfo  = new HashMap<String, long[]>();

    // 成功笔数
    protected HashMap<String, short[]>       api_app_SuccessTimesInfo = new HashMap<String, short[]>();

    // 失败笔数
    protected HashMap<String, short[]>       api_app_FailTimesInfo = new HashMap<String, short[]>();

    // 发送数据长度累计
    protected HashMap<String, long[]>        api_app_AllSendLengthInfo = new HashMap<String, long[]>();

    protected HashMap<String, short[]>       connTpsInfo      = new HashMap<String, short[]>();

    protected HashMap<String, long[]>        connMaxInfo      = new HashMap<String, long[]>();

    protected HashMap<String, long[]>        connMinInfo      = new HashMap<String, long[]>();

    protected HashMap<String, long[]>        connAllInfo      = new HashMap<String, long[]>();

    // 成功笔数
    protected HashMap<String, short[]>       connSuccessTimesInfo = new HashMap<String, short[]>();

    // 失败笔数
    protected HashMap<String, short[]>       connFailTimesInfo = new HashMap<String, short[]>();

    // 发送数据长度累计
    protected HashMap<String, long[]>        connAllSendLengthInfo = new HashMap<String, long[]>();

    /**
     * Leaves every label empty and logTimeStamp at 0; only same-package code or subclasses can
     * call the constructors.
     */
    protected StatInfo() {
    }

    /**
     * Formats in the default time zone at second resolution, e.g. epoch 0 in a UTC zone gives
     * 1970-01-01 00:00:00; appName stays empty here.
     */
    protected StatInfo(String ip, String mac, long ltstamp) {
        hostIP = ip;
        hostMac = mac;
        logTimeStamp = ltstamp;
        timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(logTimeStamp));
    }

    /**
     * Same as the three-argument constructor, but also records the application name.
     */
    protected StatInfo(String app, String ip, String mac, long ltstamp) {
        appName = app;
        hostIP = ip;
        hostMac = mac;
        logTimeStamp = ltstamp;
        timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(logTimeStamp));
    }

    public String getAppName() {
        return appName;
    }

    public String getIP() {
        return hostIP;
    }

    public String getMac() {
        return hostMac;
    }

    public long getLogtime() {
        return logTimeStamp;
    }

    public String getLogtimeStr() {
        return timeStamp;
    }

    /**
     * The map getters return the live maps, not copies, so changes made by a caller show up in
     * this snapshot and in anything serialized from it.
     */
    public HashMap<String, short[]> getApi_hsm_TpsInfo() {
        return api_hsm_TpsInfo;
    }

    public HashMap<String, short[]> getApi_app_TpsInfo() {
        return api_app_TpsInfo;
    }

    public HashMap<String, short[]> getConnTpsInfo() {
        return connTpsInfo;
    }

    public HashMap<String, long[]> getApi_hsm_MaxInfo() {
        return api_hsm_MaxInfo;
    }

    public HashMap<String, long[]> getApi_app_MaxInfo() {
        return api_app_MaxInfo;
    }

    public HashMap<String, long[]> getConnMaxInfo() {
        return connMaxInfo;
    }

    public HashMap<String, long[]> getApi_hsm_MinInfo() {
        return api_hsm_MinInfo;
    }

    public HashMap<String, long[]> getApi_app_MinInfo() {
        return api_app_MinInfo;
    }

    public HashMap<String, long[]> getConnMinInfo() {
        return connMinInfo;
    }

    public HashMap<String, long[]> getApi_hsm_AllInfo() {
        return api_hsm_AllInfo;
    }

    public HashMap<String, long[]> getApi_app_AllInfo() {
        return api_app_AllInfo;
    }

    public HashMap<String, long[]> getConnAllInfo() {
        return connAllInfo;
    }

    public HashMap<String, long[]> getApi_hsm_AllSendLengthInfo() {
        return api_hsm_AllSendLengthInfo;
    }

    public HashMap<String, long[]> getApi_app_AllSendLengthInfo() {
        return api_app_AllSendLengthInfo;
    }

    public HashMap<String, long[]> getConnAllSendLengthInfo() {
        return connAllSendLengthInfo;
    }

    public HashMap<String, short[]> getApi_hsm_SuccessTimesInfo() {
        return api_hsm_SuccessTimesInfo;
    }

    public HashMap<String, short[]> getApi_app_SuccessTimesInfo() {
        return api_app_SuccessTimesInfo;
    }

    public HashMap<String, short[]> getConnSuccessTimesInfo() {
        return connSuccessTimesInfo;
    }

    public HashMap<String, short[]> getApi_hsm_FailTimesInfo() {
        return api_hsm_FailTimesInfo;
    }

    public HashMap<String, short[]> getApi_app_FailTimesInfo() {
        return api_app_FailTimesInfo;
    }

    public HashMap<String, short[]> getConnFailTimesInfo() {
        return connFailTimesInfo;
    }

    /**
     * Empty entry point; running the class does nothing.
     */
    public static void main(String[] args) {
    }

}
