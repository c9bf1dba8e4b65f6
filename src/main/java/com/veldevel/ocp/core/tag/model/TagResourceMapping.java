/*
 * Maps one tag to one resource as a row of tag_resource_mapping, which TagService reads by
 * resource ids and type. Each row holds a single tag id, so a resource with several tags has
 * several rows.
 */
package com.veldevel.ocp.core.tag.model;

import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Attaches a tag to one resource, named by its type and its inventory id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "tag_resource_mapping")
public class TagResourceMapping {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "tag_id", nullable = false)
    private Long tagId;

    @Column(name = "resource_id", nullable = false)
    private Long resourceId;

    /**
     * Stored as the enum constant's name, so renaming a constant leaves existing rows unmatched.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "resource_type", nullable = false)
    private TagResourceType resourceType;
}
