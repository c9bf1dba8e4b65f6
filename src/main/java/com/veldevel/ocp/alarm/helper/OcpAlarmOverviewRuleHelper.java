/*
 * Supplies the grouping strategies behind an alarm overview top list, together with the list size
 * limits and the query time window they work with. A static map binds each of three rule types to
 * one strategy, and getRuleStrategy looks a strategy up by type. Each strategy provides the same
 * steps: a repository query that returns grouped rows for a time window, builders that derive a
 * group key, a sub-group key and a sub-top entry from one row, and a conversion of a stored
 * overview entity into an item view. The target and app-type strategies also override one trimming
 * step each. Count limits are read from a string-keyed config map with fallbacks of 10 for the top
 * list and 3 for sub-tops.
 */
package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.dto.AlarmOverviewTopSimpleDTO;
import com.veldevel.ocp.alarm.enums.AlarmOverviewRuleType;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventHistoryRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmOverviewEntity;
import com.veldevel.ocp.alarm.model.OcpAlarmOverviewExtraData;
import com.veldevel.ocp.alarm.model.OcpAlarmOverviewSubTopInfo;
import com.veldevel.ocp.alarm.service.AlarmOverviewRuleStrategy;
import com.veldevel.ocp.alarm.view.OcpAlarmOverviewTopItemView;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 概览页规则辅助类
 */
@Slf4j
public class OcpAlarmOverviewRuleHelper {

    /**
     * Filled once in the static block below, keyed so that each strategy's supportType matches its
     * own key.
     */
    public static final Map<AlarmOverviewRuleType, AlarmOverviewRuleStrategy> RULE_STRATEGY_MAP =
            new HashMap<>();

    /**
     * Config map keys read by the four count getters below; each getter falls back to its default
     * only when its key is absent.
     */
    private static final String OVERVIEW_TOP_DISPLAY_COUNT = "overview_top_display_count";

    private static final String OVERVIEW_TOP_STORE_BUFFER = "overview_top_store_buffer";

    private static final String OVERVIEW_TARGET_SUB_TOP_DISPLAY_COUNT = "overview_target_sub_top_display_count";

    /**
     * Holds the store buffer key for target sub-tops and is read only by
     * getOverviewAlarmTargetSubTopStoreBufferCount.
     */
    private static final String OVERVIEW_TARGET_SUB_TOP_STORE_BUGGER = "overview_target_sub_top_store_buffer";

    static {
        // the default rules of top 10
        RULE_STRATEGY_MAP.put(AlarmOverviewRuleType.ALARM_RULE, new AlarmOverviewAlarmTypeRuleStrategy());
        // the rules of target top 10 , and the sub-top rules of top 3 .
        RULE_STRATEGY_MAP.put(AlarmOverviewRuleType.ALARM_TARGET, new AlarmOverviewAlarmTargetRuleStrategy());
        // the rules of business top 10 , and the top3 of every business target .
        RULE_STRATEGY_MAP.put(AlarmOverviewRuleType.APPTYPE_AND_SCOPE, new AlarmOverviewAppTypeAndScopeRuleStrategy());
    }


    /**
     * 计算返回结果集上限
     *
     * @param configCountConf 配置集合
     * @return 返回结果集上限
     */
    public static int getOverviewTopDisplayCount(Map<String, Integer> configCountConf) {
        // An empty map yields 10 here.
        return configCountConf.getOrDefault(OVERVIEW_TOP_DISPLAY_COUNT, 10);
    }

    /**
     * 内存缓存结果集上限
     *
     * @param configCountConf 配置集合
     * @return 内存缓存结果集上限
     */
    public static int getOverviewTopStoreBufferCount(Map<String, Integer> configCountConf) {
        return configCountConf.getOrDefault(OVERVIEW_TOP_STORE_BUFFER, 10);
    }

    /**
     * 计算目标子TOP集上限
     *
     * @param configCountConf 配置集合
     * @return 目标子TOP集上限
     */
    public static int getOverviewAlarmTargetSubTopCount(Map<String, Integer> configCountConf) {
        // Falls back to 3, so each top item keeps three sub-top entries unless the config says
        // otherwise.
        return configCountConf.getOrDefault(OVERVIEW_TARGET_SUB_TOP_DISPLAY_COUNT, 3);
    }

