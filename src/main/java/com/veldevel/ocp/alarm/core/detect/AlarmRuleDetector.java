/*
 * Evaluates one alarm rule on a schedule and turns metric evaluation results into alarms. The
 * constructor parses each detect-rule expression into a per-level evaluator, splits the rule's
 * targets into query batches and hands both to a MetricDetector. Each detect call queries every
 * batch, builds an OcpAlarm with value and threshold labels for each evaluated series, and records
 * matches and non-matches in an IDetectStateManager. The state manager then decides which alarms
 * are due to be sent under the resend interval. Due alarms pass through a merge step that either
 * uses a matching AlarmMergeService or collapses SQL-audit alarms per tenant.
 */
package com.veldevel.ocp.alarm.core.detect;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.configuration.LabelsConfiguration;
import com.veldevel.ocp.alarm.core.detect.expression.ExpressionEvaluateResult;
import com.veldevel.ocp.alarm.core.detect.expression.MultiExpression;
import com.veldevel.ocp.alarm.core.detect.expression.MultiExpressionEvaluateResult;
import com.veldevel.ocp.alarm.core.detect.metrics.IMetricsQuery;
import com.veldevel.ocp.alarm.core.detect.metrics.ISqlMetricQuery;
import com.veldevel.ocp.alarm.core.detect.metrics.MetricExpressionParser;
import com.veldevel.ocp.alarm.core.detect.parser.MultiExpressionParser;
import com.veldevel.ocp.alarm.helper.AlarmLabelsCalculator;
import com.veldevel.ocp.alarm.helper.AlarmTargetHelper;
import com.veldevel.ocp.alarm.helper.AlarmUnitHelper;
import com.veldevel.ocp.alarm.helper.PropertyI18nHelper;
import com.veldevel.ocp.alarm.helper.VariablesBuilder;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmDetectRule;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMeta;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMetaType;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.service.AlarmMergeService;
import com.veldevel.ocp.alarm.service.HostAlarmWrapperService;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;

/**
 * Keeps the rule, its parsed evaluators, the target batches, the detect schedule and a state
 * manager built from the rule, so detect results depend on earlier rounds on the same instance.
 */
@Slf4j
public class AlarmRuleDetector implements IDetector {

    @Getter
    private AtomicBoolean locked = new AtomicBoolean(false);

    @Getter
    @Setter
    private OffsetDateTime lastResolveAt = OffsetDateTime.now();

    @Getter
    private final OcpAlarmRule ocpAlarmRule;

    private final LabelsConfiguration labelsConfiguration;
    @Getter
    private final MetricDetector metricDetector;
    private final Map<String, OcpAlarmMetricMeta> metricMetas;

    /**
     * Maps a detect-rule level to the comma-joined metric names of its expression; a later rule
     * with the same level replaces the earlier entry.
     */
    private final Map<Integer, String> levelMetrics = new HashMap<>();
    /**
     * Threshold per metric name gathered from every parsed expression; after the detect rules are
     * sorted, a later rule's threshold for the same metric overwrites an earlier one. Read by
     * getAlarmLabelsForAllMetrics to fill alarm_threshold labels.
     */
    private final Map<String, Double> metricThreshold = new HashMap<>();

    /**
     * One Metric per distinct metric name used by any detect rule, passed unchanged to every
     * detectByMetrics call.
     */
    private final List<Metric> metricsForQuery;

    /**
     * Target batches built once in the constructor; detect runs one metric query per element, and
     * its size is given to the MetricDetector.
     */
    private final List<AlarmTarget> alarmTargets;

    /**
     * All rule target instances merged into one target; stays null when the rule has no detect
     * targets.
     */
    private AlarmTarget mergedAlarmTarget;

    private final IDetectStateManager detectStateManager;

    private final VariablesBuilder variablesBuilder = new VariablesBuilder();

    private final int evaluateIntervalSeconds;
    private final int resendIntervalSeconds;

    /**
     * Epoch milliseconds before which detect returns no alarms; it starts at the constructor
     * argument and is moved forward only after a full detection round.
     */
    private long nextDetectAtMillis;

    private final int alarmDetectTooManyTargetsAlarmThreshold;
    private final AlarmTargetService alarmTargetService;
    private final List<AlarmMergeService> alarmMergeServices;

    /**
     * Number of target instances per query batch when the rule has no SQL audit metric.
     */
    private final int targetBatchSizeOfQueryMetric = 10;

    /**
     * Passed to the MetricDetector as its metric interval.
     */
    private final Long detectMetricInterval = 30L;

    private static final String SAME_ALARM_RULE_DETECT_TOO_MANY_TARGETS = "same_alarm_rule_detect_too_many_targets";

