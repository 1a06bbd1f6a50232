package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

/**
 * A latch a session waits on while another holds what it needs (HSQLDB's CountUpDownLatch): await
 * blocks while the count is above zero, and signal sets the count, waking the waiters at zero.
 */
public class WaitSignal {

    private int count;

    public synchronized void signal(int count) {
        this.count = count;
        if (count <= 0) {
            notifyAll();
        }
    }

    public synchronized void await() throws InterruptedException {
        while (count > 0) {
            wait();
        }
    }
}
