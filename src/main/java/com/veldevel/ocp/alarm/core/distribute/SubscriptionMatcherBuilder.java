/*
 * Builds a SubscribeMatcher tree that decides whether an alarm event belongs to one
 * OcpSubscription. Lambdas are combined with AndSubscriptionMatcher and OrSubscriptionMatcher: the
 * group branch checks alarm type, app type and the configured alarm targets with their scope,
 * include and exclude rules, while the template branch checks only the alarm type, through the
 * event's template ID. build() adds a check on the event's level, channel and current time of day.
 * The cluster, tenant, host and port checks split comma-separated event labels into trimmed sets
 * and compare them with IDs, names, IPs or ports from the target instances. The static Function
 * fields turn a cluster or a value set into such a matcher, and the private helpers choose one by
 * app type and scope.
 */
package com.veldevel.ocp.alarm.core.distribute;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.veldevel.ocp.alarm.helper.AlarmTargetHelper;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance;
import com.veldevel.ocp.alarm.model.OcpAlarmFilterTimeRanges;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmTimeRange;
import com.veldevel.ocp.alarm.model.OcpAlarmTimeRangeType;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.model.OcpLevelChannels;
import com.veldevel.ocp.alarm.model.OcpSubscription;
import com.veldevel.ocp.alarm.model.OcpSubscriptionCondition;
import com.veldevel.ocp.common.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.Validate;
import org.springframework.util.CollectionUtils;

/**
 * Each instance holds one subscription and two alarm-type mappers; build() and
 * buildAlarmGroupAndTargetMatcher() can be called repeatedly, and each call assembles a fresh
 * matcher tree from the subscription's current state.
 */
@Slf4j
public class SubscriptionMatcherBuilder {

    private static final SubscribeMatcher defaultMatchedMatcher = event -> true; // default filters are always matched

    private static final SubscribeMatcher notMatchedMatcher = event -> false; // never matched

    // matcher for cluster
    private static final Function<AlarmTargetInstance.AlarmTargetCluster, SubscribeMatcher> clusterMatcher = (
        cluster) -> {
        // A missing cluster yields a matcher that rejects every event, so a target without a
        // cluster can never match at cluster scope.
        if (cluster == null) {
            return notMatchedMatcher;
        }
        return event -> {
            // Both the ID label and the name label are required; an event lacking either is
            // rejected before any splitting.
            if (StringUtils.isEmpty(event.getLabels().get("ob_cluster_id")) ||
                StringUtils.isEmpty(event.getLabels().get("ob_cluster_name"))) {
                return false;
            }
            // Example: ob_cluster_id "1001, 1002" becomes {"1001", "1002"} after split and trim,
            // so a cluster whose ID is 1002 passes the ID part.
            Set<String> obClusterIds = Arrays
                .asList(event.getLabels().get("ob_cluster_id").split(",")).stream().map(
                    t -> t.trim()).collect(Collectors.toSet());
            Set<String> obClusterNames = Arrays
                .asList(event.getLabels().get("ob_cluster_name").split(",")).stream()
                .map(t -> t.trim()).collect(Collectors.toSet());
            // The ID and the name are each looked up in their own set, so a cluster with ID 1002
            // and name "b" matches labels "1001,1002" and "b,a" even though the values sit at
            // different positions.
            return cluster.getObClusterId() != null &&
                obClusterIds.contains(cluster.getObClusterId().toString()) &&
                cluster.getName() != null && obClusterNames.contains(cluster.getName());
        };
    };

    // matcher for obproxy-cluster
    private static final Function<AlarmTargetInstance.AlarmTargetCluster, SubscribeMatcher> obproxyClusterMatcher = (
        cluster) -> {
        if (cluster == null) {
            return notMatchedMatcher;
        }
        return event -> {
            // Same shape as the cluster matcher but reads the obproxy_cluster_id and
            // obproxy_cluster labels; the ID compared is still the cluster's getObClusterId value.
            if (StringUtils.isEmpty(event.getLabels().get("obproxy_cluster_id")) ||
                StringUtils.isEmpty(event.getLabels().get("obproxy_cluster"))) {
                return false;
            }
            Set<String> obproxyClusterIds = Arrays
                .asList(event.getLabels().get("obproxy_cluster_id").split(",")).stream()
                .map(t -> t.trim()).collect(Collectors.toSet());
            Set<String> obproxyClusterNames = Arrays
                .asList(event.getLabels().get("obproxy_cluster").split(",")).stream()
                .map(t -> t.trim()).collect(Collectors.toSet());
            return cluster.getObClusterId() != null &&
                obproxyClusterIds.contains(cluster.getObClusterId().toString()) &&
                cluster.getName() != null && obproxyClusterNames.contains(cluster.getName());
        };
    };

