/*
 * Loads the stored snapshots for one event and turns each entity into a snapshot model. The
 * repository is queried by event id and the event type's string form. The converter then maps each
 * entity, keeping the repository's order.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.EventSnapshotService;
import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.metadb.repo.EventSnapshotEntity;
import com.veldevel.ocp.alarm.metadb.repo.EventSnapshotRepository;
import com.veldevel.ocp.alarm.model.EventSnapshot;
import com.veldevel.ocp.alarm.model.OcpEventType;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EventSnapshotServiceImpl implements EventSnapshotService {

    @Autowired
    private EventSnapshotRepository eventSnapshotRepository;

    @Autowired
    private AlarmModelConverter alarmModelConverter;

    @Override
    public List<EventSnapshot> getEventSnapshots(OcpEventType eventType, Long eventId) {
        List<EventSnapshotEntity> snapshots =
                eventSnapshotRepository.getEventSnapshotEntityByEventId(eventId, eventType.toString());
        return snapshots.stream().map(alarmModelConverter::entity2Dto).collect(Collectors.toList());
    }
}