    /**
     * Target labels kept when SQL-audit alarms are regrouped by tenant in mergeSqlAuditAlarms; any
     * other target label is dropped from the grouping key.
     */
    private final Set tenantTargetLabels = Sets.newHashSet("alarm_template_id", "ob_cluster_name",
            "ob_cluster_id", "tenant_name", "ob_tenant_id");

    /**
     * Validates the rule, then builds the evaluators, target batches, detector and state manager.
     * The assignment order matters: ocpAlarmRule must be set before buildAlarmTargetsForQuery
     * reads it, and alarmTargets must exist before the MetricDetector is built from its size. A
     * missing label configuration or sub-id, empty alarm type, target labels or detect rules, or a
     * non-positive evaluation interval throws at once.
     */
    public AlarmRuleDetector(final IMetricsQuery metricsQuery, final ISqlMetricQuery sqlMetricsQuery,
            final LabelsConfiguration labelsConfiguration, final OcpAlarmRule rule,
            final long detectStartAtMillis,
            final int alarmDetectTooManyTargetsAlarmThreshold,
            final int resendIntervalSeconds,
            final HostAlarmWrapperService hostAlarmWrapperService,
            AlarmTargetService alarmTargetService,
            List<AlarmMergeService> alarmMergeServices) {
        Validate.notNull(metricsQuery, "iMetricsQuery is null");
        Validate.notNull(labelsConfiguration, "labelsConfiguration is null");
        Validate.notNull(labelsConfiguration.getTargetSubId(), "targetSubId is null");
        Validate.notEmpty(rule.getAlarmType(), "alarmType should not be empty");
        Validate.notEmpty(rule.getTargetLabels(), "targetLabels should not be empty");
        Validate.notEmpty(rule.getAlarmDetectRules(), "alarm detect rules should not be empty");
        Validate.notNull(rule.getEvaluationIntervalSeconds(), "evaluateIntervalSeconds is null");
        Validate.isTrue(rule.getEvaluationIntervalSeconds() > 0,
                "evaluateIntervalSeconds must > 0");
        log.debug("Alarm rule detector, alarmRule={}", JsonUtils.toJsonString(rule));
        this.ocpAlarmRule = rule;
        this.evaluateIntervalSeconds = rule.getEvaluationIntervalSeconds();
        this.resendIntervalSeconds = resendIntervalSeconds;
        this.labelsConfiguration = labelsConfiguration;
        this.nextDetectAtMillis = detectStartAtMillis;
        this.alarmDetectTooManyTargetsAlarmThreshold = alarmDetectTooManyTargetsAlarmThreshold;
        this.alarmTargetService = alarmTargetService;
        this.alarmMergeServices = alarmMergeServices != null ? alarmMergeServices : Collections.emptyList();
        // Sorts the rule's own detect-rule list in place, so levelMultiExpressions and the
        // overwrites into levelMetrics and metricThreshold follow the rules' natural order.
        Collections.sort(rule.getAlarmDetectRules());
        List<LevelMultiExpression> levelMultiExpressions = new ArrayList<>();
        rule.getAlarmDetectRules().forEach(ruleRule -> {
            log.info("build for {}, expression {}", rule.getAlarmType(), ruleRule.getExpression());
            MultiExpressionParser parser = new MultiExpressionParser(
                    new StringReader(ruleRule.getExpression()));
            // A rule whose expression fails to parse or initialise is logged and left out, so that
            // level never matches, while the other levels are still built.
            try {
                MultiExpression multiExpression = parser.parse();
                multiExpression.initEvaluator(ruleRule.getDurationSeconds());
                LevelMultiExpression levelMultiExpression = new LevelMultiExpression(ruleRule.getLevel(),
                        multiExpression, ruleRule.getDurationSeconds());
                levelMultiExpressions.add(levelMultiExpression);
                levelMetrics.put(ruleRule.getLevel(), String.join(",", multiExpression.metrics()));
                metricThreshold.putAll(multiExpression.metricThreshold());
            } catch (Exception e) {
                log.error("parse expression {}, exception", ruleRule.getExpression(), e);
            }
        });
        this.alarmTargets = buildAlarmTargetsForQuery();
        this.metricDetector = new MetricDetector(rule, rule.getAlarmMetricMetas(),
                metricsQuery, sqlMetricsQuery, detectMetricInterval,
                levelMultiExpressions, hostAlarmWrapperService, alarmTargets.size());
        this.metricsForQuery = buildMetricsForQuery(rule.getAlarmDetectRules());
        log.info("metricsForQuery {}, alarmTargets {}", metricsForQuery,
                String.join(",", alarmTargets.stream()
                        .map(t -> AlarmTargetHelper.toString(t))
                        .collect(Collectors.toList())));
        this.detectStateManager = new AlarmRuleDetectStateManager(rule);
        // Keyed by the metric name parsed from each meta's expression rather than by the meta's
        // map key, because evaluation results and snapshots name metrics that way;
        // getDisplayValueLabels looks metas up with those names.
        this.metricMetas = new HashMap<>();
        for (String alarmMetric : this.ocpAlarmRule.getAlarmMetricMetas().keySet()) {
            OcpAlarmMetricMeta metricMeta = this.ocpAlarmRule.getAlarmMetricMetas().get(alarmMetric);
            Metric expr = MetricExpressionParser.parse(metricMeta.getMetricExpression());
            metricMetas.put(expr.getName(), metricMeta);
        }
        log.info("AlarmRuleDetector construct done, alarmType={}", rule.getAlarmType());
    }