    private static final Function<AlarmTargetInstance.AlarmTargetCluster, SubscribeMatcher> binlogClusterMatcher = (
        cluster) -> {
        if (cluster == null) {
            return notMatchedMatcher;
        }
        return event -> {
            // Only the binlog_cluster_id label is read; unlike the other cluster matchers no name
            // label is required or compared.
            if (StringUtils.isEmpty(event.getLabels().get("binlog_cluster_id"))) {
                return false;
            }
            Set<String> obClusterIds = Arrays
                .asList(event.getLabels().get("binlog_cluster_id").split(",")).stream()
                .map(t -> t.trim()).collect(Collectors.toSet());
            return cluster.getObClusterId() != null &&
                obClusterIds.contains(cluster.getObClusterId().toString());
        };
    };

    private static final Function<AlarmTargetInstance.AlarmTargetCluster, SubscribeMatcher> logserviceClusterMatcher = cluster -> {
        if (cluster == null) {
            return notMatchedMatcher;
        }
        return event -> {
            if (StringUtils.isEmpty(event.getLabels().get("logservice_cluster_id"))) {
                return false;
            }
            Set<String> clusterIds = Arrays
                .stream(event.getLabels().get("logservice_cluster_id").split(","))
                .map(String::trim).collect(Collectors.toSet());
            // The logservice_cluster label is optional: when it is missing or empty the name set
            // is empty and the name test below is skipped.
            Set<String> clusterNames =
                StringUtils.isEmpty(event.getLabels().get("logservice_cluster")) ? Collections.emptySet()
                    : Arrays
                        .stream(event.getLabels().get("logservice_cluster").split(",")).map(String::trim)
                        .collect(Collectors.toSet());
            // Example: logservice_cluster_id "5" with no logservice_cluster label matches a
            // cluster with ID 5 whatever its name; with logservice_cluster "x" the cluster's name
            // must also be "x".
            return cluster.getObClusterId() != null &&
                clusterIds.contains(cluster.getObClusterId().toString()) &&
                (clusterNames.isEmpty() ||
                    (cluster.getName() != null && clusterNames.contains(cluster.getName())));
        };
    };

    // matcher for other app cluster
    private static final Function<AlarmTargetInstance.AlarmTargetCluster, SubscribeMatcher> appClusterMatcher = (
        obCluster) -> {
        if (obCluster == null) {
            return notMatchedMatcher;
        }
        return event -> {
            // The app_cluster label is compared with the cluster name, not its ID, so a cluster
            // with a null name never matches.
            if (StringUtils.isEmpty(event.getLabels().get("app_cluster"))) {
                return false;
            }
            Set<String> appClusterIds = Arrays
                .asList(event.getLabels().get("app_cluster").split(",")).stream()
                .map(t -> t.trim()).collect(Collectors.toSet());
            return obCluster.getName() != null && appClusterIds.contains(obCluster.getName());
        };
    };

    // matcher for OB tenants
    private static final Function<Set<String>, SubscribeMatcher> tenantMatcher = (obTenantIds) -> {
        // The configured tenant ID set is captured when the matcher is built; an empty configured
        // set never intersects and so never matches.
        return event -> {
            String tenantIdsRaw = event.getLabels().get("ob_tenant_id");
            String tenantNamesRaw = event.getLabels().get("tenant_name");
            // Both the ob_tenant_id and tenant_name labels must be present, even though the names
            // only add extra IDs.
            if (StringUtils.isEmpty(tenantIdsRaw) || StringUtils.isEmpty(tenantNamesRaw)) {
                return false;
            }
            Set<String> alarmOBTenantIds =
                Arrays.asList(tenantIdsRaw.split(",")).stream().map(t -> t.trim())
                    .collect(Collectors.toSet());
            // Tenant names accepted by AlarmTargetHelper.isMetaTenantName contribute an ID made
            // from the name with its first five characters dropped; other names add nothing.
            Set<String> metaTenantIds = Arrays
                .asList(tenantNamesRaw.split(",")).stream().map(t -> t.trim())
                .filter(t -> AlarmTargetHelper.isMetaTenantName(t))
                .map(t -> t.substring(5)).collect(Collectors.toSet());
            alarmOBTenantIds.addAll(metaTenantIds);
            // At least one shared value is needed: configured {"1002"} against event IDs {"1001",
            // "1002"} gives the intersection {"1002"}, so the event matches.
            return !CollectionUtils.isEmpty(Sets.intersection(obTenantIds, alarmOBTenantIds));
        };
    };

