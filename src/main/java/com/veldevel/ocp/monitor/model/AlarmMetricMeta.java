package com.veldevel.ocp.monitor.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A metric item with what an alarm metric built on it needs: its class and group, and its names
 * and descriptions per language or by i18n key.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class AlarmMetricMeta extends MetricMeta {

    private String className;

    private String groupName;

    private String nameI18nKey;

    private String nameCn;

    private String nameEn;

    private String nameTw;

    private String descriptionI18nKey;

    private String descriptionCn;

    private String descriptionEn;

    private String descriptionTw;
}
