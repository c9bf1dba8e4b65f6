/*
 * Builds the label map of an alarm from its rule and turns it into localized alarm text, and also
 * converts between labels and the alarm target string. initialAlarm fills missing alarm fields
 * from the rule and extends the labels through the shared VariablesBuilder. It then caps label
 * sizes and derives the target with calcTarget. Last, it runs one callback per supported locale,
 * each rendering name, group, summary and description labels from templates. The static helpers
 * parse targets back into labels and combine label lists by union or intersection.
 */
package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.configuration.AlarmConfigurationManager;
import com.veldevel.ocp.alarm.configuration.LabelsConfiguration;
import com.veldevel.ocp.alarm.configuration.SystemConfiguration;
import com.veldevel.ocp.alarm.core.detect.metrics.MetricExpressionParser;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.service.AlarmMergeService;
import com.veldevel.ocp.alarm.utils.DateTimeConverter;
import com.veldevel.ocp.alarm.utils.StringSizeUtils;
import com.veldevel.ocp.monitor.model.metric.Metric;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Calculate alarm target and fill variable values for alarm i18n
 */
public class AlarmLabelsCalculator {

    /**
     * A target string is "key=value" pairs joined by this delimiter, for example
     * "ob_cluster=c1-7:tenant_name=t1".
     */
    private static final String TARGET_STR_DELIMITER = ":";
    /**
     * Separates a target value from its sub id, so "c1-7" is name "c1" with sub id "7"; parsing
     * splits on it again.
     */
    private static final String TARGET_SUB_ID_DELIMITER = "-";
    /**
     * Locale codes handed to labelsL10n; the label keys read in each callback carry the same code
     * in lower case, such as ob_cluster_type_zh_cn.
     */
    private static final String LANG_CN = "zh_CN";
    private static final String LANG_US = "en_US";
    private static final String LANG_TW = "zh_TW";
    private static final String LANG_JP = "ja_JP";

    // Labels that cannot be 0
    private static final Set<String> NOT_ALLOWED_ZERO_LABELS = new HashSet<String>() {
        {
            // filterEmptyLabels rejects the value "0" only for these keys, so an id of 0 is
            // treated like a missing id when targets are parsed.
            addAll(Arrays.asList("ob_cluster_id", "ob_tenant_id", "obproxy_cluster_id"));
        }
    };

    /**
     * Static, so every instance and the static-locale path in updateLabelsWhenFetch share one
     * builder.
     */
    private static VariablesBuilder variablesBuilder = new VariablesBuilder();
    private final LabelsL10n labelsL10n;
    /**
     * Never null after construction; shouldPreserveDescription lets the first service that
     * supports the rule's alarm type decide.
     */
    private final List<AlarmMergeService> alarmMergeServices;

    /**
     * Same as the full factory but with no merge services, so generated descriptions are never
     * preserved.
     */
    public static AlarmLabelsCalculator create(AlarmConfigurationManager alarmConfigurationManager,
            MessageSource messageSource) {
        return create(alarmConfigurationManager, Collections.emptyList(), messageSource);
    }

    /**
     * The DateTimeConverter is built from the system default time zone, so localized times follow
     * that zone rather than the caller's.
     */
    public static AlarmLabelsCalculator create(AlarmConfigurationManager alarmConfigurationManager,
            List<AlarmMergeService> alarmMergeServices,
            MessageSource messageSource) {
        LabelsConfiguration labelsConfig = alarmConfigurationManager.getLabelsConfiguration();
        SystemConfiguration systemConfiguration = alarmConfigurationManager.getSystemConfiguration();
        DateTimeConverter dateTimeConverter = new DateTimeConverter(systemConfiguration.getDefaultTimeZone());
        return new AlarmLabelsCalculator(labelsConfig, dateTimeConverter, alarmConfigurationManager, alarmMergeServices,
                messageSource);
    }

    public AlarmLabelsCalculator(LabelsConfiguration labelsConfiguration,
            DateTimeConverter dateTimeConverter,
            AlarmConfigurationManager alarmConfigurationManager,
            MessageSource messageSource) {
        this(labelsConfiguration, dateTimeConverter, alarmConfigurationManager, Collections.emptyList(), messageSource);
    }