    // matcher for host IPs
    private static final Function<Set<String>, SubscribeMatcher> hostMatcher = (
        svrIps) -> {
        // Matches when any trimmed svr_ip value of the event is among the configured IPs; a
        // missing or empty svr_ip label rejects the event.
        return event -> {
            String svrIPsRaw = event.getLabels().get("svr_ip");
            if (StringUtils.isEmpty(svrIPsRaw)) {
                return false;
            }
            Set<String> alarmSvrIPs =
                Arrays.asList(svrIPsRaw.split(",")).stream().map(t -> t.trim())
                    .collect(Collectors.toSet());
            return !CollectionUtils.isEmpty(Sets.intersection(svrIps, alarmSvrIPs));
        };
    };

    // matcher for host Ports
    private static final Function<Set<String>, SubscribeMatcher> portMatcher = (
        port) -> {
        return event -> {
            String svrPortsRaw = event.getLabels().get("svr_port");
            if (StringUtils.isEmpty(svrPortsRaw)) {
                return false;
            }
            Set<String> alarmSvrPorts =
                Arrays.asList(svrPortsRaw.split(",")).stream().map(t -> t.trim())
                    .collect(Collectors.toSet());
            // Ports are compared as strings, so configured values must be written the same way as
            // the svr_port label, for example "2882".
            return !CollectionUtils.isEmpty(Sets.intersection(port, alarmSvrPorts));
        };
    };

    /**
     * Read when matchers are built and also inside several lambdas (level channels, app types,
     * template IDs) each time an event is checked, so later changes to this object can change the
     * results of a matcher already built.
     */
    private final OcpSubscription subscription;

    /**
     * Called once per build with the group IDs, the subscribe-all flag and 0L; the returned alarm
     * type set is then captured by the group matcher.
     */
    private final IGroupIdsToAlarmTypes iGroupIdsToAlarmTypes;

    /**
     * Called for every event that carries a non-zero alarm_template_id, with the template IDs, the
     * subscribe-all flag and that parsed template ID.
     */
    private final IGroupIdsToAlarmTypes iTemplateIdsToAlarmTypes;

    public SubscriptionMatcherBuilder(OcpSubscription subscription,
        IGroupIdsToAlarmTypes iGroupIdsToAlarmTypes,
        IGroupIdsToAlarmTypes iTemplateIdsToAlarmTypes) {
        this.subscription = subscription;
        this.iGroupIdsToAlarmTypes = iGroupIdsToAlarmTypes;
        this.iTemplateIdsToAlarmTypes = iTemplateIdsToAlarmTypes;
    }

    /**
     * Produces the full matcher: every group or template and target matcher plus a final check on
     * level, channel and time of day, all of which must pass.
     */
    public SubscribeMatcher build() {
        // The helper returns a new LinkedList, so the level, channel and time matcher can be
        // appended to it.
        List<SubscribeMatcher> matchers = buildAlarmGroupAndTargetMatchers();
        matchers.add(event -> {
            // Only the first level setting whose level equals the event's level is used; later
            // settings for the same level are ignored, and no setting for the level rejects the
            // event.
            Optional<OcpLevelChannels> levelSetting =
                subscription.getLevelChannelsSettings().stream()
                    .filter(t -> t.getLevel().equals(event.getLevel())).findFirst();
            if (!levelSetting.isPresent()) {
                return false;
            }
            // The event's channel must be listed in that setting's channel IDs; a null or empty
            // channel list rejects it.
            boolean isContianChannel = !CollectionUtils.isEmpty(levelSetting.get().getChannelIds())
                && levelSetting.get().getChannelIds().contains(event.getChannelId());
            // The setting's time ranges are wrapped as a DAY-type range set, the only type
            // isMatchTimeRange accepts; a null or empty range list lets any time of day pass.
            return isContianChannel ? isMatchTimeRange(OcpAlarmFilterTimeRanges.builder()
                .timeRangeType(OcpAlarmTimeRangeType.DAY)
                .timeRanges(levelSetting.get().getTimeRanges()).build()) : false;
        });
        return new AndSubscriptionMatcher(matchers);
    }

