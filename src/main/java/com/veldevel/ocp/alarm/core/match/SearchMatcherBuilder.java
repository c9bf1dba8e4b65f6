/*
 * Turns an event search condition into a list of event predicates for filtering alarms. Each
 * optional criterion in the condition adds one matcher, and only when it is set. The cluster-name
 * matcher is the exception and is always added. Alarm target strings are resolved against the OB
 * and OBProxy targets given at construction through AlarmTargetHelper, and then compared label by
 * label with the event. Label criteria become case-insensitive label comparisons built from the
 * condition's built-in labels.
 */
package com.veldevel.ocp.alarm.core.match;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.helper.AlarmTargetHelper;
import com.veldevel.ocp.alarm.helper.ConditionalExecutor;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.EventSearchCondition;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpBuildInLabels;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.model.QueryAlarmTarget;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.util.CollectionUtils;

@Slf4j
@Deprecated
public class SearchMatcherBuilder extends AbstractMatcherBuilder {

    private final EventSearchCondition searchCondition;

    /**
     * Passed to AlarmTargetHelper together with obproxyTargets whenever a target string from the
     * condition is parsed.
     */
    private final AlarmTarget obTargets;

    private final AlarmTarget obproxyTargets;

    private final AlarmModelConverter converter = new AlarmModelConverter();

    /**
     * Rejects a condition whose end comes before its start; Validate.isTrue throws
     * IllegalArgumentException in that case. Equal start and end pass, and the check is skipped if
     * either bound is null.
     */
    public SearchMatcherBuilder(EventSearchCondition searchCondition, AlarmTarget obTargets,
            AlarmTarget obproxyTargets) {
        OffsetDateTime activeAtStart = searchCondition.getActiveAtStart();
        OffsetDateTime activeAtEnd = searchCondition.getActiveAtEnd();
        if (activeAtStart != null && activeAtEnd != null) {
            Validate.isTrue(activeAtEnd.compareTo(activeAtStart) >= 0,
                    "activeAtStart should not after activeAtEnd");
        }
        this.searchCondition = searchCondition;
        this.obTargets = obTargets;
        this.obproxyTargets = obproxyTargets;
    }

    @Override
    List<IEventMatcher> buildMatchers() {
        log.debug("searchCondition {}", searchCondition);
        List<IEventMatcher> matchers = new LinkedList<>();
        ConditionalExecutor.ifNotNull(
                searchCondition.getAppType(),
                t -> matchers.add(event -> t.equals(event.getAppType()))
        );
        ConditionalExecutor.ifNotNull(
                searchCondition.getScope(),
                t -> matchers.add(event -> t.equals(event.getScope()))
        );
        // All target strings share one OrEventMatcher. Each string may itself be a comma-separated
        // list, so an event passes if any part of any string matches.
        ConditionalExecutor.ifNotEmpty(
                searchCondition.getAlarmTargets(),
                t -> {
                    List<IEventMatcher> targetMatchers = new ArrayList<>();
                    for (String target : t) {
                        targetMatchers.add(event -> isAlarmTargetMatched(obTargets, obproxyTargets, target, event));
                    }
                    matchers.add(new OrEventMatcher(targetMatchers));
                }
        );
        ConditionalExecutor.ifNotNull(
                searchCondition.getAlarmType(),
                t -> matchers.add(event -> t.equals(event.getAlarmType()))
        );
        ConditionalExecutor.ifNotEmpty(
                searchCondition.getLevels(),
                t -> {
                    // Copies the levels into a hash set once, so each event check is a single
                    // lookup rather than a scan of the list.
                    Set<Integer> levelSet = Sets.newHashSet(t);
                    matchers.add(event -> levelSet.contains(event.getLevel()));
                }
        );
        ConditionalExecutor.ifNotEmpty(
                searchCondition.getStatuses(),
                t -> {
                    Set<OcpAlarmStatus> statusSet = Sets.newHashSet(t);
                    matchers.add(event -> statusSet.contains(event.getStatus()));
                }
        );
        // The bounds are strict: an event whose activeAt equals activeAtStart or activeAtEnd is
        // rejected by these matchers.
        ConditionalExecutor.ifNotNull(
                searchCondition.getActiveAtStart(),
                t -> matchers.add(event -> t.isBefore(event.getActiveAt()))
        );
        ConditionalExecutor.ifNotNull(
                searchCondition.getActiveAtEnd(),
                t -> matchers.add(event -> t.isAfter(event.getActiveAt()))
        );
        // Case-insensitive substring search over alarm type, target, summary, description and
        // every label value, skipping null values. For example, keyword "cpu" matches the summary
        // "High CPU usage".
        ConditionalExecutor.ifNotNull(
                searchCondition.getKeyword(),
                t -> matchers.add(event -> {
                    List<String> values = new LinkedList<>();
                    values.add(event.getAlarmType());
                    values.add(event.getTarget());
                    values.add(event.getSummary());
                    values.add(event.getDescription());
                    values.addAll(event.getLabels().values());
                    log.debug("alarm type {}, values {}", event.getAlarmType(), values);
                    return values.stream().anyMatch(value -> value != null && StringUtils.containsIgnoreCase(value, t));
                })
        );
        // The case-insensitive ordering makes contains("Cluster1") true when "cluster1" was given.
        // The set stays empty when the condition has no readable cluster names.
        Set<String> clusterNameSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        ConditionalExecutor.ifNotEmpty(
                searchCondition.getReadableClusterNames(),
                t -> clusterNameSet.addAll(t)
        );
        // Only events with app type OCEANBASE or scope OCEANBASELOG are restricted. Such an event
        // passes if it has no ob_cluster_name label or no readable names were given. Otherwise its
        // cluster must be in the set and, if the condition's labels carry an OB cluster id, its
        // ob_cluster_id label must equal that id.
        matchers.add(event -> {
            if (!OcpAppType.OCEANBASE.equals(event.getAppType()) && !OcpAlarmScope.OCEANBASELOG.equals(event.getScope())) {
                return true;
            }
            String obCluster = event.getLabels().get("ob_cluster_name");
            String obClusterId = event.getLabels().get("ob_cluster_id");
            log.debug("{}, clusterNameSet {}", obCluster, clusterNameSet);
            return StringUtils.isEmpty(obCluster) ||
                    CollectionUtils.isEmpty(clusterNameSet) ||
                    (clusterNameSet.contains(obCluster) && (searchCondition.getLabels() == null || searchCondition.getLabels().getObClusterId() == null || searchCondition.getLabels().getObClusterId().equals(obClusterId)));
        });

        // Label matchers come last, one per non-empty label from the condition.
        ConditionalExecutor.ifNotNull(
                searchCondition.getLabels(),
                t -> matchers.addAll(buildLabelsMatchers(t))
        );
        return matchers;
    }