    public AlarmLabelsCalculator(LabelsConfiguration labelsConfiguration,
            DateTimeConverter dateTimeConverter,
            AlarmConfigurationManager alarmConfigurationManager,
            List<AlarmMergeService> alarmMergeServices,
            MessageSource messageSource) {
        this.labelsL10n = new LabelsL10n(labelsConfiguration.getL10n(),
                dateTimeConverter,
                alarmConfigurationManager,
                messageSource);
        // A null list is replaced by an empty one so shouldPreserveDescription can iterate without
        // a null check.
        this.alarmMergeServices = alarmMergeServices == null ? Collections.emptyList() : alarmMergeServices;
    }

    /**
     * Mutates and returns the same alarm; appType, scope, level and timestamps are filled only
     * where the alarm has none, so values the caller set are kept.
     */
    public OcpAlarm initialAlarm(OcpAlarm alarm, OcpAlarmRule rule, LabelsConfiguration labelsConfiguration) {
        Map<String, String> labelsAlias = labelsConfiguration.getAlias();
        Map<String, String> targetSubId = labelsConfiguration.getTargetSubId();

        if (Objects.isNull(alarm.getAppType())) {
            alarm.setAppType(rule.getAppType());
        }
        if (Objects.isNull(alarm.getScope())) {
            alarm.setScope(rule.getScope());
        }
        // Level is copied only when the rule has one; otherwise it stays null.
        if (Objects.isNull(alarm.getLevel()) && !Objects.isNull(rule.getLevel())) {
            // level defaults to the rule's level
            alarm.setLevel(rule.getLevel());
        }
        if (Objects.isNull(alarm.getUpdatedAt())) {
            alarm.setUpdatedAt(OffsetDateTime.now());
        }
        if (Objects.isNull(alarm.getActiveAt())) {
            alarm.setActiveAt(OffsetDateTime.now());
        }

        // Every later step edits the returned label map in place, including the four locale
        // callbacks, which share it.
        OcpLabels labels = variablesBuilder.extendLabels(alarm, rule, labelsAlias);

        // Truncation runs before the target is built, so target values come from labels already
        // capped at 2048 characters.
        fixLabelValueSize(labels);
        // set default id labels

        if (StringUtils.isEmpty(labels.get("alarm_template_id"))) {
            labels.put("alarm_template_id", "0");
        }

        // An existing target is kept as is, and alarm_target is then left as the labels already
        // had it.
        if (StringUtils.isEmpty(alarm.getTarget())) {
            String generatedTarget = AlarmLabelsCalculator.calcTarget(rule.getTargetLabels(), targetSubId, labels);

            alarm.setTarget(generatedTarget);
            labels.put("alarm_target", generatedTarget);
        }

        // Each callback writes its own locale-suffixed keys but also overwrites shared keys such
        // as alarm_name, ob_cluster_type_shown, tenant_role_shown and value_shown. When several
        // locales run, whichever callback runs last decides those shared values.
        LocaleDetector.processAllLocale(rule, new LocaleDetector.LocaleCallBack<OcpAlarmRule, Void>() {
            @Override
            public Void onCH(OcpAlarmRule alarmRule) {
                Locale locale = Locale.CHINA;
                // The localized keys read just below are looked up only after this call.
                labelsL10n.l10nSomeLabels(labels, LANG_CN);
                ConditionalExecutor.ifNotEmpty(labels.get("ob_cluster_type_zh_cn"),
                        t -> labels.put("ob_cluster_type_shown", t));
                ConditionalExecutor.ifNotEmpty(labels.get("tenant_role_zh_cn"), t -> labels.put("tenant_role_shown", t));

                String name = PropertyI18nHelper.getPropertyOrAnyDefault(alarmRule.getNameI18n(), "name", locale);
                ConditionalExecutor.ifNotNull(name, t -> labels.put("alarm_name", t));
                // alarm_name changes only when a name resolves, but the suffixed key is written
                // even when the name is null.
                labels.put("alarm_name_zh_cn", name);
                List<String> groupNames = alarmRule.getAlarmGroups()
                    .stream()
                    .map(t -> PropertyI18nHelper.getPropertyOrAnyDefault(t.getNameI18n(), "name", locale))
                    .collect(Collectors.toList());
                // Group names keep the order of the rule's groups; a rule with no groups yields an
                // empty string.
                labels.put("alarm_group_zh_cn", String.join(",", groupNames));

                String summaryTemplate =
                        PropertyI18nHelper.getPropertyOrAnyDefault(alarmRule.getSummaryTemplateI18n(),
                                "summary_template", locale);
                // The summary template sees the alarm_name and alarm_group_zh_cn values set just
                // above, but value_shown is updated only after it. A summary placeholder for
                // value_shown therefore gets the value left by an earlier step, not this locale's
                // value.
                String summary = calcI18nSumAndDescLabels(summaryTemplate, labels);
                summary = StringSizeUtils.fixIfOverSize(summary, 256);
                labels.put("alarm_summary_zh_cn", summary);
                ConditionalExecutor.ifNotEmpty(labels.get("value_zh_cn"), t -> labels.put("value_shown", t));
                // When a supporting merge service asks to keep the description, the existing
                // alarm_description_zh_cn label stays untouched and no description is rendered.
                if (shouldPreserveDescription(alarmRule, labels, "alarm_description_zh_cn")) {
                    return null;
                }
                String descriptionTemplate =
                        PropertyI18nHelper.getPropertyOrAnyDefault(alarmRule.calcEffectiveDescriptionTemplateI18n(),
                                "description_template", locale);
                String description = calcI18nSumAndDescLabels(descriptionTemplate, labels);
                // Descriptions are capped at 4096 characters, longer than the 256 allowed for
                // summaries.
                description = StringSizeUtils.fixIfOverSize(description, 4096);
                labels.put("alarm_description_zh_cn", description);
                return null;
            }

            @Override
            public Void onUS(OcpAlarmRule alarmRule) {
                // Same steps as onCH, with en_US keys and Locale.US for template lookup.
                Locale locale = Locale.US;
                labelsL10n.l10nSomeLabels(labels, LANG_US);
                ConditionalExecutor.ifNotEmpty(labels.get("ob_cluster_type_en_us"),
                        t -> labels.put("ob_cluster_type_shown", t));
                ConditionalExecutor.ifNotEmpty(labels.get("tenant_role_en_us"), t -> labels.put("tenant_role_shown", t));
                String name = PropertyI18nHelper.getPropertyOrAnyDefault(alarmRule.getNameI18n(), "name", locale);
                ConditionalExecutor.ifNotNull(name, t -> labels.put("alarm_name", t));
                labels.put("alarm_name_en_us", name);
                List<String> groupNames = alarmRule.getAlarmGroups()
                    .stream()
                    .map(t -> PropertyI18nHelper.getPropertyOrAnyDefault(t.getNameI18n(), "name", locale))
                    .collect(Collectors.toList());
                labels.put("alarm_group_en_us", String.join(",", groupNames));

                String summaryTemplate =
                        PropertyI18nHelper.getPropertyOrAnyDefault(alarmRule.getSummaryTemplateI18n(),
                                "summary_template", locale);
                String summary = calcI18nSumAndDescLabels(summaryTemplate, labels);
                summary = StringSizeUtils.fixIfOverSize(summary, 256);
                labels.put("alarm_summary_en_us", summary);
                ConditionalExecutor.ifNotEmpty(labels.get("value_en_us"), t -> labels.put("value_shown", t));
                if (shouldPreserveDescription(alarmRule, labels, "alarm_description_en_us")) {
                    return null;
                }
                String descriptionTemplate =
                        PropertyI18nHelper.getPropertyOrAnyDefault(alarmRule.calcEffectiveDescriptionTemplateI18n(),
                                "description_template", locale);
                String description = calcI18nSumAndDescLabels(descriptionTemplate, labels);
                description = StringSizeUtils.fixIfOverSize(description, 4096);
                labels.put("alarm_description_en_us", description);
                return null;
            }

            @Override
            public Void onTW(OcpAlarmRule alarmRule) {
                // Same steps as onCH, with zh_TW keys and Locale.TAIWAN for template lookup.
                Locale locale = Locale.TAIWAN;
                labelsL10n.l10nSomeLabels(labels, LANG_TW);
                ConditionalExecutor.ifNotEmpty(labels.get("ob_cluster_type_zh_tw"),
                        t -> labels.put("ob_cluster_type_shown", t));
                ConditionalExecutor.ifNotEmpty(labels.get("tenant_role_zh_tw"), t -> labels.put("tenant_role_shown", t));
                String name = PropertyI18nHelper.getPropertyOrAnyDefault(alarmRule.getNameI18n(), "name", locale);
                ConditionalExecutor.ifNotNull(name, t -> labels.put("alarm_name", t));
                labels.put("alarm_name_zh_tw", name);
                List<String> groupNames = alarmRule.getAlarmGroups()
                    .stream()
                    .map(t -> PropertyI18nHelper.getPropertyOrAnyDefault(t.getNameI18n(), "name", locale))
                    .collect(Collectors.toList());
                labels.put("alarm_group_zh_tw", String.join(",", groupNames));

                String summaryTemplate =
                        PropertyI18nHelper.getPropertyOrAnyDefault(alarmRule.getSummaryTemplateI18n(),
                                "summary_template", locale);
                String summary = calcI18nSumAndDescLabels(summaryTemplate, labels);
                summary = StringSizeUtils.fixIfOverSize(summary, 256);
                labels.put("alarm_summary_zh_tw", summary);
                ConditionalExecutor.ifNotEmpty(labels.get("value_zh_tw"), t -> labels.put("value_shown", t));
                if (shouldPreserveDescription(alarmRule, labels, "alarm_description_zh_tw")) {
                    return null;
                }
                String descriptionTemplate =
                        PropertyI18nHelper.getPropertyOrAnyDefault(alarmRule.calcEffectiveDescriptionTemplateI18n(),
                                "description_template", locale);
                String description = calcI18nSumAndDescLabels(descriptionTemplate, labels);
                description = StringSizeUtils.fixIfOverSize(description, 4096);
                labels.put("alarm_description_zh_tw", description);
                return null;
            }

            @Override
            public Void onJP(OcpAlarmRule alarmRule) {
                // Same steps as onCH, with ja_JP keys and Locale.JAPAN for template lookup.
                Locale locale = Locale.JAPAN;
                labelsL10n.l10nSomeLabels(labels, LANG_JP);
                ConditionalExecutor.ifNotEmpty(labels.get("ob_cluster_type_ja_jp"),
                        t -> labels.put("ob_cluster_type_shown", t));
                ConditionalExecutor.ifNotEmpty(labels.get("tenant_role_ja_jp"), t -> labels.put("tenant_role_shown", t));
                String name = PropertyI18nHelper.getPropertyOrAnyDefault(alarmRule.getNameI18n(), "name", locale);
                ConditionalExecutor.ifNotNull(name, t -> labels.put("alarm_name", t));
                labels.put("alarm_name_ja_jp", name);
                List<String> groupNames = alarmRule.getAlarmGroups()
                    .stream()
                    .map(t -> PropertyI18nHelper.getPropertyOrAnyDefault(t.getNameI18n(), "name", locale))
                    .collect(Collectors.toList());
                labels.put("alarm_group_ja_jp", String.join(",", groupNames));

                String summaryTemplate =
                        PropertyI18nHelper.getPropertyOrAnyDefault(alarmRule.getSummaryTemplateI18n(),
                                "summary_template", locale);
                String summary = calcI18nSumAndDescLabels(summaryTemplate, labels);
                summary = StringSizeUtils.fixIfOverSize(summary, 256);
                labels.put("alarm_summary_ja_jp", summary);
                ConditionalExecutor.ifNotEmpty(labels.get("value_ja_jp"), t -> labels.put("value_shown", t));
                if (shouldPreserveDescription(alarmRule, labels, "alarm_description_ja_jp")) {
                    return null;
                }
                String descriptionTemplate =
                        PropertyI18nHelper.getPropertyOrAnyDefault(alarmRule.calcEffectiveDescriptionTemplateI18n(),
                                "description_template", locale);
                String description = calcI18nSumAndDescLabels(descriptionTemplate, labels);
                description = StringSizeUtils.fixIfOverSize(description, 4096);
                labels.put("alarm_description_ja_jp", description);
                return null;
            }

            // An unrecognized locale adds no localized labels.
            @Override
            public Void onUnknown(OcpAlarmRule alarmRule) {
                return null;
            }
        });

        return alarm;
    }

