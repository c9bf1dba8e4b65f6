/*
 * Repository for the link rows that tie alarm types to alarm groups. It reads links by group,
 * removes them in bulk by group, type or type-except-groups, and lists the types held by several
 * groups.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface OcpAlarmGroupAlarmTypeRepository
    extends JpaRepository<OcpAlarmGroupAlarmTypeEntity, Long>, JpaSpecificationExecutor<OcpAlarmGroupAlarmTypeEntity> {

    List<OcpAlarmGroupAlarmTypeEntity> findByGroupId(Long groupId);

    @Transactional
    @Modifying
    @Query(value = "DELETE FROM OcpAlarmGroupAlarmTypeEntity o WHERE o.groupId=:groupId")
    int deleteByGroupId(@Param("groupId") Long groupId);

    /**
     * This deletes only the listed types within one group and leaves the group's other links in
     * place.
     */
    @Transactional
    @Modifying
    @Query(value = "DELETE FROM OcpAlarmGroupAlarmTypeEntity o WHERE o.groupId=:groupId AND o.alarmType IN (:alarmTypes)")
    int deleteByAlarmTypes(@Param("groupId") Long groupId, @Param("alarmTypes") List<String> alarmTypes);

    @Transactional
    @Modifying
    @Query(value = "DELETE FROM OcpAlarmGroupAlarmTypeEntity o WHERE o.alarmType=:alarmType")
    int deleteAllByAlarmType(@Param("alarmType") String alarmType);

    /**
     * This keeps the type's links for the given groups and deletes its links to every other group.
     */
    @Transactional
    @Modifying
    @Query(value = "DELETE FROM OcpAlarmGroupAlarmTypeEntity o WHERE o.alarmType=:alarmType AND o.groupId NOT IN (:groupIds)")
    int deleteAlarmTypeExceptGroups(@Param("alarmType") String alarmType, @Param("groupIds") List<Long> groupIds);

    /**
     * There is no DISTINCT, so a type linked to several of the groups appears once per link.
     */
    @Query(value = "SELECT alarmType FROM OcpAlarmGroupAlarmTypeEntity o WHERE o.groupId IN (:groupIds)")
    List<String> getAlarmTypesByGroupIds(@Param("groupIds") List<Long> groupIds);
}
