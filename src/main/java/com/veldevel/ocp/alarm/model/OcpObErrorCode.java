package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An error code of the database and its definition and description.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpObErrorCode {

    private String errorCode;

    private String errorCodeDefinition;

    private String errorCodeDescription;
}
