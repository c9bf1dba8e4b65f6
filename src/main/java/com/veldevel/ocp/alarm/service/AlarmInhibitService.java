/*
 * Works out which alarms are suppressed by the enabled inhibit rules. The public inhibitAlarms
 * loads the active rules, keeps the enabled ones and converts them with the Chinese locale. The
 * overload then sets every alarm to ACTIVE for a while and builds, for each rule, a chain of
 * InhibitAlarm levels from its nested rules. It walks that chain recursively, marking matched
 * ACTIVE alarms as INHIBITED. It returns the inhibited alarms and restores the saved status of all
 * the others, so the input alarms are changed in place.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmInhibitEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmInhibitRepository;
import com.veldevel.ocp.alarm.model.InhibitAlarm;
import com.veldevel.ocp.alarm.model.InhibitRule;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmInhibit;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpLabels;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlarmInhibitService {

    @Autowired
    private OcpAlarmInhibitRepository ocpAlarmInhibitRepository;
    @Autowired
    private AlarmModelConverter alarmModelConverter;

    public List<OcpAlarm> inhibitAlarms(List<OcpAlarm> alarms) {
        List<OcpAlarmInhibitEntity> dos = ocpAlarmInhibitRepository.findAllActiveRules();
        List<OcpAlarmInhibit> rules = dos.stream().filter(t -> t.getIsEnabled())
                .map(t -> alarmModelConverter.entity2dto(t, Locale.CHINA))
                .collect(Collectors.toList());
        return inhibitAlarms(alarms, rules);
    }

    List<OcpAlarm> inhibitAlarms(List<OcpAlarm> alarms, List<OcpAlarmInhibit> rules) {
        // Saved statuses are keyed by alarm id, so alarms that share an id all get back the status
        // saved last.
        Map<Long, OcpAlarmStatus> alarmStatus = new HashMap<>();
        /* 抑制的时候，需临时设置一下报警的状态，使用抑制规则能够进行匹配 */
        alarms.stream().forEach(alarm -> {
            alarmStatus.put(alarm.getId(), alarm.getStatus());
            alarm.setStatus(OcpAlarmStatus.ACTIVE);
        });

        for (OcpAlarmInhibit rule : rules) {
            // Every rule sees the same alarm objects. An alarm inhibited by an earlier rule is no
            // longer ACTIVE for later rules, but it still counts as a source.
            InhibitAlarm inhibitAlarm = buildInhibitAlarm(rule.getInhibitRule(), alarms);
            // Null connected labels mark the top level of the chain.
            inhibitAlarm(inhibitAlarm, null);
        }

        // Collected before the restore, while the INHIBITED marks are still in place.
        List<OcpAlarm> tobeInhibitAlarms = alarms.stream()
                .filter(alarm -> alarm.getStatus().equals(OcpAlarmStatus.INHIBITED))
                .collect(Collectors.toList());

        // 恢复状态
        alarms.stream().forEach(alarm -> {
            // Inhibited alarms keep INHIBITED, and every other alarm gets its saved status back.
            if (!alarm.getStatus().equals(OcpAlarmStatus.INHIBITED)) {
                alarm.setStatus(alarmStatus.get(alarm.getId()));
            }
        });
        return tobeInhibitAlarms;
    }

    /**
     * 根据抑制规则，以及告警列表构造一个 InhibitAlarm 对象
     *
     * @param rule   抑制规则
     * @param alarms 待抑制的告警列表
     * @return InhibitAlarm
     */
    private InhibitAlarm buildInhibitAlarm(InhibitRule rule, List<OcpAlarm> alarms) {
        // A null rule or an empty alarm list ends the chain.
        if (rule == null || CollectionUtils.isEmpty(alarms)) {
            return null;
        }
        // Each level holds the alarms whose type is in that level's rule. Example: a rule for type
        // A with a nested rule for type B gives level 1 the A alarms and level 2 the B alarms.
        List<OcpAlarm> filteredAlarms = alarms.stream()
                .filter(alarm -> rule.getAlarmTypes().contains(alarm.getAlarmType()))
                .collect(Collectors.toList());
        InhibitAlarm ret = InhibitAlarm.builder()
                .inhibitRule(rule)
                .alarms(filteredAlarms)
                .build();
        // Each nested level filters the full input list again, not this level's filtered alarms.
        ret.setInhibitAlarm(buildInhibitAlarm(rule.getInhibitRule(), alarms));
        return ret;
    }

    /**
     * 递归执行抑制规则
     *
     * @param inhibitAlarm    抑制对象
     * @param connectedLabels 上一层归并之后的 Labels
     */
    private void inhibitAlarm(InhibitAlarm inhibitAlarm, OcpLabels connectedLabels) {
        // A null level means the chain has ended.
        if (inhibitAlarm == null) {
            return;
        }
        /* 跳出递归的情况 1：传入的 connected labels 为空，直接抑制当前层的全部活跃告警 */
        if (connectedLabels != null && CollectionUtils.isEmpty(connectedLabels.keySet())) {
            // Empty, non-null labels arise when a rule has no connected keys, because grouping by
            // no keys yields one empty label map. Every ACTIVE alarm on this level is then
            // inhibited, and the same empty labels pass down.
            inhibitAlarm.getAlarms()
                    .stream()
                    .filter(alarm -> alarm.getStatus().equals(OcpAlarmStatus.ACTIVE))
                    .forEach(alarm -> alarm.setStatus(OcpAlarmStatus.INHIBITED));
            inhibitAlarm(inhibitAlarm.getInhibitAlarm(), connectedLabels);
            return;
        }

        // At the top level the alarms act only as sources and are never inhibited here.
        if (connectedLabels == null) {
            /* 跳出递归的情况 2：子级抑制规则没有符合的报警 */
            if (CollectionUtils.isEmpty(inhibitAlarm.getAlarms())) {
                // With no sources the next level is treated as the top, so its alarms become the
                // sources.
                inhibitAlarm(inhibitAlarm.getInhibitAlarm(), null);
            } else { /* 第 1 次递归：按抑制规则的源告警的 connected labels 分组 */
                // Sources are grouped by the values of the rule's connected keys, and each
                // distinct value set walks the next level once. Example: keys [host] and sources
                // with host h1, h1 and h2 give two calls, {host=h1} and {host=h2}.
                Map<OcpLabels, List<OcpAlarm>> groupByAlarms =
                        groupByAlarms(inhibitAlarm.getAlarms(), inhibitAlarm.getInhibitRule().getConnectedLabels());
                for (OcpLabels labels : groupByAlarms.keySet()) {
                    inhibitAlarm(inhibitAlarm.getInhibitAlarm(), labels);
                }
            }
            return;
        }

        /* 按源告警的 connected labels 和传入的 connected labels 取相交集 */
        List<OcpAlarm> matchedAlarms = inhibitAlarm.getAlarms().stream().filter(alarm -> {
            // An alarm matches when every passed key has an equal value in its labels. Example:
            // {host=h1} matches labels {host=h1, disk=d} but not {host=h2}.
            long matchedCount = connectedLabels.keySet().stream()
                    .filter(key -> connectedLabels.get(key).equals(alarm.getLabels().get(key))).count();
            return matchedCount == connectedLabels.keySet().size();
        }).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(matchedAlarms)) {
            // With no match on this level, the same labels are tried on the next level.
            inhibitAlarm(inhibitAlarm.getInhibitAlarm(), connectedLabels);
            return;
        }
        /* 执行抑制 */
        matchedAlarms.stream()
                .filter(alarm -> alarm.getStatus().equals(OcpAlarmStatus.ACTIVE))
                .forEach(alarm -> alarm.setStatus(OcpAlarmStatus.INHIBITED));

        // Matched alarms, including ones already inhibited, are regrouped by this level's keys, so
        // the labels handed down can use a different key set.
        InhibitRule rule = inhibitAlarm.getInhibitRule();
        /* 第 2 次递归：按抑制规则的被抑制告警的 connected labels 分组 */
        Map<OcpLabels, List<OcpAlarm>> groupAlarms = groupByAlarms(matchedAlarms, rule.getConnectedLabels());

        for (OcpLabels labels : groupAlarms.keySet()) {
            inhibitAlarm(inhibitAlarm.getInhibitAlarm(), labels);
        }
    }

    /**
     * 剔除 labels 中不包含全部 keys 的告警，再按 keys 对应的 labels 分组
     *
     * @param alarms 待分组的告警列表
     * @param keys   分组 keys
     * @return 分组结果
     */
    private Map<OcpLabels, List<OcpAlarm>> groupByAlarms(List<OcpAlarm> alarms, List<String> keys) {
        // Alarms lacking any key are dropped. With an empty key list every alarm falls into one
        // group keyed by empty labels.
        return alarms.stream()
                .filter(alarm -> alarm.getLabels().keySet().containsAll(keys))
                .collect(Collectors.groupingBy(alarm -> getConnectedLabels(alarm, keys)));
    }

    private OcpLabels getConnectedLabels(OcpAlarm alarm, List<String> keys) {
        // Copies only the listed keys, so alarms that agree on those values land in the same
        // group.
        OcpLabels labels = new OcpLabels();
        for (String key : keys) {
            labels.put(key, alarm.getLabels().get(key));
        }
        return labels;
    }

}
