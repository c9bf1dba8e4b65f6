/*
 * Holds criteria for querying alarm rules: the same target fields as the filter request, plus
 * levels and two Boolean flags that can be true, false or null.
 */
package com.veldevel.ocp.alarm.metadb.repo.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

// 规则查询参数
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryAlarmRuleReq {
    String appType;
    String scope;
    List<String> targets;
    String targetJson;
    List<Integer> levels;
    String keyword;
    Boolean isBuildIn;
    Boolean isEnabled;
}
