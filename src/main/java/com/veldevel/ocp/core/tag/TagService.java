package com.veldevel.ocp.core.tag;

import com.veldevel.ocp.core.metadb.repo.tag.TagRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceMappingRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.tag.model.TagResourceMapping;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads the tags of managed resources.
 */
@Service
public class TagService {

    @Autowired
    private TagRepository tagRepository;

    @Autowired
    private TagResourceMappingRepository tagResourceMappingRepository;

    /**
     * The mappings of the given resources of one type.
     */
    public List<TagResourceMapping> findTagMappingByResourceIdAndType(List<Long> resourceIds,
            TagResourceType resourceType) {
        return tagResourceMappingRepository.findByResourceIdInAndResourceType(resourceIds, resourceType);
    }

    /**
     * The tags with the given ids; ids without a tag are skipped.
     */
    public List<Tag> findAllByIds(List<Long> tagIds) {
        return tagRepository.findAllById(tagIds);
    }
}
