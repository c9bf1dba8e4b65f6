/*
 * Turns alarm event history into two outputs. refreshAlarmEventToSelfMetric runs once a minute at
 * a configured second, under a named distributed lock. It pages through the events of the last
 * window, counts them per level and app type, and publishes those counts as minute metrics.
 * processTopData asks a rule-type strategy for grouped event counts over a time range and merges
 * them by group key while keeping per-sub-key counts. It then builds overview entities with a
 * ranked sub-top list in JSON, keeps the highest counts, and replaces the stored rows for that
 * task and rule type.
 */
package com.veldevel.ocp.alarm.service;

import com.google.common.collect.ImmutableList;
import com.veldevel.ocp.alarm.AlarmOverviewInnerService;
import com.veldevel.ocp.alarm.configuration.AlarmPropertyManager;
import com.veldevel.ocp.alarm.dto.AlarmOverviewTopSimpleDTO;
import com.veldevel.ocp.alarm.enums.AlarmOverviewRuleType;
import com.veldevel.ocp.alarm.helper.OcpAlarmOverviewRuleHelper;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventHistoryEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventHistoryRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmOverviewEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmOverviewRepository;
import com.veldevel.ocp.alarm.model.OcpAlarmOverviewExtraData;
import com.veldevel.ocp.alarm.model.OcpAlarmOverviewSubTopInfo;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.common.util.SimpleSingleIterable;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.monitor.OcpMetricPublishService;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLine;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AlarmOverviewInnerServiceImpl implements AlarmOverviewInnerService {

    @Autowired
    private LockManager jdbcLockManager;

    @Autowired
    private AlarmPropertyManager alarmPropertyManager;

    @Autowired
    private OcpAlarmEventHistoryRepository eventHistoryRepository;

    @Autowired
    private OcpMetricPublishService metricPublisher;

    @Autowired
    private OcpAlarmOverviewRepository ocpAlarmOverviewRepository;

    @Override
    public void refreshAlarmEventToSelfMetric() {
        // A null flag counts as disabled, since isNotTrue is true for both null and false.
        Boolean refreshEnable = alarmPropertyManager.getAlarmOverviewRefreshEventEnable();
        if (BooleanUtils.isNotTrue(refreshEnable)) {
            return;
        }
        OffsetDateTime nowTime = OffsetDateTime.now();
        int second = nowTime.getSecond();
        long nowMills = nowTime.toInstant().toEpochMilli();

        // config
        int secondPerMinute = alarmPropertyManager.getAlarmOverviewRefreshEventCollectSecond();
        int scheduleSecond = alarmPropertyManager.getAlarmOverviewRefreshEventToMetricSecond();
        int searchCount = alarmPropertyManager.getAlarmOverviewRefreshEventSearchCount();

        // Work happens only in a call whose wall-clock second equals the configured collect
        // second; e.g. with 10 configured, a call at 12:00:10 proceeds and one at 12:00:11
        // returns.
        if (secondPerMinute != second) {
            return;
        }

        // lock avoid reentry multi thread and multi jvm
        Lock lock = jdbcLockManager.obtain("refresh-alarm-event_selfMetric", scheduleSecond);
        // tryLock does not wait; if any thread or JVM already holds the lock with this fixed name,
        // this run is skipped without logging.
        boolean lockSuccess = lock.tryLock();
        if (!lockSuccess) {
            return;
        }
        // The window ends on the current minute boundary (keeping the sub-second part of now) and
        // reaches back scheduleSecond; e.g. at 12:00:10 with collect second 10 and schedule second
        // 60, it covers 11:59:00 to 12:00:00.
        OffsetDateTime endTime = nowTime.minus(Duration.ofSeconds(secondPerMinute));
        OffsetDateTime startTime = endTime.minusSeconds(scheduleSecond);

        try {
            refreshAlarmEventToSelfMetricInner(searchCount, startTime, endTime);
        } catch (Exception e) {
            // Failures are logged with elapsed seconds and swallowed, so the caller sees a normal
            // return either way.
            long seconds = diffSecondOffsetDateTime(nowTime);
            log.warn("refresh alarm event to self metric fail! seconds:{} startTaskMills:{}, " +
                    "startTime:{}, endTime:{}, e:", seconds, nowMills, startTime, endTime, e);
            return;
        }
        long seconds = diffSecondOffsetDateTime(nowTime);
        log.info("refresh alarm event to self metric success! " +
                "seconds:{} startTaskMills:{}, " +
                "startTime:{}, endTime:{}", seconds, nowMills, startTime, endTime);
    }

    @Override
    public void processTopData(AlarmOverviewRuleType ruleType,
                               @Nullable Long taskInstanceId,
                               OffsetDateTime startTime,
                               OffsetDateTime endTime) {

        Boolean refreshTopEnable = alarmPropertyManager.getAlarmOverviewRefreshTopEnable();
        if (BooleanUtils.isNotTrue(refreshTopEnable)) {
            return;
        }

        if (!AlarmOverviewRuleType.isValid(ruleType)) {
            log.warn("Invalid rule type! ruleType:{}, taskInstanceId:{}", ruleType, taskInstanceId);
            return;
        }

        // The task id selects which stored rows clearAndStoreAlarmOverview replaces, so a missing
        // id stops the run before any query.
        if (taskInstanceId == null) {
            log.warn("taskInstanceId is null! ruleType:{}", ruleType);
            return;
        }

        AlarmOverviewRuleStrategy ruleStrategy = OcpAlarmOverviewRuleHelper.getRuleStrategy(ruleType);
        Map<String, Integer> configCountMap = alarmPropertyManager.getAlarmOverviewRefreshTopCountConf();
        // Groups kept are the display count plus a buffer; e.g. 10 displayed and 5 buffer keep the
        // 15 highest groups.
        int topStoreCount = OcpAlarmOverviewRuleHelper.getOverviewTopDisplayCount(configCountMap) +
                OcpAlarmOverviewRuleHelper.getOverviewTopStoreBufferCount(configCountMap);
        // Same display-plus-buffer sum, applied to the sub-top list inside each group's extra
        // data.
        int alarmTargetRuleTypeSubTopStoreCount = OcpAlarmOverviewRuleHelper.getOverviewAlarmTargetSubTopCount(
                configCountMap) + OcpAlarmOverviewRuleHelper.getOverviewAlarmTargetSubTopStoreBufferCount(
                configCountMap);

        // split by time shard
        List<Pair<OffsetDateTime, OffsetDateTime>> timeSliceList = splitterOffsetTime(startTime, endTime);

        // Keyed by the strategy's group key; each value is the first DTO seen for that key,
        // mutated in place to accumulate the total count and the per-sub-key counts.
        Map<AlarmOverviewTopSimpleDTO, AlarmOverviewTopSimpleDTO> groupKeyAndCountMap = new HashMap<>();
        processTopDataInner(timeSliceList, groupKeyAndCountMap, ruleStrategy);

        // build ocpAlarmOverview
        OffsetDateTime now = OffsetDateTime.now();
        // All entities of one run share one activeAt and carry the requested start and end times
        // rather than any slice times.
        List<OcpAlarmOverviewEntity> entityList = new ArrayList<>();
        Set<Entry<AlarmOverviewTopSimpleDTO, AlarmOverviewTopSimpleDTO>> entrySet = groupKeyAndCountMap.entrySet();
        for (Entry<AlarmOverviewTopSimpleDTO, AlarmOverviewTopSimpleDTO> entry : entrySet) {

            AlarmOverviewTopSimpleDTO key = entry.getKey();
            AlarmOverviewTopSimpleDTO value = entry.getValue();
            Map<AlarmOverviewTopSimpleDTO, Long> subDtoMap = value.getSubDtoMap();

            OcpAlarmOverviewEntity entity = new OcpAlarmOverviewEntity();
            entity.setRuleType(ruleType.getDesc());
            // Null key parts are stored as empty strings.
            entity.setAlarmType(StringUtils.defaultString(key.getAlarmType()));
            entity.setAlarmTarget(StringUtils.defaultString(key.getAlarmTarget()));
            entity.setAppType(StringUtils.defaultString(key.getAppType()));
            entity.setScope(StringUtils.defaultString(key.getScope()));
            entity.setStartTime(startTime);
            entity.setEndTime(endTime);
            entity.setTaskId(taskInstanceId);
            entity.setActiveAt(now);
            entity.setCount(value.getCount());

            OcpAlarmOverviewExtraData extraData = new OcpAlarmOverviewExtraData();
            List<OcpAlarmOverviewSubTopInfo> subTopInfoList = new ArrayList<>();
            Set<Entry<AlarmOverviewTopSimpleDTO, Long>> curEntrySet = subDtoMap.entrySet();
            for (Entry<AlarmOverviewTopSimpleDTO, Long> curDto : curEntrySet) {
                AlarmOverviewTopSimpleDTO subDto = curDto.getKey();
                long count = curDto.getValue();
                // The strategy builds the sub-top descriptor from the sub key; the merged count is
                // then set on it.
                OcpAlarmOverviewSubTopInfo subTopInfo = ruleStrategy.calculateSubTopKey(subDto);
                subTopInfo.setCount(count);
                subTopInfoList.add(subTopInfo);
            }
            // sort and filter
            subTopInfoList = ruleStrategy.sortAndFilterSubTopInfoList(subTopInfoList,
                    alarmTargetRuleTypeSubTopStoreCount);
            extraData.setSubTopList(subTopInfoList);
            entity.setExtraData(JsonUtils.toJsonString(extraData));

            entityList.add(entity);
        }
        // Ranking happens only after every group is built, so the top cut compares complete
        // totals.
        entityList = ruleStrategy.sortAndFilterEntryList(entityList, topStoreCount);

        clearAndStoreAlarmOverview(ruleType, taskInstanceId, entityList);
    }

    /**
     * Returns a single slice covering the whole range, so processTopDataInner issues one strategy
     * query per call.
     */
    private List<Pair<OffsetDateTime, OffsetDateTime>> splitterOffsetTime(OffsetDateTime startTime,
                                                                          OffsetDateTime endTime) {
        return ImmutableList.of(Pair.of(startTime, endTime));
    }

    /**
     * Two passes per slice: first make sure every row has a sub map, then fold rows into
     * groupKeyAndCountMap by group key.
     */
    private void processTopDataInner(List<Pair<OffsetDateTime, OffsetDateTime>> timeSliceList,
                                     Map<AlarmOverviewTopSimpleDTO, AlarmOverviewTopSimpleDTO> groupKeyAndCountMap,
                                     AlarmOverviewRuleStrategy ruleStrategy) {
        for (Pair<OffsetDateTime, OffsetDateTime> slice : timeSliceList) {
            OffsetDateTime sliceStart = slice.getLeft();
            OffsetDateTime sliceEnd = slice.getRight();
            // 1.get list
            List<AlarmOverviewTopSimpleDTO> dataList = ruleStrategy.getListByGroupKey(eventHistoryRepository,
                    sliceStart, sliceEnd);
            dataList.forEach(oneDTO -> {
                Map<AlarmOverviewTopSimpleDTO, Long> subDtoMap = oneDTO.getSubDtoMap();
                // A row arriving without a sub map gets one seeded with a single entry, its own
                // sub key mapped to its own count; a row that already carries a map keeps it.
                if (subDtoMap == null) {
                    subDtoMap = new HashMap<>();
                    // key join then map count mapping
                    AlarmOverviewTopSimpleDTO subGroupKey = ruleStrategy.calculateSubGroupKey(oneDTO);
                    subDtoMap.put(subGroupKey, oneDTO.getCount());
                }
                oneDTO.setSubDtoMap(subDtoMap);
            });

            // 2.group by
            dataList.forEach(oneSimpleDTO -> {
                // key join then map count mapping
                AlarmOverviewTopSimpleDTO groupKey = ruleStrategy.calculateGroupKey(oneSimpleDTO);
                // find then merge
                groupKeyAndCountMap.merge(groupKey, oneSimpleDTO, (oldValueDTO, newValueDTO) -> {
                    // merge main map
                    oldValueDTO.setCount(oldValueDTO.getCount() + newValueDTO.getCount());

                    // merge sub map
                    Map<AlarmOverviewTopSimpleDTO, Long> subDtoMap = oldValueDTO.getSubDtoMap();
                    // On a repeated group key, only the new row's computed sub key and count are
                    // merged into the kept row. E.g. rows with counts 3 (sub A) and 5 (sub B)
                    // under one key give count 8 with {A=3, B=5}, and if both were sub A, {A=8}.
                    AlarmOverviewTopSimpleDTO subGroupKey = ruleStrategy.calculateSubGroupKey(newValueDTO);
                    long deepGroupKeyMappingValue = newValueDTO.getCount();
                    subDtoMap.merge(subGroupKey, deepGroupKeyMappingValue, Long::sum);
                    oldValueDTO.setSubDtoMap(subDtoMap);
                    // Returning the old DTO keeps the first row as the map value for this key.
                    return oldValueDTO;
                });
            });
        }
    }

    private void clearAndStoreAlarmOverview(AlarmOverviewRuleType ruleType, long taskInstanceId,
                                            List<OcpAlarmOverviewEntity> entityList) {
        // With no entities the method returns before clearing, so rows from an earlier run of the
        // same task and rule type stay in place.
        if (CollectionUtils.isEmpty(entityList)) {
            log.info("alarm overview top entity is empty! ruleType:{}, taskInstanceId:{} ", ruleType, taskInstanceId);
            return;
        }

        // clear existing data of the same task and rule type
        int clearCount = 0;
        try {
            // Deleting first lets a rerun of the same task replace its rows instead of adding to
            // them.
            clearCount = ocpAlarmOverviewRepository.clearByTaskIdAndRuleType(taskInstanceId, ruleType.getDesc());
        } catch (Exception e) {
            // A failed clear is logged and raised as COMMON_UNEXPECTED with the original cause
            // attached.
            log.warn("alarm overview top clear data fail! taskInstanceId:{}, ruleType:{}", taskInstanceId,
                    ruleType.getDesc(), e);
            ExceptionUtils.throwException(ErrorCodes.COMMON_UNEXPECTED, "alarm overview top clear data fail!", e);
        }

        // store data base
        List<OcpAlarmOverviewEntity> resultList = ocpAlarmOverviewRepository.saveAllAndFlush(entityList);

        // just means insert size diff
        if (resultList.size() != entityList.size()) {
            // A size mismatch is only logged; the saved rows stay.
            log.warn("alarm overview top inset size diff! taskInstanceId:{}, ruleType:{}, clearCount:{}",
                    taskInstanceId, ruleType.getDesc(), clearCount);
            return;
        }
        log.info("alarm overview top insert success size:{}, taskInstanceId:{}, ruleType:{}, clearCount:{}",
                resultList.size(), taskInstanceId, ruleType.getDesc(), clearCount);
    }

    private void refreshAlarmEventToSelfMetricInner(int searchCount,
                                                    OffsetDateTime startTime, OffsetDateTime endTime) {
        // Paging starts at id 0 with pages of searchCount rows, and getId gives each row's
        // position. The repository query receives the current minimum id and page size together
        // with the time window.
        processEventRefresh(endTime, 0L, searchCount,
                OcpAlarmEventHistoryEntity::getId,
                (minId, limitSize) -> {
                    return eventHistoryRepository.getListByActiveAtAndLimit(minId, limitSize, startTime, endTime);
                },
                OcpAlarmEventHistoryEntity::getLevel, OcpAlarmEventHistoryEntity::getAppType,
                "ocp_alarm_event_history_incr_count");
    }

    private <I extends Comparable<I>, R> void processEventRefresh(OffsetDateTime endTime,
                                                                  I searchPosition,
                                                                  Integer singleCount,
                                                                  Function<R, I> model2PositionFunction,
                                                                  BiFunction<I, Integer, List<R>> searchSource,
                                                                  Function<R, Integer> model2LevelFunction,
                                                                  Function<R, String> model2AppTypeFunction,
                                                                  String metricFormat) {
        Map<AlarmOverviewGroupKey, Long> groupKeyAndCountMap = new HashMap<>();

        SimpleSingleIterable<I, R> eventIterable =
                SimpleSingleIterable.SimpleSingleIterableBuilder.<I, R>newBuilder()
                        .searchPosition(searchPosition)
                        .singleCount(singleCount)
                        .model2PositionFunction(model2PositionFunction)
                        .searchSource(searchSource).build();
        // Each page is counted on its own, then merged into the totals.
        eventIterable.forEach(oneList -> {
            Map<AlarmOverviewGroupKey, Long> map =
                    oneList.stream().collect(Collectors.groupingBy(
                            r -> genGroupKey(r, model2LevelFunction, model2AppTypeFunction), Collectors.counting()));
            // Per-page counts are summed, so a pair seen on several pages ends with one total.
            map.forEach((groupKey, count) -> groupKeyAndCountMap.merge(groupKey, count, Long::sum));
        });
        if (MapUtils.isEmpty(groupKeyAndCountMap)) {
            // case: no data
            return;
        }
        // Epoch seconds one second before endTime, which places the point inside the counted
        // window; e.g. an endTime of 12:00:00 gives the epoch second for 11:59:59.
        long nowSecond = endTime.toInstant().toEpochMilli() / 1000L - 1;

        LinkedList<MetricLine> metricLines = new LinkedList<>();
        groupKeyAndCountMap.forEach((groupKey, count) -> {
            Map<String, String> labels = new HashMap<>();
            labels.put("alarm_level", String.valueOf(groupKey.getLevel()));
            labels.put("app_type", groupKey.getAppType());
            Metric metric = new Metric(metricFormat, labels);
            MetricLine metricLine = new MetricLine(metric, count.longValue(), nowSecond);
            metricLines.add(metricLine);
        });
        // The count returned by the publisher is only logged next to the totals; a shortfall is
        // not retried.
        int successCount = metricPublisher.publishMinute(metricLines);

        log.info("update time:{}, success count:{}, groupKeyAndCountMap:{}", nowSecond,
                successCount, JsonUtils.toJsonString(groupKeyAndCountMap));
    }

    /**
     * Whole seconds elapsed since start, with the sub-second part dropped; used only in log lines.
     */
    private static long diffSecondOffsetDateTime(OffsetDateTime start) {
        OffsetDateTime end = OffsetDateTime.now();
        return java.time.Duration.between(start, end).getSeconds();
    }

    /**
     * Equal level and app type from the two extractors always give equal keys.
     */
    public static <R> AlarmOverviewGroupKey genGroupKey(R r,
                                                        Function<R, Integer> model2LevelFunction,
                                                        Function<R, String> model2AppTypeFunction) {
        return new AlarmOverviewGroupKey(model2LevelFunction.apply(r), model2AppTypeFunction.apply(r));
    }

    /**
     * Lombok equals and hashCode over level and appType let this class serve as a HashMap key for
     * counting.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    @EqualsAndHashCode
    public static class AlarmOverviewGroupKey {
        private int level;
        private String appType;
    }

}
