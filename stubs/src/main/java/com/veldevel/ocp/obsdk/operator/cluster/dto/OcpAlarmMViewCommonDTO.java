package com.veldevel.ocp.obsdk.operator.cluster.dto;

import lombok.Data;

/**
 * Stand-in for the cluster SDK's materialized-view result row (the managed clusters are not part of this project):
 * what both materialized-view alarms share.
 */
@Data
public class OcpAlarmMViewCommonDTO {

    private Long tenantId;
    private String tenantName;
    private String databaseName;
    private String mviewName;
}
