/*
 * Turns an EventMatchCondition into predicates over alarm events. buildMatchers adds one predicate
 * for the app type and one for the alarm types when these are set, and always adds one for targets
 * and labels. buildForAlarmTargets ORs one matcher per matching target. Each target matcher ANDs
 * three checks: scope with labels, include instances and exclude instances. Each instance is sent
 * by app type and scope to a per-product builder that compares event labels such as cluster ids,
 * names and svr_ip. All state is captured in closures when the matchers are built, so matching
 * itself only reads event labels.
 */
package com.veldevel.ocp.alarm.core.match;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.veldevel.ocp.alarm.helper.AlarmTargetHelper;
import com.veldevel.ocp.alarm.helper.ConditionalExecutor;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.common.util.IPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class EventMatcherBuilder extends AbstractMatcherBuilder {
    /**
     * Shared accept-all matcher, returned wherever a filter has nothing configured, so an absent
     * include list, exclude list, label map or host list does not narrow the match.
     */
    private final static IEventMatcher defaultMatchedMatcher = (event) -> true;
    /**
     * Shared reject-all matcher, used when a cluster filter has no cluster or when a label value
     * fails to compile as a regex.
     */
    private final static IEventMatcher notMatchedMatcher = (event) -> false;
    private final EventMatchCondition eventMatchCondition;

    public EventMatcherBuilder(EventMatchCondition eventMatchCondition) {
        this.eventMatchCondition = eventMatchCondition;
    }

    @Override
    List<IEventMatcher> buildMatchers() {
        List<IEventMatcher> matchers = new ArrayList<>();

        OcpAppType appType = eventMatchCondition.getAppType();
        // The configured type is the receiver of equals, so an event with no app type simply fails
        // rather than throwing here.
        ConditionalExecutor.ifNotNull(appType, t -> matchers.add(event -> t.equals(event.getAppType())));
        ConditionalExecutor.ifNotEmpty(eventMatchCondition.getAlarmTypes(), t -> {
            // Copied into a hash set once, so each event check is a constant-time lookup, and
            // duplicate types collapse.
            Set<String> alarmTypeSet = Sets.newHashSet(t);
            matchers.add(event -> alarmTypeSet.contains(event.getAlarmType()));
        });

        matchers.add(buildForAlarmTargets(appType, eventMatchCondition.getScope(),
                eventMatchCondition.getAlarmTargets(), eventMatchCondition.getAlarmLabels()));

        return matchers;
    }

    @VisibleForTesting
    IEventMatcher buildForAlarmTargets(OcpAppType appType, OcpAlarmScope scope, List<AlarmTarget> alarmTargets,
            OcpLabels alarmLabels) {
        if (AlarmTargetHelper.isContainsAlarmTargets(appType, scope) && !CollectionUtils.isEmpty(alarmTargets)) {
            List<IEventMatcher> matchers = new ArrayList<>();
            List<AlarmTarget> filterAlarmTargets = alarmTargets.stream()
                    .filter(t -> appType.equals(t.getAppType())
                            && scope.equals(t.getScope()))
                    .collect(Collectors.toList());
            Validate.notNull(filterAlarmTargets, "alarm filter is empty");

            for (AlarmTarget alarmTarget : filterAlarmTargets) {
                matchers.add(buildForAlarmTarget(alarmTarget, alarmLabels));
            }

            // An event passes if any kept target accepts it. If the filter kept no target, the OR
            // over an empty list rejects every event.
            return new OrEventMatcher(matchers);
        } else {
            IEventMatcher labelsMatcher = buildForAlarmLabels(alarmLabels);
            // A null result from buildForAlarmLabels means no label filter, which is turned into
            // accept-all here.
            return labelsMatcher == null ? defaultMatchedMatcher : labelsMatcher;
        }
    }

    @VisibleForTesting
    IEventMatcher buildForAlarmTarget(AlarmTarget alarmTarget, OcpLabels alarmLabels) {
        OcpAppType appType = alarmTarget.getAppType();
        OcpAlarmScope scope = alarmTarget.getScope();

        List<IEventMatcher> matchers = new ArrayList<>();
        IEventMatcher scopeMatcher = (event -> event.getAppType().equals(appType) && event.getScope().equals(scope));
        IEventMatcher labelsMatcher = buildForAlarmLabels(alarmLabels);
        // The AND wrapper is only built when a label matcher exists, so with null labels the scope
        // check stands alone.
        IEventMatcher scopeAndLabelMatcher = labelsMatcher == null ? scopeMatcher :
                new AndEventMatcher(Arrays.asList(scopeMatcher, labelsMatcher));
        matchers.add(scopeAndLabelMatcher);

        matchers.add(includeAlarmTargetsMatcher(alarmTarget));
        matchers.add(excludeAlarmTargetsMatcher(alarmTarget));

        return new AndEventMatcher(matchers);
    }

    private IEventMatcher includeAlarmTargetsMatcher(AlarmTarget alarmTarget) {
        // An empty or null include list places no limit on the target.
        if (CollectionUtils.isEmpty(alarmTarget.getIncludeTargets())) {
            return defaultMatchedMatcher;
        }

        List<IEventMatcher> includeTargetsMatchers = new ArrayList<>();
        for (AlarmTargetInstance instance : alarmTarget.getIncludeTargets()) {
            // Every instance is built with the owning target's app type and scope, so one target's
            // instances all go to the same per-product builder.
            IEventMatcher matcher = buildAlarmTargetInstanceMatcher(alarmTarget.getAppType(), alarmTarget.getScope(),
                    instance);
            includeTargetsMatchers.add(matcher);
        }
        OrEventMatcher includeTargetsMatcher = new OrEventMatcher(includeTargetsMatchers);
        return (event) -> includeTargetsMatcher.isMatched(event);
    }

    private IEventMatcher excludeAlarmTargetsMatcher(AlarmTarget alarmTarget) {
        if (CollectionUtils.isEmpty(alarmTarget.getExcludeTargets())) {
            return defaultMatchedMatcher;
        }

        List<IEventMatcher> excludeTargetsMatchers = new ArrayList<>();
        for (AlarmTargetInstance instance : alarmTarget.getExcludeTargets()) {
            IEventMatcher matcher = buildAlarmTargetInstanceMatcher(alarmTarget.getAppType(), alarmTarget.getScope(),
                    instance);
            excludeTargetsMatchers.add(matcher);
        }
        OrEventMatcher excludeTargetsMatcher = new OrEventMatcher(excludeTargetsMatchers);
        // Negated OR: an event that matches even one exclude instance is rejected. With instances
        // for hosts A and B, an event from host B fails.
        return (event) -> !excludeTargetsMatcher.isMatched(event);
    }

    private IEventMatcher buildForAlarmLabels(OcpLabels alarmLabels) {
        // Returns null rather than a matcher so callers can tell "no label filter" apart from a
        // filter. Each key adds a check that the event carries that key with an equal or
        // regex-matching value, and all checks are ANDed.
        if (alarmLabels == null) {
            return null;
        }
        List<IEventMatcher> labelsMatchers = new ArrayList<>();
        try {
            for (String key : alarmLabels.keySet()) {
                // Exact equality is tried first, so a configured value holding regex characters
                // still matches itself literally. Pattern.matches must cover the whole value:
                // "obdb.*" accepts "obdb1", but "obdb" rejects it. The pattern is compiled here, once,
                // so a value that is no regex ends in the catch below.
                Pattern pattern = Pattern.compile(alarmLabels.get(key));
                labelsMatchers.add((event) ->
                        event.getLabels().containsKey(key) && (alarmLabels.get(key).equals(event.getLabels().get(key))
                                || pattern.matcher(event.getLabels().get(key)).matches()));
            }
        } catch (PatternSyntaxException e) {
            // One invalid pattern under any key drops the matchers built so far and makes the
            // whole label filter reject every event, not just the check for that key.
            return notMatchedMatcher;
        }

        return new AndEventMatcher(labelsMatchers);
    }

    private IEventMatcher buildAlarmTargetInstanceMatcher(OcpAppType appType, OcpAlarmScope scope,
            AlarmTargetInstance instance) {
        if (OcpAppType.OCEANBASE.equals(appType) || OcpAlarmScope.OCEANBASELOG.equals(scope)
                || OcpAlarmScope.ARBITRATION_LOG.equals(scope)) {
            // Only this branch passes tenants and arbitration addresses, the latter taken from
            // getAddressV2.
            return alarmTargetMatcherForOb(scope,
                    instance.getCluster(),
                    instance.getTenants(),
                    CollectionUtils.isEmpty(instance.getHosts()) ? Collections.emptyList()
                            : instance.getHosts().stream()
                                    .map(AlarmTargetInstance.AlarmTargetHost::getHostIp)
                                    .collect(Collectors.toList()),
                    CollectionUtils.isEmpty(instance.getArbitrations()) ? Collections.emptyList()
                            : instance.getArbitrations().stream()
                                    .map(AlarmTargetInstance.Arbitration::getAddressV2)
                                    .collect(Collectors.toList()));
        } else if (OcpAppType.OBPROXY.equals(appType) || OcpAlarmScope.OBPROXYLOG.equals(scope)) {
            return alarmTargetMatcherForOBProxy(scope,
                    instance.getCluster(),
                    CollectionUtils.isEmpty(instance.getHosts()) ? Collections.emptyList()
                            : instance.getHosts().stream()
                                    .map(AlarmTargetInstance.AlarmTargetHost::getHostIp)
                                    .collect(Collectors.toList()));
        } else if (OcpAppType.BINLOG.equals(appType)) {
            // Binlog passes its own tenant list, not the OceanBase tenants.
            return alarmTargetMatcherForBinlog(scope,
                    instance.getCluster(),
                    instance.getBinlogTenants(),
                    CollectionUtils.isEmpty(instance.getHosts()) ? Collections.emptyList()
                            : instance.getHosts().stream()
                                    .map(AlarmTargetInstance.AlarmTargetHost::getHostIp)
                                    .collect(Collectors.toList()));
        } else if (OcpAppType.LOG_SERVICE.equals(appType)) {
            return alarmTargetMatcherForLogService(scope,
                    instance.getCluster(),
                    CollectionUtils.isEmpty(instance.getHosts()) ? Collections.emptyList()
                            : instance.getHosts().stream()
                                    .map(AlarmTargetInstance.AlarmTargetHost::getHostIp)
                                    .collect(Collectors.toList()));
        } else {
            return alarmTargetMatcherForOtherApp(scope,
                    instance.getCluster(),
                    CollectionUtils.isEmpty(instance.getHosts()) ? Collections.emptyList()
                            : instance.getHosts().stream()
                                    .map(AlarmTargetInstance.AlarmTargetHost::getHostIp)
                                    .collect(Collectors.toList()));
        }
    }

    private IEventMatcher alarmTargetMatcherForOb(OcpAlarmScope scope, AlarmTargetInstance.AlarmTargetCluster obCluster,
            List<AlarmTargetInstance.AlarmTargetTenant> obTenants, List<String> hosts, List<String> arbs) {
        IEventMatcher clusterMatcher = obCluster == null ? notMatchedMatcher
                : ((event) -> {
                    boolean notEmpty = obCluster.getObClusterId() != null && obCluster.getName() != null;
                    return notEmpty
                            && obCluster.getObClusterId().toString().equals(event.getLabels().get("ob_cluster_id"))
                            && obCluster.getName().equals(event.getLabels().get("ob_cluster_name"));
                });

        switch (scope) {
            case CLUSTER:
                return clusterMatcher;

            case TENANT:
                // With no cluster or no tenants this falls back to the cluster check, and with no
                // cluster that check rejects every event.
                if (obCluster == null || CollectionUtils.isEmpty(obTenants)) {
                    return clusterMatcher;
                }
                // Tenant ids become strings so they compare against label text, and null ids are
                // dropped.
                Set<String> obTenantIds = obTenants.stream()
                        .map(tenant -> tenant.getObTenantId())
                        .filter(t -> t != null)
                        .map(String::valueOf)
                        .collect(Collectors.toSet());
                return (event -> {
                    // Set to -1 when the label is absent, so the id one above is 0.
                    long obTenantId = event.getLabels().containsKey("ob_tenant_id")
                            ? Long.parseLong(event.getLabels().get("ob_tenant_id"))
                            : -1;
                    AlarmTarget target = AlarmTargetHelper.buildAlarmTarget(OcpAppType.OCEANBASE, scope,
                            event.getLabels());
                    // Rebuilds a target from the event's own labels and asks the helper whether
                    // its first tenant is a meta tenant.
                    boolean isMetaTenant = AlarmTargetHelper.isMetaTenant(target.getIncludeTargets().get(0).getTenants()
                            .get(0));

                    // Example: the configured tenant id is 1002. A meta tenant event with
                    // ob_tenant_id 1001 is checked as "1002" and passes. A non-meta event must
                    // carry "1002" itself.
                    boolean clusterMatched = clusterMatcher.isMatched(event);
                    // a meta tenant event is matched against the tenant id one above its own
                    boolean tenantMatched = (!isMetaTenant && obTenantIds.contains(event.getLabels().get(
                            "ob_tenant_id"))) || (isMetaTenant && obTenantIds.contains(String.format("%d",
                                    obTenantId + 1)));

                    return clusterMatched && tenantMatched;
                });

            case HOST:
            case OCEANBASELOG:
                if (obCluster == null || CollectionUtils.isEmpty(hosts)) {
                    return clusterMatcher;
                }
                // Case-insensitive, so the same address written in a different letter case still
                // matches svr_ip.
                Set<String> hostIps = newCaseInsensitiveSet(hosts);
                return (event -> clusterMatcher.isMatched(event) && hostIps.contains(event.getLabels().get("svr_ip")));

            case ARBITRATION:
            case ARBITRATION_LOG:
                // Arbitration scopes skip the cluster check completely. An empty address list
                // accepts every event.
                if (CollectionUtils.isEmpty(arbs)) {
                    return defaultMatchedMatcher;
                }

                // The server name built from svr_ip and svr_port must appear exactly in the list,
                // since a plain List.contains is used with no case folding.
                return (event) -> arbs.contains(
                        IPUtils.serverName(event.getLabels().get("svr_ip"), event.getLabels().get("svr_port")));
            default:
                throw new RuntimeException("invalid FilterTarget");
        }
    }

    private IEventMatcher alarmTargetMatcherForOBProxy(OcpAlarmScope scope,
            AlarmTargetInstance.AlarmTargetCluster cluster, List<String> hosts) {
        IEventMatcher clusterMatcher = cluster == null ? notMatchedMatcher
                : ((event) -> {
                    boolean notEmpty = cluster.getObClusterId() != null && cluster.getName() != null;
                    return notEmpty
                            && cluster.getObClusterId().toString().equals(event.getLabels().get("obproxy_cluster_id"))
                            && cluster.getName().equals(event.getLabels().get("obproxy_cluster"));
                });

        switch (scope) {
            case CLUSTER:
                return clusterMatcher;

            case HOST:
            case OBPROXYLOG:
                if (cluster == null || CollectionUtils.isEmpty(hosts)) {
                    return clusterMatcher;
                }

                Set<String> hostIpSet = newCaseInsensitiveSet(hosts);
                return (event -> clusterMatcher.isMatched(event) && hostIpSet.contains(event.getLabels().get("svr_ip")));
            default:
                throw new RuntimeException("invalid FilterTarget");
        }
    }

    private IEventMatcher alarmTargetMatcherForBinlog(
            OcpAlarmScope scope,
            AlarmTargetInstance.AlarmTargetCluster cluster,
            List<AlarmTargetInstance.BinlogOBTenant> binlogTenants,
            List<String> hosts) {
        // Binlog clusters are matched by id alone, against binlog_cluster_id. The name is not
        // checked.
        IEventMatcher clusterMatcher = cluster == null ? notMatchedMatcher
                : ((event) -> cluster.getObClusterId() != null
                        && cluster.getObClusterId().toString().equals(event.getLabels().get("binlog_cluster_id")));

        switch (scope) {
            case CLUSTER:
                return clusterMatcher;
            case HOST:
                if (cluster == null || CollectionUtils.isEmpty(hosts)) {
                    return clusterMatcher;
                }

                Set<String> hostIps = newCaseInsensitiveSet(hosts);
                return (event -> clusterMatcher.isMatched(event) && hostIps.contains(event.getLabels().get("svr_ip")));

            case BINLOG_SERVICE:
                if (cluster == null || CollectionUtils.isEmpty(binlogTenants)) {
                    return clusterMatcher;
                }
                // Each configured tenant becomes a key built by the helper. The event side must
                // produce the very same string.
                Set<String> binlogTenantKeys = binlogTenants.stream()
                        .map(tenant -> AlarmTargetHelper.getBinlogTenantUKByOBId(cluster, tenant))
                        .collect(Collectors.toSet());
                return (event) -> {
                    // Example: labels binlog_cluster "b", binlog_cluster_id "7", ob_cluster_name
                    // "c1", ob_cluster_id "1001" and tenant_name "t1" give "b-7/c1-1001-t1". A
                    // missing label is formatted as "null".
                    String tenantKey = String.format("%s-%s/%s-%s-%s", 
                            event.getLabels().get("binlog_cluster"),
                            event.getLabels().get("binlog_cluster_id"),
                            event.getLabels().get("ob_cluster_name"), 
                            event.getLabels().get("ob_cluster_id"),
                            event.getLabels().get("tenant_name"));
                    return clusterMatcher.isMatched(event) && binlogTenantKeys.contains(tenantKey);
                };

            default:
                throw new RuntimeException("invalid FilterTarget");
        }
    }

    private IEventMatcher alarmTargetMatcherForLogService(OcpAlarmScope scope,
            AlarmTargetInstance.AlarmTargetCluster cluster, List<String> hosts) {
        IEventMatcher clusterMatcher = cluster == null ? notMatchedMatcher
                : ((event) -> {
                    boolean notEmpty = cluster.getObClusterId() != null && cluster.getName() != null;
                    return notEmpty && cluster.getObClusterId().toString()
                            .equals(event.getLabels().get("logservice_cluster_id"))
                            && cluster.getName().equals(event.getLabels().get("logservice_cluster"));
                });

        switch (scope) {
            case CLUSTER:
                return clusterMatcher;

            case HOST:
                if (cluster == null || CollectionUtils.isEmpty(hosts)) {
                    return clusterMatcher;
                }

                Set<String> hostIps = newCaseInsensitiveSet(hosts);
                return (event -> clusterMatcher.isMatched(event) && hostIps.contains(event.getLabels().get("svr_ip")));

            default:
                throw new RuntimeException("invalid FilterTarget");
        }
    }

    private IEventMatcher alarmTargetMatcherForOtherApp(OcpAlarmScope scope,
            AlarmTargetInstance.AlarmTargetCluster cluster, List<String> hosts) {
        IEventMatcher clusterMatcher = cluster == null ? notMatchedMatcher
                : ((event) -> cluster.getName() != null && cluster.getName()
                        .equals(event.getLabels().get("app_cluster")));

        switch (scope) {
            case CLUSTER:
                return clusterMatcher;

            case HOST:
            case HOSTLOG:
                if (CollectionUtils.isEmpty(hosts)) {
                    return defaultMatchedMatcher;
                }

                Set<String> hostIpSet = newCaseInsensitiveSet(hosts);
                return (event -> hostIpSet.contains(event.getLabels().get("svr_ip")));
            case SERVICE:
                return defaultMatchedMatcher;

            default:
                throw new RuntimeException("invalid FilterTarget");
        }
    }

    private Set<String> newCaseInsensitiveSet(List<String> values) {
        // A TreeSet ordered by CASE_INSENSITIVE_ORDER makes contains ignore case, and values that
        // differ only in case collapse into one entry.
        Set<String> valueSet = Sets.newTreeSet(String.CASE_INSENSITIVE_ORDER);
        valueSet.addAll(values);
        return valueSet;
    }
}
