/*
 * Merges monitor exporter unavailable alarms into one alarm per alarm template and host, and keeps
 * those merged alarms consistent over their lifecycle. merge groups incoming alarms, and
 * mergeAlarmsByHost builds each merged alarm by packing per-exporter state into labels:
 * abnormal_current holds open exporter episodes, abnormal_history holds closed intervals, and
 * pipe-joined exporter labels hold one index-aligned entry per exporter. mergeOnUpdate folds a
 * fresh merge result into the stored alarm and moves exporters that stayed quiet past a cached
 * per-template resolve timeout into history; finalizeBeforeResolve closes open episodes in stored
 * events and their history rows. The remaining hooks regenerate descriptions on fetch, adapt
 * labels for silence checks, retire alarms whose merged form disagrees with the merge switch, and
 * widen chart queries and trim chart results so they cover every exporter of a host.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.configuration.AlarmPropertyManager;
import com.veldevel.ocp.alarm.constants.AlarmConstants;
import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.helper.AlarmLabelHelper;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventHistoryEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventHistoryRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventRepository;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmDetectRule;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.util.AlarmMergeLabelsUtil;
import com.veldevel.ocp.monitor.MetricResultPostProcessor;
import com.veldevel.ocp.monitor.model.MetricGroup;
import com.veldevel.ocp.monitor.model.MetricMeta;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Merge logic for monitor exporter unavailable alarms.
 * Groups alarms by (alarm_template_id + host) and merges them into a single alarm per group.
 */
@Slf4j
@Service
public class ExporterHostAlarmMergeService implements AlarmMergeService, MetricResultPostProcessor {

    /**
     * Alarm type that every hook in this class tests for; it is also the alarm type used when
     * looking up detect rules for the resolve timeout.
     */
    private static final String MONITOR_EXPORTER_UNAVALIABLE = "monitor_exporter_unavaliable";
    /**
     * Metric key whose chart entry is rewritten with an exporter_addr regex and whose query
     * results are trimmed by postProcess.
     */
    private static final String MONITOR_EXPORTER_AVALIABLE = "monitor_exporter_avaliable";
    /**
     * Joins per-exporter values in merged labels; splitLabel escapes it because String.split takes
     * a regex and a bare | would mean alternation.
     */
    private static final String MERGED_LABEL_DELIMITER = "|";
    /**
     * Lifetime of a cached resolve timeout, in milliseconds (60000 ms is 60 seconds).
     */
    private static final long RESOLVE_TIMEOUT_CACHE_EXPIRE_MS = 60000;

    /**
     * Keyed by the parsed alarm template id; entries are overwritten when they expire and are
     * never removed by this class.
     */
    private final Map<Long, CachedResolveTimeout> resolveTimeoutCache = new HashMap<>();

    @Resource
    private OcpAlarmEventRepository ocpAlarmEventRepository;
    @Resource
    private OcpAlarmEventHistoryRepository ocpAlarmEventHistoryRepository;
    @Resource
    private AlarmModelConverter alarmModelConverter;

    @Autowired
    private AlarmPropertyManager alarmPropertyManager;

    /**
     * Looked up lazily through ObjectProvider; when no bean is available,
     * queryResolveTimeoutSeconds falls back to the default timeout.
     */
    @Autowired
    private ObjectProvider<OcpAlarmDetectRuleService> ocpAlarmDetectRuleServiceProvider;

    @Override
    public boolean shouldPreserveGeneratedDescription(OcpAlarmRule alarmRule,
                                                      OcpLabels labels,
                                                      String descriptionKey) {
        // True only for exporter unavailable rules whose labels carry is_merged=true and already
        // hold text under the description key; any other combination returns false.
        return MONITOR_EXPORTER_UNAVALIABLE.equals(alarmRule.getAlarmType())
            && "true".equals(labels.get("is_merged"))
            && StringUtils.isNotEmpty(labels.get(descriptionKey));
    }

    @Override
    public boolean shouldResolveExpiredAlarm(OcpAlarm alarm) {
        // Null-safe: a null alarm or null labels returns false instead of throwing, and only
        // merged exporter unavailable alarms qualify.
        return alarm != null
            && MONITOR_EXPORTER_UNAVALIABLE.equals(alarm.getAlarmType())
            && alarm.getLabels() != null
            && "true".equals(alarm.getLabels().get("is_merged"));
    }

    @Override
    public boolean supports(String alarmType) {
        if (!MONITOR_EXPORTER_UNAVALIABLE.equals(alarmType)) {
            return false;
        }

        // Boolean.TRUE.equals treats a null switch value as disabled, so merging runs only when
        // the property is explicitly true.
        return Boolean.TRUE.equals(alarmPropertyManager.getExporterHostMergeEnabled());
    }

    @Override
    public boolean supportsManage(String alarmType) {
        // Unlike supports, this ignores the merge switch, so alarms of this type stay manageable
        // by this class while merging is turned off.
        return MONITOR_EXPORTER_UNAVALIABLE.equals(alarmType);
    }

    @Override
    public OcpAlarm adaptAlarmForSilenceCheck(OcpAlarm alarm) {
        // Returns null for anything that is not a merged exporter unavailable alarm; a non-null
        // result is a new alarm, so the input alarm and its labels are left unchanged.
        if (alarm == null || alarm.getLabels() == null) {
            return null;
        }
        if (!MONITOR_EXPORTER_UNAVALIABLE.equals(alarm.getAlarmType())) {
            return null;
        }
        if (!isMerged(alarm)) {
            return null;
        }
        OcpLabels adaptedLabels = new OcpLabels();
        adaptedLabels.putAll(alarm.getLabels());
        // On a merged alarm exporter_addr holds a pipe-joined list of addresses rather than a
        // single address, so it is dropped from the copy used for the silence check.
        adaptedLabels.remove("exporter_addr");
        // Only app type, alarm type, scope, target, labels, level and status are carried over; id
        // and timestamps are not set on the adapted alarm.
        return new OcpAlarm()
            .appType(alarm.getAppType())
            .alarmType(alarm.getAlarmType())
            .scope(alarm.getScope())
            .target(alarm.getTarget())
            .labels(adaptedLabels)
            .level(alarm.getLevel())
            .status(alarm.getStatus());
    }