    @Override
    public OffsetDateTime getVersionTime() {
        return OcpAlarmRule.getVersionTime(this.ocpAlarmRule);
    }

    @Override
    public long nextDetectAtMillis() {
        return nextDetectAtMillis;
    }

    @Override
    public AlarmDetectMetricResult detect(final OffsetDateTime now) {
        // The schedule check compares whole seconds: with next=10_500 ms and now=10_200 ms both
        // give 10, so the round runs instead of being skipped.
        long nextDetectAtMillis = nextDetectAtMillis();
        AlarmDetectMetricResult detectResult = new AlarmDetectMetricResult(getAlarmType());
        if (now.toInstant().toEpochMilli() / 1000 < nextDetectAtMillis / 1000) {
            detectResult.setAlarms(Collections.emptyList());
            return detectResult;
        }

        List<OcpAlarm> ocpAlarms = new ArrayList<>();
        detectResult.setAlarms(ocpAlarms);
        log.debug("alarmType {}, alarmTemplateId {}, alarmTargetsForQuery {}", getAlarmType(),
                this.ocpAlarmRule.getAlarmTemplateId(), this.alarmTargets);
        // When the rule's app type and scope carry explicit targets, each batch is queried with
        // its index; an empty batch list means no query runs at all.
        if (AlarmTargetHelper.isContainsAlarmTargets(this.ocpAlarmRule.getAppType(),
                this.ocpAlarmRule.getScope())) {
            for (int i = 0; i < this.alarmTargets.size(); i++) {
                AlarmTarget alarmTarget = this.alarmTargets.get(i);
                final AlarmDetectMetricResult metricResult = detectByMetrics(now, this.metricsForQuery,
                        alarmTarget, i);
                ocpAlarms.addAll(metricResult.getAlarms());
                detectResult.getAlarmMatchedTargets().addAll(metricResult.getAlarmMatchedTargets());
                detectResult.getAlarmTargets().addAll(metricResult.getAlarmTargets());
                detectResult.getContainValueAlarmTargets().addAll(metricResult.getContainValueAlarmTargets());
            }
        } else {
            // Without explicit targets a single query runs with a null target and index 0.
            final AlarmDetectMetricResult metricResult = detectByMetrics(now, this.metricsForQuery, null, 0);
            ocpAlarms.addAll(metricResult.getAlarms());
            detectResult.getAlarmMatchedTargets().addAll(metricResult.getAlarmMatchedTargets());
            detectResult.getAlarmTargets().addAll(metricResult.getAlarmTargets());
            detectResult.getContainValueAlarmTargets().addAll(metricResult.getContainValueAlarmTargets());
        }

        // Targets that had valid values but matched no level are reported to the state manager as
        // not matching, so their state can move on.
        Set<AlarmDetectTarget> notMatchedAlarmTargets = getNoMatchedTargets(detectResult.getAlarmTargets(),
                detectResult.getContainValueAlarmTargets(), detectResult.getAlarmMatchedTargets());
        detectStateManager.markTargetsAsNotMatch(now, notMatchedAlarmTargets);
        // Asks the state manager for alarms due across every evaluated target, not only the
        // matched ones, and appends them to the alarms already collected per batch.
        List<OcpAlarm> alarms = getDetectedAlarms(now, detectResult.getAlarmTargets());
        detectResult.getAlarms().addAll(alarms);
        detectResult.setDetected(CollectionUtils.isNotEmpty(detectResult.getAlarms()));
        // Resolved targets are taken after the match and not-match updates above, so they reflect
        // this round.
        detectResult.setResolvedAlarmTargets(
                detectStateManager.listResolvedTargets(now, detectResult.getAlarmTargets()));
        // Schedules the next round one evaluation interval after now, e.g. now plus 60 s for a
        // 60-second interval, regardless of what was detected.
        this.nextDetectAtMillis = now.plusSeconds(evaluateIntervalSeconds).toInstant().toEpochMilli();
        return detectResult;
    }

