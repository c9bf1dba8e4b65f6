package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The VPC a cluster or a host is in. Looked up by cluster name and id, or by IP.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VPCTarget {

    private String clusterName;

    private String obClusterId;

    private String ip;

    private String vpcName;
}
