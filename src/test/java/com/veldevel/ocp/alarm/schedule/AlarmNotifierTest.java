/*
 * Spring integration tests of AlarmNotifier.checkForLocal and
 * NotificationFetcher.fetchFailedNotification against the notification repository. Each timeout
 * test saves a SENDING row and wraps it in an OcpAlarmSendStatus with a 10 ms once timeout, a
 * future that never completes, 1 retry per round and 3 in total. It then sleeps 30 ms so the try
 * is past its timeout. The assertions check the status object, the notifier's static send list and
 * the stored row.
 */
package com.veldevel.ocp.alarm.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.core.notification.NotificationFetcher;
import com.veldevel.ocp.alarm.core.notification.OcpAlarmSendResponse;
import com.veldevel.ocp.alarm.core.notification.OcpAlarmSendStatus;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationRepository;
import com.veldevel.ocp.alarm.model.OcpNotificationStatus;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * How the notifier handles a send try that outlives its once timeout: the try is cancelled and
 * recorded FAILED, then retried while retries are left; with no retry left in total it is dropped,
 * and the sweep of failed rows does not take it again.
 */
@SpringBootTest
@ActiveProfiles("test")
class AlarmNotifierTest {

    @Autowired
    private AlarmNotifier alarmNotifier;
    @Autowired
    private OcpAlarmNotificationRepository ocpAlarmNotificationRepository;
    @Autowired
    private NotificationFetcher notificationFetcher;

    @Test
    void timedOutTryIsRecordedFailedAndRetried() throws InterruptedException {
        // With 0 retries stored, retries are left both in this round and in total.
        OcpAlarmSendStatus status =
                new OcpAlarmSendStatus(row(OcpNotificationStatus.SENDING, 0), 10, new CompletableFuture<>(), 1, 3);
        Thread.sleep(30);

        // The first check cancels the timed-out try and writes FAILED to the row.
        alarmNotifier.checkForLocal(status);
        assertTrue(status.isCancelled());
        assertEquals(OcpNotificationStatus.FAILED.toString(), stored(status).getStatus());

        // The second check retries the cancelled try: the retry count goes to 1 and the status no
        // longer reports cancelled.
        alarmNotifier.checkForLocal(status);
        assertEquals(1, status.getRetryTimes());
        assertFalse(status.isCancelled());
    }

    @Test
    void timedOutTryWithoutRetriesLeftIsDropped() throws InterruptedException {
        CompletableFuture<OcpAlarmSendResponse> running = new CompletableFuture<>();
        // Two retries stored plus the one taken this round reach the total of 3, so no retry is
        // left.
        OcpAlarmSendStatus status = new OcpAlarmSendStatus(row(OcpNotificationStatus.SENDING, 2), 10, running,
                1, 3);
        status.setRetryTimes(1);
        // The send list is static and shared across tests; the entry is added so its removal can
        // be observed.
        AlarmNotifier.notificationSendList.put(status.getNotificationId(), status);
        Thread.sleep(30);

        alarmNotifier.checkForLocal(status);
        assertTrue(running.isCancelled());
        assertFalse(AlarmNotifier.notificationSendList.containsKey(status.getNotificationId()));
        OcpAlarmNotificationEntity stored = stored(status);
        assertEquals(OcpNotificationStatus.FAILED.toString(), stored.getStatus());
        // 2 stored retries plus the 1 of this round make 3.
        assertEquals(3, stored.getRetryTimes());
    }

    @Test
    void failedRowIsSweptAgainOnlyWhileRetriesAreLeft() {
        // 3 stored retries reach the total limit, while 2 leave one.
        Long spent = row(OcpNotificationStatus.FAILED, 3).getId();
        Long retriable = row(OcpNotificationStatus.FAILED, 2).getId();

        // The last argument, 3, matches the total retry limit, so only the row with 2 retries is
        // expected back.
        List<Long> swept = notificationFetcher.fetchFailedNotification(1000, 60, 3).stream()
                .map(OcpAlarmNotificationEntity::getId).toList();
        assertTrue(swept.contains(retriable));
        assertFalse(swept.contains(spent));
    }

    private OcpAlarmNotificationEntity row(OcpNotificationStatus status, int retryTimes) {
        // A channel id that no channel has: a retried send fails at once.
        return ocpAlarmNotificationRepository.save(OcpAlarmNotificationEntity.builder()
                .channelId(-1L).recipientUid("admin").status(status.toString())
                .message("timeout test").retryTimes(retryTimes).labelsJson("{}").alarmIdsJson("[]").build());
    }

    /**
     * Reads the row back by the status's notification id; orElseThrow fails the test if the row is
     * gone.
     */
    private OcpAlarmNotificationEntity stored(OcpAlarmSendStatus status) {
        return ocpAlarmNotificationRepository.findById(status.getNotificationId()).orElseThrow();
    }
}
