package com.veldevel.ocp.alarm.constants;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;

import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Constants shared by the alarm services.
 */
public final class AlarmConstants {

    private AlarmConstants() {
    }

    /**
     * Statuses of an alarm that is still going on: the same set as the literal 'Active', 'Silenced',
     * 'Inhibited' in the event queries.
     */
    public static final Set<OcpAlarmStatus> ACTIVED_ALARM_STATUSES =
            ImmutableSet.of(OcpAlarmStatus.ACTIVE, OcpAlarmStatus.SILENCED, OcpAlarmStatus.INHIBITED);

    /**
     * Statuses of an alarm that has ended: the same set as the literal 'Inactive', 'Expired',
     * 'Resolved' in the event queries.
     */
    public static final Set<OcpAlarmStatus> TERMINATED_ALARM_STATUSES =
            ImmutableSet.of(OcpAlarmStatus.INACTIVE, OcpAlarmStatus.EXPIRED, OcpAlarmStatus.RESOLVED);

    /**
     * Resolve timeout used when no detect rule gives one; the same 300 seconds that a rule which is
     * not auto-resolved gets.
     */
    public static final int DEFAULT_ALARM_RESOLVE_TIMEOUT_SECONDS = 300;

    /**
     * Template id of the rules that belong to no alarm template (the default template).
     */
    public static final Long DEFAULT_ALARM_TEMPLATE_ID = 0L;

    /**
     * Metrics whose monitor meta is looked up by metric name instead of by the metric key of the
     * alarm expression. No metric of the alarm metric metas needs it at present.
     */
    public static final Set<String> REGEX_METRICS = Collections.emptySet();

    /**
     * Display texts of each alarm level (1 is the most severe), searched by keyword.
     */
    public static final Map<Integer, List<String>> ALARM_LEVEL_DESC = ImmutableMap.of(
            1, ImmutableList.of("停服", "Fatal"),
            2, ImmutableList.of("严重", "Critical"),
            3, ImmutableList.of("警告", "Serious"),
            4, ImmutableList.of("注意", "Warning"),
            5, ImmutableList.of("提醒", "Info"));

    /**
     * Labels of the message sent when a channel is tested, so that its templates have values to show.
     */
    public static final Map<String, String> ALARM_RULE_ENVIRONMENT_DEFAULT_MAPPING = ImmutableMap.<String, String>builder()
            .put("app_type", "OCP")
            .put("alarm_type", "alarm_channel_test")
            .put("alarm_name", "Alarm channel test")
            .put("alarm_scope", "Service")
            .put("alarm_level", "5")
            .put("alarm_status", "Active")
            .put("alarm_target", "alarm channel")
            .put("alarm_summary", "This is a test message of the alarm channel.")
            .put("alarm_description", "This is a test message of the alarm channel.")
            .put("message_type", "ALARM")
            .build();

    /**
     * Labels of an alarm that are handed to the snapshot collecting task.
     */
    public static final List<String> COLLECT_ALARM_SNAPSHOT_ARG_KEYS = ImmutableList.of(
            "ob_cluster_name", "ob_cluster_id", "tenant_name", "ob_tenant_id", "svr_ip", "svr_port",
            "obproxy_cluster", "obproxy_cluster_id");

    /**
     * Format of the alarm_active_at and alarm_resolved_at labels.
     */
    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
}
