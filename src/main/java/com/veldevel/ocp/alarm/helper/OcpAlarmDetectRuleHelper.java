/*
 * Static checks and selection rules for alarm detect rules. The validation methods throw
 * BadRequestException with a specific error code on the first violation: invalid log keyword
 * regexes, over-long expressions, mismatched evaluation intervals, durations shorter than the
 * interval, and duplicate levels. The selection methods choose between user-modified and default
 * rules. Some decide for the whole list and one decides per alarm type. None of them keep state,
 * but validateAlarmDetectRules sorts the list it is given.
 */
package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.metadb.repo.CombineAlarmDetectRuleDo;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmDetectRuleEntity;
import com.veldevel.ocp.alarm.model.LogAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmDetectRule;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

@Slf4j
public class OcpAlarmDetectRuleHelper {

    /**
     * A null log alarm or an empty keyword list passes. Each include and exclude keyword is
     * compiled as a regex, and the first one that fails is reported with that keyword.
     */
    public static void validateLogAlarm(LogAlarm logAlarm) {
        if (logAlarm == null) {
            return;
        }

        if (logAlarm.getIncludeKeywords() != null &&
                !CollectionUtils.isEmpty(logAlarm.getIncludeKeywords().getKeywords())) {
            for (String keyword : logAlarm.getIncludeKeywords().getKeywords()) {
                validateLogAlarmRegexp(keyword);
            }
        }

        if (logAlarm.getExcludeKeywords() != null &&
                !CollectionUtils.isEmpty(logAlarm.getExcludeKeywords().getKeywords())) {
            for (String keyword : logAlarm.getExcludeKeywords().getKeywords()) {
                validateLogAlarmRegexp(keyword);
            }
        }
    }

    private static void validateLogAlarmRegexp(String keyword) {
        try {
            Pattern.compile(keyword);
        } catch (PatternSyntaxException e) {
            throw new BadRequestException(ErrorCodes.ALARM_LOG_KEYWORD_REGEXP_INVALID, keyword);
        }
    }

    /**
     * Interval and duration checks run only when the first rule is not a log alarm. Every rule
     * must share the first rule's evaluation interval. With autoResolved, a positive duration
     * below the interval is rejected: with an interval of 60, a duration of 30 fails, while 0,
     * null or 60 pass.
     */
    public static void validateAlarmDetectRules(boolean autoResolved, List<OcpAlarmDetectRule> detectRules) {
        if (CollectionUtils.isEmpty(detectRules)) {
            return;
        }

        if (detectRules.get(0).getLogAlarm() == null) {
            Integer evaluationIntervalSeconds = detectRules.get(0).getEvaluationIntervalSeconds();
            detectRules.forEach(detectRule -> {
                if (StringUtils.isNotEmpty(detectRule.getExpression()) && detectRule.getExpression().length() > 2048) {
                    throw new BadRequestException(ErrorCodes.ALARM_EXPRESSION_TOO_LONG);
                }

                Integer durationSeconds = detectRule.getDurationSeconds();
                if (!detectRule.getEvaluationIntervalSeconds().equals(evaluationIntervalSeconds)) {
                    throw new BadRequestException(ErrorCodes.ALARM_MULTI_EVALUATION_NOT_EQUAL);
                } else if (autoResolved && durationSeconds != null) {
                    if (durationSeconds > 0 && durationSeconds < evaluationIntervalSeconds) {
                        throw new BadRequestException(ErrorCodes.ALARM_DURATION_LESS_THAN_EVALUATION, durationSeconds,
                                evaluationIntervalSeconds);
                    }
                }
            });
        }
        // Sorts the caller's list in place using the rules' natural order. When the first sorted
        // rule has an alarm expression, it then rejects any two neighbours with the same level.
        Collections.sort(detectRules);
        if (detectRules.get(0).getAlarmExpression() != null) {
            for (int i = 1; i < detectRules.size(); i++) {
                if (detectRules.get(i).getLevel() == detectRules.get(i - 1).getLevel()) {
                    throw new BadRequestException(ErrorCodes.ALARM_LEVEL_SHOULD_NOT_EQUAL);
                }
            }
        }
    }

