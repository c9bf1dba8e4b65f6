package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.configuration.AlarmPropertyManager;
import com.veldevel.ocp.alarm.metadb.dao.dao.OcpAlarmInspectDao;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventRepository;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.CollectionUtils;

/**
 * Housekeeping of the alarm tables: removes finished alarm events, and archives or deletes rows
 * older than the configured ages, in batches. Each batch (copy to history, then delete) runs in
 * its own transaction, so a failure leaves earlier batches done and the failed batch untouched.
 */
@Slf4j
@Service
public class OcpAlarmInspectService {

    /**
     * Rows removed by one call of OcpAlarmEventRepository.deleteInactiveAlarmEvents (its LIMIT).
     */
    private static final int INACTIVE_EVENTS_DELETE_LIMIT = 1000;

    @Autowired
    private OcpAlarmEventRepository ocpAlarmEventRepository;

    @Autowired
    private OcpAlarmInspectDao ocpAlarmInspectDao;

    @Autowired
    private AlarmPropertyManager alarmPropertyManager;

    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Deletes events in a terminated status, one limited batch per call, until a batch comes back
     * short or archiveOnceTimes batches ran. Returns the number deleted.
     */
    public int deleteInactiveAlarmEvents() {
        int total = 0;
        for (int round = 0; round < alarmPropertyManager.getArchiveOnceTimes(); round++) {
            int deleted = ocpAlarmEventRepository.deleteInactiveAlarmEvents();
            total += deleted;
            if (deleted < INACTIVE_EVENTS_DELETE_LIMIT) {
                break;
            }
        }
        log.info("delete inactive alarm events done, deleted={}", total);
        return total;
    }

    /**
     * Silences whose end time has passed are moved to their history table.
     */
    public int archiveExpiredFilters() {
        return archive("filter", ocpAlarmInspectDao::filterSelectExpiredIds,
                ocpAlarmInspectDao::filterCopyToHistoryByIds, ocpAlarmInspectDao::filterDeleteByIds);
    }

    /**
     * Event history rows not updated for expiredDays are deleted.
     */
    public int archiveExpiredEventHistory() {
        int expiredDays = alarmPropertyManager.getExpiredDays();
        int batchCount = alarmPropertyManager.getArchiveBatchCount();
        return archive("event history", () -> ocpAlarmInspectDao.eventSelectExpiredIds(expiredDays, batchCount),
                null, ocpAlarmInspectDao::eventDeleteByIds);
    }

    /**
     * Current events not updated for expiredDays are deleted.
     */
    public int archiveExpiredEvents() {
        int expiredDays = alarmPropertyManager.getExpiredDays();
        int batchCount = alarmPropertyManager.getArchiveBatchCount();
        return archive("event", () -> ocpAlarmInspectDao.currentEventSelectExpiredIds(expiredDays, batchCount),
                null, ocpAlarmInspectDao::currentEventDeleteByIds);
    }

    /**
     * Event snapshots older than agentSnapshotMaxAgeDays are deleted.
     */
    public int deleteExpiredEventSnapshot() {
        int maxAgeDays = alarmPropertyManager.getAgentSnapshotMaxAgeDays();
        int batchCount = alarmPropertyManager.getArchiveBatchCount();
        return archive("event snapshot", () -> ocpAlarmInspectDao.eventSnapshotExpiredIds(maxAgeDays, batchCount),
                null, ocpAlarmInspectDao::eventSnapshotDeleteByIds);
    }

    /**
     * Notifications older than expiredDays are moved to their history table.
     */
    public int archiveExpiredNotifications() {
        int expiredDays = alarmPropertyManager.getExpiredDays();
        int batchCount = alarmPropertyManager.getArchiveBatchCount();
        return archive("notification",
                () -> ocpAlarmInspectDao.notificationSelectExpiredIds(expiredDays, batchCount),
                ocpAlarmInspectDao::notificationCopyToHistoryByIds, ocpAlarmInspectDao::notificationDeleteByIds);
    }

    /**
     * Event change records older than expiredDays are deleted.
     */
    public int archiveExpiredEventRecord() {
        int expiredDays = alarmPropertyManager.getExpiredDays();
        int batchCount = alarmPropertyManager.getArchiveBatchCount();
        return archive("event record", () -> ocpAlarmInspectDao.eventRecordExpiredIds(expiredDays, batchCount),
                null, ocpAlarmInspectDao::eventRecordDeleteByIds);
    }

    /**
     * Links between events and notifications older than expiredDays are deleted.
     */
    public int archiveExpiredEventNotification() {
        int expiredDays = alarmPropertyManager.getExpiredDays();
        int batchCount = alarmPropertyManager.getArchiveBatchCount();
        return archive("event notification",
                () -> ocpAlarmInspectDao.eventNotificationExpiredIds(expiredDays, batchCount),
                null, ocpAlarmInspectDao::eventNotificationDeleteByIds);
    }

    /**
     * Up to archiveOnceTimes rounds of: select a batch of expired ids, copy them to history when a
     * copier is given, delete them. Stops at the first empty batch. Returns the rows deleted.
     */
    private int archive(String name, Supplier<List<Long>> expiredIds, Function<List<Long>, Integer> copier,
            Function<List<Long>, Integer> deleter) {
        TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
        int total = 0;
        for (int round = 0; round < alarmPropertyManager.getArchiveOnceTimes(); round++) {
            List<Long> ids = expiredIds.get();
            if (CollectionUtils.isEmpty(ids)) {
                break;
            }
            Integer deleted = transactionTemplate.execute(status -> {
                if (copier != null) {
                    copier.apply(ids);
                }
                return deleter.apply(ids);
            });
            total += deleted == null ? 0 : deleted;
        }
        log.info("archive expired {} done, deleted={}", name, total);
        return total;
    }
}
