package com.veldevel.ocp.monitor.model.metric;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One series: its metric identity and its points.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SeriesMetricValues {

    private Metric metric;

    private List<ValueData> data;
}
