/*
 * Keeps one persisted process point per module, holding a counter and an update time used as a
 * progress marker. On init, an existing point older than the expiry window is moved forward to the
 * start of that window, so processing never resumes from further back than expiredMinutes. A
 * missing point is created with counter 0 and the database's current time.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.configuration.AlarmPropertyManager;
import com.veldevel.ocp.alarm.metadb.dao.dao.OcpHelperDao;
import com.veldevel.ocp.alarm.metadb.repo.EventProcessPoint;
import com.veldevel.ocp.alarm.metadb.repo.EventProcessPointRepository;

import java.time.OffsetDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EventProcessPointService {

    @Autowired
    private OcpHelperDao ocpHelperDao;

    @Autowired
    private EventProcessPointRepository eventProcessPointRepository;

    @Autowired
    private AlarmPropertyManager alarmPropertyManager;

    public EventProcessPoint initEventProcessPoint(String module, long expiredMinutes) {
        EventProcessPoint point = eventProcessPointRepository.fetchOneByModule(module);
        if (point != null) {
            // With expiredMinutes 30 and a point last updated two hours ago, the time becomes 30
            // minutes ago and is saved; a newer point is returned unchanged.
            if (point.getUpdateTime().isBefore(OffsetDateTime.now().minusMinutes(expiredMinutes))) {
                point.setUpdateTime(OffsetDateTime.now().minusMinutes(expiredMinutes));
                eventProcessPointRepository.save(point);
            }
            return point;
        }
        EventProcessPoint newPoint = EventProcessPoint.builder()
                .module(module)
                .counter(0L)
                .updateTime(ocpHelperDao.currentTimestampUs())
                .build();
        eventProcessPointRepository.save(newPoint);
        return newPoint;
    }

    public EventProcessPoint updateEventProcessPoint(EventProcessPoint point) {
        return eventProcessPointRepository.save(point);
    }

}
