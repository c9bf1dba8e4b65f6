/*
 * Defines the per-rule-type behaviour that processTopData relies on: fetching grouped event
 * counts, deriving group and sub-group keys, building sub-top entries and views, and ranking
 * results. The two default methods sort by count, highest first, and cut the list to a limit.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.dto.AlarmOverviewTopSimpleDTO;
import com.veldevel.ocp.alarm.enums.AlarmOverviewRuleType;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventHistoryRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmOverviewEntity;
import com.veldevel.ocp.alarm.model.OcpAlarmOverviewSubTopInfo;
import com.veldevel.ocp.alarm.view.OcpAlarmOverviewTopItemView;

import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;

public interface AlarmOverviewRuleStrategy {

    AlarmOverviewRuleType supportType();

    List<AlarmOverviewTopSimpleDTO> getListByGroupKey(
            OcpAlarmEventHistoryRepository eventHistoryRepository,
            OffsetDateTime startTime, OffsetDateTime endTime);

    /**
     * The caller uses the result as a HashMap key, so rows of the same group must produce equal
     * keys.
     */
    AlarmOverviewTopSimpleDTO calculateGroupKey(AlarmOverviewTopSimpleDTO simpleDTO);

    /**
     * The caller also uses this result as a HashMap key, within one group's sub map.
     */
    AlarmOverviewTopSimpleDTO calculateSubGroupKey(AlarmOverviewTopSimpleDTO simpleDTO);

    OcpAlarmOverviewSubTopInfo calculateSubTopKey(AlarmOverviewTopSimpleDTO simpleDTO);

    /**
     * A null or empty list is returned as given. Otherwise the result is a new list sorted by
     * count, descending, with ties kept in input order because the stream sort is stable, then cut
     * to limit; e.g. counts 3, 9, 5 with limit 2 give 9, 5.
     */
    default List<OcpAlarmOverviewEntity> sortAndFilterEntryList(List<OcpAlarmOverviewEntity> entityList, int limit) {
        if (CollectionUtils.isEmpty(entityList)) {
            return entityList;
        }
        return entityList.stream()
                // desc
                .sorted(Comparator
                        .comparingLong(OcpAlarmOverviewEntity::getCount).reversed())
                .limit(limit).collect(Collectors.toList());
    }

    /**
     * Same ordering as sortAndFilterEntryList; e.g. a limit of -1 returns every item, sorted.
     */
    default List<OcpAlarmOverviewSubTopInfo> sortAndFilterSubTopInfoList(
            List<OcpAlarmOverviewSubTopInfo> subTopInfoList, int limit) {
        if (CollectionUtils.isEmpty(subTopInfoList)) {
            return subTopInfoList;
        }
        return subTopInfoList.stream()
                // desc
                .sorted(Comparator
                        .comparingLong(OcpAlarmOverviewSubTopInfo::getCount).reversed())
                // a negative limit keeps all items
                .limit(limit < 0 ? Long.MAX_VALUE : limit)
                .collect(Collectors.toList());
    }

    OcpAlarmOverviewTopItemView entity2ItemView(OcpAlarmOverviewEntity entity, @Nullable Integer rank);

}
