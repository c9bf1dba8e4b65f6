package com.veldevel.ocp.alarm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.OcpAlarmConfiguration;
import com.veldevel.ocp.alarm.model.SqlAggregateData;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * The three collectors, run as the start runs them, turn what the clusters report into SQL aggregate rows.
 */
@SpringBootTest
@ActiveProfiles("test")
class OcpAlarmEventServiceImplTest {

    @Autowired
    private OcpAlarmConfiguration configuration;
    @Autowired
    private ObClusterOverviewRepository clusterRepository;
    @Autowired
    private ObTenantRepository tenantRepository;
    @Autowired
    private SqlAggregateDataService sqlAggregateDataService;

    @Test
    void collectorsWriteRowsAndSkipOldClusters() throws Exception {
        // A UUID without its dashes, prefixed with "t", gives a name that no earlier run can have
        // used; it is the key that the final query filters on.
        String tag = "t" + UUID.randomUUID().toString().replace("-", "");
        // The cluster whose rows must appear; its generated metadb id, not obClusterId 7, keys its
        // report in the file and is expected in each row's cluster_id tag.
        Long current = clusterRepository.save(ObClusterOverviewEntity.builder()
                .name(tag + "-new").obClusterId(7L).obVersion("4.3.5.1").build()).getId();
        // Same report as the current cluster but an older obVersion; the allMatch check below
        // fails if any row carries this cluster's id.
        Long old = clusterRepository.save(ObClusterOverviewEntity.builder()
                .name(tag + "-old").obClusterId(8L).obVersion("4.2.0.0").build()).getId();
        // Only the current cluster knows tenant 1002, so the error row can resolve its tenant_name
        // to tenant_a.
        tenantRepository.save(ObTenantEntity.builder().clusterId(current).obTenantId(1002L).name("tenant_a").build());
        // One entry per collector: a refresh result with its start and end time, a refresh delay
        // for the same view, and a session kill whose time is 30.
        String report = "{\"mviewRefreshResults\": [{\"tenantId\": 1002, \"mviewName\": \"" + tag
                + "\", \"result\": \"-4012\", \"startTime\": \"2026-12-18 10:00:00\","
                + " \"endTime\": \"2026-12-18 10:00:05\"}],"
                + " \"mviewRefreshDelays\": [{\"tenantId\": 1002, \"mviewName\": \"" + tag + "\"}],"
                + " \"sessionKills\": [{\"tenantId\": 1002, \"sessionId\": 5, \"time\": 30}]}";
        // The collectors are expected to read this file; it maps each cluster's metadb id to its
        // report.
        Path file = Path.of("target/cluster-data.json");
        Files.createDirectories(file.getParent());
        // Written before the collectors run, so each of them sees both clusters.
        Files.writeString(file, "{\"" + current + "\": " + report + ", \"" + old + "\": " + report + "}");

        configuration.collectMViewRefreshErrorForAlarm();
        configuration.collectMViewRefreshDelayForAlarm();
        configuration.collectSessionKillDelay();

        // Seconds since the epoch; the window runs from 300 s before now to 60 s after, wide
        // enough to hold rows written a moment ago.
        long now = System.currentTimeMillis() / 1000;
        List<SqlAggregateData> rows = sqlAggregateDataService.querySqlAggregateDataByTimestampRange(now - 300, now + 60, tag);
        assertTrue(rows.stream().allMatch(r -> String.valueOf(current).equals(r.getTags().get("cluster_id"))));
        // Keyed by the sql_audit_xxx tag, which names the collector; the merge keeps the first
        // row, so a repeated kind does not throw here.
        Map<String, SqlAggregateData> byKind = rows.stream()
                .collect(Collectors.toMap(r -> r.getTags().get("sql_audit_xxx"), r -> r, (a, b) -> a));
        assertEquals("tenant_a", byKind.get("mViewRefreshError").getTags().get("tenant_name"));
        // One refresh result in the report gives an error count of 1.0.
        assertEquals(1d, byKind.get("mViewRefreshError").getFields().get("tenant_mview_refresh_error_count"));
        // The start_time tag keeps the report's startTime string unchanged.
        assertEquals("2026-12-18 10:00:00", byKind.get("mViewRefreshError").getTags().get("start_time"));
        assertEquals(1d, byKind.get("mViewRefreshDelay").getFields().get("tenant_mview_refresh_delay"));
        // The kill's time of 30 becomes 30.0 seconds of delay.
        assertEquals(30d, byKind.get("sessionKillDelay").getFields().get("session_kill_delay_second"));
    }
}
