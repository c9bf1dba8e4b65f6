package com.veldevel.ocp.obsdk.operator.cluster.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the cluster SDK's row of a materialized view whose refresh is overdue (the managed clusters are not
 * part of this project).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OcpAlarmMViewRefreshDelayDTO extends OcpAlarmMViewCommonDTO {

    private String lastRefreshDate;
    private String nextDate;
}
