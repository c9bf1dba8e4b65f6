package com.veldevel.ocp.alarm.metadb.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;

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
 * One alarm rule per alarm type, stored in ocp2_alarm_rule. Its detect rules live in
 * ocp_alarm_detect_rule, joined on alarm_type.
 * <p>
 * The four text columns holding JSON (names, templates and targets) share their property names
 * with maps and lists of the API model, so they are left out of JSON copies; the converter fills
 * them on both sides by hand.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ocp2_alarm_rule")
public class OcpAlarmRuleEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    /**
     * Filled by the database; gmt_modified moves on every change of the row.
     */
    @Column(name = "gmt_create", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime gmtCreate;

    @Column(name = "gmt_modified", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime gmtModified;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "modified_by")
    private String modifiedBy;

    @Column(name = "alarm_type", nullable = false)
    private String alarmType;

    @Column(name = "app_type")
    private String appType;

    @Column(name = "scope")
    private String scope;

    @Column(name = "level")
    private Integer level;

    @Column(name = "duration_seconds")
    private Integer durationSeconds;

    @Column(name = "evaluation_interval_seconds")
    private Integer evaluationIntervalSeconds;

    @Column(name = "resolve_timeout_seconds")
    private Integer resolveTimeoutSeconds;

    @Column(name = "is_build_in")
    private Boolean isBuildIn;

    @Column(name = "is_enabled")
    private Boolean isEnabled;

    @Column(name = "auto_resolved")
    private Boolean autoResolved;

    @Column(name = "expression")
    private String expression;

    @Column(name = "match_conditions_json")
    private String matchConditionsJson;

    @Column(name = "target_labels_json")
    private String targetLabelsJson;

    @JsonIgnore
    @Column(name = "alarm_targets")
    private String alarmTargets;

    @JsonIgnore
    @Column(name = "name_i18n")
    private String nameI18n;

    @Column(name = "name_i18n_key")
    private String nameI18nKey;

    @JsonIgnore
    @Column(name = "summary_template_i18n")
    private String summaryTemplateI18n;

    @Column(name = "summary_template_i18n_key")
    private String summaryTemplateI18nKey;

    @JsonIgnore
    @Column(name = "description_template_i18n")
    private String descriptionTemplateI18n;

    @Column(name = "description_template_i18n_key")
    private String descriptionTemplateI18nKey;
}
