/*
 * Spring Data JPA access to metric_meta rows.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MetricMetaRepository extends JpaRepository<MetricMetaEntity, Long> {

    /**
     * In SQL a NULL group_name is never unequal to the argument, so rows with no group are left
     * out.
     */
    List<MetricMetaEntity> findByKeyInAndGroupNameNotAndIsBuiltInIs(List<String> keys, String groupName,
            boolean isBuiltIn);
}