    /**
     * 目标子TOP内存缓存结果集上限
     *
     * @param configCountConf 配置集合
     * @return 目标子TOP内存缓存结果集上限
     */
    public static int getOverviewAlarmTargetSubTopStoreBufferCount(Map<String, Integer> configCountConf) {
        return configCountConf.getOrDefault(OVERVIEW_TARGET_SUB_TOP_STORE_BUGGER, 3);
    }

    /**
     * 解析context中的字符串时间为offsetTime
     *
     * @param c context对象
     * @return startTime - endTime
     */
    @NonNull
    public static Pair<OffsetDateTime, OffsetDateTime> parseTimeStrToStartAndEndTime(Context c) {
        // Both bounds arrive as strings in the task context and must both be present.
        String startTimeStr = c.get(ContextKey.ALARM_EVENT_SELECT_START_TIME);
        String endTimeStr = c.get(ContextKey.ALARM_EVENT_SELECT_END_TIME);
        // A missing or blank bound is rejected before parsing, so callers get
        // IllegalArgumentException rather than a parse error.
        if (StringUtils.isBlank(startTimeStr) || StringUtils.isBlank(endTimeStr)) {
            log.warn("scan startMills or endMills is illegal! startTimeStr: {}, endTimeStr: {}", startTimeStr,
                    endTimeStr);
            throw new IllegalArgumentException("startTimeStr or endTimeStr is illegal!");
        }
        // OffsetDateTime.parse expects ISO-8601 text with an offset; malformed text throws
        // DateTimeParseException.
        OffsetDateTime startTime = OffsetDateTime.parse(startTimeStr);
        OffsetDateTime endTime = OffsetDateTime.parse(endTimeStr);
        // Equal start and end pass this check; only a start strictly after the end is rejected.
        if (startTime.isAfter(endTime)) {
            log.warn("scan startMills > endMills error! startTimeStr: {}, endTimeStr: {}", startTimeStr, endTimeStr);
            throw new IllegalArgumentException("startTimeStr > endTimeStr error!");
        }
        // The pair is ordered as start first, end second.
        return Pair.of(startTime, endTime);
    }

    @NonNull
    public static AlarmOverviewRuleStrategy getRuleStrategy(AlarmOverviewRuleType ruleType) {
        // Returns null for any rule type that the static block did not register.
        return RULE_STRATEGY_MAP.get(ruleType);
    }

    /**
     * 默认告警规则 , groupKey = 告警类型 + 告警级别 ; 子TOP = 按照级别分组Serious 、Fatal 、 Critical 结果
     * <p>
     * e.g.
     *
     * [
     *     {
     *         "title":"内存-15.(剩余)内存使用率",
     *         "count":205,
     *         "extraList":[
     *             {
     *                 "level":"SERIOUS",
     *                 "count":61
     *             },
     *             {
     *                 "level":"CRITICAL",
     *                 "count":144
     *             }
     *         ]
     *     },
     *     {
     *         "title":"磁盘-6.内存使用率",
     *         "count":67,
     *         "extraList":[
     *             {
     *                 "level":"FATAL",
     *                 "count":56
     *             },
     *             {
     *                 "level":"CRITICAL",
     *                 "count":11
     *             }
     *         ]
     *     },...
     * ]
     */
    public static class AlarmOverviewAlarmTypeRuleStrategy implements AlarmOverviewRuleStrategy {

        @Override
        public AlarmOverviewRuleType supportType() {
            return AlarmOverviewRuleType.ALARM_RULE;
        }

        @Override
        public List<AlarmOverviewTopSimpleDTO> getListByGroupKey(OcpAlarmEventHistoryRepository repository,
                OffsetDateTime start, OffsetDateTime end) {
            // The repository groups the event history in the window by alarm type and level.
            return repository.getListByActiveAtGroupByAlarmTypeLevel(start, end);
        }

