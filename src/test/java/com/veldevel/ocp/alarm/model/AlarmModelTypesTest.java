/*
 * Unit tests, run without a Spring context, of the alarm model enums and AlarmModelConverter.
 * Seven enum types are checked through reflection, so each must have a public static
 * fromValue(String). For every constant, toString, fromValue and Jackson must agree on one
 * spelling. The converter is checked by writing an event entity and reading it back, and by
 * mapping labels to OcpBuildInLabels and back.
 */
package com.veldevel.ocp.alarm.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.alarm.constants.AlarmConstants;
import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventEntity;
import com.veldevel.ocp.common.json.JacksonFactory;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The model types that carry rules: numeric alarm levels, the enums stored as text in the metadb,
 * and the conversion between a label map and the built-in search labels.
 */
class AlarmModelTypesTest {

    /**
     * The converter is built directly, with no injected dependencies.
     */
    private final AlarmModelConverter converter = new AlarmModelConverter();

    @Test
    void levelOneIsFatalAndFiveIsInfo() {
        // Level numbers 1 to 5 run from FATAL down to INFO. 0 and null both give null rather than
        // an exception.
        assertEquals(AlarmLevel.FATAL, AlarmLevel.fromLevel(1));
        assertEquals(AlarmLevel.CRITICAL, AlarmLevel.fromLevel(2));
        assertEquals(AlarmLevel.SERIOUS, AlarmLevel.fromLevel(3));
        assertEquals(AlarmLevel.WARNING, AlarmLevel.fromLevel(4));
        assertEquals(AlarmLevel.INFO, AlarmLevel.fromLevel(5));
        assertNull(AlarmLevel.fromLevel(0));
        assertNull(AlarmLevel.fromLevel(null));
    }

    @Test
    void storedValuesRoundTripAsTheSqlSpellsThem() throws Exception {
        ObjectMapper mapper = JacksonFactory.jsonMapper();
        for (Class<?> type : new Class<?>[] {OcpAlarmStatus.class, OcpAppType.class, OcpAlarmScope.class,
                ExpressionType.class, OcpAlarmMetricMetaType.class, ShardingTargetType.class, SqlAlarmType.class}) {
            // getMethod throws NoSuchMethodException if an enum has no fromValue(String), which
            // fails the test.
            Method fromValue = type.getMethod("fromValue", String.class);
            for (Object constant : type.getEnumConstants()) {
                // toString is taken as the stored spelling; invoke gets null as its target because
                // fromValue is static.
                String stored = constant.toString();
                assertEquals(constant, fromValue.invoke(null, stored));
                // Jackson must write the constant as that same JSON string and read it back to the
                // same constant.
                assertEquals('"' + stored + '"', mapper.writeValueAsString(constant));
                assertEquals(constant, mapper.readValue('"' + stored + '"', type));
            }
        }
        // The literals of the event queries and mappers.
        assertEquals(AlarmConstants.ACTIVED_ALARM_STATUSES, statuses("Active", "Silenced", "Inhibited"));
        assertEquals(AlarmConstants.TERMINATED_ALARM_STATUSES, statuses("Inactive", "Expired", "Resolved"));
        // The enums spell their stored values differently: OCP is upper case, while Backup, like
        // the statuses, is capitalised.
        assertEquals(OcpAppType.OCP, OcpAppType.fromValue("OCP"));
        assertEquals(OcpAlarmScope.BACKUP, OcpAlarmScope.fromValue("Backup"));

        // An event row is written and read back through the converter.
        OcpAlarm alarm = new OcpAlarm();
        alarm.setStatus(OcpAlarmStatus.SILENCED);
        alarm.setAppType(OcpAppType.OCP);
        alarm.setScope(OcpAlarmScope.BACKUP);
        alarm.setLabels(labels(Map.of("ob_cluster_name", "c1", "task_id", "7")));
        // The entity holds status, app type and scope as strings in their stored spelling.
        OcpAlarmEventEntity row = converter.dto2entityJpa(alarm);
        assertEquals("Silenced", row.getStatus());
        assertEquals("OCP", row.getAppType());
        assertEquals("Backup", row.getScope());
        OcpAlarm read = converter.entity2dto(row);
        assertEquals(OcpAlarmStatus.SILENCED, read.getStatus());
        assertEquals(OcpAppType.OCP, read.getAppType());
        assertEquals(OcpAlarmScope.BACKUP, read.getScope());
        // The labels must survive the write and the read back unchanged.
        assertEquals(alarm.getLabels(), read.getLabels());
    }

    @Test
    void builtInLabelsKeepOnlyTheirOwnLabels() {
        // alarm_type is not one of the built-in labels, so it is dropped.
        OcpBuildInLabels builtIn = converter.labels2BuildIndLabels(
                labels(Map.of("ob_cluster_name", "c1", "ob_tenant_id", "1001", "svr_ip", "10.0.0.1", "alarm_type", "x")));
        assertEquals(OcpBuildInLabels.builder().obClusterName("c1").obTenantId("1001").svrIp("10.0.0.1").build(),
                builtIn);
        assertEquals(Map.of("ob_cluster_name", "c1", "ob_tenant_id", "1001", "svr_ip", "10.0.0.1"),
                converter.buildIndLabels2Labels(builtIn), "unset labels are left out");
    }

    /**
     * Parses stored spellings into a set, so the order of the constant sets does not matter.
     */
    private static Set<OcpAlarmStatus> statuses(String... values) {
        return Stream.of(values).map(OcpAlarmStatus::fromValue).collect(Collectors.toSet());
    }

    private static OcpLabels labels(Map<String, String> values) {
        OcpLabels labels = new OcpLabels();
        labels.putAll(values);
        return labels;
    }
}
