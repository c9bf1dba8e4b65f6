package com.veldevel.ocp.obsdk.operator.cluster.dto;

import lombok.Data;

/**
 * Stand-in for the cluster SDK's row of a killed session that is still present, with how many seconds it has
 * lasted (the managed clusters are not part of this project).
 */
@Data
public class OcpAlarmSessionKillResult {

    private Long tenantId;
    private String tenant;
    private String svrIp;
    private Integer svrPort;
    private Long sessionId;
    private Long time;
}
