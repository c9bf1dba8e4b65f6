package com.veldevel.ocp.alarm.core.notification;

import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationEntity;

import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Tracks the send of one notification: the future of the current try, when the try started and
 * how many retries were made in this round. A try times out after onceTimeoutMs; a round makes at
 * most onceRetryTimes retries, and all rounds of a notification together at most totalRetryTimes.
 */
public class OcpAlarmSendStatus {

    private final OcpAlarmNotificationEntity notificationDo;
    private final int onceTimeoutMs;
    private final int maxRetryTimes;
    private final int totalRetryTimes;

    private volatile Future<OcpAlarmSendResponse> future;
    private volatile Date startTime;
    private volatile int retryTimes;

    public OcpAlarmSendStatus(OcpAlarmNotificationEntity notification, int onceTimeoutMs,
            Future<OcpAlarmSendResponse> future, int onceRetryTimes, int totalRetryTimes) {
        this.notificationDo = notification;
        this.onceTimeoutMs = onceTimeoutMs;
        this.future = future;
        this.maxRetryTimes = onceRetryTimes;
        this.totalRetryTimes = totalRetryTimes;
        this.startTime = new Date();
        this.retryTimes = 0;
    }

    public Long getNotificationId() {
        return notificationDo.getId();
    }

    public OcpAlarmNotificationEntity getNotificationDo() {
        return notificationDo;
    }

    /**
     * The current try ended by itself (a cancelled try counts as cancelled, not done).
     */
    public boolean isDone() {
        return future.isDone() && !future.isCancelled();
    }

    public boolean isCancelled() {
        return future.isCancelled();
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    /**
     * The response of the current try; throws if the try failed or was cancelled.
     */
    public OcpAlarmSendResponse getSendResponse() throws InterruptedException, ExecutionException {
        return future.get();
    }

    public long getCostMs() {
        return System.currentTimeMillis() - startTime.getTime();
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public int getMaxRetryTimes() {
        return maxRetryTimes;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setFuture(Future<OcpAlarmSendResponse> future) {
        this.future = future;
    }

    /**
     * Another try is allowed in this round and within the notification's total retries.
     */
    public boolean isNeedToRetry() {
        return retryTimes < maxRetryTimes && storedRetryTimes() + retryTimes < totalRetryTimes;
    }

    /**
     * The current try runs longer than the once timeout.
     */
    public boolean isOnceTimeout() {
        return !future.isDone() && getCostMs() > onceTimeoutMs;
    }

    /**
     * The current try timed out and the round has no retry left.
     */
    public boolean isMaxTimeout() {
        return isOnceTimeout() && retryTimes >= maxRetryTimes;
    }

    /**
     * The current try timed out and the notification has no retry left at all.
     */
    public boolean isTotalTimeout() {
        return isOnceTimeout() && storedRetryTimes() + retryTimes >= totalRetryTimes;
    }

    public boolean isTimeout() {
        return isOnceTimeout();
    }

    private int storedRetryTimes() {
        Integer stored = notificationDo.getRetryTimes();
        return stored == null ? 0 : stored;
    }
}
