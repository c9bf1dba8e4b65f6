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
 * A tenant of a managed database cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_tenant")
public class ObTenantEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    /**
     * Id of the owning row of ob_cluster.
     */
    @Column(name = "cluster_id", nullable = false)
    private Long clusterId;

    /**
     * The id the cluster itself gives the tenant; labels of its alarms carry it as ob_tenant_id.
     */
    @Column(name = "ob_tenant_id")
    private Long obTenantId;

    @Column(name = "name", nullable = false)
    private String name;
}