    /**
     * Same group, template and target matching as build() but without the level, channel and time
     * check.
     */
    public SubscribeMatcher buildAlarmGroupAndTargetMatcher() {
        return new AndSubscriptionMatcher(buildAlarmGroupAndTargetMatchers());
    }

    /**
     * Returns a mutable list of matchers that must all pass; which alarm-type source is used
     * depends on the branch chosen from the subscription's condition.
     */
    private List<SubscribeMatcher> buildAlarmGroupAndTargetMatchers() {
        // match alarm group
        List<SubscribeMatcher> matchers = new LinkedList<>();
        // The group branch runs only when the subscription type is not TEMPLATE and no template
        // IDs are set; a non-TEMPLATE subscription that still lists template IDs takes the
        // template branch.
        if (!OcpSubscriptionCondition.SubscriptionType.TEMPLATE
            .equals(subscription.getCondition().getSubscriptionType())
            && CollectionUtils.isEmpty(subscription.getCondition().getAlarmTemplateIds())) {
            Set<String> groupAlarmTypes =
                iGroupIdsToAlarmTypes.mapping(subscription.getCondition().getAlarmGroupIds(),
                    subscription.getCondition().isSubscribeAll(), 0L);
            // Group subscriptions accept only events without a template, meaning the
            // alarm_template_id label is absent or exactly "0".
            matchers.add(event -> groupAlarmTypes.contains(event.getAlarmType()) &&
                (!event.getLabels().containsKey("alarm_template_id") ||
                    "0".equals(event.getLabels().get("alarm_template_id"))));

            // match app types
            matchers.add(event -> CollectionUtils.isEmpty(subscription.getAppTypes()) ||
                subscription.getAppTypes().stream().collect(Collectors.toSet())
                    .contains(event.getAppType()));

            // match target
            if (CollectionUtils.isEmpty(subscription.getCondition().getAlarmTargets())) {
                // No configured targets means every event passes the target check.
                matchers.add(event -> true);
            } else {
                List<SubscribeMatcher> targetMatcher = new ArrayList<>();
                for (AlarmTarget alarmTarget : subscription.getCondition().getAlarmTargets()) {
                    targetMatcher.add(buildForAlarmTarget(alarmTarget, null));
                }
                // Each configured target yields its own matcher and the target check is decided by
                // the OrSubscriptionMatcher over them; targets are built with null labels, so no
                // label matcher is added here.
                matchers.add(new OrSubscriptionMatcher(targetMatcher));
            }
        } else {
            matchers.add(event -> {
                // Template matching needs an alarm_template_id label other than "0"; events
                // without one are rejected in this branch.
                if (event.getLabels().containsKey("alarm_template_id") &&
                    !"0".equals(event.getLabels().get("alarm_template_id"))) {
                    // A label that is not a decimal long makes Long.parseLong throw
                    // NumberFormatException out of isMatched.
                    long alarmTemplateId =
                        Long.parseLong(event.getLabels().get("alarm_template_id"));
                    // The mapping runs per event because its result depends on the event's own
                    // template ID.
                    Set<String> templatesAlarmTypes =
                        iTemplateIdsToAlarmTypes.mapping(subscription.getCondition().getAlarmTemplateIds(),
                            subscription.getCondition().isSubscribeAll(), alarmTemplateId);
                    return templatesAlarmTypes.contains(event.getAlarmType());
                } else {
                    return false;
                }
            });
        }
        return matchers;
    }

    @VisibleForTesting
    SubscribeMatcher buildForAlarmTarget(AlarmTarget alarmTarget, OcpLabels alarmLabels) {
        OcpAppType appType = alarmTarget.getAppType();
        OcpAlarmScope scope = alarmTarget.getScope();

        List<SubscribeMatcher> matchers = new ArrayList<>();
        // Events whose app type and scope AlarmTargetHelper.isContainsAlarmTargets rejects pass
        // the scope test unconditionally; otherwise both must equal the target's app type and
        // scope exactly.
        SubscribeMatcher scopeMatcher = event -> {
            if (!AlarmTargetHelper.isContainsAlarmTargets(event.getAppType(), event.getScope())) {
                return true;
            }
            return event.getAppType().equals(appType) && event.getScope().equals(scope);
        };
        SubscribeMatcher labelsMatcher = buildForAlarmLabels(alarmLabels);
        // Without labels the scope matcher stands alone; with labels both must pass.
        SubscribeMatcher scopeAndLabelMatcher = labelsMatcher == null ? scopeMatcher :
                new AndSubscriptionMatcher(Arrays.asList(scopeMatcher, labelsMatcher));
        matchers.add(scopeAndLabelMatcher);

        // includes matcher
        matchers.add(this.includeAlarmTargetsMatcher(alarmTarget));

        // exclude matcher
        matchers.add(this.excludeAlarmTargetsMatcher(alarmTarget));
        // The scope test, the include test and the exclude test must all pass.
        return new AndSubscriptionMatcher(matchers);
    }

