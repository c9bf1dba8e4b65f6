/*
 * Spring Data repository for alarm metric rows, adding a lookup by alarm type to the inherited
 * CRUD and specification queries.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface AlarmMetricRepository
        extends JpaRepository<AlarmMetricEntity, Long>, JpaSpecificationExecutor<AlarmMetricEntity> {

    /**
     * The JPQL exact-equality match returns every row of that type, or an empty list when none
     * match.
     */
    @Query("SELECT o FROM AlarmMetricEntity o WHERE o.alarmType=:alarmType")
    List<AlarmMetricEntity> findByAlarmType(@Param("alarmType") String alarmType);
}
