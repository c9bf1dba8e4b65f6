/*
 * MyBatis mapper that counts active tasks of a type and lets a named executor try to acquire
 * tasks, given a time and count.
 */
package com.veldevel.ocp.alarm.metadb.dao.dao;

import java.time.OffsetDateTime;

import org.apache.ibatis.annotations.Param;

public interface OcpTaskManageDao {

    int countActiveTasks(@Param("taskType") String taskType);

    int tryAcquireTasks(@Param("now") OffsetDateTime now, @Param("executorName") String executorName,
            @Param("count") int count);

}
