/*
 * Maps each row of logservice_cluster to a log service cluster with a database-generated id and a
 * required name, with Lombok accessors and a builder.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A managed log service cluster of the inventory.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "logservice_cluster")
public class LogServiceClusterEntity {

    /**
     * The database assigns this on insert, so a new entity has a null id until it is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "name", nullable = false)
    private String name;
}
