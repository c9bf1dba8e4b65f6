package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One entry of an overview sub-top list: an alarm level or an alarm type and the number of
 * alarms it has.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpAlarmOverviewSubTopInfo {

    private Integer level;

    private String type;

    private Long count;

    /**
     * Count per level, also used by the JPQL constructor expression of the event repository.
     */
    public OcpAlarmOverviewSubTopInfo(Integer level, Long count) {
        this.level = level;
        this.count = count;
    }
}
