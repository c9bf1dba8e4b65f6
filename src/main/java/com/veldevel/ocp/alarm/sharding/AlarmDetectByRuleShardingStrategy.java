/*
 * Assigns alarm detect rules to consumers for sharded detection. sharding loads every combined
 * rule and passes the rules, with the consumer list, to shardingGroupByAlarmType. That method
 * filters the rules, groups them by alarm type, splits the sorted types across consumers, and
 * emits one slice of rule ids per consumer index.
 */
package com.veldevel.ocp.alarm.sharding;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.alarm.helper.AlarmTargetHelper;
import com.veldevel.ocp.alarm.metadb.repo.CombineAlarmDetectRuleDo;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmDetectRuleRepository;
import com.veldevel.ocp.alarm.model.ExpressionType;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.core.sharding.model.ShardingSlice;
import com.veldevel.ocp.core.sharding.registry.ShardingUtils;
import com.veldevel.ocp.core.sharding.strategy.ShardingStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Slf4j
@Component
public class AlarmDetectByRuleShardingStrategy implements ShardingStrategy {
    @Autowired
    private OcpAlarmDetectRuleRepository ocpAlarmDetectRuleRepository;

    @Override
    public List<ShardingSlice> sharding(List<Long> consumerIds) {
        List<CombineAlarmDetectRuleDo> rules = ocpAlarmDetectRuleRepository.findCombineAlarmDetectRules();
        return shardingGroupByAlarmType(rules, consumerIds);
    }

    // Distributes detect rules across consumers by alarm type, so that all rules of one
    // alarm type end up on the same consumer.
    @VisibleForTesting
    List<ShardingSlice> shardingGroupByAlarmType(List<CombineAlarmDetectRuleDo> allRules, List<Long> consumerIds) {
        List<CombineAlarmDetectRuleDo> rules = allRules.stream()
                // keep only METRIC rules whose scope is not covered by DETECT_TARGET_SCOPE of their app type
                .filter(t -> {
                    // containsKey is checked before get, so an app type with no
                    // DETECT_TARGET_SCOPE entry keeps all of its METRIC rules.
                    OcpAppType appType = OcpAppType.fromValue(t.getAppType());
                    OcpAlarmScope scope = OcpAlarmScope.fromValue(t.getScope());
                    ExpressionType expressionType = ExpressionType.fromValue(t.getExpressionType());
                    return ExpressionType.METRIC.equals(expressionType)
                            && !(AlarmTargetHelper.DETECT_TARGET_SCOPE.containsKey(appType)
                            && AlarmTargetHelper.DETECT_TARGET_SCOPE.get(appType).contains(scope));
                }).collect(Collectors.toList());
        // When no rule survives the filter, no slices are produced at all, not even empty ones per
        // consumer.
        if (CollectionUtils.isEmpty(rules)) {
            return Collections.emptyList();
        }

        Map<String, List<CombineAlarmDetectRuleDo>> groupByAlarmType =
                rules.stream()
                        .collect(Collectors.groupingBy(CombineAlarmDetectRuleDo::getAlarmType));
        // groupingBy gives no key order, so the types are sorted. This hands the same ordered list
        // to the splitter on every run with the same rules.
        List<String> alarmTypes = groupByAlarmType.keySet().stream().sorted().collect(Collectors.toList());

        List<ShardingSlice> shardingSlices = new ArrayList<>();
        // The split receives the consumer count. List i of the result is paired with
        // consumerIds.get(i) below, so the split must not yield more lists than there are
        // consumers.
        List<List<String>> slicesLst = ShardingUtils.shardingByMod(alarmTypes, consumerIds.size());
        for (int i = 0; i < slicesLst.size(); ++i) {
            List<String> subAlarmTypes = slicesLst.get(i);
            // Collects the ids of every rule whose alarm type landed in this slice. For example,
            // if type A holds rules 7 then 3 and type B holds rule 5, the list is [7, 3, 5], which
            // the next line sorts to [3, 5, 7].
            List<Long> resourceIds = subAlarmTypes.stream()
                    .map(alarmType -> groupByAlarmType.get(alarmType).stream()
                            .map(CombineAlarmDetectRuleDo::getId).collect(Collectors.toList()))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            resourceIds.sort(Long::compare);

            log.debug("consumerId {}, alarmTypes {}, detectRuleIds {}",
                    consumerIds.get(i), subAlarmTypes, resourceIds);
            shardingSlices.add(ShardingSlice.builder()
                    .consumerId(consumerIds.get(i))
                    .resourceIds(resourceIds)
                    .build());
        }

        return shardingSlices;
    }
}
