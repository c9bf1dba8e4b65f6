/*
 * Writes values derived from an alarm object into that alarm's label map before merging: level
 * color, id and URL, last interval, status, timestamps and message type, plus a region alias for
 * the cluster name. The constructor requires the site URL and the alarm URL path so that URLs can
 * always be built. Later steps can overwrite keys set by earlier ones, so the order of steps in
 * enrich decides the final message_type.
 */
package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.configuration.LabelsConfiguration;
import com.veldevel.ocp.alarm.configuration.SystemConfiguration;
import com.veldevel.ocp.alarm.constants.AlarmConstants;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmMessageType;
import com.veldevel.ocp.alarm.model.OcpLabels;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

class LabelsRicher {

    private final LabelsConfiguration labelsConfiguration;
    private final SystemConfiguration systemConfiguration;

    /**
     * This formatter is used for the active and resolved times; the updated time is written with
     * toString instead.
     */
    private static DateTimeFormatter FORMATTER = AlarmConstants.DATE_TIME_FORMATTER;

    LabelsRicher(LabelsConfiguration labelsConfiguration, SystemConfiguration systemConfiguration) {
        Validate.notEmpty(labelsConfiguration.getAlarmUrlPath(), "alarmUrlPath in labelsConfiguration not set");
        Validate.notEmpty(systemConfiguration.getSiteUrl(), "siteUrl in systemConfiguration not set");
        this.labelsConfiguration = labelsConfiguration;
        this.systemConfiguration = systemConfiguration;
    }

    OcpLabels enrich(OcpAlarm alarm, OcpLabels labels) {
        Validate.notNull(labels, "labels in alarm is null");

        String levelColor = labels.get("alarm_level_color");
        // The color is recomputed whenever the alarm has a level, or when the labels lack one. An
        // existing color is kept only when the level is null; when both are missing, the lookup is
        // called with a null level.
        if (alarm.getLevel() != null || StringUtils.isEmpty(levelColor)) {
            labels.put("alarm_level_color", labelsConfiguration.getColorByLevel(alarm.getLevel()));
        }

        String alarmId = labels.get("alarm_id");
        // The alarm object's id takes precedence and always rebuilds the URL. Without it, a label
        // id is used only to fill a missing URL, and an existing URL is kept.
        if (alarm.getId() != null) {
            alarmId = alarm.getId().toString();
            labels.put("alarm_id", alarmId);
            labels.put("alarm_url", calcAlarmUrl(alarmId));
        } else if (StringUtils.isNotEmpty(alarmId)) {
            String alarmUrl = labels.get("alarm_url");
            if (StringUtils.isEmpty(alarmUrl)) {
                labels.put("alarm_url", calcAlarmUrl(alarmId));
            }
        }

        ConditionalExecutor.ifNotEmpty(generateLastInterval(alarm), t -> labels.put("alarm_last_interval", t));
        ConditionalExecutor.ifNotNull(alarm.getStatus(), t -> labels.put("alarm_status", t.toString()));
        // ACTIVE, then UPDATED, then RESOLVED each set message_type, so a resolved alarm always
        // ends with RECOVERY, whatever timestamps it also has.
        ConditionalExecutor.ifNotNull(alarm.getActiveAt(), t -> {
            labels.put("alarm_active_at", FORMATTER.format(t));
            labels.put("message_type", OcpAlarmMessageType.ALARM.toString());
        });

        ConditionalExecutor.ifNotNull(alarm.getUpdatedAt(), t -> {
            labels.put("alarm_updated_at", t.toString());
            labels.put("message_type", OcpAlarmMessageType.ALARM.toString());
        });

        ConditionalExecutor.ifNotNull(alarm.getResolvedAt(), t -> {
            labels.put("alarm_resolved_at", FORMATTER.format(t));
            labels.put("message_type", OcpAlarmMessageType.RECOVERY.toString());
        });

        // The cluster name is copied to obregion only when it is non-empty, so an existing
        // obregion survives otherwise.
        String obClusterName = labels.get("ob_cluster_name");
        if (StringUtils.isNotEmpty(obClusterName)) {
            labels.put("obregion", obClusterName);
        }
        return labels;
    }

    private String calcAlarmUrl(String alarmId) {
        // The three parts are joined with no separator added, so any slash must already be in the
        // configured site URL or path.
        return systemConfiguration.getSiteUrl() + labelsConfiguration.getAlarmUrlPath() + alarmId;
    }

    /**
     * Returns null when either time is missing, and "N/A" when activation is later than the last
     * modification. Otherwise it returns an ISO-8601 duration string; for example, 90 seconds
     * apart gives "PT1M30S".
     */
    static String generateLastInterval(OcpAlarm alarm) {
        OffsetDateTime activeAt = alarm.getActiveAt();
        OffsetDateTime gmtModified = alarm.getGmtModified();
        if (activeAt == null || gmtModified == null) {
            return null;
        } else if (activeAt.isAfter(gmtModified)) {
            return "N/A";
        }
        Duration duration = Duration.between(activeAt, gmtModified);
        return duration.toString();
    }

}
