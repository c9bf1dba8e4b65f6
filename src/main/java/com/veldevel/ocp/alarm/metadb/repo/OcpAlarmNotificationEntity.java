/*
 * JPA entity for the ocp2_alarm_notification table, holding one notification row: its recipient,
 * channel, alarm type and level, status, message, send and retry data, and labels and alarm ids
 * kept as JSON text. Lombok generates the getters, setters, builder and both constructors. The
 * repository reads and updates these rows by status, retry count and timestamps. The inMemory flag
 * is marked transient, so JPA never stores or loads it.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ocp2_alarm_notification")
public class OcpAlarmNotificationEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    /**
     * JPA leaves this column out of its INSERT and UPDATE statements, so setting it in Java has no
     * effect on the row. The value is only filled when a row is read back, and the pending and
     * failed queries filter on it.
     */
    @Column(name = "gmt_create", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime gmtCreate;

    /**
     * Like gmtCreate, JPA never writes this column. The sending-timeout query compares it against
     * a cutoff.
     */
    @Column(name = "gmt_modified", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime gmtModified;

    /**
     * 接收人的 uid
     */
    @Column(name = "recipient_uid")
    private String recipientUid;

    @Column(name = "recipient_addr")
    private String recipientAddr;

    @Column(name = "channel_id")
    private Long channelId;

    @Column(name = "app_type")
    private String appType;

    @Column(name = "alarm_type")
    private String alarmType;

    @Column(name = "level")
    private Integer level;

    @Column(name = "status")
    private String status;

    /**
     * The Java name drops the "is" prefix of the column, so builders and setters use aggregated.
     */
    @Column(name = "is_aggregated")
    private Boolean aggregated;

    @Column(name = "message")
    private String message;

    @Column(name = "message_type")
    private String messageType;

    @Column(name = "channel_response")
    private String channelResponse;

    @Column(name = "generated_at")
    private OffsetDateTime generatedAt;

    @Column(name = "sent_at")
    private OffsetDateTime sentAt;

    /**
     * The pending and sending-timeout queries only pick rows where this is 0. The failed query
     * picks rows up to a caller-given bound.
     */
    @Column(name = "retry_times")
    private Integer retryTimes;

    /**
     * Stored as raw text; nothing in this class parses or checks the JSON.
     */
    @Column(name = "labels_json")
    private String labelsJson;

    @Column(name = "alarm_ids_json")
    private String alarmIdsJson;

    @Column(name = "scope")
    private String scope;


    // Transient fields

    @Transient
    private boolean inMemory;

}