    private SubscribeMatcher includeAlarmTargetsMatcher(AlarmTarget alarmTarget) {
        // No include targets means no restriction, so the shared always-true matcher is returned.
        if (CollectionUtils.isEmpty(alarmTarget.getIncludeTargets())) {
            return defaultMatchedMatcher;
        }
        List<SubscribeMatcher> includeTargetsMatchers = new ArrayList<>();
        for (AlarmTargetInstance instance : alarmTarget.getIncludeTargets()) {
            SubscribeMatcher matcher = buildAlarmTargetInstanceMatcher(alarmTarget.getAppType(),
                    alarmTarget.getScope(), instance);
            includeTargetsMatchers.add(matcher);
        }
        // Every include instance is built with the target's app type and scope, so all instances
        // of one target go through the same dispatch in buildAlarmTargetInstanceMatcher.
        OrSubscriptionMatcher includeTargetsMatcher = new OrSubscriptionMatcher(includeTargetsMatchers);
        return event -> includeTargetsMatcher.isMatched(event);
    }

    private SubscribeMatcher excludeAlarmTargetsMatcher(AlarmTarget alarmTarget) {
        // No exclude targets means nothing is excluded, so the always-true matcher is returned.
        if (CollectionUtils.isEmpty(alarmTarget.getExcludeTargets())) {
            return defaultMatchedMatcher;
        }
        List<SubscribeMatcher> excludeTargetsMatchers = new ArrayList<>();
        for (AlarmTargetInstance instance : alarmTarget.getExcludeTargets()) {
            SubscribeMatcher matcher = buildAlarmTargetInstanceMatcher(alarmTarget.getAppType(),
                    alarmTarget.getScope(), instance);
            excludeTargetsMatchers.add(matcher);
        }
        OrSubscriptionMatcher excludeTargetsMatcher = new OrSubscriptionMatcher(excludeTargetsMatchers);
        // The combined exclude matcher is negated: an event passes only when that matcher does not
        // match it.
        return event -> !excludeTargetsMatcher.isMatched(event);
    }

    private SubscribeMatcher buildForAlarmLabels(OcpLabels alarmLabels) {
        // Null labels yield null instead of a matcher; buildForAlarmTarget checks for that and
        // leaves the label test out.
        if (alarmLabels == null) {
            return null;
        }
        List<SubscribeMatcher> labelsMatchers = new ArrayList<>();
        for (String key: alarmLabels.keySet()) {
            // Each key requires the event to carry the same key with an equal value; values are
            // compared with equals, so the comparison is exact and case-sensitive.
            labelsMatchers.add(event ->
                    event.getLabels().containsKey(key) && event.getLabels().get(key).equals(alarmLabels.get(key)));
        }

        return new AndSubscriptionMatcher(labelsMatchers);
    }

