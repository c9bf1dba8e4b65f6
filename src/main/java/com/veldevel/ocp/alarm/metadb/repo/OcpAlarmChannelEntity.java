/*
 * JPA entity mapping one row of the ocp2_alarm_channel table, with Lombok generating accessors,
 * constructors and a builder. Channel settings, aggregation rules and localized texts are held as
 * raw strings, so this class does no parsing or validation of their contents.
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

@Entity
@Table(name = "ocp2_alarm_channel")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class OcpAlarmChannelEntity {
    /**
     * With IDENTITY the database assigns the key during insert, so id stays null on a new instance
     * until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(nullable = false, name = "id")
    private Long id;

    /**
     * Because insertable and updatable are false, JPA never writes this column. Its value comes
     * from the database and appears only when the row is loaded or refreshed.
     */
    @Column(columnDefinition = "DATETIME", insertable = false, updatable = false, name = "gmt_create")
    private OffsetDateTime gmtCreate;

    @Column(columnDefinition = "DATETIME", insertable = false, updatable = false, name = "gmt_modified")
    private OffsetDateTime gmtModified;

    /**
     * Unlike gmtModified, this timestamp is written by the application.
     */
    @Column(columnDefinition = "DATETIME", name = "update_time")
    private OffsetDateTime updateTime;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "modified_by")
    private String modifiedBy;

    /**
     * The wrapper type lets a NULL column come through as null, distinct from false.
     */
    @Column(name = "is_default")
    private Boolean isDefault;

    @Column(name = "last_sent_at")
    private OffsetDateTime lastSentAt;

    @Column(name = "channel_type")
    private String channelType;

    @Column(name = "recipient_addr_source")
    private String recipientAddrSource;

    @Column(name = "response_validation")
    private String responseValidation;

    @Column(name = "channel_settings_json")
    private String channelSettingsJson;

    /**
     * Lombok names the Boolean accessors getAggregationEnabled and setAggregationEnabled, without
     * the is_ prefix the column carries.
     */
    @Column(name = "is_aggregation_enabled")
    private Boolean aggregationEnabled;

    @Column(name = "aggregation_rule_json")
    private String aggregationRuleJson;

    @Column(name = "is_recover_aggregation_enabled")
    private Boolean recoverAggregationEnabled;

    @Column(name = "recover_aggregation_rule_json")
    private String recoverAggregationRuleJson;

    /**
     * Each text is stored twice, as an i18n column and as a separate key column.
     */
    @Column(name = "name_i18n")
    private String nameI18nJson;

    @Column(name = "name_i18n_key")
    private String nameI18nKey;

    @Column(name = "message_template_i18n")
    private String messageTemplateI18nJson;

    @Column(name = "message_template_i18n_key")
    private String messageTemplateI18nKey;

    @Column(name = "aggregation_message_template_i18n")
    private String aggregationMessageTemplateI18nJson;

    @Column(name = "aggregation_message_template_i18n_key")
    private String aggregationMessageTemplateI18nKey;

    @Column(name = "recover_message_template_i18n")
    private String recoverMessageTemplateI18nJson;

    @Column(name = "recover_message_template_i18n_key")
    private String recoverMessageTemplateI18nKey;

    @Column(name = "recover_aggregation_message_template_i18n")
    private String recoverAggregationMessageTemplateI18nJson;

    @Column(name = "recover_aggregation_message_template_i18n_key")
    private String recoverAggregationMessageTemplateI18nKey;

    @Column(name = "is_enabled")
    private Boolean isEnabled;

    /**
     * Integer wrappers map a NULL column to null rather than zero.
     */
    @Column(name = "repeat_send_interval")
    private Integer repeatSendInterval;

    @Column(name = "repeat_send_count")
    private Integer repeatSendCount;
}
