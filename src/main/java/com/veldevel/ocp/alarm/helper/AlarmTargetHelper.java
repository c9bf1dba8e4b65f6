/*
 * Static helpers that shape AlarmTarget values: an alarm's labels become a one-instance target,
 * user-chosen targets are resolved against a known inventory target (the parameter named all), and
 * targets are subtracted, merged, matched against search targets and turned into keys and search
 * strings. Instances are paired by cluster; tenants, hosts, arbitration services and binlog
 * tenants are paired by id when both sides have one, else by name, address or fields.
 * fixAlarmTarget, excludeAlarmTargets, filterByTargetIds and mergeAlarmTargetInstants work on JSON
 * clones and leave their arguments unchanged, while the fill methods write missing names and ids
 * into the targets they are given. The only shared state is the per-key version map behind
 * getAlarmTargetsVersion, updated through ConcurrentHashMap.compute.
 */
package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.model.AlarmSummaryQueryParams;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance.AlarmTargetCluster;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance.AlarmTargetHost;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance.AlarmTargetTenant;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance.Arbitration;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance.BinlogOBTenant;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.model.QueryAlarmTarget;
import com.veldevel.ocp.alarm.model.ShardingTargetType;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.IPUtils;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Rules of alarm targets: which app types and scopes have targets, building targets from alarm
 * labels, resolving user-chosen targets against the known ones (the inventory that
 * {@code AlarmTargetService} holds), set operations on targets, and the keys and search strings
 * that name them.
 *
 * <p>An include instance is one cluster (or, for apps without clusters, a set of hosts) and the
 * parts of it the target names; empty part lists stand for the whole cluster, and an empty
 * include list stands for every instance. Only the parts that belong to the target's scope count:
 * tenants for TENANT, hosts for host and log scopes, arbitration services for arbitration scopes
 * and binlog tenants for BINLOG_SERVICE.
 *
 * <p>Search strings (what {@code AlarmTargetConverter} and the summary links produce) are
 * "key=value" pairs joined by ";", with list values joined by "~", e.g.
 * "ob_cluster_name=c1;ob_cluster_id=5;tenant_name=t1~t2". They hold no ",".
 */
public final class AlarmTargetHelper {

    /**
     * The app types and scopes whose rules are detected per target and sharded by target.
     */
    public static final Map<OcpAppType, Set<OcpAlarmScope>> DETECT_TARGET_SCOPE;

    /**
     * The app types and scopes whose rules, filters and subscriptions name targets.
     */
    private static final Map<OcpAppType, Set<OcpAlarmScope>> TARGET_SCOPE;

    static {
        // Kept in insertion order; each scope set is an EnumSet wrapped read-only, and the map
        // itself is wrapped below, so callers of the public field cannot change either.
        Map<OcpAppType, Set<OcpAlarmScope>> detect = new LinkedHashMap<>();
        detect.put(OcpAppType.OCEANBASE, Collections.unmodifiableSet(
                EnumSet.of(OcpAlarmScope.CLUSTER, OcpAlarmScope.TENANT, OcpAlarmScope.HOST)));
        detect.put(OcpAppType.OBPROXY, Collections.unmodifiableSet(
                EnumSet.of(OcpAlarmScope.CLUSTER, OcpAlarmScope.HOST)));
        detect.put(OcpAppType.OCP, Collections.unmodifiableSet(EnumSet.of(OcpAlarmScope.HOST)));
        detect.put(OcpAppType.LOG_SERVICE, Collections.unmodifiableSet(
                EnumSet.of(OcpAlarmScope.CLUSTER, OcpAlarmScope.HOST)));
        DETECT_TARGET_SCOPE = Collections.unmodifiableMap(detect);

        // The copy constructor copies the entries, so adding LOG here changes TARGET_SCOPE only;
        // DETECT_TARGET_SCOPE keeps its four app types (OCEANBASE, OBPROXY, OCP, LOG_SERVICE)
        // without LOG.
        Map<OcpAppType, Set<OcpAlarmScope>> target = new LinkedHashMap<>(detect);
        target.put(OcpAppType.LOG, Collections.unmodifiableSet(EnumSet.of(OcpAlarmScope.HOSTLOG)));
        TARGET_SCOPE = Collections.unmodifiableMap(target);
    }

    /**
     * Tested as a plain prefix by isMetaTenantName.
     */
    static final String META_TENANT_PREFIX = "META$";

    /**
     * Both separators go to String.split, which reads them as regular expressions; ';' and '~'
     * have no special meaning there, but a replacement such as '|' or '.' would need quoting.
     */
    private static final String PAIR_SEPARATOR = ";";
    private static final String LIST_SEPARATOR = "~";

    static final String KEY_OB_CLUSTER_NAME = "ob_cluster_name";
    static final String KEY_OB_CLUSTER_ID = "ob_cluster_id";
    static final String KEY_TENANT_NAME = "tenant_name";
    static final String KEY_OB_TENANT_ID = "ob_tenant_id";
    static final String KEY_OBPROXY_CLUSTER = "obproxy_cluster";
    static final String KEY_SVR_IP = "svr_ip";
    static final String KEY_SVR_PORT = "svr_port";
    static final String KEY_LOGSERVICE_CLUSTER = "logservice_cluster";
    static final String KEY_LOGSERVICE_CLUSTER_ID = "logservice_cluster_id";

    /**
     * The keys parseTarget2AlarmTarget accepts; pairs under any other key are skipped while
     * reading a search string.
     */
    private static final List<String> SEARCH_KEYS = Arrays.asList(KEY_OB_CLUSTER_NAME, KEY_OB_CLUSTER_ID,
            KEY_TENANT_NAME, KEY_OB_TENANT_ID, KEY_OBPROXY_CLUSTER, KEY_SVR_IP, KEY_SVR_PORT,
            KEY_LOGSERVICE_CLUSTER, KEY_LOGSERVICE_CLUSTER_ID);

    /**
     * key -> (targets text, time it was first seen), for {@link #getAlarmTargetsVersion}.
     */
    private static final Map<String, TargetsVersion> TARGETS_VERSIONS = new ConcurrentHashMap<>();

    private AlarmTargetHelper() {}

    // ------------------------------------------------------------------ scopes

    /**
     * Whether rules of the app type and scope name targets.
     */
    public static boolean isContainsAlarmTargets(OcpAppType appType, OcpAlarmScope scope) {
        // A missing app type or scope, or one not listed in TARGET_SCOPE, has no targets: e.g.
        // OCEANBASE with TENANT gives true, LOG with HOSTLOG gives true, OCP with CLUSTER gives
        // false.
        return appType != null && scope != null && TARGET_SCOPE.containsKey(appType)
                && TARGET_SCOPE.get(appType).contains(scope);
    }

    // ------------------------------------------------------------------ building

    /**
     * The target standing for every instance of the app type and scope.
     */
    public static AlarmTarget buildAlarmTarget(OcpAppType appType, OcpAlarmScope scope) {
        // Empty mutable lists are set rather than null, so the result reads as "every instance"
        // and callers can still add instances to it.
        return AlarmTarget.builder().appType(appType).scope(scope)
                .includeTargets(new ArrayList<>()).excludeTargets(new ArrayList<>()).build();
    }