        @Override
        public AlarmOverviewTopSimpleDTO calculateGroupKey(AlarmOverviewTopSimpleDTO sourceDTO) {
            // Only alarm type and level are copied into the key; every other field keeps its
            // default, so rows that differ only in other fields produce matching key contents.
            AlarmOverviewTopSimpleDTO groupKey = new AlarmOverviewTopSimpleDTO();
            groupKey.setAlarmType(sourceDTO.getAlarmType());
            groupKey.setLevel(sourceDTO.getLevel());
            return groupKey;
        }

        @Override
        public AlarmOverviewTopSimpleDTO calculateSubGroupKey(AlarmOverviewTopSimpleDTO sourceDTO) {
            // 默认返回level级别分组数据
            AlarmOverviewTopSimpleDTO subGroupKey = new AlarmOverviewTopSimpleDTO();
            // Sub-groups within an alarm type are split by level alone.
            subGroupKey.setLevel(sourceDTO.getLevel());
            return subGroupKey;
        }

        @Override
        public OcpAlarmOverviewSubTopInfo calculateSubTopKey(AlarmOverviewTopSimpleDTO sourceDTO) {
            // 默认返回level级别分组数据
            OcpAlarmOverviewSubTopInfo subTopInfo = new OcpAlarmOverviewSubTopInfo();
            // The sub-top entry carries only the level here.
            subTopInfo.setLevel(sourceDTO.getLevel());
            return subTopInfo;
        }

        @Override
        public OcpAlarmOverviewTopItemView entity2ItemView(OcpAlarmOverviewEntity entity, @Nullable Integer subTopLimit) {
            OcpAlarmOverviewTopItemView view = new OcpAlarmOverviewTopItemView();

            // The title is the alarm type alone; level appears only in the extra list.
            view.setTitle(entity.getAlarmType());
            view.setCount(entity.getCount());
            // calcExtraData may yield null, and the Optional chain turns that into an empty extra
            // list.
            OcpAlarmOverviewExtraData extraData = entity.calcExtraData();
            view.setExtraList(
                    Optional.ofNullable(extraData).map(OcpAlarmOverviewExtraData::getSubTopList)
                            .orElse(Collections.emptyList()));
            return view;
        }
    }

    /**
     * 告警目标规则 groupBy :　告警目标，固定排序输出 , subTop = 按照alarmType分组 TOP3
     *
     * e.g.
     *
     * [
     *     {
     *         "title":"OCP_SERVICE",
     *         "count":153506,
     *         "extraList":[
     *             {
     *                 "type":"websshservice.rpc-request-count",
     *                 "count":88547
     *             },
     *             {
     *                 "type":"OCEANBASE.cluster_status",
     *                 "count":52459
     *             },
     *             {
     *                 "type":"OCP_SERVICE.ws.session.count",
     *                 "count":12500
     *             }
     *         ]
     *     },
     *     ...
     * ]
     */
    public static class AlarmOverviewAlarmTargetRuleStrategy implements AlarmOverviewRuleStrategy {

        @Override
        public AlarmOverviewRuleType supportType() {
            return AlarmOverviewRuleType.ALARM_TARGET;
        }

        @Override
        public List<AlarmOverviewTopSimpleDTO> getListByGroupKey(OcpAlarmEventHistoryRepository repository,
                OffsetDateTime start, OffsetDateTime end) {
            // The repository groups the event history in the window by alarm target and type.
            return repository.getListByActiveAtGroupByAlarmTargetType(start, end);
        }

        @Override
        public AlarmOverviewTopSimpleDTO calculateGroupKey(AlarmOverviewTopSimpleDTO sourceDTO) {
            AlarmOverviewTopSimpleDTO groupKey = new AlarmOverviewTopSimpleDTO();
            // Groups by alarm target only, so all alarm types for one target fall into one group.
            groupKey.setAlarmTarget(sourceDTO.getAlarmTarget());
            return groupKey;
        }

        @Override
        public AlarmOverviewTopSimpleDTO calculateSubGroupKey(AlarmOverviewTopSimpleDTO sourceDTO) {
            AlarmOverviewTopSimpleDTO subGroupKey = new AlarmOverviewTopSimpleDTO();
            // The alarm type goes through StringUtils.defaultString in both this key and the
            // sub-top entry below, so the two hold the same value for a row.
            subGroupKey.setAlarmType(StringUtils.defaultString(sourceDTO.getAlarmType()));
            return subGroupKey;
        }

