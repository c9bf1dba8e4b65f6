package com.veldevel.ocp.alarm.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A metric collected for an alarm type, shown with its event snapshots. Field names equal those
 * of AlarmMetricEntity, which it is copied from by property name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EventMetric {

    private Long id;

    private OffsetDateTime gmtCreate;

    private OffsetDateTime gmtModified;

    private String alarmType;

    private String metric;

    private Long minStep;

    private String labels;

    private String groupbyLabels;
}
