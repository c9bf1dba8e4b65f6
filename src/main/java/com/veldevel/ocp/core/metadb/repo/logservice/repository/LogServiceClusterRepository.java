/*
 * Spring Data JPA access to logservice_cluster rows keyed by Long id, plus a JPQL query that
 * returns only the ids, sorted, without loading whole entities.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.repository;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface LogServiceClusterRepository extends JpaRepository<LogServiceClusterEntity, Long> {

    /**
     * All ids in ascending order, as a mutable list.
     */
    @Query("SELECT o.id FROM LogServiceClusterEntity o ORDER BY o.id")
    List<Long> findAllIds();
}
