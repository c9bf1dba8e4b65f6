package com.veldevel.ocp.alarm.metadb.repo;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Queries the change history of alarm events. findAllByAlarmId has no ORDER BY, so the row order
 * comes only from the sort carried by the Pageable.
 */
public interface OcpAlarmEventRecordRepository extends
    JpaRepository<OcpAlarmEventRecordEntity, Long>, JpaSpecificationExecutor<OcpAlarmEventRecordEntity> {
    /**
     * Paginated query for the operation records based on the alarm id.
     * 
     * @param alarmId the id of the alarm
     * @param pageable paging
     * @return content of one page
     */
    @Query(value = "SELECT o FROM OcpAlarmEventRecordEntity o WHERE o.alarmId=:alarmId")
    Page<OcpAlarmEventRecordEntity> findAllByAlarmId(@Param("alarmId") Long alarmId, Pageable pageable);
}