    private String calcI18nSumAndDescLabels(String template, OcpLabels labels) {
        // Placeholders in the template are filled from the current labels, so any label set
        // earlier in the callback can appear in the text.
        return TemplateProcessor.replaceVariables(template, labels);
    }

    private boolean shouldPreserveDescription(OcpAlarmRule alarmRule, OcpLabels labels, String descriptionKey) {
        // Only the first service that supports the alarm type is asked; later ones are skipped
        // even if they also support it. With no supporting service the result is false and the
        // description is regenerated.
        for (AlarmMergeService alarmMergeService : alarmMergeServices) {
            if (!alarmMergeService.supports(alarmRule.getAlarmType())) {
                continue;
            }
            return alarmMergeService.shouldPreserveGeneratedDescription(alarmRule, labels, descriptionKey);
        }
        return false;
    }

    /**
     * Fix value size to avoid exceed.
     */
    private static void fixLabelValueSize(OcpLabels labels) {
        // Values are replaced through the entry, so the map keeps its keys and is truncated in
        // place with no copy.
        labels.entrySet().forEach(e -> {
            String value = StringSizeUtils.fixIfOverSize(e.getValue(), 2048);
            e.setValue(value);
        });
    }

    /**
     * fill labels of a fetched alarm for the current locale
     */
    public void updateLabelsWhenFetch(OcpAlarm alarm) {
        // The locale comes from Spring's LocaleContextHolder for the current thread, so the labels
        // follow the calling request's locale.
        variablesBuilder.updateLabelsWhenFetch(alarm, LocaleContextHolder.getLocale());
    }

