/*
 * Holds criteria for querying alarm filters; Lombok generates getters, setters, a builder and both
 * constructors for the package-private fields.
 */
package com.veldevel.ocp.alarm.metadb.repo.model;

import com.veldevel.ocp.alarm.model.OcpAlarmFilter;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryAlarmFilterRequest {
    String appType;
    String scope;
    /**
     * A null list leaves the generated getter returning null; nothing here copies or checks it.
     */
    List<String> targets;
    String targetJson;
    // 按创建人过滤
    String createdBy;
    // 关键字搜索
    String keyword;
    // 状态过滤
    OcpAlarmFilter.AlarmFilterStatus status = null;
}
