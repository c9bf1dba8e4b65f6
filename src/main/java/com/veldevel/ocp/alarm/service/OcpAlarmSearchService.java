/*
 * Searches alarm events for display and periodically adjusts their status in the background. The
 * search methods share one pipeline: narrow the condition (allowed statuses, alarm types from
 * groups, target keys, readable clusters), page through the active or history repository, convert
 * and patch each row in fixAlarm, localize it, and optionally attach subscription, notification
 * and rule details. refreshAlarmStat rebuilds two per-cluster backup alarm-type counters that the
 * statics methods read. The maintenance jobs (refreshActiveAlarmStatus, inhibitAlarms,
 * resolveAlarms) reuse the active search to pick alarms and then change their status in batches
 * through OcpAlarmService.
 */
package com.veldevel.ocp.alarm.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.IOcpAlarmSearchService;
import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.configuration.AlarmPropertyManager;
import com.veldevel.ocp.alarm.constants.AlarmConstants;
import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.converter.AlarmTargetConverter;
import com.veldevel.ocp.alarm.core.distribute.DistributeBuilder;
import com.veldevel.ocp.alarm.core.distribute.SubscribeMatcher;
import com.veldevel.ocp.alarm.core.distribute.SubscriptionMatcherBuilder;
import com.veldevel.ocp.alarm.core.match.IEventMatcher;
import com.veldevel.ocp.alarm.core.match.SearchMatcherBuilder;
import com.veldevel.ocp.alarm.core.silence.GlobalSilencer;
import com.veldevel.ocp.alarm.helper.AlarmL10nLocaleCallBack;
import com.veldevel.ocp.alarm.helper.AlarmLabelsCalculator;
import com.veldevel.ocp.alarm.helper.AlarmTargetHelper;
import com.veldevel.ocp.alarm.helper.CustomOrder;
import com.veldevel.ocp.alarm.helper.LabelHelper;
import com.veldevel.ocp.alarm.helper.LocaleDetector;
import com.veldevel.ocp.alarm.helper.PaginationHelper;
import com.veldevel.ocp.alarm.metadb.repo.AlarmNotificationStatsDo;
import com.veldevel.ocp.alarm.metadb.repo.AlarmTargetStat;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventHistoryEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventHistoryRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventNotificationRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmGroupAlarmTypeRepository;
import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmTemplateReq;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.AlarmTypeStatics;
import com.veldevel.ocp.alarm.model.EventSearchCondition;
import com.veldevel.ocp.alarm.model.ExpressionType;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmDetectRule;
import com.veldevel.ocp.alarm.model.OcpAlarmGroup;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAlarmTemplate;
import com.veldevel.ocp.alarm.model.OcpAlarms;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.model.OcpNotification;
import com.veldevel.ocp.alarm.model.OcpNotificationStatus;
import com.veldevel.ocp.alarm.model.OcpSubscription;
import com.veldevel.ocp.core.model.ob.ObClusterIdentity;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.service.common.ObAuthorizedFacade;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class OcpAlarmSearchService implements IOcpAlarmSearchService {

    /**
     * Bound from the property, defaulting to 1000 when unset.
     */
    @Value("${ocp.alarm.search.cache.refresh.interval.ms:1000}")
    private Long cacheRefreshIntervalMillis;

    /**
     * Bound from the property, defaulting to 1000 when unset.
     */
    @Value("${ocp.alarm.update.history.cache.batch.size:1000}")
    private Long updateAlarmHistoryCacheBatchSize;

    @Autowired
    private OcpAlarmService ocpAlarmService;

    @Autowired
    private AlarmPropertyManager alarmPropertyManager;

    @Autowired
    private OcpAlarmRuleService ocpAlarmRuleService;

    @Autowired
    private OcpAlarmEventNotificationRepository ocpAlarmEventNotificationRepository;

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Autowired
    private ObAuthorizedFacade obAuthorizedFacade;

    @Autowired
    private GlobalSilencer globalSilencer;

    @Autowired
    private OcpAlarmSubscriptionService ocpAlarmSubscriptionService;

    @Autowired
    private OcpAlarmGroupService ocpAlarmGroupService;

    @Autowired
    private OcpAlarmDetectRuleService ocpAlarmDetectRuleService;

    @Autowired
    private AlarmTargetService alarmTargetService;

    @Autowired
    private OcpAlarmEventRepository ocpAlarmEventRepository;

    @Autowired
    private OcpAlarmEventHistoryRepository ocpAlarmEventHistoryRepository;

    @Autowired
    private OcpAlarmGroupAlarmTypeRepository ocpAlarmGroupAlarmTypeRepository;

    @Autowired
    private AlarmModelConverter alarmModelConverter;

    @Autowired
    private OcpAlarmTemplateService ocpAlarmTemplateService;

    @Autowired
    private AlarmInhibitService alarmInhibitService;

    /**
     * Optional beans; with none registered the list stays empty and fixAlarm applies no merge
     * step.
     */
    @Autowired(required = false)
    private List<AlarmMergeService> alarmMergeServices = Collections.emptyList();

    /**
     * Shared by every request; translateAlarms passes it to LocaleDetector with the current
     * request locale.
     */
    private static AlarmL10nLocaleCallBack alarmL10nLocaleCallback = new AlarmL10nLocaleCallBack();

    /**
     * Keyed "clusterName-clusterId" to a map of alarm type to count, built from the history
     * repository. refreshAlarmStat replaces the whole map reference rather than mutating it, so
     * readers see either the old map or the new one.
     */
    private volatile Map<String, Map<String, Long>> obClusterBackupHistoryAlarmTypeStat = new HashMap<>();
    /**
     * Same layout as the history counter but built from the active event repository.
     */
    private volatile Map<String, Map<String, Long>> obClusterBackupAlarmTypeStat = new HashMap<>();

    /**
     * Search alarms by search condition
     *
     * @param pageNo Page number
     * @param pageSize Page size
     * @param condition Search condition
     * @return alarms
     */
    @Override
    public OcpAlarms search(Integer pageNo, Integer pageSize, EventSearchCondition condition) {
        // Both page values feed PageRequest.of and calcPage, so null is rejected before any query
        // runs.
        Validate.notNull(pageNo, "pageNo cannot be null");
        Validate.notNull(pageSize, "pageSize cannot be null");

        // With readable-cluster auth turned on, the repository query is limited to clusters the
        // current user can read.
        if (alarmPropertyManager.getAlarmEventReadableClusterAuth()) {
            List<String> readableClusterNames = obAuthorizedFacade.readableClusterNames();
            condition.setReadableClusterNames(readableClusterNames);
        }
        setAlarmTargetList(condition);

        // Newest first by id; pageNo is zero-based as PageRequest expects.
        Pageable pageable = PageRequest.of(pageNo, pageSize).withSort(Sort.Direction.DESC, "id");
        Page<OcpAlarmEventHistoryEntity> entities = ocpAlarmEventHistoryRepository.findAllByQueryParam(condition,
                pageable);
        // fixAlarm runs on each converted row so template id, status time and merged descriptions
        // are set before translation.
        Page<OcpAlarm> pages = entities.map(alarmModelConverter::entity2dto).map(this::fixAlarm);
        translateAlarms(pages.toList());

        if (condition.isNeedStatistic()) {
            setAlarmProperty(pages.toList());
        }

        OcpAlarms ocpAlarms = new OcpAlarms().contents(pages.toList());
        // The total is cast to int, so a total above Integer.MAX_VALUE would wrap.
        ocpAlarms.page(PaginationHelper.calcPage((int) pages.getTotalElements(), pageNo, pageSize,
                pages.toList().size()));
        return ocpAlarms;
    }

    public Page<OcpAlarm> searchActivedAlarms(EventSearchCondition condition, Pageable pageable) {
        // Keeps only active statuses; a null or empty request means all active statuses. If every
        // requested status is terminated the intersection is empty and an empty page is returned
        // without querying.
        condition.setStatuses(limitAlarmStatusList(condition.getStatuses(), AlarmConstants.ACTIVED_ALARM_STATUSES,
                AlarmConstants.TERMINATED_ALARM_STATUSES));
        if (CollectionUtils.isEmpty(condition.getStatuses())) {
            return Page.empty();
        }

        // Group ids are expanded first, then targets, so the repository sees alarm types and
        // target keys together.
        setAlarmTypesByGroupIds(condition);
        setAlarmTargetList(condition);
        if (alarmPropertyManager.getAlarmEventReadableClusterAuth()) {
            List<String> readableClusterNames = obAuthorizedFacade.readableClusterNames();
            condition.setReadableClusterNames(readableClusterNames);
        }

        // The caller's pageable is rewritten by CustomOrder before the query.
        Pageable newPageable = CustomOrder.setCustomPageable(pageable);
        Page<OcpAlarmEventEntity> entities = ocpAlarmEventRepository.findAllByQueryParam(condition, newPageable);
        Page<OcpAlarm> pages = entities.map(alarmModelConverter::entity2dto).map(this::fixAlarm);
        translateAlarms(pages.toList());

        if (condition.isNeedStatistic()) {
            setAlarmProperty(pages.toList());
        }
        return pages;
    }

    /**
     * Returns only the first page (index 0) of ACTIVE alarms modified after the given time.
     */
    public OcpAlarms searchActiveAlarms(OffsetDateTime modifiedAt, Integer pageSize) {
        EventSearchCondition condition = EventSearchCondition.builder().statuses(Arrays.asList(OcpAlarmStatus.ACTIVE))
                .afterGmtModified(modifiedAt).build();
        if (alarmPropertyManager.getAlarmEventReadableClusterAuth()) {
            List<String> readableClusterNames = obAuthorizedFacade.readableClusterNames();
            condition.setReadableClusterNames(readableClusterNames);
        }
        // searchActivedAlarms intersects the ACTIVE status with the allowed active set and fills
        // the remaining filters.
        Page<OcpAlarm> pages = searchActivedAlarms(condition, Pageable.ofSize(pageSize));
        OcpAlarms ocpAlarms = new OcpAlarms().contents(pages.toList());
        ocpAlarms.page(PaginationHelper.calcPage((int) pages.getTotalElements(), 0, pageSize,
                pages.toList().size()));
        return ocpAlarms;
    }

    public Page<OcpAlarm> searchHistoryAlarms(EventSearchCondition condition, Pageable pageable) {
        // Mirror of searchActivedAlarms: only terminated statuses are kept, and the history
        // repository is queried instead.
        condition.setStatuses(limitAlarmStatusList(condition.getStatuses(), AlarmConstants.TERMINATED_ALARM_STATUSES,
                AlarmConstants.ACTIVED_ALARM_STATUSES));
        if (CollectionUtils.isEmpty(condition.getStatuses())) {
            return Page.empty();
        }
        setAlarmTypesByGroupIds(condition);
        setAlarmTargetList(condition);
        if (alarmPropertyManager.getAlarmEventReadableClusterAuth()) {
            List<String> readableClusterNames = obAuthorizedFacade.readableClusterNames();
            condition.setReadableClusterNames(readableClusterNames);
        }

        Pageable newPageable = CustomOrder.setCustomPageable(pageable);
        Page<OcpAlarmEventHistoryEntity> entities = ocpAlarmEventHistoryRepository.findAllByQueryParam(condition,
                newPageable);
        Page<OcpAlarm> pages = entities.map(alarmModelConverter::entity2dto).map(this::fixAlarm);
        translateAlarms(pages.toList());

        if (condition.isNeedStatistic()) {
            setAlarmProperty(pages.toList());
        }
        return pages;
    }

    /**
     * Turns the condition's target description into the flat list of instance keys the repository
     * filters on.
     */
    @VisibleForTesting
    protected void setAlarmTargetList(EventSearchCondition condition) {
        // For app type and scope combinations without alarm targets, the only filter added is a
        // keyword built from the cluster name and id, e.g. "c1" and 5 give "c1[5]"; both must be
        // present or nothing is set.
        if (!AlarmTargetHelper.isContainsAlarmTargets(condition.getAppType(), condition.getScope())) {
            if (StringUtils.isNotEmpty(condition.getObClusterName()) && condition.getObClusterId() != null) {
                condition.setKeyword(String.format("%s[%d]",
                        condition.getObClusterName(), condition.getObClusterId()));
            }
            return;
        }

        // Known OceanBase tenant targets and OBProxy cluster targets are loaded so the requested
        // targets can be resolved against them.
        AlarmTarget obTargets = alarmTargetService.getAlarmTarget(OcpAppType.OCEANBASE, OcpAlarmScope.TENANT);
        AlarmTarget obproxyTargets = alarmTargetService.getAlarmTarget(OcpAppType.OBPROXY, OcpAlarmScope.CLUSTER);

        // A JSON target description, when present, replaces any alarm targets already on the
        // condition.
        if (condition.getTargetJson() != null) {
            condition.setAlarmTargets(AlarmTargetConverter.targetJson2AlarmTargets(condition.getTargetJson()));
        }

        OcpAlarmScope scope = condition.getScope();
        OcpAppType appType = condition.getAppType();

        condition.setQueryAlarmTargets(AlarmTargetHelper.parseTarget2AlarmTargets(obTargets, obproxyTargets,
                condition.getAlarmTargets()));
        // Each parsed target may expand to several instance keys, which are flattened into one
        // list; with no parsed targets the list is left as it was.
        if (!CollectionUtils.isEmpty(condition.getQueryAlarmTargets())) {
            List<String> alarmTargetList = condition.getQueryAlarmTargets().stream()
                    .map(x -> AlarmTargetHelper.getAlarmTargetInstanceKey(x, appType, scope))
                    .flatMap(Collection::stream).collect(Collectors.toList());
            condition.setAlarmTargetList(alarmTargetList);
        }

    }

    /**
     * search all alarm types by alarm group ids
     * @param condition search condition
     */
    private void setAlarmTypesByGroupIds(EventSearchCondition condition) {
        // No group ids leaves the alarm type filter untouched; otherwise it is overwritten with
        // the types of those groups.
        if (!CollectionUtils.isEmpty(condition.getAlarmGroupIds())) {
            List<String> alarmTypes =
                    ocpAlarmGroupAlarmTypeRepository.getAlarmTypesByGroupIds(condition.getAlarmGroupIds());
            condition.setAlarmTypes(alarmTypes);
        }
    }

    private void translateAlarms(List<OcpAlarm> alarms) {
        for (OcpAlarm ocpAlarm : alarms) {
            LocaleDetector.detect(LocaleContextHolder.getLocale(), ocpAlarm, alarmL10nLocaleCallback);
        }
    }

    /**
     * Intersects the requested statuses with allowedList, returning them in HashSet order; null or
     * empty input yields every allowed status. Example: [ACTIVE, X] with allowed {ACTIVE} gives
     * [ACTIVE].
     */
    @VisibleForTesting
    List<OcpAlarmStatus> limitAlarmStatusList(List<OcpAlarmStatus> list, Set<OcpAlarmStatus> allowedList,
            Set<OcpAlarmStatus> notAllowedSet) {
        if (!CollectionUtils.isEmpty(list)) {
            HashSet<OcpAlarmStatus> set = new HashSet<>(list);
            set.retainAll(allowedList);
            return set.stream().collect(Collectors.toList());
        }
        return allowedList.stream().collect(Collectors.toList());
    }

    /**
     * Adds display-only details to an already loaded page: subscription and notification counts,
     * target, group names, self-cure and auto-resolve flags and the manual resolve comment.
     */
    @VisibleForTesting
    void setAlarmProperty(List<OcpAlarm> alarms) {
        List<SubscribeMatcher> subscribeMatchers = buildAlarmSubscriptionMatcher();
        Map<String, List<String>> alarmGroups = buildAlarmGroups();
        setNotificationStatAndGroups(alarms, subscribeMatchers, alarmGroups);

        Set<String> alarmTypes = alarms.stream().map(t -> t.getAlarmType()).collect(Collectors.toSet());
        List<OcpAlarmRule> rules = ocpAlarmRuleService.getAlarmRules(new ArrayList<>(alarmTypes),
                Collections.emptyMap());
        // Guava's uniqueIndex throws if two rules share an alarm type, so the rule service must
        // return at most one rule per type.
        ImmutableMap<String, OcpAlarmRule> uniqueRules = Maps.uniqueIndex(rules, OcpAlarmRule::getAlarmType);
        alarms.forEach(alarm -> {
            // Self-cure is true only when the label exists and equals "1"; auto-resolve is false
            // when the alarm type has no rule.
            alarm.setContainSelfcure(alarm.getLabels().containsKey("contain_selfcure")
                    && alarm.getLabels().get("contain_selfcure").equals("1"));
            alarm.setAutoResolved(uniqueRules.containsKey(alarm.getAlarmType())
                    && uniqueRules.get(alarm.getAlarmType()).isAutoResolved());
            alarm.setResolveComment(alarm.getLabels().get("manual_resolve_comment"));
        });
    }

    /**
     * Filters alarms already in memory with the same condition semantics as the repository
     * searches, via SearchMatcherBuilder.
     */
    public List<OcpAlarm> filterByCondition(List<OcpAlarm> alarms, EventSearchCondition condition) {
        if (alarmPropertyManager.getAlarmEventReadableClusterAuth()) {
            List<String> readableClusterNames = obAuthorizedFacade.readableClusterNames();
            condition.setReadableClusterNames(readableClusterNames);
        }

        AlarmTarget obTargets = alarmTargetService.getAlarmTarget(OcpAppType.OCEANBASE, OcpAlarmScope.TENANT);
        AlarmTarget obproxyTargets = alarmTargetService.getAlarmTarget(OcpAppType.OBPROXY, OcpAlarmScope.CLUSTER);

        IEventMatcher matcher = new SearchMatcherBuilder(condition, obTargets, obproxyTargets).build();
        return alarms.stream().filter(matcher::isMatched).collect(Collectors.toList());
    }

    public List<AlarmTypeStatics> alarmHistoryStaticsByAlarmType(OcpAppType appType, OcpAlarmScope scope,
            String obClusterName, Long obClusterId) {
        return alarmStaticsByAlarmType(appType, scope, obClusterName, obClusterId,
                obClusterBackupHistoryAlarmTypeStat);
    }

    public List<AlarmTypeStatics> alarmStaticsByAlarmType(OcpAppType appType, OcpAlarmScope scope,
            String obClusterName, Long obClusterId) {
        return alarmStaticsByAlarmType(appType, scope, obClusterName, obClusterId, obClusterBackupAlarmTypeStat);
    }

    /**
     * Both public statics methods land here with a different counter map; only the OCP app type
     * with BACKUP scope is accepted, anything else fails validation.
     */
    private List<AlarmTypeStatics> alarmStaticsByAlarmType(OcpAppType appType, OcpAlarmScope scope,
            String obClusterName, Long obClusterId, Map<String, Map<String, Long>> obClusterBackupAlarmTypeStat) {
        Validate.isTrue(OcpAppType.OCP.equals(appType) && OcpAlarmScope.BACKUP.equals(scope),
                "alarm scope is not supported!");
        List<String> readableClusterNames = obAuthorizedFacade.readableClusterNames();
        // Without a cluster name, counts of every readable cluster are summed per alarm type.
        if (StringUtils.isEmpty(obClusterName)) {
            Map<String, Long> readableClusterAlarmStat = new HashMap<>();
            List<ObClusterIdentity> readableClusters = obAuthorizedFacade.readableClusters();
            Set<String> clusterNames = new HashSet<>();
            // Example: two readable clusters named c1 with ids 7 and 8. The first call adds the
            // "c1-0" counts, the second does not, so counts without a cluster id enter the total
            // once, while "c1-7" and "c1-8" are both added.
            for (final ObClusterIdentity cluster : readableClusters) {
                // stats without cluster id are counted once per cluster name
                Map<String, Long> clusterAlarmStat = getObClusterAlarmStat(cluster.getName(), cluster.getObClusterId(),
                        obClusterBackupAlarmTypeStat, readableClusterNames, !clusterNames.contains(cluster.getName()));
                clusterNames.add(cluster.getName());
                for (String alarmType : clusterAlarmStat.keySet()) {
                    // Merge statics for ob cluster with same name.
                    readableClusterAlarmStat.computeIfAbsent(alarmType, key -> 0L);
                    readableClusterAlarmStat.put(alarmType,
                            readableClusterAlarmStat.get(alarmType) + clusterAlarmStat.get(alarmType));
                }
            }
            return statics2List(readableClusterAlarmStat);
        } else {
            // With a cluster name, that cluster's counts are returned, including counts stored
            // without a cluster id.
            Map<String, Long> clusterAlarmStat = getObClusterAlarmStat(obClusterName, obClusterId,
                    obClusterBackupAlarmTypeStat, readableClusterNames, true);
            return statics2List(clusterAlarmStat);
        }
    }

    /**
     * Returns an empty map for clusters the user cannot read, before the id check, so an
     * unreadable name with a null id does not fail.
     */
    private Map<String, Long> getObClusterAlarmStat(String obClusterName, Long obClusterId,
            Map<String, Map<String, Long>> obClusterBackupAlarmTypeStat, List<String> readableClusterNames,
            boolean containNullClusterId) {
        if (!readableClusterNames.contains(obClusterName)) {
            return Collections.emptyMap();
        }
        Validate.notNull(obClusterId, "ob cluster id should not be null");
        // Copies the stored counts so merging below never changes the shared counter map.
        Map<String, Long> clusterAlarmStat = new HashMap<>(obClusterBackupAlarmTypeStat.getOrDefault(
                String.format("%s-%d", obClusterName, obClusterId), new HashMap<>()));
        Map<String, Long> nullClusterIdStat = obClusterBackupAlarmTypeStat.get(
                String.format("%s-0", obClusterName));
        // Example: "c1-7" holds {A:3} and "c1-0" holds {A:2, B:1}; with containNullClusterId the
        // result is {A:5, B:1}.
        if (containNullClusterId && !CollectionUtils.isEmpty(nullClusterIdStat)) {
            for (String alarmType : nullClusterIdStat.keySet()) {
                if (clusterAlarmStat.containsKey(alarmType)) {
                    clusterAlarmStat.put(alarmType,
                            clusterAlarmStat.get(alarmType) + nullClusterIdStat.get(alarmType));
                } else {
                    clusterAlarmStat.put(alarmType, nullClusterIdStat.get(alarmType));
                }
            }
        }
        return clusterAlarmStat;
    }

    /**
     * Converts the type-to-count map into list entries in the map's iteration order.
     */
    private List<AlarmTypeStatics> statics2List(Map<String, Long> alarmStat) {
        List<AlarmTypeStatics> stat = new ArrayList<>();
        for (String alarmType : alarmStat.keySet()) {
            stat.add(AlarmTypeStatics.builder().alarmType(alarmType).count(alarmStat.get(alarmType)).build());
        }
        return stat;
    }

    /**
     * Rebuilds both counters from grouped repository statistics; each field is swapped for a newly
     * built map.
     */
    public void refreshAlarmStat() {
        List<AlarmTargetStat> currentAlarmTargetStat = ocpAlarmEventRepository.queryBackupAlarmTargetStat();
        obClusterBackupAlarmTypeStat = parseAlarmTargetStat(currentAlarmTargetStat);
        List<AlarmTargetStat> alarmTargetStat = ocpAlarmEventHistoryRepository.queryBackupAlarmTargetStat();
        obClusterBackupHistoryAlarmTypeStat = parseAlarmTargetStat(alarmTargetStat);
    }

    @VisibleForTesting
    Map<String, Map<String, Long>> parseAlarmTargetStat(List<AlarmTargetStat> alarmTargetStat) {
        Map<String, Map<String, Long>> obClusterBackupAlarmTypeStat = new HashMap<>();
        log.info("alarmTargetStat {}", alarmTargetStat);
        for (AlarmTargetStat stat : alarmTargetStat) {
            Map<String, String> labels = AlarmLabelsCalculator.splitTarget2Labels(stat.getTarget());
            String obClusterName = labels.getOrDefault("ob_cluster_name", "__not_exist");
            String obClusterId = labels.getOrDefault("ob_cluster_id", "0");
            String key = String.format("%s-%s", obClusterName, obClusterId);
            log.info("{}", key);
            obClusterBackupAlarmTypeStat.computeIfAbsent(key, key1 -> new HashMap<>());
            boolean existAlarmType = obClusterBackupAlarmTypeStat.get(key).containsKey(
                    stat.getAlarmType());
            if (existAlarmType) {
                obClusterBackupAlarmTypeStat.get(key).put(stat.getAlarmType(),
                        obClusterBackupAlarmTypeStat.get(key).get(stat.getAlarmType()) + stat.getStatCount());
            } else {
                obClusterBackupAlarmTypeStat.get(key).put(stat.getAlarmType(), stat.getStatCount());
            }
        }
        return obClusterBackupAlarmTypeStat;
    }

    private void setNotificationStatAndGroups(List<OcpAlarm> alarms, List<SubscribeMatcher> subscribeMatchers,
            Map<String, List<String>> alarmGroups) {
        // An empty page skips the notification query entirely.
        if (CollectionUtils.isEmpty(alarms)) {
            return;
        }
        List<Long> alarmIds = alarms.stream().map(OcpAlarm::getId).collect(Collectors.toList());
        // One query for all alarm ids; rows are then grouped per alarm so each alarm reads only
        // its own status counts.
        List<AlarmNotificationStatsDo> stats = ocpAlarmEventNotificationRepository.queryNotificationSendStats(alarmIds);
        Map<Long, List<AlarmNotificationStatsDo>> groupByAlarmId = stats.stream()
                .collect(Collectors.groupingBy(AlarmNotificationStatsDo::getAlarmId));
        // The stream is run only for the setters it calls on each alarm; the collected list is not
        // used.
        alarms.stream().map(t -> {
            this.setMessageSendStat(t, groupByAlarmId, subscribeMatchers);
            this.setAlarmTarget(t);
            // Alarm types belonging to no group get null here, since buildAlarmGroups has no entry
            // for them.
            t.setAlarmGroups(alarmGroups.get(t.getAlarmType()));
            return t;
        }).collect(Collectors.toList());
    }

    /**
     * Builds the target from the alarm's labels, then completes it from the known targets of the
     * same app type and scope.
     */
    void setAlarmTarget(OcpAlarm alarm) {
        AlarmTarget target = AlarmTargetHelper.buildAlarmTarget(alarm.getAppType(), alarm.getScope(), alarm.getLabels());
        AlarmTargetHelper.fillAlarmTargetByOBId(target, alarmTargetService
                .getAlarmTarget(alarm.getAppType(), alarm.getScope()));
        alarm.setAlarmTarget(target);
    }

    /**
     * Inverts group-to-types into type-to-group-names; a type in two groups gets both names.
     */
    Map<String, List<String>> buildAlarmGroups() {
        List<OcpAlarmGroup> groups = ocpAlarmGroupService.listAll();
        Map<String, List<String>> alarmGroups = new HashMap<>();
        groups.forEach(t -> t.getAlarmTypes().forEach(alarmType -> {
            alarmGroups.computeIfAbsent(alarmType, alarmType1 -> new ArrayList<>());
            alarmGroups.get(alarmType).add(t.getName());
        }));
        return alarmGroups;
    }

    /**
     * Template id comes from labels, and a missing status time falls back to the update time.
     */
    private OcpAlarm fixAlarm(OcpAlarm alarm) {
        alarm.setAlarmTemplateId(LabelHelper.getAlarmTemplateId(alarm.getLabels()));
        if (alarm.getStatusUpdatedAt() == null) {
            alarm.setStatusUpdatedAt(alarm.getUpdatedAt());
        }
        // Only the first merge service that supports the alarm type adjusts the description.
        for (AlarmMergeService mergeService : alarmMergeServices) {
            if (mergeService.supports(alarm.getAlarmType())) {
                mergeService.ensureDescriptionWhenFetch(alarm);
                break;
            }
        }
        return alarm;
    }

    /**
     * An alarm counts as subscribed when at least one enabled subscription matcher accepts a
     * notification built from it.
     */
    @VisibleForTesting
    OcpAlarm setMessageSendStat(OcpAlarm alarm, Map<Long, List<AlarmNotificationStatsDo>> groupByAlarmId,
            List<SubscribeMatcher> subscribeMatchers) {
        OcpNotification notification = this.alarm2Notification(alarm);
        boolean subscribed = false;
        for (SubscribeMatcher subscribeMatcher : subscribeMatchers) {
            if (subscribeMatcher.isMatched(notification)) {
                subscribed = true;
            }
        }
        List<AlarmNotificationStatsDo> stats = groupByAlarmId.get(alarm.getId());
        // Not subscribed gives configured=false with zero counts; subscribed but without
        // notification rows gives configured=true with zero counts.
        if (!subscribed || CollectionUtils.isEmpty(stats)) {
            alarm.setMessagePush(OcpAlarm.MessagePush.builder().configured(subscribed).successCount(0)
                    .noSuccessCount(0).build());
            return alarm;
        }
        // Example: rows SUCCESS 4, FAILED 1, PENDING 2 give successCount 4 and noSuccessCount 3;
        // only the first SUCCESS row is used for the success count.
        Optional<AlarmNotificationStatsDo> success = stats.stream()
                .filter(t -> OcpNotificationStatus.SUCCESS.toString().equals(t.getStatus())).findFirst();
        Long failed = stats.stream().filter(t -> !OcpNotificationStatus.SUCCESS.toString().equals(t.getStatus()))
                .mapToLong(AlarmNotificationStatsDo::getStatusCount).sum();
        alarm.setMessagePush(OcpAlarm.MessagePush.builder()
                .configured(true)
                .successCount(success.isPresent() ? success.get().getStatusCount().intValue() : 0)
                .noSuccessCount(failed.intValue())
                .build());
        return alarm;
    }

    /**
     * Group and template lookups are loaded once and shared by every enabled subscription's
     * matcher.
     */
    private List<SubscribeMatcher> buildAlarmSubscriptionMatcher() {
        List<OcpSubscription> subs = ocpAlarmSubscriptionService.listEnabledSubscription();
        List<OcpAlarmGroup> allAlarmGroups = ocpAlarmGroupService.listAll();
        List<OcpAlarmDetectRule> allDetectRules = ocpAlarmDetectRuleService.getAllAlarmDetectRuleList();
        List<OcpAlarmTemplate> templates = ocpAlarmTemplateService.queryAlarmTemplates(
                QueryAlarmTemplateReq.builder().build());
        List<SubscribeMatcher> matchers = new ArrayList<>();
        for (OcpSubscription sub : subs) {
            SubscriptionMatcherBuilder builder = new SubscriptionMatcherBuilder(sub,
                    DistributeBuilder.buildGroupIdsToAlarmTypes(allAlarmGroups),
                    DistributeBuilder.buildTemplateIdsToAlarmTypes(templates, allDetectRules));
            // A subscription whose matcher cannot be built is logged and left out, so it never
            // marks alarms as subscribed.
            try {
                matchers.add(builder.buildAlarmGroupAndTargetMatcher());
            } catch (Exception e) {
                log.error("buildAlarmSubscriptionMatcher error", e);
            }
        }
        return matchers;
    }

    /**
     * The notification carries only the fields that subscription matchers check, with status
     * PENDING.
     */
    private OcpNotification alarm2Notification(final OcpAlarm alarm) {
        final OcpNotification notification = new OcpNotification();
        notification.alarmType(alarm.getAlarmType());
        notification.setAppType(alarm.getAppType());
        notification.setScope(alarm.getScope());
        notification.setStatus(OcpNotificationStatus.PENDING);
        notification.setLabels(alarm.getLabels());
        notification.setLevel(alarm.getLevel());

        return notification;
    }

    /**
     * Moves active alarms that fall inside a silence period to SILENCED.
     */
    public void refreshActiveAlarmStatus() {
        // 1. preload silence
        globalSilencer.refresh(OffsetDateTime.now());

        // 2. get active alarms last 1 day
        OcpAlarms activeAlarms = searchActiveAlarms(OffsetDateTime.now().minusDays(1L),
                100);
        // The refresh must run first so isSilenced checks against the current silence rules.
        if (activeAlarms == null) {
            return;
        }
        List<Long> idsForSilenced = new ArrayList<>();
        // Only the first page of up to 100 ACTIVE alarms modified within the last day is checked
        // per run.
        for (OcpAlarm alarm : activeAlarms.getContents()) {
            // 3. filter all active alarm if in silence period
            if (globalSilencer.isSilenced(alarm)) {
                idsForSilenced.add(alarm.getId());
            }
        }

        // 4. update active alarm status to silenced
        if (!CollectionUtils.isEmpty(idsForSilenced)) {
            int count = ocpAlarmService.batchUpdateStatus(idsForSilenced, OcpAlarmStatus.SILENCED);
            log.info("update alarmIds {} status to silenced, update count {}", idsForSilenced,
                    count);
        }
    }

    /**
     * Reconciles INHIBITED status with the inhibit rules over up to 3000 active alarms, skipping
     * the statistics step.
     */
    public List<OcpAlarm> inhibitAlarms() {
        List<OcpAlarm> activeAlarms =
                searchActivedAlarms(EventSearchCondition.builder().needStatistic(false)
                        .build(), Pageable.ofSize(3000)).toList();
        // Statuses are captured before any update; toMap throws if the page holds a duplicate id.
        Map<Long, OcpAlarmStatus> alarmStatus = activeAlarms.stream().collect(Collectors.toMap(t -> t.getId(),
                t -> t.getStatus()));
        List<OcpAlarm> inhibitedAlarms = alarmInhibitService.inhibitAlarms(activeAlarms);

        // Only alarms that are still ACTIVE become INHIBITED; alarms with other statuses are left
        // as they are.
        List<Long> tobeInhibited = inhibitedAlarms.stream().map(OcpAlarm::getId).filter(
                id -> alarmStatus.get(id).equals(OcpAlarmStatus.ACTIVE)).collect(
                Collectors.toList());
        if (!CollectionUtils.isEmpty(tobeInhibited)) {
            int count =
                    ocpAlarmService.batchUpdateStatus(tobeInhibited,
                            OcpAlarmStatus.INHIBITED);
            log.info("update alarmIds {} status to INHIBITED, update count {}", tobeInhibited,
                    count);
        }

        // Example: A is ACTIVE and returned by the inhibit service, so it becomes INHIBITED; B is
        // INHIBITED and not returned, so it goes back to ACTIVE; C is INHIBITED and returned, so
        // it is unchanged.
        Set<Long> tobeInhibitedSet = inhibitedAlarms.stream().map(OcpAlarm::getId).collect(Collectors.toSet());
        List<Long> tobeActiveIds = activeAlarms.stream().filter(
                alarm -> alarmStatus.get(alarm.getId()).equals(OcpAlarmStatus.INHIBITED))
                .map(OcpAlarm::getId).filter(id -> !tobeInhibitedSet.contains(id)).collect(
                        Collectors.toList());
        if (!CollectionUtils.isEmpty(tobeActiveIds)) {
            int count = ocpAlarmService.batchUpdateStatus(tobeActiveIds, OcpAlarmStatus.ACTIVE);
            log.info("update alarmIds {} status INHIBITED to ACTIVE, update count {}", tobeActiveIds, count);
        }

        return inhibitedAlarms;
    }

    /**
     * Collects alarm ids to resolve from three checks (absent targets, inactive detect rules,
     * update timeout) and resolves them in one call.
     */
    public void resolveAlarms() {
        List<AlarmTarget> targets = alarmTargetService.getAllAlarmTargets();
        // Copied into an ArrayList because filterNeedResolveAlarm removes entries in place.
        List<OcpAlarm> alarms = new ArrayList<>(searchActivedAlarms(
                EventSearchCondition.builder().build(),
                Pageable.ofSize(3000)).toList());
        Map<String, List<OcpAlarmDetectRule>> allDetectRules = ocpAlarmDetectRuleService.getAllAlarmDetectRules();
        OffsetDateTime now = OffsetDateTime.now();

        List<OcpAlarmRule> detectedAlarmRules = ocpAlarmRuleService.listForDetect(Locale.CHINA,
                OcpAlarmRuleService::isDetectedByOcpServer);
        // Types whose rule disables auto-resolve are dropped before the absent-target and
        // detect-rule checks.
        filterNeedResolveAlarm(alarms);

        List<Long> resolvedAlarmIds = getResolvedAlarmIdsOfAbsentTargets(now, targets, alarms, allDetectRules);
        resolvedAlarmIds.addAll(getInactiveDetectRuleAlarms(now, alarms, detectedAlarmRules, allDetectRules));
        // for all auto-resolved targets
        resolvedAlarmIds.addAll(getTimeoutAutoResolvedAlarms(now, alarms,
                alarmPropertyManager.getAlarmResolveTimeoutMinutes()));
        // A second timeout pass over the first 100 rows the history repository returns for active
        // statuses; an id found by both passes is added twice.
        List<OcpAlarm> activedAlarms = this.search(0, 100, EventSearchCondition.builder()
                .statuses(new ArrayList<>(AlarmConstants.ACTIVED_ALARM_STATUSES)).build()).getContents();
        resolvedAlarmIds.addAll(getTimeoutAutoResolvedAlarms(now, activedAlarms,
                alarmPropertyManager.getAlarmResolveTimeoutMinutes()));
        if (!CollectionUtils.isEmpty(resolvedAlarmIds)) {
            String resolvedSource = "absentTargets";
            log.info("resolvedSource={} alarmIds {} will be resolved.", resolvedSource, resolvedAlarmIds);
            ocpAlarmService.resolveTimeoutAlarmIds(resolvedAlarmIds);
        }
    }

    /**
     * Removes alarms whose rule has auto-resolve off; types without any rule are kept.
     */
    @VisibleForTesting
    void filterNeedResolveAlarm(List<OcpAlarm> alarms) {
        List<String> alarmTypes = alarms.stream()
                .map(OcpAlarm::getAlarmType)
                .distinct().collect(Collectors.toList());
        List<OcpAlarmRule> alarmRules = ocpAlarmRuleService.listByAlarmTypes(alarmTypes);
        List<String> disableResolveAlarmTypes = alarmRules.stream()
                .filter(x -> !x.isAutoResolved())
                .map(OcpAlarmRule::getAlarmType)
                .collect(Collectors.toList());
        alarms.removeIf(x -> disableResolveAlarmTypes.contains(x.getAlarmType()));
    }

    /**
     * Example: updated at 10:00 with a 30 minute timeout passes the time check once now is after
     * 10:30, and is kept only if its type's rule is auto-resolved.
     */
    @VisibleForTesting
    List<Long> getTimeoutAutoResolvedAlarms(OffsetDateTime now, List<OcpAlarm> alarms, int resolveTimeoutMinutes) {
        Set<String> alarmTypes = alarms.stream().map(t -> t.getAlarmType()).collect(Collectors.toSet());
        List<OcpAlarmRule> rules = ocpAlarmRuleService.getAlarmRules(new ArrayList<>(alarmTypes),
                Collections.emptyMap());

        // Guava's uniqueIndex throws if two rules share an alarm type.
        ImmutableMap<String, OcpAlarmRule> uniqueRules = Maps.uniqueIndex(rules, OcpAlarmRule::getAlarmType);

        List<Long> resolvedAlarmIds =
                alarms.stream().filter(t -> t.getUpdatedAt().plusMinutes(resolveTimeoutMinutes).isBefore(now))
                .filter(t -> uniqueRules.containsKey(t.getAlarmType()) && uniqueRules.get(t.getAlarmType()).isAutoResolved())
                .map(t -> t.getId()).collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(resolvedAlarmIds)) {
            log.info("alarm resolve timeout, alarmIds {} will be resolved.", resolvedAlarmIds);
        }

        return resolvedAlarmIds;
    }

    /**
     * Selects metric-based alarms whose detect rule no longer applies and whose resolve timeout
     * has passed.
     */
    @VisibleForTesting
    List<Long> getInactiveDetectRuleAlarms(OffsetDateTime now, List<OcpAlarm> alarms,
            List<OcpAlarmRule> alarmRules, Map<String, List<OcpAlarmDetectRule>> allDetectRules) {
        List<Long> resolvedAlarmIds = new ArrayList<>();

        Map<String, List<OcpAlarmRule>> groupByAlarmType = alarmRules.stream()
                .collect(Collectors.groupingBy(t -> t.getAlarmType()));
        for (OcpAlarm alarm : alarms) {
            // Uses the timeout of the first detect rule for the same type and template, or the
            // default constant when there is none.
            Optional<OcpAlarmDetectRule> detectRule =
                    allDetectRules.getOrDefault(alarm.getAlarmType(), Collections.emptyList()).stream()
                            .filter(t -> t.getAlarmTemplateId().equals(alarm.getAlarmTemplateId()))
                            .findFirst();
            int resolveTimeoutSeconds = detectRule.isPresent() ? detectRule.get().getResolveTimeoutSeconds()
                    : AlarmConstants.DEFAULT_ALARM_RESOLVE_TIMEOUT_SECONDS;
            boolean resolveTimeout = alarm.getUpdatedAt().plusSeconds(resolveTimeoutSeconds).isBefore(now);
            // skip alarms whose detect rule is not metric based
            if (allDetectRules.containsKey(alarm.getAlarmType())
                    && !ExpressionType.METRIC
                            .equals(allDetectRules.get(alarm.getAlarmType()).get(0).getExpressionType())) {
                continue;
            }

            // A type absent from the detected rules is resolved once its timeout has passed.
            if (!groupByAlarmType.containsKey(alarm.getAlarmType())) {
                if (resolveTimeout) {
                    resolvedAlarmIds.add(alarm.getId());
                }
                continue;
            }

            // The first rule of the type decides auto-resolve for all its templates.
            if (!groupByAlarmType.get(alarm.getAlarmType()).get(0).isAutoResolved()) {
                continue;
            }

            // Resolved only when no rule of the type carries the alarm's template id and the
            // timeout has passed.
            long alarmTemplateCount = groupByAlarmType.get(alarm.getAlarmType())
                    .stream()
                    .filter(t -> t.getAlarmTemplateId().equals(alarm.getAlarmTemplateId())).count();
            if (alarmTemplateCount == 0 && resolveTimeout) {
                resolvedAlarmIds.add(alarm.getId());
            }
        }

        if (!CollectionUtils.isEmpty(resolvedAlarmIds)) {
            log.info("alarm detect rule is inactive, alarmIds {} will be resolved.", resolvedAlarmIds);
        }

        return resolvedAlarmIds;
    }

    /**
     * Resolves alarms whose target key is no longer among the known targets, once their resolve
     * timeout has passed.
     */
    @VisibleForTesting
    List<Long> getResolvedAlarmIdsOfAbsentTargets(OffsetDateTime now, List<AlarmTarget> targets,
            List<OcpAlarm> alarms, Map<String, List<OcpAlarmDetectRule>> alarmRules) {
        List<Long> resolvedAlarmIds = new ArrayList<>();

        List<String> targetKeys = AlarmTargetHelper.getAlarmTargetsKeys(targets);
        Set<String> targetKeySet = new HashSet<>(targetKeys);
        for (OcpAlarm alarm : alarms) {
            String targetKey = getAlarmTargetKey(alarm);

            if (targetKeySet.contains(targetKey)) {
                continue;
            }
            List<OcpAlarmDetectRule> detectRules = alarmRules.getOrDefault(alarm.getAlarmType(),
                    Collections.emptyList())
                    .stream()
                    .filter(t -> t.getAlarmTemplateId().equals(alarm.getAlarmTemplateId()))
                    .collect(Collectors.toList());
            int resolveTimeoutSeconds = AlarmConstants.DEFAULT_ALARM_RESOLVE_TIMEOUT_SECONDS;
            // A non-default detect rule wins and stops the loop; otherwise the last default rule's
            // timeout is used, and with no matching rule the default constant stays.
            for (OcpAlarmDetectRule detectRule : detectRules) {
                if (!detectRule.getIsDefault()) {
                    resolveTimeoutSeconds = detectRule.getResolveTimeoutSeconds();
                    break;
                }
                resolveTimeoutSeconds = detectRule.getResolveTimeoutSeconds();
            }

            if (alarm.getUpdatedAt().plusSeconds(resolveTimeoutSeconds).isBefore(now)) {
                resolvedAlarmIds.add(alarm.getId());
            }
        }

        if (!CollectionUtils.isEmpty(resolvedAlarmIds)) {
            log.info("alarm targets are absent, alarmIds {} will be resolved.", resolvedAlarmIds);
        }

        return resolvedAlarmIds;
    }

    /**
     * Builds the key compared with AlarmTargetHelper.getAlarmTargetsKeys. Example: OCEANBASE
     * labels c1/7 with tenant t1/1002 give "C_c1-7_T_t1-1002"; OBPROXY p1/3 with svr_ip h1 give
     * "C_p1-3_H_h1".
     */
    @VisibleForTesting
    String getAlarmTargetKey(OcpAlarm alarm) {
        String targetKey = "";
        final OcpLabels labels = alarm.getLabels();
        if (OcpAppType.OCEANBASE.equals(alarm.getAppType())
                && labels.containsKey("ob_cluster_name") && labels.containsKey("ob_cluster_id")) {
            targetKey = String.format("C_%s-%s", labels.get("ob_cluster_name"), labels.get("ob_cluster_id"));
        } else if (OcpAppType.OBPROXY.equals(alarm.getAppType())
                && labels.containsKey("obproxy_cluster") && labels.containsKey("obproxy_cluster_id")) {
            targetKey = String.format("C_%s-%s", labels.get("obproxy_cluster"), labels.get("obproxy_cluster_id"));
        }
        // Tenant labels take precedence over svr_ip; without a cluster prefix the key starts with
        // "_", and with neither tenant nor host labels it is the cluster part alone, possibly
        // empty.
        if (labels.containsKey("ob_tenant") && labels.containsKey("ob_tenant_id")) {
            return String.format("%s_T_%s-%s", targetKey, labels.get("ob_tenant"), labels.get("ob_tenant_id"));
        } else if (labels.containsKey("svr_ip")) {
            return String.format("%s_H_%s", targetKey, labels.get("svr_ip"));
        }

        return targetKey;
    }

}
