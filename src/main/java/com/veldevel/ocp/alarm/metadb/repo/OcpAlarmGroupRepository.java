/*
 * Repository for alarm group entities, adding a lookup by exact name to the inherited CRUD and
 * specification methods.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OcpAlarmGroupRepository
    extends JpaRepository<OcpAlarmGroupEntity, Long>, JpaSpecificationExecutor<OcpAlarmGroupEntity> {

    /**
     * It returns a list because the query does not treat names as unique. It is empty when none
     * match.
     */
    @Query(value = "SELECT o FROM OcpAlarmGroupEntity o WHERE o.name=:name")
    List<OcpAlarmGroupEntity> getGroupsByName(@Param("name") String name);

}
