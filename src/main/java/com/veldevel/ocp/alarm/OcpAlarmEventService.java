package com.veldevel.ocp.alarm;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;

import java.util.List;

/**
 * Collects events of the managed clusters as SQL aggregate data for alarms.
 */
public interface OcpAlarmEventService {

    void collectMViewRefreshErrorForAlarm(List<ObClusterOverviewEntity> clusters);

    void collectMViewRefreshDelayForAlarm(List<ObClusterOverviewEntity> clusters);

    void collectSessionKillDelay(List<ObClusterOverviewEntity> clusters);
}