    /**
     * <pre>
     * calculate target str, #target_labels.names
     * </pre>
     */
    public static String calcTarget(List<String> targetLabels,
            Map<String, String> targetSubId,
            Map<String, String> labels) {
        // Validate throws IllegalArgumentException for an empty list or map, and
        // NullPointerException for null.
        Validate.notEmpty(targetLabels, "targetLabels should not be empty");
        Validate.notEmpty(labels, "labels should not be empty");

        // Labels that serve as some label's sub id are skipped as standalone pairs, because their
        // value is joined onto the parent label's value.
        Collection<String> allSubIds = targetSubId.values();
        List<String> targetLabelKeyValues = new LinkedList<>();
        for (String labelKey : targetLabels) {
            if (allSubIds.contains(labelKey)) {
                continue;
            }
            String targetValue = labels.get(labelKey);
            // Each remaining target label must be present in labels, or target calculation fails
            // with IllegalArgumentException.
            Validate.isTrue(labels.containsKey(labelKey),
                    "calculate target failure due value not exist for label " + labelKey);
            // The rewritten key is used both for the sub-id lookup and in the output pair.
            // Example: targets [ob_cluster_name, ob_cluster_id, tenant_name] with sub id map
            // {ob_cluster: ob_cluster_id} and labels {ob_cluster_name: c1, ob_cluster_id: 7,
            // tenant_name: t1} give "ob_cluster=c1-7:tenant_name=t1".
            String fixedLabelKey = fixLabelKeyForCalcTarget(labelKey);
            String subIdKey = targetSubId.get(fixedLabelKey);
            // No sub id is appended when the sub-id label is absent or empty, leaving the bare
            // value.
            if (StringUtils.isNotEmpty(subIdKey)) {
                String subIdValue = labels.get(subIdKey);
                if (StringUtils.isNotEmpty(subIdValue)) {
                    targetValue = targetValue + TARGET_SUB_ID_DELIMITER + subIdValue;
                }
            }
            targetLabelKeyValues.add(fixedLabelKey + "=" + targetValue);
        }
        return String.join(TARGET_STR_DELIMITER, targetLabelKeyValues);
    }