    /**
     * Returns false for an empty string. Otherwise it splits on commas and returns true at the
     * first part that parses to a non-null target and matches. For example, "a,b" is true if b
     * matches even when a does not parse.
     */
    @VisibleForTesting
    Boolean isAlarmTargetMatched(AlarmTarget obTargets, AlarmTarget obproxyTargets, String targetStr, OcpAlarm alarm) {
        if (StringUtils.isEmpty(targetStr)) {
            return false;
        }
        String[] targets = targetStr.split(",");
        for (String target : targets) {
            QueryAlarmTarget queryTarget = AlarmTargetHelper.parseTarget2AlarmTarget(obTargets, obproxyTargets, target);
            if (queryTarget != null && isAlarmTargetMatched(queryTarget, alarm)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects one boolean per target field that is set and requires all of them. A target with no
     * fields set yields an empty list, and allMatch on it is true, so that target matches every
     * alarm. An alarm missing a label fails the field that refers to it.
     */
    Boolean isAlarmTargetMatched(QueryAlarmTarget target, OcpAlarm alarm) {
        List<Boolean> matcher = new ArrayList<>();
        if (StringUtils.isNotEmpty(target.getObClusterName())) {
            matcher.add(target.getObClusterName().equals(alarm.getLabels().get("ob_cluster_name")));
        }
        if (StringUtils.isNotEmpty(target.getObClusterId())) {
            matcher.add(target.getObClusterId().equals(alarm.getLabels().get("ob_cluster_id")));
        }
        if (!CollectionUtils.isEmpty(target.getObTenantIds())) {
            matcher.add(target.getObTenantIds().contains(alarm.getLabels().get("ob_tenant_id")));
        }
        if (StringUtils.isNotEmpty(target.getObproxyClusterName())) {
            matcher.add(target.getObproxyClusterName().equals(alarm.getLabels().get("obproxy_cluster")));
        }
        if (!CollectionUtils.isEmpty(target.getHostIps())) {
            matcher.add(target.getHostIps().contains(alarm.getLabels().get("svr_ip")));
        }
        if (!CollectionUtils.isEmpty(target.getSvrPorts())) {
            matcher.add(target.getSvrPorts().contains(alarm.getLabels().get("svr_port")));
        }
        if (StringUtils.isNotEmpty(target.getLogserviceClusterName())) {
            matcher.add(target.getLogserviceClusterName().equals(alarm.getLabels().get("logservice_cluster")));
        }
        if (StringUtils.isNotEmpty(target.getLogserviceClusterId())) {
            matcher.add(target.getLogserviceClusterId().equals(alarm.getLabels().get("logservice_cluster_id")));
        }
        return matcher.stream().allMatch(t -> t);
    }

    /**
     * The converter turns the built-in label object into a key/value map, and each entry then
     * becomes at most one matcher.
     */
    private List<IEventMatcher> buildLabelsMatchers(OcpBuildInLabels labels) {
        List<IEventMatcher> matchers = new LinkedList<>();
        OcpLabels ocpLabels = converter.buildIndLabels2Labels(labels);
        for (Map.Entry<String, String> entry : ocpLabels.entrySet()) {
            addLabelMatcher(matchers, entry.getKey(), entry.getValue());
        }
        return matchers;
    }

    private void addLabelMatcher(List<IEventMatcher> matchers, String labelKey, String labelValue) {
        // the cluster name label is matched against the event's obregion label
        String fixLabelKey = labelKey.equals("ob_cluster_name") ? "obregion" : labelKey;
        // Empty keys or values add no matcher, so unset labels do not restrict the search. An
        // event lacking the label fails, because equalsIgnoreCase(null) is false.
        if (StringUtils.isNotEmpty(fixLabelKey) && StringUtils.isNotEmpty(labelValue)) {
            matchers.add(event -> labelValue.equalsIgnoreCase(event.getLabels().get(fixLabelKey)));
        }
    }

}
