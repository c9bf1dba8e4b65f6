/*
 * Adapts a list supplier to the alarm target provider contract for one fixed app type and scope.
 * Each call to alarmTarget runs the supplier afresh, so nothing is cached between calls.
 */
package com.veldevel.ocp.core.alarm;

import com.veldevel.ocp.alarm.AlarmTargetProvider;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * All alarm targets of one app type and scope, read from the inventory on each call.
 */
public class InventoryAlarmTargetProvider implements AlarmTargetProvider {

    private final OcpAppType appType;
    private final OcpAlarmScope scope;
    private final Supplier<List<AlarmTargetInstance>> instances;

    public InventoryAlarmTargetProvider(OcpAppType appType, OcpAlarmScope scope,
            Supplier<List<AlarmTargetInstance>> instances) {
        this.appType = appType;
        this.scope = scope;
        this.instances = instances;
    }

    /**
     * Null when the inventory has nothing of this kind.
     */
    @Override
    public AlarmTarget alarmTarget() {
        // The supplier must not return null; only an empty list is turned into the null result
        // below.
        List<AlarmTargetInstance> includeTargets = instances.get();
        if (includeTargets.isEmpty()) {
            return null;
        }
        // Every supplied instance is included as is; the exclude list is always a new empty
        // mutable list, so nothing is excluded.
        return AlarmTarget.builder()
                .appType(appType)
                .scope(scope)
                .includeTargets(includeTargets)
                .excludeTargets(new ArrayList<>())
                .build();
    }
}
