/*
 * Spring Data JPA access to metric_class rows, with a derived query that matches class_key against
 * a set and type by its stored name.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MetricClassRepository extends JpaRepository<MetricClassEntity, Long> {

    List<MetricClassEntity> findByKeyInAndType(Set<String> keys, MetricType type);
}