    public String getAlarmType() {
        return this.ocpAlarmRule.getAlarmType();
    }

    private Long getAlarmTemplateId() {
        return this.ocpAlarmRule.getAlarmTemplateId();
    }

    /**
     * Runs the metric detector for one target batch and converts each evaluated series into an
     * alarm keyed by target string and level. Every series is recorded as an evaluated target.
     * Only the first matching series per key is stored and reported to the state manager, and
     * later matches for that key only add labels. Metric labels are also gathered per target
     * string into targetMetrics, which later fills labels the due alarms lack.
     */
    private AlarmDetectMetricResult detectByMetrics(OffsetDateTime now, List<Metric> metrics, AlarmTarget alarmTarget,
            int alarmTargetIndex) {
        AlarmDetectMetricResult detectResult = new AlarmDetectMetricResult(getAlarmType());
        List<MultiExpressionEvaluateResult> metricDetectResults = metricDetector.detectByMetrics(now, metrics,
                alarmTarget, alarmTargetIndex);
        Map<AlarmDetectTarget, OcpAlarm> alarms = new HashMap<>();
        Map<String, Map<String, String>> targetMetrics = new HashMap<>();
        for (MultiExpressionEvaluateResult metricDetectResult : metricDetectResults) {
            log.debug("evaluate alarm_type {}, level {}, result {}", getAlarmType(), metricDetectResult.getLevel(),
                    metricDetectResult);
            // A level result without evaluation results adds no targets for that level.
            if (metricDetectResult.getMetricEvaluateResults() == null) {
                continue;
            }
            // This flag is set on the working result only; the returned result's flag depends on
            // matched targets instead.
            detectResult.setDetected(true);
            Map<String, List<ExpressionEvaluateResult>> evaluateResults = metricDetectResult.getMetricEvaluateResults();
            for (String expr : evaluateResults.keySet()) {
                for (ExpressionEvaluateResult itrEvaluate : evaluateResults.get(expr)) {
                    try {
                        // buildAlarm adds alarm_template_id to this label map before the target is
                        // computed, so the template id can take part in the target string.
                        OcpAlarm alarm = buildAlarm(now, itrEvaluate.getLabels());
                        AlarmDetectTarget target = AlarmDetectTarget.builder()
                                .target(alarm.getTarget()).level(metricDetectResult.getLevel()).build();
                        detectResult.getAlarmTargets().add(target);
                        getAlarmLabelsForAllMetrics(metricDetectResult.getMetricSnapshots(), target, targetMetrics);
                        // Targets from a level result that contains a valid value are the only
                        // ones getNoMatchedTargets can later report as not matching.
                        if (metricDetectResult.getIsContainValidValue()) {
                            detectResult.getContainValueAlarmTargets().add(target);
                        }
                        // Both the level as a whole and this particular series must match; a
                        // series that matches inside a non-matching level produces no alarm.
                        if (metricDetectResult.getMatched() && itrEvaluate.isMatch()) {
                            alarm.setLevel(metricDetectResult.getLevel());
                            if (!alarms.containsKey(target)) {
                                alarms.put(target, alarm);
                                detectStateManager.updateStatus(now, alarm, true);
                                detectResult.getAlarmMatchedTargets().add(target);
                            }
                            Map<String, String> labels = getAlarmLabelsForMatched(itrEvaluate, target,
                                    metricDetectResult.getLevel(), targetMetrics);
                            alarms.get(target).getLabels().putAll(labels);
                        }
                    } catch (Exception e) {
                        log.info("detect {}, exception ", getAlarmType(), e);
                    }
                }
            }
        }
        // Only matched targets are passed here, so alarms sent from this batch come from the state
        // manager's view of the current matches.
        List<OcpAlarm> detectedAlarms = getDetectedAlarms(now, detectResult.getAlarmMatchedTargets());
        setAlarmDefaultMetricValues(detectedAlarms, targetMetrics);
        AlarmDetectMetricResult result = new AlarmDetectMetricResult(getAlarmType());
        result.setDetected(CollectionUtils.isNotEmpty(detectResult.getAlarmMatchedTargets()));
        result.setAlarms(detectedAlarms);
        result.setAlarmMatchedTargets(detectResult.getAlarmMatchedTargets());
        result.setAlarmTargets(detectResult.getAlarmTargets());
        result.setContainValueAlarmTargets(detectResult.getContainValueAlarmTargets());
        return result;
    }

