/*
 * Spring Data repository for EventProcessPoint rows that adds a JPQL lookup by module to the
 * standard CRUD and specification queries.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface EventProcessPointRepository extends JpaRepository<EventProcessPoint, Long>,
        JpaSpecificationExecutor<EventProcessPoint> {

    /**
     * Returns null when no row matches, and the unique module column keeps the query from finding
     * more than one.
     */
    @Query("SELECT o FROM EventProcessPoint o WHERE o.module=:module")
    EventProcessPoint fetchOneByModule(@Param("module") String module);

}
