package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The built-in target labels an event search can filter on. The JSON names are the label names,
 * so an OcpLabels map converts to and from this class; unset labels are left out of the map and
 * other labels of the map are ignored.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OcpBuildInLabels {

    @JsonProperty("ob_cluster_name")
    private String obClusterName;

    @JsonProperty("ob_cluster_id")
    private String obClusterId;

    @JsonProperty("tenant_name")
    private String tenantName;

    @JsonProperty("ob_tenant_id")
    private String obTenantId;

    @JsonProperty("svr_ip")
    private String svrIp;

    @JsonProperty("svr_port")
    private String svrPort;

    @JsonProperty("obproxy_cluster")
    private String obproxyCluster;

    @JsonProperty("obproxy_cluster_id")
    private String obproxyClusterId;
}
