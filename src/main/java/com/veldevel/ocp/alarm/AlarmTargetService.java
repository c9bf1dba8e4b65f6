package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.RelatedTenantIP;
import com.veldevel.ocp.alarm.model.VPCTarget;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Registry of the alarm targets, related tenant IPs and VPC targets handed in by other modules.
 */
public interface AlarmTargetService {

    void addAlarmTargetProvider(AlarmTargetProvider provider);

    AlarmTarget getAlarmTarget(OcpAppType appType, OcpAlarmScope scope);

    List<AlarmTarget> getAllAlarmTargets();

    RelatedTenantIP getRelatedTenantIP(String clusterName, Long obClusterId, String ip);

    VPCTarget getVPCTarget(String clusterName, String obClusterId, String ip);

    /**
     * Pulls the targets from the registered providers.
     */
    void refresh();

    /**
     * The time the targets last changed.
     */
    OffsetDateTime version();
}
