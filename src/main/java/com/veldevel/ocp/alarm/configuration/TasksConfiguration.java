/*
 * Holds scheduled task settings: the name of the executor thread pool and the globally specified
 * tasks, with Lombok-generated accessors.
 */
package com.veldevel.ocp.alarm.configuration;

import java.util.List;

import lombok.Data;

@Data
public class TasksConfiguration {
    /**
     * 定时任务执行线程池的名称.
     */
    private String executorName;
    /**
     * 全局指定的定时任务.
     */
    private List<GlobalTaskConfiguration> globals;
}
