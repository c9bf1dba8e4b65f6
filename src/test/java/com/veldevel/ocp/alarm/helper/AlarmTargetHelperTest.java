/*
 * Unit tests of AlarmTargetHelper's static methods, run without a Spring context. Targets are
 * built from cluster and tenant instances by the small builders at the end, resolved against KNOWN
 * with fixAlarmTarget, and reduced by getAlarmTargetKeys to key sets. Expected and actual targets
 * are compared as sets of keys, not by structure. alarmOf builds the target of a single alarm from
 * its labels, which gives the key that one tenant is expected to produce.
 */
package com.veldevel.ocp.alarm.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance.AlarmTargetCluster;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance.AlarmTargetTenant;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.model.QueryAlarmTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Target matching: rule targets resolved against the known clusters cover the alarms of their
 * units, template targets carve units out of the type's targets, and a search string finds the
 * alarms of what it names.
 */
class AlarmTargetHelperTest {

    /**
     * Every target in these tests is of OceanBase app type and tenant scope, except the host and
     * proxy cases written out in place.
     */
    private static final OcpAppType OB = OcpAppType.OCEANBASE;
    private static final OcpAlarmScope TENANT = OcpAlarmScope.TENANT;

    /**
     * The known tenants: c1 (id 5) with t1 and t2, c2 (id 6) with t3.
     */
    private static final AlarmTarget KNOWN = target(instance(5L, "c1", tenant(1001L, "t1"), tenant(1002L, "t2")),
            instance(6L, "c2", tenant(2001L, "t3")));

    @Test
    void ruleTargetsCoverTheKeysOfTheirAlarms() {
        // A cluster instance with no tenants stands for the whole cluster. The excluded t1 is
        // named without an id, so the expected result, c1's t2 alone, shows the exclusion is
        // matched by tenant name.
        AlarmTarget rule = target(instance(5L, "c1"));
        rule.setExcludeTargets(new ArrayList<>(List.of(instance(5L, "c1", tenant(null, "t1")))));
        Set<String> ruleKeys = keys(AlarmTargetHelper.fixAlarmTarget(rule, KNOWN));
        assertEquals(keys(alarmOf("c1", "5", "t2", "1002")), ruleKeys, "all of c1 but t1");
        assertFalse(ruleKeys.containsAll(keys(alarmOf("c1", "5", "t1", "1001"))));

        // A target built from app type and scope alone, with no instances, resolves against KNOWN
        // to all three tenants of both clusters.
        Set<String> everything = keys(AlarmTargetHelper.fixAlarmTarget(AlarmTargetHelper.buildAlarmTarget(OB, TENANT), KNOWN));
        assertEquals(3, everything.size());
        assertTrue(everything.containsAll(keys(alarmOf("c2", "6", "t3", "2001"))));
        // A cluster id absent from KNOWN gives null rather than an empty target.
        assertNull(AlarmTargetHelper.fixAlarmTarget(target(instance(9L, "gone")), KNOWN), "unknown cluster");
    }

    @Test
    void templateTargetsAreTakenOutOfTheTypeTargets() {
        AlarmTarget typeTarget = AlarmTargetHelper.fixAlarmTarget(AlarmTargetHelper.buildAlarmTarget(OB, TENANT), KNOWN);
        // The templates take t2 of c1 and all of c2, so only t1 of c1 is left.
        AlarmTarget left = AlarmTargetHelper.excludeAlarmTargets(typeTarget,
                target(instance(5L, "c1", tenant(1002L, "t2")), instance(6L, "c2")));
        assertEquals(keys(alarmOf("c1", "5", "t1", "1001")), keys(left));
        // When the templates cover every known tenant, the result is null.
        assertNull(AlarmTargetHelper.excludeAlarmTargets(typeTarget, target(instance(5L, "c1"), instance(6L, "c2"))));
    }

