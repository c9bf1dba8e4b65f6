package com.veldevel.ocp.alarm.model;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Which tenants of a cluster have units on which server IPs, in both directions.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RelatedTenantIP {

    /**
     * Cluster name.
     */
    private String name;

    private Long obClusterId;

    /**
     * Server IP to the tenants on it.
     */
    private Map<String, List<Tenant>> ip2Tenants;

    /**
     * Tenant name to the server IPs it is on.
     */
    private Map<String, List<String>> tenant2Ips;

    /**
     * A tenant of the cluster.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Tenant {

        private String name;
    }
}
