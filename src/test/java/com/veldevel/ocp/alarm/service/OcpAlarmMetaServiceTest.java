/*
 * Covers the alarm-metric catalogue. An alarm metric is derived from a monitor-metric row, can be
 * found by its alarm-metric name and by a keyword listing, and can be deleted by the monitor
 * metric's key. The helper inserts the monitor metric with plain SQL and then derives the alarm
 * metric through the service. The rule tests reuse this helper to get metrics for their rules.
 * Deriving from the same monitor metric twice is refused.
 */
package com.veldevel.ocp.alarm.service;

import static com.veldevel.ocp.alarm.AlarmTestFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.model.OcpAlarmMetricMeta;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpNewAlarmMetric;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * The alarm-metric catalogue: an alarm metric derived from a monitor metric, found and removed by its metric name.
 */
@SpringBootTest
@ActiveProfiles("test")
class OcpAlarmMetaServiceTest {

    @Autowired
    private OcpAlarmMetaService metaService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Adds a monitor metric (the monitor module's catalogue has no writer here) and derives its alarm metric.
     */
    static OcpAlarmMetricMeta createAlarmMetric(JdbcTemplate jdbcTemplate, OcpAlarmMetaService metaService,
            String key) {
        // A built-in metric of 15-second interval whose labels are app and svr_ip; the key
        // parameter is the only varying value.
        jdbcTemplate.update("INSERT INTO metric_meta (metric_key, class_name, group_name, is_built_in, unit,"
                + " interval_seconds, labels) VALUES (?, 'ocp_class', 'ocp_group', 1, '%', 15, 'app,svr_ip')", key);
        // Reads back the generated id by key, which the caller must keep unique, or queryForObject
        // finds more than one row.
        Long id = jdbcTemplate.queryForObject("SELECT id FROM metric_meta WHERE metric_key = ?", Long.class, key);
        return metaService.createAlarmMetric(OcpNewAlarmMetric.builder()
                .metricMetaId(id).appType(OcpAppType.OCP).scope(OcpAlarmScope.SERVICE).build());
    }

    @Test
    void createFindAndDeleteAlarmMetric() {
        // A unique key keeps this metric apart from metrics added by other tests.
        String key = unique("m");
        OcpAlarmMetricMeta created = createAlarmMetric(jdbcTemplate, metaService, key);
        // The alarm metric name is "custom_ocp_service_" plus the key; with key m1 it would read
        // custom_ocp_service_m1.
        assertEquals("custom_ocp_service_" + key, created.getAlarmMetric());
        // The expression selects the key with the app label fixed to OCP, such as m1{app="OCP"}.
        assertEquals(key + "{app=\"OCP\"}", created.getMetricExpression());
        // The window is 10 seconds, not the monitor metric's 15-second interval.
        assertEquals(10L, created.getWindowSizeSeconds());

        // Listing by app type, scope and the key as keyword must return only this metric.
        List<OcpAlarmMetricMeta> listed = metaService.fetchAlarmMetricsMetas("OCP", "Service", key).getContents();
        assertEquals(List.of(created.getAlarmMetric()), listed.stream().map(OcpAlarmMetricMeta::getAlarmMetric).toList());
        assertEquals(created.getId(), metaService.getAlarmMetricMetaByAlarmMetric(created.getAlarmMetric()).getId());
        // the same monitor metric can't be made an alarm metric twice
        BadRequestException duplicate = assertThrows(BadRequestException.class,
                () -> metaService.createAlarmMetric(OcpNewAlarmMetric.builder().metricMetaId(created.getMetricMetaId())
                        .appType(OcpAppType.OCP).scope(OcpAlarmScope.SERVICE).build()));
        // The duplicate from the same metricMetaId is reported as a same-name conflict.
        assertEquals(ErrorCodes.ALARM_METRIC_META_SAME_NAME_EXISTS, duplicate.getErrorCode());

        // Deleting by the monitor key removes one alarm metric, and afterwards nothing is found
        // under that key.
        assertEquals(1, metaService.deleteByMetricName(key));
        assertTrue(metaService.findByMetricName(key).isEmpty());
    }
}
