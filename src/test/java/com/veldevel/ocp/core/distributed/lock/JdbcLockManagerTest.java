/*
 * Checks the lease lock of the jdbcLockManager bean by taking it from the test thread and from a
 * second single-thread executor, since locks are held per thread. A lock is obtained for a key
 * with a lease in seconds. The tests check that tryLock refuses at once and renews for its holder,
 * that unlock and expiry free the lease, and that executeWhileLocked gives up after WAIT_MILLIS.
 * They also check that inside a transaction the lock outlives the body until the transaction ends.
 * Every test uses a random key, so the leases of different tests never meet.
 */
package com.veldevel.ocp.core.distributed.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The lease lock of the jdbcLockManager bean against the metadb: exclusion between holders, renewal,
 * release, expiry by itself, and the bounded wait of executeWhileLocked.
 */
@SpringBootTest
@ActiveProfiles("test")
class JdbcLockManagerTest {

    @Autowired
    private LockManager jdbcLockManager;

    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Another holder: locks are held per thread.
     */
    private final ExecutorService other = Executors.newSingleThreadExecutor();

    @AfterEach
    void stopOther() {
        // Each test instance has its own executor, stopped after the test so that no thread is
        // left waiting.
        other.shutdownNow();
    }

    private boolean otherTakes(Lock lock) throws Exception {
        // The answer must come within 10 s, or get throws TimeoutException and the test fails.
        return other.submit(() -> lock.tryLock()).get(10, TimeUnit.SECONDS);
    }

    private static String uniqueKey() {
        return "t-lock-" + UUID.randomUUID();
    }

    @Test
    void leaseExcludesOthersUntilReleasedOrExpired() throws Exception {
        // A 1 s lease, short enough for the expiry check below to finish quickly.
        Lock lock = jdbcLockManager.obtain(uniqueKey(), 1);
        assertTrue(lock.tryLock());
        assertTrue(lock.tryLock(), "the holder renews its own lease");
        long start = System.nanoTime();
        assertFalse(otherTakes(lock), "another thread is refused");
        // Measured around the other thread's call: the refusal must come in under a second.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(1), "tryLock does not wait");

        lock.unlock();
        assertTrue(otherTakes(lock), "free after unlock");
        // The test thread no longer holds the lease, so this unlock has no effect, as the next
        // refusal shows.
        lock.unlock();
        assertFalse(lock.tryLock(), "unlock by a thread that does not hold the lease does nothing");

        // The other thread never unlocks: its 1 s lease ends by itself.
        assertTrue(lock.tryLock(5, TimeUnit.SECONDS));
        // Released so that the key is not left leased.
        lock.unlock();
    }

    @Test
    void executeWhileLockedReleasesAfterTheBodyAndGivesUpWhenBusy() throws Exception {
        String key = uniqueKey();
        // The body's value is returned.
        assertEquals("done", jdbcLockManager.executeWhileLocked(key, () -> "done"));
        // The body's exception comes out unchanged.
        assertThrows(UnsupportedOperationException.class, () -> jdbcLockManager.executeWhileLocked(key, () -> {
            throw new UnsupportedOperationException("body fails");
        }));
        // A 30 s lease keeps the other thread as holder through the whole wait below.
        Lock lock = jdbcLockManager.obtain(key, 30);
        assertTrue(otherTakes(lock), "released after the body, also when it failed");

        long start = System.nanoTime();
        assertThrows(IllegalStateException.class, () -> jdbcLockManager.executeWhileLocked(key, () -> "never"));
        long waited = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        // The wait must last at least WAIT_MILLIS and end within 5 s more.
        assertTrue(waited >= JdbcLockManager.WAIT_MILLIS && waited < JdbcLockManager.WAIT_MILLIS + 5_000, "waited " + waited);
        // Unlocked on the holder thread, since an unlock from any other thread does nothing.
        other.submit(lock::unlock).get(10, TimeUnit.SECONDS);
    }

    @Test
    void insideTransactionTheLockIsHeldUntilCompletion() throws Exception {
        String key = uniqueKey();
        Lock lock = jdbcLockManager.obtain(key, 30);
        // execute returns the callback's value, here whether the other thread got the lock while
        // the transaction was still open.
        Boolean takenBeforeCommit = new TransactionTemplate(transactionManager).execute(status -> {
            jdbcLockManager.executeWhileLocked(key, () -> null);
            try {
                // otherTakes throws checked exceptions, which the callback cannot pass on, so they
                // are wrapped.
                return otherTakes(lock);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // executeWhileLocked had already returned, yet the lock was still held, because the
        // transaction was still open.
        assertFalse(takenBeforeCommit);
        assertTrue(otherTakes(lock), "released once the transaction ended");
        // Released on the holder thread, since an unlock from any other thread does nothing.
        other.submit(lock::unlock).get(10, TimeUnit.SECONDS);
    }
}