    /**
     * Only label names that appear in the target, or id labels implied by its sub ids, are copied,
     * and only when allLabels has them.
     */
    public static OcpLabels getLabels(String target, OcpLabels allLabels) {
        List<String> tags = getLabels(target);
        OcpLabels labels = new OcpLabels();
        for (String t : tags) {
            if (allLabels.containsKey(t)) {
                labels.put(t, allLabels.get(t));
            }
        }
        return labels;
    }

    /**
     * Returns label names only. Example: "ob_cluster=c1-7:ob_tenant=t1-0" yields [ob_cluster,
     * ob_cluster_id, ob_tenant]. ob_tenant_id is left out because its sub id is "0".
     */
    private static List<String> getLabels(String target) {
        List<String> labels = new ArrayList<>();
        String[] pairs = target.split(TARGET_STR_DELIMITER);
        for (String pair : pairs) {
            String[] kv = pair.split("=");
            // Pairs without "=" are ignored, and extra "=" pieces beyond the second are dropped.
            if (kv.length >= 2) {
                labels.add(kv[0]);
                // value may carry a sub id after the delimiter
                String[] nameId = kv[1].split(TARGET_SUB_ID_DELIMITER);
                // Sub ids are turned into id names only for tenant, cluster and proxy cluster
                // keys; a sub id on any other key is ignored.
                if (nameId.length >= 2 && ("ob_tenant".equals(kv[0])
                        || "tenant_name".equals(kv[0])) && filterEmptyLabels("ob_tenant_id", nameId[1])) {
                    labels.add("ob_tenant_id");
                }
                if (nameId.length >= 2 && ("ob_cluster".equals(kv[0])
                        || "ob_cluster_name".equals(kv[0])) && filterEmptyLabels("ob_cluster_id", nameId[1])) {
                    labels.add("ob_cluster_id");
                }
                if (nameId.length >= 2 && "obproxy_cluster".equals(kv[0])
                        && filterEmptyLabels("obproxy_cluster_id", nameId[1])) {
                    labels.add("obproxy_cluster_id");
                }
            }
        }
        return labels;
    }

