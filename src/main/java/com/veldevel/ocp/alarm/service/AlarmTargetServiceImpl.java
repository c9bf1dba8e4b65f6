/*
 * Holds in-memory registries of alarm targets, related tenant IPs and VPC targets, all kept in
 * concurrent maps. Alarm targets come from registered providers when refresh runs and are keyed by
 * app type and scope. Tenant-IP and VPC entries are pushed in by callers and keyed by cluster name
 * and id, with a VPC target falling back to its IP. A version timestamp changes only when the
 * sorted text form of all alarm targets differs from the last refresh, so callers can compare
 * versions to detect changes.
 */
package com.veldevel.ocp.alarm.service;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.alarm.AlarmTargetProvider;
import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.helper.AlarmTargetHelper;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.RelatedTenantIP;
import com.veldevel.ocp.alarm.model.VPCTarget;
import com.veldevel.ocp.common.util.StringUtils;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class AlarmTargetServiceImpl implements AlarmTargetService {

    /**
     * Keyed "appType-scope" with an empty part for null, e.g. (OCEANBASE, null) gives
     * "OCEANBASE-".
     */
    private Map<String, AlarmTarget> allAlarmTargets = new ConcurrentHashMap<>();
    /**
     * Plain list that refresh iterates, so providers should be registered before refresh runs.
     */
    private List<AlarmTargetProvider> providers = new ArrayList<>();

    // <clusterName-obClusterId, t>
    private Map<String, RelatedTenantIP> relatedTenantIPs = new ConcurrentHashMap<>();
    private Map<String, VPCTarget> vpcMapping = new ConcurrentHashMap<>();

    /**
     * Starts at construction time and is only advanced by refreshVersion when the target set
     * changes.
     */
    private OffsetDateTime version = OffsetDateTime.now();

    /**
     * Last sorted, comma-joined target text, compared against on each refresh.
     */
    private String alarmTargetsStr = "";

    public void addAlarmTargetProvider(AlarmTargetProvider provider) {
        providers.add(provider);
    }

    public void addRelatedTenantIP(RelatedTenantIP relatedTenantIP) {
        if (relatedTenantIP != null) {
            relatedTenantIPs.put(getClusterCacheKey(relatedTenantIP), relatedTenantIP);
        }
    }

    public void addVPCTarget(VPCTarget clusterVPC) {
        if (clusterVPC != null) {
            vpcMapping.put(getClusterCacheKey(clusterVPC), clusterVPC);
        }
    }

    @Override
    public AlarmTarget getAlarmTarget(OcpAppType appType, OcpAlarmScope scope) {
        return allAlarmTargets.get(getTargetCacheKey(appType, scope));
    }

    @Override
    public List<AlarmTarget> getAllAlarmTargets() {
        return new ArrayList<>(allAlarmTargets.values());
    }

    @Override
    public RelatedTenantIP getRelatedTenantIP(String clusterName, Long obClusterId, String ip) {
        if (StringUtils.isNotEmpty(clusterName) && obClusterId != null) {
            return relatedTenantIPs.get(getClusterCacheKey(clusterName, obClusterId));
        }
        Optional<RelatedTenantIP> rel = relatedTenantIPs.values().stream()
                .filter(t -> t.getIp2Tenants().containsKey(ip))
                .findFirst();
        return rel.isPresent() ? rel.get() : null;
    }

    @Override
    public VPCTarget getVPCTarget(String clusterName, String obClusterId, String ip) {
        VPCTarget vpcTarget = VPCTarget.builder()
                .clusterName(clusterName)
                .obClusterId(obClusterId)
                .ip(ip)
                .build();
        String key = getClusterCacheKey(vpcTarget);
        // An empty or null key, from no name/id and no IP, returns null instead of looking up.
        return StringUtils.isEmpty(key) ? null : vpcMapping.get(key);
    }

    @Override
    public void refresh() {
        for (AlarmTargetProvider provider : providers) {
            // Each provider is isolated so one failure is logged and the rest still register;
            // entries are only added or replaced here.
            try {
                AlarmTarget alarmTarget = provider.alarmTarget();
                if (alarmTarget != null) {
                    allAlarmTargets.put(getTargetCacheKey(alarmTarget.getAppType(), alarmTarget.getScope()),
                            alarmTarget);
                }
            } catch (Exception e) {
                log.error("get alarm target exception ", e);
            }
        }
        refreshVersion();
    }

    @VisibleForTesting
    void refreshVersion() {
        List<String> targets = new ArrayList<>();
        for (String key : allAlarmTargets.keySet()) {
            AlarmTarget target = allAlarmTargets.get(key);
            targets.add(AlarmTargetHelper.toString(target));
        }
        // Sorting makes the text independent of map iteration order, so only a real change in
        // content bumps the version.
        Collections.sort(targets);
        String targetsStr = String.join(",", targets);
        if (!targetsStr.equals(alarmTargetsStr)) {
            log.info("alarm targets changed, pre targets {}, current targets {}", alarmTargetsStr, targetsStr);
            alarmTargetsStr = targetsStr;
            version = OffsetDateTime.now();
        }
    }

    @Override
    public OffsetDateTime version() {
        return version;
    }

    private String getTargetCacheKey(OcpAppType appType, OcpAlarmScope scope) {
        return String.format("%s-%s",
                appType == null ? "" : appType.toString(), scope == null ? "" : scope.toString());
    }

    private String getClusterCacheKey(RelatedTenantIP relatedTenantIP) {
        return getClusterCacheKey(relatedTenantIP.getName(), relatedTenantIP.getObClusterId());
    }

    private String getClusterCacheKey(VPCTarget vpcTarget) {
        if (StringUtils.isNotEmpty(vpcTarget.getClusterName()) && vpcTarget.getObClusterId() != null) {
            return getClusterCacheKey(vpcTarget.getClusterName(), vpcTarget.getObClusterId());
        }
        return vpcTarget.getIp();
    }

    private String getClusterCacheKey(String clusterName, String obClusterId) {
        return String.format("%s-%s", clusterName, obClusterId);
    }

    /**
     * Produces the same "name-id" text as the String overload, e.g. "c1" and 7 give "c1-7", so
     * Long and String id lookups share keys.
     */
    private String getClusterCacheKey(String clusterName, Long obClusterId) {
        return String.format("%s-%d", clusterName, obClusterId);

    }
}
