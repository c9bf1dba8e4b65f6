package com.veldevel.ocp.monitor.model.metric;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The series identity of a query result: metric key and the labels of its group.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OcpPrometheusMeasurement {

    private String metric;

    private Map<String, String> labels = new HashMap<>();
}
