/*
 * Holds alarm label handling settings: aliases, sub-id lookups, merge rules, localization,
 * per-level settings and the alarm page URL path. Lombok generates the accessors. getColorByLevel
 * reads the levels map to choose a display color and falls back to DEFAULT_COLOR.
 */
package com.veldevel.ocp.alarm.configuration;

import java.util.Map;

import lombok.Data;

/**
 * 告警中label的处理扩展.
 */
@Data
public class LabelsConfiguration {
    private static final String DEFAULT_COLOR = "#000000";
    /**
     * 标签别名.为了缩短label名称,可以用alias配置另一个label.
     * 以便在模板和国际化文件中使用alias.
     */
    private Map<String, String> alias;
    /**
     * 用于从告警事件中获取指定对象的id.
     */
    private Map<String, String> targetSubId;
    /**
     * 重复的主机名,集群名,或者实例组件名是非常多余的.可以配置为仅保留其中一个.
     */
    private LabelsMergeConfiguration merge;

    /**
     * 用国际化文件对特定label的值进行翻译
     */
    private LabelsL10nConfiguration l10n;

    /**
     * 告警等级相关配置
     */
    private Map<Integer, AlarmLevelConfiguration> levels;

    /**
     * 告警页面跳转的 url 路径部分
     */
    private String alarmUrlPath;

    /**
     * 根据告警等级返回配置好的颜色
     * 若未找到对应的颜色配置，则返回默认颜色
     */
    public String getColorByLevel(Integer level) {
        // A null level skips the map lookup and yields the default.
        if (level == null) {
            return DEFAULT_COLOR;
        }
        // A level with no entry, e.g. 7 when only 1 and 2 are configured, gives null here and so
        // the default color.
        AlarmLevelConfiguration alarmLevelConfiguration = levels.get(level);
        // A configured entry returns its own color unchanged, even when that color is null.
        return null == alarmLevelConfiguration ? DEFAULT_COLOR : alarmLevelConfiguration.getColor();
    }
}
