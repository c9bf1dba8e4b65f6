/*
 * Spring Data JPA access to ob_tenant rows keyed by Long id.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * The tenants of the managed clusters.
 */
public interface ObTenantRepository extends JpaRepository<ObTenantEntity, Long> {

    /**
     * Matches the ob_cluster row id, not the cluster's own ob_cluster_id.
     */
    List<ObTenantEntity> findByClusterId(Long clusterId);
}