        @Override
        public OcpAlarmOverviewSubTopInfo calculateSubTopKey(AlarmOverviewTopSimpleDTO sourceDTO) {
            OcpAlarmOverviewSubTopInfo subTopInfo = new OcpAlarmOverviewSubTopInfo();
            subTopInfo.setType(StringUtils.defaultString(sourceDTO.getAlarmType()));
            return subTopInfo;
        }

        @Override
        public List<OcpAlarmOverviewSubTopInfo> sortAndFilterSubTopInfoList(List<OcpAlarmOverviewSubTopInfo> subTopInfoList, int limit) {
            // A null or empty input is returned unchanged, so null stays null.
            if (CollectionUtils.isEmpty(subTopInfoList)) {
                return subTopInfoList;
            }
            // Sorts by count, highest first, then keeps the first limit entries; with counts 5,
            // 12, 9 and limit 2 the result is 12, 9. Ties keep their input order because the sort
            // is stable on this ordered stream.
            return subTopInfoList.stream()
                    .sorted(Comparator.comparingLong(OcpAlarmOverviewSubTopInfo::getCount).reversed())
                    .limit(limit)
                    .collect(Collectors.toList());
        }

        @Override
        public OcpAlarmOverviewTopItemView entity2ItemView(OcpAlarmOverviewEntity entity, @Nullable Integer subTopLimit) {
            OcpAlarmOverviewTopItemView view = new OcpAlarmOverviewTopItemView();

            view.setTitle(entity.getAlarmTarget());
            view.setCount(entity.getCount());
            OcpAlarmOverviewExtraData extraData = entity.calcExtraData();
            List<OcpAlarmOverviewSubTopInfo> subTopInfoList = Optional.ofNullable(extraData).map(OcpAlarmOverviewExtraData::getSubTopList)
                    .orElse(Collections.emptyList());

            // A null or negative limit keeps the whole list and 0 yields an empty one; the check
            // also stops Stream.limit from being given a negative value, which it rejects. The
            // stored order is kept, with no sorting here.
            if (subTopLimit != null && subTopLimit >= 0) {
                subTopInfoList = subTopInfoList.stream()
                        .limit(subTopLimit)
                        .collect(Collectors.toList());
            }
            view.setExtraList(subTopInfoList);

            return view;
        }
    }

    /**
     * 按照应用类型-租户-告警目标 groupBy , 返回结果只需要应用-租户top10 ,  告警目标Top3
     *
     * e.g.
     *
     * [
     *     {
     *         "title":"OCEANBASE_OBSERVER",
     *         "count":60,
     *         "extraList":[
     *             {
     *                 "level":"CRITICAL",
     *                 "count":20
     *             },
     *             {
     *                 "level":"SERIOUS",
     *                 "count":20
     *             },
     *             {
     *                 "level":"FATAL",
     *                 "count":20
     *             }
     *         ]
     *     },
     *     {
     *         "title":"OCEANBASE_TENANT.rudeTio",
     *         "count":36,
     *         "extraList":[
     *             {
     *                 "level":"SERIOUS",
     *                 "count":12
     *             },
     *             {
     *                 "level":"FATAL",
     *                 "count":12
     *             },
     *             {
     *                 "level":"CRITICAL",
     *                 "count":12
     *             }
     *         ]
     *     },
     *     ...
     * ]
     */
    public static class AlarmOverviewAppTypeAndScopeRuleStrategy implements AlarmOverviewRuleStrategy {

        @Override
        public AlarmOverviewRuleType supportType() {
            return AlarmOverviewRuleType.APPTYPE_AND_SCOPE;
        }

        @Override
        public List<AlarmOverviewTopSimpleDTO> getListByGroupKey(OcpAlarmEventHistoryRepository repository,
                OffsetDateTime start, OffsetDateTime end) {
            // The repository groups the event history in the window by app type, scope, alarm
            // target and level.
            return repository.getListByActiveAtGroupByAppTypeScopeTargetLevel(start, end);
        }

