/*
 * Raises one alarm on a fresh cluster, rebuilds the summaries on another thread, then reads them
 * back grouped by scope and by level. Running the refresh through CompletableFuture keeps it
 * outside any request, so the expected link starts with the configured OCP address.
 */
package com.veldevel.ocp.alarm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.alarm.AlarmTestFixtures;
import com.veldevel.ocp.alarm.constants.SummaryGroupBy;
import com.veldevel.ocp.alarm.model.AlarmSummaryQueryParams;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.model.alarm.AlarmSummary;
import com.veldevel.ocp.core.property.PropertyManager;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

/**
 * The per-cluster alarm summary, rebuilt as the scheduled job does it (outside any HTTP request).
 */
@SpringBootTest
@ActiveProfiles("test")
class AlarmSummaryServiceImplTest {

    @Autowired
    private ApplicationContext ctx;

    @Autowired
    private AlarmSummaryServiceImpl summaryService;

    @Autowired
    private PropertyManager propertyManager;

    @Test
    void summaryCountsActiveAlarmsOfTheClusterByScopeAndLevel() {
        // Exactly one active alarm exists on this new cluster, so every count below is 0 except
        // one.
        AlarmTestFixtures fixtures = new AlarmTestFixtures(ctx);
        ObClusterOverviewEntity cluster = fixtures.cluster();
        fixtures.raise(fixtures.clusterRule(3, cluster), cluster, null);

        // The scheduled job runs on a thread without a request, so links use the configured address.
        CompletableFuture.runAsync(summaryService::refreshClusterAlarmSummary).join();

        // The query names the cluster by both name and id, and these must match the pair the
        // summary was stored under.
        AlarmSummaryQueryParams params = AlarmSummaryQueryParams.builder().appType(OcpAppType.OCEANBASE)
                .obClusterName(cluster.getName()).obClusterId(cluster.getObClusterId().toString()).build();
        // Results come back in a map keyed as name:id; for example, cluster c with id 5 gives c:5.
        String key = cluster.getName() + ":" + cluster.getObClusterId();
        List<AlarmSummary> byScope = summaryService.batchGetOBClusterAlarmSummaries(List.of(params),
                SummaryGroupBy.SCOPE).get(key);
        // Scope groups come in the order Cluster, Tenant, Host, and the single alarm counts under
        // Cluster.
        assertEquals(List.of("Cluster:1", "Tenant:0", "Host:0"),
                byScope.stream().map(s -> s.getScope() + ":" + s.getCount()).collect(Collectors.toList()));
        // The link opens page 1 of the event list with 10 rows per page, filtered by app type,
        // scope, and a target made of the cluster's name and id labels.
        assertEquals(propertyManager.getOcpAddress() + "/alarm/event?page=1&size=10&appType=OCEANBASE&scope=Cluster"
                + "&target=ob_cluster_name=" + cluster.getName() + ";ob_cluster_id=" + cluster.getObClusterId(),
                byScope.get(0).getLinkUrl());
        List<AlarmSummary> byLevel = summaryService.batchGetOBClusterAlarmSummaries(List.of(params),
                SummaryGroupBy.LEVEL).get(key);
        // There are five level buckets, and the one alarm lands in the third.
        assertEquals(List.of(0, 0, 1, 0, 0), byLevel.stream().map(AlarmSummary::getCount).collect(Collectors.toList()));
    }
}
