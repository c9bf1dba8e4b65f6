/*
 * Spring Data repository for the alarm type to collect group rows, adding paging, specification
 * queries and a lookup by alarm type.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface AlarmRuleCollectGroupRepository extends JpaRepository<AlarmRuleCollectGroupEntity, Long>,
    JpaSpecificationExecutor<AlarmRuleCollectGroupEntity> {
  /**
   * Matches the exact string and returns an empty list when no row matches.
   */
  @Query("SELECT o FROM AlarmRuleCollectGroupEntity o WHERE o.alarmType=:alarmType")
  List<AlarmRuleCollectGroupEntity> getAlarmRuleCollectGroupByAlarmType(@Param("alarmType") String alarmType);
}
