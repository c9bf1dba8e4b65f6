/*
 * Saves a cluster, a tenant in it and a host into the inventory tables. It then refreshes the
 * alarm target service and the host alarm wrapper, and checks that both registries hold the new
 * rows. The tenant targets are matched by cluster name and the host targets by IP, and the version
 * of the target service must move forward. Finally fixHostLabel is checked to fill in host name
 * and count from a server_ips label.
 */
package com.veldevel.ocp.core.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.AlarmTestFixtures;
import com.veldevel.ocp.alarm.IHostAlarmWrapperService;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * The target and host registries, filled from the inventory tables.
 */
@SpringBootTest
@ActiveProfiles("test")
class InventoryAlarmTargetsTest {

    @Autowired
    private AlarmTargetService alarmTargetService;

    @Autowired
    private IHostAlarmWrapperService hostAlarmWrapperService;

    @Autowired
    private ObClusterOverviewRepository clusterRepository;

    @Autowired
    private ObTenantRepository tenantRepository;

    @Autowired
    private HostOverviewRepository hostRepository;

    @Test
    void registriesHoldTheInventoryAfterRefresh() {
        // Read before anything is saved, so that the refresh below can be compared against it.
        OffsetDateTime before = alarmTargetService.version();
        String u = AlarmTestFixtures.unique("inv");
        ObClusterOverviewEntity cluster = clusterRepository.save(ObClusterOverviewEntity.builder().name("c" + u)
                .obClusterId(System.nanoTime() % 1_000_000_000L).build());
        // The tenant points at the saved cluster's generated id, not at its obClusterId.
        tenantRepository.save(ObTenantEntity.builder().clusterId(cluster.getId()).obTenantId(1002L).name("t" + u)
                .build());
        String ip = AlarmTestFixtures.uniqueIp();
        hostRepository.save(HostOverviewEntity.builder().name("h" + u).ip(ip).build());

        // The new rows show up only after these refreshes, and each service has to be refreshed on
        // its own.
        alarmTargetService.refresh();
        hostAlarmWrapperService.refresh();

        // get fails the test with NoSuchElementException if the new cluster has no target.
        AlarmTargetInstance instance = alarmTargetService.getAlarmTarget(OcpAppType.OCEANBASE, OcpAlarmScope.TENANT)
                .getIncludeTargets().stream().filter(t -> t.getCluster().getName().equals(cluster.getName()))
                .findFirst().get();
        assertEquals(cluster.getObClusterId(), instance.getCluster().getObClusterId());
        // The cluster has only this tenant, so index 0 is the one saved above.
        assertEquals("t" + u, instance.getTenants().get(0).getName());
        // The first host-scope target holds the hosts list, which must contain the new IP.
        assertTrue(alarmTargetService.getAlarmTarget(OcpAppType.OCP, OcpAlarmScope.HOST).getIncludeTargets().get(0)
                .getHosts().stream().anyMatch(h -> ip.equals(h.getHostIp())));
        // isAfter is strict: an unchanged version fails.
        assertTrue(alarmTargetService.version().isAfter(before));

        // Copied into a HashMap, since fixHostLabel writes into the map and Map.of is immutable.
        Map<String, String> labels = new HashMap<>(Map.of("server_ips", ip + ", 10.0.0.254"));
        hostAlarmWrapperService.fixHostLabel(labels);
        assertEquals("h" + u, labels.get("host_name"));
        // host_count is 2 for the two addresses in server_ips, while host_name comes from the host
        // saved above.
        assertEquals("2", labels.get("host_count"));
    }
}