    // build subscription matcher for a SPECIFIC alarm target instance
    private SubscribeMatcher buildAlarmTargetInstanceMatcher(OcpAppType appType,
            OcpAlarmScope scope, AlarmTargetInstance instance) {
        // OceanBase handling is chosen when the app type is OCEANBASE or the scope is
        // OCEANBASELOG; either one alone is enough.
        if (!OcpAppType.OCEANBASE.equals(appType) && !OcpAlarmScope.OCEANBASELOG.equals(scope)) {
            // Likewise OBProxy handling is chosen by app type OBPROXY or scope OBPROXYLOG; the
            // remaining cases are dispatched by app type first and then by the ARBITRATION_LOG
            // scope.
            if (!OcpAppType.OBPROXY.equals(appType) && !OcpAlarmScope.OBPROXYLOG.equals(scope)) {
                if (OcpAppType.BINLOG.equals(appType)) {
                    // Host IPs come from the instance's hosts; null or empty hosts give an empty
                    // set, which the host cases treat as no host filter.
                    return alarmTargetMatcherForBinlog(scope, instance.getCluster(), instance.getBinlogTenants(),
                            CollectionUtils.isEmpty(instance.getHosts()) ? Collections.emptySet() :
                                    instance.getHosts().stream().map(AlarmTargetInstance.AlarmTargetHost::getHostIp)
                                            .collect(Collectors.toSet()));
                } else if (OcpAppType.LOG_SERVICE.equals(appType)) {
                    return alarmTargetMatcherForLogService(scope, instance.getCluster(),
                            CollectionUtils.isEmpty(instance.getHosts()) ? Collections.emptySet() :
                                    instance.getHosts().stream().map(AlarmTargetInstance.AlarmTargetHost::getHostIp)
                                            .collect(Collectors.toSet()));
                } else if (OcpAlarmScope.ARBITRATION_LOG.equals(scope)) {
                    // 裁判服务日志告警
                    Set<String> arbitrationAddressSet = instance.getArbitrations().stream()
                            .map(AlarmTargetInstance.Arbitration::getAddressV2)
                            .collect(Collectors.toSet());
                    // The event's address label must equal one of the addresses from getAddressV2;
                    // a missing label or an empty arbitration list rejects the event.
                    return event -> {
                        String address = event.getLabels().get("address");
                        if (StringUtils.isEmpty(address)) {
                            return false;
                        }
                        return !CollectionUtils.isEmpty(arbitrationAddressSet) &&
                                arbitrationAddressSet.contains(address);
                    };
                } else {
                    // Any other app type goes through the generic app-cluster and host matching.
                    return alarmTargetMatcherForOtherApp(scope, instance.getCluster(),
                            CollectionUtils.isEmpty(instance.getHosts()) ? Collections.emptySet() :
                                    instance.getHosts().stream().map(AlarmTargetInstance.AlarmTargetHost::getHostIp)
                                            .collect(Collectors.toSet()));
                }
            } else {
                return alarmTargetMatcherForOBProxy(scope, instance.getCluster(),
                        CollectionUtils.isEmpty(instance.getHosts()) ? Collections.emptySet() :
                                instance.getHosts().stream().map(AlarmTargetInstance.AlarmTargetHost::getHostIp)
                                        .collect(Collectors.toSet()));
            }
        } else {
            // For the ARBITRATION scope the IPs and ports come from the instance's arbitrations
            // rather than its hosts; ports are turned into strings to compare with the svr_port
            // label.
            if (OcpAlarmScope.ARBITRATION.equals(scope)) {
                return alarmTargetMatcherForOb(scope, instance.getCluster(), instance.getTenants(),
                        instance.getArbitrations().stream().map(AlarmTargetInstance.Arbitration::getSvrIp)
                                .collect(Collectors.toSet()),
                        instance.getArbitrations().stream().map(e -> e.getSvrPort().toString())
                                .collect(Collectors.toSet()));
            }
            // Other OceanBase scopes pass null ports, which only the ARBITRATION case reads.
            return alarmTargetMatcherForOb(scope, instance.getCluster(), instance.getTenants(),
                    CollectionUtils.isEmpty(instance.getHosts()) ? Collections.emptySet() :
                            instance.getHosts().stream().map(AlarmTargetInstance.AlarmTargetHost::getHostIp)
                                    .collect(Collectors.toSet()), null);
        }
    }

