package com.icbc.hsm.socket.pool;

/**
 * 连接池 常量设置
 * <p>
 *
 * <b>功能：</b>socket 连接池常量数据
 *
 */
public final class HsmPoolConstant {

    /** 连接池中最大允许的连接数 */
    public static final Integer MAX_CONNECTION_NUM = 64;

    /** 连接池中保持的连接的最小的数量 */
    public static final Integer MIN_CONNECTION_NUM = 4;

    /** idle check的间隔，单位是ms */
    public static final Integer DEFAULT_CHECK_INTERVAL = 60 * 1000;

    /** 最小idle check的间隔，单位是ms */
    public static final Integer MIN_CHECK_INTERVAL = 60 * 1000;

    /** 连接最大存活时间，单位是ms */
    public static final Integer DEFAULT_MAX_LIFECYCLE_TIME = 15 * 60 * 1000;

    /** 连接最小存活时间，单位是ms */
    public static final Integer MIN_LIFECYCLE_TIME = 10 * 1000;

    /** 每次获取连接的等待时间 单位是ms */
    public static final Integer DEFAULT_TIME_OUT = 5000;

    /** socket最小等待业务返回超时时间，单位是ms */
    public static final Integer DEFAULT_SOCK_TIME_OUT = 2000;

    /** socket 长连接 or 短连接，2表示长连接，1表示短连接 */
    public static final Integer SOCK_CONN_TYPE_SHORT = 1;

    /**
     * Long-connection mode. It is the policy default, and in it the retry budget follows the
     * pool's connection count.
     */
    public static final Integer SOCK_CONN_TYPE_NON_SHORT = 2;

}
