/*
 * Spring Data JPA access to metric_group rows, with a derived query that needs both class_name and
 * group_key to be in their sets.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MetricGroupRepository extends JpaRepository<MetricGroupEntity, Long> {

    List<MetricGroupEntity> findByClassNameInAndKeyIn(Set<String> classNames, Set<String> keys);
}
