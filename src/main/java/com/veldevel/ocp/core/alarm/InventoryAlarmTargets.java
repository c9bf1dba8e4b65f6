/*
 * Builds alarm target instance lists from the inventory repositories and binds each list builder
 * to one or more app type and scope pairs. The builders read whole tables on every call and order
 * their output by inventory id, so repeated refreshes give a stable order. Several pairs share one
 * builder, so the cluster scope of a product and its host or log scope get the same cluster
 * instances. Registration needs every repository and service injected first, which is why it runs
 * as a post-construct step.
 */
package com.veldevel.ocp.core.alarm;

import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.IHostAlarmWrapperService;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance.AlarmTargetCluster;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance.AlarmTargetHost;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance.AlarmTargetTenant;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.logservice.repository.LogServiceClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import jakarta.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The alarm targets of the managed inventory: database clusters with their tenants, proxy clusters,
 * log service clusters and hosts. At start it hands one provider per app type and scope to the
 * alarm target service, and the host provider to the host wrapper service; they read the inventory
 * tables whenever those services refresh. A database cluster is named by the id it reports
 * (label ob_cluster_id); proxy and log service clusters by their inventory id.
 */
@Slf4j
@Component
public class InventoryAlarmTargets {

    @Autowired
    private AlarmTargetService alarmTargetService;

    @Autowired
    private IHostAlarmWrapperService hostAlarmWrapperService;

    /**
     * The same bean that register passes to the host wrapper service; it reads the host table on
     * its own, apart from hosts() below.
     */
    @Autowired
    private InventoryHostAlarmInfoProvider hostAlarmInfoProvider;

    @Autowired
    private ObClusterOverviewRepository obClusterOverviewRepository;

    @Autowired
    private ObTenantRepository obTenantRepository;

    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;

    @Autowired
    private LogServiceClusterRepository logServiceClusterRepository;

    @Autowired
    private HostOverviewRepository hostOverviewRepository;

    /**
     * Each pair gets a new provider around a method reference, so nothing is read here. A pair
     * whose builder returns an empty list yields a null target at refresh time rather than
     * failing.
     */
    @PostConstruct
    public void register() {
        add(OcpAppType.OCEANBASE, OcpAlarmScope.CLUSTER, this::obClusters);
        add(OcpAppType.OCEANBASE, OcpAlarmScope.TENANT, this::obTenants);
        // Database, proxy and log service host scopes receive cluster instances, not host lists;
        // only the platform app type and the host log scope get hosts().
        add(OcpAppType.OCEANBASE, OcpAlarmScope.HOST, this::obClusters);
        add(OcpAppType.LOG, OcpAlarmScope.OCEANBASELOG, this::obClusters);
        add(OcpAppType.OBPROXY, OcpAlarmScope.CLUSTER, this::obproxyClusters);
        add(OcpAppType.OBPROXY, OcpAlarmScope.HOST, this::obproxyClusters);
        add(OcpAppType.LOG, OcpAlarmScope.OBPROXYLOG, this::obproxyClusters);
        add(OcpAppType.LOG_SERVICE, OcpAlarmScope.CLUSTER, this::logServiceClusters);
        add(OcpAppType.LOG_SERVICE, OcpAlarmScope.HOST, this::logServiceClusters);
        add(OcpAppType.OCP, OcpAlarmScope.HOST, this::hosts);
        add(OcpAppType.LOG, OcpAlarmScope.HOSTLOG, this::hosts);
        hostAlarmWrapperService.addHostAlarmInfoProvider(hostAlarmInfoProvider);
        log.info("inventory alarm target providers registered");
    }

    /**
     * The supplier is kept unevaluated; it runs only when the alarm target service asks the
     * provider for its target.
     */
    private void add(OcpAppType appType, OcpAlarmScope scope, Supplier<List<AlarmTargetInstance>> instances) {
        alarmTargetService.addAlarmTargetProvider(new InventoryAlarmTargetProvider(appType, scope, instances));
    }

    /**
     * One instance per database cluster, standing for the whole cluster.
     */
    List<AlarmTargetInstance> obClusters() {
        // Ordered by row id, while the cluster inside each instance carries the reported cluster
        // id; the two ids are distinct.
        return sorted(obClusterOverviewRepository.findAll()).stream()
                .map(cluster -> AlarmTargetInstance.builder().cluster(obCluster(cluster)).build())
                .collect(Collectors.toList());
    }