    /**
     * Unlike getLabels, this returns values and recognizes obregion but not tenant ids. Example:
     * "ob_cluster=c1-7:obproxy_cluster=p-3" gives {ob_cluster: c1, ob_cluster_name: c1,
     * ob_cluster_id: 7, obproxy_cluster: p, obproxy_cluster_id: 3}.
     */
    public static Map<String, String> splitTarget2Labels(String target) {
        Map<String, String> labels = new HashMap<>();
        String[] pairs = target.split(TARGET_STR_DELIMITER);
        for (String pair : pairs) {
            String[] kv = pair.split("=");
            // Pairs must split into exactly two parts; any other shape is skipped entirely.
            if (kv.length == 2) {
                String[] nameId = kv[1].split(TARGET_SUB_ID_DELIMITER);
                // The name part is kept only when it is non-empty and the value holds at most one
                // sub-id delimiter. For "a=b-c-d" nothing is added, while for "ob_cluster=-7" the
                // name is dropped but the id 7 is still stored below.
                if (filterEmptyLabels(kv[0], nameId[0]) && nameId.length <= 2) {
                    labels.put(kv[0], nameId[0]);
                    // Cluster-like keys also publish their name under ob_cluster_name, so callers
                    // find the cluster name under one key.
                    if ("obregion".equals(kv[0]) || "ob_cluster".equals(kv[0]) || "ob_cluster_name".equals(kv[0])) {
                        labels.put("ob_cluster_name", nameId[0]);
                    }
                }
                if (nameId.length == 2 && ("obregion".equals(kv[0]) || "ob_cluster".equals(kv[0])
                        || "ob_cluster_name".equals(kv[0]))
                        && filterEmptyLabels("ob_cluster_id", nameId[1])) {
                    labels.put("ob_cluster_id", nameId[1]);
                }
                if (nameId.length == 2 && "obproxy_cluster".equals(kv[0])
                        && filterEmptyLabels("obproxy_cluster_id", nameId[1])) {
                    labels.put("obproxy_cluster_id", nameId[1]);
                }
            }
        }
        return labels;
    }