    @Test
    void searchStringFindsTheAlarmsOfWhatItNames() {
        AlarmTarget alarmTarget = alarmOf("c1", "5", "t2", "1002");
        // The key stored for this alarm; the search below must produce exactly this one key.
        String stored = AlarmTargetHelper.getAlarmTargetInstanceKey(alarmTarget.getIncludeTargets().get(0));

        // The search string is a semicolon-separated list of name=value pairs. Names are resolved
        // to ids through KNOWN, so c1 gives cluster id "5" and t2 gives tenant id "1002".
        QueryAlarmTarget query = AlarmTargetHelper.parseTarget2AlarmTarget(KNOWN, null, "ob_cluster_name=c1;tenant_name=t2");
        assertEquals("5", query.getObClusterId());
        assertEquals(List.of("1002"), query.getObTenantIds());
        assertEquals(Set.of(stored), new HashSet<>(AlarmTargetHelper.getAlarmTargetInstanceKey(query, OB, TENANT)));
        // A tenant name that c1 does not have makes the parse return null.
        assertNull(AlarmTargetHelper.parseTarget2AlarmTarget(KNOWN, null, "ob_cluster_name=c1;tenant_name=none"));

        // The rule list keeps the rules whose targets cover what is searched.
        assertTrue(AlarmTargetHelper.isMatchAlarmTarget(query, AlarmTargetHelper.buildAlarmTarget(OB, TENANT)));
        // A target of exactly c1's t2 matches, while c1's t1, all of c2, and an OBPROXY
        // cluster-scope target do not.
        assertTrue(AlarmTargetHelper.isMatchAlarmTarget(query, target(instance(5L, "c1", tenant(1002L, "t2")))));
        assertFalse(AlarmTargetHelper.isMatchAlarmTarget(query, target(instance(5L, "c1", tenant(1001L, "t1")))));
        assertFalse(AlarmTargetHelper.isMatchAlarmTarget(query, target(instance(6L, "c2"))));
        assertFalse(AlarmTargetHelper.isMatchAlarmTarget(query,
                AlarmTargetHelper.buildAlarmTarget(OcpAppType.OBPROXY, OcpAlarmScope.CLUSTER)));

        // Host scope: with only an svr_ip label and no known target, the key of the query must
        // equal the key of a host target built from the same label.
        OcpLabels hostLabels = labels(Map.of("svr_ip", "10.0.0.1"));
        String hostKey = AlarmTargetHelper.getAlarmTargetInstanceKey(AlarmTargetHelper.buildAlarmTarget(OcpAppType.OCP,
                OcpAlarmScope.HOST, hostLabels).getIncludeTargets().get(0));
        QueryAlarmTarget hostQuery = AlarmTargetHelper.parseTarget2AlarmTarget(null, null, "svr_ip=10.0.0.1");
        assertEquals(List.of(hostKey),
                new ArrayList<>(AlarmTargetHelper.getAlarmTargetInstanceKey(hostQuery, OcpAppType.OCP, OcpAlarmScope.HOST)));
    }

    /**
     * Ids go in as strings because they are label values.
     */
    private static AlarmTarget alarmOf(String cluster, String clusterId, String tenant, String tenantId) {
        return AlarmTargetHelper.buildAlarmTarget(OB, TENANT, labels(Map.of("ob_cluster_name", cluster,
                "ob_cluster_id", clusterId, "tenant_name", tenant, "ob_tenant_id", tenantId)));
    }

    /**
     * Collected into a HashSet so the order and duplicates of the returned keys do not affect
     * comparisons.
     */
    private static Set<String> keys(AlarmTarget target) {
        return new HashSet<>(AlarmTargetHelper.getAlarmTargetKeys(target));
    }

    /**
     * Includes the given instances and excludes nothing; the exclude list is an empty list, not
     * null.
     */
    private static AlarmTarget target(AlarmTargetInstance... instances) {
        return AlarmTarget.builder().appType(OB).scope(TENANT).includeTargets(new ArrayList<>(List.of(instances)))
                .excludeTargets(new ArrayList<>()).build();
    }

    /**
     * With no tenants given, the tenant list is empty, which the tests use to mean the whole
     * cluster.
     */
    private static AlarmTargetInstance instance(Long clusterId, String cluster, AlarmTargetTenant... tenants) {
        return AlarmTargetInstance.builder().cluster(AlarmTargetCluster.builder().obClusterId(clusterId).name(cluster)
                .build()).tenants(new ArrayList<>(List.of(tenants))).build();
    }

    private static AlarmTargetTenant tenant(Long id, String name) {
        return AlarmTargetTenant.builder().obTenantId(id).name(name).build();
    }

    private static OcpLabels labels(Map<String, String> values) {
        OcpLabels labels = new OcpLabels();
        labels.putAll(values);
        return labels;
    }
}
