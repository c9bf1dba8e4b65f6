/*
 * Starts the application under the test profile and reads the loaded alarm configuration back
 * through its getters. It checks values from the labels, system, aggregation, tasks and log-level
 * sections. Some values come from the shipped file and others from defaults, so the test fails
 * when either changes.
 */
package com.veldevel.ocp.alarm.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.core.task.AlarmTaskType;
import com.veldevel.ocp.alarm.model.LogAlarmLevel;
import com.veldevel.ocp.core.property.PropertyManager;

import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * The alarm configuration bean as loaded from alarm-config.yml, with the defaults for what the
 * file leaves out.
 */
@SpringBootTest
@ActiveProfiles("test")
class AlarmConfigurationManagerTest {

    @Autowired
    private AlarmConfigurationManager alarmConfigurationManager;

    @Autowired
    private PropertyManager propertyManager;

    @Test
    void loadsTheShippedFileAndFillsTheDefaults() {
        LabelsConfiguration labels = alarmConfigurationManager.getLabelsConfiguration();
        assertEquals("/alarm/event/", labels.getAlarmUrlPath());
        // The alias table maps tenant_name to ob_tenant, and the target sub-id table maps
        // ob_cluster to ob_cluster_id.
        assertEquals("ob_tenant", alarmConfigurationManager.getLabelsAlias().get("tenant_name"));
        assertEquals("ob_cluster_id", labels.getTargetSubId().get("ob_cluster"));
        assertTrue(labels.getMerge().getMin().contains("alarm_level"));
        assertEquals("alarm.enum.tenantRole.", labels.getL10n().getI18nKeyPrefixByLabel("tenant_role"));
        assertTrue(labels.getL10n().getTimes().contains("alarm_active_at"));
        // Level 1 has its colour in the file. Level 9 has none, so getColorByLevel falls back to
        // #000000 instead of returning null.
        assertEquals("#F5222D", labels.getColorByLevel(1));
        assertEquals("#000000", labels.getColorByLevel(9), "a level without a colour");

        SystemConfiguration system = alarmConfigurationManager.getSystemConfiguration();
        // These two values follow the running machine's zone and the property manager's address,
        // so the test compares against those rather than literals.
        assertEquals(ZoneId.systemDefault(), system.getDefaultTimeZone());
        assertEquals(propertyManager.getOcpAddress(), system.getSiteUrl());

        AggregateConfiguration aggregate = alarmConfigurationManager.getAlarmConfiguration().getAggregate();
        assertEquals(List.of("alarm_type"), aggregate.getGroupByLabels());

        TasksConfiguration tasks = alarmConfigurationManager.getTasksConfiguration();
        assertEquals("alarm-executor", tasks.getExecutorName());
        // Exactly one global task is configured: the alarm process task, running every 10 seconds.
        assertEquals(1, tasks.getGlobals().size());
        assertEquals(AlarmTaskType.AlarmProcess, tasks.getGlobals().get(0).getTaskType());
        assertEquals(10, tasks.getGlobals().get(0).getIntervalSeconds());

        // get(1) is the second configured log level, and the check relies on LogAlarmLevel
        // comparing equal by its two fields.
        assertEquals(new LogAlarmLevel("WARN", "Warning"), alarmConfigurationManager.getLogAlarmLevels().get(1));
    }
}
