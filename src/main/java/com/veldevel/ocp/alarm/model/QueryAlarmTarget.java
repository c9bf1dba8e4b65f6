package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An alarm target parsed from a search string, as label values: an alarm matches when every set
 * field equals its label (ob_cluster_name, ob_cluster_id, ob_tenant_id, obproxy_cluster, svr_ip,
 * svr_port, logservice_cluster, logservice_cluster_id). Unset fields match everything.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryAlarmTarget {

    private String obClusterName;

    private String obClusterId;

    private List<String> obTenantIds;

    private String obproxyClusterName;

    private List<String> hostIps;

    private List<String> svrPorts;

    private String logserviceClusterName;

    private String logserviceClusterId;
}
