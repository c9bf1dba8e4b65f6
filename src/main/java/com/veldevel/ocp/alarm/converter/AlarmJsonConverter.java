/*
 * Converts between JSON text and the alarm model types, mostly by delegating to JsonUtils:
 * fromJson for single objects and readValueList for arrays. The list and map parsers check for
 * blank input first, but they differ in what they return: channel rate limits and alarm targets
 * give an empty list, while level channels, string lists, id lists, maps and match conditions give
 * null. The single-object parsers, including toLogAlarm(String), pass their input straight to
 * JsonUtils without that check. LogAlarm and LogAlarmEntity are copied into each other field by
 * field over the same four fields.
 */
package com.veldevel.ocp.alarm.converter;

import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.ChannelsRateLimit;
import com.veldevel.ocp.alarm.model.LogAlarm;
import com.veldevel.ocp.alarm.model.OcpAggregationRule;
import com.veldevel.ocp.alarm.model.OcpAlarmFilterTimeRanges;
import com.veldevel.ocp.alarm.model.OcpChannelSettings;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.model.OcpLevelChannels;
import com.veldevel.ocp.alarm.model.OcpMatchCondition;
import com.veldevel.ocp.alarm.model.OcpSubscriptionCondition;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.model.alarm.LogAlarmEntity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AlarmJsonConverter {

    public String toJson(Object obj) {
        // Null input gives null output, without calling JsonUtils.
        return obj == null ? null : JsonUtils.toJsonString(obj);
    }

    public String toJsonByDefault(Object obj, String defaultStr) {
        // Same as toJson, except that null input returns the caller's defaultStr.
        return obj == null ? defaultStr : JsonUtils.toJsonString(obj);
    }

    public List<ChannelsRateLimit> toChannelsRateLimit(String json) {
        if (StringUtils.isBlank(json)) {
            return Collections.emptyList();
        }
        return JsonUtils.readValueList(json, ChannelsRateLimit.class);
    }

    public OcpLabels toOcpLabels(String json) {
        return JsonUtils.fromJson(json, OcpLabels.class);
    }

    public LogAlarm toLogAlarm(String json) {
        // Parses into the persistence entity first, then reuses the entity-to-model copy below.
        LogAlarmEntity entity = JsonUtils.fromJson(json, LogAlarmEntity.class);
        return toLogAlarm(entity);
    }

    public LogAlarm toLogAlarm(LogAlarmEntity entity) {
        // Copies only log levels, metric and the include and exclude keywords, so any other entity
        // field is dropped; a null entity throws NullPointerException at the first getter.
        return LogAlarm.builder()
                .logLevels(entity.getLogLevels())
                .metric(entity.getMetric())
                .includeKeywords(entity.getIncludeKeywords())
                .excludeKeywords(entity.getExcludeKeywords())
                .build();
    }

    public LogAlarmEntity toLogAlarm(LogAlarm dto) {
        // Reverse of the copy above, over the same four fields.
        return LogAlarmEntity.builder()
                .logLevels(dto.getLogLevels())
                .metric(dto.getMetric())
                .includeKeywords(dto.getIncludeKeywords())
                .excludeKeywords(dto.getExcludeKeywords())
                .build();
    }

    public static OcpSubscriptionCondition toOcpSubscriptionCondition(String json) {
        OcpSubscriptionCondition subscription = JsonUtils.fromJson(json, OcpSubscriptionCondition.class);
        // Fills in a missing subscription type from the template ids: null or empty ids mean
        // GROUP, and any ids mean TEMPLATE, so alarmTemplateIds [3] yields TEMPLATE. A type
        // already present is left untouched, and a null parse result is returned as is.
        if (subscription != null && subscription.getSubscriptionType() == null) {
            subscription.setSubscriptionType(CollectionUtils.isEmpty(subscription.getAlarmTemplateIds())
                    ? OcpSubscriptionCondition.SubscriptionType.GROUP
                    : OcpSubscriptionCondition.SubscriptionType.TEMPLATE);
            return subscription;
        }
        return subscription;
    }

    public List<OcpLevelChannels> toOcpLevelChannelsList(String json) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        return JsonUtils.readValueList(json, OcpLevelChannels.class);
    }

    public OcpAggregationRule toOcpAggregationRule(String json) {
        return JsonUtils.fromJson(json, OcpAggregationRule.class);
    }

    public OcpChannelSettings toOcpChannelSettings(String json) {
        return JsonUtils.fromJson(json, OcpChannelSettings.class);
    }

    /**
     * parse json format '["value"]' to List<String>
     */
    public List<String> toStringList(String json) {
        // Blank input, including null or whitespace only, gives null rather than an empty list.
        if (StringUtils.isBlank(json)) {
            return null;
        }
        return JsonUtils.readValueList(json, String.class);
    }

    /**
     * parse json format '[0]' to List<Long>
     */
    public List<Long> toIdList(String json) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        return JsonUtils.readValueList(json, Long.class);
    }

    /**
     * parse json format '{"key":"value"}' to Map<String, String>
     */
    public Map<String, String> toStringPair(String json) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        return JsonUtils.fromJson(json, HashMap.class);
    }

    /**
     * parse json format '{"key":0.1}' to Map<String, Double>
     */
    public Map<String, Double> toStringDoublePair(String json) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        return JsonUtils.fromJson(json, HashMap.class);
    }

    public List<OcpMatchCondition> toOcpMatchCondition(String json) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        return JsonUtils.readValueList(json, OcpMatchCondition.class);
    }

    public List<AlarmTarget> toAlarmTargets(String json) {
        // Blank input gives an empty list here, so callers can iterate without a null check.
        if (StringUtils.isBlank(json)) {
            return Collections.emptyList();
        }
        return JsonUtils.readValueList(json, AlarmTarget.class);
    }

    public OcpAlarmFilterTimeRanges toOcpAlarmFilterTimeRanges(String json) {
        return JsonUtils.fromJson(json, OcpAlarmFilterTimeRanges.class);
    }

}
