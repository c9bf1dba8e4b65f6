package com.veldevel.ocp.monitor.model;

import com.veldevel.ocp.monitor.model.metric.OcpPrometheusMeasurement;
import com.veldevel.ocp.monitor.model.metric.ValueData;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One series of a metric query: its identity and its points, oldest first.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OcpPrometheusQueryResult {

    private OcpPrometheusMeasurement measurement;

    private List<ValueData> data;
}