    /**
     * Chooses the OceanBase matcher by scope; every case except ARBITRATION starts from the
     * cluster ID and name check.
     */
    private SubscribeMatcher alarmTargetMatcherForOb(OcpAlarmScope scope,
        AlarmTargetInstance.AlarmTargetCluster obCluster,
        List<AlarmTargetInstance.AlarmTargetTenant> obTenants, Set<String> hostIps, Set<String> svrPorts) {
        switch (scope) {
            case CLUSTER:
                return clusterMatcher.apply(obCluster);
            case TENANT: {
                // With a cluster and tenants, the cluster and at least one tenant ID must both
                // match; otherwise only the cluster is checked, and a null cluster rejects
                // everything.
                if (obCluster != null && !CollectionUtils.isEmpty(obTenants)) {
                    // Tenants with a null ID are skipped; if every ID is null the set is empty and
                    // the tenant test rejects every event.
                    Set<String> obTenantIds = obTenants.stream()
                        .map(tenant -> tenant.getObTenantId()).filter(t -> t != null)
                        .map(String::valueOf).collect(Collectors.toSet());
                    return event -> clusterMatcher.apply(obCluster).isMatched(event) &&
                        tenantMatcher.apply(obTenantIds).isMatched(event);
                } else {
                    return clusterMatcher.apply(obCluster);
                }
            }
            case HOST:
            case OCEANBASELOG:
                // A host filter is added only when there is a cluster and at least one host IP;
                // with no hosts the matcher falls back to the cluster check alone.
                return (obCluster != null && !CollectionUtils.isEmpty(hostIps)) ? event -> (
                    clusterMatcher
                        .apply(obCluster).isMatched(event) && hostMatcher.apply(hostIps)
                    .isMatched(event))
                    : clusterMatcher.apply(obCluster);
            case ARBITRATION:
                // No cluster is checked here; the event's svr_ip must hit the IP set and its
                // svr_port the port set, each looked up on its own rather than as IP and port
                // pairs.
                return event -> hostMatcher.apply(hostIps).isMatched(event) &&
                        portMatcher.apply(svrPorts).isMatched(event);
            // Unknown scopes are logged and never match rather than throwing.
            default:
                log.error("invalid FilterTarget for OB");
                return notMatchedMatcher;
        }
    }

    /**
     * Same structure as the OceanBase cluster and host cases but using the obproxy cluster labels;
     * OBPROXYLOG is handled exactly like HOST.
     */
    private SubscribeMatcher alarmTargetMatcherForOBProxy(OcpAlarmScope scope,
        AlarmTargetInstance.AlarmTargetCluster cluster, Set<String> hostIps) {
        switch (scope) {
            case CLUSTER:
                return obproxyClusterMatcher.apply(cluster);
            case HOST:
            case OBPROXYLOG:
                return (cluster != null && !CollectionUtils.isEmpty(hostIps)) ? event -> (
                    obproxyClusterMatcher
                        .apply(cluster).isMatched(event) && hostMatcher.apply(hostIps)
                    .isMatched(event))
                    : obproxyClusterMatcher.apply(cluster);
            default:
                log.error("invalid FilterTarget for OBProxy");
                return notMatchedMatcher;
        }
    }

    /**
     * LogService supports only CLUSTER and HOST; a non-empty host list adds the svr_ip check on
     * top of the cluster check.
     */
    private SubscribeMatcher alarmTargetMatcherForLogService(OcpAlarmScope scope,
            AlarmTargetInstance.AlarmTargetCluster cluster, Set<String> hosts) {
        switch (scope) {
            case CLUSTER:
                return logserviceClusterMatcher.apply(cluster);
            case HOST:
                return (cluster != null && !CollectionUtils.isEmpty(hosts)) ? event -> (
                        logserviceClusterMatcher.apply(cluster).isMatched(event) &&
                                hostMatcher.apply(hosts).isMatched(event))
                        : logserviceClusterMatcher.apply(cluster);
            default:
                log.error("invalid FilterTarget for LogService");
                return notMatchedMatcher;
        }
    }

    /**
     * Binlog targets match on binlog_cluster_id, optionally narrowed by hosts for HOST or by
     * binlog tenants for BINLOG_SERVICE.
     */
    private SubscribeMatcher alarmTargetMatcherForBinlog(OcpAlarmScope scope,
            AlarmTargetInstance.AlarmTargetCluster cluster, List<AlarmTargetInstance.BinlogOBTenant> binlogTenants,
            Set<String> hosts) {
        switch (scope) {
            case CLUSTER:
                return binlogClusterMatcher.apply(cluster);
            case HOST:
                return cluster != null && !CollectionUtils.isEmpty(hosts) ? event ->
                    (binlogClusterMatcher.apply(cluster).isMatched(event) && hostMatcher
                        .apply(hosts).isMatched(event))
                        : binlogClusterMatcher.apply(cluster);
            case BINLOG_SERVICE: {
                if (cluster != null && !CollectionUtils.isEmpty(binlogTenants)) {
                    // Each configured tenant is turned into a key by
                    // AlarmTargetHelper.getBinlogTenantUKByOBId, and the key built from the event
                    // must equal one of them exactly.
                    Set<String> binlogTenantKeys = binlogTenants.stream().map(tenant ->
                            AlarmTargetHelper.getBinlogTenantUKByOBId(cluster, tenant))
                        .collect(Collectors.toSet());
                    return event -> {
                        // Example: labels binlog_cluster "bc", binlog_cluster_id "7",
                        // ob_cluster_name "obc", ob_cluster_id "1" and tenant_name "t1" give
                        // "bc-7/obc-1-t1"; a missing label appears as the text "null".
                        String tenantKey = String
                            .format("%s-%s/%s-%s-%s", event.getLabels().get("binlog_cluster"),
                                event.getLabels().get("binlog_cluster_id"),
                                event.getLabels().get("ob_cluster_name"),
                                event.getLabels().get("ob_cluster_id"),
                                event.getLabels().get("tenant_name"));
                        return binlogClusterMatcher.apply(cluster).isMatched(event) &&
                            binlogTenantKeys.contains(tenantKey);
                    };
                } else {
                    // Without a cluster or tenants only the binlog cluster ID is checked.
                    return binlogClusterMatcher.apply(cluster);
                }
            }
            default:
                log.error("invalid FilterTarget for Binlog");
                return notMatchedMatcher;
        }
    }

