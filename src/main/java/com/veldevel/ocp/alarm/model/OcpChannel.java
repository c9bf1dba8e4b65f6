package com.veldevel.ocp.alarm.model;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldNameConstants;

/**
 * A notification channel. The property names are those of OcpAlarmChannelEntity where both have
 * one, as it is copied to and from the entity by name; the JSON columns and the i18n maps are
 * converted by hand.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@FieldNameConstants
public class OcpChannel extends OcpBasicTimeInfo {

    private Long id;

    /**
     * Name in the locale of the request.
     */
    private String name;

    private OffsetDateTime updateTime;
    private Boolean isDefault;
    private Boolean isEnabled;
    private OcpChannelType channelType;
    private OcpRecipientAddrSource recipientAddrSource;

    /**
     * What a successful reply of the channel contains; checked after each send.
     */
    private String responseValidation;

    private OcpChannelSettings channelSettings;
    private Boolean aggregationEnabled;
    private OcpAggregationRule aggregationRule;
    private Boolean recoverAggregationEnabled;
    private OcpAggregationRule recoverAggregationRule;

    /**
     * Seconds between repeated sends of a still active alarm, and how many times it is repeated.
     */
    private Integer repeatSendInterval;
    private Integer repeatSendCount;

    /**
     * Texts of the channel per locale, keyed like "name_zh_CN".
     */
    private Map<String, String> nameI18n;
    private Map<String, String> messageTemplateI18n;
    private Map<String, String> aggregationMessageTemplateI18n;
    private Map<String, String> recoverMessageTemplateI18n;
    private Map<String, String> recoverAggregationMessageTemplateI18n;

    /**
     * All texts of one locale, keyed by property name.
     */
    private Map<String, String> propertiesOfZhCN;
    private Map<String, String> propertiesOfZhTW;
    private Map<String, String> propertiesOfEnUS;
    private Map<String, String> propertiesOfJaJP;

    private ChannelMessageTemplateType channelMessageTemplateType;
}