    /**
     * Builds the labels a matching series adds to its alarm: the series labels plus value and
     * threshold labels. When the labels already hold a level that sorts before this level as text
     * (e.g. "1" versus level 2), that level is kept and the metric labels only fill gaps in
     * targetMetrics. Otherwise the level is overwritten and the metric labels replace earlier ones
     * for the target.
     */
    private Map<String, String> getAlarmLabelsForMatched(ExpressionEvaluateResult itrEvaluate,
            AlarmDetectTarget target, int level,
            Map<String, Map<String, String>> targetMetrics) {
        Map<String, String> labels = new HashMap<>();
        labels.putAll(itrEvaluate.getLabels());
        Map<String, String> metricLabels = buildMetricLabels(itrEvaluate.getMetric(), itrEvaluate.getValue(),
                itrEvaluate.getMatchValue());
        labels.putAll(metricLabels);
        // The comparison is on strings, so it orders single-digit levels numerically but, for
        // example, puts "10" before "2".
        boolean existHighLevel = labels.containsKey("level") &&
                labels.get("level").compareTo(String.valueOf(level)) < 0;
        targetMetrics.computeIfAbsent(target.getTarget(), targetKey -> new HashMap<>());
        if (!existHighLevel) {
            labels.put("level", String.valueOf(level));
            targetMetrics.get(target.getTarget()).putAll(metricLabels);
        } else {
            for (String key : metricLabels.keySet()) {
                targetMetrics.get(target.getTarget()).putIfAbsent(key, metricLabels.get(key));
            }
        }
        return labels;
    }

    /**
     * Adds value and threshold labels for every snapshotted metric of a target, using only keys
     * the target does not have yet, so labels from matching series take precedence whichever runs
     * first.
     */
    private void getAlarmLabelsForAllMetrics(Map<String, List<SeriesMetricValues>> metricSnapshots,
            AlarmDetectTarget target,
            Map<String, Map<String, String>> targetMetrics) {
        if (CollectionUtils.isEmpty(metricSnapshots.keySet())) {
            return;
        }
        targetMetrics.computeIfAbsent(target.getTarget(), targetKey -> new HashMap<>());
        for (String metric : metricSnapshots.keySet()) {
            if (CollectionUtils.isEmpty(metricSnapshots.get(metric)) ||
                    CollectionUtils.isEmpty(metricSnapshots.get(metric).get(0).getData())) {
                continue;
            }
            // Uses the first data point of the first series as the metric's value; metrics with no
            // series or no points are skipped.
            Double value = metricSnapshots.get(metric).get(0).getData().get(0).getValue();
            Map<String, String> metricLabels = buildMetricLabels(metric, value, metricThreshold.get(metric));

            for (String key : metricLabels.keySet()) {
                if (!targetMetrics.get(target.getTarget()).containsKey(key)) {
                    targetMetrics.get(target.getTarget()).put(key, metricLabels.get(key));
                }
            }
        }
    }

    /**
     * Formats value and threshold with at most three decimals, treating null as 0. For example,
     * metric cpu with value 12.34567 and threshold 80.0 gives value "12.346", alarm_threshold
     * "80", cpu "12.346", cpu_value "12.346" and cpu_alarm_threshold "80". Each display label
     * value_<lang> is also copied with the metric prefix, as cpu_value_<lang>.
     */
    private Map<String, String> buildMetricLabels(String metric, Double value, Double threshold) {
        Map<String, String> labels = new HashMap<>();
        double val = value == null ? 0d : value;
        double thresholdVal = threshold == null ? 0d : threshold;
        String valueStr = new DecimalFormat("#.###").format(val);
        String thresholdStr = new DecimalFormat("#.###").format(thresholdVal);
        Map<String, String> displayValueLabels = getDisplayValueLabels(metric, val);
        labels.put("value", valueStr);
        labels.put("alarm_threshold", thresholdStr);
        labels.putAll(displayValueLabels);
        // Lists every metric name known to the rule, not just the one being labelled.
        labels.put("metrics", String.join(",", metricMetas.keySet()));
        labels.put(metric, valueStr);
        labels.put(metric + "_value", valueStr);
        labels.put(metric + "_alarm_threshold", thresholdStr);
        for (String key : displayValueLabels.keySet()) {
            String valueI18nKey = metric + "_" + key;
            labels.put(valueI18nKey, displayValueLabels.get(key));
        }
        return labels;
    }

    /**
     * Copies a target's gathered metric labels onto its alarms without overwriting any label the
     * alarm already has; alarms whose target has no gathered labels are left unchanged.
     */
    private void setAlarmDefaultMetricValues(List<OcpAlarm> alarms, Map<String, Map<String, String>> targetMetrics) {
        for (OcpAlarm alarm : alarms) {
            String target = alarm.getTarget();
            if (!targetMetrics.containsKey(target)) {
                continue;
            }
            Map<String, String> metrics = targetMetrics.get(target);
            for (String key : metrics.keySet()) {
                if (!alarm.getLabels().containsKey(key)) {
                    alarm.getLabels().put(key, metrics.get(key));
                }
            }
        }
    }

