/*
 * Maps one row of ocp2_alarm_send_statistics, with fields set through the builder or setters. The
 * database identity column fills the id on insert, and every other column is a nullable plain
 * value.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One row per notification sent to a user through a channel for a subscription; counted for
 * rate limits.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ocp2_alarm_send_statistics")
public class OcpAlarmSendStatisticsEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "uid")
    private String uid;

    @Column(name = "channel_id")
    private Long channelId;

    @Column(name = "subscription_id")
    private Long subscriptionId;

    /**
     * The send time. The statistics repository counts a user's rows at or after a window start on
     * this column, and deletes rows before a cut-off on it.
     */
    @Column(name = "sent_at")
    private OffsetDateTime sentAt;

    @Column(name = "notification_id")
    private Long notificationId;
}
