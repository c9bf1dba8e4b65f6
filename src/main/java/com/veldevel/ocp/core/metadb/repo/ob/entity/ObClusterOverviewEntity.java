package com.veldevel.ocp.core.metadb.repo.ob.entity;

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
 * A managed database cluster of the inventory.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_cluster")
public class ObClusterOverviewEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * The id the cluster itself reports; labels of its alarms carry it as ob_cluster_id.
     */
    @Column(name = "ob_cluster_id")
    private Long obClusterId;

    @Column(name = "ob_version")
    private String obVersion;
}
