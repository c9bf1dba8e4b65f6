package com.veldevel.ocp.alarm.core.notification;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationEntity;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * The retry and timeout rules of one notification's send: retries per round and in total, and
 * the once, max and total timeouts of a try that does not finish.
 */
class OcpAlarmSendStatusTest {

    @Test
    void retriesAreBoundedPerRoundAndInTotal() {
        OcpAlarmSendStatus fresh = status(0, 60_000, CompletableFuture.completedFuture(null));
        assertTrue(fresh.isNeedToRetry());
        fresh.setRetryTimes(1);
        assertFalse(fresh.isNeedToRetry());
        // Two retries stored by earlier rounds leave one of the three in total.
        assertTrue(status(2, 60_000, CompletableFuture.completedFuture(null)).isNeedToRetry());
        assertFalse(status(3, 60_000, CompletableFuture.completedFuture(null)).isNeedToRetry());
    }

    @Test
    void unfinishedTryTimesOutOnceThenMaxThenTotal() throws InterruptedException {
        OcpAlarmSendStatus running = status(1, 10, new CompletableFuture<>());
        Thread.sleep(30);
        assertTrue(running.isOnceTimeout());
        assertFalse(running.isMaxTimeout());
        running.setRetryTimes(1);
        assertTrue(running.isMaxTimeout());
        assertFalse(running.isTotalTimeout());
        running.setRetryTimes(2);
        assertTrue(running.isTotalTimeout());
        // A cancelled try is neither done nor timed out.
        assertTrue(running.cancel(true));
        assertTrue(running.isCancelled());
        assertFalse(running.isDone());
        assertFalse(running.isTimeout());
        // A finished try never times out.
        assertFalse(status(0, 0, CompletableFuture.completedFuture(null)).isTimeout());
    }

    private static OcpAlarmSendStatus status(int storedRetries, int onceTimeoutMs,
            CompletableFuture<OcpAlarmSendResponse> future) {
        OcpAlarmNotificationEntity notification = OcpAlarmNotificationEntity.builder().id(1L)
                .retryTimes(storedRetries).build();
        return new OcpAlarmSendStatus(notification, onceTimeoutMs, future, 1, 3);
    }
}
