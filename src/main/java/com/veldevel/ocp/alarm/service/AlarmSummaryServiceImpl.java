/*
 * Serves per-cluster alarm counts, grouped either by scope or by level, from an in-memory cache
 * that refreshClusterAlarmSummary rebuilds. Each refresh runs one search for the OCEANBASE app
 * type and one for LOG/OCEANBASELOG. It splits the active alarms by the ob_cluster_name and
 * ob_cluster_id labels and turns each cluster's alarms into fixed-order summary lists with links
 * to the alarm pages. batchGetOBClusterAlarmSummaries only reads that cache, so it returns
 * zero-count templates until a refresh has filled it. Returned lists are copies, so callers cannot
 * change cached or template objects.
 */
package com.veldevel.ocp.alarm.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.veldevel.ocp.alarm.AlarmSummaryService;
import com.veldevel.ocp.alarm.constants.SummaryGroupBy;
import com.veldevel.ocp.alarm.helper.AlarmTargetHelper;
import com.veldevel.ocp.alarm.helper.ConditionalExecutor;
import com.veldevel.ocp.alarm.model.AlarmSummaryQueryParams;
import com.veldevel.ocp.alarm.model.EventSearchCondition;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.model.alarm.AlarmSummary;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.security.util.WebRequestUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class AlarmSummaryServiceImpl implements AlarmSummaryService {

    @Autowired
    private OcpAlarmSearchService alarmSearchService;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private HttpServletRequest request;

    /**
     * Scopes reported for each app type, in output order; scope summaries only cover these scopes.
     */
    private Map<OcpAppType, List<OcpAlarmScope>> obScopes = ImmutableMap.of(OcpAppType.OCEANBASE,
            Arrays.asList(OcpAlarmScope.CLUSTER, OcpAlarmScope.TENANT, OcpAlarmScope.HOST), OcpAppType.LOG,
            Arrays.asList(OcpAlarmScope.OCEANBASELOG));
    /**
     * Zero-count scope rows returned for a cluster with no cached entry; they carry no links and
     * are copied before use.
     */
    private Map<OcpAppType, List<AlarmSummary>> appTypeEmptySummary = ImmutableMap.of(OcpAppType.OCEANBASE,
            Arrays.asList(AlarmSummary.builder().scope(OcpAlarmScope.CLUSTER.toString()).count(0).build(),
                    AlarmSummary.builder().scope(OcpAlarmScope.TENANT.toString()).count(0).build(),
                    AlarmSummary.builder().scope(OcpAlarmScope.HOST.toString()).count(0).build()),
            OcpAppType.LOG, Arrays.asList(
                    AlarmSummary.builder().scope(OcpAlarmScope.OCEANBASELOG.toString()).count(0).build()));
    /**
     * Zero-count rows for levels 1 to 5, matching the range used by
     * buildOBClusterAlarmSummariesByLevel.
     */
    private List<AlarmSummary> levelEmptySummary = Arrays.asList(AlarmSummary.builder().level(1).count(0).build(),
            AlarmSummary.builder().level(2).count(0).build(), AlarmSummary.builder().level(3).count(0).build(),
            AlarmSummary.builder().level(4).count(0).build(), AlarmSummary.builder().level(5).count(0).build());

    /**
     * Replaced as a whole by refresh rather than edited in place, so the volatile write makes
     * readers see either the old map or the complete new one.
     */
    private volatile Map<String, List<AlarmSummary>> clusterAlarmSummaryCache = new HashMap<>();

    public void refreshClusterAlarmSummary() {
        Map<String, List<AlarmSummary>> tempCache = new HashMap<>();
        List<AlarmSummaryQueryParams> params = buildAllClusterQuery();
        for (AlarmSummaryQueryParams param : params) {
            EventSearchCondition condition = buildSearchCondition(param);
            // Only the first page of 3000 active alarms is read, so counts are capped by that page
            // size.
            List<OcpAlarm> activeAlarms = alarmSearchService.searchActivedAlarms(
                    condition, Pageable.ofSize(3000)).toList();

            Map<String, List<AlarmSummary>> scopeSummary = batchGetOBClusterAlarmSummary(activeAlarms, param,
                    SummaryGroupBy.SCOPE);
            for (String clusterKey : scopeSummary.keySet()) {
                String key = getCacheKey(clusterKey, param, SummaryGroupBy.SCOPE);
                tempCache.put(key, scopeSummary.get(clusterKey));
            }
            Map<String, List<AlarmSummary>> levelSummary = batchGetOBClusterAlarmSummary(activeAlarms, param,
                    SummaryGroupBy.LEVEL);
            // Walks the scope map's keys, which are the same cluster keys as the level map because
            // both group the same alarms.
            for (String clusterKey : scopeSummary.keySet()) {
                String key = getCacheKey(clusterKey, param, SummaryGroupBy.LEVEL);
                tempCache.put(key, levelSummary.get(clusterKey));
            }
        }

        // Publishing only after all queries finish keeps lookups from seeing a half-built cache.
        clusterAlarmSummaryCache = tempCache;
    }

    /**
     * Key shape is cluster#groupBy@appType_scope; for cluster "c1", id 7, LEVEL, LOG and
     * OCEANBASELOG (enums printing their names) it is "c1:7#LEVEL@LOG_OCEANBASELOG". A null scope
     * prints as "null", so the read side must use the same app type and scope as the refresh
     * query.
     */
    private String getCacheKey(String clusterKey, AlarmSummaryQueryParams param, SummaryGroupBy groupBy) {
        return String.format("%s#%s@%s_%s", clusterKey, groupBy, param.getAppType(), param.getAlarmScope());
    }

    /**
     * Fixed refresh queries: OCEANBASE with no scope, so all its scopes come back, and LOG limited
     * to OCEANBASELOG. They set no cluster, status or time, so the whole active set is searched.
     */
    private List<AlarmSummaryQueryParams> buildAllClusterQuery() {
        return Arrays.asList(
                AlarmSummaryQueryParams.builder().appType(OcpAppType.OCEANBASE).build(),
                AlarmSummaryQueryParams.builder()
                        .appType(OcpAppType.LOG)
                        .alarmScope(OcpAlarmScope.OCEANBASELOG)
                        .build());
    }

    public Map<String, List<AlarmSummary>> batchGetOBClusterAlarmSummaries(List<AlarmSummaryQueryParams> params,
            SummaryGroupBy groupBy) {
        Map<String, List<AlarmSummary>> summaries = new HashMap<>();
        for (AlarmSummaryQueryParams param : params) {
            // Builds "name:id" the same way the refresh groups alarms, so a lookup only hits when
            // both values match the alarm labels as text.
            String clusterKey = String.format("%s:%s", param.getObClusterName(), param.getObClusterId());
            String key = getCacheKey(clusterKey, param, groupBy);
            List<AlarmSummary> clusterSummaries = clusterAlarmSummaryCache.get(key);
            List<AlarmSummary> subSummaries;
            // Missing or empty cache entries fall back to the zero-count templates for the
            // requested grouping.
            if (CollectionUtils.isEmpty(clusterSummaries)) {
                if (SummaryGroupBy.LEVEL.equals(groupBy)) {
                    summaries.put(clusterKey, levelEmptySummary.stream()
                            .map(this::copyAlarmSummary).collect(Collectors.toList()));
                } else {
                    summaries.put(clusterKey, appTypeEmptySummary.get(param.getAppType()).stream()
                            .map(this::copyAlarmSummary).collect(Collectors.toList()));
                }
            } else {
                subSummaries = new ArrayList<>();
                for (AlarmSummary summary : clusterSummaries) {
                    AlarmSummary copy = new AlarmSummary();
                    BeanUtils.copyProperties(summary, copy);
                    subSummaries.add(copy);
                }
                summaries.put(clusterKey, subSummaries);
            }
        }
        return summaries;
    }

    private AlarmSummary copyAlarmSummary(AlarmSummary summary) {
        AlarmSummary copy = new AlarmSummary();
        BeanUtils.copyProperties(summary, copy);
        return copy;
    }

    /**
     * The param is shared across clusters and is changed in place: cluster name and id are set per
     * group so the links built below point at that cluster. After the call, it holds the last
     * cluster seen.
     */
    private Map<String, List<AlarmSummary>> batchGetOBClusterAlarmSummary(List<OcpAlarm> activeAlarms,
            AlarmSummaryQueryParams param, SummaryGroupBy groupBy) {
        Map<String, List<AlarmSummary>> cluster2Summaries = new HashMap<>();

        // Alarms without these labels group under "null:null" or similar, since String.format
        // prints a missing value as "null".
        Map<String, List<OcpAlarm>> groupByCluster =
                activeAlarms.stream().collect(Collectors.groupingBy(t ->
                        String.format("%s:%s",
                                t.getLabels().get("ob_cluster_name"),
                                t.getLabels().get("ob_cluster_id"))));
        for (String key : groupByCluster.keySet()) {
            List<OcpAlarm> alarms = groupByCluster.get(key);
            if (!key.contains(":")) {
                continue;
            }
            // A name containing ':' would split into more parts, and only the first two are used.
            String[] clusterNameId = key.split(":");
            param.setObClusterName(clusterNameId[0]);
            param.setObClusterId(clusterNameId[1]);

            List<AlarmSummary> alarmSummaries;
            if (SummaryGroupBy.LEVEL.equals(groupBy)) {
                alarmSummaries = buildOBClusterAlarmSummariesByLevel(alarms);
            } else {
                alarmSummaries = buildOBClusterAlarmSummaries(alarms, param);
            }
            cluster2Summaries.put(key, alarmSummaries);
        }
        return cluster2Summaries;
    }

    /**
     * Counts alarms per scope and builds links narrowed to the tenants (ob_tenant) or hosts
     * (svr_ip) seen in those alarms. The output then follows obScopes for the app type, so scopes
     * outside that list are dropped and listed scopes with no alarms get a zero row.
     */
    List<AlarmSummary> buildOBClusterAlarmSummaries(List<OcpAlarm> alarms, AlarmSummaryQueryParams param) {
        Map<String, AlarmSummary> scope2SummaryMap =
                alarms.stream().collect(Collectors.groupingBy(OcpAlarm::getScope)).entrySet().stream().map(entry -> {
                    List<OcpAlarm> alarmsOfScope = entry.getValue();
                    List<String> tenantNames = alarmsOfScope.stream().filter(t -> t.getScope().equals(OcpAlarmScope.TENANT))
                            .map(t -> t.getLabels().get("ob_tenant"))
                            .filter(StringUtils::isNotEmpty).collect(Collectors.toList());
                    List<String> hostIps = alarmsOfScope.stream()
                            .filter(t -> t.getScope().equals(OcpAlarmScope.HOST)
                                    || t.getScope().equals(OcpAlarmScope.OCEANBASELOG))
                            .map(t -> t.getLabels().get("svr_ip"))
                            .filter(StringUtils::isNotEmpty).collect(Collectors.toList());
                    String linkUrl = linkUrl(param, param.getAppType(), entry.getKey(), tenantNames, hostIps);
                    String linkDataUrl = linkDataUrl(param, param.getAppType(), entry.getKey(), tenantNames, hostIps);
                    return AlarmSummary.builder().scope(entry.getKey().toString()).count(alarmsOfScope.size())
                            .linkUrl(linkUrl).linkDataUrl(linkDataUrl).build();
                }).collect(Collectors.toMap(AlarmSummary::getScope, t -> t));
        return obScopes.get(param.getAppType()).stream().map(scope -> {
            // getOrDefault takes an already built default, so links with no tenant or host filter
            // are built for every listed scope, even when a real summary replaces them.
            String linkUrl = linkUrl(param, param.getAppType(), scope, Collections.emptyList(), Collections.emptyList());
            String linkDataUrl = linkDataUrl(param, param.getAppType(), scope, Collections.emptyList(), Collections
                    .emptyList());
            return scope2SummaryMap.getOrDefault(scope.toString(), AlarmSummary.builder().scope(scope.toString())
                    .count(0).linkUrl(linkUrl).linkDataUrl(linkDataUrl).build());
        }).collect(Collectors.toList());
    }

    /**
     * Returns exactly five rows for levels 1 to 5 and drops any other level; for example, levels
     * 2, 2, 5 give counts 0, 2, 0, 0, 1.
     */
    List<AlarmSummary> buildOBClusterAlarmSummariesByLevel(List<OcpAlarm> alarms) {
        Map<Integer, AlarmSummary> level2SummaryMap = alarms.stream().collect(Collectors.groupingBy(OcpAlarm::getLevel))
                .entrySet().stream().map(entry -> {
                    List<OcpAlarm> alarmsOfLevel = entry.getValue();
                    return AlarmSummary.builder().level(entry.getKey())
                            .count(alarmsOfLevel.size()).build();
                }).collect(Collectors.toMap(AlarmSummary::getLevel, t -> t));
        return IntStream.range(1, 6).mapToObj(level -> level2SummaryMap
                .getOrDefault(level,
                        AlarmSummary.builder().level(level).count(0).build()))
                .collect(Collectors.toList());
    }

    String linkUrl(AlarmSummaryQueryParams params,
            OcpAppType appType, OcpAlarmScope scope, List<String> tenantNames, List<String> hostIps) {
        return linkUrl("/alarm/event", params, appType, scope, tenantNames, hostIps);
    }

    String linkDataUrl(AlarmSummaryQueryParams params,
            OcpAppType appType, OcpAlarmScope scope, List<String> tenantNames, List<String> hostIps) {
        return linkUrl("/api/v2/alarm/alarms", params, appType, scope, tenantNames, hostIps);
    }

    /**
     * Produces address + path + "?page=1&size=10", then appType, scope, status (joined with
     * commas), target and activeAt bounds, each only when present. Only the two times are
     * URL-encoded here, and the target text is added as the helper returns it.
     */
    @VisibleForTesting
    String linkUrl(String urlPath,
            AlarmSummaryQueryParams params, OcpAppType appType, OcpAlarmScope scope, List<String> tenantNames,
            List<String> hostIps) {
        String ocpAddress = getOcpAddress();
        StringBuilder sb = new StringBuilder(256);
        sb.append(ocpAddress).append(urlPath);
        sb.append("?page=1&size=10");
        ConditionalExecutor.ifNotNull(appType, t -> sb.append("&appType=").append(t));
        ConditionalExecutor.ifNotNull(scope, t -> sb.append("&scope=").append(t));
        ConditionalExecutor.ifNotEmpty(params.getAlarmStatuses(),
                t -> sb.append("&status=").append(String.join(",", t)));
        String target = AlarmTargetHelper.buildTarget(params, tenantNames, hostIps);
        if (StringUtils.isNotEmpty(target)) {
            sb.append("&target=").append(target);
        }
        ConditionalExecutor.ifNotNull(params.getStartTime(),
                t -> sb.append("&activeAtStart=").append(StringUtils.urlEncode(t.toString())));
        ConditionalExecutor.ifNotNull(params.getEndTime(),
                t -> sb.append("&activeAtEnd=").append(StringUtils.urlEncode(t.toString())));

        return sb.toString();
    }

    /**
     * Status strings become enum values through fromValue. The target label comes from the param's
     * cluster and tenant, with the remaining parts given as empty strings, and an empty label
     * means no target filter.
     */
    private EventSearchCondition buildSearchCondition(AlarmSummaryQueryParams params) {
        List<OcpAlarmStatus> alarmStatuses = new ArrayList<>();
        if (!CollectionUtils.isEmpty(params.getAlarmStatuses())) {
            for (String alarmStatus : params.getAlarmStatuses()) {
                alarmStatuses.add(OcpAlarmStatus.fromValue(alarmStatus));
            }
        }
        String target = AlarmTargetHelper.buildAlarmTargetSearchLabel(
                params.getObClusterName(), params.getObClusterId(), params.getObTenantName(), "", "", "");
        List<String> targets = (StringUtils.isEmpty(target) ? Collections.emptyList() : Arrays.asList(target));
        return EventSearchCondition.builder()
                .appType(params.getAppType()).scope(params.getAlarmScope())
                .statuses(alarmStatuses)
                .alarmTargets(targets)
                .activeAtStart(params.getStartTime())
                .activeAtEnd(params.getEndTime())
                .build();
    }

    /**
     * Inside a servlet request, the address comes from that request; otherwise, as in a background
     * refresh, it comes from the configured property.
     */
    private String getOcpAddress() {
        if (!WebRequestUtils.isServletServerRequest()) {
            return propertyManager.getOcpAddress();
        }
        return WebRequestUtils.getRequestAddress(request);
    }

}
