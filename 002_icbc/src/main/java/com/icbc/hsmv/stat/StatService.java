/*
 * Singleton facade whose init, destory, setStatInterval and isStatDeamonActive forward to the
 * com.icbc.hsm.stat.StatService singleton, while setCheckInterval does nothing.
 */
package com.icbc.hsmv.stat;

import java.io.Serializable;

/**
 * 状态信息管理类
 */
public class StatService implements Serializable {

	/**
	 * The instance is built when InstanceHolder is first loaded, on the first call here, and class
	 * initialization guarantees a single instance.
	 */
	public static final StatService getInstance() {
		return InstanceHolder.instance;

	}

	private StatService() {
	}

	public void setCheckInterval(int checkInterval) {
	}

	public void setStatInterval(int statInterval) {
		com.icbc.hsm.stat.StatService.getInstance().setStatInterval(statInterval);
	}

	public void init() {
		com.icbc.hsm.stat.StatService.getInstance().init();
	}

	public void destory() {
		com.icbc.hsm.stat.StatService.getInstance().destory();
	}


	public boolean isStatDeamonActive() {
		return com.icbc.hsm.stat.StatService.getInstance().isStatDeamonActive();
	}

	/**
	 * 获取单态模式
	 */
	private static class InstanceHolder {

		private final static StatService instance = new StatService();
	}

}
