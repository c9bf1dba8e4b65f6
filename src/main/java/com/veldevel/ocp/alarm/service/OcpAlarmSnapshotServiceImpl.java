/*
 * Gathers snapshot data for alarm events and decides whether a new snapshot should be collected
 * for an alarm. The decision checks three things in order: the collect groups configured for the
 * alarm's type, the snapshots already stored for the alarm's event, and how many snapshots of that
 * type were recorded in the last three minutes. Collection goes ahead only when all three checks
 * allow it.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.EventSnapshotService;
import com.veldevel.ocp.alarm.OcpAlarmSnapshotService;
import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.metadb.repo.AlarmMetricEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmMetricRepository;
import com.veldevel.ocp.alarm.metadb.repo.AlarmRuleCollectGroupEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmRuleCollectGroupRepository;
import com.veldevel.ocp.alarm.metadb.repo.EventSnapshotRepository;
import com.veldevel.ocp.alarm.model.EventSnapshot;
import com.veldevel.ocp.alarm.model.EventSnapshotInfo;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpEventType;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class OcpAlarmSnapshotServiceImpl implements OcpAlarmSnapshotService {

    @Autowired
    private AlarmMetricRepository alarmMetricRepository;

    @Autowired
    private EventSnapshotService eventSnapshotService;

    @Autowired
    private EventSnapshotRepository eventSnapshotRepository;

    @Autowired
    private AlarmModelConverter alarmModelConverter;

    @Autowired
    private AlarmRuleCollectGroupRepository alarmRuleCollectGroupRepository;

    /**
     * Combines the stored snapshots of one event with the metric definitions of the alarm type,
     * each converted to its DTO form.
     */
    public EventSnapshotInfo getEventSnapshotInfo(OcpEventType eventType, Long eventId, String alarmType) {
        List<EventSnapshot> snapshots = eventSnapshotService.getEventSnapshots(eventType, eventId);
        List<AlarmMetricEntity> metrics = alarmMetricRepository.findByAlarmType(alarmType);
        return EventSnapshotInfo.builder()
            .snapshots(snapshots)
            .metrics(metrics.stream().map(alarmModelConverter::entity2Dto).collect(Collectors.toList()))
            .build();
    }

    /**
     * Passes straight through to the repository; inhibitionMinutes is the look-back period in
     * minutes.
     */
    public Long getAlarmTypeSnapshotCount(String alarmType, int inhibitionMinutes) {
        return eventSnapshotRepository.getAlarmTypeSnapshotCount(alarmType, inhibitionMinutes);
    }

    @Override
    public Boolean isAlarmNeedCollectSnapshot(OcpAlarm alarm) {
        // With no collect groups configured for the alarm type, there is nothing to collect.
        List<AlarmRuleCollectGroupEntity> collectGroups =
            alarmRuleCollectGroupRepository.getAlarmRuleCollectGroupByAlarmType(alarm.getAlarmType());
        if (CollectionUtils.isEmpty(collectGroups)) {
            log.debug("alarm type {} not need to collect snapshot, collectGroups is empty.", alarm.getAlarmType());
            return false;
        }

        // The group types are gathered here only for the log line below.
        List<String> collectGroupTypes = collectGroups.stream().map(AlarmRuleCollectGroupEntity::getCollectGroupType)
            .collect(Collectors.toList());

        // 已经存在快照，不再收集
        EventSnapshotInfo snapshotInfo = getEventSnapshotInfo(OcpEventType.AlarmEvent, alarm.getId(), alarm.getAlarmType());
        if (!CollectionUtils.isEmpty(snapshotInfo.getSnapshots())) {
            log.info("alarm type {} 's snapshots already exist.", alarm.getAlarmType());
            return false;
        }

        // 查询3分钟内收集记录，决定是否执行收集逻辑
        Long snapshotCount = getAlarmTypeSnapshotCount(alarm.getAlarmType(), 3);
        log.info("alarm id {}, alarm type {} (collectGroupTypes {}) snapshot count {}",
            alarm.getId(), alarm.getAlarmType(), collectGroupTypes, snapshotCount);

        // Any snapshot of this type inside the window blocks collection, so other alarms of the
        // same type wait until the window is clear.
        if (snapshotCount > 0L) {
            return false;
        }

        return true;
    }

}