    /**
     * One instance per database cluster with its tenants.
     */
    List<AlarmTargetInstance> obTenants() {
        // Tenants are sorted by row id before grouping, and groupingBy keeps that order within
        // each group. The map key is the tenant's cluster id, which is matched below against the
        // cluster row id (getId), not the reported cluster id.
        Map<Long, List<ObTenantEntity>> tenantsByCluster = obTenantRepository.findAll().stream()
                .sorted(Comparator.comparing(ObTenantEntity::getId))
                .collect(Collectors.groupingBy(ObTenantEntity::getClusterId));
        List<AlarmTargetInstance> instances = new ArrayList<>();
        for (ObClusterOverviewEntity cluster : sorted(obClusterOverviewRepository.findAll())) {
            // A cluster without tenants still gets an instance with an empty tenant list, and
            // tenants of an unknown cluster are dropped. Example: tenants of cluster rows 3 and 9
            // with cluster rows 3 and 5 give instances for 3 (its tenants) and 5 (none); the
            // tenant of 9 appears nowhere.
            List<AlarmTargetTenant> tenants = tenantsByCluster.getOrDefault(cluster.getId(), new ArrayList<>())
                    .stream()
                    .map(t -> AlarmTargetTenant.builder().obTenantId(t.getObTenantId()).name(t.getName()).build())
                    .collect(Collectors.toList());
            instances.add(AlarmTargetInstance.builder().cluster(obCluster(cluster)).tenants(tenants).build());
        }
        return instances;
    }

    List<AlarmTargetInstance> obproxyClusters() {
        // The proxy cluster's inventory id goes into the obClusterId field, and sorting happens
        // after mapping, on that same id.
        return obproxyClusterRepository.findAll().stream()
                .map(t -> cluster(t.getId(), t.getName()))
                .sorted(Comparator.comparing(t -> t.getCluster().getObClusterId()))
                .collect(Collectors.toList());
    }

    List<AlarmTargetInstance> logServiceClusters() {
        // Same shape as the proxy clusters: the log service cluster's inventory id fills
        // obClusterId and sets the order.
        return logServiceClusterRepository.findAll().stream()
                .map(t -> cluster(t.getId(), t.getName()))
                .sorted(Comparator.comparing(t -> t.getCluster().getObClusterId()))
                .collect(Collectors.toList());
    }

    /**
     * One instance holding every host.
     */
    List<AlarmTargetInstance> hosts() {
        // Only the id and IP of each host are kept, sorted by id; the host name is not carried.
        List<AlarmTargetHost> hosts = hostOverviewRepository.findAll().stream()
                .sorted(Comparator.comparing(t -> t.getId()))
                .map(t -> AlarmTargetHost.builder().id(t.getId()).hostIp(t.getIp()).build())
                .collect(Collectors.toList());
        List<AlarmTargetInstance> instances = new ArrayList<>();
        // An empty host table gives an empty list, so the provider reports no target instead of an
        // instance with no hosts.
        if (!hosts.isEmpty()) {
            instances.add(AlarmTargetInstance.builder().hosts(hosts).build());
        }
        return instances;
    }

    /**
     * Sorts a copy, leaving the repository's list untouched.
     */
    private static List<ObClusterOverviewEntity> sorted(List<ObClusterOverviewEntity> clusters) {
        List<ObClusterOverviewEntity> result = new ArrayList<>(clusters);
        result.sort(Comparator.comparing(ObClusterOverviewEntity::getId));
        return result;
    }

    /**
     * Uses the id the cluster reports, not its inventory row id, unlike cluster(Long, String)
     * below.
     */
    private static AlarmTargetCluster obCluster(ObClusterOverviewEntity cluster) {
        return AlarmTargetCluster.builder().obClusterId(cluster.getObClusterId()).name(cluster.getName()).build();
    }

    /**
     * Places an inventory id in the same field where database clusters hold their reported id.
     */
    private static AlarmTargetInstance cluster(Long id, String name) {
        return AlarmTargetInstance.builder()
                .cluster(AlarmTargetCluster.builder().obClusterId(id).name(name).build())
                .build();
    }
}