    /**
     * Builds one value_<lang> label per supported language, using the meta's English unit name to
     * render the value; metrics without a meta get no display labels.
     */
    private Map<String, String> getDisplayValueLabels(String metric, Double value) {
        Map<String, String> valueLabels = new HashMap<>();
        OcpAlarmMetricMeta metricMeta = metricMetas.get(metric);
        if (metricMeta == null) {
            return valueLabels;
        }
        String enUnitName = PropertyI18nHelper.getProperty(metricMeta.getUnitI18n(),
                "unit", Locale.US);
        for (String lang : OcpConstant.SUPPORTED_LANG_LIST) {
            valueLabels.put("value_" + lang.toLowerCase(),
                    AlarmUnitHelper.getShownValue(enUnitName, lang, value));
        }
        return valueLabels;
    }

    /**
     * Null or empty input is returned as is. Otherwise the first merge service that supports this
     * alarm type decides the result alone, and only if none does is the SQL-audit merge applied.
     */
    @VisibleForTesting
    protected List<OcpAlarm> mergeAlarms(List<OcpAlarm> alarms, Set<String> alarmMatchedTargets) {
        if (CollectionUtils.isEmpty(alarms)) {
            return alarms;
        }
        for (AlarmMergeService mergeService : alarmMergeServices) {
            if (mergeService.supports(getAlarmType())) {
                return mergeService.merge(alarms, alarmMatchedTargets);
            }
        }
        return mergeSqlAuditAlarms(alarms, alarmMatchedTargets);
    }

    /**
     * Applies only when at least one metric meta is of type SQL_AUDIT; otherwise the alarms are
     * returned unchanged. It groups the alarms by a target computed from the tenant-level labels
     * alone and collapses large groups. Alarms whose target is not in alarmMatchedTargets are
     * dropped from the result.
     */
    private List<OcpAlarm> mergeSqlAuditAlarms(List<OcpAlarm> alarms,
            Set<String> alarmMatchedTargets) {
        boolean containSqlAudit = false;
        for (String metric : this.ocpAlarmRule.getAlarmMetricMetas().keySet()) {
            OcpAlarmMetricMeta alarmMetricMeta = this.ocpAlarmRule.getAlarmMetricMetas().get(metric);
            containSqlAudit = containSqlAudit ||
                    alarmMetricMeta.getMetaType().equals(OcpAlarmMetricMetaType.SQL_AUDIT);
        }
        if (!containSqlAudit) {
            return alarms;
        }
        List<String> tenantTargetlabels = targetLabelsByTenantName();
        Map<String, List<OcpAlarm>> tenantTargetMatchedAlarms = new HashMap<>();
        for (OcpAlarm alarm : alarms) {
            if (!alarmMatchedTargets.contains(alarm.getTarget())) {
                continue;
            }
            String target = calcTarget(tenantTargetlabels, alarm.getLabels());
            tenantTargetMatchedAlarms.computeIfAbsent(target, t -> new ArrayList<>());
            tenantTargetMatchedAlarms.get(target).add(alarm);
        }
        List<OcpAlarm> results = new ArrayList<>();
        for (String target : tenantTargetMatchedAlarms.keySet()) {
            List<OcpAlarm> matchedAlarms = tenantTargetMatchedAlarms.get(target);
            // A group at or above the threshold becomes one summary alarm: with a threshold of 5,
            // a tenant with 7 alarms yields 1 alarm, while one with 3 keeps all 3.
            if (matchedAlarms.size() >= alarmDetectTooManyTargetsAlarmThreshold) {
                results.add(mergeTooManyAlarmsToOneAlarm(target, matchedAlarms));
            } else {
                results.addAll(matchedAlarms);
            }
        }
        log.info("merge sql audit alarms {} to {}", alarms.size(), results.size());
        return results;
    }

