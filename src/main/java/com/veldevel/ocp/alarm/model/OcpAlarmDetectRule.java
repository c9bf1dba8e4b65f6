package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * One level of an alarm rule: the condition that raises the alarm at this level, how long it must
 * hold and how often it is evaluated. The property names are those of OcpAlarmDetectRuleEntity,
 * as it is copied to the entity by name.
 * <p>
 * Rules sort by level, the most severe (lowest) first. Two rules are equal when what they detect is
 * the same: alarm type, metrics, expression, level and timings; ids, template, marks and times do
 * not count.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class OcpAlarmDetectRule implements Comparable<OcpAlarmDetectRule> {

    private static final Comparator<OcpAlarmDetectRule> ORDER =
            Comparator.comparing(OcpAlarmDetectRule::getLevel, Comparator.nullsLast(Comparator.naturalOrder()))
                    .thenComparing(OcpAlarmDetectRule::getExpression, Comparator.nullsFirst(Comparator.naturalOrder()));

    private Long id;
    private Long alarmTemplateId;

    @EqualsAndHashCode.Include
    private String alarmType;

    /**
     * Alarm metrics of the expression, comma-separated.
     */
    @EqualsAndHashCode.Include
    private String alarmMetric;

    @EqualsAndHashCode.Include
    private ExpressionType expressionType;

    /**
     * The condition as text: a metric expression, the JSON of a log alarm, or empty for events.
     */
    @EqualsAndHashCode.Include
    private String expression;

    @EqualsAndHashCode.Include
    private Integer level;

    @EqualsAndHashCode.Include
    private Integer durationSeconds;

    @EqualsAndHashCode.Include
    private Integer evaluationIntervalSeconds;

    @EqualsAndHashCode.Include
    private Integer resolveTimeoutSeconds;

    /**
     * Whether this is a built-in rule rather than one the user defined.
     */
    private Boolean isDefault;

    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;

    /**
     * Recommendation mark, see AlarmModifyMarkType.
     */
    private Integer modifyMark;

    private List<AlarmTarget> alarmTargets;

    /**
     * The condition of a LOG rule.
     */
    private LogAlarm logAlarm;

    /**
     * The condition of a METRIC or LOGSTAT rule.
     */
    private AlarmExpression alarmExpression;

    /**
     * @return the alarm metrics, trimmed, without empty ones
     */
    @JsonIgnore
    public List<String> getAlarmMetrics() {
        if (StringUtils.isBlank(alarmMetric)) {
            return Collections.emptyList();
        }
        return Arrays.stream(alarmMetric.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }

    @Override
    public int compareTo(OcpAlarmDetectRule other) {
        return ORDER.compare(this, other);
    }
}
