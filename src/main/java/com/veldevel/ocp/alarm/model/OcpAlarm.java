package com.veldevel.ocp.alarm.model;

import com.veldevel.ocp.monitor.model.MetricGroup;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An alarm event. The property names are those of the event and history entities where both have
 * one, as it is copied to and from them by name; labels are converted by hand. Besides the getters
 * and setters, the fluent methods set a value and return this alarm.
 */
@Data
@NoArgsConstructor
public class OcpAlarm {

    private Long id;

    /**
     * Id of the event that a history row belongs to.
     */
    private Long alarmId;

    private OffsetDateTime gmtCreate;
    private OffsetDateTime gmtModified;
    private String alarmType;
    private OcpAppType appType;
    private OcpAlarmScope scope;
    private Integer level;
    private OcpAlarmStatus status;

    /**
     * Key of what the alarm is on, built from the target labels; unique with the alarm type.
     */
    private String target;

    /**
     * Key of the alarm target instance, stored to search by target.
     */
    private String queryAlarmTarget;

    private String summary;
    private String description;
    private OffsetDateTime activeAt;
    private OffsetDateTime resolvedAt;
    private OffsetDateTime updatedAt;
    private OffsetDateTime statusUpdatedAt;

    /**
     * When detection turned the alarm to firing.
     */
    private OffsetDateTime fireAt;

    private OcpLabels labels;

    /**
     * The labels that make up the target key, with their values.
     */
    private OcpLabels targetLabels;

    private Long alarmTemplateId;

    /**
     * Id of the alarm whose contingency plan raised this alarm.
     */
    private Long originalAlarmId;

    private String name;
    private String resolveComment;

    /**
     * Whether a self-cure plan exists for the alarm.
     */
    private Boolean containSelfcure;

    private Boolean autoResolved;

    /**
     * Names of the alarm groups that hold the alarm type.
     */
    private List<String> alarmGroups;

    private AlarmTarget alarmTarget;

    /**
     * The database cluster of the alarm as an alarm target.
     */
    private AlarmTarget obCluster;

    /**
     * Metrics to chart for the alarm.
     */
    private MetricGroup metricGroup;

    private MessagePush messagePush;

    public OcpAlarm alarmType(String alarmType) {
        this.alarmType = alarmType;
        return this;
    }

    public OcpAlarm appType(OcpAppType appType) {
        this.appType = appType;
        return this;
    }

    public OcpAlarm scope(OcpAlarmScope scope) {
        this.scope = scope;
        return this;
    }

    public OcpAlarm level(Integer level) {
        this.level = level;
        return this;
    }

    public OcpAlarm status(OcpAlarmStatus status) {
        this.status = status;
        return this;
    }

    public OcpAlarm target(String target) {
        this.target = target;
        return this;
    }

    public OcpAlarm activeAt(OffsetDateTime activeAt) {
        this.activeAt = activeAt;
        return this;
    }

    public OcpAlarm labels(OcpLabels labels) {
        this.labels = labels;
        return this;
    }

    /**
     * Whether notifications are set up for the alarm and how many of them were sent or not.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MessagePush {

        private boolean configured;
        private Integer successCount;
        private Integer noSuccessCount;
    }
}
