package com.altero.pugpig.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock with one condition (NSCondition-like). await() must be called while holding the lock.
 */
public class ConditionLock {

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    /**
     * Waits for a signal. An interrupt ends the wait early and keeps the thread's interrupt flag.
     */
    public void await() {
        try {
            // The lock is released while waiting and held again on return. Wakeups can be
            // spurious, so callers should recheck their condition in a loop.
            condition.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void signal() {
        // Like signalAll, this must be called while holding the lock, or
        // IllegalMonitorStateException is thrown.
        condition.signal();
    }

    public void signalAll() {
        condition.signalAll();
    }
}
