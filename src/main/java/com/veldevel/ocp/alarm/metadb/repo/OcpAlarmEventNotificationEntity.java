/*
 * JPA mapping of a link row that ties an alarm id to a notification id in
 * ocp_alarm_event_notification. The Lombok builder creates new rows, while the no-argument
 * constructor serves JPA when reading them.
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

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ocp_alarm_event_notification")
public class OcpAlarmEventNotificationEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    /**
     * Never written by JPA, so the value comes from the database and is null on an entity built in
     * memory before it is saved and reloaded.
     */
    @Column(name = "create_time", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(name = "alarm_id", nullable = false)
    private Long alarmId;

    @Column(name = "alarm_notification_id", nullable = false)
    private Long alarmNotificationId;
}
