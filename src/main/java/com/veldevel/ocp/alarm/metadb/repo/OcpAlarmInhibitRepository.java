package com.veldevel.ocp.alarm.metadb.repo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface OcpAlarmInhibitRepository
        extends JpaRepository<OcpAlarmInhibitEntity, Long>, JpaSpecificationExecutor<OcpAlarmInhibitEntity> {

    /**
     * Every stored rule in id order; the caller keeps the enabled ones.
     */
    @Query("SELECT o FROM OcpAlarmInhibitEntity o ORDER BY o.id")
    List<OcpAlarmInhibitEntity> findAllActiveRules();
}
