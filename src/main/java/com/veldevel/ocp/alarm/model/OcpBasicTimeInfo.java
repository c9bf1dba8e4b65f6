package com.veldevel.ocp.alarm.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * When and by whom a stored alarm setting was created and last modified.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OcpBasicTimeInfo {

    private OffsetDateTime gmtCreate;
    private OffsetDateTime gmtModified;
    private String createdBy;
    private String modifiedBy;
}
