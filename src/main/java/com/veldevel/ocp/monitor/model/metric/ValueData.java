package com.veldevel.ocp.monitor.model.metric;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One point of a series: epoch seconds and a value (null when there is none).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ValueData {

    private Long timestamp;

    private Double value;
}