    /**
     * Decides for the whole list: if any rule is user-defined, only user-defined rules are
     * returned and every default is dropped.
     */
    public static List<OcpAlarmDetectRuleEntity> filterAlarmDetectRules(List<OcpAlarmDetectRuleEntity> entities) {
        List<OcpAlarmDetectRuleEntity> defaultRules = new ArrayList<>();
        List<OcpAlarmDetectRuleEntity> definedRules = new ArrayList<>();
        entities.forEach(entity -> {
            if (entity.getIsDefault()) {
                defaultRules.add(entity);
            } else {
                definedRules.add(entity);
            }
        });
        return !definedRules.isEmpty() ? definedRules : defaultRules;
    }

    /**
     * An empty or null input gives an empty list. If no entity is user-modified, the input list
     * itself is returned.
     */
    public static List<CombineAlarmDetectRuleDo> getEffectCombineAlarmDetectRules(List<CombineAlarmDetectRuleDo> entities) {
        if (CollectionUtils.isEmpty(entities)) {
            return Collections.emptyList();
        }
        // prefer user modified records, fall back to defaults
        List<CombineAlarmDetectRuleDo> userModifiedEntities = entities.stream().filter(entity -> !entity.getIsDefault())
                .collect(Collectors.toList());
        return CollectionUtils.isEmpty(userModifiedEntities) ? entities : userModifiedEntities;
    }

    /**
     * Works the same way as the combine-rule variant: the user-modified subset if there is one,
     * otherwise the input list itself.
     */
    public static List<OcpAlarmDetectRule> getEffectAlarmDetectRules(List<OcpAlarmDetectRule> detectRules) {
        if (CollectionUtils.isEmpty(detectRules)) {
            return Collections.emptyList();
        }
        // prefer user modified records, fall back to defaults
        List<OcpAlarmDetectRule> userModifiedEntities = detectRules.stream().filter(entity -> !entity.getIsDefault())
                .collect(Collectors.toList());
        return CollectionUtils.isEmpty(userModifiedEntities) ? detectRules : userModifiedEntities;
    }

    /**
     * 此方法主要用于分离用户修改的和默认的rules
     */
    public static Map<String, List<OcpAlarmDetectRule>> filterAllAlarmDetectRules(
            List<OcpAlarmDetectRuleEntity> entities,
            Function<OcpAlarmDetectRuleEntity, OcpAlarmDetectRule> entity2dto) {
        if (CollectionUtils.isEmpty(entities)) {
            return Collections.emptyMap();
        }
        Map<String, List<OcpAlarmDetectRule>> alarmTypeRules = new HashMap<>();
        // Alarm types that have at least one user-defined rule. For those types only the user
        // rules are kept, while other types keep their defaults. For example, if type A has a
        // default and a user rule and type B has only a default, A maps to its user rule and B to
        // its default.
        Set<String> definedRulesAlarmTypes = new HashSet<>();
        entities.forEach(rule -> {
            if (!rule.getIsDefault()) {
                definedRulesAlarmTypes.add(rule.getAlarmType());
            }
        });
        List<OcpAlarmDetectRuleEntity> userDefinedAlarmDetectRules = entities.stream()
                .filter(entity -> definedRulesAlarmTypes.contains(entity.getAlarmType()) && !entity.getIsDefault())
                .collect(Collectors.toList());
        List<OcpAlarmDetectRuleEntity> defaultAlarmDetectRules = entities.stream()
                .filter(entity -> !definedRulesAlarmTypes.contains(entity.getAlarmType()))
                .collect(Collectors.toList());
        // User rules are added before defaults, and each list keeps the input order within its own
        // group.
        userDefinedAlarmDetectRules.forEach(entity -> {
            OcpAlarmDetectRule detectRule = entity2dto.apply(entity);
            addAlarmDetectRule(alarmTypeRules, detectRule);
        });
        defaultAlarmDetectRules.forEach(entity -> {
            OcpAlarmDetectRule detectRule = entity2dto.apply(entity);
            addAlarmDetectRule(alarmTypeRules, detectRule);
        });
        return alarmTypeRules;
    }

    /**
     * Groups rules by alarm type and creates a type's list on its first rule.
     */
    private static void addAlarmDetectRule(Map<String, List<OcpAlarmDetectRule>> alarmTypeRules,
            OcpAlarmDetectRule detectRule) {
        List<OcpAlarmDetectRule> list = alarmTypeRules.get(detectRule.getAlarmType());
        if (CollectionUtils.isEmpty(list)) {
            list = new ArrayList<>();
            list.add(detectRule);
            alarmTypeRules.put(detectRule.getAlarmType(), list);
        } else {
            list.add(detectRule);
        }
    }

}
