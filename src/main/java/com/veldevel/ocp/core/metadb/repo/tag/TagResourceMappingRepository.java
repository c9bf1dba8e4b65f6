/*
 * Spring Data JPA access to tag-resource mappings, with a derived query for the mappings of
 * several resources of one TagResourceType.
 */
package com.veldevel.ocp.core.metadb.repo.tag;

import com.veldevel.ocp.core.tag.model.TagResourceMapping;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TagResourceMappingRepository extends JpaRepository<TagResourceMapping, Long> {

    List<TagResourceMapping> findByResourceIdInAndResourceType(List<Long> resourceIds, TagResourceType resourceType);
}
