/*
 * Integration tests that run the alarm detection job inside a Spring test context against the
 * metadb. Each test adds a cluster with one tenant and registers an alarm metric. For sample data
 * this is a metric_meta row made into an alarm metric; for SQL data it is a SQL_AUDIT row in
 * ocp2_alarm_metric_meta. The test then creates a rule whose expression fires above 80, feeds
 * values, and calls the job repeatedly until the event row for the rule's alarm type reaches the
 * expected status. The order matters: targets are refreshed after the cluster is inserted, and the
 * detector factory is refreshed after the rule exists and before detection is expected to fire.
 */
package com.veldevel.ocp.alarm.core.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.alarm.core.detect.expression.MultiExpressionSymbol;
import com.veldevel.ocp.alarm.model.AlarmExpression;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance;
import com.veldevel.ocp.alarm.model.OcpAlarmDetectRule;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpNewAlarmMetric;
import com.veldevel.ocp.alarm.model.SqlAggregateData;
import com.veldevel.ocp.alarm.schedule.AlarmScheduledJobs;
import com.veldevel.ocp.alarm.service.OcpAlarmMetaService;
import com.veldevel.ocp.alarm.service.OcpAlarmRuleService;
import com.veldevel.ocp.alarm.service.SqlAggregateDataService;
import com.veldevel.ocp.monitor.OcpMetricPublishService;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * The threshold detection job: a rule made through the rule service, over the samples or SQL
 * aggregate rows of an inventory cluster, raises an alarm event and resolves it again.
 */
@SpringBootTest
@ActiveProfiles("test")
class AlarmDetectJobTest {

    /**
     * Status values in the spelling of the status column of ocp2_alarm_event, so they can be
     * compared with what poll reads.
     */
    private static final String ACTIVE = OcpAlarmStatus.ACTIVE.getValue();
    private static final String INACTIVE = OcpAlarmStatus.INACTIVE.getValue();

    @Autowired
    private AlarmScheduledJobs jobs;
    @Autowired
    private OcpAlarmRuleService ruleService;
    @Autowired
    private OcpAlarmMetaService metaService;
    @Autowired
    private OcpMetricPublishService publishService;
    @Autowired
    private SqlAggregateDataService sqlAggregateDataService;
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * A base-36 nanoTime suffix makes the metric keys, alarm types and cluster name of each test
     * instance distinct from rows already in the database.
     */
    private final String uniq = Long.toString(System.nanoTime(), 36);
    /**
     * Masking with Long.MAX_VALUE clears the sign bit, so the cluster id is never negative.
     */
    private final long obClusterId = System.nanoTime() & Long.MAX_VALUE;
    private final String clusterName = "c_" + uniq;

    @Test
    void metricRuleFiresAndResolves() throws Exception {
        // The cluster row and the target refresh come before the rule, which names this cluster by
        // obClusterId.
        addCluster();
        String key = "t_detect_cpu_" + uniq;
        // The labels column lists the same label names that publish() sets on each sample.
        jdbc.update("INSERT INTO metric_meta (metric_key, class_name, group_name, unit, interval_seconds, labels)"
                + " VALUES (?, 'ob', 'perf', 'percent', 60, 'ob_cluster_name,ob_cluster_id,svr_ip')", key);
        Long metricMetaId = jdbc.queryForObject("SELECT id FROM metric_meta WHERE metric_key = ?", Long.class, key);
        // Makes the metric key an alarm metric of cluster scope; the same key is the metric of the
        // rule's expression.
        metaService.createAlarmMetric(new OcpNewAlarmMetric(metricMetaId, OcpAppType.OCEANBASE, OcpAlarmScope.CLUSTER));
        String alarmType = createRule("t_detect_m_" + uniq, OcpAlarmScope.CLUSTER, key);

        // 95 is above the rule's threshold of 80, and the detect rule's duration is 0 seconds.
        publish(key, 95);
        // Refreshed after createRule so that the detection passes in poll run with the new rule.
        jobs.refreshDetectorFactory();
        // Each pass in poll runs detection and then sleeps 1.5 s, so 30 seconds allow about 20
        // passes.
        assertEquals(ACTIVE, poll(alarmType, ACTIVE, 30));

        // below the threshold, the alarm is resolved once the rule's resolve timeout has passed
        assertEquals(INACTIVE, poll(alarmType, INACTIVE, 120, () -> publish(key, 5)));
    }

    @Test
    void sqlRuleFires() throws Exception {
        addCluster();
        // The same field name is used in the metric expression, as the aggregated field of the
        // saved rows, and as the rule's metric.
        String field = "t_detect_delay_" + uniq;
        String alarmMetric = "t_detect_sql_" + uniq;
        // The expression selects the field on rows tagged sql_alarm_type CUSTOM_SQL_STAT, which
        // saveSqlRow writes. aggregate_rules takes max of the field, and the target labels are the
        // tenant-scope tags saveSqlRow sets.
        jdbc.update("INSERT INTO ocp2_alarm_metric_meta (alarm_metric, metric_expression, aggregate_rules, is_built_in,"
                + " meta_type, metric_interval, window_size_seconds, app_type, scope, target_labels, route_type)"
                + " VALUES (?, ?, ?, 0, 'SQL_AUDIT', 60, 60, 'OCEANBASE', 'TENANT',"
                + " 'ob_cluster_name,ob_cluster_id,tenant_name,ob_tenant_id', 'NOT_ROUTED')",
                alarmMetric, field + "{sql_alarm_type=\"CUSTOM_SQL_STAT\"}", "max(" + field + ")");
        // Tenant scope matches the scope of the meta row inserted above.
        String alarmType = createRule("t_detect_s_" + uniq, OcpAlarmScope.TENANT, field);
        jobs.refreshDetectorFactory();

        // the first pass starts reading after the rows already there
        saveSqlRow(field, 1);
        // The value 1 is below the threshold, so this pass only positions the reader after the
        // existing rows.
        jobs.alarmDetectOnce();
        // 120 exceeds 80 under max aggregation, so a later pass over this new row is expected to
        // raise the event.
        saveSqlRow(field, 120);
        assertEquals(ACTIVE, poll(alarmType, ACTIVE, 30));
    }