    /**
     * The target of one alarm, from its labels: one include instance with the cluster and the part
     * of the scope. For database tenants there is always one tenant (with null fields when the
     * labels lack them).
     */
    public static AlarmTarget buildAlarmTarget(OcpAppType appType, OcpAlarmScope scope, OcpLabels labels) {
        // OcpLabels is used as a map of label names to values; null labels give an instance whose
        // fields are all null rather than an exception.
        Map<String, String> l = labels == null ? Collections.emptyMap() : labels;
        AlarmTargetInstance instance = new AlarmTargetInstance();
        // Database apps and the database log scopes (OCEANBASELOG, ARBITRATION_LOG) share this
        // branch whatever the app type, because isObLike tests both.
        if (isObLike(appType, scope)) {
            // Arbitration services carry no cluster: the instance holds only the service built
            // from svr_ip and svr_port, so in sameCluster it pairs with other cluster-less
            // instances.
            if (scope == OcpAlarmScope.ARBITRATION || scope == OcpAlarmScope.ARBITRATION_LOG) {
                instance.setArbitrations(new ArrayList<>(Collections.singletonList(arbitration(
                        l.get(KEY_SVR_IP), l.get(KEY_SVR_PORT)))));
            } else {
                // Cluster id and name come from ob_cluster_id and ob_cluster_name; an id that does
                // not parse becomes null, and matching then falls back to the name.
                instance.setCluster(cluster(l.get(KEY_OB_CLUSTER_ID), l.get(KEY_OB_CLUSTER_NAME)));
                if (scope == OcpAlarmScope.TENANT) {
                    // The tenant list is wrapped in a new ArrayList because singletonList cannot
                    // be changed; the tenant name is read through AlarmLabelHelper.getAnyLabel
                    // given both the tenant_name and ob_tenant keys.
                    instance.setTenants(new ArrayList<>(Collections.singletonList(AlarmTargetTenant.builder()
                            .obTenantId(parseLong(l.get(KEY_OB_TENANT_ID)))
                            .name(AlarmLabelHelper.getAnyLabel(l, KEY_TENANT_NAME, "ob_tenant"))
                            .build())));
                } else if (isHostScope(scope) && StringUtils.isNotEmpty(l.get(KEY_SVR_IP))) {
                    // Reached only for host scopes with a non-empty svr_ip; otherwise the host
                    // list stays null, and isWholeInstance reads that as the whole cluster.
                    instance.setHosts(hostsOf(l.get(KEY_SVR_IP)));
                }
            }
        } else if (isObproxyLike(appType, scope)) {
            // Proxy clusters take their id from obproxy_cluster_id and their name from
            // obproxy_cluster; OBPROXYLOG alarms land here even under other app types, as long as
            // they are not database-like.
            instance.setCluster(cluster(l.get("obproxy_cluster_id"), l.get(KEY_OBPROXY_CLUSTER)));
            if (isHostScope(scope) && StringUtils.isNotEmpty(l.get(KEY_SVR_IP))) {
                instance.setHosts(hostsOf(l.get(KEY_SVR_IP)));
            }
        } else if (appType == OcpAppType.LOG_SERVICE) {
            // Log service clusters take id and name from logservice_cluster_id and
            // logservice_cluster; host scopes add the host by svr_ip as in the branches above.
            instance.setCluster(cluster(l.get(KEY_LOGSERVICE_CLUSTER_ID), l.get(KEY_LOGSERVICE_CLUSTER)));
            if (isHostScope(scope) && StringUtils.isNotEmpty(l.get(KEY_SVR_IP))) {
                instance.setHosts(hostsOf(l.get(KEY_SVR_IP)));
            }
        } else if (appType == OcpAppType.BINLOG) {
            // Binlog clusters come from binlog_cluster_id and binlog_cluster; for BINLOG_SERVICE
            // the part is the served database tenant, named by the database cluster and tenant
            // labels, with an unparsable cluster id left null.
            instance.setCluster(cluster(l.get("binlog_cluster_id"), l.get("binlog_cluster")));
            if (scope == OcpAlarmScope.BINLOG_SERVICE) {
                instance.setBinlogTenants(new ArrayList<>(Collections.singletonList(BinlogOBTenant.builder()
                        .obClusterName(l.get(KEY_OB_CLUSTER_NAME))
                        .obClusterId(parseLong(l.get(KEY_OB_CLUSTER_ID)))
                        .tenantName(l.get(KEY_TENANT_NAME))
                        .build())));
            } else if (isHostScope(scope) && StringUtils.isNotEmpty(l.get(KEY_SVR_IP))) {
                instance.setHosts(hostsOf(l.get(KEY_SVR_IP)));
            }
        } else {
            // Other apps: a CLUSTER alarm with an app_cluster label gives a name-only cluster;
            // otherwise any non-empty svr_ip gives a cluster-less instance with one host, whatever
            // the scope.
            if (scope == OcpAlarmScope.CLUSTER && StringUtils.isNotEmpty(l.get("app_cluster"))) {
                instance.setCluster(AlarmTargetCluster.builder().name(l.get("app_cluster")).build());
            } else if (StringUtils.isNotEmpty(l.get(KEY_SVR_IP))) {
                instance.setHosts(hostsOf(l.get(KEY_SVR_IP)));
            }
        }
        // Every path returns exactly one include instance, which getAlarmTargetIds relies on when
        // it reads element 0.
        return AlarmTarget.builder().appType(appType).scope(scope)
                .includeTargets(new ArrayList<>(Collections.singletonList(instance)))
                .excludeTargets(new ArrayList<>()).build();
    }

    // ------------------------------------------------------------------ filling and fixing

    /**
     * Fills the missing names and ids of the targets' instances from the known targets (matched
     * by id, else by name or address).
     */
    public static void fillAlarmTargetById(List<AlarmTarget> targets, AlarmTarget all) {
        // A null list is ignored; null elements inside it are passed on and ignored by fill.
        if (targets == null) {
            return;
        }
        for (AlarmTarget target : targets) {
            fill(target, all);
        }
    }

    /**
     * Same as {@link #fillAlarmTargetById(List, AlarmTarget)} for one target.
     */
    public static void fillAlarmTargetByOBId(AlarmTarget target, AlarmTarget all) {
        fill(target, all);
    }

    /**
     * Same as {@link #fillAlarmTargetById(List, AlarmTarget)}.
     */
    public static void fillAlarmTargetByOBId(List<AlarmTarget> targets, AlarmTarget all) {
        fillAlarmTargetById(targets, all);
    }

    /**
     * Does nothing without known instances. Each include and each exclude instance is paired with
     * the known instance of the same cluster, possibly none, and fillInstance copies missing
     * fields from it.
     */
    private static void fill(AlarmTarget target, AlarmTarget all) {
        if (target == null || all == null || CollectionUtils.isEmpty(all.getIncludeTargets())) {
            return;
        }
        // Arrays.asList may hold a null list, e.g. for a target built without exclude targets,
        // hence the check below.
        for (List<AlarmTargetInstance> instances : Arrays.asList(target.getIncludeTargets(),
                target.getExcludeTargets())) {
            if (instances == null) {
                continue;
            }
            for (AlarmTargetInstance instance : instances) {
                AlarmTargetInstance known = findInstance(all, instance);
                fillInstance(instance, known, all);
            }
        }
    }

    /**
     * Only empty fields are filled and set values are never overwritten: e.g. a tenant with id
     * 1001 and no name takes the known name, while a tenant that has a name keeps it. Hosts and
     * arbitrations are handled even when no known instance was paired.
     */
    private static void fillInstance(AlarmTargetInstance instance, AlarmTargetInstance known, AlarmTarget all) {
        if (instance == null) {
            return;
        }
        // The cluster is filled only when both sides have one; a cluster-less chosen instance does
        // not gain the known cluster.
        if (known != null && instance.getCluster() != null && known.getCluster() != null) {
            if (instance.getCluster().getObClusterId() == null) {
                instance.getCluster().setObClusterId(known.getCluster().getObClusterId());
            }
            if (StringUtils.isEmpty(instance.getCluster().getName())) {
                instance.getCluster().setName(known.getCluster().getName());
            }
        }
        if (known != null && instance.getTenants() != null) {
            for (AlarmTargetTenant tenant : instance.getTenants()) {
                // Tenants are looked up only inside the paired instance; find returns null for a
                // null tenant, so null entries are passed over.
                AlarmTargetTenant knownTenant = find(known.getTenants(), tenant, AlarmTargetHelper::sameTenant);
                if (tenant != null && knownTenant != null) {
                    if (tenant.getObTenantId() == null) {
                        tenant.setObTenantId(knownTenant.getObTenantId());
                    }
                    if (StringUtils.isEmpty(tenant.getName())) {
                        tenant.setName(knownTenant.getName());
                    }
                }
            }
        }
        // Hosts are searched in the paired instance first, then in every known instance, so a host
        // is still found when its instance paired with none or with a cluster that does not list
        // it.
        if (instance.getHosts() != null) {
            for (AlarmTargetHost host : instance.getHosts()) {
                AlarmTargetHost knownHost = findHost(known, all, host);
                if (host != null && knownHost != null) {
                    if (host.getId() == null) {
                        host.setId(knownHost.getId());
                    }
                    if (StringUtils.isEmpty(host.getHostIp())) {
                        host.setHostIp(knownHost.getHostIp());
                    }
                }
            }
        }
        // An arbitration address is derived from IP and port only when it is missing and both are
        // present; otherwise it stays null and sameArbitration then compares IP and port.
        if (instance.getArbitrations() != null) {
            for (Arbitration arbitration : instance.getArbitrations()) {
                if (arbitration != null && StringUtils.isEmpty(arbitration.getAddressV2())
                        && StringUtils.isNotEmpty(arbitration.getSvrIp()) && arbitration.getSvrPort() != null) {
                    arbitration.setAddressV2(IPUtils.serverName(arbitration.getSvrIp(),
                            String.valueOf(arbitration.getSvrPort())));
                }
            }
        }
    }

