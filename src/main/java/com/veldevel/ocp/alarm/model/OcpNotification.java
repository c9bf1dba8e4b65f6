package com.veldevel.ocp.alarm.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A notification: the message about one or more alarms to send to one recipient through one
 * channel, and its sending state. Field names equal those of OcpAlarmNotificationEntity where
 * both have one, as it is copied to and from the entity by property name; labels, alarm ids and
 * the aggregated flag are converted separately. Besides the getters and setters, the fluent
 * methods set a value and return this notification.
 */
@Data
@NoArgsConstructor
public class OcpNotification {

    private Long id;

    private OffsetDateTime gmtCreate;

    private OffsetDateTime gmtModified;

    private String recipientUid;

    private String recipientAddr;

    private Long channelId;

    private OcpAppType appType;

    private String alarmType;

    private OcpAlarmScope scope;

    private Integer level;

    private OcpNotificationStatus status;

    private OcpAlarmMessageType messageType;

    /**
     * Whether the message covers several alarms.
     */
    private Boolean isAggregated;

    private String message;

    private String channelResponse;

    private OffsetDateTime generatedAt;

    private OffsetDateTime sentAt;

    private Integer retryTimes;

    private OcpLabels labels;

    /**
     * Ids of the alarms the message is about.
     */
    private List<Long> alarmIds;

    /**
     * Whether the notification is only kept in memory and not stored.
     */
    private boolean inMemory;

    public Boolean isIsAggregated() {
        return isAggregated;
    }

    public OcpNotification appType(OcpAppType appType) {
        this.appType = appType;
        return this;
    }

    public OcpNotification alarmType(String alarmType) {
        this.alarmType = alarmType;
        return this;
    }

    public OcpNotification scope(OcpAlarmScope scope) {
        this.scope = scope;
        return this;
    }

    public OcpNotification level(Integer level) {
        this.level = level;
        return this;
    }

    public OcpNotification labels(OcpLabels labels) {
        this.labels = labels;
        return this;
    }

    public OcpNotification generatedAt(OffsetDateTime generatedAt) {
        this.generatedAt = generatedAt;
        return this;
    }

    public OcpNotification channelId(Long channelId) {
        this.channelId = channelId;
        return this;
    }

    public OcpNotification alarmIds(List<Long> alarmIds) {
        this.alarmIds = alarmIds;
        return this;
    }

    public OcpNotification message(String message) {
        this.message = message;
        return this;
    }

    public OcpNotification isAggregated(Boolean isAggregated) {
        this.isAggregated = isAggregated;
        return this;
    }

    public OcpNotification status(OcpNotificationStatus status) {
        this.status = status;
        return this;
    }
}
