/*
 * Reads template variable metadata: either the rows of one category or the distinct non-null
 * variable names.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OcpTemplateVariableMetaRepository extends JpaRepository<OcpTemplateVariableMetaEntity, Long>,
        JpaSpecificationExecutor<OcpTemplateVariableMetaEntity> {

    @Query("SELECT o FROM OcpTemplateVariableMetaEntity o WHERE o.category=:category")
    List<OcpTemplateVariableMetaEntity> findByCategory(@Param("category") String category);

    /**
     * DISTINCT collapses a name shared by several rows into one entry, and the query fixes no
     * order for the list.
     */
    @Query("SELECT DISTINCT o.name FROM OcpTemplateVariableMetaEntity o WHERE o.name IS NOT NULL")
    List<String> findDistinctNames();

}