    @Override
    public java.util.List<Long> resolveObsoleteAlarms(java.util.List<OcpAlarm> activeAlarms) {
        if (activeAlarms == null || activeAlarms.isEmpty()) {
            return java.util.Collections.emptyList();
        }
        // The switch is read once, so every alarm in the call is judged against the same value.
        boolean mergeEnabled = Boolean.TRUE.equals(alarmPropertyManager.getExporterHostMergeEnabled());
        java.util.List<Long> obsoleteAlarmIds = new java.util.ArrayList<>();
        for (OcpAlarm alarm : activeAlarms) {
            if (!MONITOR_EXPORTER_UNAVALIABLE.equals(alarm.getAlarmType())) {
                continue;
            }
            // An alarm is obsolete when its merged form disagrees with the switch: with merging
            // on, an unmerged alarm with id 7 is returned; with merging off, a merged alarm with
            // id 9 is returned. Alarms whose form matches the switch, and other alarm types, are
            // kept.
            boolean isMergedAlarm = isMerged(alarm);
            if (!mergeEnabled && isMergedAlarm) {
                obsoleteAlarmIds.add(alarm.getId());
            } else if (mergeEnabled && !isMergedAlarm) {
                obsoleteAlarmIds.add(alarm.getId());
            }
        }
        if (!obsoleteAlarmIds.isEmpty()) {
            log.info("Resolve obsolete exporter alarms due to merge switch change, mergeEnabled={}, obsoleteAlarmIds={}",
                mergeEnabled, obsoleteAlarmIds);
        }
        return obsoleteAlarmIds;
    }

    @Override
    public List<OcpAlarm> merge(List<OcpAlarm> alarms, Set<String> alarmMatchedTargets) {
        // Group by (alarm_template_id + host)
        Map<String, List<OcpAlarm>> hostGroupedAlarms = new HashMap<>();

        for (OcpAlarm alarm : alarms) {
            String templateId = alarm.getLabels().getOrDefault("alarm_template_id", "");
            String host = alarm.getLabels().getOrDefault("host", "");
            // Alarms without a host label are dropped from the output entirely; no merged alarm is
            // produced for them.
            if (host.isEmpty()) {
                log.warn("Skip exporter alarm due to missing host label, alarmId={}, target={}, labels={}",
                    alarm.getId(), alarm.getTarget(), alarm.getLabels());
                continue;
            }
            String groupKey = templateId + ":" + host;
            hostGroupedAlarms.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(alarm);
        }

        List<OcpAlarm> results = new ArrayList<>();
        // One timestamp is taken for the whole pass, so every merged alarm built here gets the
        // same last alert time for its open exporters.
        long nowSeconds = OffsetDateTime.now().toEpochSecond();

        for (Map.Entry<String, List<OcpAlarm>> entry : hostGroupedAlarms.entrySet()) {
            List<OcpAlarm> hostAlarms = entry.getValue();
            // Each group list holds at least one alarm, which mergeAlarmsByHost needs because it
            // seeds labels from the first element; output order follows HashMap iteration and is
            // unspecified.
            results.add(mergeAlarmsByHost(hostAlarms, alarmMatchedTargets, nowSeconds));
        }

        log.info("Merge exporter alarms {} to {}", alarms.size(), results.size());
        return results;
    }

    @Override
    public void mergeOnUpdate(OcpAlarm currentAlarm, OcpAlarm newAlarm) {
        // Only merged incoming alarms are reconciled; for others newAlarm is left as it arrived.
        if (!isMerged(newAlarm)) {
            return;
        }

        // Any exception is caught and logged so the surrounding update goes on; labels already
        // written to newAlarm before the failure stay written.
        try {
            Map<String, AlarmMergeLabelsUtil.AbnormalCurrentState> newAbnormalCurrent =
                AlarmMergeLabelsUtil.parseAbnormalCurrentState(newAlarm.getLabels().get("abnormal_current"));
            Map<String, AlarmMergeLabelsUtil.AbnormalCurrentState> existingAbnormalCurrent =
                AlarmMergeLabelsUtil.parseAbnormalCurrentState(currentAlarm.getLabels().get("abnormal_current"));
            Map<String, List<List<Long>>> existingHistory =
                AlarmMergeLabelsUtil.parseAbnormalHistory(currentAlarm.getLabels().get("abnormal_history"));
            Map<String, List<List<Long>>> newHistory =
                AlarmMergeLabelsUtil.parseAbnormalHistory(newAlarm.getLabels().get("abnormal_history"));

            long nowSeconds = OffsetDateTime.now().toEpochSecond();
            // Looked up by the alarm_template_id label through the 60-second cache, so repeated
            // updates for one template do not query detect rules each time.
            int resolveTimeoutSeconds = getResolveTimeoutSeconds(newAlarm.getLabels());

            // The union of stored and new closed intervals per exporter address, with overlaps
            // already combined.
            Map<String, List<List<Long>>> mergedHistory = mergeAbnormalHistory(existingHistory, newHistory);
            // Starts from the exporters detected now; the loop below decides what happens to each
            // exporter that was open in the stored alarm.
            Map<String, AlarmMergeLabelsUtil.AbnormalCurrentState> mergedCurrent = new HashMap<>(newAbnormalCurrent);

            for (Map.Entry<String, AlarmMergeLabelsUtil.AbnormalCurrentState> entry : existingAbnormalCurrent.entrySet()) {
                String exporterAddr = entry.getKey();
                AlarmMergeLabelsUtil.AbnormalCurrentState existingState = entry.getValue();
                AlarmMergeLabelsUtil.AbnormalCurrentState detectedState = newAbnormalCurrent.get(exporterAddr);

                if (detectedState != null) {
                    // An exporter still failing keeps its earliest start and gets now as last
                    // alert; for example, stored start 1000 and new start 1300 keep 1000.
                    long startTs = Math.min(existingState.getStartTs(), detectedState.getStartTs());
                    mergedCurrent.put(exporterAddr,
                        new AlarmMergeLabelsUtil.AbnormalCurrentState(startTs, nowSeconds));
                    continue;
                }

                // An exporter not seen again closes only after staying quiet longer than the
                // timeout: with now 5000 and timeout 300, last alert 4600 (gap 400) moves [start,
                // 4600] into history, while last alert 4800 (gap 200) or a gap of exactly 300
                // keeps it open unchanged.
                if (nowSeconds - existingState.getLastAlertTs() > resolveTimeoutSeconds) {
                    mergedHistory.computeIfAbsent(exporterAddr, k -> new ArrayList<>()).add(List.of(
                        existingState.getStartTs(),
                        existingState.getLastAlertTs()
                    ));
                    continue;
                }

                mergedCurrent.put(exporterAddr, existingState);
            }

            // Combined again because the loop above may have appended intervals after
            // mergeAbnormalHistory had already merged overlaps.
            mergedHistory.replaceAll((k, intervals) -> AlarmMergeLabelsUtil.mergeOverlappingIntervals(intervals));

            newAlarm.getLabels().put("abnormal_current",
                AlarmMergeLabelsUtil.buildAbnormalCurrentStateLabel(mergedCurrent));
            newAlarm.getLabels().put("abnormal_history",
                AlarmMergeLabelsUtil.buildAbnormalHistoryLabel(mergedHistory));

            String host = newAlarm.getLabels().getOrDefault("host", "");
            // Descriptions list only exporters still open in mergedCurrent, and without exporter
            // types, since abnormal_current stores only timestamps.
            Map<String, ExporterInfo> exporterInfoMap = buildExporterInfoFromAbnormalCurrent(mergedCurrent);
            newAlarm.getLabels().put("alarm_description_zh_cn", buildMergedDescription(host, exporterInfoMap, "zh_cn"));
            newAlarm.getLabels().put("alarm_description_en_us", buildMergedDescription(host, exporterInfoMap, "en_us"));
            newAlarm.getLabels().put("alarm_description_zh_tw", buildMergedDescription(host, exporterInfoMap, "zh_tw"));
            newAlarm.getLabels().put("alarm_description_ja_jp", buildMergedDescription(host, exporterInfoMap, "ja_jp"));

            // Trimming runs after every label above has been written, so it sees the final label
            // set.
            OcpLabels trimmedLabels = AlarmMergeLabelsUtil.trimLabelsIfNeeded(newAlarm.getLabels());
            newAlarm.setLabels(trimmedLabels);
            // updatedAt becomes the latest last alert among open exporters, or keeps its existing
            // value when none remain open.
            newAlarm.setUpdatedAt(resolveHostLastAlertAt(mergedCurrent, newAlarm.getUpdatedAt()));
        } catch (Exception e) {
            log.warn("Failed to merge exporter merged alarm labels", e);
        }
    }

