/*
 * Decides whether an alarm label key is reserved, either because it starts with a fixed prefix or
 * because it is in a key set that is built once at startup. The container calls initialize after
 * construction. It combines the built-in minimum keys, every alias key and value from the alarm
 * configuration and, when the metadata is complete, the distinct names from the template variable
 * metadata repository. If that load throws, returns nothing or lacks an anchor name, only the
 * minimum keys plus aliases are used and an error is logged. isReserved reads the published set,
 * which holds only the minimum keys until initialize finishes.
 */
package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.configuration.AlarmConfigurationManager;
import com.veldevel.ocp.alarm.metadb.repo.OcpTemplateVariableMetaRepository;

import jakarta.annotation.PostConstruct;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AlarmReservedLabelProvider {

    /**
     * Any key starting with one of these prefixes is reserved whatever the key set holds, so
     * "value_max" matches through "value_" and "__x" through "__".
     */
    private static final List<String> RESERVED_PREFIXES = Arrays.asList(
            "__", "@", "abnormal_", "alarm_name_", "alarm_summary_", "alarm_description_", "alarm_group_",
            "value_");

    /**
     * These keys are always reserved and stay in effect even when the metadata cannot be loaded.
     */
    private static final Set<String> MINIMUM_RESERVED_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "app", "app_type", "alarm_type", "alarm_name", "alarm_scope", "alarm_level", "alarm_level_color",
            "alarm_status", "alarm_template_id", "alarm_subscription_id", "alarm_duration", "alarm_target",
            "alarm_active_at", "alarm_resolved_at", "alarm_updated_at", "alarm_threshold", "alarm_id", "alarm_url",
            "original_alarm_url", "alarm_last_interval", "message_type", "alarm_is_build_in_rule",
            "alarm_summary", "alarm_description", "alarm_group", "alarm_group_by", "alarm_count",
            "ocp_ip", "obregion", "ob_cluster_name", "ob_cluster", "ob_cluster_id", "ob_tenant", "ob_tenant_id",
            "tenant_name", "tenant_id", "host_ip", "svr_ip", "host_name", "host", "ob_cluster_type", "tenant_role",
            "metrics", "values", "value", "value_shown",
            "message", "message_json", "receiver", "recipients_uids", "at_recipients", "recipients_json_array",
            "contain_selfcure", "auto_resolved", "manual_resolve_comment", "is_merged", "merge_dimension",
            "alarm_resource_tags")));

    /**
     * All of these must appear in the metadata for it to count as complete, and a single missing
     * anchor discards every metadata name.
     */
    private static final Set<String> REQUIRED_METADATA_ANCHORS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "app_type", "alarm_type", "alarm_target", "alarm_id", "alarm_status", "alarm_count", "host", "message_type",
            "recipients_uids", "alarm_resource_tags")));

    private final OcpTemplateVariableMetaRepository templateVariableMetaRepository;
    private final AlarmConfigurationManager alarmConfigurationManager;
    /**
     * The set is volatile and replaced whole rather than changed, so readers see either the
     * minimum set or the finished unmodifiable set from initialize.
     */
    private volatile Set<String> reservedKeys = MINIMUM_RESERVED_KEYS;

    public AlarmReservedLabelProvider(OcpTemplateVariableMetaRepository templateVariableMetaRepository,
            AlarmConfigurationManager alarmConfigurationManager) {
        this.templateVariableMetaRepository = templateVariableMetaRepository;
        this.alarmConfigurationManager = alarmConfigurationManager;
    }

    @PostConstruct
    void initialize() {
        // The set is built in a local copy and published in one assignment at the end, so
        // concurrent isReserved calls never see it half built.
        Set<String> effectiveReservedKeys = new HashSet<>(MINIMUM_RESERVED_KEYS);
        // Aliases are added before the metadata load, so they stay reserved even when that load
        // fails.
        addAliases(effectiveReservedKeys, alarmConfigurationManager.getLabelsAlias());
        try {
            Set<String> metadataNames = sanitize(templateVariableMetaRepository.findDistinctNames());
            if (metadataNames.isEmpty()) {
                log.error("Alarm template variable metadata is empty; use minimum reserved labels fallback and "
                        + "restart OCP after metadata is restored");
            } else {
                // For example, if the metadata lacks "host" and "alarm_count", missingAnchors
                // holds those two names and no metadata name is added.
                Set<String> missingAnchors = new HashSet<>(REQUIRED_METADATA_ANCHORS);
                missingAnchors.removeAll(metadataNames);
                if (missingAnchors.isEmpty()) {
                    effectiveReservedKeys.addAll(metadataNames);
                } else {
                    log.error("Alarm template variable metadata is incomplete, missing anchors={}, use minimum "
                            + "reserved labels fallback and restart OCP after metadata is restored", missingAnchors);
                }
            }
        } catch (Exception e) {
            // Any exception from the repository is logged and startup continues with the minimum
            // keys plus aliases.
            log.error("Failed to load alarm template variable metadata; use minimum reserved labels fallback and "
                    + "restart OCP after metadata is restored", e);
        }
        this.reservedKeys = Collections.unmodifiableSet(effectiveReservedKeys);
    }

    public boolean isReserved(String key) {
        // Null, empty or whitespace-only keys are never reserved; other keys are matched as given,
        // without trimming, and case-sensitively.
        if (StringUtils.isBlank(key)) {
            return false;
        }
        return reservedKeys.contains(key) || RESERVED_PREFIXES.stream().anyMatch(key::startsWith);
    }

    /**
     * Blank names are dropped and the rest trimmed, and duplicates collapse in the set; a null
     * list gives an empty set, which initialize treats as missing metadata.
     */
    private Set<String> sanitize(List<String> names) {
        if (names == null) {
            return Collections.emptySet();
        }
        return names.stream()
                .filter(StringUtils::isNotBlank)
                .map(String::trim)
                .collect(Collectors.toSet());
    }

    /**
     * Both the alias keys and the alias values become reserved, each trimmed, with blank entries
     * skipped; a null or empty map adds nothing.
     */
    private void addAliases(Set<String> reservedLabels, Map<String, String> aliases) {
        if (aliases == null || aliases.isEmpty()) {
            return;
        }
        aliases.keySet().stream()
                .filter(org.apache.commons.lang3.StringUtils::isNotBlank)
                .map(String::trim)
                .forEach(reservedLabels::add);
        aliases.values().stream()
                .filter(org.apache.commons.lang3.StringUtils::isNotBlank)
                .map(String::trim)
                .forEach(reservedLabels::add);
    }
}
