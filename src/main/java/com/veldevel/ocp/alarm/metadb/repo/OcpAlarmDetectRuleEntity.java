/*
 * Maps one row of ocp_alarm_detect_rule. Each row is a detection rule bound to an alarm template
 * and an alarm type, with an expression, a level and timing settings. Lombok generates accessors,
 * both constructors and a builder.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Slf4j
@Entity
@Table(name = "ocp_alarm_detect_rule")
public class OcpAlarmDetectRuleEntity implements Serializable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;
    /**
     * This column is also the join column of alarmTemplate. Set this field to change the template
     * link, because the relation below can neither insert nor update it.
     */
    @Column(name = "alarm_template_id", nullable = false)
    private Long alarmTemplateId;

    /**
     * The template is loaded eagerly with each rule and left out of JSON output. If no template
     * row has this id, the field stays null and no error is raised. Id 0, which the repository's
     * combined query treats as a special case, is one such value.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "alarm_template_id", nullable = false, insertable = false, updatable = false)
    @JsonIgnore
    @NotFound(action = NotFoundAction.IGNORE)
    private OcpAlarmTemplateEntity alarmTemplate;

    @Column(name = "alarm_type")
    private String alarmType;

    /**
     * The repository's native query matches this value with FIND_IN_SET, so it can hold a
     * comma-separated list of metrics.
     */
    @Column(name = "alarm_metric")
    private String alarmMetric;

    @Column(name = "expression_type")
    private String expressionType;

    @Column(name = "expression")
    private String expression;

    @Column(name = "level")
    private Integer level;

    @Column(name = "duration_seconds")
    private Integer durationSeconds;

    @Column(name = "evaluation_interval_seconds")
    private Integer evaluationIntervalSeconds;

    @Column(name = "resolve_timeout_seconds")
    private Integer resolveTimeoutSeconds;

    /**
     * The repository uses this flag to delete only the rules with isDefault false. Its native
     * lookup compares the same column to an int, 1 or 0.
     */
    @Column(name = "is_default")
    private Boolean isDefault;

    /**
     * JPA never writes either timestamp, so the database must fill them. The values are read only
     * when a row is loaded.
     */
    @Column(name = "create_time", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(name = "update_time", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime updateTime;

    @Column(name = "modify_mark")
    private Integer modifyMark;

}
