/*
 * Feeds three exporter-unavailable alarms to the merge service and checks the single merged alarm
 * and its labels, then stores that alarm and closes it out. abnormal_current tracks the exporters
 * still down. abnormal_history records each exporter's down spells as epoch-second pairs. After
 * finalizeBeforeResolve, the first label is empty and the second holds both exporters, in the
 * event row and its history row alike.
 */
package com.veldevel.ocp.alarm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.AlarmTestFixtures;
import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventHistoryRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventRepository;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.util.AlarmMergeLabelsUtil;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * Merging of exporter-unavailable alarms into one alarm per template and host, and its closing
 * before the merged alarm is resolved.
 */
@SpringBootTest
@ActiveProfiles("test")
class ExporterHostAlarmMergeServiceTest {

    private static final String EXPORTER_UNAVAILABLE = "monitor_exporter_unavaliable";

    @Autowired
    private ExporterHostAlarmMergeService mergeService;

    @Autowired
    private AlarmModelConverter converter;

    @Autowired
    private OcpAlarmEventRepository eventRepository;

    @Autowired
    private OcpAlarmEventHistoryRepository historyRepository;

    @Test
    void exporterAlarmsOfAHostMergeAndCloseBeforeResolve() {
        // A unique address keeps this host's merged alarm apart from those of other tests.
        String host = AlarmTestFixtures.uniqueIp();
        OffsetDateTime now = OffsetDateTime.now();
        String down = "http://" + host + ":9100/metrics";
        String recovered = "http://" + host + ":9200/metrics";
        // Each alarm's target names its exporter; stillDown has no resolvedAt and is passed as
        // current below.
        OcpAlarm stillDown = exporterAlarm(host, down, now.minusMinutes(10), null);
        // wasDown was active from 30 to 20 minutes ago, which gives one closed spell for the
        // recovered exporter.
        OcpAlarm wasDown = exporterAlarm(host, recovered, now.minusMinutes(30), now.minusMinutes(20));
        // This alarm has an empty host label and is left out of the merge, as the size check below
        // shows.
        OcpAlarm noHost = exporterAlarm("", down, now, null);

        assertTrue(mergeService.supports(EXPORTER_UNAVAILABLE));
        // The second argument lists the targets still firing, here only stillDown's.
        List<OcpAlarm> merged = mergeService.merge(List.of(stillDown, wasDown, noHost), Set.of(stillDown.getTarget()));

        assertEquals(1, merged.size());
        OcpAlarm alarm = merged.get(0);
        // The merged target joins the template id and the host, e.g.
        // alarm_template_id=0:host=192.0.2.1.
        assertEquals("alarm_template_id=0:host=" + host, alarm.getTarget());
        // exporter_addr is taken from the exporter that is still down, not from the recovered one.
        assertEquals(down, alarm.getLabels().get("exporter_addr"));
        assertEquals(Set.of(down), AlarmMergeLabelsUtil.parseAbnormalCurrentState(
                alarm.getLabels().get("abnormal_current")).keySet());
        // The recovered exporter's history is one [activeAt, resolvedAt] pair in epoch seconds.
        assertEquals(Map.of(recovered, List.of(List.of(wasDown.getActiveAt().toEpochSecond(),
                wasDown.getResolvedAt().toEpochSecond()))),
                AlarmMergeLabelsUtil.parseAbnormalHistory(alarm.getLabels().get("abnormal_history")));

        // finalizeBeforeResolve works on stored ids, so the merged alarm is first saved as an
        // Active event together with its history row.
        OcpAlarmEventEntity event = converter.dto2entityJpa(alarm.status(OcpAlarmStatus.ACTIVE));
        event.setUpdatedAt(now);
        Long id = eventRepository.save(event).getId();
        historyRepository.save(converter.event2History(event));

        mergeService.finalizeBeforeResolve(List.of(id));

        String labelsJson = eventRepository.findById(id).get().getLabelsJson();
        OcpLabels labels = converter.string2AlarmLabels(labelsJson);
        // No exporter is current any more, and the still-down exporter now appears in history
        // alongside the recovered one.
        assertEquals("{}", labels.get("abnormal_current"));
        assertEquals(Set.of(down, recovered), AlarmMergeLabelsUtil.parseAbnormalHistory(
                labels.get("abnormal_history")).keySet());
        // The history row must carry exactly the same labels JSON as the event after closing.
        assertEquals(labelsJson, historyRepository.findByAlarmIdIn(List.of(id)).get(0).getLabelsJson());
    }

    /**
     * Builds an unmerged host-scope alarm of level 3 for one exporter, with template id 0 in its
     * labels and the exporter in its target.
     */
    private static OcpAlarm exporterAlarm(String host, String exporterAddr, OffsetDateTime activeAt,
            OffsetDateTime resolvedAt) {
        OcpLabels labels = new OcpLabels();
        labels.put("alarm_template_id", "0");
        labels.put("host", host);
        labels.put("exporter_addr", exporterAddr);
        OcpAlarm alarm = new OcpAlarm();
        alarm.setAlarmType(EXPORTER_UNAVAILABLE);
        alarm.setAppType(OcpAppType.OCP);
        alarm.setScope(OcpAlarmScope.HOST);
        alarm.setLevel(3);
        alarm.setTarget("exporter=" + exporterAddr);
        alarm.setLabels(labels);
        alarm.setActiveAt(activeAt);
        alarm.setResolvedAt(resolvedAt);
        return alarm;
    }
}
