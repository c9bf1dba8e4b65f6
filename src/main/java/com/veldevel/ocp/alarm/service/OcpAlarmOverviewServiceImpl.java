/*
 * Builds the data for an alarm overview page: counts of currently active alarms per level,
 * statistics for a time window compared with the window just before it, and ranked top lists read
 * from rows stored by the latest task instance named AlarmOverviewTopSchedule. Both top-list entry
 * points go through injectTopDataByRuleType, which fills a caller-created extra-info object and
 * item list in place. The top lists and the config view take their display and sub-top counts from
 * the same property map, so their values match.
 */
package com.veldevel.ocp.alarm.service;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.veldevel.ocp.alarm.IOcpAlarmOverviewService;
import com.veldevel.ocp.alarm.configuration.AlarmPropertyManager;
import com.veldevel.ocp.alarm.constants.AlarmConstants;
import com.veldevel.ocp.alarm.enums.AlarmOverviewRuleType;
import com.veldevel.ocp.alarm.helper.OcpAlarmOverviewRuleHelper;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventHistoryRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmOverviewEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmOverviewRepository;
import com.veldevel.ocp.alarm.model.EventSearchCondition;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmOverviewSubTopInfo;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpNotificationStatus;
import com.veldevel.ocp.alarm.view.OcpAlarmOverviewConfigView;
import com.veldevel.ocp.alarm.view.OcpAlarmOverviewStatisticView;
import com.veldevel.ocp.alarm.view.OcpAlarmOverviewTopExtraInfo;
import com.veldevel.ocp.alarm.view.OcpAlarmOverviewTopItemView;
import com.veldevel.ocp.alarm.view.OcpAlarmOverviewTopView;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceEntity;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.common.ObAuthorizedFacade;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class OcpAlarmOverviewServiceImpl implements IOcpAlarmOverviewService {

    @Autowired
    private OcpAlarmEventRepository ocpAlarmEventRepository;

    @Autowired
    private OcpAlarmEventHistoryRepository ocpAlarmEventHistoryRepository;

    @Autowired
    private OcpAlarmNotificationRepository ocpAlarmNotificationRepository;

    @Autowired
    private TaskInstanceRepository taskInstanceRepository;

    @Autowired
    private AlarmPropertyManager alarmPropertyManager;

    @Autowired
    private OcpAlarmOverviewRepository ocpAlarmOverviewRepository;

    @Autowired
    private OcpAlarmSearchService ocpAlarmSearchService;

    @Autowired
    private ObAuthorizedFacade obAuthorizedFacade;


    /**
     * Pages through every alarm event whose status is in the active set and counts events per
     * level. It returns one entry per level seen, sorted by ascending level, or an empty list when
     * nothing matches.
     */
    public List<OcpAlarmOverviewSubTopInfo> getAlarmOverviewActiveInfo() {
        EventSearchCondition condition = EventSearchCondition.builder().statuses(new ArrayList<>(
                AlarmConstants.ACTIVED_ALARM_STATUSES)).build();
        // When readable-cluster authorization is enabled, the search only covers clusters the
        // current user may read.
        if (alarmPropertyManager.getAlarmEventReadableClusterAuth()) {
            List<String> readableClusterNames = obAuthorizedFacade.readableClusterNames();
            condition.setReadableClusterNames(readableClusterNames);
        }
        Map<Integer, Long> levelCountMap = new HashMap<>();
        List<OcpAlarmOverviewSubTopInfo> topInfoList = new ArrayList<>();
        int pageNumber = 0;
        // The page size sets how many rows each query loads; the totals do not depend on it.
        int pageSize = alarmPropertyManager.getAlarmOverviewActiveInfoSearchPageSize();
        Pageable pageable = PageRequest.of(pageNumber, pageSize);
        List<OcpAlarmEventEntity> entityList = ocpAlarmEventRepository.findAllByQueryParam(condition, pageable).toList();
        // The loop stops at the first empty page, so it always makes one query past the last full
        // or partial page. For example, 250 events with a page size of 100 read pages 0, 1 and 2,
        // then stop after the empty page 3.
        while (CollectionUtils.isNotEmpty(entityList)) {
            for (OcpAlarmEventEntity entity : entityList) {
                int level = entity.getLevel();
                // Each event adds one to its level's count; levels 1, 1, 3 give {1=2, 3=1}.
                levelCountMap.put(level, levelCountMap.getOrDefault(level, 0L) + 1L);
            }
            pageNumber++;
            pageable = PageRequest.of(pageNumber, pageSize);
            entityList = ocpAlarmEventRepository.findAllByQueryParam(condition, pageable).toList();
        }
        // HashMap order is unspecified, which is why the result is sorted by level afterwards.
        levelCountMap.forEach((key, value) -> topInfoList.add(new OcpAlarmOverviewSubTopInfo(key, value)));
        return topInfoList.stream()
            .sorted(Comparator.comparingLong(OcpAlarmOverviewSubTopInfo::getLevel))
            .collect(Collectors.toList());
    }

    /**
     * Compares the window from startTime to endTime with the window of equal length just before
     * it. It also reports resolved, silenced and notification success and failure counts for the
     * current window.
     */
    public OcpAlarmOverviewStatisticView getAlarmOverviewBasicInfo(OffsetDateTime startTime, OffsetDateTime endTime) {
        // Null, equal or reversed bounds are passed to ExceptionUtils.illegalArgs with a false
        // condition, and null is returned after that call.
        if (startTime == null || endTime == null || startTime.isEqual(endTime) || startTime.isAfter(endTime)) {
            ExceptionUtils.illegalArgs(false, ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                "start time or end time illegal");
            return null;
        }
        // The previous window is moved back by exactly the current duration and ends where the
        // current one starts. For 10:00 to 12:00, the previous window is 08:00 to 10:00.
        long diffNs = Duration.between(startTime, endTime).toNanos();
        OffsetDateTime lastStartTime = startTime.minusNanos(diffNs);
        OffsetDateTime lastEndTime = startTime;

        //enabled paging, PageSize 1; since only need the total
        Pageable pageable = PageRequest.of(1, 1);
        EventSearchCondition
            lastConditionActive = EventSearchCondition.builder()
            .activeAtStart(lastStartTime)
            .activeAtEnd(lastEndTime)
            .needStatistic(false)
            .build();
        EventSearchCondition
            lastCondition = EventSearchCondition.builder()
            .activeAtStart(lastStartTime)
            .activeAtEnd(lastEndTime)
            .needStatistic(false)
            .build();
        // Only getTotalElements of each page is read. The previous-cycle total is history matches
        // plus active matches over the same bounds.
        Page<OcpAlarm> lastCycleActive = ocpAlarmSearchService.searchActivedAlarms(lastConditionActive, pageable);
        Page<OcpAlarm> lastCycle = ocpAlarmSearchService.searchHistoryAlarms(lastCondition, pageable);
        long lastCycleAlarmCount = lastCycle.getTotalElements() + lastCycleActive.getTotalElements();

        EventSearchCondition
            curConditionActive = EventSearchCondition.builder()
            .activeAtStart(startTime)
            .activeAtEnd(endTime)
            .needStatistic(false)
            .build();
        EventSearchCondition
            curCondition = EventSearchCondition.builder()
            .activeAtStart(startTime)
            .activeAtEnd(endTime)
            .needStatistic(false)
            .build();
        Page<OcpAlarm> curCycleActive = ocpAlarmSearchService.searchActivedAlarms(curConditionActive, pageable);
        Page<OcpAlarm> curCycle = ocpAlarmSearchService.searchHistoryAlarms(curCondition, pageable);
        //total alarmCount equals to history(handled, inhibited ) add actived
        long alarmCount = curCycle.getTotalElements() + curCycleActive.getTotalElements();

        // Resolved counts only history alarms in the terminated statuses within the current
        // window.
        EventSearchCondition
            resolvedStatusCondition = EventSearchCondition.builder()
            .activeAtStart(startTime)
            .activeAtEnd(endTime)
            .needStatistic(false)
            .statuses(AlarmConstants.TERMINATED_ALARM_STATUSES.stream().toList())
            .build();
        // get all Resolved alarm count
        Page<OcpAlarm> resolvedStatusPage = ocpAlarmSearchService.searchHistoryAlarms(resolvedStatusCondition, pageable);
        long resolvedCount = resolvedStatusPage.getTotalElements();

        EventSearchCondition
            silencedStatusCondition = EventSearchCondition.builder()
            .activeAtStart(startTime)
            .activeAtEnd(endTime)
            .needStatistic(false)
            .statuses(ImmutableList.of(OcpAlarmStatus.SILENCED))
            .build();
        // Silenced alarms are counted among active alarms, not history alarms.
        Page<OcpAlarm> silencedStatusPage = ocpAlarmSearchService.searchActivedAlarms(silencedStatusCondition, pageable);
        long silenceCount = silencedStatusPage.getTotalElements();

        // Notification outcomes come straight from the notification repository. Each outcome is
        // counted separately by its status value within the current window.
        long notifierSendSuccessCount = ocpAlarmNotificationRepository.getCountByStatusSetAndStartTimeAndEndTime(
            ImmutableSet.of(OcpNotificationStatus.SUCCESS.getValue()), startTime, endTime);
        long notifierSendFailCount = ocpAlarmNotificationRepository.getCountByStatusSetAndStartTimeAndEndTime(
            ImmutableSet.of(OcpNotificationStatus.FAILED.getValue()), startTime, endTime);

        OcpAlarmOverviewStatisticView view = new OcpAlarmOverviewStatisticView();
        view.setLastCycleAlarmCount(lastCycleAlarmCount);
        view.setAlarmCount(alarmCount);
        view.setResolvedCount(resolvedCount);
        view.setSilenceCount(silenceCount);
        view.setNotifierSendSuccessCount(notifierSendSuccessCount);
        view.setNotifierSendFailCount(notifierSendFailCount);

        return view;
    }

    /**
     * Resolves the rule type from its description string. An unknown description, or a type that
     * isRuleAndTarget rejects, is reported as an illegal argument and null is returned. The empty
     * appType and scope passed on only matter for rule types where isAppTypeAndScope holds.
     */
    public OcpAlarmOverviewTopView getAlarmOverviewTop(String ruleTypeStr) {
        AlarmOverviewRuleType ruleType = AlarmOverviewRuleType.fromDesc(ruleTypeStr);
        if (ruleType == null || !AlarmOverviewRuleType.isRuleAndTarget(ruleType)) {
            ExceptionUtils.illegalArgs(false, ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                "ruleType illegal", ruleTypeStr);
            return null;
        }
        OcpAlarmOverviewTopExtraInfo extraInfo = new OcpAlarmOverviewTopExtraInfo();
        List<OcpAlarmOverviewTopItemView> itemViewList = new ArrayList<>();
        OcpAlarmOverviewTopView view = new OcpAlarmOverviewTopView();
        // The view holds references to extraInfo and itemViewList, so the helper's in-place
        // changes appear in the returned view.
        view.setExtraInfo(extraInfo);
        view.setContents(itemViewList);
        injectTopDataByRuleType(ruleType, extraInfo, itemViewList, "", "");
        return view;
    }

    /**
     * Fills extraInfo and itemViewList in place from rows stored by the AlarmOverviewTopSchedule
     * task. It returns early and leaves the list empty in three cases: no task instance exists, no
     * successful instance can be found, or the chosen task has no rows for this rule type.
     */
    private void injectTopDataByRuleType(AlarmOverviewRuleType ruleType,
                                         OcpAlarmOverviewTopExtraInfo extraInfo,
                                         List<OcpAlarmOverviewTopItemView> itemViewList,
                                         String appType,
                                         String scope) {

        Map<String, Integer> configCountMap = alarmPropertyManager.getAlarmOverviewRefreshTopCountConf();
        int overviewTopDisplayCount = OcpAlarmOverviewRuleHelper.getOverviewTopDisplayCount(
            configCountMap);
        int overviewAlarmTargetSubTopCount = OcpAlarmOverviewRuleHelper.getOverviewAlarmTargetSubTopCount(
            configCountMap);
        // The counts are set before any early return, so callers get them even when there is no
        // data.
        extraInfo.setTopCount(overviewTopDisplayCount);
        extraInfo.setSubTopCount(overviewAlarmTargetSubTopCount);

        // async task for the calculation, then stored to the table
        final String alarmOverviewTopTemplateName = "AlarmOverviewTopSchedule";
        long searchTaskId = 0;
        long notSuccessTaskId = 0;
        boolean newData = true;
        TaskInstanceEntity lastInstance = taskInstanceRepository.getLastByName(alarmOverviewTopTemplateName);
        if (lastInstance == null) {
            return;
        }
        // If the latest run succeeded, its rows are used and newData stays true. Otherwise that
        // run's id is kept as notSuccessTaskId, the data is marked as not new, and the most recent
        // successful run, if any, supplies the rows.
        if (TaskState.isSuccess(lastInstance.getState())) {
            searchTaskId = lastInstance.getId();
        } else {
            notSuccessTaskId = lastInstance.getId();
            newData = false;
            TaskInstanceEntity lastByNameState =
                taskInstanceRepository.getLastByNameState(alarmOverviewTopTemplateName,
                    TaskState.SUCCESSFUL.getValue());

            if (lastByNameState != null) {
                searchTaskId = lastByNameState.getId();
            }
        }
        extraInfo.setNewData(newData);
        extraInfo.setSearchTaskId(searchTaskId);
        // notSuccessTaskId is set only when the data shown is older than the latest run.
        if (!extraInfo.isNewData()) {
            extraInfo.setNotSuccessTaskId(notSuccessTaskId);
        }
        // searchTaskId is still 0 when the latest run did not succeed and no successful run
        // exists.
        if (searchTaskId <= 0L) {
            return;
        }
        // Rows are sorted by count, highest first, so the limit further down keeps the largest
        // counts.
        List<OcpAlarmOverviewEntity> topList =
            ocpAlarmOverviewRepository.findListByTaskIdAndRuleType(searchTaskId,
                ruleType.getDesc()).stream()
                .sorted(Comparator.comparingLong(OcpAlarmOverviewEntity::getCount).reversed())
                .collect(Collectors.toList());

        // The start and end times of the highest-count row are reported as the period the data
        // covers.
        OcpAlarmOverviewEntity first = topList.stream().findFirst().orElse(null);
        if (CollectionUtils.isEmpty(topList) || first == null) {
            return;
        }
        extraInfo.setStartAt(first.getStartTime());
        extraInfo.setEndAt(first.getEndTime());
        // For app-type-and-scope rules, only rows matching both given values are kept. The period
        // above was already taken from the unfiltered top row.
        if (AlarmOverviewRuleType.isAppTypeAndScope(ruleType)) {
            topList =
                topList.stream()
                    .filter(
                        one -> StringUtils.equals(one.getAppType(), appType)
                            && StringUtils.equals(one.getScope(), scope))
                    .collect(Collectors.toList());
        }
        // The rule's strategy turns each row into an item view, using the sub-top count, and at
        // most overviewTopDisplayCount items are kept. For example, 12 rows with a display count
        // of 10 return the 10 highest.
        AlarmOverviewRuleStrategy ruleStrategy = OcpAlarmOverviewRuleHelper.getRuleStrategy(ruleType);
        List<OcpAlarmOverviewTopItemView> itemList = topList.stream()
            .map(entity -> ruleStrategy.entity2ItemView(entity,
                overviewAlarmTargetSubTopCount))
            .limit(overviewTopDisplayCount).toList();
        itemViewList.addAll(itemList);
    }

    /**
     * Top list for the APPTYPE_AND_SCOPE rule, narrowed to one app type and scope. Blank values
     * are reported as illegal arguments and null is returned.
     */
    public OcpAlarmOverviewTopView getAlarmOverviewTopDivide(String appType, String scope) {
        if (StringUtils.isBlank(appType) || StringUtils.isBlank(scope)) {
            ExceptionUtils.illegalArgs(false, ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                "appType or scope is null", appType, scope);
            return null;
        }

        OcpAlarmOverviewTopExtraInfo extraInfo = new OcpAlarmOverviewTopExtraInfo();
        List<OcpAlarmOverviewTopItemView> itemViewList = new ArrayList<>();
        AlarmOverviewRuleType ruleType = AlarmOverviewRuleType.APPTYPE_AND_SCOPE;
        injectTopDataByRuleType(ruleType, extraInfo, itemViewList, appType, scope);

        return new OcpAlarmOverviewTopView(extraInfo, itemViewList);
    }

    /**
     * Returns the same top and sub-top counts that the top-list methods put in their extra info,
     * derived from the same property map.
     */
    public OcpAlarmOverviewConfigView getAlarmOverviewConfig() {
        OcpAlarmOverviewConfigView configView = new OcpAlarmOverviewConfigView();
        Map<String, Integer> configCountMap = alarmPropertyManager.getAlarmOverviewRefreshTopCountConf();
        int overviewTopDisplayCount = OcpAlarmOverviewRuleHelper.getOverviewTopDisplayCount(
            configCountMap);
        int overviewAlarmTargetSubTopCount = OcpAlarmOverviewRuleHelper.getOverviewAlarmTargetSubTopCount(
            configCountMap);

        configView.setTopCount(overviewTopDisplayCount);
        configView.setSubTopCount(overviewAlarmTargetSubTopCount);
        return configView;
    }

}
