/*
 * Turns raw subscriptions, alarm groups, templates, detect rules and per-user readable cluster
 * names into an ISubscribedJudger. Enabled subscriptions are grouped by recipient key, and each
 * group becomes a UserSubscribed. Every UserSubscribed shares two id-to-alarm-type mappings built
 * once up front and carries its user's cluster privileges. The mappings are closures over indexes
 * computed at build time, so items added to the input lists later are not seen by them.
 */
package com.veldevel.ocp.alarm.core.distribute;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.veldevel.ocp.alarm.helper.ConditionalExecutor;
import com.veldevel.ocp.alarm.model.OcpAlarmDetectRule;
import com.veldevel.ocp.alarm.model.OcpAlarmGroup;
import com.veldevel.ocp.alarm.model.OcpAlarmTemplate;
import com.veldevel.ocp.alarm.model.OcpSubscription;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DistributeBuilder {

    /**
     * When filterReceiveRecoverMessage is true, subscriptions with receiveRecoverMessage switched
     * off are dropped along with disabled ones.
     */
    public static ISubscribedJudger buildSubscribedJudger(
            List<OcpSubscription> allSubscriptions,
            List<OcpAlarmGroup> allAlarmGroups,
            List<OcpAlarmTemplate> templates,
            List<OcpAlarmDetectRule> allDetectRules,
            Map<String, List<String>> uid2ReadableClusterNames,
            Boolean filterReceiveRecoverMessage) {
        List<IUserSubscribed> usersSubscribed = buildUserSubscribedList(allSubscriptions, allAlarmGroups, templates,
                allDetectRules, uid2ReadableClusterNames,
                filterReceiveRecoverMessage);
        log.info("buildSubscribedJudger, usersSubscribedCount={}", usersSubscribed.size());
        return new UserSubscribedJudger(usersSubscribed);
    }

    private static List<IUserSubscribed> buildUserSubscribedList(List<OcpSubscription> allSubscriptions,
            List<OcpAlarmGroup> allAlarmGroups, List<OcpAlarmTemplate> templates,
            List<OcpAlarmDetectRule> allDetectRules,
            Map<String, List<String>> uid2ReadableClusterNames,
            Boolean filterReceiveRecoverMessage) {
        IGroupIdsToAlarmTypes groupIdsToAlarmTypes = buildGroupIdsToAlarmTypes(allAlarmGroups);
        IGroupIdsToAlarmTypes templateIdsToAlarmTypes = buildTemplateIdsToAlarmTypes(templates, allDetectRules);
        // The grouping key is built from uid, message language and subscription id. Each key
        // becomes one entry in the judger's list.
        Map<UidSubscribeLanguage, List<OcpSubscription>> uid2UserSubscriptions = allSubscriptions.stream()
                .filter(subscription -> {
                    if (!subscription.getEnabled()) {
                        log.info("subscription {} disabled", subscription.getId());
                        return false;
                    }
                    if (filterReceiveRecoverMessage && !subscription.getReceiveRecoverMessage()) {
                        log.info("subscription {} receive recover message disabled", subscription.getId());
                        return false;
                    }
                    return true;
                })
                .collect(Collectors.groupingBy(subscription -> UidSubscribeLanguage.builder()
                        .uid(subscription.getUid())
                        .language(subscription.getMessageLanguage())
                        .subscriptionId(subscription.getId())
                        .build()));

        List<IUserSubscribed> userSubscribedList = new LinkedList<>();
        // Both alarm-type mappings are shared by every entry, while cluster privileges are built
        // per entry from that entry's uid.
        uid2UserSubscriptions.forEach((uidLang, userSubscriptions) ->
                userSubscribedList.add(buildUserSubscribed(uidLang, userSubscriptions, groupIdsToAlarmTypes,
                        templateIdsToAlarmTypes, buildUserResourcePrivileges(uid2ReadableClusterNames, uidLang))));
        return userSubscribedList;
    }

    private static UserResourcePrivileges buildUserResourcePrivileges(
            Map<String, List<String>> uid2ReadableClusterNames,
            UidSubscribeLanguage uidLang) {
        // A uid absent from the map gets an empty cluster set rather than null.
        List<String> clusterNames = uid2ReadableClusterNames.getOrDefault(uidLang.getUid(), Collections.emptyList());
        return new UserResourcePrivileges(new HashSet<>(clusterNames));
    }

    private static IUserSubscribed buildUserSubscribed(UidSubscribeLanguage uidLang,
            List<OcpSubscription> subscriptions, IGroupIdsToAlarmTypes iGroupIdsToAlarmTypes,
            IGroupIdsToAlarmTypes templateIdsToAlarmTypes,
            UserResourcePrivileges userResourcePrivileges) {
        return new UserSubscribed(iGroupIdsToAlarmTypes, templateIdsToAlarmTypes, uidLang, subscriptions,
                userResourcePrivileges);
    }

    /**
     * Resolves alarm types through alarm groups. Example: groups 1→{cpu} and 2→{disk} with ids [1,
     * 3] and subscribeAll false give {cpu}, because the unknown id 3 adds nothing.
     */
    public static IGroupIdsToAlarmTypes buildGroupIdsToAlarmTypes(List<OcpAlarmGroup> allAlarmGroups) {
        // Duplicate group ids make toMap throw IllegalStateException while the mapping is being
        // built.
        Map<Long, OcpAlarmGroup> groupId2GroupMap = allAlarmGroups.stream()
                .collect(Collectors.toMap(OcpAlarmGroup::getId, alarmGroup -> alarmGroup));
        return (groupIds, subscribeAll, alarmGroupId) -> {
            // With subscribeAll set, groupIds are ignored and the union of every group's alarm
            // types is returned.
            if (subscribeAll) {
                return groupId2GroupMap.values()
                        .stream()
                        .map(t -> t.getAlarmTypes())
                        .flatMap(e -> e.stream())
                        .collect(Collectors.toSet());
            }
            Set<String> alarmTypeSet = Sets.newHashSet();
            for (Long groupId : groupIds) {
                OcpAlarmGroup ocpAlarmGroup = groupId2GroupMap.get(groupId);
                ConditionalExecutor.ifNotNull(ocpAlarmGroup, t -> alarmTypeSet.addAll(t.getAlarmTypes()));
            }
            return alarmTypeSet;
        };
    }

    public static IGroupIdsToAlarmTypes buildTemplateIdsToAlarmTypes(List<OcpAlarmTemplate> templates,
            List<OcpAlarmDetectRule> allAlarmDetectRules) {
        // Maps.uniqueIndex throws IllegalArgumentException if two templates share an id.
        ImmutableMap<Long, OcpAlarmTemplate> unique = Maps.uniqueIndex(templates, template -> template.getId());
        // Detect rules whose template id is not among the given templates are dropped here, so
        // they can never contribute alarm types.
        Map<Long, List<OcpAlarmDetectRule>> templateIdRules = allAlarmDetectRules
                .stream()
                .filter(t -> unique.containsKey(t.getAlarmTemplateId()))
                .collect(Collectors.groupingBy(t -> t.getAlarmTemplateId(), Collectors.toList()));
        return (templateIds, subscribeAll, alarmTemplateId) -> {
            // With subscribeAll, a template id outside the known templates yields an empty set. A
            // known id yields the alarm types of all rules of all templates, not only its own.
            if (subscribeAll) {
                if (!unique.containsKey(alarmTemplateId)) {
                    return Collections.emptySet();
                }
                return templateIdRules.values()
                        .stream()
                        .map(t -> t.stream().map(OcpAlarmDetectRule::getAlarmType).collect(Collectors.toSet()))
                        .flatMap(e -> e.stream())
                        .collect(Collectors.toSet());
            }
            // The third argument acts as a gate. Nothing is returned unless it appears in the
            // subscribed template ids.
            if (!templateIds.contains(alarmTemplateId)) {
                return Collections.emptySet();
            }
            Set<String> alarmTypeSet = Sets.newHashSet();
            // Once past the gate, the result unions the rules of every listed template. Example:
            // rules 1→{cpu} and 2→{mem} with templateIds [1, 2] and gate id 2 give {cpu, mem}. A
            // gate id of 3 gives the empty set.
            for (Long templateId : templateIds) {
                List<OcpAlarmDetectRule> rules = templateIdRules.get(templateId);
                ConditionalExecutor.ifNotNull(rules, t -> alarmTypeSet.addAll(t.stream()
                        .map(OcpAlarmDetectRule::getAlarmType)
                        .collect(Collectors.toList())));
            }
            return alarmTypeSet;
        };
    }

}
