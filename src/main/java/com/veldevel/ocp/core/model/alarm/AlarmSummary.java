package com.veldevel.ocp.core.model.alarm;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The count of active alarms of a cluster for one scope or one level, with links to the alarm list.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmSummary {

    private String scope;

    private Integer level;

    private Integer count;

    private String linkUrl;

    private String linkDataUrl;
}
