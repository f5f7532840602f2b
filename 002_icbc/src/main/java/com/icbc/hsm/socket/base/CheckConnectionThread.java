/*
 * Loops until interrupted: it sleeps timeInterval milliseconds, then runs the pool checks in a
 * fixed order, ending with a comparison of the connection count against the count saved after the
 * previous round.
 */
package com.icbc.hsm.socket.base;

import com.icbc.hsm.socket.pool.HsmConnectionPool;

/**
 * 检查指定socket连接池
 */
public class CheckConnectionThread implements Runnable{
	
	private int timeInterval;
	
	private HsmConnectionPool hostConnectionPool;
	/**
	 * Seeded from the pool at construction, so the first round compares against the starting
	 * count.
	 */
	private int oldConnCount;
	
	public CheckConnectionThread (int timeInterval, HsmConnectionPool hostConnectionPool) {
		this.timeInterval = timeInterval;
		this.hostConnectionPool = hostConnectionPool;
		this.oldConnCount = hostConnectionPool.getConnCount();
	}
	
	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(timeInterval);
			} catch (InterruptedException e) {
				break;
			}
			
			hostConnectionPool.checkFreeTime();
			hostConnectionPool.checkMinConn();
			hostConnectionPool.checkHostAvailable();
			hostConnectionPool.checkConnChange(this.oldConnCount);
			this.oldConnCount = hostConnectionPool.getConnCount();
		}
	}

}
