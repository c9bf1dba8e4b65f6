package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to derive a new alarm metric from a monitor metric for an app type and scope.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpNewAlarmMetric {

    /**
     * Id of the monitor metric meta.
     */
    private Long metricMetaId;

    private OcpAppType appType;

    private OcpAlarmScope scope;
}
