package com.veldevel.ocp.obsdk.operator.cluster.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the cluster SDK's row of a failed materialized-view refresh (the managed clusters are not part of
 * this project).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OcpAlarmMViewRefreshResultDTO extends OcpAlarmMViewCommonDTO {

    private String result;
    private String startTime;
    private String endTime;
}
