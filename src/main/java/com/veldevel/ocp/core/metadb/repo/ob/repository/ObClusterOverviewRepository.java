package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ObClusterOverviewRepository extends JpaRepository<ObClusterOverviewEntity, Long> {

    /**
     * The clusters' own ids (the ob_cluster_id that alarm targets and labels carry) in ascending order, as a
     * mutable list.
     */
    @Query("SELECT o.obClusterId FROM ObClusterOverviewEntity o WHERE o.obClusterId IS NOT NULL ORDER BY o.obClusterId")
    List<Long> findAllIds();
}
