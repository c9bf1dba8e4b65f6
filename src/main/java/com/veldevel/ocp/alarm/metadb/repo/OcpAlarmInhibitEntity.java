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
 * An inhibition rule: while alarms of one set of types fire, alarms of the next set that share
 * the connected labels are inhibited. The rule chain is kept as YAML text.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ocp2_alarm_inhibit")
public class OcpAlarmInhibitEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "gmt_create", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime gmtCreate;

    @Column(name = "gmt_modified", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime gmtModified;

    @Column(name = "is_enabled")
    private Boolean isEnabled;

    @Column(name = "inhibit_rule_yaml")
    private String inhibitRuleYaml;

    @Column(name = "name_i18n")
    private String nameI18nJson;

    @Column(name = "name_i18n_key")
    private String nameI18nKey;

    @Column(name = "description_i18n")
    private String descriptionI18nJson;

    @Column(name = "description_i18n_key")
    private String descriptionI18nKey;
}
