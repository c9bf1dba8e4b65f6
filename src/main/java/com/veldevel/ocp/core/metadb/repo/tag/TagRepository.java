/*
 * Spring Data JPA access to Tag entities keyed by Long id, with only the inherited methods.
 */
package com.veldevel.ocp.core.metadb.repo.tag;

import com.veldevel.ocp.core.tag.model.Tag;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TagRepository extends JpaRepository<Tag, Long> {
}
