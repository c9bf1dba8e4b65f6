/*
 * Holds four query filters as a Lombok bean with builder, constructors and accessors: an
 * application type, a keyword and two nullable Boolean flags.
 */
package com.veldevel.ocp.alarm.metadb.repo.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class QueryAlarmTemplateReq {
    String appType;
    String keyword;
    Boolean builtIn;
    Boolean enabled;
}
