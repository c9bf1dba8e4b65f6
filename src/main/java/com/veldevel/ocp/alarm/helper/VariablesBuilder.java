/*
 * Builds the string maps used as template variables for alarm notifications. extendLabels fills an
 * alarm's own labels with values taken from the alarm's fields, then gathers per-metric values
 * into "values" and "value", then copies values under alias keys, all on the same labels object.
 * updateLabelsWhenFetch overwrites the status and timestamp labels on a fetched alarm and then
 * hands the alarm to LocaleDetector. buildFromNotification builds a separate map from a
 * notification's labels plus its message and receiver. All timestamps are formatted with the one
 * formatter taken from AlarmConstants.
 */
package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.constants.AlarmConstants;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmMessageType;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.model.OcpNotification;
import com.veldevel.ocp.common.host.HostUtils;
import com.veldevel.ocp.common.util.StringUtils;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class VariablesBuilder {

    private static DateTimeFormatter FORMATTER = AlarmConstants.DATE_TIME_FORMATTER;

    /**
     * One callback instance is shared by every call to LocaleDetector.detect in this class.
     */
    private static AlarmL10nLocaleCallBack alarmL10nLocaleCallBack = new AlarmL10nLocaleCallBack();

    /**
     * The steps run in this order so that the metric and alias steps can read labels derived from
     * the alarm; the labels object is changed in place and returned. Validate.notNull throws
     * NullPointerException when the alarm carries no labels.
     */
    OcpLabels extendLabels(OcpAlarm alarm, OcpAlarmRule rule, Map<String, String> labelsAlias) {
        OcpLabels labels = alarm.getLabels();
        Validate.notNull(labels, "labels in alarm cannot be null");
        Map<String, String> labelsFromAlarm = labelsFromAlarm(alarm);
        // Derived values only fill keys that are missing or empty, so a non-empty label already on
        // the alarm wins.
        putAllIfNotAbsent(labels, labelsFromAlarm);
        extendMetricValues(alarm.getLabels());
        return extendAlias(labels, labelsAlias);
    }

    /**
     * Example: metrics "cpu, mem" with cpu_value=80 and no mem_value gives values "80"; each name
     * is trimmed, so " mem" is looked up as mem_value.
     */
    void extendMetricValues(OcpLabels labels) {
        String metricsStr = labels.get("metrics");
        if (StringUtils.isBlank(metricsStr)) {
            return;
        }
        String[] metrics = metricsStr.split(",");
        List<String> values = new ArrayList<>();
        for (String metric : metrics) {
            String metricKey = String.format("%s_%s", metric.trim(), "value");
            if (labels.containsKey(metricKey)) {
                values.add(labels.get(metricKey));
            }
        }
        // Once metrics is non-blank, "values" is always written, even as an empty string when no
        // metric has a value.
        labels.put("values", String.join(",", values));
        // An existing "value" is kept; otherwise the first metric value found, in metrics order,
        // is used.
        if (!labels.containsKey("value") && !CollectionUtils.isEmpty(values)) {
            labels.put("value", values.get(0));
        }
    }

    /**
     * Unlike labelsFromAlarm, this overwrites existing keys. A null alarm or null labels make it a
     * no-op.
     */
    void updateLabelsWhenFetch(OcpAlarm alarm, Locale locale) {
        if (alarm == null) {
            return;
        }
        OcpLabels labels = alarm.getLabels();
        if (labels == null) {
            return;
        }
        ConditionalExecutor.ifNotNull(alarm.getStatus(), t -> labels.put("alarm_status", t.toString()));
        ConditionalExecutor.ifNotNull(alarm.getActiveAt(), t -> {
            labels.put("alarm_active_at", FORMATTER.format(t));
            labels.put("message_type", OcpAlarmMessageType.ALARM.toString());
        });
        ConditionalExecutor.ifNotNull(alarm.getUpdatedAt(), t -> {
            labels.put("alarm_updated_at", FORMATTER.format(t));
            labels.put("message_type", OcpAlarmMessageType.ALARM.toString());
        });
        // This block runs last, so a resolved alarm ends with message_type RECOVERY even when it
        // also has active and updated times.
        ConditionalExecutor.ifNotNull(alarm.getResolvedAt(), t -> {
            labels.put("alarm_resolved_at", FORMATTER.format(t));
            labels.put("message_type", OcpAlarmMessageType.RECOVERY.toString());
        });
        LocaleDetector.detect(locale, alarm, alarmL10nLocaleCallBack);
    }

    /**
     * Each entry copies the value of its key into its value's key, but only when the target is
     * absent and the source is non-null. Entries run in map iteration order, so a target filled by
     * one entry may serve as a source for a later one.
     */
    private OcpLabels extendAlias(OcpLabels labels, Map<String, String> labelsAlias) {
        for (Map.Entry<String, String> entry : labelsAlias.entrySet()) {
            String aliasLeft = entry.getKey();
            String aliasRight = entry.getValue();
            String valueLeft = labels.get(aliasLeft);
            if (valueLeft != null) {
                labels.putIfAbsent(aliasRight, valueLeft);
            }
        }
        // set obregion from the cluster name
        if (labels.containsKey("ob_cluster_name")) {
            // obregion is overwritten without a check, even when an alias has already set it.
            labels.put("obregion", labels.get("ob_cluster_name"));
        }
        return labels;
    }

    /**
     * Same alias copy as the private overload but without the obregion step; it changes the passed
     * map and returns it.
     */
    public Map<String, String> extendAlias(Map<String, String> labels, Map<String, String> labelsAlias) {
        for (Map.Entry<String, String> entry : labelsAlias.entrySet()) {
            String aliasLeft = entry.getKey();
            String aliasRight = entry.getValue();
            String valueLeft = labels.get(aliasLeft);
            if (valueLeft != null) {
                labels.putIfAbsent(aliasRight, valueLeft);
            }
        }
        return labels;
    }

    /**
     * Builds a fresh map, so nothing on the alarm changes here; empty strings and null values are
     * left out.
     */
    private Map<String, String> labelsFromAlarm(OcpAlarm alarm) {
        Map<String, String> labels = new HashMap<>();
        ConditionalExecutor.ifNotNull(alarm.getAppType(), t -> labels.put("app_type", t.toString()));
        ConditionalExecutor.ifNotEmpty(alarm.getAlarmType(), t -> labels.put("alarm_type", t));
        ConditionalExecutor.ifNotEmpty(alarm.getTarget(), t -> labels.put("alarm_target", t));
        ConditionalExecutor.ifNotNull(alarm.getScope(), t -> labels.put("alarm_scope", t.toString()));
        ConditionalExecutor.ifNotNull(alarm.getLevel(), t -> labels.put("alarm_level", t.toString()));
        ConditionalExecutor.ifNotNull(alarm.getStatus(), t -> labels.put("alarm_status", t.toString()));
        // alarm_updated_at is seeded with the activation time, because this method does not read
        // getUpdatedAt.
        ConditionalExecutor.ifNotNull(alarm.getActiveAt(), t -> {
            String activeAtStr = FORMATTER.format(t);
            labels.put("alarm_active_at", activeAtStr);
            labels.put("alarm_updated_at", activeAtStr);
            labels.put("message_type", OcpAlarmMessageType.ALARM.toString());
        });
        ConditionalExecutor.ifNotNull(alarm.getResolvedAt(), t -> {
            labels.put("alarm_resolved_at", FORMATTER.format(t));
            labels.put("message_type", OcpAlarmMessageType.RECOVERY.toString());
        });
        ConditionalExecutor.ifNotEmpty(alarm.getSummary(), t -> labels.put("alarm_summary", t));
        ConditionalExecutor.ifNotEmpty(alarm.getDescription(), t -> labels.put("alarm_description", t));
        // ocp_ip is always added, taken from the local host.
        labels.put("ocp_ip", HostUtils.getLocalIp());
        return labels;
    }

    /**
     * The notification labels are copied first, so message, message_json and receiver replace any
     * labels with the same names.
     */
    public Map<String, String> buildFromNotification(OcpNotification notification) {
        Map<String, String> valuesMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(notification.getLabels())) {
            valuesMap.putAll(notification.getLabels());
        }

        String message = notification.getMessage();
        valuesMap.put("message", message);
        valuesMap.put("message_json", message);
        valuesMap.put("receiver", notification.getRecipientAddr());
        return valuesMap;
    }

    /**
     * Adds keys missing from the target and replaces existing empty values. Example: a target
     * level of "" with a source level of WARN ends as WARN, while an existing ERROR stays.
     */
    private void putAllIfNotAbsent(Map<String, String> to, Map<String, String> from) {
        for (Map.Entry<String, String> entry : from.entrySet()) {
            to.putIfAbsent(entry.getKey(), entry.getValue());
            // if the existing value is empty, replace it with the source value
            if (StringUtils.isEmpty(to.get(entry.getKey()))) {
                to.put(entry.getKey(), entry.getValue());
            }
        }
    }

}
