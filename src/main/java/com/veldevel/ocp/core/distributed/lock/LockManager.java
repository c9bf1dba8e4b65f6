package com.veldevel.ocp.core.distributed.lock;

import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

/**
 * Named locks shared by all servers on one metadb. A lock is a lease held by one thread of one
 * server; it ends on unlock or by itself when it expires.
 */
public interface LockManager {

    /**
     * The lock of the key, whose lease lasts {@code expireSeconds} from each acquisition.
     * {@code tryLock()} does not wait; the same thread may take the lock again to renew it.
     */
    Lock obtain(String key, int expireSeconds);

    /**
     * Runs the body while holding the lock of the key, waiting a bounded time for it; exceptions
     * of the body reach the caller unchanged.
     *
     * @throws IllegalStateException when the lock cannot be had within the wait time
     */
    <T> T executeWhileLocked(String key, Supplier<T> body);
}
