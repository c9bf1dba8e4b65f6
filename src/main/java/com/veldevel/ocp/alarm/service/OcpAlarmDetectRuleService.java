/*
 * Reads, resolves and stores alarm detect rules, the per-alarm-type conditions that belong either
 * to the alarm rule itself (template id 0) or to an alarm template (positive id). The combine path
 * first keeps the enabled rows. It then picks the effective rows per template and alarm type
 * through OcpAlarmDetectRuleHelper and narrows each rule's alarm targets to its app type and
 * scope, so that rule-level targets only cover what no template already covers. The save paths
 * first normalise each incoming detect rule against metric metadata, setting its alarm metric,
 * expression type and expression, and then replace the stored rows inside a transaction. Other
 * methods load rules by alarm type, template or metric and convert rows to DTOs through
 * AlarmModelConverter.
 */
package com.veldevel.ocp.alarm.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.IOcpAlarmDetectRuleService;
import com.veldevel.ocp.alarm.constants.AlarmConstants;
import com.veldevel.ocp.alarm.converter.AlarmJsonConverter;
import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.core.detect.parser.ParseException;
import com.veldevel.ocp.alarm.helper.AlarmExpressionHelper;
import com.veldevel.ocp.alarm.helper.AlarmTargetHelper;
import com.veldevel.ocp.alarm.helper.OcpAlarmDetectRuleHelper;
import com.veldevel.ocp.alarm.helper.PropertyI18nHelper;
import com.veldevel.ocp.alarm.metadb.repo.CombineAlarmDetectRuleDo;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmDetectRuleEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmDetectRuleRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmMetricMetaEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmMetricMetaRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmRuleEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmRuleRepository;
import com.veldevel.ocp.alarm.metadb.repo.ScopeAlarmDetectRuleDo;
import com.veldevel.ocp.alarm.model.AlarmExpression;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.ExpressionType;
import com.veldevel.ocp.alarm.model.LogAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmDetectRule;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMetaType;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.ScopeAlarmRule;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.monitor.model.CheckMetricItemRelationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class OcpAlarmDetectRuleService implements IOcpAlarmDetectRuleService {
    /**
     * Built here rather than injected; it is only used to parse the alarm-target JSON stored on
     * rule rows and template rows.
     */
    private AlarmJsonConverter alarmJsonConverter = new AlarmJsonConverter();

    @Autowired
    private AlarmModelConverter alarmModelConverter;
    @Autowired
    private OcpAlarmDetectRuleRepository ocpAlarmDetectRuleRepository;
    @Autowired
    private OcpAlarmMetricMetaRepository ocpAlarmMetricMetaRepository;
    @Autowired
    private OcpAlarmRuleRepository ocpAlarmRuleRepository;
    @Autowired
    private OcpAlarmMetaService ocpAlarmMetaService;
    @Autowired
    private AlarmTargetService alarmTargetService;

    /**
     * Keeps every row of a non-default template, and keeps rows of the default template only when
     * their rule is enabled, so disabling a rule hides it only where it runs under the default
     * template.
     */
    @Override
    public List<CombineAlarmDetectRuleDo> getEnabledCombineAlarmDetectRules() {
        List<CombineAlarmDetectRuleDo> entities = ocpAlarmDetectRuleRepository.findCombineAlarmDetectRules();
        return entities.stream().filter(t -> !t.getAlarmTemplateId().equals(AlarmConstants.DEFAULT_ALARM_TEMPLATE_ID)
                || t.getRuleEnabled()).collect(Collectors.toList());
    }

    /**
     *
     * @param entities CombineAlarmDetectRuleDo list, filter result of
     *      ocpAlarmDetectRuleRepository.findCombineAlarmDetectRules
     * @return (alarm_type, list(alarm detect rules))
     *
     */
    @Override
    public Map<String, List<List<OcpAlarmDetectRule>>>
        getEffectCombineAlarmDetectRules(List<CombineAlarmDetectRuleDo> entities) {
        // Null or empty input yields a new empty map, never null.
        if (CollectionUtils.isEmpty(entities)) {
            log.warn("combine alarm detect rule should not be empty");
            return new HashMap<>();
        }
        // The key joins template id and alarm type, e.g. template 3 with alarm type "x" gives
        // "3-x", so the helper picks effective rows within each template separately for each alarm
        // type.
        Map<String, List<CombineAlarmDetectRuleDo>> groupByAlarmTypeTemplateId =
            entities.stream().collect(Collectors.groupingBy(entity ->
                String.format("%d-%s", entity.getAlarmTemplateId(), entity.getAlarmType())));

        // Each group is reduced by the helper, and the surviving rows are flattened back into one
        // list before being regrouped by alarm type alone.
        List<CombineAlarmDetectRuleDo> effectAlarmDetectRules = groupByAlarmTypeTemplateId.values().stream()
            .map(OcpAlarmDetectRuleHelper::getEffectCombineAlarmDetectRules)
            .flatMap(e -> e.stream())  // list(list(CombineAlarmDetectRuleDo)) -> list(CombineDetect)
            .collect(Collectors.toList());

        Map<String, List<CombineAlarmDetectRuleDo>> groupByAlarmType =
            effectAlarmDetectRules.stream().collect(Collectors.groupingBy(CombineAlarmDetectRuleDo::getAlarmType));
        Map<String, List<List<OcpAlarmDetectRule>>> allAlarmDetectRules = new HashMap<>();
        // For each alarm type the value is a list of lists, one inner list per template plus
        // possibly one for template-0 rules; alarm types left with nothing are not put in the map.
        for (String alarmType : groupByAlarmType.keySet()) {
            List<List<OcpAlarmDetectRule>> alarmTemplateIdDetectRules =
                getEffectAlarmDetectRulesGroupByAlarmTemplateId(groupByAlarmType.get(alarmType));
            if (CollectionUtils.isEmpty(alarmTemplateIdDetectRules)) {
                continue;
            }

            // when the app type and scope carry alarm targets, drop rules whose targets are empty
            OcpAppType appType = OcpAppType.fromValue(groupByAlarmType.get(alarmType)
                .get(0).getAppType());
            OcpAlarmScope scope = OcpAlarmScope.fromValue(groupByAlarmType.get(alarmType)
                .get(0).getScope());
            // Inner lists that become empty after the target filter are dropped, which also
            // discards an empty template-0 list that the grouping method may add.
            List<List<OcpAlarmDetectRule>> filterEmptyTargets = alarmTemplateIdDetectRules.stream()
                .map(e -> e.stream()
                    .filter(t -> !AlarmTargetHelper.isContainsAlarmTargets(appType, scope)
                        || CollectionUtils.isNotEmpty(t.getAlarmTargets()))
                    .collect(Collectors.toList()))
                .filter(t -> CollectionUtils.isNotEmpty(t))
                .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(filterEmptyTargets)) {
                allAlarmDetectRules.put(alarmType, filterEmptyTargets);
            } else {
                log.info("alarmType {} detect rule does not effect, due to empty targets.", alarmType);
            }
        }
        return allAlarmDetectRules;

    }

    /**
     * Splits one alarm type's rows into template-0 rows and per-template groups and resolves their
     * targets. It returns one inner list per template, followed by a template-0 list when that
     * list still has targets to cover. The entities list must be non-empty, since app type and
     * scope are read from its first row.
     */
    @VisibleForTesting
    List<List<OcpAlarmDetectRule>>
        getEffectAlarmDetectRulesGroupByAlarmTemplateId(List<CombineAlarmDetectRuleDo> entities) {
        // Template-0 rows are the alarm rule's own detect rules; rows with a negative template id
        // fall into neither this list nor the template groups.
        List<CombineAlarmDetectRuleDo> alarmTypeDetectRules =
                entities.stream().filter(entity -> entity.getAlarmTemplateId() == 0L)
                    .collect(Collectors.toList());
        OcpAppType appType = OcpAppType.fromValue(entities.get(0).getAppType());
        OcpAlarmScope scope = OcpAlarmScope.fromValue(entities.get(0).getScope());

        Map<Long, List<CombineAlarmDetectRuleDo>> detectRulesGroupByAlarmTemplateId =
            entities.stream().filter(entity -> entity.getAlarmTemplateId() > 0L)
                .collect(Collectors.groupingBy(CombineAlarmDetectRuleDo::getAlarmTemplateId));

        // Each template row becomes a DTO whose targets are narrowed to this app type and scope
        // and refreshed by fixAlarmTarget against the service's current target, with null results
        // dropped. Where the app type and scope carry targets, a rule left with no targets is
        // removed, and a template left with no rules is removed.
        List<List<OcpAlarmDetectRule>> multiTemplatesDetectRules = detectRulesGroupByAlarmTemplateId.values()
                .stream().map(e -> e.stream().map(alarmModelConverter::combineEntity2dto)
                    .map(t -> {
                        List<AlarmTarget> finalAlarmTargets = getFinalAlarmTargets(appType, scope, t);
                        t.setAlarmTargets(finalAlarmTargets);
                        return t;
                    })
                    .filter(t -> !AlarmTargetHelper.isContainsAlarmTargets(appType, scope)
                        || !AlarmTargetHelper.isEmptyAlarmTargets(t.getAlarmTargets()))
                    .collect(Collectors.toList()))
                .filter(list -> CollectionUtils.isNotEmpty(list))
                .collect(Collectors.toList());

        // Template-0 targets come only from the first template-0 row's rule-level target JSON and
        // are treated as shared by all template-0 rows.
        List<AlarmTarget> alarmTypeTargets = Collections.emptyList();
        if (CollectionUtils.isNotEmpty(alarmTypeDetectRules)) {
            alarmTypeTargets = alarmJsonConverter
                    .toAlarmTargets(alarmTypeDetectRules.get(0).getRuleAlarmTargetsJson())
                    .stream()
                    .filter(t -> appType.equals(t.getAppType()) && scope.equals(t.getScope()))
                    .map(t -> AlarmTargetHelper.fixAlarmTarget(t, alarmTargetService.getAlarmTarget(appType, scope)))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }

        // When the app type and scope carry no targets, template-0 rules are only a fallback used
        // when no template supplied rules; otherwise the templates alone apply.
        if (!AlarmTargetHelper.isContainsAlarmTargets(appType, scope)) {
            if (CollectionUtils.isEmpty(multiTemplatesDetectRules)) {
                List<OcpAlarmDetectRule> template0DetectRules = parseAlarmRuleDetectRules(
                        alarmTypeDetectRules, alarmTypeTargets);
                multiTemplatesDetectRules.add(template0DetectRules);
            }
            return multiTemplatesDetectRules;
        }

        // These three checks cover the cases where one side is empty: nothing at all, only
        // template-0 rules with their full targets, or only template rules.
        if (CollectionUtils.isEmpty(multiTemplatesDetectRules) && CollectionUtils.isEmpty(alarmTypeDetectRules)) {
            return Collections.emptyList();
        }
        if (CollectionUtils.isEmpty(multiTemplatesDetectRules) && CollectionUtils.isNotEmpty(alarmTypeDetectRules)) {
            return Arrays.asList(parseAlarmRuleDetectRules(alarmTypeDetectRules, alarmTypeTargets));
        }
        if (CollectionUtils.isEmpty(alarmTypeDetectRules) && CollectionUtils.isNotEmpty(multiTemplatesDetectRules)) {
            return multiTemplatesDetectRules;
        }

        // fix template 0 targets
        for (Long alarmTemplateId : detectRulesGroupByAlarmTemplateId.keySet()) {
            List<AlarmTarget> alarmTemplateTargets = alarmJsonConverter
                .toAlarmTargets(detectRulesGroupByAlarmTemplateId.get(alarmTemplateId)
                    .get(0).getTemplateAlarmTargetsJson()).stream()
                .filter(t -> appType.equals(t.getAppType()) && scope.equals(t.getScope()))
                .map(t -> AlarmTargetHelper.fixAlarmTarget(t, alarmTargetService.getAlarmTarget(appType, scope)))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
            alarmTypeTargets = getAlarmTypeDifferentTargets(alarmTypeTargets, alarmTemplateTargets);
            if (CollectionUtils.isEmpty(alarmTypeTargets)) {
                return multiTemplatesDetectRules;
            }
        }
        // Template-0 rules are appended last and carry the remaining targets.
        List<OcpAlarmDetectRule> template0DetectRules = parseAlarmRuleDetectRules(
                alarmTypeDetectRules, alarmTypeTargets);
        multiTemplatesDetectRules.add(template0DetectRules);
        return multiTemplatesDetectRules;
    }

    /**
     * Converts each template-0 row to a DTO, assigns it the given target list and forces its
     * template id to 0.
     */
    private List<OcpAlarmDetectRule> parseAlarmRuleDetectRules(
            List<CombineAlarmDetectRuleDo> alarmTypeDetectRules,
            List<AlarmTarget> alarmTypeTargets) {
        List<OcpAlarmDetectRule> detectRules = new ArrayList<>();
        for (CombineAlarmDetectRuleDo entity : alarmTypeDetectRules) {
            OcpAlarmDetectRule dto = alarmModelConverter.combineEntity2dto(entity);
            dto.setAlarmTargets(alarmTypeTargets);
            dto.setAlarmTemplateId(0L);
            detectRules.add(dto);
        }
        return detectRules;
    }

    /**
     * Keeps only the rule's targets for this app type and scope, refreshes each with
     * fixAlarmTarget using the service's current target for that pair, and drops those that come
     * back null.
     */
    private List<AlarmTarget> getFinalAlarmTargets(OcpAppType appType, OcpAlarmScope scope,
            OcpAlarmDetectRule detectRule) {
        return detectRule.getAlarmTargets().stream()
                .filter(t -> appType.equals(t.getAppType()) && scope.equals(t.getScope()))
                .map(t -> AlarmTargetHelper.fixAlarmTarget(t, alarmTargetService.getAlarmTarget(appType, scope)))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Returns what is left of the template-0 targets after removing every template target. Each
     * template-0 target goes through excludeAlarmTargets against each template target in turn; a
     * null result means it is fully covered, so the inner loop stops and the target is dropped.
     * For example, with type targets [A, B], where excluding the template target from A gives null
     * and from B gives B', the result is [B'].
     */
    List<AlarmTarget> getAlarmTypeDifferentTargets(
            List<AlarmTarget> alarmTypeTargets,
            List<AlarmTarget> alarmTemplateTargets) {
        // With no template targets the input is returned unchanged; with no template-0 targets the
        // result is an empty list.
        if (CollectionUtils.isEmpty(alarmTemplateTargets)) {
            return alarmTypeTargets;
        } else if (CollectionUtils.isEmpty(alarmTypeTargets)) {
            return Collections.emptyList();
        }
        List<AlarmTarget> alarmTypeLeftTargets = new ArrayList<>();
        for (AlarmTarget alarmTypeTarget : alarmTypeTargets) {
            for (AlarmTarget alarmTemplateTarget : alarmTemplateTargets) {
                if (alarmTypeTarget == null) {
                    break;
                }
                alarmTypeTarget = AlarmTargetHelper.excludeAlarmTargets(alarmTypeTarget, alarmTemplateTarget);
            }
            if (alarmTypeTarget != null) {
                alarmTypeLeftTargets.add(alarmTypeTarget);
            }
        }
        return alarmTypeLeftTargets;
    }

    @Override
    public List<String> getBuiltInRuleTargetLabelsByAlarmMetric(String alarmMetric) {
        return ocpAlarmDetectRuleRepository.findBuiltInRuleTargetLabelsByAlarmMetric(alarmMetric);
    }

    @Override
    public Map<String, List<OcpAlarmDetectRule>> getAllAlarmDetectRules() {
        // Loads every stored row, whatever its enabled state, and groups the rows by alarm type.
        List<OcpAlarmDetectRuleEntity> entities = ocpAlarmDetectRuleRepository.findAll();
        return filterByAlarmTypeAndTemplateId(entities);
    }

    /**
     * Splits rows into template rows (id above 0) and rule-level rows (id null or 0), and lets the
     * helper pick the effective rows within each set, keyed by alarm type. It then appends each
     * alarm type's template rules after its rule-level rules. Rows with a negative template id are
     * in neither set.
     */
    @VisibleForTesting
    Map<String, List<OcpAlarmDetectRule>> filterByAlarmTypeAndTemplateId(List<OcpAlarmDetectRuleEntity> entities) {
        List<OcpAlarmDetectRuleEntity> alarmTemplateDetectRules =
                entities.stream().filter(t -> t.getAlarmTemplateId() != null
                        && t.getAlarmTemplateId() > 0L)
                .collect(Collectors.toList());
        List<OcpAlarmDetectRuleEntity> alarmRuleDetectRules =
                entities.stream().filter(t -> t.getAlarmTemplateId() == null
                        || t.getAlarmTemplateId() == 0L)
                .collect(Collectors.toList());
        Map<String, List<OcpAlarmDetectRule>> alarmTemplateRules =
                OcpAlarmDetectRuleHelper.filterAllAlarmDetectRules(alarmTemplateDetectRules,
                alarmModelConverter::entity2dto);
        Map<String, List<OcpAlarmDetectRule>> alarmTypeRules =
                OcpAlarmDetectRuleHelper.filterAllAlarmDetectRules(alarmRuleDetectRules,
                alarmModelConverter::entity2dto);
        for (String alarmType : alarmTemplateRules.keySet()) {
            List<OcpAlarmDetectRule> detectRules = alarmTemplateRules.get(alarmType);
            // Alarm types that only have template rules get a new list here before their template
            // rules are added.
            alarmTypeRules.computeIfAbsent(alarmType, t -> new ArrayList<>());
            alarmTypeRules.get(alarmType).addAll(detectRules);
        }
        return alarmTypeRules;
    }

    @Override
    public List<OcpAlarmDetectRule> getAllAlarmDetectRuleList() {
        // Unlike getAllAlarmDetectRules, this applies no helper filtering and returns every row.
        List<OcpAlarmDetectRuleEntity> entities = ocpAlarmDetectRuleRepository.findAll();
        return entities.stream().map(t -> alarmModelConverter.entity2dto(t)).collect(Collectors.toList());
    }

    @Override
    public List<OcpAlarmDetectRule> getAlarmDetectRulesByAlarmTypeAndTemplateId(String alarmType,
        Long alarmTemplateId) {
        List<OcpAlarmDetectRuleEntity> entities = ocpAlarmDetectRuleRepository.
            findByAlarmTypeAndAlarmTemplateId(alarmType, alarmTemplateId);
        // Returns null, not an empty list, when nothing is stored for the pair, so callers must
        // check for null.
        if (CollectionUtils.isEmpty(entities)) {
            return null;
        }

        List<OcpAlarmDetectRuleEntity> filteredEntities = OcpAlarmDetectRuleHelper.filterAlarmDetectRules(entities);
        return filteredEntities.stream().map(alarmModelConverter::entity2dto).collect(Collectors.toList());
    }

    /**
     * Compares the request's detect rules with the stored template-0 rows and replaces the stored
     * rows only if the two differ. It returns the saved rules as DTOs, or null when the request
     * has none or nothing changed. Everything runs in one transaction that rolls back on any
     * exception.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<OcpAlarmDetectRule> saveAlarmDetectRules(OcpAlarmRule alarmRule) {
        List<OcpAlarmDetectRule> alarmDetectRules = alarmRule.getAlarmDetectRules();
        if (CollectionUtils.isEmpty(alarmDetectRules)) {
            return null;
        }
        final List<OcpAlarmDetectRuleEntity> entities = ocpAlarmDetectRuleRepository
            .findByAlarmTypeAndAlarmTemplateId(alarmRule.getAlarmType(), 0L);
        if (!CollectionUtils.isEmpty(entities) && CollectionUtils.isEmpty(alarmDetectRules)) {
            throw new BadRequestException(ErrorCodes.ALARM_RULE_EXPRESSION_INVALID);
        } else if (CollectionUtils.isEmpty(entities) && CollectionUtils.isEmpty(alarmDetectRules)) {
            return null;
        }

        Validate.notNull(entities, "alarm detect rules should not be null in database.");
        Validate.notNull(alarmDetectRules, "alarm detect rules should not be null in request.");
        // Stored rows are split into defaults and user-defined rows; the request is compared with
        // the user-defined rows when there are any and otherwise with the defaults, so the first
        // edit of a default set is detected as a change.
        Predicate<OcpAlarmDetectRuleEntity> isDefault = OcpAlarmDetectRuleEntity::getIsDefault;
        List<OcpAlarmDetectRule> defaultDetectRules = entities.stream()
            .filter(isDefault)
            .map(alarmModelConverter::entity2dto)
            .collect(Collectors.toList());
        List<OcpAlarmDetectRule> definedDetectRules = entities.stream()
            .filter(isDefault.negate())
            .map(alarmModelConverter::entity2dto)
            .collect(Collectors.toList());

        List<OcpAlarmDetectRuleEntity> updatedEntities = null;
        if (!CollectionUtils.isEmpty(definedDetectRules)) {
            updatedEntities = diffAndUpdateAlarmDetectRules(alarmRule, definedDetectRules);
        } else {
            updatedEntities = diffAndUpdateAlarmDetectRules(alarmRule, defaultDetectRules);
        }
        if (CollectionUtils.isEmpty(updatedEntities)) {
            return null;
        }
        return updatedEntities.stream().map(alarmModelConverter::entity2dto).collect(Collectors.toList());
    }

    /**
     * Sorts both lists in place, which also reorders the request's own detect-rule list, and then
     * compares them element by element, so order does not matter. For example, stored [b, a] and
     * requested [a, b] both become [a, b], count as unchanged and return null.
     */
    private List<OcpAlarmDetectRuleEntity> diffAndUpdateAlarmDetectRules(
            OcpAlarmRule alarmRule,
            List<OcpAlarmDetectRule> currentDetectRules) {
        List<OcpAlarmDetectRule> detectRules = alarmRule.getAlarmDetectRules();
        Collections.sort(currentDetectRules);
        Collections.sort(detectRules);

        boolean isSame = true;
        isSame = currentDetectRules.size() == detectRules.size();
        for (int i = 0; isSame && i < currentDetectRules.size(); i++) {
            isSame = detectRules.get(i).equals(currentDetectRules.get(i));
        }
        if (isSame) {
            log.info("alarmType {}, detect rules is not modified, do not need update.", alarmRule.getAlarmType());
            return null;
        }

        // A null template id on the request is saved as 0, the rule-level id.
        return updateDefinedAlarmDetectRules(alarmRule.getAlarmType(),
            alarmRule.getAlarmTemplateId() == null ? 0L : alarmRule.getAlarmTemplateId(),
            alarmRule.getAlarmDetectRules());
    }

    /**
     * Converts the requested rules to rows and calls deleteDefinedByAlarmType for the same alarm
     * type and template id before saving the new rows; it returns whatever saveAll returns.
     */
    private List<OcpAlarmDetectRuleEntity> updateDefinedAlarmDetectRules(String alarmType,
            Long alarmTemplateId,
            List<OcpAlarmDetectRule> detectRules) {
        log.info("alarmType {} detect rules is modified, updating.", alarmType);
        List<OcpAlarmDetectRuleEntity> entities = detectRules.stream()
            .map(alarmModelConverter::dto2entity)
            .collect(Collectors.toList());
        ocpAlarmDetectRuleRepository.deleteDefinedByAlarmType(alarmType, alarmTemplateId);
        return ocpAlarmDetectRuleRepository.saveAll(entities);
    }

    @Override
    public int deleteByAlarmType(String alarmType) {
        return ocpAlarmDetectRuleRepository.deleteByAlarmType(alarmType);
    }

    @Override
    public Map<String, List<ScopeAlarmRule>> getAlarmDetectRulesByTemplateId(Long id) {
        // Maps.uniqueIndex needs alarm types to be unique across all alarm rules and throws
        // IllegalArgumentException on a duplicate key.
        List<ScopeAlarmDetectRuleDo> entities = ocpAlarmDetectRuleRepository.findAlarmDetectRuleByAlarmTemplateId(id);
        ImmutableMap<String, OcpAlarmRuleEntity> rules = Maps.uniqueIndex(ocpAlarmRuleRepository.findAll(),
                OcpAlarmRuleEntity::getAlarmType);
        Map<String, List<ScopeAlarmRule>> scopeAlarmRules = new HashMap<>();
        Map<String, List<ScopeAlarmDetectRuleDo>> groupByAlarmType =
            entities.stream().collect(Collectors.groupingBy(ScopeAlarmDetectRuleDo::getAlarmType));
        // Each alarm type becomes one ScopeAlarmRule, collected under the string form of its
        // scope; an alarm type with no alarm rule row passes null here, which buildScopeAlarmRule
        // accepts.
        for (String alarmType : groupByAlarmType.keySet()) {
            ScopeAlarmRule alarmRule = buildScopeAlarmRule(alarmType,
                rules.get(alarmType), groupByAlarmType.get(alarmType));
            scopeAlarmRules.computeIfAbsent(alarmRule.getScope().toString(), t -> new ArrayList<>());
            scopeAlarmRules.get(alarmRule.getScope().toString()).add(alarmRule);
        }
        return scopeAlarmRules;
    }

    /**
     * Builds the template view of one alarm type from its rows, which must be non-empty. Scope and
     * name come from the first row, and the name is resolved from that row's i18n data for the
     * current request locale.
     */
    @VisibleForTesting
    ScopeAlarmRule buildScopeAlarmRule(String alarmType, OcpAlarmRuleEntity rule,
            List<ScopeAlarmDetectRuleDo> entities) {
        ScopeAlarmRule alarmRule = new ScopeAlarmRule();
        alarmRule.setAlarmType(alarmType);
        alarmRule.setScope(OcpAlarmScope.fromValue(entities.get(0).getScope()));

        Map<String, String> nameI18n = alarmModelConverter
                .resolveI18n(
                    entities.get(0).getNameI18nJson(),
                    entities.get(0).getNameI18nKey(), "name");
        String name = PropertyI18nHelper.getProperty(nameI18n, "name", LocaleContextHolder.getLocale());
        alarmRule.setName(name);

        // User-defined rows replace the defaults when any exist; otherwise all rows, which are
        // then the defaults, are shown.
        List<ScopeAlarmDetectRuleDo> userDetectRules = entities.stream()
            .filter(t -> !t.getIsDefault()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(userDetectRules)) {
            alarmRule.setAlarmDetectRules(
                entities.stream().map(alarmModelConverter::entityJpa2dto).collect(Collectors.toList()));
        } else {
            alarmRule.setAlarmDetectRules(
                userDetectRules.stream().map(alarmModelConverter::entityJpa2dto).collect(Collectors.toList()));
        }
        // Exclude keywords, evaluation interval and resolve timeout are read from the first detect
        // rule only, as values shared by the whole alarm type.
        List<OcpAlarmDetectRule> alarmDetectRules = alarmRule.getAlarmDetectRules();
        if (CollectionUtils.isNotEmpty(alarmDetectRules)) {
            LogAlarm logAlarm = alarmDetectRules.get(0).getLogAlarm();
            alarmRule.setExcludeKeywords(logAlarm == null ? null : logAlarm.getExcludeKeywords());
            alarmRule.setEvaluationIntervalSeconds(alarmDetectRules.get(0).getEvaluationIntervalSeconds());
            alarmRule.setResolveTimeoutSeconds(alarmDetectRules.get(0).getResolveTimeoutSeconds());
        }
        // Without an alarm rule row, autoResolved keeps the default value of ScopeAlarmRule.
        if (rule != null) {
            alarmRule.setAutoResolved(rule.getAutoResolved());
        }
        return alarmRule;
    }

    /**
     * Normalises every incoming rule against the app type's metric metadata and then replaces all
     * of the template's rows. Each rule is fixed and validated before the delete, so a rejected
     * rule throws before anything is removed. The transaction rolls back on any later exception.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveAlarmTemplateDetectRules(Long alarmTemplateId, String appType,
            Map<String, List<ScopeAlarmRule> > socpeAlarmRules) {
        List<OcpAlarmMetricMetaEntity> metas = ocpAlarmMetricMetaRepository.findByAppType(appType);
        // Metas are grouped by scope string, so the request map's keys must use the same string
        // form; a scope with no metas passes null, and fixAlarmDetectRule then fetches the metas
        // itself.
        Map<String, List<OcpAlarmMetricMetaEntity>> scopeMetas = metas.stream()
                .collect(Collectors.groupingBy(OcpAlarmMetricMetaEntity::getScope));

        List<OcpAlarmDetectRule> alarmDetectRules = new ArrayList<>();
        for (String scope : socpeAlarmRules.keySet()) {
            List<ScopeAlarmRule> alarmRules = socpeAlarmRules.get(scope);
            for (ScopeAlarmRule rule : alarmRules) {
                fixDetectRule(alarmTemplateId, appType, rule, scopeMetas.get(scope));
                alarmDetectRules.addAll(rule.getAlarmDetectRules());
            }
        }

        List<OcpAlarmDetectRuleEntity> entities = alarmDetectRules.stream()
            .map(alarmModelConverter::dto2entity)
            .collect(Collectors.toList());
        // Deletes every stored row of this template before saving, so the saved set fully replaces
        // the old one.
        ocpAlarmDetectRuleRepository.deleteByAlarmTemplateId(alarmTemplateId);
        ocpAlarmDetectRuleRepository.saveAll(entities);

    }

    /**
     * Copies the alarm-type settings onto each of its detect rules: a null evaluation interval is
     * stored as 0, while a null resolve timeout stays null. It then normalises each rule's metric
     * and expression and validates the whole list against autoResolved.
     */
    @Override
    public void fixDetectRule(Long alarmTemplateId, String appType, ScopeAlarmRule alarmRule,
            List<OcpAlarmMetricMetaEntity> metas) {
        for (OcpAlarmDetectRule detectRule : alarmRule.getAlarmDetectRules()) {
            detectRule.setEvaluationIntervalSeconds(alarmRule.getEvaluationIntervalSeconds() == null ? 0
                    : alarmRule.getEvaluationIntervalSeconds());
            detectRule.setResolveTimeoutSeconds(alarmRule.getResolveTimeoutSeconds());
            detectRule.setAlarmTemplateId(alarmTemplateId);
            detectRule.setAlarmType(alarmRule.getAlarmType());
            fixAlarmDetectRule(OcpAppType.fromValue(appType), alarmRule.getScope(), detectRule, metas);
        }
        OcpAlarmDetectRuleHelper.validateAlarmDetectRules(alarmRule.isAutoResolved(), alarmRule.getAlarmDetectRules());
    }

    /**
     * Normalises a detect rule of a rule-level alarm. It passes no metas, so they are fetched from
     * the meta service, copies exclude keywords into a log alarm, copies the rule's settings as
     * given and sets template id 0.
     */
    @Override
    public void fixAlarmDetectRule(OcpAlarmRule rule, OcpAlarmDetectRule detectRule) {
        fixAlarmDetectRule(rule.getAppType(), rule.getScope(), detectRule, null);
        if (detectRule.getLogAlarm() != null) {
            detectRule.getLogAlarm().setExcludeKeywords(rule.getExcludeKeywords());
        }
        detectRule.setAlarmType(rule.getAlarmType());
        detectRule.setEvaluationIntervalSeconds(rule.getEvaluationIntervalSeconds());
        detectRule.setResolveTimeoutSeconds(rule.getResolveTimeoutSeconds());

        detectRule.setAlarmTemplateId(0L);
    }

    /**
     * Picks the rule kind by what is set. An alarm expression makes a metric or logstat rule;
     * otherwise a log alarm makes a log rule; otherwise the rule becomes an event rule with an
     * empty metric and expression and zero duration.
     */
    private void fixAlarmDetectRule(OcpAppType appType, OcpAlarmScope scope, OcpAlarmDetectRule detectRule,
            List<OcpAlarmMetricMetaEntity> metas) {
        if (detectRule.getAlarmExpression() != null) {
            try {
                String originalAlarmMetric = detectRule.getAlarmMetric();
                // Metric names are parsed from the expression; a parse failure surfaces as
                // ALARM_RULE_EXPRESSION_INVALID.
                Set<String> metrics = new HashSet<>(AlarmExpressionHelper.getMetrics(detectRule.getAlarmExpression()));

                // Caller-supplied metas are used as given; only a null or empty list triggers a
                // fetch limited to the parsed metrics.
                if (CollectionUtils.isEmpty(metas)) {
                    metas = ocpAlarmMetaService.fetchAlarmMetricMetas(
                            appType.toString(),
                            scope.toString(),
                            new ArrayList<>(metrics));
                }
                Map<String, OcpAlarmMetricMetaEntity> alarmMetrics = getUniqueAlarmMetricsByAppTypeScope(
                        appType.toString(), scope.toString(), metas, metrics);
                List<String> alarmMetricNames = alarmMetrics.values().stream()
                    .map(t -> t.getAlarmMetric())
                    .collect(Collectors.toList());

                // keep alarm metrics already set on the rule
                if (StringUtils.isNotBlank(originalAlarmMetric)) {
                    // Names from the existing comma list are trimmed, blanks are skipped, and the
                    // rest are appended after the resolved names unless already present; e.g.
                    // resolved ["a"] with existing "b, a" yields "a,b".
                    Arrays.stream(originalAlarmMetric.split(",")).map(String::trim)
                        .filter(StringUtils::isNotEmpty)
                        .filter(t -> !alarmMetricNames.contains(t))
                        .forEach(alarmMetricNames::add);
                }
                detectRule.setAlarmMetric(String.join(",", alarmMetricNames));

                // A metric counts as logstat when its meta type is LOGSTAT; its name is the part
                // of the metric expression before the first "{".
                Set<String> logstatMetrics = alarmMetrics.values().stream()
                        .filter(t -> OcpAlarmMetricMetaType.LOGSTAT.equals(
                                OcpAlarmMetricMetaType.fromValue(t.getMetaType())))
                    .map(t -> t.getMetricExpression().split("\\{")[0])  // remove labels
                    .collect(Collectors.toSet());
                detectRule.setExpressionType(CollectionUtils.isNotEmpty(logstatMetrics) ? ExpressionType.LOGSTAT
                        : ExpressionType.METRIC);
                // A logstat metric must be the only metric in the expression; combining it with
                // others is rejected, and the error names the logstat metrics.
                if (CollectionUtils.isNotEmpty(logstatMetrics) && metrics.size() > 1) {
                    throw new BadRequestException(ErrorCodes.ALARM_LOGSTAT_MULTI_METRICS_EXPRESSION_NOT_SUPPORT,
                            String.join(", ", logstatMetrics));
                }
                // Runs after all checks; any ParseException it throws is also turned into
                // ALARM_RULE_EXPRESSION_INVALID.
                detectRule.setExpression(AlarmExpression.expr(detectRule.getAlarmExpression(), 1));
            } catch (ParseException e) {
                log.error("parse expr failed", e);
                throw new BadRequestException(ErrorCodes.ALARM_RULE_EXPRESSION_INVALID);
            }
        } else if (detectRule.getLogAlarm() != null) {
            if (CollectionUtils.isEmpty(metas)) {
                metas = ocpAlarmMetaService.fetchAlarmMetricMetas(
                        appType.toString(), scope.toString(), Arrays.asList(detectRule.getLogAlarm().getMetric()));
            }
            // Validate.notNull throws NullPointerException with this message if metas is null.
            Validate.notNull(metas, "metric is not found");
            Map<String, OcpAlarmMetricMetaEntity> logAlarmMetrics = getUniqueAlarmMetricsByAppTypeScope(
                appType.toString(), scope.toString(),
                metas, new HashSet<>(Arrays.asList(detectRule.getLogAlarm().getMetric())));
            // Never null here, because getUniqueAlarmMetricsByAppTypeScope throws when a requested
            // metric has no meta.
            detectRule.setAlarmMetric(logAlarmMetrics.get(detectRule.getLogAlarm().getMetric()).getAlarmMetric());
            detectRule.setExpressionType(ExpressionType.LOG);
            // The expression of a log rule is the log alarm serialised to JSON.
            detectRule.setExpression(JsonUtils.toJsonString(detectRule.getLogAlarm()));
        } else {
            detectRule.setAlarmMetric("");
            detectRule.setExpressionType(ExpressionType.Event);
            detectRule.setExpression("");
            detectRule.setDurationSeconds(0);
        }
    }


    /**
     * Resolves each requested metric name to exactly one meta, taking the part of a meta's metric
     * expression before the first "{" as its name, e.g. "m{x=\"1\"}" gives "m". Throws
     * BadRequestException when no meta matches at all, when a requested name has no meta, or when
     * a name cannot be narrowed to one meta.
     */
    Map<String, OcpAlarmMetricMetaEntity> getUniqueAlarmMetricsByAppTypeScope(String appType, String scope,
            List<OcpAlarmMetricMetaEntity> metas, Set<String> metrics) {
        List<OcpAlarmMetricMetaEntity> matchedMetas =
            metas.stream().filter(t -> metrics.contains(t.getMetricExpression().split("\\{")[0]))
            .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(matchedMetas)) {
            throw new BadRequestException(ErrorCodes.ALARM_METRIC_ABSENT_FOR_APPTYPE_SCOPE, appType, scope,
                String.join(",", metrics));
        }

        Map<String, List<OcpAlarmMetricMetaEntity>> groupByMetric = matchedMetas.stream()
            .collect(Collectors.groupingBy(t -> t.getMetricExpression().split("\\{")[0]));
        Map<String, OcpAlarmMetricMetaEntity> effectMetas = new HashMap<>();
        for (String metric : groupByMetric.keySet()) {
            // not built-in need filter out if length > 1
            List<OcpAlarmMetricMetaEntity> metricEffectMetas =
                    groupByMetric.get(metric).size() != 1 ? groupByMetric.get(metric).stream()
                    .filter(t -> t.getIsBuiltIn()).collect(Collectors.toList()) : groupByMetric.get(metric);
            if (metricEffectMetas.size() > 1 || metricEffectMetas.size() == 0) {
                throw new BadRequestException(ErrorCodes.ALARM_DUPLICATE_METRICS_FOR_APPTYPE_SCOPE,
                    appType, scope, metric);
            }
            effectMetas.put(metric, metricEffectMetas.get(0));
        }

        // Runs after the names are resolved; e.g. metrics {a, b} with metas only for a fail on b.
        for (String metric : metrics) {
            if (!groupByMetric.containsKey(metric)) {
                throw new BadRequestException(ErrorCodes.ALARM_METRIC_ABSENT_FOR_APPTYPE_SCOPE, appType, scope, metric);
            }
        }

        return effectMetas;
    }

    /**
     * Finds the alarm types whose detect rules use the given monitor metric. It maps the metric to
     * alarm metric names through the meta service and fetches candidate rows with a LIKE substring
     * match. It keeps only rows with no template or a built-in template whose comma-separated
     * alarm metric list contains the exact name, so "ab" does not match a rule on "abc". When
     * nothing matches, it returns an empty list, never null.
     */
    @Override
    public List<CheckMetricItemRelationResult.RelatedAlarm> queryRelatedAlarmRulesByMetric(String metricName) {
        List<CheckMetricItemRelationResult.RelatedAlarm> relatedAlarms = new ArrayList<>();
        List<String> alarmMetricList = ocpAlarmMetaService.findByMetricName(metricName)
                .stream()
                .map(meta -> meta.getAlarmMetric())
                .collect(Collectors.toList());
        List<OcpAlarmDetectRuleEntity> detectRuleEntityList = new ArrayList<>();
        alarmMetricList.forEach(alarmMetric -> {
            List<OcpAlarmDetectRuleEntity> rulesLike =
                    ocpAlarmDetectRuleRepository.findByAlarmMetricLike("%" + alarmMetric + "%");
            List<OcpAlarmDetectRuleEntity> filteredList = rulesLike.stream()
                    .filter(rule -> {
                        if (rule.getAlarmTemplate() == null || rule.getAlarmTemplate().getBuiltIn()) {
                            String metricStr = rule.getAlarmMetric();
                            if (StringUtils.isNotEmpty(metricStr)) {
                                return Splitter.on(',').trimResults().splitToList(metricStr).contains(alarmMetric);
                            }
                        }
                        return false;
                    })
                    .collect(Collectors.toList());
            detectRuleEntityList.addAll(filteredList);
        });
        if (CollectionUtils.isNotEmpty(detectRuleEntityList)) {
            // distinct() removes entries that are equal under RelatedAlarm's equals, such as a row
            // found through two alarm metrics.
            relatedAlarms = detectRuleEntityList.stream()
                    .map(entity -> CheckMetricItemRelationResult.RelatedAlarm.builder()
                            .id(entity.getId())
                            .alarmType(entity.getAlarmType())
                            .build())
                    .distinct()
                    .collect(Collectors.toList());
        }
        return relatedAlarms;
    }
}
