/*
 * Detects metric alarms for one rule. It queries metric series for an alarm target, keeps only
 * series whose labels satisfy the rule's app type, scope and targets, and groups them by the
 * group-by labels that all requests share. It then evaluates each level's multi-expression over
 * fixed time windows, newest first. Each window stretches back only to the newest timestamp seen
 * on the previous call for the same target index, kept in preEndTimeSeconds, so each call picks up
 * where the last one ended. The fetched series are changed in place (points re-sorted, blank
 * labels added), and one OcpAlarm instance is reused for all label matching.
 */
package com.veldevel.ocp.alarm.core.detect;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.alarm.core.detect.expression.MultiExpressionEvaluateResult;
import com.veldevel.ocp.alarm.core.detect.metrics.IMetricsQuery;
import com.veldevel.ocp.alarm.core.detect.metrics.ISqlMetricQuery;
import com.veldevel.ocp.alarm.core.detect.metrics.QueryMetricRequest;
import com.veldevel.ocp.alarm.core.match.EventMatchCondition;
import com.veldevel.ocp.alarm.core.match.EventMatcherBuilder;
import com.veldevel.ocp.alarm.core.match.IEventMatcher;
import com.veldevel.ocp.alarm.helper.AlarmLabelsCalculator;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMeta;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.service.HostAlarmWrapperService;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLabels;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;
import com.veldevel.ocp.monitor.model.metric.ValueData;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class MetricDetector {

    /**
     * Alarm type copied from the rule; used in the query helper and in log lines.
     */
    private final String alarmType;
    private final IEventMatcher eventMatcher;
    /**
     * Reused for every label match: filterMultiSnapshots overwrites its labels for each series
     * before asking the matcher.
     */
    private final OcpAlarm ocpAlarm;
    /**
     * Lower bound, in seconds, for the width of each detection window; the larger request interval
     * wins if it is wider.
     */
    private final Long detectMetricInterval;

    /**
     * Evaluated in list order for each grouped target; a match can stop later levels, see the loop
     * in detectByMetrics.
     */
    private final List<LevelMultiExpression> levelMultiExpressions;
    private final HostAlarmWrapperService hostAlarmWrapperService;
    MetricsQuery metricsQuery;

    @VisibleForTesting
    long[] preEndTimeSeconds;

    public MetricDetector(OcpAlarmRule alarmRule, Map<String, OcpAlarmMetricMeta> alarmMetricMetas,
            IMetricsQuery metricsQuery, ISqlMetricQuery sqlMetricsQuery,
            Long detectMetricInterval, List<LevelMultiExpression> levelMultiExpressions,
            HostAlarmWrapperService hostAlarmWrapperService,
            int alarmTargetsSize) {
        this.alarmType = alarmRule.getAlarmType();
        this.detectMetricInterval = detectMetricInterval;
        this.levelMultiExpressions = levelMultiExpressions;
        this.hostAlarmWrapperService = hostAlarmWrapperService;
        this.metricsQuery = new MetricsQuery(alarmType, alarmMetricMetas, metricsQuery, sqlMetricsQuery, alarmRule.getAlarmTemplateId());
        this.ocpAlarm = new OcpAlarm().appType(alarmRule.getAppType())
                .alarmType(alarmRule.getAlarmType())
                .scope(alarmRule.getScope());
        this.eventMatcher = buildEventMatcher(alarmRule);
        // Sized by target count so each target index has its own slot; a count of zero still gets
        // one slot so index 0 is valid.
        this.preEndTimeSeconds = new long[alarmTargetsSize == 0 ? 1 : alarmTargetsSize];
    }

    /**
     * Builds a matcher from the rule's app type, scope and detect targets. A null scope falls back
     * to CLUSTER, and no alarm-label condition is set.
     */
    private IEventMatcher buildEventMatcher(OcpAlarmRule ocpAlarmRule) {
        OcpAppType appType = ocpAlarmRule.getAppType();
        OcpAlarmScope scope = ocpAlarmRule.getScope();
        scope = scope != null ? scope : OcpAlarmScope.CLUSTER;
        EventMatchCondition eventMatchCondition = EventMatchCondition.builder()
                .appType(appType)
                .scope(scope)
                .alarmTargets(ocpAlarmRule.getDetectRuleAlarmTargets())
                .alarmLabels(null)
                .build();
        return new EventMatcherBuilder(eventMatchCondition).build();
    }


    /**
     * Returns one result for every level and window evaluated, matched or not. The caller gets all
     * attempts, with the level and isContainValidValue flag set on each. Before returning, it
     * moves this target's end timestamp forward to the newest point seen.
     */
    protected List<MultiExpressionEvaluateResult> detectByMetrics(OffsetDateTime now, List<Metric> metrics,
            AlarmTarget alarmTarget, int alarmTargetIndex) {

        List<QueryMetricRequest> requests = metricsQuery.buildQueryMetricRequest(now, metrics, alarmTarget);
        // metric --> metric value list
        Map<String, List<SeriesMetricValues>> multiSnapshots = metricsQuery.snapshots(requests);
        // 筛选出符合告警规则范围的 metric 数据
        Map<String, List<SeriesMetricValues>> filteredMultiSnapshots = filterMultiSnapshots(multiSnapshots);
        // requests 有各自的groupBy labels, 由此计算公共的labels
        List<List<String>> targetLabels = requests.stream().map(QueryMetricRequest::getGroupByLabels)
                .filter(CollectionUtils::isNotEmpty)
                .collect(Collectors.toList());
        List<String> commonTargetLabels = AlarmLabelsCalculator.getGreatestCommonDivisorLabels(targetLabels);
        Map<String, Map<String, List<SeriesMetricValues>>> multiSnapshotsGroup =
                groupMultiSnapshotsByLabels(filteredMultiSnapshots, commonTargetLabels);
        // 根据metric step切分检测时间窗口, 按时间序决策
        List<long[]> timeRanges = splitTimeRanges(requests, alarmTargetIndex);
        List<MultiExpressionEvaluateResult> results = new ArrayList<>();
        long maxTimestamp = 0L;
        // Each key is a target string built from the common group-by labels, so every group is
        // evaluated on its own.
        for (String target : multiSnapshotsGroup.keySet()) {
            Map<String, List<SeriesMetricValues>> sameTargetSnapshots = multiSnapshotsGroup.get(target);
            boolean matched = false;
            for (LevelMultiExpression levelMultiExpression : levelMultiExpressions) {
                // Recomputed for each level; the call also re-sorts each series' points newest
                // first in place, which getMaxTimestamp relies on below.
                List<Map<String, List<SeriesMetricValues>>> timeRangeMetricSnapshots =
                        splitMetricSnapshotsByTimeRanges(sameTargetSnapshots, timeRanges);
                for (int i = 0; i < timeRangeMetricSnapshots.size(); i++) {
                    Map<String, List<SeriesMetricValues>> metricSnapshots = timeRangeMetricSnapshots.get(i);
                    // Windows are tried newest first, because splitTimeRanges builds them from the
                    // latest end time downward.
                    MultiExpressionEvaluateResult evaluateResults =
                            levelMultiExpression.getMultiExpression().evaluate(metricSnapshots);
                    evaluateResults.setLevel(levelMultiExpression.getLevel());
                    results.add(evaluateResults);
                    if (!evaluateResults.getMatched()) {
                        evaluateResults.setMatched(false);
                        // Records whether the unmatched window had any points at all, so a caller
                        // can tell "no match" apart from "no data".
                        evaluateResults.setIsContainValidValue(isSnapshotsContainValue(metricSnapshots));
                        continue;
                    }
                    log.info("alarmType {} detect time range {} ~ {} matched, alarm-level: {}, evaluate result {}",
                            alarmType, timeRanges.get(i)[0], timeRanges.get(i)[1], levelMultiExpression.getLevel(),
                            evaluateResults);
                    evaluateResults.setMatched(true);
                    evaluateResults.setIsContainValidValue(true);
                    // 当前告警级别任一时间窗口满足，就不再检测后面的时间窗口
                    matched = true;
                    break;
                }
                // A matched level with a detect duration of zero stops the lower-priority levels
                // for this target. With a non-zero duration, the following levels are still
                // evaluated.
                if (matched && levelMultiExpression.getDetectDurationSeconds() == 0) {
                    break;
                }
            }
            // 对于每个分组target只考虑最新数据对应的时间
            maxTimestamp = Math.max(maxTimestamp, getMaxTimestamp(sameTargetSnapshots));
        }

        // 更新当前检测的最大时间
        setNextEndTimestamp(maxTimestamp, alarmTargetIndex);
        return results;
    }

    /**
     * True as soon as any series of any metric has a non-empty data list; false for an empty map.
     */
    private boolean isSnapshotsContainValue(Map<String, List<SeriesMetricValues>> metricSnapshots) {
        for (String metric : metricSnapshots.keySet()) {
            long noEmptySize = metricSnapshots.get(metric).stream().filter(t -> CollectionUtils.isNotEmpty(t.getData())).count();
            if (noEmptySize > 0L) {
                return true;
            }
        }
        return false;
    }

    private void setNextEndTimestamp(long maxTimeSecond, int alarmTargetIndex) {
        // Zero means no point was found, so the previous bound is kept instead of resetting it to
        // zero.
        if (maxTimeSecond <= 0L) {
            return;
        }
        log.debug("preEndTimeSecond {}, set as maxTimeSecond {}", preEndTimeSeconds[alarmTargetIndex],
                maxTimeSecond);
        preEndTimeSeconds[alarmTargetIndex] = maxTimeSecond;
    }

    /**
     * Reads the first point of the first series in the first non-empty metric list. After the
     * descending sort, that is the newest point of that one series, not a scan across all series.
     */
    private Long getMaxTimestamp(Map<String, List<SeriesMetricValues>> snapshots) {
        for (List<SeriesMetricValues> snapshot : snapshots.values()) {
            if (snapshot.size() == 0) {
                continue;
            }
            Optional<ValueData> firstData = snapshot.get(0).getData().stream().findFirst();
            if (firstData.isPresent()) {
                return firstData.get().getTimestamp();
            }
        }
        return 0L;
    }

    /**
     * Keeps only series whose labels pass the event matcher. A metric left with no matching series
     * is dropped from the map entirely.
     */
    private Map<String, List<SeriesMetricValues>> filterMultiSnapshots(
            Map<String, List<SeriesMetricValues>> multiSnapshots) {
        Map<String, List<SeriesMetricValues>> filteredMultiSnapshots = new HashMap<>();
        for (String metric : multiSnapshots.keySet()) {
            List<SeriesMetricValues> metricSnapshots = multiSnapshots.get(metric);
            List<SeriesMetricValues> matchedMetricValues = new ArrayList<>();
            for (SeriesMetricValues t : metricSnapshots) {
                OcpLabels labels = new OcpLabels();
                labels.putAll(t.getMetric().getLabels());
                ocpAlarm.setLabels(labels);
                if (eventMatcher.isMatched(ocpAlarm)) {
                    matchedMetricValues.add(t);
                }
            }
            if (!CollectionUtils.isEmpty(matchedMetricValues)) {
                filteredMultiSnapshots.put(metric, matchedMetricValues);
            }
        }
        return filteredMultiSnapshots;
    }

    private Map<String, String> getAllLabels(Map<String, List<SeriesMetricValues>> metricSnapshots) {
        Map<String, String> allLabels = new HashMap<>();
        for (String metric : metricSnapshots.keySet()) {
            List<SeriesMetricValues> snapshots = metricSnapshots.get(metric);
            List<MetricLabels> labels = snapshots.stream().map(t -> t.getMetric().getLabels())
                    .collect(Collectors.toList());
            for (MetricLabels label : labels) {
                allLabels.putAll(label);
            }
        }
        return allLabels;
    }

    /**
     * Returns one map per time range, in the same order as timeRanges. A series appears in a
     * range's map only if it has usable points there, so a range with no data gives an empty map.
     */
    @VisibleForTesting
    protected List<Map<String, List<SeriesMetricValues>>> splitMetricSnapshotsByTimeRanges(
            Map<String, List<SeriesMetricValues>> metricSnapshots,
            List<long[]> timeRanges) {
        List<Map<String, List<SeriesMetricValues>>> metricTimeRangeData = new ArrayList<>(timeRanges.size());
        for (int i = 0; i < timeRanges.size(); i++) {
            metricTimeRangeData.add(new HashMap<>());
        }

        for (String metric : metricSnapshots.keySet()) {
            List<SeriesMetricValues> snapshots = metricSnapshots.get(metric);
            for (SeriesMetricValues data : snapshots) {
                // 时间戳降序
                data.getData().sort((v1, v2) -> v2.getTimestamp().compareTo(v1.getTimestamp()));
                List<List<ValueData>> timeRangeData = rangeValueData(data.getData(), timeRanges);
                for (int i = 0; i < timeRanges.size(); i++) {
                    List<ValueData> dataI = timeRangeData.get(i);
                    if (CollectionUtils.isEmpty(dataI)) {
                        continue;
                    }
                    metricTimeRangeData.get(i).computeIfAbsent(metric, t -> new ArrayList<>());
                    metricTimeRangeData.get(i).get(metric)
                            .add(SeriesMetricValues.builder().metric(data.getMetric()).data(dataI).build());
                }
            }
        }
        return metricTimeRangeData;
    }

    @VisibleForTesting
    protected List<ValueData> rangeValueData(List<ValueData> data, long[] timeRanges) {
        List<ValueData> result = new ArrayList<>();
        for (ValueData item : data) {
            if (timeRanges[0] < item.getTimestamp() && item.getTimestamp() <= timeRanges[1]) {
                result.add(item);
            }
        }
        return result;
    }

    @VisibleForTesting
    protected List<List<ValueData>> rangeValueData(List<ValueData> data, List<long[]> timeRanges) {
        ArrayList<List<ValueData>> result = new ArrayList<>(timeRanges.size());
        for (int i = 0; i < timeRanges.size(); i++) {
            result.add(new ArrayList<>());
        }

        int index = 0;
        for (ValueData item : data) {
            // For ranges [(120,180], (60,120]], a point at 150 goes to 0. A point at 90 fails
            // 90>120 and goes to 1. A point at 50 matches neither, returns -1 and is skipped.
            int location = loc(index, item.getTimestamp(), timeRanges);
            if (location < 0) {
                continue;
            }
            // The index is advanced before the null or NaN check, so an empty value still moves
            // the scan forward.
            index = location;
            if (item.getValue() == null || item.getValue().isNaN()) {
                // 跳过空值和 NaN
                continue;
            }
            result.get(index).add(item);
        }
        return result;
    }

    /**
     * Returns the first range from startIndex whose start is below the timestamp; only the lower
     * bound is compared, so ordering does the rest.
     */
    private int loc(int startIndex, long timestamp, List<long[]> timeRanges) {
        for (int i = startIndex; i < timeRanges.size(); i++) {
            long[] range = timeRanges.get(i);
            if (timestamp > range[0]) {
                return i;
            }
        }
        return -1;
    }

    @VisibleForTesting
    protected Map<String, Map<String, List<SeriesMetricValues>>> groupMultiSnapshotsByLabels(
            Map<String, List<SeriesMetricValues>> multiSnapshots, List<String> commonTargetLabels) {
        Map<String, Map<String, List<SeriesMetricValues>>> result = new HashMap<>();
        for (String metric : multiSnapshots.keySet()) {
            List<SeriesMetricValues> snapshots = multiSnapshots.get(metric);
            Map<String, List<SeriesMetricValues>> groupSnapshots = groupMetricSnapshotsByLabels(snapshots,
                    commonTargetLabels);
            for (String target : groupSnapshots.keySet()) {
                result.computeIfAbsent(target, t -> new HashMap<>());
                result.get(target).computeIfAbsent(metric, t -> new ArrayList<>());
                result.get(target).get(metric).addAll(groupSnapshots.get(target));
            }
        }

        return result;
    }

    @VisibleForTesting
    protected Map<String, List<SeriesMetricValues>> groupMetricSnapshotsByLabels(List<SeriesMetricValues> snapshots,
            List<String> gbLabels) {
        Map<String, List<SeriesMetricValues>> result = new HashMap<>();
        if (CollectionUtils.isEmpty(snapshots)) {
            return result;
        }

        for (SeriesMetricValues data : snapshots) {
            for (String gblabel : gbLabels) {
                // A missing group-by label is added with an empty value, so series without it
                // still produce a key. This changes the series' labels in place.
                if (!data.getMetric().getLabels().containsKey(gblabel)) {
                    data.getMetric().getLabels().addLabel(gblabel, "");
                }
            }
            // Host labels are adjusted before the key is computed, so the adjusted value is part
            // of the group key.
            hostAlarmWrapperService.fixHostLabel(data.getMetric().getLabels());
            String groupKey = AlarmLabelsCalculator.calcTarget(gbLabels, Collections.emptyMap(),
                    data.getMetric().getLabels());
            result.computeIfAbsent(groupKey, t -> new LinkedList<>());
            result.get(groupKey).add(data);
        }
        return result;
    }

    @VisibleForTesting
    protected List<long[]> splitTimeRanges(List<QueryMetricRequest> requests, int alarmTargetIndex) {
        long maxEndTimeSecond = 0L;
        // Starts at the current time so that any request start earlier than now takes over as the
        // minimum.
        long minStartTimeSecond = System.currentTimeMillis() / 1000L;
        long maxStep = 0L;
        for (QueryMetricRequest request : requests) {
            maxEndTimeSecond = Math.max(request.getEndTimeSecond(), maxEndTimeSecond);
            minStartTimeSecond = Math.min(request.getStartTimeSecond(), minStartTimeSecond);
            maxStep = Math.max(request.getInterval(), maxStep);
        }

        long step = Math.max(maxStep, detectMetricInterval);
        long endTimeSecond = Math.max(minStartTimeSecond, preEndTimeSeconds[alarmTargetIndex]);
        List<long[]> ranges = new ArrayList<>();
        for (long endTime = maxEndTimeSecond; endTime > endTimeSecond; endTime -= step) {
            // Clips the oldest window to the bound, so points at or before it, already covered by
            // a previous call, are not evaluated again.
            long startTime = Math.max(endTime - step, endTimeSecond);
            ranges.add(new long[] {startTime, endTime});
        }
        // The first request is read even when debug logging is off, so requests must not be empty.
        log.debug("alarmType: {}, time range {} ~ {}, step {}", requests.get(0).getAlarmType(),
                endTimeSecond, maxEndTimeSecond,
                step);
        return ranges;
    }
}
