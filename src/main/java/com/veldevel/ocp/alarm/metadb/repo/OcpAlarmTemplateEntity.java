package com.veldevel.ocp.alarm.metadb.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An alarm template: a named set of detect rules (ocp_alarm_detect_rule.alarm_template_id) with
 * its own targets. Template id 0 is the default template and has no row here.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ocp_alarm_template")
public class OcpAlarmTemplateEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    /**
     * Filled by the database; update_time moves on every change of the row and is the template's
     * version time.
     */
    @Column(name = "create_time", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(name = "update_time", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime updateTime;

    @Column(name = "app_type")
    private String appType;

    @Column(name = "is_enabled")
    private Boolean enabled;

    @Column(name = "is_built_in")
    private Boolean builtIn;

    @Column(name = "alarm_targets_json")
    private String alarmTargetsJson;

    @Column(name = "name_i18n")
    private String nameI18nJson;

    @Column(name = "name_i18n_key")
    private String nameI18nKey;

    @Column(name = "description_i18n")
    private String descriptionI18nJson;

    @Column(name = "description_i18n_key")
    private String descriptionI18nKey;

    /**
     * Read-only side of the link: rows are written through OcpAlarmDetectRuleEntity. Loaded
     * eagerly because templates are read outside transactions.
     */
    @JsonIgnore
    @OneToMany(mappedBy = "alarmTemplate", fetch = FetchType.EAGER)
    private List<OcpAlarmDetectRuleEntity> alarmDetectRules;
}