    /**
     * Rebuild description when fetching merged alarm from MetaDB.
     */
    @Override
    public void ensureDescriptionWhenFetch(OcpAlarm alarm) {
        // Alarms that are not merged, or whose abnormal_current is empty or "{}" (the value
        // finalizeBeforeResolve writes), keep their stored descriptions and exporter labels.
        if (alarm.getLabels() == null || !isMerged(alarm)) {
            return;
        }
        String abnormalCurrentStr = alarm.getLabels().get("abnormal_current");
        if (StringUtils.isEmpty(abnormalCurrentStr) || "{}".equals(abnormalCurrentStr)) {
            return;
        }
        try {
            Map<String, AlarmMergeLabelsUtil.AbnormalCurrentState> abnormalCurrent =
                AlarmMergeLabelsUtil.parseAbnormalCurrentState(abnormalCurrentStr);
            if (abnormalCurrent == null || abnormalCurrent.isEmpty()) {
                return;
            }
            String host = alarm.getLabels().getOrDefault("host", "");
            Map<String, ExporterInfo> exporterInfoMap = buildExporterInfoFromAbnormalCurrent(abnormalCurrent);
            
            // Always regenerate descriptions to ensure they are up-to-date
            alarm.getLabels().put("alarm_description_zh_cn", buildMergedDescription(host, exporterInfoMap, "zh_cn"));
            alarm.getLabels().put("alarm_description_en_us", buildMergedDescription(host, exporterInfoMap, "en_us"));
            alarm.getLabels().put("alarm_description_zh_tw", buildMergedDescription(host, exporterInfoMap, "zh_tw"));
            alarm.getLabels().put("alarm_description_ja_jp", buildMergedDescription(host, exporterInfoMap, "ja_jp"));

            // Sorting by start time makes exporter_addr list exporters in the order their failures
            // began, matching the description order.
            List<String> addrs = new ArrayList<>(abnormalCurrent.keySet());
            addrs.sort(Comparator.comparingLong(a -> abnormalCurrent.get(a).getStartTs()));
            List<String> exporters = addrs.stream().map(this::extractExporterPath).collect(Collectors.toList());
            // Type and interval lists are all empty strings of matching length, so
            // putMergedExporterLabels writes "" for exporter_type and scrape_interval on fetched
            // alarms.
            List<String> types = addrs.stream().map(a -> "").collect(Collectors.toList());
            List<String> intervals = addrs.stream().map(a -> "").collect(Collectors.toList());
            // Rewrites the exporter labels to cover only the exporters still open, dropping
            // entries for exporters that have moved to history.
            putMergedExporterLabels(alarm.getLabels(), addrs, exporters, types, intervals);
        } catch (Exception e) {
            log.warn("Failed to ensure description from abnormal_current for alarm", e);
        }
    }