    /**
     * Returns true when the value should be kept: it must be non-empty, and it may be "0" only for
     * keys outside NOT_ALLOWED_ZERO_LABELS.
     */
    private static boolean filterEmptyLabels(String key, String value) {
        if (StringUtils.isEmpty(value)) {
            return false;
        }
        if ("0".equals(value) && NOT_ALLOWED_ZERO_LABELS.contains(key)) {
            return false;
        }
        return true;
    }

    private static String fixLabelKeyForCalcTarget(String labelKey) {
        // calcTarget writes cluster names under ob_cluster, which is also the key looked up in the
        // sub-id map.
        if ("ob_cluster_name".equals(labelKey)) {
            return "ob_cluster";
        }
        return labelKey;
    }

    /**
     * fix cluster type label.
     * 
     * @param appType alarm app type
     * @param scope alarm scope
     * @return app cluster label
     */
    public static String fixAppClusterLabel(OcpAppType appType, OcpAlarmScope scope) {
        // The result depends on appType alone; a null appType throws NullPointerException.
        if (appType.equals(OcpAppType.OBPROXY)) {
            return "obproxy_cluster_id";
        } else {
            return "app_cluster";
        }
    }

    /**
     * new metric with alarm labels.
     */
    public static Metric newMetricExtendLabels(Metric alarmMetric, String expression) {
        Metric metric = MetricExpressionParser.parse(expression);
        // Alarm labels are copied over the parsed ones, so on a shared key the alarm's value wins
        // over the expression's.
        metric.getLabels().putAll(alarmMetric.getLabels());
        return metric;
    }

    /**
     * calculate Least Common Multiple appliesTo labels
     */
    public static List<String> getLeastCommonMultipleLabels(List<List<String>> allLabels) {
        // Union of all lists, without duplicates and sorted. Example: [[a,b],[b,c]] gives [a,b,c].
        Validate.notEmpty(allLabels, "labels cannot be empty");

        Set<String> deduplicateLabels = new HashSet<>();
        for (List<String> labels : allLabels) {
            deduplicateLabels.addAll(labels);
        }
        return deduplicateLabels.stream().sorted().collect(Collectors.toList());
    }

    /**
     * calculate Greatest Common Divisor labels
     */
    public static List<String> getGreatestCommonDivisorLabels(List<List<String>> allLabels) {
        Validate.notEmpty(allLabels, "labels cannot be empty");
        // A single list is returned as the same object, neither deduplicated nor sorted, unlike
        // the multi-list path.
        if (allLabels.size() == 1) {
            return allLabels.get(0);
        }

        Map<String, Integer> vote = new HashMap<>();
        for (List<String> labels : allLabels) {
            // Each list counts at most once per label, so a label's vote equals the number of
            // lists that contain it.
            Set<String> set = labels.stream().collect(Collectors.toSet());
            for (String str : set) {
                // The first call increments an existing count and the second starts a new one at
                // 1; together each label is counted once per list.
                vote.computeIfPresent(str, (k, v) -> v + 1);
                vote.computeIfAbsent(str, k -> 1);
            }
        }

        // If every list is empty the vote map is empty and get() throws NoSuchElementException.
        Integer maxVote = vote.values().stream().max(Integer::compare).get();

        // A top vote below the list count means no label is in every list, and null is returned
        // rather than an empty list. Example: [[a,b],[b,c]] gives [b], while [[a],[b]] gives null.
        if (!maxVote.equals(allLabels.size())) {
            return null;
        } else {
            List<String> labels = new ArrayList<>();
            for (String key : vote.keySet()) {
                if (maxVote.equals(vote.get(key))) {
                    labels.add(key);
                }
            }
            Collections.sort(labels);
            return labels;
        }
    }

}