    private SubscribeMatcher alarmTargetMatcherForOtherApp(OcpAlarmScope scope,
        AlarmTargetInstance.AlarmTargetCluster cluster, Set<String> hostIps) {
        switch (scope) {
            case CLUSTER:
                return appClusterMatcher.apply(cluster);
            case HOST:
            case HOSTLOG:
                // With host IPs the cluster is not checked and only svr_ip decides; without hosts
                // the app_cluster label is compared with the cluster name.
                return CollectionUtils.isEmpty(hostIps) ? appClusterMatcher.apply(cluster)
                    : event -> hostMatcher.apply(hostIps).isMatched(event);
            // The SERVICE scope accepts every event for these apps.
            case SERVICE:
                return defaultMatchedMatcher;
            default:
                log.error("invalid FilterTarget for other app");
                return notMatchedMatcher;
        }
    }

    /**
     * Builds a TreeSet ordered by String.CASE_INSENSITIVE_ORDER, so "ABC" and "abc" count as one
     * element and lookups ignore case; a null value makes the comparator throw.
     */
    private Set<String> newCaseInsensitiveSet(List<String> values) {
        Set<String> valueSet = Sets.newTreeSet(String.CASE_INSENSITIVE_ORDER);
        valueSet.addAll(values);
        return valueSet;
    }

    /**
     * Returns true when the current local time lies strictly inside at least one configured HH:mm
     * range of today.
     */
    private boolean isMatchTimeRange(OcpAlarmFilterTimeRanges timeRange) {
        // Null or empty range lists impose no time restriction.
        if (timeRange == null || CollectionUtils.isEmpty(timeRange.getTimeRanges())) {
            return true;
        }
        Date now = new Date();
        // Only DAY ranges are accepted; any other type makes Validate.isTrue throw
        // IllegalArgumentException.
        Validate.isTrue(timeRange.getTimeRangeType().equals(OcpAlarmTimeRangeType.DAY),
            "Time range type is not surpported.");
        // each configured range is evaluated; matching any one of them is enough
        for (OcpAlarmTimeRange range: timeRange.getTimeRanges()) {
            try {
                // Example: at 12:30 with range 09:00 to 18:00, start is today 09:00 and end today
                // 18:00; 09:00 is before 12:30 and 12:30 before 18:00, so the range matches.
                Date startDate = parseDate(range.getStartTime(), now);
                Date endDate = parseDate(range.getEndTime(), now);
                // Both comparisons are strict, so the exact start and end instants are outside the
                // range.
                if (startDate.before(now) && now.before(endDate)) {
                    return true;
                }
            } catch (ParseException e) {
                // A range that fails to parse ends the check with false, even if a later range
                // would have matched.
                log.error("parse date {} failed,", range, e);
                return false;
            }
        }
        // Reached when no range contains the current time.
        return false;
    }

    /**
     * Parses an HH:mm string and moves its hour and minute onto today's date taken from now, in
     * the default time zone, with seconds left at zero.
     */
    private Date parseDate(String dateStrSrc, Date now) throws ParseException {
        // A new formatter per call means no formatter state is shared between concurrent matcher
        // calls.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        Date src = simpleDateFormat.parse(dateStrSrc);
        // Year, month and day come from now and hour and minute from the parsed value, so "18:00"
        // becomes 18:00:00 today.
        return new Date(now.getYear(), now.getMonth(), now.getDate(),
            src.getHours(), src.getMinutes());
    }

}
