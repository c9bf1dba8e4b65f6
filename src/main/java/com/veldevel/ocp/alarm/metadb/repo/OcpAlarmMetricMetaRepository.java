/*
 * Reads and deletes alarm metric metas through Spring Data JPA. The finders without @Query get
 * their query from the method name, as equality filters on the named properties joined by AND. The
 * @Query methods select by a list of alarm metrics or by built-in origin, and bulk-delete by
 * metric name. No query here orders its rows, so callers get them in whatever order the database
 * returns.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface OcpAlarmMetricMetaRepository extends JpaRepository<OcpAlarmMetricMetaEntity, Long>,
        JpaSpecificationExecutor<OcpAlarmMetricMetaEntity> {

    /**
     * Each property in the name becomes an equality filter, so a null argument matches no row.
     * When nothing matches, the result is an empty list.
     */
    List<OcpAlarmMetricMetaEntity> findByAppTypeAndScope(String appType, String scope);

    List<OcpAlarmMetricMetaEntity> findByAppType(String appType);

    List<OcpAlarmMetricMetaEntity> findByMetricName(String metricName);

    /**
     * alarm_metric is unique, so this is the one row or null.
     */
    OcpAlarmMetricMetaEntity findByAlarmMetric(String alarmMetric);

    /**
     * With no ORDER BY, rows do not follow the order of the given list.
     */
    @Query("SELECT o FROM OcpAlarmMetricMetaEntity o WHERE o.alarmMetric IN (:alarmMetrics)")
    List<OcpAlarmMetricMetaEntity> findByAlarmMetrics(@Param("alarmMetrics") List<String> alarmMetrics);

    /**
     * Built-in metas of the app type and scope made from the given monitor metric.
     */
    @Query("SELECT o FROM OcpAlarmMetricMetaEntity o WHERE o.appType=:appType AND o.scope=:scope"
            + " AND o.metricMetaId=:metricMetaId AND o.isBuiltIn=true")
    List<OcpAlarmMetricMetaEntity> findByBuiltInByMetricId(@Param("appType") String appType,
            @Param("scope") String scope, @Param("metricMetaId") Long metricMetaId);

    @Transactional
    @Modifying
    @Query("DELETE FROM OcpAlarmMetricMetaEntity o WHERE o.metricName=:metricName")
    int deleteByMetricName(@Param("metricName") String metricName);
}