    /**
     * Customize monitor chart metrics for merged exporter alarms.
     * Expand exporter_addr into multi-value regex so list chart does not depend on last-seen single exporter_addr.
     */
    @Override
    public MetricGroup customizeMetricGroupForMergedAlarm(String alarmType, OcpLabels labels, MetricGroup defaultMetricGroup) {
        // Returning null leaves the default metric group in place; only merged exporter
        // unavailable alarms with at least one metric are customized.
        if (!MONITOR_EXPORTER_UNAVALIABLE.equals(alarmType) || !isMerged(labels)) {
            return null;
        }
        if (defaultMetricGroup == null || defaultMetricGroup.getMetrics() == null || defaultMetricGroup.getMetrics().isEmpty()) {
            return null;
        }
        // Addresses come from both open and closed episodes, so the chart still shows exporters
        // that have recovered.
        Set<String> allExporterAddrs = collectAllAbnormalExporterAddrs(labels);
        List<OcpLabels> expandedLabelsList = expandMergedExporterLabels(labels);
        // The expanded per-exporter label list is used only for this check: it has more than one
        // entry only when exporter_addr is pipe-joined, for example "a|b" gives two.
        if (allExporterAddrs.isEmpty() && expandedLabelsList.size() <= 1) {
            return null;
        }
        List<MetricMeta> expandedMetrics = new ArrayList<>();
        String metricExpression = MONITOR_EXPORTER_AVALIABLE + "{app=\"OCP\"}";
        // Metrics other than the availability metric are passed through as the same instances.
        for (MetricMeta baseMeta : defaultMetricGroup.getMetrics()) {
            if (!MONITOR_EXPORTER_AVALIABLE.equals(baseMeta.getKey())) {
                expandedMetrics.add(baseMeta);
                continue;
            }
            String metricLabels = buildMetricLabelsWithExporterAddrRegex(metricExpression, labels, allExporterAddrs);
            // The base meta is copied rather than modified, so the default group handed in is left
            // unchanged.
            MetricMeta cloned = cloneMetricMeta(baseMeta);
            cloned.setLabels(metricLabels);
            expandedMetrics.add(cloned);
        }
        // A new group carries over the default group's key, name, description and withLabel flag
        // around the rewritten metric list.
        MetricGroup result = new MetricGroup();
        result.setMetrics(expandedMetrics);
        result.setKey(defaultMetricGroup.getKey());
        result.setName(defaultMetricGroup.getName());
        result.setDescription(defaultMetricGroup.getDescription());
        result.setWithLabel(defaultMetricGroup.isWithLabel());
        return result;
    }

    /**
     * Build PromQL labels string with exporter_addr regex expansion for multi-value.
     */
    private String buildMetricLabelsWithExporterAddrRegex(String metricExpression,
                                                          OcpLabels labels,
                                                          Set<String> allExporterAddrs) {
        List<String> escapedAddrs = allExporterAddrs.stream()
            .filter(StringUtils::isNotEmpty)
            .map(addr -> addr.replace(".", "\\.").replace("/", "\\/"))
            .collect(Collectors.toList());
        if (escapedAddrs.isEmpty()) {
            // With no usable address the result filters by server address alone, taken from the
            // svr_ip/host labels through AlarmLabelHelper.getAnyLabel.
            String svrIp = AlarmLabelHelper.getAnyLabel(labels, "svr_ip", "host");
            return "app:OCP,svr_ip:" + (svrIp != null ? svrIp : "");
        }
        // A single address is used as is; several are wrapped in an alternation group, for example
        // "(a|b)".
        String exporterAddrRegex = escapedAddrs.size() == 1
            ? escapedAddrs.get(0)
            : "(" + String.join("|", escapedAddrs) + ")";
        String svrIp = AlarmLabelHelper.getAnyLabel(labels, "svr_ip", "host");
        if (StringUtils.isEmpty(svrIp)) {
            svrIp = "";
        }
        return "app:OCP,svr_ip:" + svrIp + ",exporter_addr=~" + exporterAddrRegex;
    }

    /**
     * Collect exporter addresses from merged labels (abnormal_current + abnormal_history).
     */
    private Set<String> collectAllAbnormalExporterAddrs(OcpLabels labels) {
        // The LinkedHashSet removes addresses that appear in both current and history and keeps
        // open exporters ahead of closed ones.
        Set<String> allAddrs = new LinkedHashSet<>();
        Map<String, AlarmMergeLabelsUtil.AbnormalCurrentState> abnormalCurrent =
            AlarmMergeLabelsUtil.parseAbnormalCurrentState(labels.get("abnormal_current"));
        allAddrs.addAll(abnormalCurrent.keySet());
        Map<String, List<List<Long>>> abnormalHistory =
            AlarmMergeLabelsUtil.parseAbnormalHistory(labels.get("abnormal_history"));
        allAddrs.addAll(abnormalHistory.keySet());
        return allAddrs;
    }

    /**
     * Expand merged labels by "|" delimiter into multiple per-exporter labels (for alarm record list, one row per exporter).
     */
    private List<OcpLabels> expandMergedExporterLabels(OcpLabels labels) {
        String exporterAddrStr = labels.get("exporter_addr");
        // A single address or no address gives an empty list; expansion happens only when the
        // label holds at least two pipe-joined values.
        if (StringUtils.isEmpty(exporterAddrStr) || !exporterAddrStr.contains(MERGED_LABEL_DELIMITER)) {
            return Collections.emptyList();
        }
        // The address list sets the row count; the other labels are padded with empty strings or
        // truncated to match, so "a|b|c" with exporter_type "node" gives types ["node", "", ""].
        List<String> addrs = splitLabel(exporterAddrStr, -1);
        List<String> exporters = splitLabel(labels.get("exporter"), addrs.size());
        List<String> types = splitLabel(labels.get("exporter_type"), addrs.size());
        List<String> intervals = splitLabel(labels.get("scrape_interval"), addrs.size());
        List<OcpLabels> result = new ArrayList<>();
        for (int i = 0; i < addrs.size(); i++) {
            OcpLabels single = new OcpLabels();
            // Each row copies every merged label and then overwrites the four per-exporter labels
            // with the values at its index.
            single.putAll(labels);
            single.put("exporter_addr", addrs.get(i));
            single.put("exporter", i < exporters.size() ? exporters.get(i) : "");
            single.put("exporter_type", i < types.size() ? types.get(i) : "");
            single.put("scrape_interval", i < intervals.size() ? intervals.get(i) : "");
            result.add(single);
        }
        return result;
    }

