/*
 * Maps each row of compute_host to a host with a database-generated id, a name that may be null
 * and a required IP address, with Lombok accessors and a builder.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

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
 * A managed host of the inventory.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "compute_host")
public class HostOverviewEntity {

    /**
     * IDENTITY leaves the id null until the row is inserted and the database assigns it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "ip", nullable = false)
    private String ip;
}
