package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.monitor.constants.VectorSelectorType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One label matcher of a metric query, e.g. app = "OB".
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpPrometheusLabel {

    private String labelKey;

    private VectorSelectorType labelMatch;

    private String labelValue;
}
