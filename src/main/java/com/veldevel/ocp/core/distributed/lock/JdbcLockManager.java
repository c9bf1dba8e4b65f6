package com.veldevel.ocp.core.distributed.lock;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * {@link LockManager} over the metadb table {@code ocp_distributed_lock}: one row per key with the
 * holder and the time its lease ends. Taking a lock is one atomic upsert that succeeds when the row
 * is absent, expired or already held by the same holder; times are the database's UTC clock, so
 * servers need not agree on theirs. The holder is a thread of this server. Lease rows are written
 * on a connection of their own in auto-commit mode, so they are seen by other servers at once even
 * when the caller is inside a transaction.
 */
@Slf4j
@Component("jdbcLockManager")
public class JdbcLockManager implements LockManager {

    /**
     * How long {@link #executeWhileLocked} waits for the lock.
     */
    static final long WAIT_MILLIS = 5_000L;

    /**
     * The lease of {@link #executeWhileLocked}, which ends earlier on unlock.
     */
    static final int EXECUTE_LEASE_SECONDS = 30;

    private static final long RETRY_INTERVAL_MILLIS = 100L;

    private static final String ACQUIRE_SQL = "INSERT INTO ocp_distributed_lock (lock_key, owner, expire_at) "
            + "VALUES (?, ?, UTC_TIMESTAMP(3) + INTERVAL ? SECOND) ON DUPLICATE KEY UPDATE "
            + "owner = IF(owner = VALUES(owner) OR expire_at <= UTC_TIMESTAMP(3), VALUES(owner), owner), "
            + "expire_at = IF(owner = VALUES(owner) OR expire_at <= UTC_TIMESTAMP(3), VALUES(expire_at), expire_at)";

    private static final String OWNER_SQL = "SELECT owner FROM ocp_distributed_lock WHERE lock_key = ?";

    private static final String RELEASE_SQL = "DELETE FROM ocp_distributed_lock WHERE lock_key = ? AND owner = ?";

    /**
     * Tells this server's holders from those of other servers (and of an earlier run of this one).
     */
    private final String serverId = UUID.randomUUID().toString();

    @Autowired
    private DataSource dataSource;

    @Override
    public Lock obtain(String key, int expireSeconds) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("lock key must not be empty");
        }
        if (expireSeconds <= 0) {
            throw new IllegalArgumentException("lock expireSeconds must be positive: " + expireSeconds);
        }
        return new LeaseLock(key, expireSeconds);
    }

    @Override
    public <T> T executeWhileLocked(String key, Supplier<T> body) {
        Lock lock = obtain(key, EXECUTE_LEASE_SECONDS);
        boolean locked;
        try {
            locked = lock.tryLock(WAIT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for lock " + key, e);
        }
        if (!locked) {
            throw new IllegalStateException("Lock " + key + " is busy, waited " + WAIT_MILLIS + " ms");
        }
        boolean releaseAfterTransaction = TransactionSynchronizationManager.isSynchronizationActive();
        try {
            return body.get();
        } finally {
            if (releaseAfterTransaction) {
                // The body's changes become visible to others only at commit, so keep the lock
                // until the caller's transaction ends.
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                    @Override
                    public void afterCompletion(int status) {
                        lock.unlock();
                    }
                });
            } else {
                lock.unlock();
            }
        }
    }

    private String currentOwner() {
        return serverId + ":" + Thread.currentThread().getId();
    }

    private <T> T withOwnConnection(Function<JdbcTemplate, T> action) {
        try (Connection connection = dataSource.getConnection()) {
            if (!connection.getAutoCommit()) {
                connection.setAutoCommit(true);
            }
            return action.apply(new JdbcTemplate(new SingleConnectionDataSource(connection, true)));
        } catch (SQLException e) {
            throw new DataAccessResourceFailureException("Failed to get a connection for the lock table", e);
        }
    }

    /**
     * The lease of one key, taken by the calling thread.
     */
    private class LeaseLock implements Lock {

        private final String key;

        private final int expireSeconds;

        LeaseLock(String key, int expireSeconds) {
            this.key = key;
            this.expireSeconds = expireSeconds;
        }

        @Override
        public boolean tryLock() {
            String owner = currentOwner();
            return withOwnConnection(jdbc -> {
                jdbc.update(ACQUIRE_SQL, key, owner, expireSeconds);
                List<String> owners = jdbc.queryForList(OWNER_SQL, String.class, key);
                return !owners.isEmpty() && owner.equals(owners.get(0));
            });
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            long deadline = System.nanoTime() + unit.toNanos(time);
            while (!tryLock()) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    return false;
                }
                TimeUnit.NANOSECONDS.sleep(Math.min(left, TimeUnit.MILLISECONDS.toNanos(RETRY_INTERVAL_MILLIS)));
            }
            return true;
        }

        @Override
        public void lock() {
            boolean interrupted = false;
            while (!tryLock()) {
                try {
                    Thread.sleep(RETRY_INTERVAL_MILLIS);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void lockInterruptibly() throws InterruptedException {
            while (!tryLock()) {
                Thread.sleep(RETRY_INTERVAL_MILLIS);
            }
        }

        /**
         * Ends the lease if the calling thread holds it; otherwise does nothing.
         */
        @Override
        public void unlock() {
            String owner = currentOwner();
            try {
                withOwnConnection(jdbc -> jdbc.update(RELEASE_SQL, key, owner));
            } catch (RuntimeException e) {
                // The lease still ends by itself when it expires.
                log.warn("Failed to release lock {}, it expires in at most {} s: {}", key, expireSeconds,
                        e.getMessage());
            }
        }

        @Override
        public Condition newCondition() {
            throw new UnsupportedOperationException("conditions are not supported by lease locks");
        }
    }
}
