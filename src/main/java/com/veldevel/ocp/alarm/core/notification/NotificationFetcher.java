/*
 * Moves alarm notifications between send states in the repository so that batches can be claimed
 * and retried. Each fetch method first reads up to maxNum rows with a time cutoff of now minus the
 * given interval. It then updates those rows by id from an expected old status to a new one and
 * returns the list it read. Pending rows become SENDING, SENDING rows past the timeout return to
 * PENDING, and FAILED rows with retries left return to PENDING.
 */
package com.veldevel.ocp.alarm.core.notification;

import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationRepository;
import com.veldevel.ocp.alarm.model.OcpNotificationStatus;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class NotificationFetcher implements IFetchNotification {

    @Autowired
    private OcpAlarmNotificationRepository ocpAlarmNotificationRepository;

    /**
     * The old status is passed along with the ids, so the repository can match on it; the update
     * count is only logged and is not checked against the list size.
     */
    @Transactional(rollbackFor = Exception.class)
    void batchUpdateNotificationsStatus(List<OcpAlarmNotificationEntity> entities,
            OcpNotificationStatus oldNotificationStatus,
            OcpNotificationStatus updateNotificationStatus) {
        // A null or empty batch returns at once, without an update query.
        if (CollectionUtils.isEmpty(entities)) {
            return;
        }
        List<Long> notificationIds = entities.stream()
                .map(OcpAlarmNotificationEntity::getId).collect(Collectors.toList());
        int updateCount = ocpAlarmNotificationRepository
                .batchUpdateStatus(notificationIds,
                        oldNotificationStatus.toString(), updateNotificationStatus.toString());
        log.info("update notifications: {}, old status {}, new status {}, updateCount:{}",
                notificationIds, oldNotificationStatus, updateNotificationStatus, updateCount);
    }

    @Override
    public List<OcpAlarmNotificationEntity> fetchWillBeSentNotification(int maxNum, int seconds) {
        // With seconds = 30 at 12:00:30 the cutoff is 12:00:00, and maxNum caps how many rows one
        // call claims.
        List<OcpAlarmNotificationEntity> notifications =
                ocpAlarmNotificationRepository.getPendingNotifications(
                        OffsetDateTime.now().minusSeconds(seconds), maxNum);
        batchUpdateNotificationsStatus(notifications,
                OcpNotificationStatus.PENDING, OcpNotificationStatus.SENDING);
        return notifications;
    }

    @Override
    public List<OcpAlarmNotificationEntity> fetchTimeoutNotification(int maxNum, int seconds) {
        return fetchTimeoutNotification(maxNum, seconds, OffsetDateTime.now());
    }

    /**
     * The current time is a parameter so the cutoff can be computed from any given instant.
     */
    List<OcpAlarmNotificationEntity> fetchTimeoutNotification(
            int maxNum, int seconds, OffsetDateTime now) {
        List<OcpAlarmNotificationEntity> notifications =
                ocpAlarmNotificationRepository.getSendingTimeoutNotifications(
                        now.minusSeconds(seconds), maxNum);
        // Putting timed-out rows back to PENDING lets a later fetchWillBeSentNotification call
        // claim them again.
        batchUpdateNotificationsStatus(notifications,
                OcpNotificationStatus.SENDING, OcpNotificationStatus.PENDING);
        return notifications;
    }

    /**
     * With maxRetryTimes = 3 and minites = 10, the query gets a retry bound of 2 and a cutoff ten
     * minutes before now.
     */
    @Override
    public List<OcpAlarmNotificationEntity> fetchFailedNotification(
            int maxNum, int minites, int maxRetryTimes) {
        // Here the cutoff is in minutes; the query's bound is inclusive, so rows that already used
        // maxRetryTimes retries are not sent again.
        List<OcpAlarmNotificationEntity> notifications =
                ocpAlarmNotificationRepository.getFailedNotifications(
                        OffsetDateTime.now().minusMinutes(minites), maxRetryTimes - 1, maxNum);
        // Failed rows go back to PENDING rather than straight to SENDING, so they are sent only
        // after a later pending fetch claims them.
        batchUpdateNotificationsStatus(notifications,
                OcpNotificationStatus.FAILED, OcpNotificationStatus.PENDING);
        return notifications;
    }
}
