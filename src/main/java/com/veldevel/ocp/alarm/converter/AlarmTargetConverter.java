/*
 * Parses the JSON with Jackson into one or more AlarmTarget objects, then walks each target's
 * included instances and builds a map of label keys to values for each one, which
 * AlarmTargetHelper turns into a search string. Which cluster keys are used depends on the target:
 * OBPROXY app type or OBPROXYLOG scope uses obproxy_cluster, LOG_SERVICE uses the logservice keys,
 * and everything else uses the ob cluster keys. Tenants, hosts and arbitrations add their keys to
 * the same map, so each instance yields one string covering all of them.
 */
package com.veldevel.ocp.alarm.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.alarm.helper.AlarmTargetHelper;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.common.json.JacksonFactory;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns the targets chosen in a search form (JSON of one alarm target or a list of them, in the
 * shape rules store) into the search strings that {@link AlarmTargetHelper} reads: one string per
 * included instance.
 */
public final class AlarmTargetConverter {

    private AlarmTargetConverter() {}

    /**
     * The search strings of the targets in the JSON; blank JSON gives none.
     */
    public static List<String> targetJson2AlarmTargets(String targetJson) {
        // Blank covers null and whitespace-only input. The result is a new mutable list.
        if (StringUtils.isBlank(targetJson)) {
            return new ArrayList<>();
        }
        List<AlarmTarget> targets = new ArrayList<>();
        try {
            JsonNode node = JacksonFactory.jsonMapper().readTree(targetJson);
            // An array gives one target per element and a single object gives one target. Anything
            // else, such as a bare number or string, is rejected.
            if (node.isArray()) {
                for (JsonNode item : node) {
                    targets.add(JacksonFactory.jsonMapper().treeToValue(item, AlarmTarget.class));
                }
            } else if (node.isObject()) {
                targets.add(JacksonFactory.jsonMapper().treeToValue(node, AlarmTarget.class));
            } else {
                throw new IllegalArgumentException("not a JSON object or array");
            }
        } catch (Exception e) {
            // Every parse or mapping failure, including the IllegalArgumentException thrown just
            // above, is rethrown as a BadRequestException that names the targetJson argument.
            throw new BadRequestException(e, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "targetJson");
        }
        List<String> result = new ArrayList<>();
        for (AlarmTarget target : targets) {
            // A null array element, or a target without includeTargets, contributes nothing
            // instead of causing a failure.
            if (target == null || target.getIncludeTargets() == null) {
                continue;
            }
            for (AlarmTargetInstance instance : target.getIncludeTargets()) {
                String text = toSearchString(target.getAppType(), target.getScope(), instance);
                // Instances that produce an empty string, such as null instances, are left out.
                if (StringUtils.isNotEmpty(text)) {
                    result.add(text);
                }
            }
        }
        return result;
    }

    private static String toSearchString(OcpAppType appType, OcpAlarmScope scope, AlarmTargetInstance instance) {
        if (instance == null) {
            return "";
        }
        // LinkedHashMap keeps insertion order, so the helper receives cluster keys first, then
        // tenant keys, then host and arbitration keys.
        Map<String, List<String>> pairs = new LinkedHashMap<>();
        AlarmTargetInstance.AlarmTargetCluster cluster = instance.getCluster();
        if (cluster != null) {
            // The id is passed as text, and a missing id is passed to put as null.
            String id = cluster.getObClusterId() == null ? null : cluster.getObClusterId().toString();
            // This branch is checked before LOG_SERVICE, so an OBPROXYLOG scope uses
            // obproxy_cluster whatever the app type is. This branch adds no id key.
            if (appType == OcpAppType.OBPROXY || scope == OcpAlarmScope.OBPROXYLOG) {
                put(pairs, "obproxy_cluster", cluster.getName());
            } else if (appType == OcpAppType.LOG_SERVICE) {
                put(pairs, "logservice_cluster", cluster.getName());
                put(pairs, "logservice_cluster_id", id);
            } else {
                put(pairs, "ob_cluster_name", cluster.getName());
                put(pairs, "ob_cluster_id", id);
            }
        }
        for (AlarmTargetInstance.AlarmTargetTenant tenant : nonNull(instance.getTenants())) {
            // A tenant that has an id is matched by ob_tenant_id alone; its name is used only when
            // the id is missing.
            if (tenant.getObTenantId() != null) {
                put(pairs, "ob_tenant_id", tenant.getObTenantId().toString());
            } else {
                put(pairs, "tenant_name", tenant.getName());
            }
        }
        for (AlarmTargetInstance.AlarmTargetHost host : nonNull(instance.getHosts())) {
            // Each map value is a list, so several hosts all go under the single svr_ip key.
            put(pairs, "svr_ip", host.getHostIp());
        }
        for (AlarmTargetInstance.Arbitration arbitration : nonNull(instance.getArbitrations())) {
            put(pairs, "svr_ip", arbitration.getSvrIp());
            // Arbitrations add to the same svr_ip key as hosts. A null port is passed to put as
            // null.
            put(pairs, "svr_port", arbitration.getSvrPort() == null ? null : arbitration.getSvrPort().toString());
        }
        return AlarmTargetHelper.formatSearchString(pairs);
    }

    private static void put(Map<String, List<String>> pairs, String key, String value) {
        AlarmTargetHelper.put(pairs, key, value);
    }

    /**
     * Never returns null and drops null elements, so the loops above need no null checks. The
     * result is a fresh list, separate from the input.
     */
    private static <T> List<T> nonNull(List<T> items) {
        if (items == null) {
            return Collections.emptyList();
        }
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }
}
