/*
 * Turns alarm-related rows read from OceanBase clusters (materialized view refresh failures,
 * refresh delays and session kill delays) into SqlAggregateData points and batch-saves them
 * through SqlAggregateDataService. Each public collect method first checks its own enable flag in
 * AlarmPropertyManager, then walks the clusters one by one. For each cluster, a helper skips it if
 * the id or version is missing or the version is too old, fetches rows from ClusterService,
 * converts them and saves them. Conversion loads the cluster's tenants once and looks each row's
 * tenant up by OB tenant id to fill in name and id tags. Exceptions raised inside a cluster's try
 * block are logged and do not stop the loop over the remaining clusters.
 */
package com.veldevel.ocp.alarm.service;

import com.google.common.collect.ImmutableMap;
import com.veldevel.ocp.alarm.OcpAlarmEventService;
import com.veldevel.ocp.alarm.configuration.AlarmPropertyManager;
import com.veldevel.ocp.alarm.model.SqlAggregateData;
import com.veldevel.ocp.alarm.model.SqlAlarmType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.cluster.dto.OcpAlarmMViewCommonDTO;
import com.veldevel.ocp.obsdk.operator.cluster.dto.OcpAlarmMViewRefreshDelayDTO;
import com.veldevel.ocp.obsdk.operator.cluster.dto.OcpAlarmMViewRefreshResultDTO;
import com.veldevel.ocp.obsdk.operator.cluster.dto.OcpAlarmSessionKillResult;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class OcpAlarmEventServiceImpl implements OcpAlarmEventService {

    /**
     * Version threshold for both materialized view collectors; a cluster for which
     * ObSdkUtils.versionBefore reports an earlier version is skipped.
     */
    private static final String MIN_OB_VERSION = "4.3.5.0";
    /**
     * Lower threshold used only by session kill collection, so older clusters can still report
     * kill delays.
     */
    private static final String SESSION_KILL_MIN_OB_VERSION = "4.2.1.0";

    @Autowired
    private AlarmPropertyManager alarmPropertyManager;
    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private SqlAggregateDataService sqlAggregateDataService;

    @Override
    public void collectMViewRefreshErrorForAlarm(List<ObClusterOverviewEntity> clusters) {
        // The flag is a Boolean that may be null; isNotTrue treats null like false, so collection
        // runs only when the property is explicitly true.
        Boolean eventViewResultErrorOpen = alarmPropertyManager.getEventMViewRefreshErrorCollectEnable();
        if (BooleanUtils.isNotTrue(eventViewResultErrorOpen)) {
            return;
        }
        // A null cluster list throws a NullPointerException here, because the loop is outside any
        // try.
        for (ObClusterOverviewEntity cluster : clusters) {
            doCollectMViewRefreshErrorForAlarm(cluster);
        }
        // Logged even when some clusters failed, since each per-cluster helper catches and logs
        // its own exceptions.
        log.info("collectMViewRefreshErrorForAlarm success");
    }

    private void doCollectMViewRefreshErrorForAlarm(ObClusterOverviewEntity oneCluster) {
        // Read before the try so the catch block can log the id; a null element in the list
        // therefore throws out of the caller's loop instead of being logged.
        Long id = oneCluster.getId();
        try {
            // A blank version cannot be compared against MIN_OB_VERSION, so such clusters are
            // skipped without querying.
            if (id == null || StringUtils.isBlank(oneCluster.getObVersion())) {
                return;
            }
            if (ObSdkUtils.versionBefore(oneCluster.getObVersion(), MIN_OB_VERSION)) {
                return;
            }
            // A null or empty result ends the work for this cluster with nothing saved and no
            // success log.
            List<OcpAlarmMViewRefreshResultDTO> dtoList = clusterService.getMViewRefreshResultDtoList(id);
            if (CollectionUtils.isEmpty(dtoList)) {
                return;
            }
            List<SqlAggregateData> collectData = this.convertMViewResult(dtoList, oneCluster);
            if (CollectionUtils.isEmpty(collectData)) {
                return;
            }
            // One batch per cluster, so a save failure loses only this cluster's rows for this
            // run.
            sqlAggregateDataService.batchSave(collectData);
            log.info("doCollectMViewRefreshErrorForAlarm success clusterId:{}, collectDataSize:{}",
                id,
                collectData.size());
        } catch (Exception e) {
            log.error("doCollectMViewRefreshErrorForAlarm error! clusterId:{}, e:",
                id,
                e);
        }
    }

    private List<SqlAggregateData> convertMViewResult(List<OcpAlarmMViewRefreshResultDTO> data,
        ObClusterOverviewEntity cluster) {
        List<ObTenantEntity> tenantList = tenantDaoManager.listTenant(cluster.getId());
        // Collectors.toMap throws IllegalStateException if two tenants share an OB tenant id; the
        // caller's catch then logs it and this cluster's rows are dropped.
        Map<Long, ObTenantEntity> tenantMap = CollectionUtils.emptyIfNull(tenantList).stream().collect(
            Collectors.toMap(ObTenantEntity::getObTenantId, Function.identity()));
        // Epoch seconds, taken once so every point in this batch carries the same timestamp.
        long timestamp = System.currentTimeMillis() / 1000;
        return data.stream()
            .map(t -> {
                SqlAggregateData sqlAggregateData = new SqlAggregateData();
                sqlAggregateData.setTimestamp(timestamp);
                // Returns null when the row's tenant is not in the metadata tenant list;
                // getMViewResultTags then falls back to the name from the row.
                Map<String, String> labels = getMViewResultTags(t, cluster, tenantMap.get(t.getTenantId()));
                labels.put("result", StringUtils.defaultString(t.getResult()));
                // String.valueOf turns a missing time into the text "null" rather than failing.
                labels.put("end_time", String.valueOf(t.getEndTime()));
                labels.put("start_time", String.valueOf(t.getStartTime()));
                // Marks the kind of event, since refresh-error and refresh-delay points otherwise
                // share the same tag set built by getMViewResultTags.
                labels.put("sql_audit_xxx", "mViewRefreshError");
                sqlAggregateData.setTags(labels);
                // Each failed refresh row counts as one occurrence, so the stored value is always
                // 1.0.
                sqlAggregateData.setFields(ImmutableMap.of("tenant_mview_refresh_error_count", 1d));
                return sqlAggregateData;
            }).collect(Collectors.toList());
    }

    /**
     * Builds the tags common to both materialized view collectors and returns a new mutable
     * HashMap that callers extend with event-specific tags.
     */
    private Map<String, String> getMViewResultTags(
        OcpAlarmMViewCommonDTO data,
        ObClusterOverviewEntity cluster,
        ObTenantEntity tenant) {
        Map<String, String> labels = new HashMap<>();
        String clusterName = cluster.getName();
        Long obClusterId = cluster.getObClusterId();
        Long clusterId = cluster.getId();
        long obTenantId = data.getTenantId();
        String tenantName = data.getTenantName();
        String databaseName = data.getDatabaseName();
        labels.put("ob_cluster_name", clusterName);
        labels.put("ob_cluster_id", String.valueOf(obClusterId));
        labels.put("cluster_id", String.valueOf(clusterId));
        labels.put("ob_tenant_id", String.valueOf(obTenantId));
        // Prefers the tenant name from the metadata entity; without one it uses the row's name,
        // which becomes "null" if that is also missing.
        labels.put("tenant_name", tenant != null ? tenant.getName() : String.valueOf(tenantName));
        // Empty string rather than "null" when the tenant is not known to the metadata store.
        labels.put("tenant_id", tenant == null ? "" : String.valueOf(tenant.getId()));
        labels.put("database", StringUtils.defaultString(databaseName));
        labels.put("app", "OB");
        // Both materialized view collectors tag their points with MviewStat.
        labels.put("sql_alarm_type", SqlAlarmType.MviewStat.toString());
        labels.put("mview_name", StringUtils.defaultString(data.getMviewName()));
        return labels;
    }

    @Override
    public void collectMViewRefreshDelayForAlarm(List<ObClusterOverviewEntity> clusters) {
        // Same gate-then-loop pattern as the refresh error collector, controlled by its own
        // property.
        Boolean eventViewNotInTimeOpen = alarmPropertyManager.getEventMViewRefreshDelayCollectEnable();
        if (BooleanUtils.isNotTrue(eventViewNotInTimeOpen)) {
            return;
        }
        for (ObClusterOverviewEntity cluster : clusters) {
            doCollectMViewRefreshDelayForAlarm(cluster);
        }
        log.info("collectMViewRefreshDelayForAlarm success");
    }

    /**
     * Same skip rules as the refresh error helper: missing id, blank version or a version below
     * MIN_OB_VERSION means no query.
     */
    private void doCollectMViewRefreshDelayForAlarm(ObClusterOverviewEntity oneCluster) {
        Long id = oneCluster.getId();
        try {
            if (id == null || StringUtils.isBlank(oneCluster.getObVersion())) {
                return;
            }
            if (ObSdkUtils.versionBefore(oneCluster.getObVersion(), MIN_OB_VERSION)) {
                return;
            }
            List<OcpAlarmMViewRefreshDelayDTO> dtoList = clusterService.getMViewRefreshDelayDtoList(id);
            if (CollectionUtils.isEmpty(dtoList)) {
                return;
            }
            List<SqlAggregateData> collectData = this.convertMViewNotInTime(dtoList, oneCluster);
            if (CollectionUtils.isEmpty(collectData)) {
                return;
            }
            sqlAggregateDataService.batchSave(collectData);
            log.info("doCollectMViewRefreshDelayForAlarm success clusterId:{}, collectDataSize:{}",
                id,
                collectData.size());
        } catch (Exception e) {
            log.error("doCollectMViewRefreshDelayForAlarm error! clusterId:{}, e:",
                id,
                e);
        }
    }


    private List<SqlAggregateData> convertMViewNotInTime(List<OcpAlarmMViewRefreshDelayDTO> data,
        ObClusterOverviewEntity cluster) {
        List<ObTenantEntity> tenantList = tenantDaoManager.listTenant(cluster.getId());
        Map<Long, ObTenantEntity> tenantMap = CollectionUtils.emptyIfNull(tenantList).stream().collect(
            Collectors.toMap(ObTenantEntity::getObTenantId, Function.identity()));
        // Seconds since the epoch, shared by all points in the batch.
        long timestamp = System.currentTimeMillis() / 1000;
        return data.stream()
            .map(t -> {
                SqlAggregateData sqlAggregateData = new SqlAggregateData();
                sqlAggregateData.setTimestamp(timestamp);
                Map<String, String> labels = getMViewResultTags(t, cluster, tenantMap.get(t.getTenantId()));
                // Both dates are written as text, so a missing date is stored as "null".
                labels.put("last_refresh_date", String.valueOf(t.getLastRefreshDate()));
                labels.put("next_date", String.valueOf(t.getNextDate()));
                labels.put("sql_audit_xxx", "mViewRefreshDelay");
                sqlAggregateData.setTags(labels);
                // Each late view counts as one occurrence; the dates in the tags show how late it
                // is.
                sqlAggregateData.setFields(ImmutableMap.of("tenant_mview_refresh_delay", 1d));
                return sqlAggregateData;
            }).collect(Collectors.toList());
    }


    /**
     * @param clusters 要检查的集群
     */
    @Override
    public void collectSessionKillDelay(List<ObClusterOverviewEntity> clusters) {
        // Null or false disables collection, the same as with the materialized view flags.
        Boolean collectEnable = alarmPropertyManager.getEventSessionKillDelayCollectEnable();
        if (BooleanUtils.isNotTrue(collectEnable)) {
            return;
        }
        for (ObClusterOverviewEntity cluster : clusters) {
            doCollectSessionKillDelay(cluster);
        }
        log.info("collectSessionKillDelay success");
    }

    private void doCollectSessionKillDelay(ObClusterOverviewEntity oneCluster) {
        Long id = oneCluster.getId();
        try {
            if (id == null || StringUtils.isBlank(oneCluster.getObVersion())) {
                return;
            }
            // Checked against SESSION_KILL_MIN_OB_VERSION, not MIN_OB_VERSION, so a cluster may be
            // too old for view alarms yet still report kill delays.
            if (ObSdkUtils.versionBefore(oneCluster.getObVersion(), SESSION_KILL_MIN_OB_VERSION)) {
                return;
            }
            // A null or empty result means no rows to report for this cluster, so nothing is
            // saved.
            List<OcpAlarmSessionKillResult> dtoList = clusterService.getSessionKillResult(id);
            if (CollectionUtils.isEmpty(dtoList)) {
                return;
            }
            List<SqlAggregateData> collectData = this.convertSessionKillData(dtoList, oneCluster);
            if (CollectionUtils.isEmpty(collectData)) {
                return;
            }
            sqlAggregateDataService.batchSave(collectData);
            log.info("doCollectSessionKillDelay success clusterId:{}, collectDataSize:{}",
                id,
                collectData.size());
        } catch (Exception e) {
            log.error("doCollectSessionKillDelay error! clusterId:{}, e:",
                id,
                e);
        }
    }

    private List<SqlAggregateData> convertSessionKillData(List<OcpAlarmSessionKillResult> data,
        ObClusterOverviewEntity cluster) {
        List<ObTenantEntity> tenantList = tenantDaoManager.listTenant(cluster.getId());
        Map<Long, ObTenantEntity> tenantMap = CollectionUtils.emptyIfNull(tenantList).stream().collect(
            Collectors.toMap(ObTenantEntity::getObTenantId, Function.identity()));
        long timestamp = System.currentTimeMillis() / 1000;
        return data.stream()
            .map(t -> {
                SqlAggregateData sqlAggregateData = new SqlAggregateData();
                sqlAggregateData.setTimestamp(timestamp);
                // Tags are built inline rather than through getMViewResultTags, adding server
                // address, session id and the delay, and using the CUSTOM_SQL_STAT alarm type.
                String clusterName = cluster.getName();
                Long obClusterId = cluster.getObClusterId();
                Long clusterId = cluster.getId();
                long obTenantId = t.getTenantId();
                ObTenantEntity tenant = tenantMap.get(t.getTenantId());
                Map<String, String> labels = new HashMap<>();
                labels.put("ob_cluster_name", clusterName);
                labels.put("ob_cluster_id", String.valueOf(obClusterId));
                labels.put("cluster_id", String.valueOf(clusterId));
                labels.put("ob_tenant_id", String.valueOf(obTenantId));
                // Same fallback as the view tags: metadata name first, otherwise the row's tenant
                // text, or "null" if that is missing.
                labels.put("tenant_name", tenant != null ? tenant.getName() : String.valueOf(t.getTenant()));
                labels.put("tenant_id", tenant == null ? "" : String.valueOf(tenant.getId()));
                labels.put("svr_ip", StringUtils.defaultString(t.getSvrIp()));
                labels.put("svr_port", String.valueOf(t.getSvrPort()));
                labels.put("app", "OB");
                labels.put("sql_alarm_type", SqlAlarmType.CUSTOM_SQL_STAT.toString());
                labels.put("session_id", String.valueOf(t.getSessionId()));
                // Marks these points as aggregated at tenant level.
                labels.put("aggregate_type_tag", "tenant");
                labels.put("delay_second", String.valueOf(t.getTime()));
                labels.put("sql_audit_xxx", "sessionKillDelay");
                sqlAggregateData.setTags(labels);
                // Unlike the view events, the field holds the delay itself rather than a count, so
                // a row with time 12 stores 12.0, and the same value is also kept as the
                // delay_second tag.
                sqlAggregateData.setFields(ImmutableMap.of("session_kill_delay_second", Double.valueOf(t.getTime())));
                return sqlAggregateData;
            }).collect(Collectors.toList());
    }
}