    /**
     * Split merged label by "|" into list; if expectedLen > 0, pad to length.
     */
    private List<String> splitLabel(String value, int expectedLen) {
        // A null value is treated as empty, which splits to a single empty string.
        if (value == null) {
            value = "";
        }
        // The limit of -1 keeps trailing empty parts, so "a||" gives ["a", "", ""] instead of
        // ["a"], keeping positions aligned with exporter_addr.
        List<String> parts = Arrays.asList(value.split("\\" + MERGED_LABEL_DELIMITER, -1));
        if (expectedLen <= 0) {
            return parts;
        }
        // Copied because Arrays.asList returns a fixed-size list that cannot be padded.
        List<String> result = new ArrayList<>(parts);
        while (result.size() < expectedLen) {
            result.add("");
        }
        // Longer inputs are cut to the expected length; for example, "x|y|z" with expectedLen 2
        // gives ["x", "y"].
        return result.subList(0, expectedLen);
    }

    /**
     * Clone MetricMeta with all fields copied, then set new labels.
     */
    private MetricMeta cloneMetricMeta(MetricMeta source) {
        // Only the fields named in this builder chain are copied; labels is left for the caller to
        // set on the copy.
        return MetricMeta.builder()
            .id(source.getId())
            .key(source.getKey())
            .name(source.getName())
            .description(source.getDescription())
            .unit(source.getUnit())
            .displayByDefault(source.isDisplayByDefault())
            .interval(source.getInterval())
            .groupBy(source.getGroupBy())
            .alarmEnabled(source.isAlarmEnabled())
            .isBuiltIn(source.isBuiltIn())
            .minVersion(source.getMinVersion())
            .maxVersion(source.getMaxVersion())
            .order(source.getOrder())
            .app(source.getApp())
            .versionTarget(source.getVersionTarget())
            .build();
    }