    /**
     * ob_cluster_id is not the table's primary key; the generated id is read back because
     * ob_tenant references that id. Tenant 1001 named t1 matches the tags saveSqlRow writes.
     */
    private void addCluster() {
        jdbc.update("INSERT INTO ob_cluster (name, ob_cluster_id, ob_version) VALUES (?, ?, '4.3.5.0')",
                clusterName, obClusterId);
        Long clusterId = jdbc.queryForObject("SELECT id FROM ob_cluster WHERE ob_cluster_id = ?", Long.class,
                obClusterId);
        jdbc.update("INSERT INTO ob_tenant (cluster_id, ob_tenant_id, name) VALUES (?, 1001, 't1')", clusterId);
        jobs.refreshAlarmTargets();
    }

    /**
     * Builds an enabled, auto-resolving rule that is evaluated every second with a 60 second
     * resolve timeout. It has a single target covering the whole cluster with nothing excluded,
     * and a single level-2 detect rule "metric > 80" with no duration. The alarm type is returned
     * because poll finds the event by it.
     */
    private String createRule(String alarmType, OcpAlarmScope scope, String metric) {
        OcpAlarmRule rule = new OcpAlarmRule();
        rule.setAlarmType(alarmType);
        rule.setAppType(OcpAppType.OCEANBASE);
        rule.setScope(scope);
        rule.setIsEnabled(true);
        rule.setAutoResolved(true);
        rule.setEvaluationIntervalSeconds(1);
        rule.setResolveTimeoutSeconds(60);
        rule.setAlarmTargets(Collections.singletonList(AlarmTarget.builder().appType(OcpAppType.OCEANBASE)
                .scope(scope).includeTargets(new ArrayList<>(Collections.singletonList(AlarmTargetInstance.builder()
                        .cluster(AlarmTargetInstance.AlarmTargetCluster.builder().obClusterId(obClusterId).build())
                        .build())))
                .excludeTargets(new ArrayList<>()).build()));
        rule.setAlarmDetectRules(new ArrayList<>(Collections.singletonList(OcpAlarmDetectRule.builder().level(2)
                .durationSeconds(0)
                .alarmExpression(AlarmExpression.builder().logicSymbol(MultiExpressionSymbol.AND)
                        .metric(metric).symbol(">").threshold("80").build())
                .build())));
        ruleService.create(rule);
        return alarmType;
    }

    /**
     * Timestamps are in seconds. The sample is dated 12 seconds back; for example, now = 1000
     * gives a sample at 988.
     */
    private void publish(String key, double value) {
        long now = System.currentTimeMillis() / 1000;
        Map<String, String> labels = new HashMap<>();
        labels.put("app", "OB");
        // The cluster name and id labels must equal the cluster added by addCluster for the sample
        // to fall under the rule's target.
        labels.put("ob_cluster_name", clusterName);
        labels.put("ob_cluster_id", String.valueOf(obClusterId));
        labels.put("svr_ip", "192.0.2.10");
        publishService.publishMinute(Collections.singletonList(new MetricLine(new Metric(key, labels), value, now - 12)));
    }

    /**
     * Writes one SQL aggregate row at the current second, whose tags name the cluster, tenant 1001
     * "t1" and the sql_alarm_type the metric expression selects.
     */
    private void saveSqlRow(String field, double value) {
        Map<String, String> tags = new HashMap<>();
        tags.put("ob_cluster_name", clusterName);
        tags.put("ob_cluster_id", String.valueOf(obClusterId));
        tags.put("ob_tenant_id", "1001");
        tags.put("tenant_name", "t1");
        tags.put("app", "OB");
        tags.put("sql_alarm_type", "CUSTOM_SQL_STAT");
        Map<String, Double> fields = new HashMap<>();
        fields.put(field, value);
        sqlAggregateDataService.batchSave(Collections.singletonList(SqlAggregateData.builder()
                .timestamp(System.currentTimeMillis() / 1000).tags(tags).fields(fields).build()));
    }

    /**
     * Poll with nothing done before each detection pass.
     */
    private String poll(String alarmType, String expected, int seconds) throws InterruptedException {
        return poll(alarmType, expected, seconds, () -> { });
    }

    /**
     * Runs the detection job until the rule's event has the expected status or time is up.
     */
    private String poll(String alarmType, String expected, int seconds, Runnable beforeEach)
            throws InterruptedException {
        // Reads the first event row of the alarm type, or null while none exists, so the loop
        // keeps going until an event appears.
        Supplier<String> status = () -> jdbc.queryForList("SELECT status FROM ocp2_alarm_event WHERE alarm_type = ?",
                String.class, alarmType).stream().findFirst().orElse(null);
        // seconds * 1000L multiplies as long, so a large seconds value cannot overflow int.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        // The deadline is checked before the status, and the status is read once more after the
        // loop. A timeout therefore returns the last actual status, which the caller's
        // assertEquals reports.
        while (System.currentTimeMillis() < deadline && !expected.equals(status.get())) {
            // Runs before every pass; the resolve case uses it to publish a fresh value of 5 each
            // time, so data below the threshold stays current.
            beforeEach.run();
            jobs.alarmDetectOnce();
            Thread.sleep(1500);
        }
        return status.get();
    }
}
