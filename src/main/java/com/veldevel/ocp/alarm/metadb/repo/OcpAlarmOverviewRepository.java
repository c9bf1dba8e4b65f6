/*
 * Spring Data repository for alarm overview rows, offering the inherited CRUD and Specification
 * queries plus lookup and bulk removal keyed by task id and rule type.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface OcpAlarmOverviewRepository extends JpaRepository<OcpAlarmOverviewEntity, Long>,
        JpaSpecificationExecutor<OcpAlarmOverviewEntity> {

    /**
     * This bulk delete runs as a single statement and returns how many rows it removed. It skips
     * entity lifecycle handling, so entities already loaded are not updated.
     */
    @Transactional
    @Modifying
    @Query(value = "DELETE FROM OcpAlarmOverviewEntity o WHERE o.taskId=:taskId and o.ruleType=:ruleType")
    int clearByTaskIdAndRuleType(@Param("taskId") long taskId, @Param("ruleType") String ruleType);

    /**
     * Native SQL against the table's column names. It returns every matching row, or an empty list
     * if none match.
     */
    @Query(value = "SELECT * FROM ocp2_alarm_overview WHERE task_id=:taskId and rule_type=:ruleType",
            nativeQuery = true)
    List<OcpAlarmOverviewEntity> findListByTaskIdAndRuleType(@Param("taskId") long taskId,
                                                             @Param("ruleType") String ruleType);

}
