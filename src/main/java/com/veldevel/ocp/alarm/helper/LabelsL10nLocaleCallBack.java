package com.veldevel.ocp.alarm.helper;

import static com.veldevel.ocp.alarm.helper.AlarmLabelHelper.getAnyLabel;

import com.veldevel.ocp.alarm.model.OcpLabels;

/**
 * Copies the variants of alarm labels for one locale into locale-neutral keys such as alarm_name,
 * alarm_summary, alarm_description, alarm_group, value_shown, ob_cluster_type_shown and
 * tenant_role_shown. Each method reads keys with its own suffix (zh_cn, en_us, zh_tw, ja_jp), and
 * all of them write the same target keys on the passed labels. Returning Void, every method ends
 * with null, and onUnknown reuses the zh_cn path.
 */
public class LabelsL10nLocaleCallBack implements LocaleDetector.LocaleCallBack<OcpLabels, Void> {

    @Override
    public Void onCH(OcpLabels labels) {
        ConditionalExecutor.ifNotEmpty(labels.get("ob_cluster_type_zh_cn"),
                t -> labels.put("ob_cluster_type_shown", t));
        ConditionalExecutor.ifNotEmpty(labels.get("tenant_role_zh_cn"),
                t -> labels.put("tenant_role_shown", t));
        // The suffixed key is passed first and the numbered key second. The group has no numbered
        // alternative.
        String summary = getAnyLabel(labels, "alarm_summary_zh_cn", "alarm_summary_1");
        String description = getAnyLabel(labels, "alarm_description_zh_cn", "alarm_description_1");
        String alarmGroup = getAnyLabel(labels, "alarm_group_zh_cn");

        ConditionalExecutor.ifNotEmpty(getAnyLabel(labels, "alarm_name_zh_cn", "alarm_name_1"),
                t -> labels.put("alarm_name", t));
        ConditionalExecutor.ifNotEmpty(summary, t -> labels.put("alarm_summary", t));
        ConditionalExecutor.ifNotEmpty(description, t -> labels.put("alarm_description", t));
        ConditionalExecutor.ifNotEmpty(alarmGroup, t -> labels.put("alarm_group", t));
        ConditionalExecutor.ifNotEmpty(labels.get("value_zh_cn"), t -> labels.put("value_shown", t));
        return null;
    }

    @Override
    public Void onUS(OcpLabels labels) {
        ConditionalExecutor.ifNotEmpty(labels.get("ob_cluster_type_en_us"),
                t -> labels.put("ob_cluster_type_shown", t));
        ConditionalExecutor.ifNotEmpty(labels.get("tenant_role_en_us"),
                t -> labels.put("tenant_role_shown", t));
        // Same shape as onCH, with the en_us keys and the "_2" numbered keys.
        String summary = getAnyLabel(labels, "alarm_summary_en_us", "alarm_summary_2");
        String description = getAnyLabel(labels, "alarm_description_en_us", "alarm_description_2");
        String alarmGroup = getAnyLabel(labels, "alarm_group_en_us");

        ConditionalExecutor.ifNotEmpty(getAnyLabel(labels, "alarm_name_en_us", "alarm_name_2"),
                t -> labels.put("alarm_name", t));
        ConditionalExecutor.ifNotEmpty(summary, t -> labels.put("alarm_summary", t));
        ConditionalExecutor.ifNotEmpty(description, t -> labels.put("alarm_description", t));
        ConditionalExecutor.ifNotEmpty(alarmGroup, t -> labels.put("alarm_group", t));
        ConditionalExecutor.ifNotEmpty(labels.get("value_en_us"), t -> labels.put("value_shown", t));
        return null;
    }

    @Override
    public Void onTW(OcpLabels labels) {
        ConditionalExecutor.ifNotEmpty(labels.get("ob_cluster_type_zh_tw"),
                t -> labels.put("ob_cluster_type_shown", t));
        ConditionalExecutor.ifNotEmpty(labels.get("tenant_role_zh_tw"),
                t -> labels.put("tenant_role_shown", t));
        // Same shape as onCH, with the zh_tw keys and the "_3" numbered keys.
        String summary = getAnyLabel(labels, "alarm_summary_zh_tw", "alarm_summary_3");
        String description = getAnyLabel(labels, "alarm_description_zh_tw", "alarm_description_3");
        String alarmGroup = getAnyLabel(labels, "alarm_group_zh_tw");

        ConditionalExecutor.ifNotEmpty(getAnyLabel(labels, "alarm_name_zh_tw", "alarm_name_3"),
                t -> labels.put("alarm_name", t));
        ConditionalExecutor.ifNotEmpty(summary, t -> labels.put("alarm_summary", t));
        ConditionalExecutor.ifNotEmpty(description, t -> labels.put("alarm_description", t));
        ConditionalExecutor.ifNotEmpty(alarmGroup, t -> labels.put("alarm_group", t));
        ConditionalExecutor.ifNotEmpty(labels.get("value_zh_tw"), t -> labels.put("value_shown", t));
        return null;
    }

    @Override
    public Void onJP(OcpLabels labels) {
        // Cluster type and tenant role are read from ja_jp keys only, with no en_us alternative.
        ConditionalExecutor.ifNotEmpty(labels.get("ob_cluster_type_ja_jp"),
                t -> labels.put("ob_cluster_type_shown", t));
        ConditionalExecutor.ifNotEmpty(labels.get("tenant_role_ja_jp"),
                t -> labels.put("tenant_role_shown", t));
        // For summary, description and name, the ja_jp key comes first, then en_us, then the "_2"
        // key used by onUS. Group and value take ja_jp then en_us.
        String summary = getAnyLabel(labels, "alarm_summary_ja_jp", "alarm_summary_en_us", "alarm_summary_2");
        String description = getAnyLabel(labels, "alarm_description_ja_jp", "alarm_description_en_us",
                "alarm_description_2");
        String alarmGroup = getAnyLabel(labels, "alarm_group_ja_jp", "alarm_group_en_us");
        ConditionalExecutor.ifNotEmpty(getAnyLabel(labels, "alarm_name_ja_jp", "alarm_name_en_us", "alarm_name_2"),
                t -> labels.put("alarm_name", t));
        ConditionalExecutor.ifNotEmpty(summary, t -> labels.put("alarm_summary", t));
        ConditionalExecutor.ifNotEmpty(description, t -> labels.put("alarm_description", t));
        ConditionalExecutor.ifNotEmpty(alarmGroup, t -> labels.put("alarm_group", t));
        ConditionalExecutor.ifNotEmpty(getAnyLabel(labels, "value_ja_jp", "value_en_us"),
                t -> labels.put("value_shown", t));
        return null;
    }

    @Override
    public Void onUnknown(OcpLabels labels) {
        // An unrecognized locale gets the same labels as the zh_cn path.
        onCH(labels);
        return null;
    }
}
