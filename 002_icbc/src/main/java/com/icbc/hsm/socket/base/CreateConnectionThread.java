/*
 * Gets a pool connection under a time limit. A worker thread keeps calling pool.createNew,
 * sleeping one second after each null, until it gets a connection or is interrupted. The caller
 * waits up to timeout milliseconds, interrupts the worker and returns whatever it holds, which is
 * null if none arrived.
 */
package com.icbc.hsm.socket.base;

import com.icbc.hsm.socket.pool.HsmConnection;
import com.icbc.hsm.socket.pool.HsmConnectionPool;

public class CreateConnectionThread extends Thread {
	private HsmConnection conn;
	private HsmConnectionPool pool;
	
	public CreateConnectionThread (HsmConnectionPool pool) {
		conn = null;
		this.pool = pool;
	}
	
	public static HsmConnection createConnection (int timeout, HsmConnectionPool pool) {
		CreateConnectionThread thread = new CreateConnectionThread(pool);
		thread.start();
		try {
			// Per Thread.join, a timeout of 0 waits until the worker finishes.
			thread.join(timeout);
			thread.interrupt();
		} catch (InterruptedException e) {
			// If the caller is interrupted, the worker is stopped and the caller's interrupt flag
			// is restored.
			thread.interrupt();
			Thread.currentThread().interrupt();
		}
		return thread.getConnection();
	}
	
	public HsmConnection getConnection() {
		return conn;
	}
	
	@Override
	public void run() {
		try {
			while (!isInterrupted() && this.conn == null) {
				this.conn = pool.createNew();
				if (conn != null) {
					this.conn.setTimeout(pool.getSockTimeout());
				} else {
					sleep(1000);
				}
			}
		} catch (InterruptedException e) {
			// 超时后被中断，直接结束
		}
	}
	
}