    @Override
    public void finalizeBeforeResolve(List<Long> alarmIds) {
        // Events are loaded by id and filtered below, so ids that are not merged exporter
        // unavailable alarms pass through without change.
        List<OcpAlarmEventEntity> events = ocpAlarmEventRepository.getAlarmEventsByIds(alarmIds);
        long nowSeconds = OffsetDateTime.now().toEpochSecond();
        List<Long> updatedEventIds = new ArrayList<>();
        List<OcpAlarmEventEntity> eventsToSave = new ArrayList<>();
        
        for (OcpAlarmEventEntity event : events) {
            if (!MONITOR_EXPORTER_UNAVALIABLE.equals(event.getAlarmType())) {
                continue;
            }
            OcpLabels labels = alarmModelConverter.string2AlarmLabels(event.getLabelsJson());
            if (!isMerged(labels)) {
                continue;
            }
            String abnormalCurrentStr = labels.get("abnormal_current");
            // Events with nothing open are skipped, so a second call on an already finalized event
            // saves nothing for it.
            if (StringUtils.isEmpty(abnormalCurrentStr) || "{}".equals(abnormalCurrentStr)) {
                continue;
            }
            try {
                Map<String, AlarmMergeLabelsUtil.AbnormalCurrentState> abnormalCurrent =
                    AlarmMergeLabelsUtil.parseAbnormalCurrentState(abnormalCurrentStr);
                if (abnormalCurrent == null || abnormalCurrent.isEmpty()) {
                    continue;
                }
                Map<String, List<List<Long>>> abnormalHistory =
                    AlarmMergeLabelsUtil.parseAbnormalHistory(labels.get("abnormal_history"));
                
                // Each open exporter's start time, the existing history and nowSeconds are handed
                // to AlarmMergeLabelsUtil.finalizeAbnormalHistory; only start times are passed, so
                // stored last alert times do not reach it.
                Map<String, List<List<Long>>> finalizedHistory =
                    AlarmMergeLabelsUtil.finalizeAbnormalHistory(
                        abnormalCurrent.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getStartTs())),
                        abnormalHistory,
                        nowSeconds
                    );
                
                // Writing "{}" marks every episode as closed; ensureDescriptionWhenFetch and later
                // finalize calls treat that value as nothing open.
                labels.put("abnormal_current", "{}");
                labels.put("abnormal_history", AlarmMergeLabelsUtil.buildAbnormalHistoryLabel(finalizedHistory));
                OcpLabels trimmedLabels = AlarmMergeLabelsUtil.trimLabelsIfNeeded(labels);
                event.setLabelsJson(alarmModelConverter.alarmLabels2String(trimmedLabels));
                eventsToSave.add(event);
                updatedEventIds.add(event.getId());
            } catch (Exception e) {
                // The catch is per event, so one event whose labels fail to parse does not stop
                // the others from being finalized.
                log.warn("Failed to finalize exporter merged alarm, alarmId={}", event.getId(), e);
            }
        }
        
        // Nothing changed, so neither repository is written.
        if (eventsToSave.isEmpty()) {
            return;
        }
        
        // Events are saved before their history rows, and the history rows then receive exactly
        // the labels JSON that was saved on the event.
        ocpAlarmEventRepository.saveAll(eventsToSave);
        
        // Batch update event histories with the updated labels
        Map<Long, String> eventLabelsMap = eventsToSave.stream()
            .collect(Collectors.toMap(OcpAlarmEventEntity::getId, OcpAlarmEventEntity::getLabelsJson));
        
        // History rows are fetched only for events that were actually updated in this call.
        List<OcpAlarmEventHistoryEntity> histories = ocpAlarmEventHistoryRepository.findByAlarmIdIn(updatedEventIds);
        List<OcpAlarmEventHistoryEntity> historiesToSave = new ArrayList<>();
        for (OcpAlarmEventHistoryEntity history : histories) {
            // Rows whose alarm id has no updated event are left out of the save.
            String labelsJson = eventLabelsMap.get(history.getAlarmId());
            if (labelsJson != null) {
                history.setLabelsJson(labelsJson);
                historiesToSave.add(history);
            }
        }
        if (!historiesToSave.isEmpty()) {
            ocpAlarmEventHistoryRepository.saveAll(historiesToSave);
        }
    }

    /**
     * Builds one merged alarm from a non-empty group that shares template id and host; alarms
     * whose target is in alarmMatchedTargets count as currently failing exporters, the rest only
     * contribute closed intervals.
     */
    private OcpAlarm mergeAlarmsByHost(List<OcpAlarm> hostAlarms,
                                      Set<String> alarmMatchedTargets,
                                      long nowSeconds) {
        OcpAlarm first = hostAlarms.get(0);
        OcpLabels labels = new OcpLabels();
        // The first alarm's labels seed the merged labels, so any label not overwritten below
        // comes from that alarm.
        labels.putAll(first.getLabels());
        String templateId = labels.getOrDefault("alarm_template_id", "");
        String host = labels.getOrDefault("host", "");
        
        // These markers are what isMerged and the other hooks test to recognise a merged alarm.
        labels.put("is_merged", "true");
        labels.put("merge_dimension", "host");
        
        Map<String, AlarmMergeLabelsUtil.AbnormalCurrentState> abnormalCurrent = new HashMap<>();
        Map<String, List<List<Long>>> abnormalHistory = new HashMap<>();
        Map<String, ExporterInfo> exporterInfoMap = new HashMap<>();
        
        // Collect exporter info
        List<String> exporterAddrs = new ArrayList<>();
        // The four lists stay index-aligned: each matched exporter appends exactly one entry to
        // every list, so position i in each pipe-joined label refers to the same exporter.
        List<String> exporters = new ArrayList<>();
        List<String> exporterTypes = new ArrayList<>();
        List<String> scrapeIntervals = new ArrayList<>();
        
        // Stays ACTIVE whenever at least one exporter in the group is currently failing.
        OcpAlarmStatus mergedStatus = OcpAlarmStatus.ACTIVE;
        OffsetDateTime earliestActiveAt = null;
        
        for (OcpAlarm alarm : hostAlarms) {
            String exporterAddr = alarm.getLabels().get("exporter_addr");
            // Alarms without exporter_addr add no exporter entry or history, but their level still
            // counts toward the merged level below.
            if (exporterAddr == null || exporterAddr.isEmpty()) {
                log.warn("Skip exporter alarm due to missing exporter_addr label, alarmId={}, target={}, host={}",
                    alarm.getId(), alarm.getTarget(), host);
                continue;
            }
            
            boolean isMatched = alarmMatchedTargets.contains(alarm.getTarget());
            
            if (isMatched) {
                // A missing activeAt makes the episode start now, so it shows a start time equal
                // to its last alert time.
                long startTs = alarm.getActiveAt() != null ? alarm.getActiveAt().toEpochSecond() : nowSeconds;
                abnormalCurrent.put(exporterAddr, new AlarmMergeLabelsUtil.AbnormalCurrentState(startTs, nowSeconds));
                
                String exporterType = alarm.getLabels().getOrDefault("exporter_type", "");
                exporterInfoMap.put(exporterAddr, new ExporterInfo(exporterAddr, exporterType, startTs, nowSeconds));
                
                exporterAddrs.add(exporterAddr);
                // Without an exporter label the name falls back to the path of the address.
                exporters.add(alarm.getLabels().getOrDefault("exporter", extractExporterPath(exporterAddr)));
                exporterTypes.add(exporterType);
                scrapeIntervals.add(alarm.getLabels().getOrDefault("scrape_interval", ""));
                
                // Only failing exporters can set the earliest active time; recovered ones never
                // move it.
                if (alarm.getActiveAt() != null && (earliestActiveAt == null || alarm.getActiveAt().isBefore(earliestActiveAt))) {
                    earliestActiveAt = alarm.getActiveAt();
                }
            } else {
                // Unmatched alarms become a closed [activeAt, resolvedAt] interval in epoch
                // seconds only when both times are present; otherwise they leave no trace in the
                // labels.
                if (alarm.getActiveAt() != null && alarm.getResolvedAt() != null) {
                    abnormalHistory.computeIfAbsent(exporterAddr, k -> new ArrayList<>())
                        .add(List.of(alarm.getActiveAt().toEpochSecond(), alarm.getResolvedAt().toEpochSecond()));
                }
            }
        }
        
        if (abnormalCurrent.isEmpty()) {
            // With no failing exporter the merged status copies the first alarm's status, or
            // INACTIVE when that is null.
            mergedStatus = first.getStatus() != null ? first.getStatus() : OcpAlarmStatus.INACTIVE;
        }
        
        // When no exporter is failing this writes nothing, so exporter labels inherited from the
        // first alarm remain as single values.
        putMergedExporterLabels(labels, exporterAddrs, exporters, exporterTypes, scrapeIntervals);
        labels.put("abnormal_current", AlarmMergeLabelsUtil.buildAbnormalCurrentStateLabel(abnormalCurrent));
        labels.put("abnormal_history", AlarmMergeLabelsUtil.buildAbnormalHistoryLabel(abnormalHistory));
        
        // Build multi-language descriptions
        String descriptionZhCn = buildMergedDescription(host, exporterInfoMap, "zh_cn");
        String descriptionEnUs = buildMergedDescription(host, exporterInfoMap, "en_us");
        String descriptionZhTw = buildMergedDescription(host, exporterInfoMap, "zh_tw");
        String descriptionJaJp = buildMergedDescription(host, exporterInfoMap, "ja_jp");
        labels.put("alarm_description_zh_cn", descriptionZhCn);
        labels.put("alarm_description_en_us", descriptionEnUs);
        labels.put("alarm_description_zh_tw", descriptionZhTw);
        labels.put("alarm_description_ja_jp", descriptionJaJp);
        
        OcpLabels trimmedLabels = AlarmMergeLabelsUtil.trimLabelsIfNeeded(labels);

        String target = "alarm_template_id=" + templateId + ":host=" + host;

        return new OcpAlarm()
            .appType(first.getAppType())
            .alarmType(MONITOR_EXPORTER_UNAVALIABLE)
            .scope(first.getScope())
            .target(target)
            .activeAt(earliestActiveAt != null ? earliestActiveAt : first.getActiveAt())
            .level(hostAlarms.stream().map(OcpAlarm::getLevel).filter(Objects::nonNull).max(Integer::compareTo).orElse(first.getLevel()))
            .status(mergedStatus)
            .labels(trimmedLabels);
    }
    
    private void putMergedExporterLabels(OcpLabels labels,
                                         List<String> exporterAddrs,
                                         List<String> exporters,
                                         List<String> exporterTypes,
                                         List<String> scrapeIntervals) {
        // An empty address list leaves all four exporter labels as they were.
        if (exporterAddrs.isEmpty()) {
            return;
        }
        labels.put("exporter_addr", String.join(MERGED_LABEL_DELIMITER, exporterAddrs));
        labels.put("exporter", String.join(MERGED_LABEL_DELIMITER, exporters));
        // When every entry is empty the label becomes "" instead of a run of delimiters such as
        // "||" for three exporters.
        labels.put("exporter_type", exporterTypes.stream().allMatch(StringUtils::isEmpty) ? "" : String.join(MERGED_LABEL_DELIMITER, exporterTypes));
        labels.put("scrape_interval", scrapeIntervals.stream().allMatch(StringUtils::isEmpty) ? "" : String.join(MERGED_LABEL_DELIMITER, scrapeIntervals));
    }
    
    /**
     * Extract exporter path from exporter_addr URL.
     * Example: http://192.168.1.101:9100/metrics -> /metrics
     */
    private String extractExporterPath(String exporterAddr) {
        if (StringUtils.isEmpty(exporterAddr)) {
            return "";
        }
        try {
            int idx = exporterAddr.indexOf("://");
            if (idx < 0) {
                return "";
            }
            // Find the path after host:port
            int pathStart = exporterAddr.indexOf("/", idx + 3);
            return pathStart >= 0 ? exporterAddr.substring(pathStart) : "";
        } catch (Exception e) {
            log.debug("Failed to extract exporter path from {}", exporterAddr, e);
            return "";
        }
    }
    
    /**
     * Exporter type is always "" here because abnormal_current holds only timestamps, so
     * descriptions built from it omit the type in parentheses.
     */
    private Map<String, ExporterInfo> buildExporterInfoFromAbnormalCurrent(
        Map<String, AlarmMergeLabelsUtil.AbnormalCurrentState> abnormalCurrent) {
        Map<String, ExporterInfo> result = new HashMap<>();
        for (Map.Entry<String, AlarmMergeLabelsUtil.AbnormalCurrentState> entry : abnormalCurrent.entrySet()) {
            result.put(entry.getKey(), new ExporterInfo(
                entry.getKey(),
                "",
                entry.getValue().getStartTs(),
                entry.getValue().getLastAlertTs()
            ));
        }
        return result;
    }

    /**
     * Query resolve timeout seconds from OcpAlarmDetectRule by alarmType and templateId.
     * If a detect rule is found, use its resolve_timeout_seconds; otherwise fallback to default.
     * Uses in-memory cache to reduce DB queries (results are cached for 60 seconds).
     */
    private int getResolveTimeoutSeconds(OcpLabels labels) {
        long templateId = 0;
        try {
            // A missing or non-numeric template id leaves 0, which is then used both as the cache
            // key and as the template id in the detect rule query.
            templateId = Long.parseLong(labels.getOrDefault("alarm_template_id", "0"));
        } catch (Exception e) {
        }
        
        long now = System.currentTimeMillis();
        CachedResolveTimeout cached = resolveTimeoutCache.get(templateId);
        // A cached value younger than 60000 ms is returned without querying detect rules.
        if (cached != null && (now - cached.cachedAtMs) < RESOLVE_TIMEOUT_CACHE_EXPIRE_MS) {
            return cached.resolveTimeoutSeconds;
        }
        
        int resolveTimeoutSeconds = queryResolveTimeoutSeconds(templateId);
        // The entry is replaced with the fresh value and the current time, restarting its
        // 60-second lifetime.
        resolveTimeoutCache.put(templateId, new CachedResolveTimeout(resolveTimeoutSeconds, now));
        return resolveTimeoutSeconds;
    }
    
    private int queryResolveTimeoutSeconds(long templateId) {
        OcpAlarmDetectRuleService detectRuleService = ocpAlarmDetectRuleServiceProvider.getIfAvailable();
        if (detectRuleService == null) {
            // Without the detect rule service bean the default resolve timeout is used.
            return AlarmConstants.DEFAULT_ALARM_RESOLVE_TIMEOUT_SECONDS;
        }
        List<OcpAlarmDetectRule> detectRules = detectRuleService
            .getAlarmDetectRulesByAlarmTypeAndTemplateId(MONITOR_EXPORTER_UNAVALIABLE, templateId);
        
        if (detectRules == null || detectRules.isEmpty()) {
            return AlarmConstants.DEFAULT_ALARM_RESOLVE_TIMEOUT_SECONDS;
        }
        
        int resolveTimeoutSeconds = AlarmConstants.DEFAULT_ALARM_RESOLVE_TIMEOUT_SECONDS;
        // Rules are read in the returned order: each non-null timeout overwrites the result, and
        // the loop stops right after the first rule that is not marked default. For example,
        // [default 300, custom 600, default 900] gives 600, and [default 300, default null] gives
        // 300.
        for (OcpAlarmDetectRule detectRule : detectRules) {
            if (detectRule.getResolveTimeoutSeconds() != null) {
                resolveTimeoutSeconds = detectRule.getResolveTimeoutSeconds();
            }
            if (!Boolean.TRUE.equals(detectRule.getIsDefault())) {
                break;
            }
        }
        return resolveTimeoutSeconds;
    }
    
    private Map<String, List<List<Long>>> mergeAbnormalHistory(Map<String, List<List<Long>>> left,
                                                               Map<String, List<List<Long>>> right) {
        // Lists from left are copied and lists for keys only in right are new, so neither input
        // map nor its lists are changed by the merge.
        Map<String, List<List<Long>>> merged = new HashMap<>();
        if (left != null) {
            left.forEach((k, v) -> merged.put(k, new ArrayList<>(v)));
        }
        if (right != null) {
            right.forEach((k, v) -> merged.computeIfAbsent(k, key -> new ArrayList<>()).addAll(v));
        }
        // Each address's combined interval list is collapsed so overlapping intervals become one.
        merged.replaceAll((k, intervals) -> AlarmMergeLabelsUtil.mergeOverlappingIntervals(intervals));
        return merged;
    }

    private OffsetDateTime resolveHostLastAlertAt(Map<String, AlarmMergeLabelsUtil.AbnormalCurrentState> current,
                                                  OffsetDateTime fallback) {
        // -1 marks an empty map, because epoch-second last alert times are not negative.
        long maxLastAlertTs = current.values().stream()
            .mapToLong(AlarmMergeLabelsUtil.AbnormalCurrentState::getLastAlertTs)
            .max()
            .orElse(-1);
        if (maxLastAlertTs < 0) {
            return fallback;
        }
        // Example: the largest last alert time among open exporters, converted to an
        // OffsetDateTime in the system default zone.
        return OffsetDateTime.ofInstant(Instant.ofEpochSecond(maxLastAlertTs), ZoneId.systemDefault());
    }

    /**
     * Build multi-language descriptions for merged alarms.
     */
    private String buildMergedDescription(String host, 
                                         Map<String, ExporterInfo> exporterInfoMap,
                                         String locale) {
        // An empty map gives the headline with count 0 and no details section.
        if (exporterInfoMap.isEmpty()) {
            return buildDescriptionByLocale(host, 0, "", locale);
        }
        
        int count = exporterInfoMap.size();
        StringBuilder details = new StringBuilder();
        // Times are shown in the server's default zone with second precision.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());
        
        // Exporters are listed by ascending start time; without the sort, HashMap order would make
        // the listing order unspecified.
        List<ExporterInfo> sortedExporters = exporterInfoMap.values().stream()
            .sorted(Comparator.comparingLong(a -> a.startTs))
            .collect(Collectors.toList());
        
        for (ExporterInfo info : sortedExporters) {
            if (details.length() > 0) {
                details.append("\n");
            }
            String startTime = formatter.format(Instant.ofEpochSecond(info.startTs));
            String lastAlertTime = formatter.format(Instant.ofEpochSecond(info.lastAlertTs));
            
            // Each detail line starts with a bullet and the address, followed by the exporter type
            // in full-width parentheses when one is known.
            details.append("•").append(" ").append(info.exporterAddr);
            if (StringUtils.isNotEmpty(info.exporterType)) {
                details.append("（").append(info.exporterType).append("）");
            }
            // Any locale other than en_us, ja_jp or zh_tw gets the simplified Chinese wording.
            if ("en_us".equals(locale)) {
                details.append(", exception start time: ").append(startTime)
                       .append(", last alert time: ").append(lastAlertTime);
            } else if ("ja_jp".equals(locale)) {
                details.append("、異常開始時刻：").append(startTime)
                       .append("、直近のアラート時刻：").append(lastAlertTime);
            } else if ("zh_tw".equals(locale)) {
                details.append("，異常開始時間：").append(startTime)
                       .append("，最近一次告警時間：").append(lastAlertTime);
            } else {
                details.append("，异常开始时间：").append(startTime)
                       .append("，最近一次告警时间：").append(lastAlertTime);
            }
        }
        
        return buildDescriptionByLocale(host, count, details.toString(), locale);
    }
    
    private String buildDescriptionByLocale(String host, int count, String details, String locale) {
        String mainPart;
        String detailPrefix;
        
        if ("en_us".equals(locale)) {
            mainPart = String.format("Host: %s, alert: this host has %d monitor exporter exception(s).", host, count);
            detailPrefix = "Details:";
        } else if ("ja_jp".equals(locale)) {
            mainPart = String.format("ホスト：%s、アラート：このホストで %d 件の monitor exporter 異常があります。", host, count);
            detailPrefix = "詳細：";
        } else if ("zh_tw".equals(locale)) {
            mainPart = String.format("伺服器：%s，警示：該伺服器有 %d 個監控 exporter 異常。", host, count);
            detailPrefix = "詳情：";
        } else {
            mainPart = String.format("主机：%s，告警：该主机有 %d 个监控 exporter 异常。", host, count);
            detailPrefix = "详情：";
        }
        
        // Without details only the headline is returned.
        if (StringUtils.isEmpty(details)) {
            return mainPart;
        }
        return mainPart + "\n" + detailPrefix + "\n" + details;
    }
    
    /**
     * Metric result filtering only applies to the exporter availability metric.
     */
    public boolean supportsMetric(String metrics) {
        return MONITOR_EXPORTER_AVALIABLE.equals(metrics);
    }

    /**
     * Filter metric result to only keep exporter_addr and data for list chart.
     */
    public List<Map<Object, Object>> postProcess(List<Map<Object, Object>> resultMaps) {
        // Each result row keeps at most exporter_addr and data; other keys are dropped, and a key
        // missing from the row is not added.
        return resultMaps.stream().map(map -> {
            Map<Object, Object> filtered = new HashMap<>();
            if (map.containsKey("exporter_addr")) {
                filtered.put("exporter_addr", map.get("exporter_addr"));
            }
            if (map.containsKey("data")) {
                filtered.put("data", map.get("data"));
            }
            return filtered;
        }).collect(java.util.stream.Collectors.toList());
    }

    private boolean isMerged(OcpAlarm alarm) {
        // Only the exact string "true" counts as merged; any other value or a missing label counts
        // as not merged.
        return "true".equals(alarm.getLabels().get("is_merged"));
    }
    
    private boolean isMerged(OcpLabels labels) {
        return "true".equals(labels.get("is_merged"));
    }
    
    /**
     * Per-exporter data for one description line; times are epoch seconds.
     */
    private static class ExporterInfo {
        String exporterAddr;
        String exporterType;
        long startTs;
        long lastAlertTs;
        
        ExporterInfo(String exporterAddr, String exporterType, long startTs, long lastAlertTs) {
            this.exporterAddr = exporterAddr;
            this.exporterType = exporterType;
            this.startTs = startTs;
            this.lastAlertTs = lastAlertTs;
        }
    }
    
    /**
     * cachedAtMs comes from System.currentTimeMillis and is compared against
     * RESOLVE_TIMEOUT_CACHE_EXPIRE_MS to decide whether the entry is still fresh.
     */
    private static class CachedResolveTimeout {
        final int resolveTimeoutSeconds;
        final long cachedAtMs;
        CachedResolveTimeout(int resolveTimeoutSeconds, long cachedAtMs) {
            this.resolveTimeoutSeconds = resolveTimeoutSeconds;
            this.cachedAtMs = cachedAtMs;
        }
    }
}
