/*
 * Runs a maintenance loop for a VerifyConnectionPool. Every timeInterval milliseconds it asks the
 * pool to drop idle connections, top up to the minimum, check server availability, and compare the
 * connection count with the previous round's count.
 */
package com.icbc.hsmv.socket.base;

import com.icbc.hsmv.socket.pool.VerifyConnectionPool;

public class CheckConnectionThread implements Runnable {
    private VerifyConnectionPool pool;
    private int oldConnCount;
    private int timeInterval;

    public CheckConnectionThread(int timeInterval, VerifyConnectionPool pool) {
        this.timeInterval = timeInterval;
        this.pool = pool;
        oldConnCount = pool.getConnCount();
    }

    public void run() {

        while (true) {
            try {
                Thread.sleep(timeInterval);
            } catch (InterruptedException e) {
                // Interrupting the thread is the only way the loop ends.
                return;
            }
            this.pool.checkFreeTime();
            this.pool.checkMinConn();
            this.pool.checkServerAvailable();
            this.pool.checkConnChange(oldConnCount);
            // Recorded after the checks, so the next round compares against this round's count.
            oldConnCount = pool.getConnCount();
        }
    }
}
