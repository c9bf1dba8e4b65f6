/*
 * Maps rows of ocp_alarm_event_record, each holding one change of an alarm event: the owning
 * alarmId plus the status, level and labels JSON at that point. OcpAlarmEventRecordRepository
 * reads them back a page at a time by alarmId.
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

/**
 * This table is used to record the change history of alarm events.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "ocp_alarm_event_record")
public class OcpAlarmEventRecordEntity {

    /**
     * The database identity column fills this on insert, so leave it null when building a new
     * record.
     */
    @Id
    @Column(name = "id", nullable = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * JPA never writes this column, so the database supplies its value; a freshly persisted
     * instance holds null here until it is reloaded.
     */
    @Column(name = "create_time", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(name = "alarm_id", nullable = false)
    private Long alarmId;

    @Column(name = "status", nullable = false)
    private String status;

    @Column(name = "level", nullable = false)
    private Integer level;

    @Column(name = "labels", nullable = false)
    private String labelsJson;

}
