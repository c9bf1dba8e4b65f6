package com.veldevel.ocp.alarm.configuration;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

/**
 * 合并指定字段.例如主机名,实例,集群等.
 */
@Data
public class LabelsMergeConfiguration {
    //label取各个事件中最小的
    private Set<String> min = new HashSet<>();
    //label取各个事件中最大的
    private Set<String> max = new HashSet<>();
    //label取各个事件中最早的
    private Set<String> earliest = new HashSet<>();
    //label取各个事件中最晚的
    private Set<String> latest = new HashSet<>();
    //label取第一个出现的事件
    private Set<String> first = new HashSet<>();
    //label不输出
    private Set<String> none = new HashSet<>();
    //用逗号隔开拼在一起
    private Set<String> join = new HashSet<>();
}
