/*
 * Looks up the metadb tenant rows of one cluster through ObTenantRepository; the class keeps no
 * state of its own.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The tenants that the metadb holds for each managed cluster.
 */
@Component
public class TenantDaoManager {

    @Autowired
    private ObTenantRepository obTenantRepository;

    /**
     * Returns whatever findByClusterId gives for the id, with no filtering or mapping added.
     */
    public List<ObTenantEntity> listTenant(Long clusterId) {
        return obTenantRepository.findByClusterId(clusterId);
    }
}
