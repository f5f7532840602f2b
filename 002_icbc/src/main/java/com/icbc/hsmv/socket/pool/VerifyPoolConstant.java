/*
 * Holds fixed settings for the verify connection pool: connection-count bounds, check and
 * lifecycle intervals in milliseconds, timeouts, connection-type codes and a pool retry count.
 */
package com.icbc.hsmv.socket.pool;

/**
 * Time values multiply minutes by 60000, so 15 * 60000 is 900000 ms; the connection-type codes are
 * 1 for short and 2 for the default long connection.
 */
public final class VerifyPoolConstant {
	/**
	 * 最大连接数
	 */
	public static final Integer MAX_CONNECTION_NUM = 64;

	/**
	 * 最小连接数
	 */
	public static final Integer MIN_CONNECTION_NUM = 2;

	/**
	 * 默认空闲连接检测间隔时间 1分钟
	 */
	public static final Integer DEFAULT_CHECK_INTERVAL = 1 * 60000;

	/**
	 * 最小空闲连接检测间隔时间 1分钟
	 */
	public static final Integer MIN_CHECK_INTERVAL = 1 * 60000;

	/**
	 * 默认连接最大创建时间,默认15分钟
	 */
	public static final Integer DEFAULT_MAX_LIFECYCLE_TIME = 15 * 60000;

	/**
	 * 最小连接最大创建时间,最小10秒
	 */
	public static final Integer MIN_LIFECYCLE_TIME = 10000;

	/**
	 * 获取连接等待时间
	 */
	public static final Integer DEFAULT_TIME_OUT = 5000;

	/**
	 * 默认操作超时时间
	 */
	public static final Integer DEFAULT_SOCK_TIME_OUT = 2000;

	/**
	 * 短连接
	 */
	public static final Integer SOCK_CONN_TYPE_SHORT = 1;

	/**
	 * 非短连接，长连接-默认
	 */
	public static final Integer SOCK_CONN_TYPE_NON_SHORT = 2;

	/**
	 * 连接池错误重试次数
	 */
	public static final Integer CONN_POOL_RETRY_COUNT = 0;

}