    /**
     * Builds the summary alarm from the first alarm's labels plus the rule's name in several
     * locales and the distinct targets; the target argument is only logged. The Japanese name
     * falls back through getPropertyOrAnyDefault, unlike the other locales.
     */
    private OcpAlarm mergeTooManyAlarmsToOneAlarm(String target, List<OcpAlarm> alarms) {
        Set<String> targets = alarms.stream().map(t -> t.getTarget()).collect(Collectors.toSet());
        log.info("alarmType {}, target {} detect too many ({}) targets {}",
                getAlarmType(), target, targets.size(), targets);

        OcpLabels labels = new OcpLabels();
        labels.putAll(alarms.get(0).getLabels());
        labels.put("detected_alarm_type", getAlarmType());
        labels.put("detected_alarm_name_zh_cn",
                PropertyI18nHelper.getProperty(this.ocpAlarmRule.getNameI18n(),
                        "name", Locale.CHINA));
        labels.put("detected_alarm_name_en",
                PropertyI18nHelper.getProperty(this.ocpAlarmRule.getNameI18n(),
                        "name", Locale.US));
        labels.put("detected_alarm_name_zh_tw",
                PropertyI18nHelper.getProperty(this.ocpAlarmRule.getNameI18n(),
                        "name", Locale.TAIWAN));
        labels.put("detected_alarm_name_ja_jp",
                PropertyI18nHelper.getPropertyOrAnyDefault(this.ocpAlarmRule.getNameI18n(),
                        "name", Locale.JAPAN));
        labels.put("detected_alarm_targets", targets.stream().collect(Collectors.joining(", ")));
        // The value label is the count of distinct targets, which can be lower than the number of
        // alarms merged when several alarms share a target.
        labels.put("value", Integer.toString(targets.size()));
        labels.put("alarm_template_id", "0");
        return new OcpAlarm().alarmType(SAME_ALARM_RULE_DETECT_TOO_MANY_TARGETS)
                .status(OcpAlarmStatus.ACTIVE)
                .labels(labels);
    }

    /**
     * Keeps the rule's target labels that belong to tenantTargetLabels, in the rule's order, as
     * the grouping key for calcTarget.
     */
    private List<String> targetLabelsByTenantName() {
        List<String> labels = ocpAlarmRule.getTargetLabels();
        List<String> targetLabels = new ArrayList<>();
        for (String label : labels) {
            if (tenantTargetLabels.contains(label)) {
                targetLabels.add(label);
            }
        }
        return targetLabels;
    }

    /**
     * Compares targets by their string form: targets that had valid values minus those that
     * matched, then picks those entries out of allTargets. E.g. all={A1,B1}, with values={A1,B1},
     * matched={A1} gives {B1}. A target without valid values is never returned.
     */
    @VisibleForTesting
    Set<AlarmDetectTarget> getNoMatchedTargets(Set<AlarmDetectTarget> allTargets,
            Set<AlarmDetectTarget> containValueTargets, Set<AlarmDetectTarget> detectedTargets) {
        Set<String> containValueTargetNames = containValueTargets.stream()
                .map(t -> t.toString()).collect(Collectors.toSet());
        Set<String> detectedTargetNames = detectedTargets.stream()
                .map(t -> t.toString()).collect(Collectors.toSet());
        Set<String> notMatched = Sets.difference(containValueTargetNames, detectedTargetNames);
        return allTargets.stream()
                .filter(t -> notMatched.contains(t.toString())).collect(Collectors.toSet());
    }

    /**
     * Lets the state manager pick the states due for sending among the given targets under the
     * resend interval. It copies the state's timestamps and status onto each stored alarm, then
     * runs the merge step with the targets' string forms as the matched set.
     */
    private List<OcpAlarm> getDetectedAlarms(OffsetDateTime now, Set<AlarmDetectTarget> matchedTargets) {
        log.debug("alarmType {}, targets {}", getAlarmType(), matchedTargets);
        List<AlarmRuleDetectState> needSending = detectStateManager
                .listNeedSending(now, matchedTargets, this.resendIntervalSeconds);
        List<OcpAlarm> ocpAlarms = new LinkedList<>();
        for (AlarmRuleDetectState detectState : needSending) {
            OcpAlarm alarm = detectState.getAlarm();
            alarm.setActiveAt(detectState.getActiveAt());
            alarm.setFireAt(detectState.getFiredAt());
            alarm.setUpdatedAt(detectState.getUpdateAt());
            alarm.setStatus(detectState.getState().getStatus());
            alarm.setResolvedAt(detectState.getResolvedAt());
            ocpAlarms.add(alarm);
        }
        int needSendingCount = needSending.size();
        int detectAlarmsCount = ocpAlarms.size();
        if (needSendingCount + detectAlarmsCount > 0) {
            log.info("detectByMetric done, alarmType={}, needSendingCount={},"
                    + " detectAlarmsCount={}, matchedTargets={}",
                    getAlarmType(), needSendingCount, detectAlarmsCount, matchedTargets);
        }
        Set<String> targets = matchedTargets.stream().map(t -> t.getTarget()).collect(Collectors.toSet());
        return mergeAlarms(ocpAlarms, targets);
    }

