/*
 * Maps a row of ocp2_alarm_subscription to fields set through the builder or setters. The database
 * fills the id on insert, along with both timestamps, which the entity never writes. The JSON
 * columns and the comma-joined app type list are stored as raw text. Parsing them when read and
 * building them when written are left to the code that uses the entity.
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
 * A user's alarm subscription. Condition, level channels and rate limits are JSON text;
 * appTypeList is a comma-joined list of app types.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ocp2_alarm_subscription")
public class OcpAlarmSubscriptionEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    /**
     * insertable and updatable are false, so JPA leaves these columns out of its INSERT and UPDATE
     * statements, and values set on the entity are never saved.
     */
    @Column(name = "gmt_create", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime gmtCreate;

    @Column(name = "gmt_modified", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime gmtModified;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "modified_by")
    private String modifiedBy;

    @Column(name = "uid")
    private String uid;

    /**
     * The is_enabled column maps to the property enabled here, not isEnabled as on the rule and
     * inhibit entities, so JPQL or criteria filters must name enabled.
     */
    @Column(name = "is_enabled")
    private Boolean enabled;

    @Column(name = "message_language")
    private String messageLanguage;

    @Column(name = "receive_recover_message")
    private Boolean receiveRecoverMessage;

    @Column(name = "app_type_list", nullable = false)
    private String appTypeList;

    @Column(name = "condition_json")
    private String conditionJson;

    @Column(name = "level_channels_settings_json")
    private String levelChannelsSettingsJson;

    @Column(name = "channels_rate_limit_json")
    private String channelsRateLimitJson;
}
