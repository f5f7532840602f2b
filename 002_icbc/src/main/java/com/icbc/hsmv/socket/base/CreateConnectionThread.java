/*
 * Gets a new pooled connection under a deadline. createConnection starts a worker that calls
 * pool.createNew and retries once a second until it gets a connection. The caller waits up to
 * timeout ms, interrupts the worker, and returns whatever it holds, possibly null.
 */
package com.icbc.hsmv.socket.base;

import com.icbc.hsmv.socket.pool.VerifyConnection;
import com.icbc.hsmv.socket.pool.VerifyConnectionPool;

public class CreateConnectionThread extends Thread {

    private VerifyConnection conn = null;
    private VerifyConnectionPool pool = null;

    public CreateConnectionThread(VerifyConnectionPool pool) {
        this.pool = pool;
    }

    public static VerifyConnection createConnection(int timeout, VerifyConnectionPool pool) {
        CreateConnectionThread cct = new CreateConnectionThread(pool);
        cct.start();
        try {
            cct.join(timeout); //等待这么长时间以取得连接
            // Interrupting after join stops a worker that is still retrying at its next sleep or
            // loop check; a connection already created is still returned.
            cct.interrupt();   //将线程回收
        } catch (InterruptedException e) {
            cct.interrupt();
            // Stops the worker, then restores the caller's interrupt flag.
            Thread.currentThread().interrupt();
        }
        return cct.getConnection();
    }

    public VerifyConnection getConnection() {
        return this.conn;
    }

    public void run() {
        try {
            while (!isInterrupted() && conn == null) {
                conn = pool.createNew();
                if (conn != null) {
                    // Stores the pool's socket timeout on each new connection.
                    conn.setTimeout(pool.getSockTimeout());
                }
                if (conn == null) { sleep(1000); }
            }
        } catch (InterruptedException e) { //如果超时了会调用线程对象的interrupt方法，在这里捕获异常。
        }
    }
}