        @Override
        public AlarmOverviewTopSimpleDTO calculateGroupKey(AlarmOverviewTopSimpleDTO sourceDTO) {
            // The group key combines app type, scope and alarm target, so the same target under
            // two scopes forms two groups.
            AlarmOverviewTopSimpleDTO groupKey = new AlarmOverviewTopSimpleDTO();
            groupKey.setAppType(sourceDTO.getAppType());
            groupKey.setScope(sourceDTO.getScope());
            groupKey.setAlarmTarget(sourceDTO.getAlarmTarget());
            return groupKey;
        }

        @Override
        public AlarmOverviewTopSimpleDTO calculateSubGroupKey(AlarmOverviewTopSimpleDTO sourceDTO) {
            // 默认返回level级别分组数据
            AlarmOverviewTopSimpleDTO subGroupKey = new AlarmOverviewTopSimpleDTO();
            // Within an app type, scope and target group, sub-groups are split by level.
            subGroupKey.setLevel(sourceDTO.getLevel());
            return subGroupKey;
        }

        @Override
        public OcpAlarmOverviewSubTopInfo calculateSubTopKey(AlarmOverviewTopSimpleDTO sourceDTO) {
            // 默认返回level级别分组数据
            OcpAlarmOverviewSubTopInfo subTopInfo = new OcpAlarmOverviewSubTopInfo();
            subTopInfo.setLevel(sourceDTO.getLevel());
            return subTopInfo;
        }

        @Override
        public List<OcpAlarmOverviewEntity> sortAndFilterEntryList(List<OcpAlarmOverviewEntity> entityList, int limit) {
            // A null or empty input is returned unchanged.
            if (CollectionUtils.isEmpty(entityList)) {
                return entityList;
            }

            // 对数据进行分组
            Map<AlarmOverviewTopSimpleDTO, List<OcpAlarmOverviewEntity>> uniqueKeyAndListMap =
                    entityList.stream().filter(entity -> StringUtils.isNotBlank(entity.getAppType())
                            && StringUtils.isNotBlank(entity.getScope())
                            && StringUtils.isNotBlank(entity.getAlarmTarget())).collect(
                            Collectors.groupingBy(entity -> new AlarmOverviewTopSimpleDTO(entity.getAppType(),
                                    entity.getScope()), Collectors.toList()));

            // groupingBy builds a HashMap here, so the order of buckets in the result is
            // unspecified; each bucket's entities still stay together.
            List<OcpAlarmOverviewEntity> resultList = new ArrayList<>();
            for (Map.Entry<AlarmOverviewTopSimpleDTO, List<OcpAlarmOverviewEntity>> entry : uniqueKeyAndListMap.entrySet()) {
                List<OcpAlarmOverviewEntity> entitieList = entry.getValue();
                if (CollectionUtils.isEmpty(entitieList)) {
                    continue;
                }
                // Keeps the limit highest-count entities per app type and scope bucket, not
                // overall. With bucket one holding counts 30, 20, 10, bucket two holding 7, and a
                // limit of 2, the result is 30, 20 and 7.
                List<OcpAlarmOverviewEntity> sortList = entitieList.stream()
                        .sorted(Comparator.comparing(OcpAlarmOverviewEntity::getCount).reversed())
                        .limit(limit)
                        .collect(Collectors.toList());
                resultList.addAll(sortList);
            }

            return resultList;
        }

        @Override
        public OcpAlarmOverviewTopItemView entity2ItemView(OcpAlarmOverviewEntity entity, @Nullable Integer subTopLimit) {
            OcpAlarmOverviewTopItemView view = new OcpAlarmOverviewTopItemView();

            // The title is the alarm target alone, without app type or scope.
            view.setTitle(entity.getAlarmTarget());
            view.setCount(entity.getCount());
            OcpAlarmOverviewExtraData extraData = entity.calcExtraData();
            view.setExtraList(
                    Optional.ofNullable(extraData).map(OcpAlarmOverviewExtraData::getSubTopList)
                            .orElse(Collections.emptyList()));
            return view;
        }
    }

}
