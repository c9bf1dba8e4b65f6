/*
 * JPA entity for one row of the ocp2_alarm_overview table, which holds a per-task alarm summary: a
 * count, a start and end time window, and an activation time. Lombok generates the accessors,
 * equals/hashCode and the no-argument constructor that JPA needs. Free-form details are kept as
 * JSON text in extraData and parsed only when calcExtraData is called.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import com.veldevel.ocp.alarm.model.OcpAlarmOverviewExtraData;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Data
@NoArgsConstructor
@Entity
@Table(name = "ocp2_alarm_overview")
public class OcpAlarmOverviewEntity {

    /**
     * Filled in by the database identity column on insert, so it stays null until the entity is
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "rule_type")
    private String ruleType;

    @Column(name = "alarm_type")
    private String alarmType;

    @Column(name = "alarm_target")
    private String alarmTarget;

    @Column(name = "app_type")
    private String appType;

    @Column(name = "scope")
    private String scope;

    @Column(name = "count")
    private Long count;

    @Column(name = "extra_data", nullable = false)
    private String extraData;

    @Column(name = "start_time", columnDefinition = "DATETIME")
    private OffsetDateTime startTime;

    @Column(name = "end_time", columnDefinition = "DATETIME")
    private OffsetDateTime endTime;

    /**
     * This is a primitive long, so an entity whose task id is never set holds 0 rather than null.
     */
    @Column(name = "task_id")
    private long taskId;

    @Column(name = "active_at", columnDefinition = "DATETIME")
    private OffsetDateTime activeAt;

    /**
     * Returns null when extraData is blank. Otherwise it parses the JSON into a new object on
     * every call, so changes to the result are not written back to extraData.
     */
    public OcpAlarmOverviewExtraData calcExtraData() {
        if (StringUtils.isBlank(extraData)) {
            return null;
        }
        return JsonUtils.fromJson(extraData, OcpAlarmOverviewExtraData.class);
    }

}
