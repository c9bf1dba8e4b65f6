/*
 * Spring Data JPA access to obproxy_cluster rows keyed by Long id, plus a JPQL query that returns
 * only the ids, sorted, without loading whole entities.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ObproxyClusterRepository extends JpaRepository<ObproxyClusterEntity, Long> {

    /**
     * All ids in ascending order, as a mutable list.
     */
    @Query("SELECT o.id FROM ObproxyClusterEntity o ORDER BY o.id")
    List<Long> findAllIds();
}
