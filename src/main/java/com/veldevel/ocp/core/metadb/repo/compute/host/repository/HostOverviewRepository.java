/*
 * Spring Data JPA access to compute_host rows keyed by Long id, plus a JPQL query that returns
 * only the ids, sorted, without loading whole entities.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostOverviewEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface HostOverviewRepository extends JpaRepository<HostOverviewEntity, Long> {

    /**
     * All ids in ascending order, as a mutable list.
     */
    @Query("SELECT o.id FROM HostOverviewEntity o ORDER BY o.id")
    List<Long> findAllIds();
}