    /**
     * Runs the labels through variablesBuilder.extendAlias with the configured aliases, then
     * derives the target string from the chosen label names and the configured target sub-id.
     */
    @VisibleForTesting
    protected String calcTarget(List<String> targetLabels, final Map<String, String> labels) {
        variablesBuilder.extendAlias(labels, labelsConfiguration.getAlias());
        return AlarmLabelsCalculator.calcTarget(targetLabels,
                labelsConfiguration.getTargetSubId(), labels);
    }

    /**
     * Creates an alarm from the rule's app type, alarm type and scope, with the given time as its
     * active time and the target computed from the rule's target labels.
     */
    private OcpAlarm buildAlarm(final OffsetDateTime now, final Map<String, String> labels) {
        labels.put("alarm_template_id", getAlarmTemplateId().toString());
        String target = calcTarget(this.ocpAlarmRule.getTargetLabels(), labels);
        OcpAlarm ocpAlarm = new OcpAlarm()
                .appType(this.ocpAlarmRule.getAppType())
                .alarmType(this.ocpAlarmRule.getAlarmType())
                .activeAt(now)
                .scope(this.ocpAlarmRule.getScope())
                .target(target);
        OcpLabels ocpLabels = new OcpLabels();
        ocpLabels.putAll(labels);
        ocpAlarm.setLabels(ocpLabels);

        if (log.isDebugEnabled()) {
            log.debug("buildAlarm Done, labels={}, ocpAlarm={}", labels, JsonUtils.toJsonString(ocpAlarm));
        }
        return ocpAlarm;
    }

    /**
     * Collects the distinct metric names of all detect rules; each becomes a Metric with an empty
     * label map and a false flag, in set iteration order.
     */
    private List<Metric> buildMetricsForQuery(final List<OcpAlarmDetectRule> detectRules) {
        Set<String> alarmMetrics = detectRules.stream()
                .map(t -> t.getAlarmMetrics()).flatMap(Collection::stream).collect(Collectors.toSet());
        List<Metric> metrics = new ArrayList<>();
        for (String alarmMetric : alarmMetrics) {
            metrics.add(new Metric(alarmMetric, new HashMap<>(), false));
        }
        return metrics;
    }

    @VisibleForTesting
    List<AlarmTarget> buildAlarmTargetsForQuery() {
        List<AlarmTarget> targets = AlarmTargetHelper.copyAlarmTargets(
                this.ocpAlarmRule.getDetectRuleAlarmTargets());
        // With no detect targets the list is empty, which makes detect run no queries in the
        // per-target branch.
        if (AlarmTargetHelper.isEmptyAlarmTargets(targets)) {
            return Collections.emptyList();
        }
        AlarmTarget target = AlarmTargetHelper.mergeAlarmTargetInstants(targets);
        this.mergedAlarmTarget = target;
        // For app types other than OCEANBASE, OBPROXY and LOG_SERVICE, all instances are queried
        // together as a single merged target.
        if (!OcpAppType.OCEANBASE.equals(this.ocpAlarmRule.getAppType()) &&
                !OcpAppType.OBPROXY.equals(this.ocpAlarmRule.getAppType()) &&
                !OcpAppType.LOG_SERVICE.equals(this.ocpAlarmRule.getAppType())) {
            return Arrays.asList(target);
        }
        boolean containSqlAudit = false;

        for (String metric : this.ocpAlarmRule.getAlarmMetricMetas().keySet()) {
            OcpAlarmMetricMeta alarmMetricMeta = this.ocpAlarmRule.getAlarmMetricMetas().get(metric);
            containSqlAudit = containSqlAudit ||
                    alarmMetricMeta.getMetaType().equals(OcpAlarmMetricMetaType.SQL_AUDIT);
        }
        // SQL audit metrics are queried one target at a time
        return splitAlarmTargetsByBatchSize(target,
                containSqlAudit ? 1 : targetBatchSizeOfQueryMetric);
    }

    /**
     * Splits the merged target's instances into consecutive batches that keep its app type and
     * scope. For example, 23 instances with batch size 10 give batches of 10, 10 and 3, and no
     * instances give an empty list.
     */
    private List<AlarmTarget> splitAlarmTargetsByBatchSize(AlarmTarget target, int batchSize) {
        List<List<AlarmTargetInstance>> multiInstants = Lists.partition(target.getIncludeTargets(), batchSize);
        List<AlarmTarget> targets = new ArrayList<>();
        for (List<AlarmTargetInstance> instants : multiInstants) {
            targets.add(AlarmTarget.builder()
                    .appType(target.getAppType())
                    .scope(target.getScope())
                    .includeTargets(instants)
                    .build());
        }
        return targets;
    }
}