    /**
     * The first match wins: the paired instance's hosts, then the known instances in their order.
     * Matching is by id when both have one, else by IP ignoring case.
     */
    private static AlarmTargetHost findHost(AlarmTargetInstance known, AlarmTarget all, AlarmTargetHost host) {
        if (host == null) {
            return null;
        }
        if (known != null) {
            AlarmTargetHost found = find(known.getHosts(), host, AlarmTargetHelper::sameHost);
            if (found != null) {
                return found;
            }
        }
        // all must not be null here; fill returns early without it, and getAlarmTargetIds checks
        // it before calling with a null known instance.
        for (AlarmTargetInstance instance : all.getIncludeTargets()) {
            AlarmTargetHost found = instance == null ? null : find(instance.getHosts(), host,
                    AlarmTargetHelper::sameHost);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The target resolved against the known targets of its app type and scope: "every instance"
     * and "the whole cluster" become the known instances and parts, instances and parts that are
     * no longer known are dropped, and the excluded parts are taken out. Null when nothing is
     * left. Without known targets the target is returned as a copy, unresolved.
     */
    public static AlarmTarget fixAlarmTarget(AlarmTarget target, AlarmTarget all) {
        if (target == null) {
            return null;
        }
        // The result is built from this clone and from copies of known instances, so neither
        // argument is changed.
        AlarmTarget copy = copyObject(target);
        if (all == null) {
            return copy;
        }
        OcpAppType appType = copy.getAppType();
        OcpAlarmScope scope = copy.getScope();
        List<AlarmTargetInstance> known = nonNull(all.getIncludeTargets());
        List<AlarmTargetInstance> resolved = new ArrayList<>();
        // No chosen instances means every instance: each known instance is cloned and trimmed to
        // the scope's parts, e.g. for TENANT scope every known tenant stays while hosts,
        // arbitrations and binlog tenants are cleared.
        if (CollectionUtils.isEmpty(copy.getIncludeTargets())) {
            for (AlarmTargetInstance instance : known) {
                resolved.add(scopeParts(copyObject(instance), scope));
            }
        } else {
            for (AlarmTargetInstance instance : copy.getIncludeTargets()) {
                if (instance == null) {
                    continue;
                }
                // Chosen instances whose cluster is no longer known are dropped; null ones are
                // skipped above.
                AlarmTargetInstance knownInstance = findInstance(all, instance);
                if (knownInstance == null) {
                    continue;
                }
                resolved.add(resolveInstance(instance, knownInstance, scope));
            }
        }
        AlarmTarget result = AlarmTarget.builder().appType(appType).scope(scope)
                .includeTargets(resolved).excludeTargets(new ArrayList<>()).build();
        // Exclusion is applied after resolving. The excluded instances are wrapped as a target and
        // filled first, so they carry the known ids and names before they are compared with the
        // resolved parts.
        if (CollectionUtils.isNotEmpty(copy.getExcludeTargets())) {
            AlarmTarget excluded = AlarmTarget.builder().appType(appType).scope(scope)
                    .includeTargets(copy.getExcludeTargets()).build();
            fill(excluded, all);
            result = subtract(result, excluded);
        }
        // A target that resolved or subtracted to no instances yields null rather than an empty
        // target, since an empty include list would read as every instance.
        return isEmptyAlarmTarget(result) ? null : result;
    }

    private static AlarmTargetInstance resolveInstance(AlarmTargetInstance chosen, AlarmTargetInstance known,
            OcpAlarmScope scope) {
        AlarmTargetInstance result = new AlarmTargetInstance();
        // The cluster is rebuilt from the known id and name, so a chosen cluster with a stale name
        // takes the current one; a cluster-less known instance keeps the chosen instance's
        // cluster.
        result.setCluster(known.getCluster() == null ? chosen.getCluster()
                : AlarmTargetCluster.builder().obClusterId(known.getCluster().getObClusterId())
                        .name(known.getCluster().getName()).build());
        // Each part kind is resolved the same way and then trimmed to the scope, so parts of other
        // kinds never survive.
        result.setTenants(resolveParts(chosen.getTenants(), known.getTenants(), AlarmTargetHelper::sameTenant));
        result.setHosts(resolveParts(chosen.getHosts(), known.getHosts(), AlarmTargetHelper::sameHost));
        result.setArbitrations(resolveParts(chosen.getArbitrations(), known.getArbitrations(),
                AlarmTargetHelper::sameArbitration));
        result.setBinlogTenants(resolveParts(chosen.getBinlogTenants(), known.getBinlogTenants(),
                AlarmTargetHelper::sameBinlogTenant));
        return scopeParts(result, scope);
    }

    /**
     * Chosen parts that are known (all chosen parts when the known ones are not listed); all known
     * parts when none are chosen.
     */
    private static <T> List<T> resolveParts(List<T> chosen, List<T> known, BiPredicate<T, T> same) {
        List<T> chosenParts = nonNull(chosen);
        List<T> knownParts = nonNull(known);
        // e.g. chosen tenants [t1] with known [t1, t2] gives a copy of the known t1; chosen []
        // gives copies of t1 and t2; known [] keeps copies of the chosen list.
        if (chosenParts.isEmpty()) {
            return copyList(knownParts);
        }
        if (knownParts.isEmpty()) {
            return copyList(chosenParts);
        }
        // The known part is copied, not the chosen one, so the result holds the known part's full
        // fields; chosen parts with no known match are left out.
        List<T> result = new ArrayList<>();
        for (T part : chosenParts) {
            T knownPart = find(knownParts, part, same);
            if (knownPart != null) {
                result.add(copyObject(knownPart));
            }
        }
        return result;
    }

    /**
     * Keeps only the parts that belong to the scope.
     */
    private static AlarmTargetInstance scopeParts(AlarmTargetInstance instance, OcpAlarmScope scope) {
        // Lists are replaced with empty ones rather than null, which isWholeInstance treats alike;
        // e.g. HOST scope keeps only hosts, BINLOG_SERVICE only binlog tenants, arbitration scopes
        // only arbitrations.
        if (scope != OcpAlarmScope.TENANT) {
            instance.setTenants(new ArrayList<>());
        }
        if (!isHostScope(scope)) {
            instance.setHosts(new ArrayList<>());
        }
        if (scope != OcpAlarmScope.ARBITRATION && scope != OcpAlarmScope.ARBITRATION_LOG) {
            instance.setArbitrations(new ArrayList<>());
        }
        if (scope != OcpAlarmScope.BINLOG_SERVICE) {
            instance.setBinlogTenants(new ArrayList<>());
        }
        return instance;
    }

    /**
     * The first target less what the second covers, or null when nothing is left. A whole cluster
     * in the second removes the cluster; listed parts remove those parts. A whole cluster in the
     * first is kept when the second names only some of its parts.
     */
    public static AlarmTarget excludeAlarmTargets(AlarmTarget target, AlarmTarget excluded) {
        if (target == null) {
            return null;
        }
        // subtract changes its first argument, so a clone is passed and the caller's target stays
        // as it was.
        AlarmTarget result = subtract(copyObject(target), excluded);
        return isEmptyAlarmTarget(result) ? null : result;
    }

    /**
     * Returns the target unchanged when either side lists no instances; an excluded target with an
     * empty include list removes nothing here.
     */
    private static AlarmTarget subtract(AlarmTarget target, AlarmTarget excluded) {
        if (excluded == null || CollectionUtils.isEmpty(excluded.getIncludeTargets())
                || CollectionUtils.isEmpty(target.getIncludeTargets())) {
            return target;
        }
        List<AlarmTargetInstance> left = new ArrayList<>();
        for (AlarmTargetInstance instance : target.getIncludeTargets()) {
            if (instance == null) {
                continue;
            }
            // Each excluded instance of the same cluster is subtracted in turn; once one removes
            // the whole instance, the rest are skipped.
            AlarmTargetInstance remaining = instance;
            for (AlarmTargetInstance other : excluded.getIncludeTargets()) {
                if (remaining == null || other == null || !sameCluster(remaining.getCluster(), other.getCluster())) {
                    continue;
                }
                remaining = subtractInstance(remaining, other);
            }
            if (remaining != null) {
                left.add(remaining);
            }
        }
        // Instances reduced to nothing are dropped; the target object itself is changed and
        // returned.
        target.setIncludeTargets(left);
        return target;
    }

    /**
     * e.g. tenants [t1, t2] less [t1] leaves [t2]; anything less a whole cluster gives null; a
     * whole cluster less [t1] stays whole, because an instance cannot list a cluster minus some of
     * its parts.
     */
    private static AlarmTargetInstance subtractInstance(AlarmTargetInstance instance, AlarmTargetInstance other) {
        if (isWholeInstance(other)) {
            return null;
        }
        if (isWholeInstance(instance)) {
            return instance;
        }
        instance.setTenants(removeParts(instance.getTenants(), other.getTenants(), AlarmTargetHelper::sameTenant));
        instance.setHosts(removeParts(instance.getHosts(), other.getHosts(), AlarmTargetHelper::sameHost));
        instance.setArbitrations(removeParts(instance.getArbitrations(), other.getArbitrations(),
                AlarmTargetHelper::sameArbitration));
        instance.setBinlogTenants(removeParts(instance.getBinlogTenants(), other.getBinlogTenants(),
                AlarmTargetHelper::sameBinlogTenant));
        // Parts were listed and all of them are gone: nothing of the instance is left.
        return isWholeInstance(instance) ? null : instance;
    }

    /**
     * Keeps the order of the parts and drops nulls; a null removed list removes nothing.
     */
    private static <T> List<T> removeParts(List<T> parts, List<T> removed, BiPredicate<T, T> same) {
        List<T> result = new ArrayList<>();
        for (T part : nonNull(parts)) {
            if (find(nonNull(removed), part, same) == null) {
                result.add(part);
            }
        }
        return result;
    }

    /**
     * The target cut down to the instances (clusters, or hosts for HOST) whose ids are in the set.
     */
    public static AlarmTarget filterByTargetIds(AlarmTarget target, ShardingTargetType targetType, Set<Long> ids) {
        if (target == null) {
            return null;
        }
        AlarmTarget result = copyObject(target);
        // A null id set is treated as empty, so nothing is kept.
        Set<Long> idSet = ids == null ? Collections.emptySet() : ids;
        List<AlarmTargetInstance> kept = new ArrayList<>();
        for (AlarmTargetInstance instance : nonNull(result.getIncludeTargets())) {
            // HOST sharding keeps instances with at least one host whose id is in the set and
            // trims their host list to those hosts; instances that list no hosts are dropped.
            // Other types keep whole instances by cluster id, e.g. ids {5} keeps cluster 5 and
            // drops cluster 6 and clusters without an id.
            if (targetType == ShardingTargetType.HOST) {
                List<AlarmTargetHost> hosts = nonNull(instance.getHosts()).stream()
                        .filter(h -> h.getId() != null && idSet.contains(h.getId()))
                        .collect(Collectors.toList());
                if (!hosts.isEmpty()) {
                    instance.setHosts(hosts);
                    kept.add(instance);
                }
            } else if (instance.getCluster() != null && instance.getCluster().getObClusterId() != null
                    && idSet.contains(instance.getCluster().getObClusterId())) {
                kept.add(instance);
            }
        }
        // Exclude targets are carried over from the clone without filtering.
        result.setIncludeTargets(kept);
        return result;
    }

    // ------------------------------------------------------------------ copies and merges

    /**
     * Deep copies of the targets; null gives an empty list.
     */
    public static List<AlarmTarget> copyAlarmTargets(List<AlarmTarget> targets) {
        // Always a new list; null elements stay null, since copyObject returns null for them.
        if (targets == null) {
            return new ArrayList<>();
        }
        return targets.stream().map(AlarmTargetHelper::copyObject).collect(Collectors.toList());
    }

    /**
     * One target holding the include instances of all targets (app type and scope of the first),
     * with the instances of one cluster merged into one.
     */
    public static AlarmTarget mergeAlarmTargetInstants(List<AlarmTarget> targets) {
        // A null list, or one holding only nulls, gives null rather than an empty target.
        List<AlarmTarget> nonNullTargets = nonNull(targets);
        if (nonNullTargets.isEmpty()) {
            return null;
        }
        AlarmTarget first = nonNullTargets.get(0);
        List<AlarmTargetInstance> merged = new ArrayList<>();
        for (AlarmTarget target : nonNullTargets) {
            for (AlarmTargetInstance instance : nonNull(target.getIncludeTargets())) {
                // Pairs by cluster against the instances merged so far, so cluster-less instances
                // all merge into one.
                AlarmTargetInstance same = find(merged, instance, (a, b) -> sameCluster(a.getCluster(), b.getCluster()));
                if (same == null) {
                    merged.add(copyObject(instance));
                } else if (isWholeInstance(same) || isWholeInstance(instance)) {
                    same.setTenants(new ArrayList<>());
                    same.setHosts(new ArrayList<>());
                    same.setArbitrations(new ArrayList<>());
                    same.setBinlogTenants(new ArrayList<>());
                } else {
                    // e.g. cluster 5 with tenants [t1] and cluster 5 with [t1, t2] give one
                    // instance with [t1, t2]; the merged instance is a clone, so the inputs stay
                    // unchanged.
                    same.setTenants(union(same.getTenants(), instance.getTenants(), AlarmTargetHelper::sameTenant));
                    same.setHosts(union(same.getHosts(), instance.getHosts(), AlarmTargetHelper::sameHost));
                    same.setArbitrations(union(same.getArbitrations(), instance.getArbitrations(),
                            AlarmTargetHelper::sameArbitration));
                    same.setBinlogTenants(union(same.getBinlogTenants(), instance.getBinlogTenants(),
                            AlarmTargetHelper::sameBinlogTenant));
                }
            }
        }
        // App type and scope come from the first non-null target; the other targets are not
        // checked against them.
        return AlarmTarget.builder().appType(first.getAppType()).scope(first.getScope())
                .includeTargets(merged).excludeTargets(new ArrayList<>()).build();
    }

    /**
     * Keeps the first list's order and appends clones of new items from the second; nulls in
     * either list are dropped.
     */
    private static <T> List<T> union(List<T> a, List<T> b, BiPredicate<T, T> same) {
        List<T> result = new ArrayList<>(nonNull(a));
        for (T item : nonNull(b)) {
            if (find(result, item, same) == null) {
                result.add(copyObject(item));
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ predicates

    /**
     * Whether the target is null or has no include instance.
     */
    public static boolean isEmptyAlarmTarget(AlarmTarget target) {
        // An empty include list counts as empty here although isAllAlarmTarget reads the same
        // target as every instance; the two differ only on null.
        return target == null || CollectionUtils.isEmpty(target.getIncludeTargets());
    }

    /**
     * Whether the list is empty or all its targets are.
     */
    public static boolean isEmptyAlarmTargets(List<AlarmTarget> targets) {
        // An empty list counts as empty, since allMatch over no elements is true.
        return targets == null || targets.stream().allMatch(AlarmTargetHelper::isEmptyAlarmTarget);
    }

    /**
     * Whether the target stands for every instance (it lists none).
     */
    public static boolean isAllAlarmTarget(AlarmTarget target) {
        return target != null && CollectionUtils.isEmpty(target.getIncludeTargets());
    }

    /**
     * Whether the target lists instances and each stands for its whole cluster.
     */
    public static boolean isInstanceAllAlarmTarget(AlarmTarget target) {
        // A null instance makes it false; each instance must list no tenants, hosts, arbitrations
        // or binlog tenants.
        return target != null && CollectionUtils.isNotEmpty(target.getIncludeTargets())
                && target.getIncludeTargets().stream().allMatch(i -> i != null && isWholeInstance(i));
    }

    /**
     * Whether the target covers anything that the search target names.
     */
    public static boolean isMatchAlarmTarget(QueryAlarmTarget query, AlarmTarget target) {
        // A null search target matches everything; a target whose app type and scope the search
        // fields do not fit never matches, even when it stands for every instance.
        if (query == null) {
            return true;
        }
        if (target == null || !queryFitsApp(query, target.getAppType(), target.getScope())) {
            return false;
        }
        if (CollectionUtils.isEmpty(target.getIncludeTargets())) {
            return true;
        }
        // An instance matches when it passes each search field it is tested on; one matching
        // instance is enough.
        return target.getIncludeTargets().stream().filter(Objects::nonNull)
                .anyMatch(i -> instanceMatchesQuery(query, i));
    }

    /**
     * Search fields of one app rule out targets of other apps: e.g. a database cluster name fails
     * on an OBPROXY target, and a log service cluster id fails on anything but LOG_SERVICE. A
     * search with none of these fields fits any app.
     */
    private static boolean queryFitsApp(QueryAlarmTarget q, OcpAppType appType, OcpAlarmScope scope) {
        boolean obFields = StringUtils.isNotEmpty(q.getObClusterName()) || StringUtils.isNotEmpty(q.getObClusterId())
                || CollectionUtils.isNotEmpty(q.getObTenantIds());
        boolean obproxyFields = StringUtils.isNotEmpty(q.getObproxyClusterName());
        boolean logServiceFields = StringUtils.isNotEmpty(q.getLogserviceClusterName())
                || StringUtils.isNotEmpty(q.getLogserviceClusterId());
        return (!obFields || isObLike(appType, scope)) && (!obproxyFields || isObproxyLike(appType, scope))
                && (!logServiceFields || appType == OcpAppType.LOG_SERVICE);
    }

    private static boolean instanceMatchesQuery(QueryAlarmTarget q, AlarmTargetInstance instance) {
        AlarmTargetCluster cluster = instance.getCluster();
        // Only the first non-empty cluster name is compared, in the order database, proxy, log
        // service, and it must equal the instance's exactly. Ids compare as text, so a searched
        // "05" does not match id 5.
        if (StringUtils.isNotEmpty(q.getObClusterName()) || StringUtils.isNotEmpty(q.getObproxyClusterName())
                || StringUtils.isNotEmpty(q.getLogserviceClusterName())) {
            String name = StringUtils.firstNonEmpty(q.getObClusterName(), q.getObproxyClusterName(),
                    q.getLogserviceClusterName());
            if (cluster == null || !name.equals(cluster.getName())) {
                return false;
            }
        }
        if (StringUtils.isNotEmpty(q.getObClusterId()) || StringUtils.isNotEmpty(q.getLogserviceClusterId())) {
            String id = StringUtils.firstNonEmpty(q.getObClusterId(), q.getLogserviceClusterId());
            if (cluster == null || cluster.getObClusterId() == null || !id.equals(cluster.getObClusterId().toString())) {
                return false;
            }
        }
        // Tenant ids restrict only instances that list tenants; an instance without tenants stands
        // for the whole cluster and passes.
        if (CollectionUtils.isNotEmpty(q.getObTenantIds()) && CollectionUtils.isNotEmpty(instance.getTenants())
                && instance.getTenants().stream().noneMatch(t -> t != null && t.getObTenantId() != null
                        && q.getObTenantIds().contains(t.getObTenantId().toString()))) {
            return false;
        }
        // Hosts and arbitration services both supply addresses, compared ignoring case; an
        // instance listing neither passes.
        if (CollectionUtils.isNotEmpty(q.getHostIps())) {
            List<String> ips = new ArrayList<>();
            nonNull(instance.getHosts()).forEach(h -> ips.add(h.getHostIp()));
            nonNull(instance.getArbitrations()).forEach(a -> ips.add(a.getSvrIp()));
            if (!ips.isEmpty() && ips.stream().noneMatch(ip -> containsIgnoreCase(q.getHostIps(), ip))) {
                return false;
            }
        }
        // Ports are tested only against listed arbitration services, compared as text.
        if (CollectionUtils.isNotEmpty(q.getSvrPorts()) && CollectionUtils.isNotEmpty(instance.getArbitrations())
                && instance.getArbitrations().stream().noneMatch(a -> a != null && a.getSvrPort() != null
                        && q.getSvrPorts().contains(a.getSvrPort().toString()))) {
            return false;
        }
        return true;
    }

    /**
     * Whether any target lists a host (or arbitration service) with the address.
     */
    public static boolean isAlarmTargetsContainHostIp(List<AlarmTarget> targets, String hostIp) {
        // A null list or empty address gives false; null targets, instances and parts are skipped.
        if (targets == null || StringUtils.isEmpty(hostIp)) {
            return false;
        }
        for (AlarmTarget target : targets) {
            if (target == null) {
                continue;
            }
            for (AlarmTargetInstance instance : nonNull(target.getIncludeTargets())) {
                // Both hosts and arbitration services count, and the comparison ignores case.
                if (nonNull(instance.getHosts()).stream().anyMatch(h -> hostIp.equalsIgnoreCase(h.getHostIp()))
                        || nonNull(instance.getArbitrations()).stream()
                                .anyMatch(a -> hostIp.equalsIgnoreCase(a.getSvrIp()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the tenant is the meta tenant of a user tenant.
     */
    public static boolean isMetaTenant(AlarmTargetTenant tenant) {
        return tenant != null && isMetaTenantName(tenant.getName());
    }

    /**
     * Whether the name is a meta tenant's: "META$" followed by the id of its user tenant.
     */
    public static boolean isMetaTenantName(String tenantName) {
        // Only the prefix is tested, so any name starting with "META$" counts, "META$" alone
        // included; null gives false.
        return tenantName != null && tenantName.startsWith(META_TENANT_PREFIX);
    }

    // ------------------------------------------------------------------ keys

    /**
     * The keys of the units a target covers, in the form an alarm is keyed by its labels:
     * "C_cluster-id" for database and proxy clusters (empty for other apps), followed by
     * "_T_tenant-tenantId" per tenant or "_H_ip" per host or arbitration service.
     */
    public static Collection<String> getAlarmTargetKeys(AlarmTarget target) {
        // A LinkedHashSet drops repeated keys and keeps first-seen order; a null target gives an
        // empty set.
        Set<String> keys = new LinkedHashSet<>();
        if (target == null) {
            return keys;
        }
        for (AlarmTargetInstance instance : nonNull(target.getIncludeTargets())) {
            String prefix = "";
            // Only database and proxy clusters give a prefix, e.g. cluster c1 with id 5 gives
            // "C_c1-5"; String.format writes a null name or id as "null".
            if ((target.getAppType() == OcpAppType.OCEANBASE || target.getAppType() == OcpAppType.OBPROXY)
                    && instance.getCluster() != null) {
                prefix = String.format("C_%s-%s", instance.getCluster().getName(),
                        instance.getCluster().getObClusterId());
            }
            // One part kind is used per instance, tried in the order tenants, hosts, arbitration
            // services: e.g. tenant t1 with id 1001 gives "C_c1-5_T_t1-1001", host ip1 gives
            // "C_c1-5_H_ip1", and under LOG_SERVICE, with no prefix, "_H_ip1". Binlog tenants are
            // not keyed; a whole instance gives the bare prefix, or nothing without one.
            if (CollectionUtils.isNotEmpty(instance.getTenants())) {
                for (AlarmTargetTenant tenant : nonNull(instance.getTenants())) {
                    keys.add(String.format("%s_T_%s-%s", prefix, tenant.getName(), tenant.getObTenantId()));
                }
            } else if (CollectionUtils.isNotEmpty(instance.getHosts())) {
                for (AlarmTargetHost host : nonNull(instance.getHosts())) {
                    keys.add(String.format("%s_H_%s", prefix, host.getHostIp()));
                }
            } else if (CollectionUtils.isNotEmpty(instance.getArbitrations())) {
                for (Arbitration arbitration : nonNull(instance.getArbitrations())) {
                    keys.add(String.format("%s_H_%s", prefix, arbitration.getSvrIp()));
                }
            } else if (!prefix.isEmpty()) {
                keys.add(prefix);
            }
        }
        return keys;
    }

    /**
     * The keys of all the targets.
     */
    public static List<String> getAlarmTargetsKeys(List<AlarmTarget> targets) {
        // Keys repeated across targets are kept, unlike within one target.
        List<String> keys = new ArrayList<>();
        for (AlarmTarget target : nonNull(targets)) {
            keys.addAll(getAlarmTargetKeys(target));
        }
        return keys;
    }

    /**
     * The search key stored with an alarm: "Cluster_name-id" when the instance has a cluster,
     * else "Host_ip" or "Arbitration_ip:port", else "Null".
     */
    public static String getAlarmTargetInstanceKey(AlarmTargetInstance instance) {
        if (instance == null) {
            return "Null";
        }
        AlarmTargetCluster cluster = instance.getCluster();
        // A cluster counts when it has a name or an id, e.g. name c1 without id gives
        // "Cluster_c1-null". Failing that, only the first host or arbitration service is used.
        if (cluster != null && (StringUtils.isNotEmpty(cluster.getName()) || cluster.getObClusterId() != null)) {
            return clusterKey(cluster.getName(), cluster.getObClusterId() == null ? null
                    : cluster.getObClusterId().toString());
        }
        if (CollectionUtils.isNotEmpty(instance.getHosts()) && instance.getHosts().get(0) != null) {
            return hostKey(instance.getHosts().get(0).getHostIp());
        }
        if (CollectionUtils.isNotEmpty(instance.getArbitrations()) && instance.getArbitrations().get(0) != null) {
            Arbitration arbitration = instance.getArbitrations().get(0);
            return arbitrationKey(arbitration.getSvrIp(),
                    arbitration.getSvrPort() == null ? null : arbitration.getSvrPort().toString());
        }
        return "Null";
    }

    /**
     * The search keys (see {@link #getAlarmTargetInstanceKey(AlarmTargetInstance)}) of the alarms
     * of the app type and scope that the search target names. Proxy clusters, named without
     * their id, give none.
     */
    public static Collection<String> getAlarmTargetInstanceKey(QueryAlarmTarget query, OcpAppType appType,
            OcpAlarmScope scope) {
        Set<String> keys = new LinkedHashSet<>();
        if (query == null) {
            return keys;
        }
        // Arbitration scopes give one key per pair of searched address and port, e.g. addresses
        // [ip1] and ports [2882, 2883] give "Arbitration_ip1:2882" and "Arbitration_ip1:2883"; no
        // ports gives none.
        if (scope == OcpAlarmScope.ARBITRATION || scope == OcpAlarmScope.ARBITRATION_LOG) {
            for (String ip : nonNull(query.getHostIps())) {
                for (String port : nonNull(query.getSvrPorts())) {
                    keys.add(arbitrationKey(ip, port));
                }
            }
        }
        // Database-like scopes (ARBITRATION_LOG included) add a cluster key only when both name
        // and id are searched, as the stored key holds both.
        if (isObLike(appType, scope)) {
            if (StringUtils.isNotEmpty(query.getObClusterName()) && StringUtils.isNotEmpty(query.getObClusterId())) {
                keys.add(clusterKey(query.getObClusterName(), query.getObClusterId()));
            }
        } else if (appType == OcpAppType.LOG_SERVICE) {
            if (StringUtils.isNotEmpty(query.getLogserviceClusterName())
                    && StringUtils.isNotEmpty(query.getLogserviceClusterId())) {
                keys.add(clusterKey(query.getLogserviceClusterName(), query.getLogserviceClusterId()));
            }
        } else if (!isObproxyLike(appType, scope) && appType != OcpAppType.BINLOG
                && scope != OcpAlarmScope.CLUSTER) {
            // Host keys are made only for apps that are not database-like, proxy, log service or
            // binlog, and only outside the CLUSTER scope.
            for (String ip : nonNull(query.getHostIps())) {
                keys.add(hostKey(ip));
            }
        }
        return keys;
    }

    private static String clusterKey(String name, String id) {
        return String.format("Cluster_%s-%s", name, id);
    }

    private static String hostKey(String ip) {
        return "Host_" + ip;
    }

    private static String arbitrationKey(String ip, String port) {
        return String.format("Arbitration_%s:%s", ip, port);
    }

    /**
     * The inventory ids of the resources an alarm is about, under the label keys of the resource
     * tags: "__ob_cluster.id", "__obproxy_cluster.id", "__ob_tenant.id" and "__host.id". Ids come
     * from the known targets, else from the labels.
     */
    public static Map<String, String> getAlarmTargetIds(OcpAppType appType, OcpAlarmScope scope, OcpLabels labels,
            AlarmTarget all) {
        // No labels give an empty map. all may be null, in which case fill does nothing and ids
        // come from the labels alone.
        Map<String, String> ids = new LinkedHashMap<>();
        if (labels == null) {
            return ids;
        }
        AlarmTarget built = buildAlarmTarget(appType, scope, labels);
        fill(built, all);
        // Safe to read element 0: buildAlarmTarget always returns one include instance.
        AlarmTargetInstance instance = built.getIncludeTargets().get(0);
        AlarmTargetCluster cluster = instance.getCluster();
        // Only database and proxy cluster ids are reported; log service and binlog cluster ids are
        // not put.
        if (cluster != null && cluster.getObClusterId() != null) {
            if (isObLike(appType, scope)) {
                ids.put("__ob_cluster.id", cluster.getObClusterId().toString());
            } else if (isObproxyLike(appType, scope)) {
                ids.put("__obproxy_cluster.id", cluster.getObClusterId().toString());
            }
        }
        // A built target holds at most one tenant, so at most one tenant id is put.
        for (AlarmTargetTenant tenant : nonNull(instance.getTenants())) {
            if (tenant.getObTenantId() != null) {
                ids.put("__ob_tenant.id", tenant.getObTenantId().toString());
            }
        }
        // The host id is looked up across all known instances by svr_ip alone, never within the
        // paired cluster only and never from the labels.
        AlarmTargetHost host = null;
        if (StringUtils.isNotEmpty(labels.get(KEY_SVR_IP)) && all != null
                && CollectionUtils.isNotEmpty(all.getIncludeTargets())) {
            host = findHost(null, all, AlarmTargetHost.builder().hostIp(labels.get(KEY_SVR_IP)).build());
        }
        if (host != null && host.getId() != null) {
            ids.put("__host.id", host.getId().toString());
        }
        return ids;
    }

    /**
     * The key of a tenant served by a binlog cluster:
     * "binlog_cluster-binlog_cluster_id/ob_cluster_name-ob_cluster_id-tenant_name".
     */
    public static String getBinlogTenantUKByOBId(AlarmTargetCluster cluster, BinlogOBTenant tenant) {
        // Null cluster or tenant fields are written as "null"; e.g. binlog cluster b1 with id 7
        // serving tenant t1 of cluster c1 with id 5 gives "b1-7/c1-5-t1".
        return String.format("%s-%s/%s-%s-%s",
                cluster == null ? null : cluster.getName(),
                cluster == null ? null : cluster.getObClusterId(),
                tenant == null ? null : tenant.getObClusterName(),
                tenant == null ? null : tenant.getObClusterId(),
                tenant == null ? null : tenant.getTenantName());
    }

    /**
     * The time the targets under the key last changed: a new time when their text differs from
     * the previous call's, the kept time otherwise.
     */
    public static OffsetDateTime getAlarmTargetsVersion(String key, List<AlarmTarget> targets) {
        // The targets' JSON texts are sorted before joining, so the same targets in another order
        // give the same text and keep the version; null targets are dropped.
        String text = nonNull(targets).stream().map(AlarmTargetHelper::toString).sorted()
                .collect(Collectors.joining(","));
        // compute runs atomically per key, so concurrent callers with the same text get one time.
        // The key must not be null, since ConcurrentHashMap rejects null keys; entries are only
        // replaced, never removed.
        TargetsVersion version = TARGETS_VERSIONS.compute(key, (k, current) ->
                current != null && current.text.equals(text) ? current : new TargetsVersion(text, OffsetDateTime.now()));
        return version.time;
    }

    /**
     * A stable text of the target (its JSON).
     */
    public static String toString(AlarmTarget target) {
        return JsonUtils.toJsonString(target);
    }

    // ------------------------------------------------------------------ search strings

    /**
     * The search string of a cluster summary link: its cluster, tenants (or the queried tenant)
     * and hosts; "" when none is given.
     */
    public static String buildTarget(AlarmSummaryQueryParams params, List<String> tenantNames, List<String> hostIps) {
        // e.g. cluster c1 with id "5", tenant names [t1, t2] and hosts [ip1] give
        // "ob_cluster_name=c1;ob_cluster_id=5;tenant_name=t1~t2;svr_ip=ip1".
        Map<String, List<String>> pairs = new LinkedHashMap<>();
        if (params != null) {
            put(pairs, KEY_OB_CLUSTER_NAME, params.getObClusterName());
            put(pairs, KEY_OB_CLUSTER_ID, params.getObClusterId());
        }
        // Given tenant names replace the queried tenant name; null params skip the cluster and the
        // queried tenant.
        if (CollectionUtils.isNotEmpty(tenantNames)) {
            tenantNames.forEach(t -> put(pairs, KEY_TENANT_NAME, t));
        } else if (params != null) {
            put(pairs, KEY_TENANT_NAME, params.getObTenantName());
        }
        if (hostIps != null) {
            hostIps.forEach(ip -> put(pairs, KEY_SVR_IP, ip));
        }
        return formatSearchString(pairs);
    }

    /**
     * The search string of one target; blank arguments are left out, and all blank gives "".
     */
    public static String buildAlarmTargetSearchLabel(String obClusterName, String obClusterId, String tenantName,
            String obproxyClusterName, String hostIp, String svrPort) {
        Map<String, List<String>> pairs = new LinkedHashMap<>();
        put(pairs, KEY_OB_CLUSTER_NAME, obClusterName);
        put(pairs, KEY_OB_CLUSTER_ID, obClusterId);
        put(pairs, KEY_TENANT_NAME, tenantName);
        put(pairs, KEY_OBPROXY_CLUSTER, obproxyClusterName);
        put(pairs, KEY_SVR_IP, hostIp);
        put(pairs, KEY_SVR_PORT, svrPort);
        return formatSearchString(pairs);
    }

    /**
     * Adds a non-blank value to the search string pairs under the key.
     */
    public static void put(Map<String, List<String>> pairs, String key, String value) {
        // Blank values are dropped and others trimmed; repeated values are kept. Values are not
        // escaped, so one holding ";" or "~" does not read back as one value.
        if (StringUtils.isNotBlank(value)) {
            pairs.computeIfAbsent(key, k -> new ArrayList<>()).add(value.trim());
        }
    }

    /**
     * The search string of the pairs: "key=value~value;key=value".
     */
    public static String formatSearchString(Map<String, List<String>> pairs) {
        // Pairs are written in the map's iteration order, which is why the callers here use
        // LinkedHashMap; keys with empty lists are skipped, and an empty map gives "".
        return pairs.entrySet().stream()
                .filter(e -> !e.getValue().isEmpty())
                .map(e -> e.getKey() + "=" + String.join(LIST_SEPARATOR, e.getValue()))
                .collect(Collectors.joining(PAIR_SEPARATOR));
    }

    /**
     * The search targets of the strings; strings that cannot be read are left out.
     */
    public static List<QueryAlarmTarget> parseTarget2AlarmTargets(AlarmTarget obTargets, AlarmTarget obproxyTargets,
            List<String> targets) {
        // Strings read as null (blank, no known key, or only unknown tenants) are left out; order
        // follows the input.
        List<QueryAlarmTarget> result = new ArrayList<>();
        for (String target : nonNull(targets)) {
            QueryAlarmTarget query = parseTarget2AlarmTarget(obTargets, obproxyTargets, target);
            if (query != null) {
                result.add(query);
            }
        }
        return result;
    }

    /**
     * Reads a search string. A database cluster named by only its name or only its id gets the
     * other from the known database tenants (obTargets), and tenant names become tenant ids the
     * same way. Null when the string holds no known key, or names tenants none of which is known.
     */
    public static QueryAlarmTarget parseTarget2AlarmTarget(AlarmTarget obTargets, AlarmTarget obproxyTargets,
            String target) {
        if (StringUtils.isBlank(target)) {
            return null;
        }
        Map<String, List<String>> pairs = new LinkedHashMap<>();
        // Each ";" piece is one pair; pieces without "=" or starting with it, such as "abc" or
        // "=x", are skipped, and a value may itself hold "=" since only the first one splits.
        for (String pair : target.split(PAIR_SEPARATOR)) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq).trim();
            // Keys are trimmed before the lookup; values are trimmed, and blank ones dropped, by
            // put.
            if (!SEARCH_KEYS.contains(key)) {
                continue;
            }
            for (String value : pair.substring(eq + 1).split(LIST_SEPARATOR)) {
                put(pairs, key, value);
            }
        }
        // A string with no known key holding a non-blank value gives null.
        if (pairs.isEmpty()) {
            return null;
        }
        // Only the first name and id are used even when the pair lists several.
        String clusterName = first(pairs.get(KEY_OB_CLUSTER_NAME));
        String clusterId = first(pairs.get(KEY_OB_CLUSTER_ID));
        AlarmTargetInstance knownCluster = null;
        // e.g. "ob_cluster_name=c1" with a known cluster c1 of id 5 gives cluster id "5"; a given
        // value is never replaced. An id that does not parse becomes null in the wanted cluster,
        // so matching falls back to the name.
        if ((clusterName != null || clusterId != null) && obTargets != null) {
            AlarmTargetCluster wanted = AlarmTargetCluster.builder().name(clusterName)
                    .obClusterId(parseLong(clusterId)).build();
            knownCluster = find(nonNull(obTargets.getIncludeTargets()), AlarmTargetInstance.builder()
                    .cluster(wanted).build(), (a, b) -> sameCluster(a.getCluster(), b.getCluster()));
            if (knownCluster != null && knownCluster.getCluster() != null) {
                clusterName = clusterName == null ? knownCluster.getCluster().getName() : clusterName;
                clusterId = clusterId == null && knownCluster.getCluster().getObClusterId() != null
                        ? knownCluster.getCluster().getObClusterId().toString() : clusterId;
            }
        }
        // Wrapped in a new list because nonNull may return the unmodifiable empty list and ids are
        // added below; ids given directly come first, then those found by name.
        List<String> tenantIds = new ArrayList<>(nonNull(pairs.get(KEY_OB_TENANT_ID)));
        List<String> tenantNames = nonNull(pairs.get(KEY_TENANT_NAME));
        if (!tenantNames.isEmpty()) {
            // Tenant names are looked up in the matched cluster only, or across every known
            // instance when no cluster matched; the first instance with a tenant of that name and
            // an id wins.
            List<AlarmTargetInstance> candidates = knownCluster != null ? Collections.singletonList(knownCluster)
                    : obTargets == null ? Collections.emptyList() : nonNull(obTargets.getIncludeTargets());
            int resolved = 0;
            for (String tenantName : tenantNames) {
                for (AlarmTargetInstance instance : candidates) {
                    AlarmTargetTenant tenant = find(nonNull(instance.getTenants()),
                            AlarmTargetTenant.builder().name(tenantName).build(), AlarmTargetHelper::sameTenant);
                    if (tenant != null && tenant.getObTenantId() != null) {
                        tenantIds.add(tenant.getObTenantId().toString());
                        resolved++;
                        break;
                    }
                }
            }
            // e.g. "tenant_name=t1~t2" with only t1 known keeps t1's id and goes on; with neither
            // known the whole string gives null. The names themselves never reach the result.
            if (resolved == 0) {
                return null;
            }
        }
        // Proxy and log service values are taken as written, without lookup; absent host and port
        // lists stay null.
        return QueryAlarmTarget.builder()
                .obClusterName(clusterName)
                .obClusterId(clusterId)
                .obTenantIds(tenantIds.isEmpty() ? null : tenantIds)
                .obproxyClusterName(first(pairs.get(KEY_OBPROXY_CLUSTER)))
                .hostIps(pairs.get(KEY_SVR_IP))
                .svrPorts(pairs.get(KEY_SVR_PORT))
                .logserviceClusterName(first(pairs.get(KEY_LOGSERVICE_CLUSTER)))
                .logserviceClusterId(first(pairs.get(KEY_LOGSERVICE_CLUSTER_ID)))
                .build();
    }

    // ------------------------------------------------------------------ small helpers

    private static boolean isObLike(OcpAppType appType, OcpAlarmScope scope) {
        // Database-like: the OCEANBASE app, or the database and arbitration log scopes under any
        // app type.
        return appType == OcpAppType.OCEANBASE || scope == OcpAlarmScope.OCEANBASELOG
                || scope == OcpAlarmScope.ARBITRATION_LOG;
    }

    private static boolean isObproxyLike(OcpAppType appType, OcpAlarmScope scope) {
        // Database-like wins, so an OBPROXY target with OCEANBASELOG scope counts as
        // database-like, not proxy-like.
        return !isObLike(appType, scope) && (appType == OcpAppType.OBPROXY || scope == OcpAlarmScope.OBPROXYLOG);
    }

    private static boolean isHostScope(OcpAlarmScope scope) {
        // Host scopes: the plain HOST scope and the three log scopes that are read per host.
        return scope == OcpAlarmScope.HOST || scope == OcpAlarmScope.OCEANBASELOG
                || scope == OcpAlarmScope.OBPROXYLOG || scope == OcpAlarmScope.HOSTLOG;
    }

    /**
     * Null and empty lists count alike; the instance itself must not be null.
     */
    private static boolean isWholeInstance(AlarmTargetInstance instance) {
        return CollectionUtils.isEmpty(instance.getTenants()) && CollectionUtils.isEmpty(instance.getHosts())
                && CollectionUtils.isEmpty(instance.getArbitrations())
                && CollectionUtils.isEmpty(instance.getBinlogTenants());
    }

    /**
     * The first known instance of the same cluster; a cluster-less instance pairs with the first
     * cluster-less known one.
     */
    private static AlarmTargetInstance findInstance(AlarmTarget all, AlarmTargetInstance instance) {
        if (all == null || instance == null) {
            return null;
        }
        return find(nonNull(all.getIncludeTargets()), instance, (a, b) -> sameCluster(a.getCluster(), b.getCluster()));
    }

    /**
     * Clusters are the same when their ids are equal, or, lacking an id on either side, their
     * names; two missing clusters (host-only instances) are the same.
     */
    private static boolean sameCluster(AlarmTargetCluster a, AlarmTargetCluster b) {
        if (a == null || b == null) {
            return a == null && b == null;
        }
        // e.g. ids 5 and 5 match whatever the names; id 5 named c1 against a cluster named c1
        // without id compares names and matches; ids 5 and 6 never match.
        if (a.getObClusterId() != null && b.getObClusterId() != null) {
            return a.getObClusterId().equals(b.getObClusterId());
        }
        return a.getName() != null && a.getName().equals(b.getName());
    }

    /**
     * Both tenants must be non-null, which find guarantees. e.g. ids 1001 and 1001 match whatever
     * the names; id 1001 against a name-only t1 compares names.
     */
    private static boolean sameTenant(AlarmTargetTenant a, AlarmTargetTenant b) {
        if (a.getObTenantId() != null && b.getObTenantId() != null) {
            return a.getObTenantId().equals(b.getObTenantId());
        }
        return a.getName() != null && a.getName().equals(b.getName());
    }

    /**
     * Ids win when both hosts have one; otherwise IPs are compared ignoring case, and a null IP on
     * the first host never matches.
     */
    private static boolean sameHost(AlarmTargetHost a, AlarmTargetHost b) {
        if (a.getId() != null && b.getId() != null) {
            return a.getId().equals(b.getId());
        }
        return a.getHostIp() != null && a.getHostIp().equalsIgnoreCase(b.getHostIp());
    }

    /**
     * Addresses win when both have one; otherwise IP and port must both be equal, two nulls
     * counting as equal.
     */
    private static boolean sameArbitration(Arbitration a, Arbitration b) {
        if (a.getAddressV2() != null && b.getAddressV2() != null) {
            return a.getAddressV2().equals(b.getAddressV2());
        }
        return Objects.equals(a.getSvrIp(), b.getSvrIp()) && Objects.equals(a.getSvrPort(), b.getSvrPort());
    }

    /**
     * All three fields must be equal, two nulls counting as equal; there is no id to prefer.
     */
    private static boolean sameBinlogTenant(BinlogOBTenant a, BinlogOBTenant b) {
        return Objects.equals(a.getObClusterName(), b.getObClusterName())
                && Objects.equals(a.getObClusterId(), b.getObClusterId())
                && Objects.equals(a.getTenantName(), b.getTenantName());
    }

    /**
     * The first match in list order, with the list item as the predicate's first argument; null
     * items are skipped, and a null list or wanted value gives null.
     */
    private static <T> T find(List<T> items, T wanted, BiPredicate<T, T> same) {
        if (items == null || wanted == null) {
            return null;
        }
        for (T item : items) {
            if (item != null && same.test(item, wanted)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns a new filtered list, or the shared unmodifiable empty list for null, so callers must
     * copy before adding.
     */
    private static <T> List<T> nonNull(List<T> items) {
        return items == null ? Collections.emptyList()
                : items.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * A null value gives false; the list itself must not be null.
     */
    private static boolean containsIgnoreCase(List<String> values, String value) {
        return value != null && values.stream().anyMatch(value::equalsIgnoreCase);
    }

    /**
     * The first element, or null for a null or empty list.
     */
    private static String first(List<String> values) {
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * Blank or non-numeric text gives null rather than an exception, e.g. " 5 " gives 5 and "abc"
     * gives null.
     */
    private static Long parseLong(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static AlarmTargetCluster cluster(String id, String name) {
        return AlarmTargetCluster.builder().obClusterId(parseLong(id)).name(name).build();
    }

    private static Arbitration arbitration(String ip, String port) {
        Integer svrPort = null;
        Long parsedPort = parseLong(port);
        // The port is parsed as a Long and narrowed with intValue, so a number beyond int range
        // wraps instead of failing.
        if (parsedPort != null) {
            svrPort = parsedPort.intValue();
        }
        // The address uses the raw port text, so it is set whenever IP and port are non-null, even
        // when the port does not parse and svrPort stays null.
        return Arbitration.builder().svrIp(ip).svrPort(svrPort)
                .addressV2(ip == null || port == null ? null : IPUtils.serverName(ip, port)).build();
    }

    /**
     * A mutable one-host list, so later code may add to it or replace its hosts.
     */
    private static List<AlarmTargetHost> hostsOf(String ip) {
        return new ArrayList<>(Collections.singletonList(AlarmTargetHost.builder().hostIp(ip).build()));
    }

    /**
     * Items must not be null; each element is cloned by copyObject.
     */
    private static <T> List<T> copyList(List<T> items) {
        return items.stream().map(AlarmTargetHelper::copyObject).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static <T> T copyObject(T value) {
        // The clone uses the runtime class, so the unchecked cast holds and subclasses stay
        // subclasses; null stays null.
        return value == null ? null : JsonUtils.clone(value, (Class<T>) value.getClass());
    }

    /**
     * Immutable pair of the joined targets text and the time it was first seen under a key; a
     * change of text replaces the whole pair.
     */
    private static final class TargetsVersion {
        private final String text;
        private final OffsetDateTime time;

        private TargetsVersion(String text, OffsetDateTime time) {
            this.text = text;
            this.time = time;
        }
    }
}
