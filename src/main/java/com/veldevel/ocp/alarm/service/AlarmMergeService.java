/*
 * Defines the hook through which alarms of particular types are merged. AlarmInMemoryServiceImpl
 * collects every bean of this type, if there are any, and passes them to the labels calculator.
 * Implementations must supply four methods. The default methods return neutral answers: no custom
 * metric group, no preserved description, no resolving of expired alarms, no obsolete ids, and a
 * null adapted alarm.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.monitor.model.MetricGroup;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public interface AlarmMergeService {
    /**
     * 是否支持对指定类型的告警进行合并。
     * 若返回 false，则不会对该类型的告警进行合并。
     */
    boolean supports(String alarmType);

    /**
     * 对指定类型的告警进行合并。该方法仅在 {@code supports(String alarmType)} 返回 true 时被调用。
     * @param alarms 该类型的告警列表
     * @param activeActualAlarmTypes 该类型告警的实际告警类型
     * @return 合并后的活跃告警列表
     */
    List<OcpAlarm> merge(List<OcpAlarm> alarms, Set<String> activeActualAlarmTypes);

    /**
     * 当告警重新更新时，调整指定的告警&通知默认的合并方式
     */
    void mergeOnUpdate(OcpAlarm exist, OcpAlarm news);

    /**
     * 在告警恢复之前，检查是否需要调整某些告警状态为“已恢复”
     */
    void finalizeBeforeResolve(List<Long> groupedAlarmIds);

    /**
     * 用于在获取告警详情时动态生成描述
     */
    default void ensureDescriptionWhenFetch(OcpAlarm alarm) {}

    /**
     * 用于在获取告警详情时自定义指标描述。
     * @return 自定义分组。若返回 null，则使用默认指标展示。
     * */
    default MetricGroup customizeMetricGroupForMergedAlarm(String alarmType, OcpLabels labels, MetricGroup defaultMetricGroup) {
        return null;
    }

    /**
     * 合并告警&通知时，判断是否要保留原有的 description
     */
    default boolean shouldPreserveGeneratedDescription(OcpAlarmRule alarmRule, OcpLabels labels, String descriptionKey) {
        return false;
    }

    /**
     * 是否需要将该过期告警置为已恢复
     */
    default boolean shouldResolveExpiredAlarm(OcpAlarm alarm) {
        return false;
    }

    /**
     * 是否支持对指定合并类型的告警进行管理（包括静默和忽略）
     */
    default boolean supportsManage(String alarmType) {
        // By default an alarm type can be managed exactly when it can be merged, so override this
        // only where the two differ.
        return supports(alarmType);
    }

    /**
     * 用于标记需要自动更新为“已恢复”的合并告警
     * @param activeAlarms 该类型的活跃告警
     * @return 要自动恢复的告警id列表
     */
    default List<Long> resolveObsoleteAlarms(List<OcpAlarm> activeAlarms) {
        return Collections.emptyList();
    }

    /**
     * 将用于静默检查的合并告警转化为实际告警，
     * 以匹配静默规则中该告警可能使用的标签。
     */
    default OcpAlarm adaptAlarmForSilenceCheck(OcpAlarm alarm) {
        // The default returns null, so callers get null from any implementation that does not
        // override this.
        return null;
    }
}
