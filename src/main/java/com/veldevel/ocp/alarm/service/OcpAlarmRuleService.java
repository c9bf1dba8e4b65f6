/*
 * Manages alarm rules: creating, updating, deleting and querying them, and building the
 * per-detect-rule rule views that server-side detection and host agents consume. Every write runs
 * fixRule to normalize the incoming DTO, then validateRule, converts it to an entity, saves detect
 * rules and group links, re-reads the stored rule through get and may submit an agent refresh
 * task. Every read path ends in entityJpa2dtoAccordingLocale, which copies level and timing from
 * the first detect rule and resolves name, summary and description text for a locale.
 * listForDetect joins enabled rules with combined detect rules, metric metas, templates and
 * version timestamps into one rule object per detect-rule group. listForLocalDetect then keeps
 * only the rules whose sharding slices belong to this node's consumer.
 */
package com.veldevel.ocp.alarm.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.IOcpAlarmRuleService;
import com.veldevel.ocp.alarm.configuration.TemplateName;
import com.veldevel.ocp.alarm.constants.AlarmConstants;
import com.veldevel.ocp.alarm.converter.AlarmJsonConverter;
import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.converter.AlarmTargetConverter;
import com.veldevel.ocp.alarm.core.detect.expression.MultiExpression;
import com.veldevel.ocp.alarm.core.detect.metrics.IMetricMetaMapping;
import com.veldevel.ocp.alarm.core.detect.parser.MultiExpressionParser;
import com.veldevel.ocp.alarm.helper.AlarmLabelHelper;
import com.veldevel.ocp.alarm.helper.AlarmLabelsCalculator;
import com.veldevel.ocp.alarm.helper.AlarmRuleDescriptionTemplateI18n;
import com.veldevel.ocp.alarm.helper.AlarmTargetHelper;
import com.veldevel.ocp.alarm.helper.ConditionalExecutor;
import com.veldevel.ocp.alarm.helper.OcpAlarmDetectRuleHelper;
import com.veldevel.ocp.alarm.helper.PaginationHelper;
import com.veldevel.ocp.alarm.helper.PropertyI18nHelper;
import com.veldevel.ocp.alarm.helper.TemplateValidator;
import com.veldevel.ocp.alarm.metadb.repo.CombineAlarmDetectRuleDo;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmGroupAlarmTypeRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmRuleEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmRuleRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmTemplateEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmTemplateRepository;
import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmRuleReq;
import com.veldevel.ocp.alarm.model.AlarmExpression;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.ExpressionType;
import com.veldevel.ocp.alarm.model.LogAlarm;
import com.veldevel.ocp.alarm.model.LogAlarmFilter;
import com.veldevel.ocp.alarm.model.OcpAlarmDetectRule;
import com.veldevel.ocp.alarm.model.OcpAlarmGroup;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMeta;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpAlarmRules;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmTemplate;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.QueryAlarmTarget;
import com.veldevel.ocp.alarm.model.ShardingTargetType;
import com.veldevel.ocp.common.pagination.PaginatedResult;
import com.veldevel.ocp.common.pagination.PaginationUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nFieldResolver;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricClassEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricClassRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricGroupEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricGroupRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricMetaEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricMetaRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricScope;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricType;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.sharding.ShardingConsumers;
import com.veldevel.ocp.core.sharding.model.ShardingSlice;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.task.business.host.RefreshAgentAlarmFiltersConfigTask;

import jakarta.annotation.Resource;

import java.io.StringReader;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Holds no state of its own beyond injected collaborators. The three sharding-related fields are
 * optional beans and are read only on the listForLocalDetect path, so that path depends on them
 * being configured.
 */
@Slf4j
@Service
public class OcpAlarmRuleService implements IOcpAlarmRuleService {
    @Autowired
    private AlarmModelConverter alarmModelConverter;

    @Autowired
    private OcpAlarmGroupService ocpAlarmGroupService;

    @Autowired
    private OcpAlarmMetaService ocpAlarmMetaService;

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Autowired
    private OcpAlarmDetectRuleService ocpAlarmDetectRuleService;

    @Autowired
    private OcpAlarmRuleRepository ocpAlarmRuleRepository;

    @Autowired
    private OcpAlarmGroupAlarmTypeRepository ocpAlarmGroupAlarmTypeRepository;

    @Autowired
    private AlarmTargetService alarmTargetService;

    @Autowired
    private OcpAlarmTemplateRepository ocpAlarmTemplateRepository;

    /**
     * Consumer name passed to both sharding consumers below to fetch the slices assigned to this
     * node.
     */
    @Qualifier("alarmDetectConsumerName")
    @Autowired(required = false)
    private String alarmDetectConsumerName;

    /**
     * Supplies slices of target resource ids, each tagged with a type, for rules whose app type
     * and scope are sharded by target.
     */
    @Qualifier("alarmDetectByTargetIdConsumers")
    @Autowired(required = false)
    private ShardingConsumers alarmDetectByTargetIdConsumers;

    /**
     * Supplies slices of detect rule ids, for rules that are sharded by rule rather than by
     * target.
     */
    @Qualifier("alarmDetectByRuleConsumers")
    @Autowired(required = false)
    private ShardingConsumers alarmDetectByRuleConsumers;

    @Resource
    private MetricMetaRepository metricMetaRepository;

    @Resource
    private MetricClassRepository metricClassRepository;

    @Resource
    private MetricGroupRepository metricGroupRepository;

    @Autowired
    private I18nFieldResolver i18nFieldResolver;

    /**
     * Shared static converter, used only to turn built-in target label JSON strings into label
     * lists in getRecommendTargetLabels.
     */
    private static final AlarmJsonConverter alarmJsonConverter = new AlarmJsonConverter();

    /**
     * Exact complement of isDetectedByOcpAgent(OcpAlarmRule) for the same rule. LOG app rules are
     * never server-detected, and any other rule is server-detected only when none of its detect
     * rules is LOGSTAT. The detect rule list must be non-null.
     */
    public static Boolean isDetectedByOcpServer(OcpAlarmRule alarmRule) {
        if (OcpAppType.LOG.equals(alarmRule.getAppType())) {
            return false;
        }
        // Example: one METRIC detect rule gives true here; adding a LOGSTAT detect rule flips it
        // to false and moves the rule to agent detection.
        return alarmRule.getAlarmDetectRules().stream()
                .noneMatch(t -> ExpressionType.LOGSTAT.equals(t.getExpressionType()));
    }

    /**
     * A rule goes to the host agent when it is a LOG app rule or when at least one detect rule
     * uses a LOGSTAT expression. createRefreshHostAgentConfigTask and getLogFiltersByIP use this
     * test to decide which rules agents must hear about.
     */
    public static Boolean isDetectedByOcpAgent(OcpAlarmRule alarmRule) {
        if (OcpAppType.LOG.equals(alarmRule.getAppType())) {
            return true;
        }
        return alarmRule.getAlarmDetectRules().stream()
                .anyMatch(t -> ExpressionType.LOGSTAT.equals(t.getExpressionType()));
    }

    /**
     * Template form of the same test: a non-LOG template needs the agent when any rule under any
     * of its scopes has a LOGSTAT detect rule.
     */
    public static Boolean isDetectedByOcpAgent(OcpAlarmTemplate alarmTemplate) {
        if (OcpAppType.LOG.equals(alarmTemplate.getAppType())) {
            return true;
        }
        // Flattens the per-scope rule lists into one stream so that a single LOGSTAT detect rule
        // anywhere in the template is enough.
        return alarmTemplate.getSocpeAlarmRules().values().stream().flatMap(Collection::stream)
                .anyMatch(t -> t.getAlarmDetectRules().stream()
                        .anyMatch(rule -> ExpressionType.LOGSTAT.equals(rule.getExpressionType())));
    }

    /**
     * Runs as one transaction rolled back on any exception, so detect rules, the rule row and
     * group links are stored together or not at all. An alarm type already in use is rejected, and
     * the error carries the existing rule's id.
     */
    @Transactional(rollbackFor = Exception.class)
    public OcpAlarmRule create(OcpAlarmRule dto) {

        Optional<OcpAlarmRuleEntity> currentRule = ocpAlarmRuleRepository.findByAlarmType(dto.getAlarmType());
        if (currentRule.isPresent()) {
            throw new BadRequestException(ErrorCodes.ALARM_DUPLICATE_RULE, currentRule.get().getId());
        }
        // A null current rule makes fixRule take the create branch: empty i18n maps, and a default
        // Event detect rule when none were given.
        fixRule(dto, null);
        // Validation runs after fixRule because it relies on the filled detect rules and the
        // computed resolve timeout.
        validateRule(dto);

        // create
        dto.setId(null);
        // Label computation needs the detect rules that fixRule has already settled, since their
        // alarm metrics drive the non-ODP, non-OMS branch.
        setTargetLabels(dto);
        Locale locale = LocaleContextHolder.getLocale();
        // The request locale is used for the entity conversion and again for the returned DTO, so
        // the text that comes back matches the caller's language.
        OcpAlarmRuleEntity entity = alarmModelConverter.dto2entityJpa(dto, locale);
        // User-created rules are always stored as not built-in, whatever the DTO carried. This is
        // what later allows delete to remove them.
        entity.setIsBuildIn(false);
        entity.setCreatedBy(authenticationFacade.currentUid());
        entity.setModifiedBy(null);

        // save detect rules
        ocpAlarmDetectRuleService.saveAlarmDetectRules(dto);
        // The detect rules are saved from the DTO before the rule row. Both are inside the same
        // transaction, so the order does not expose a partial state to commit.
        OcpAlarmRuleEntity saved = ocpAlarmRuleRepository.save(entity);
        log.info("create alarm rule done, id={}", saved.getId());

        // save groups
        if (!CollectionUtils.isEmpty(dto.getAlarmGroupNames())) {
            // Group links are only added when names are given. A new rule with no groups needs no
            // cleanup.
            ocpAlarmGroupService.addAlarmType2Groups(dto.getAlarmType(), dto.getAlarmGroupNames());
        }

        // Re-reading by id returns the stored form with the default-template detect rules
        // (template id 0) and locale-resolved text, not the raw input DTO.
        OcpAlarmRule alarmRule = get(saved.getId(), locale);
        // Agent-detected rules trigger a refresh of every LOG host's agent config. For other rules
        // this returns null and does nothing.
        createRefreshHostAgentConfigTask(alarmRule);
        return alarmRule;
    }

    /**
     * All listed types are deleted inside this method's transaction, so a failure on one type,
     * such as a built-in rule, rolls back the deletions already done.
     */
    @Transactional(rollbackFor = Exception.class)
    public void delete(List<String> alarmTypes) {
        for (String alarmType : alarmTypes) {
            delete(alarmType);
        }
    }

    /**
     * Returns the labels shared by the given rules: it counts how often each label occurs across
     * all rules' target labels and keeps those whose count equals the number of rules. Example: A
     * has [svr_ip, tenant_name] and B has [svr_ip]; svr_ip counts 2 == 2 and is kept, tenant_name
     * counts 1 and is dropped. An empty input returns an empty list, and an unknown type throws
     * from getByAlarmType.
     */
    public List<String> listFilterLabels(List<String> alarmTypes) {
        List<OcpAlarmRule> alarmRules = alarmTypes.stream().map(this::getByAlarmType).collect(Collectors.toList());
        List<String> allLabels = alarmRules.stream().map(OcpAlarmRule::getTargetLabels).flatMap(Collection::stream)
                .collect(Collectors.toList());
        Map<String, Long> labelFrequency = allLabels.stream()
                .collect(Collectors.groupingBy(label -> label, Collectors.counting()));
        int numAlarmRules = alarmRules.size();
        return labelFrequency.entrySet().stream()
                .filter(entry -> entry.getValue() == numAlarmRules)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * The full DTO is loaded first. This throws for an unknown type, and the DTO is kept so the
     * refresh task after deletion can still see the rule's detect rules. Built-in rules are
     * refused. Group links are removed, then detect rules, then the rule row.
     */
    @Transactional(rollbackFor = Exception.class)
    public void delete(String alarmType) {
        OcpAlarmRule alarmRule = getByAlarmType(alarmType);
        Optional<OcpAlarmRuleEntity> currentRule = ocpAlarmRuleRepository.findByAlarmType(alarmType);
        if (!currentRule.isPresent()) {
            throw new BadRequestException(ErrorCodes.ALARM_RULE_NOT_EXIST, alarmType);
        }
        if (currentRule.get().getIsBuildIn()) {
            throw new BadRequestException(ErrorCodes.ALARM_CANNOT_DELETE_BUILT_IN_RULE, alarmType);
        }
        Long id = currentRule.get().getId();
        // delete groups
        int deletedCount = ocpAlarmGroupService.deleteAlarmTypeInGroup(alarmType);
        log.info("delete alarmTypes from group count:{}", deletedCount);
        // delete detect rules
        ocpAlarmDetectRuleService.deleteByAlarmType(alarmType);
        // The rule row is deleted by the id found through the alarm type, after its dependent rows
        // are gone.
        ocpAlarmRuleRepository.deleteById(id);
        log.info("delete Done, id={}", id);
        // Uses the DTO captured before deletion, so hosts are told to drop filters of a rule that
        // no longer exists.
        createRefreshHostAgentConfigTask(alarmRule);
    }

    /**
     * Update never changes identity or text fields. fixRule copies the id, target labels, creator,
     * creation time, built-in flag and all i18n maps and keys from the stored rule, so only
     * behavioral fields such as targets, detect rules, timing and groups come from the request.
     */
    @Transactional(rollbackFor = Exception.class)
    public OcpAlarmRule update(OcpAlarmRule dto) {
        Optional<OcpAlarmRuleEntity> currentEntity = ocpAlarmRuleRepository.findByAlarmType(dto.getAlarmType());
        if (!currentEntity.isPresent()) {
            log.warn("update alarm rule fail, result is null");
            throw new BadRequestException(ErrorCodes.ALARM_RULE_NOT_EXIST, dto.getAlarmType());
        }
        // This conversion attaches no detect rules; it is used only as the source of the fields
        // fixRule copies over.
        OcpAlarmRule currentRule = alarmModelConverter.entityJpa2dto(currentEntity.get());

        fixRule(dto, currentRule);
        validateRule(dto);

        Locale locale = LocaleContextHolder.getLocale();
        // update
        OcpAlarmRuleEntity entity = alarmModelConverter.dto2entityJpa(dto, locale);
        // When the rule has an i18n key and a stored description override, the override is
        // compared with the default text built from that key. If they are equal, "{}" is stored so
        // the rule keeps tracking the default text instead of a frozen copy.
        if (StringUtils.isNotBlank(entity.getDescriptionTemplateI18nKey()) &&
                !StringUtils.equals(entity.getDescriptionTemplateI18n(), "{}")) {
            Map<String, String> currentDescTemplateI18y = PropertyI18nHelper
                    .getProperties(entity.getDescriptionTemplateI18n());
            Map<String, String> defaultDescTemplateI18y = alarmModelConverter
                    .buildI18nMapFromKey(entity.getDescriptionTemplateI18nKey(), "description_template");
            if (AlarmRuleDescriptionTemplateI18n.descriptionTemplateI18nEqualsDefault(currentDescTemplateI18y,
                    defaultDescTemplateI18y)) {
                log.info("update alarm description equals bootstrap, set empty, alarmType={}", currentRule.getAlarmType());
                entity.setDescriptionTemplateI18n("{}");
            }
        }
        // Only the modifier is set here; creator and creation time were already carried over from
        // the stored rule by fixRule.
        entity.setModifiedBy(authenticationFacade.currentUid());
        // save detect rules
        ocpAlarmDetectRuleService.saveAlarmDetectRules(dto);

        try {
            // Any failure while saving is reported as ALARM_RULE_NOT_EXIST for the alarm type, and
            // the transaction is rolled back.
            ocpAlarmRuleRepository.save(entity);
        } catch (Exception e) {
            log.warn("update alarm rule fail, result is null");
            throw new BadRequestException(ErrorCodes.ALARM_RULE_NOT_EXIST, dto.getAlarmType());
        }
        log.info("update alarm rule done, id={}", entity.getId());

        // save groups
        if (!CollectionUtils.isEmpty(dto.getAlarmGroupNames())) {
            ocpAlarmGroupService.addAlarmType2Groups(dto.getAlarmType(), dto.getAlarmGroupNames());
        } else {
            // An empty or null group list removes the alarm type from every group, so updating
            // without groups clears membership.
            ocpAlarmGroupAlarmTypeRepository.deleteAllByAlarmType(dto.getAlarmType());
        }

        // Re-reads by id with the request locale, so the result carries default-template detect
        // rules and localized text.
        OcpAlarmRule alarmRule = get(entity.getId(), locale);
        createRefreshHostAgentConfigTask(alarmRule);
        return alarmRule;
    }

    /**
     * Builds the query targets from the current OceanBase tenant and OBProxy cluster target trees.
     * targetJson, when present, replaces req's targets. The repository filters first; then level,
     * target and keyword filters, group names and paging are applied in memory.
     */
    public OcpAlarmRules queryAlarmRules(QueryAlarmRuleReq req, Integer page, Integer size) {
        AlarmTarget obTargets = alarmTargetService.getAlarmTarget(OcpAppType.OCEANBASE, OcpAlarmScope.TENANT);
        AlarmTarget obproxyTargets = alarmTargetService.getAlarmTarget(OcpAppType.OBPROXY, OcpAlarmScope.CLUSTER);
        if (req.getTargetJson() != null) {
            // The JSON form takes priority because it overwrites any target list already on the
            // request.
            req.setTargets(AlarmTargetConverter.targetJson2AlarmTargets(req.getTargetJson()));
        }
        List<QueryAlarmTarget> alarmTargets =
                AlarmTargetHelper.parseTarget2AlarmTargets(obTargets, obproxyTargets, req.getTargets());

        List<OcpAlarmRuleEntity> entities = ocpAlarmRuleRepository.findAllByQueryParam(req);
        Map<String, List<OcpAlarmDetectRule>> detectRules = ocpAlarmDetectRuleService.getAllAlarmDetectRules();
        // Each entity gets only the detect rules of the default template, and a type with no
        // detect rules gets a null list, which the conversion accepts.
        List<OcpAlarmRule> dtos = entities.stream().map(entity -> entityJpa2dtoWithZeroAlarmTemplateId(
                entity, detectRules.get(entity.getAlarmType()), LocaleContextHolder.getLocale())).collect(Collectors.toList());

        List<OcpAlarmGroup> groups = ocpAlarmGroupService.listAll();
        // Reverse index from alarm type to the names of the groups that contain it, built once so
        // each rule's lookup is a map read.
        Map<String, List<String>> alarmTypeGroups = new HashMap<>();
        groups.forEach(g -> {
            g.getAlarmTypes().forEach(alarmType -> {
                alarmTypeGroups.computeIfAbsent(alarmType, t -> new ArrayList<>());
                alarmTypeGroups.get(alarmType).add(g.getName());
            });
        });

        // Filtering happens before group names are attached, so group names never influence
        // matching.
        List<OcpAlarmRule> finalDtoList = filterAlarmRules(req, dtos, alarmTargets);

        // set groups
        finalDtoList.forEach(t -> {
            if (alarmTypeGroups.containsKey(t.getAlarmType())) {
                t.setAlarmGroupNames(alarmTypeGroups.get(t.getAlarmType()));
            }
        });
        // The total is the filtered count before paging, so page metadata reports every match, not
        // just this page.
        int count = finalDtoList.size();
        PaginatedResult<OcpAlarmRule> result = PaginationUtils.paging(finalDtoList, page, size);
        OcpAlarmRules rules = new OcpAlarmRules().contents(result.getList());
        // calcPage receives the total, the requested page and size, and the size of the returned
        // slice.
        rules.page(PaginationHelper.calcPage(count, page, size, result.getList().size()));
        return rules;
    }

    /**
     * Applies three filters in order, level, target and keyword, then sorts by id from highest to
     * lowest. An empty level set and an empty target list each match every rule.
     */
    @VisibleForTesting
    List<OcpAlarmRule> filterAlarmRules(QueryAlarmRuleReq req, List<OcpAlarmRule> dtos,
                                        List<QueryAlarmTarget> alarmTargets) {
        // Copying to a set makes each membership test in isLevelMatched constant time.
        Set<Integer> levels = CollectionUtils.isEmpty(req.getLevels()) ? Collections.emptySet()
                : new HashSet<>(req.getLevels());
        return dtos.stream()
                .filter(rule -> isLevelMatched(levels, rule))
                .filter(rule -> CollectionUtils.isEmpty(alarmTargets) || alarmTargets.stream()
                        .anyMatch(alarmTarget -> isQueryTargetMatched(alarmTarget, rule)))
                .filter(rule -> isKeywordMatched(req.getKeyword(), rule))
                .sorted(Comparator.comparing(OcpAlarmRule::getId).reversed())
                .collect(Collectors.toList());
    }

    /**
     * A null query target matches everything. A rule with no targets never matches a non-null
     * query target, because the empty check short-circuits before any comparison.
     */
    private Boolean isQueryTargetMatched(QueryAlarmTarget alarmTarget, OcpAlarmRule rule) {
        return alarmTarget == null
                || (!CollectionUtils.isEmpty(rule.getAlarmTargets()) && rule.getAlarmTargets().stream()
                .anyMatch(t -> AlarmTargetHelper.isMatchAlarmTarget(alarmTarget, t)));
    }

    /**
     * With detect rules present, only their levels count and the rule's own level is ignored.
     * Example: levels {1,2} and detect levels [3,2] match, while [3] does not even if the rule
     * level is 1. Without detect rules the rule's own level is tested.
     */
    @VisibleForTesting
    Boolean isLevelMatched(Set<Integer> levels, OcpAlarmRule rule) {
        return CollectionUtils.isEmpty(levels)
                || (CollectionUtils.isEmpty(rule.getAlarmDetectRules()) ? levels.contains(rule.getLevel())
                : rule.getAlarmDetectRules().stream().anyMatch(t -> levels.contains(t.getLevel())));
    }

    /**
     * Case-sensitive substring search, stopping at the first hit, across the alarm type, every
     * localized name, summary template, effective description template and every non-empty detect
     * rule expression. Example: keyword "cpu" matches type "host_cpu_usage" but "CPU" does not.
     * Null description values are skipped so contains is never called on null.
     */
    @VisibleForTesting
    Boolean isKeywordMatched(String keyword, OcpAlarmRule rule) {
        if (StringUtils.isEmpty(keyword)) {
            return true;
        }
        boolean matched = rule.getAlarmType().contains(keyword);
        matched = matched || rule.getNameI18n().values().stream().anyMatch(t -> t.contains(keyword));
        matched = matched || rule.getSummaryTemplateI18n().values().stream().anyMatch(t -> t.contains(keyword));
        matched = matched || rule.calcEffectiveDescriptionTemplateI18n().values()
                .stream().filter(Objects::nonNull).anyMatch(t -> t.contains(keyword));
        return matched || (!CollectionUtils.isEmpty(rule.getAlarmDetectRules())
                && rule.getAlarmDetectRules().stream()
                .anyMatch(t -> StringUtils.isNotEmpty(t.getExpression()) && t.getExpression().contains(keyword)));
    }

    /**
     * Unknown groups are rejected. All rules are loaded with default-template detect rules and
     * kept only if their type is in the group, and the result is reported as one page holding
     * every match.
     */
    public OcpAlarmRules fetchByGroupId(Long groupId) {
        OcpAlarmGroup ocpAlarmGroup = ocpAlarmGroupService.get(groupId);
        if (ocpAlarmGroup == null) {
            throw new BadRequestException(ErrorCodes.ALARM_GROUP_NOT_EXIST, groupId);
        }
        // A hash set turns each rule's membership test into a constant-time lookup.
        Set<String> alarmTypesInGroupSet = Sets.newHashSet(ocpAlarmGroup.getAlarmTypes());
        Map<String, List<OcpAlarmDetectRule>> detectRules = ocpAlarmDetectRuleService.getAllAlarmDetectRules();
        List<OcpAlarmRule> ocpAlarmRules = listAll(LocaleContextHolder.getLocale(), detectRules);
        List<OcpAlarmRule> ocpAlarmRulesInGroup =
                ocpAlarmRules.stream().filter(rule -> alarmTypesInGroupSet.contains(rule.getAlarmType()))
                        .collect(Collectors.toList());
        OcpAlarmRules dtos = new OcpAlarmRules().contents(ocpAlarmRulesInGroup);
        int alarmRuleInGroupCount = ocpAlarmRulesInGroup.size();
        // Page 0 with size equal to the count makes calcPage describe a single full page; with
        // zero rules every argument is 0.
        dtos.page(PaginationHelper.calcPage(alarmRuleInGroupCount, 0, alarmRuleInGroupCount, alarmRuleInGroupCount));
        return dtos;
    }

    /**
     * Uses the JVM default locale rather than the request locale, so the resolved text depends on
     * server settings.
     */
    public List<OcpAlarmRule> listAll(Map<String, List<OcpAlarmDetectRule>> detectRules) {
        return listAll(Locale.getDefault(), detectRules);
    }

    /**
     * Every stored rule is converted. A type missing from detectRules gets a null list, which
     * keeps the rule's own level and timing.
     */
    public List<OcpAlarmRule> listAll(Locale locale, Map<String, List<OcpAlarmDetectRule>> detectRules) {
        List<OcpAlarmRuleEntity> entities = ocpAlarmRuleRepository.findAll();
        return entities.stream().map(
                        t -> entityJpa2dtoWithZeroAlarmTemplateId(t, detectRules.get(t.getAlarmType()), locale)).
                collect(Collectors.toList());
    }

    /**
     * Fetches every alarm metric meta with no filters and indexes it by alarm metric name. The
     * returned mapping is the index's get method, so an unknown metric maps to null. Guava's
     * uniqueIndex throws if two metas share an alarm metric name.
     */
    @VisibleForTesting
    IMetricMetaMapping createMetricMetaMapping() {
        List<OcpAlarmMetricMeta> metas = ocpAlarmMetaService.fetchAlarmMetricsMetas(null, null, null).getContents();
        log.debug("createMetricMetaMapping done, metasCount={}", metas.size());
        return Maps.uniqueIndex(metas, OcpAlarmMetricMeta::getAlarmMetric)::get;
    }

    /**
     * Builds the full detection list, then keeps only the part this node owns according to both
     * sharding consumers; the rules that are kept have their targets narrowed.
     */
    public List<OcpAlarmRule> listForLocalDetect(Locale locale, Predicate<OcpAlarmRule> filter) {
        List<OcpAlarmRule> alarmRules = listForDetect(locale, filter);
        Map<ShardingTargetType, Set<Long>> targetResourceIds = detectByTargetResourceIds();
        Set<Long> ruleResourceIds = detectByRuleResourceIds();
        return filterByShardingIds(alarmRules, targetResourceIds, ruleResourceIds);
    }

    /**
     * Rules whose app type and scope appear in DETECT_TARGET_SCOPE are sharded by target: their
     * detect targets are narrowed to the resource ids owned for the mapped sharding type, and the
     * rule is dropped if that type has no slice or no target survives. All other rules are kept
     * only when one of their detect rule ids is among the owned rule ids. The input rule objects
     * are modified in place.
     */
    @VisibleForTesting
    List<OcpAlarmRule> filterByShardingIds(List<OcpAlarmRule> alarmRules,
                                           Map<ShardingTargetType, Set<Long>> targetResourceIds,
                                           Set<Long> ruleResourceIds) {
        List<OcpAlarmRule> finalAlarmRules = new ArrayList<>();
        for (OcpAlarmRule alarmRule : alarmRules) {
            ShardingTargetType targetType = shardingTypeFromAlarmRule(alarmRule);
            // Both the app type and the scope must be listed, because only those pairs are split
            // across nodes by target.
            if (AlarmTargetHelper.DETECT_TARGET_SCOPE.containsKey(alarmRule.getAppType())
                    && AlarmTargetHelper.DETECT_TARGET_SCOPE.get(alarmRule.getAppType()).contains(alarmRule.getScope())) {
                if (!targetResourceIds.containsKey(targetType)) {
                    continue;
                }
                Set<Long> targetIds = targetResourceIds.get(targetType);
                // Each detect target is cut down to the owned ids, and targets left empty are
                // discarded, so a rule only covers resources this node is responsible for.
                List<AlarmTarget> alarmTargets = alarmRule.getDetectRuleAlarmTargets().stream()
                        .map(t -> AlarmTargetHelper.filterByTargetIds(t, targetType, targetIds))
                        .filter(t -> !AlarmTargetHelper.isEmptyAlarmTarget(t))
                        .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(alarmTargets)) {
                    continue;
                }
                alarmRule.setDetectRuleAlarmTargets(alarmTargets);
            } else {
                // Any one owned detect rule id is enough to keep the whole rule.
                boolean containRule =
                        alarmRule.getAlarmDetectRules().stream().filter(
                                detectRule -> ruleResourceIds.contains(detectRule.getId())).count() > 0;
                if (!containRule) {
                    continue;
                }
            }
            // The version is derived from a "templateId-alarmType" key plus the final targets.
            // Example: template 5 and type "disk_full" give key "5-disk_full", so narrowed targets
            // produce a version different from the unnarrowed rule.
            alarmRule.setAlarmTargetVersion(AlarmTargetHelper.getAlarmTargetsVersion(
                    String.format("%d-%s", alarmRule.getAlarmTemplateId(), alarmRule.getAlarmType()),
                    alarmRule.getDetectRuleAlarmTargets()));
            finalAlarmRules.add(alarmRule);
        }
        return finalAlarmRules;
    }

    /**
     * Maps the rule's app type to the sharding dimension used for target slices; any other app
     * type yields null.
     */
    ShardingTargetType shardingTypeFromAlarmRule(OcpAlarmRule alarmRule) {
        ShardingTargetType targetType;
        switch (alarmRule.getAppType()) {
            case OCEANBASE:
                targetType = ShardingTargetType.OB_CLUSTER;
                break;
            case OBPROXY:
                targetType = ShardingTargetType.OBPROXY_CLUSTER;
                break;
            case OCP:
                targetType = ShardingTargetType.HOST;
                break;
            case LOG_SERVICE:
                targetType = ShardingTargetType.LOG_SERVICE_CLUSTER;
                break;
            default:
                targetType = null;
        }
        return targetType;
    }

    /**
     * Unions the target slices by type, so two slices of the same type merge into one id set.
     * Example: slices OB_CLUSTER {1,2} and OB_CLUSTER {3} give {1,2,3}.
     */
    private Map<ShardingTargetType, Set<Long>> detectByTargetResourceIds() {
        Map<ShardingTargetType, Set<Long>> targetResourceIds = new HashMap<>();
        List<ShardingSlice> slices = alarmDetectByTargetIdConsumers.getShardingSlices(alarmDetectConsumerName);
        for (ShardingSlice item : slices) {
            ShardingTargetType targetType = ShardingTargetType.fromValue(item.getType());
            targetResourceIds.computeIfAbsent(targetType, key -> new HashSet<>());
            targetResourceIds.get(targetType).addAll(item.getResourceIds());
        }
        return targetResourceIds;
    }

    /**
     * All rule slices are merged into one flat set of owned detect rule ids, because rule sharding
     * has no type dimension.
     */
    private Set<Long> detectByRuleResourceIds() {
        List<ShardingSlice> slices = alarmDetectByRuleConsumers.getShardingSlices(alarmDetectConsumerName);
        return slices.stream().map(ShardingSlice::getResourceIds)
                .flatMap(Collection::stream).collect(Collectors.toSet());
    }

    /**
     * Loads enabled rules; an empty result gives a fresh empty list. Combined detect rules are
     * grouped per alarm type into lists of detect-rule lists, and each inner list becomes a
     * separate rule object built with metric metas, templates, a per-type version time and the
     * global target version. Rules are then passed through the caller's filter.
     */
    public List<OcpAlarmRule> listForDetect(Locale locale, Predicate<OcpAlarmRule> filter) {
        List<OcpAlarmRuleEntity> entities = ocpAlarmRuleRepository.findAllByQueryParam(
                QueryAlarmRuleReq.builder().isEnabled(true).build());
        if (CollectionUtils.isEmpty(entities)) {
            log.info("alarm rule is empty");
            return new ArrayList<>();
        }
        List<CombineAlarmDetectRuleDo> combineAlarmDetectRules = ocpAlarmDetectRuleService.getEnabledCombineAlarmDetectRules();
        OffsetDateTime alarmTargetVersion = alarmTargetService.version();
        // The outer key is the alarm type; each inner list is built independently by
        // buildNewAlarmRule, so one type can produce several rule objects.
        Map<String, List<List<OcpAlarmDetectRule>>> detectRulesByAlarmType = ocpAlarmDetectRuleService.getEffectCombineAlarmDetectRules(combineAlarmDetectRules);
        // The copy gives uniqueIndex its own list. Duplicate alarm types among enabled entities
        // would make Guava throw.
        ImmutableMap<String, OcpAlarmRuleEntity> alarmRuleEntities = Maps.uniqueIndex(new ArrayList<>(entities), OcpAlarmRuleEntity::getAlarmType);
        IMetricMetaMapping alarmMetricMetaMapping = createMetricMetaMapping();
        ImmutableMap<Long, OcpAlarmTemplateEntity> alarmTemplates = Maps.uniqueIndex(ocpAlarmTemplateRepository.findAll(), OcpAlarmTemplateEntity::getId);
        // Computed once for all types, so every rule object of a type carries the same version
        // time.
        Map<String, OffsetDateTime> alarmTypeVersionTimes = getAlarmTypeMaxVersionTime(alarmRuleEntities, combineAlarmDetectRules, alarmTemplates);
        List<OcpAlarmRule> alarmRules = new ArrayList<>();
        for (String alarmType : detectRulesByAlarmType.keySet()) {
            for (List<OcpAlarmDetectRule> alarmTypeDetectRules : detectRulesByAlarmType.get(alarmType)) {
                // A type present in the detect rules but not among enabled entities gets a null
                // entity here, and buildNewAlarmRule returns null for it.
                OcpAlarmRule alarmRule = buildNewAlarmRule(alarmRuleEntities.get(alarmType), alarmTypeDetectRules,
                        alarmMetricMetaMapping, alarmTypeVersionTimes, alarmTargetVersion, locale);
                // Null results, meaning no entity, no detect rules or no resolvable metrics, are
                // silently dropped.
                ConditionalExecutor.ifNotNull(alarmRule, alarmRules::add);
            }
        }
        // Grouping by "templateId-alarmType" and flattening puts rules with the same key next to
        // each other, with the group order following hash-map iteration. get(0) cannot fail
        // because buildNewAlarmRule never returns a rule with an empty detect list.
        return alarmRules.stream().filter(filter).collect(
                Collectors.groupingBy(t -> String.format("%d-%s", t.getAlarmTemplateId(), t.getAlarmType()))).values()
                .stream().flatMap(Collection::stream)
                .peek(t -> t.setAlarmTemplateId(t.getAlarmDetectRules().get(0).getAlarmTemplateId())).collect(Collectors.toList());
    }

    /**
     * The locale is fixed rather than taken from the request, and only agent-detected rules are
     * considered before the host filter is applied.
     */
    public List<LogAlarmFilter> getLogFiltersByIP(String hostIp) {
        List<OcpAlarmRule> alarmRules = listForDetect(Locale.CHINA, OcpAlarmRuleService::isDetectedByOcpAgent);
        return getLogAlarmFiltersByHostIp(hostIp, alarmRules);
    }

    /**
     * A rule is skipped only when its app type and scope carry explicit targets and none of them
     * contains the host IP. Rules whose scope has no target list apply to every host. Each detect
     * rule of a kept rule becomes at most one filter.
     */
    List<LogAlarmFilter> getLogAlarmFiltersByHostIp(String hostIp, List<OcpAlarmRule> alarmRules) {
        List<LogAlarmFilter> filters = new ArrayList<>();
        for (OcpAlarmRule alarmRule : alarmRules) {
            boolean contain = AlarmTargetHelper.isAlarmTargetsContainHostIp(
                    alarmRule.getDetectRuleAlarmTargets(), hostIp);
            if (AlarmTargetHelper.isContainsAlarmTargets(alarmRule.getAppType(), alarmRule.getScope()) && !contain) {
                log.info("alarmType {}, alarm targets do not contain hostIp {}", alarmRule.getAlarmType(), hostIp);
                continue;
            }
            log.debug("alarmType {}, alarm targets contain hostIp {} or no need check", alarmRule.getAlarmType(), hostIp);
            // Detect rules that are neither LOG nor LOGSTAT convert to null and are dropped here.
            filters.addAll(alarmRule.getAlarmDetectRules().stream().map(
                    detectRule -> alarmDetectRules2LogAlarmFilter(detectRule, alarmRule)).filter(Objects::nonNull).collect(Collectors.toList()));
        }
        return filters;
    }

    /**
     * Chooses the converter by expression type; other types return null so the caller can discard
     * them.
     */
    private LogAlarmFilter alarmDetectRules2LogAlarmFilter(OcpAlarmDetectRule alarmDetectRule, OcpAlarmRule alarmRule) {
        if (ExpressionType.LOG.equals(alarmDetectRule.getExpressionType())) {
            return logAlarmDetectRules2LogAlarmFilter(alarmDetectRule, alarmRule);
        } else if (ExpressionType.LOGSTAT.equals(alarmDetectRule.getExpressionType())) {
            return logStatAlarmDetectRules2LogAlarmFilter(alarmDetectRule);
        } else {
            return null;
        }
    }

    /**
     * Copies keywords, log levels, relations and timing from the detect rule's log alarm, which
     * therefore must be present along with its include and exclude keyword objects. Detect rule
     * targets are forwarded only for LOG rules in ARBITRATION_LOG scope; every other case sends an
     * empty list.
     */
    private LogAlarmFilter logAlarmDetectRules2LogAlarmFilter(OcpAlarmDetectRule alarmDetectRule, OcpAlarmRule alarmRule) {
        OcpAppType appType = alarmRule.getAppType();
        OcpAlarmScope scope = alarmRule.getScope();
        List<AlarmTarget> needTargets = new ArrayList<>();
        List<AlarmTarget> alarmTargets = alarmDetectRule.getAlarmTargets();
        // In every other case the list stays empty.
        if (OcpAppType.LOG.equals(appType) && OcpAlarmScope.ARBITRATION_LOG.equals(scope)) {
            needTargets = alarmTargets;
        }
        return LogAlarmFilter.builder().alarmType(alarmDetectRule.getAlarmType()).alarmTemplateId(alarmDetectRule.getAlarmTemplateId())
                .expressionType(alarmDetectRule.getExpressionType())
                .level(alarmDetectRule.getLevel()).durationSeconds(alarmDetectRule.getDurationSeconds())
                .evaluationIntervalSeconds(alarmDetectRule.getEvaluationIntervalSeconds())
                .resolvedTimeoutSeconds(alarmDetectRule.getResolveTimeoutSeconds())
                .expression(LogAlarmFilter.Expression.builder().metric(alarmDetectRule.getLogAlarm().getMetric()).build())
                .includeKeywords(alarmDetectRule.getLogAlarm().getIncludeKeywords().getKeywords())
                .includeKeywordsRelation(alarmDetectRule.getLogAlarm().getIncludeKeywords().getRelation())
                .logLevels(alarmDetectRule.getLogAlarm().getLogLevels())
                .excludeKeywords(alarmDetectRule.getLogAlarm().getExcludeKeywords().getKeywords())
                .excludeKeywordsRelation(alarmDetectRule.getLogAlarm().getExcludeKeywords().getRelation())
                .alarmTargets(needTargets).build();
    }

    /**
     * Parses the LOGSTAT expression and takes the metric, operator and threshold of the first base
     * expression only. If parsing fails or yields no base expressions, the filter still goes out
     * with metric "", op "" and threshold 0.0. Keyword and log level lists are always empty for
     * this type.
     */
    private LogAlarmFilter logStatAlarmDetectRules2LogAlarmFilter(OcpAlarmDetectRule alarmDetectRule) {
        MultiExpressionParser parser = new MultiExpressionParser(new StringReader(alarmDetectRule.getExpression()));
        String metric = "";
        String op = "";
        Double threshold = 0.0d;
        try {
            MultiExpression expr = parser.parse();
            // The commons-collections4 variant is spelled out because the imported CollectionUtils
            // belongs to Spring.
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(expr.getBaseExpressions())) {
                metric = expr.getBaseExpressions().get(0).getMetric();
                op = expr.getBaseExpressions().get(0).getSymbol();
                threshold = Double.valueOf(expr.getBaseExpressions().get(0).getThreshold());
            }
        } catch (Exception e) {
            // The exception is logged but not rethrown, so one bad expression does not stop
            // filters for other rules.
            log.error("parse expression {}, exception", alarmDetectRule.getExpression(), e);
        }
        return LogAlarmFilter.builder().alarmType(alarmDetectRule.getAlarmType())
                .alarmTemplateId(alarmDetectRule.getAlarmTemplateId())
                .expression(LogAlarmFilter.Expression.builder().metric(metric).op(op)
                        .threshold(threshold).build())
                .expressionType(alarmDetectRule.getExpressionType())
                .level(alarmDetectRule.getLevel()).durationSeconds(alarmDetectRule.getDurationSeconds())
                .evaluationIntervalSeconds(alarmDetectRule.getEvaluationIntervalSeconds())
                .resolvedTimeoutSeconds(alarmDetectRule.getResolveTimeoutSeconds())
                .includeKeywords(Collections.emptyList())
                .logLevels(Collections.emptyList())
                .excludeKeywords(Collections.emptyList()).build();
    }

    /**
     * For each alarm type, takes the latest of every template update time and rule modification
     * time found across its combined detect rules. A missing template counts as
     * OffsetDateTime.MIN. Example: template A updated at t1, rule modified at t2 > t1, template B
     * updated at t3 > t2 gives t3. Detect rules whose type is not an enabled rule are skipped.
     */
    private Map<String, OffsetDateTime> getAlarmTypeMaxVersionTime(Map<String, OcpAlarmRuleEntity> alarmRules,
                                                                   List<CombineAlarmDetectRuleDo> alarmDetectRules,
                                                                   Map<Long, OcpAlarmTemplateEntity> alarmTemplates) {
        Map<String, OffsetDateTime> alarmTypeVersionTimes = new HashMap<>();
        for (CombineAlarmDetectRuleDo alarmDetectRule : alarmDetectRules) {
            Long alarmTemplateId = alarmDetectRule.getAlarmTemplateId();
            String alarmType = alarmDetectRule.getAlarmType();
            OcpAlarmTemplateEntity alarmTemplate = alarmTemplates.get(alarmTemplateId);
            OcpAlarmRuleEntity alarmRule = alarmRules.get(alarmType);
            if (alarmRule == null) {
                log.debug("alarm rule of {} does not exist", alarmType);
                continue;
            }
            OffsetDateTime alarmTypeVersionTime = alarmTemplate == null ? OffsetDateTime.MIN : alarmTemplate.getUpdateTime();
            // The rule's own modification time wins when it is newer, so editing the rule also
            // advances the version.
            alarmTypeVersionTime = alarmRule.getGmtModified().isAfter(alarmTypeVersionTime) ?
                    alarmRule.getGmtModified() : alarmTypeVersionTime;
            OffsetDateTime versionTime =
                    alarmTypeVersionTimes.getOrDefault(alarmType, OffsetDateTime.MIN);
            // Keeps the running maximum across all detect rules of the same type.
            alarmTypeVersionTimes.put(alarmType,
                    alarmTypeVersionTime.isAfter(versionTime) ? alarmTypeVersionTime : versionTime);
        }
        return alarmTypeVersionTimes;
    }

    /**
     * Returns null when the entity is missing, the detect list is empty, the first detect rule has
     * no alarm metrics, or no metric resolves to a meta. Template id, detect targets and exclude
     * keywords all come from the first detect rule of the list.
     */
    private OcpAlarmRule buildNewAlarmRule(OcpAlarmRuleEntity entity, List<OcpAlarmDetectRule> alarmDetectRules,
                                           IMetricMetaMapping alarmMetricMetaMapping,
                                           Map<String, OffsetDateTime> alarmTypeVersionTimes,
                                           OffsetDateTime alarmTargetVersion, Locale locale) {
        if (entity == null || CollectionUtils.isEmpty(alarmDetectRules)) {
            return null;
        }
        // Only the first detect rule's metrics are checked here; later rules' metrics are still
        // collected below.
        if (CollectionUtils.isEmpty(alarmDetectRules.get(0).getAlarmMetrics())) {
            return null;
        }
        OcpAlarmRule alarmRule = entityJpa2dtoAccordingLocale(entity, alarmDetectRules, locale);
        Map<String, OcpAlarmMetricMeta> alarmMetricMetas = new HashMap<>();
        for (OcpAlarmDetectRule detectRule : alarmRule.getAlarmDetectRules()) {
            for (String alarmMetric : detectRule.getAlarmMetrics()) {
                // Metas are looked up once per distinct metric across all detect rules;
                // unresolvable metrics are left out of the map.
                if (alarmMetricMetas.containsKey(alarmMetric)) {
                    continue;
                }
                OcpAlarmMetricMeta alarmMetricMeta = alarmMetricMetaMapping.toMetricMeta(alarmMetric);
                if (alarmMetricMeta != null) {
                    alarmMetricMetas.put(alarmMetric, alarmMetricMeta);
                }
            }
        }
        // A rule with no known metric cannot be evaluated, so it is dropped rather than returned
        // half-built.
        if (CollectionUtils.isEmpty(alarmMetricMetas)) {
            return null;
        }
        alarmRule.setAlarmMetricMetas(alarmMetricMetas);
        alarmRule.setAlarmTemplateId(alarmDetectRules.get(0).getAlarmTemplateId());
        alarmRule.setDetectRuleAlarmTargets(alarmDetectRules.get(0).getAlarmTargets());
        LogAlarm logAlarm = alarmDetectRules.get(0).getLogAlarm();
        if (logAlarm != null) {
            alarmRule.setExcludeKeywords(logAlarm.getExcludeKeywords());
        }
        // Types with no recorded version time get OffsetDateTime.MIN.
        OffsetDateTime versionTime =
                alarmTypeVersionTimes.getOrDefault(alarmRule.getAlarmType(), OffsetDateTime.MIN);
        alarmRule.setRuleTemplateVersionTime(versionTime);
        alarmRule.setAlarmTargetVersion(alarmTargetVersion);
        return alarmRule;
    }

    public OcpAlarmRule get(Long id) {
        return get(id, Locale.getDefault());
    }

    /**
     * Unknown ids are rejected. Only detect rules of template id 0 are attached, so this returns
     * the default rule, never a template variant.
     */
    public OcpAlarmRule get(Long id, Locale locale) {
        Optional<OcpAlarmRuleEntity> entity = ocpAlarmRuleRepository.findById(id);
        if (!entity.isPresent()) {
            throw new BadRequestException(ErrorCodes.ALARM_RULE_NOT_EXIST, id);
        }
        List<OcpAlarmDetectRule> detectRules =
                ocpAlarmDetectRuleService.getAlarmDetectRulesByAlarmTypeAndTemplateId(entity.get().getAlarmType(),
                        0L);
        return entityJpa2dtoAccordingLocale(entity.get(), detectRules, locale);
    }

    /**
     * A null template id means the default template 0. The metric diagram is attached for every
     * template id.
     */
    public OcpAlarmRule getByAlarmTypeWithGroupName(String alarmType, Long alarmTemplateId) {
        alarmTemplateId = alarmTemplateId == null ? 0L : alarmTemplateId;
        OcpAlarmRule rule = getByAlarmTypeAccordingLocale(alarmType, alarmTemplateId, LocaleContextHolder.getLocale());
        if (alarmTemplateId.longValue() == 0L) {
            // groups only apply to the default rule, not to template rules
            List<OcpAlarmGroup> groups = ocpAlarmGroupService.listAll();
            List<String> groupNames = groups.stream().filter(group ->
                            group.getAlarmTypes().contains(rule.getAlarmType()))
                    .map(OcpAlarmGroup::getName).collect(Collectors.toList());
            rule.setAlarmGroupNames(groupNames);
        }
        // Built from METRIC detect rules only, so log and event rules end up with an empty diagram
        // map.
        rule.setMetricDiagram(getMetricDiagram(rule));
        return rule;
    }

    /**
     * Passes the enum names so mapToMetricScope can compare them as strings.
     */
    public Map<String, OcpAlarmRule.MetricDiagram> getMetricDiagram(OcpAlarmRule rule) {
        List<String> metrics = getAlarmMetrics(rule);
        return this.getMetricDiagram(rule.getAppType().name(), rule.getScope().name(), metrics);
    }

    /**
     * Gathers every metric referenced by METRIC-type expressions and removes duplicates, so each
     * metric gets one diagram entry.
     */
    private static List<String> getAlarmMetrics(OcpAlarmRule rule) {
        return rule.getAlarmDetectRules().stream()
                .filter(detectRule -> ExpressionType.METRIC.equals(detectRule.getExpressionType()))
                .map(OcpAlarmDetectRule::getAlarmExpression).map(AlarmExpression::getAllMetric)
                .flatMap(Collection::stream).distinct().collect(Collectors.toList());
    }

    /**
     * Builds a diagram for each metric from built-in metric metas. Their classes must be NORMAL
     * and in a scope allowed for the app type and scope, and the group is matched by class, group
     * and dimension, falling back to class and group alone. When several metas match one metric,
     * the last one wins. A metric with no match still gets an empty diagram, except when no metas
     * are found at all, which returns an empty map.
     */
    public Map<String, OcpAlarmRule.MetricDiagram> getMetricDiagram(String appType, String scope, List<String> metrics) {

        Map<String, OcpAlarmRule.MetricDiagram> map = new HashMap<>();
        Locale locale = LocaleContextHolder.getLocale();

        // Per Spring Data's derived-query naming, this selects metas whose key is in the list,
        // whose group name is not "alarm" and that are built in.
        List<MetricMetaEntity> metricMetaEntities =
                metricMetaRepository.findByKeyInAndGroupNameNotAndIsBuiltInIs(metrics, "alarm", true);
        if (metricMetaEntities.isEmpty()) {
            return map;
        }
        Set<String> classNames =
                metricMetaEntities.stream().map(MetricMetaEntity::getClassName).collect(Collectors.toSet());
        Set<String> groupNames =
                metricMetaEntities.stream().map(MetricMetaEntity::getGroupName).collect(Collectors.toSet());
        List<MetricClassEntity> metricClassEntities =
                metricClassRepository.findByKeyInAndType(classNames, MetricType.NORMAL);
        // Class keys must be unique after scope filtering; Collectors.toMap without a merge
        // function throws on duplicates.
        Map<String, MetricClassEntity> metricClassMap = metricClassEntities.stream()
                .filter(x -> isMatchedScope(x, appType, scope))
                .collect(Collectors.toMap(MetricClassEntity::getKey, x -> x));
        Set<String> classKeys = metricClassMap.keySet();
        // Groups are fetched only for classes that passed the scope check, and not per metric, to
        // keep this to one query.
        List<MetricGroupEntity> metricGroupEntities = metricGroupRepository.findByClassNameInAndKeyIn(classKeys, groupNames);
        // on duplicate class+group+dimension keys the first entry is kept
        Map<String, MetricGroupEntity> metricGroupMap = metricGroupEntities.stream()
                .collect(Collectors.toMap(x -> genUniqueKey(x.getClassName(), x.getKey(), x.getDimension()), x -> x, (o1,o2) -> o1));

        for (String metric : metrics) {
            OcpAlarmRule.MetricDiagram metricDiagram = new OcpAlarmRule.MetricDiagram();
            // Several metas can share a key across classes or groups; each one overwrites the same
            // diagram object in turn.
            List<MetricMetaEntity> filteredMetaEntities =
                    metricMetaEntities.stream().filter(x -> x.getKey().equals(metric)).collect(Collectors.toList());
            for (MetricMetaEntity metricMetaEntity : filteredMetaEntities) {
                String className = metricMetaEntity.getClassName();
                String groupName = metricMetaEntity.getGroupName();
                // Skips metas whose class was filtered out by type or scope.
                MetricClassEntity metricClassEntity = metricClassMap.get(className);
                if (metricClassEntity == null) {
                    continue;
                }
                String uniqueKey = genUniqueKey(className, groupName, metricMetaEntity.getDimension());
                MetricGroupEntity metricGroupEntity = metricGroupMap.get(uniqueKey);
                if (metricGroupEntity == null) {
                    // The two-part key is what genUniqueKey produces for a group with no
                    // dimension, so this finds dimensionless groups when the exact dimension is
                    // absent.
                    metricGroupEntity = metricGroupMap.get(genUniqueKey(className, groupName, null));
                    if (metricGroupEntity == null) {
                        continue;
                    }
                }
                metricDiagram.setMetric(metricMetaEntity.getKey());
                metricDiagram.setMetricScope(metricClassEntity.getScope().getValueI18n());
                metricDiagram.setMetricClass(i18nFieldResolver
                        .resolve(metricClassEntity.getNameI18nKey(), locale, metricClassEntity.getName()));
                metricDiagram.setMetricGroup(i18nFieldResolver
                        .resolve(metricGroupEntity.getNameI18nKey(), locale, metricGroupEntity.getName()));
                metricDiagram.setMetricDimension(metricGroupEntity.getDimension());
                // An unset minimum or maximum version is shown as "∞".
                metricDiagram.setMinVersion(Optional.ofNullable(metricMetaEntity.getMinVersion()).orElse("∞"));
                metricDiagram.setMaxVersion(Optional.ofNullable(metricMetaEntity.getMaxVersion()).orElse("∞"));
            }
            map.put(metric, metricDiagram);
        }
        return map;
    }

    /**
     * Example: class "cls" and group "grp" give "cls,grp" when the dimension is null or renders
     * blank, and "cls,grp,DIM" otherwise. Group entries and meta lookups must use the same rule so
     * the keys agree.
     */
    private String genUniqueKey(String className, String groupName, MetricDimension dimension) {
        if (dimension == null || StringUtils.isBlank(dimension.toString())) {
            return className + "," + groupName;
        }
        return className + "," + groupName + "," + dimension;
    }

    /**
     * Builds the allowed scope list on each call, which is small and constant per app type and
     * scope pair.
     */
    private boolean isMatchedScope(MetricClassEntity metricClassEntity, String appType, String scope) {
        List<MetricScope> metricScopes = mapToMetricScope(appType, scope);
        return metricScopes.contains(metricClassEntity.getScope());
    }

    /**
     * Maps an app type and alarm scope pair, given as enum names, to the metric class scopes its
     * diagrams may use. OCEANBASE with HOST is the only pair that allows two scopes, CLUSTER and
     * HOST. Unlisted pairs get an empty list, so no class matches and every diagram for them stays
     * empty.
     */
    @VisibleForTesting
    List<MetricScope> mapToMetricScope(String appType, String scope) {
        if (OcpAppType.OBPROXY.name().equals(appType) && OcpAlarmScope.CLUSTER.name().equals(scope)) {
            return Collections.singletonList(MetricScope.CLUSTER);
        }
        if (OcpAppType.BINLOG.name().equals(appType) && OcpAlarmScope.CLUSTER.name().equals(scope)) {
            return Collections.singletonList(MetricScope.CLUSTER);
        }
        if (OcpAppType.OCP.name().equals(appType) && OcpAlarmScope.HOST.name().equals(scope)) {
            return Collections.singletonList(MetricScope.HOST);
        }
        if (OcpAppType.OBPROXY.name().equals(appType) && OcpAlarmScope.HOST.name().equals(scope)) {
            return Collections.singletonList(MetricScope.ODP);
        }
        if (OcpAppType.OCEANBASE.name().equals(appType) && OcpAlarmScope.HOST.name().equals(scope)) {
            return Arrays.asList(MetricScope.CLUSTER, MetricScope.HOST);
        }
        if (OcpAppType.OCEANBASE.name().equals(appType) && OcpAlarmScope.TENANT.name().equals(scope)) {
            return Collections.singletonList(MetricScope.TENANT);
        }
        if (OcpAppType.OCEANBASE.name().equals(appType) && OcpAlarmScope.CLUSTER.name().equals(scope)) {
            return Collections.singletonList(MetricScope.CLUSTER);
        }
        if (OcpAppType.BINLOG.name().equals(appType) && OcpAlarmScope.BINLOG_SERVICE.name().equals(scope)) {
            return Collections.singletonList(MetricScope.BINLOG);
        }
        if (OcpAppType.LOG_SERVICE.name().equals(appType) && OcpAlarmScope.CLUSTER.name().equals(scope)) {
            return Collections.singletonList(MetricScope.LOG_SERVICE);
        }
        if (OcpAppType.LOG_SERVICE.name().equals(appType) && OcpAlarmScope.HOST.name().equals(scope)) {
            return Collections.singletonList(MetricScope.LOG_SERVICE);
        }
        return new ArrayList<>();
    }

    /**
     * Throws BadRequestException for an unknown type. It reads the default template's detect rules
     * and text in the JVM default locale.
     */
    public OcpAlarmRule getByAlarmType(String alarmType) {
        return getByAlarmTypeAccordingLocale(alarmType, 0L, Locale.getDefault());
    }

    /**
     * Same lookup, but any exception, including an unknown type, is logged and turned into null.
     */
    public OcpAlarmRule tryGetByAlarmType(String alarmType) {
        try {
            return getByAlarmTypeAccordingLocale(alarmType, 0L, Locale.getDefault());
        } catch (Exception ex) {
            log.info("get alarmType {} go exception", alarmType, ex.toString());
            return null;
        }
    }

    /**
     * Resolves the type first, then attaches only the detect rules of the given template id, so
     * one stored rule yields different views per template.
     */
    public OcpAlarmRule getByAlarmTypeAccordingLocale(String alarmType, Long alarmTemplateId, Locale locale) {
        Optional<OcpAlarmRuleEntity> entity = ocpAlarmRuleRepository.findByAlarmType(alarmType);
        if (!entity.isPresent()) {
            throw new BadRequestException(ErrorCodes.ALARM_RULE_NOT_EXIST, alarmType);
        }
        List<OcpAlarmDetectRule> detectRules =
                ocpAlarmDetectRuleService.getAlarmDetectRulesByAlarmTypeAndTemplateId(alarmType, alarmTemplateId);
        return entityJpa2dtoAccordingLocale(entity.get(), detectRules, locale);
    }

    /**
     * A null or empty type list returns an empty list without querying. Each rule gets only its
     * default-template detect rules from the supplied map, and text in the JVM default locale.
     */
    public List<OcpAlarmRule> getAlarmRules(List<String> alarmTypes,
                                            Map<String, List<OcpAlarmDetectRule>> detectRules) {
        if (CollectionUtils.isEmpty(alarmTypes)) {
            return Collections.emptyList();
        }
        List<OcpAlarmRuleEntity> entities = ocpAlarmRuleRepository.findByAlarmTypes(alarmTypes);
        return entities.stream().map(t -> entityJpa2dtoWithZeroAlarmTemplateId(
                t, detectRules.get(t.getAlarmType()), Locale.getDefault())).collect(Collectors.toList());
    }

    /**
     * Extract the intersection of target labels defined by all detect rules
     */
    private void setTargetLabels(OcpAlarmRule rule) {
        // ODP rules always get the fixed svr_ip, svr_port, svr_type labels, replacing any given.
        // OMS rules keep supplied labels and default to alarm_template_id and svr_ip only when
        // none are given. All other rules derive labels from their detect rules' metrics.
        if (OcpAppType.ODP == rule.getAppType()) {
            List<String> targetLabels = new ArrayList<>();
            targetLabels.add("svr_ip");
            targetLabels.add("svr_port");
            targetLabels.add("svr_type");
            rule.setTargetLabels(targetLabels);
        } else if (OcpAppType.OMS == rule.getAppType()) {
            if (CollectionUtils.isEmpty(rule.getTargetLabels())) {
                rule.setTargetLabels(Arrays.asList("alarm_template_id", "svr_ip"));
            }
        } else {
            List<OcpAlarmDetectRule> detectRules = rule.getAlarmDetectRules();
            if (CollectionUtils.isEmpty(detectRules)) {
                log.info("skip setTargetLabels due expression is empty");
                return;
            }
            // Distinct metrics avoid fetching the same built-in label JSON twice.
            List<String> alarmMetrics = detectRules.stream().map(OcpAlarmDetectRule::getAlarmMetrics)
                    .flatMap(Collection::stream).distinct().collect(Collectors.toList());
            // get built-in alarm rules
            List<String> builtInTargetLabelJsons = new ArrayList<>();
            // Built-in rules that use the same metric provide candidate label sets as JSON
            // strings.
            for (String alarmMetric : alarmMetrics) {
                builtInTargetLabelJsons.addAll(
                        ocpAlarmDetectRuleService.getBuiltInRuleTargetLabelsByAlarmMetric(alarmMetric));
            }

            List<OcpAlarmMetricMeta> metas = ocpAlarmMetaService.findByAlarmMetrics(alarmMetrics);
            // Unions the comma-split targetLabels of every meta. Example: "svr_ip,tenant_name" and
            // "svr_ip" give {svr_ip, tenant_name}. Parts are not trimmed here.
            Set<String> metaLabels = metas.stream()
                    .map(t -> Arrays.stream(t.getTargetLabels()
                                    .split(",")).collect(Collectors.toSet()))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
            List<String> targetLabels = getRecommendTargetLabels(
                    rule.getAppType(), rule.getScope(), builtInTargetLabelJsons, metaLabels);
            log.info("setTargetLabels from alarmMetricMeta, targetLabels={}", targetLabels);
            rule.setTargetLabels(targetLabels);
        }
    }

    /**
     * Computes default labels from the app type, scope and meta labels, splitting on commas and
     * trimming each part. With no built-in label JSON it returns the defaults. Otherwise it parses
     * each JSON into a list, combines them through AlarmLabelsCalculator, and falls back to the
     * defaults when that result is empty.
     */
    @VisibleForTesting
    protected List<String> getRecommendTargetLabels(OcpAppType appType,
                                                    OcpAlarmScope scope,
                                                    List<String> builtInTargetLabels,
                                                    Set<String> metaLabels) {
        // get target labels from alarm metric
        String targetLabelsStr = AlarmLabelHelper.buildAlarmRuleTarget(appType, scope, metaLabels);
        List<String> defaultTargetLabels =
                Arrays.stream(targetLabelsStr.split(",")).map(String::trim).collect(Collectors.toList());

        // if built-in alarm rules is empty, choose targets by alarm metric
        if (CollectionUtils.isEmpty(builtInTargetLabels)) {
            return defaultTargetLabels;
        }

        List<List<String>> allTargetLabels =
                builtInTargetLabels.stream().map(alarmJsonConverter::toStringList).collect(Collectors.toList());
        List<String> targetLabels = AlarmLabelsCalculator.getGreatestCommonDivisorLabels(allTargetLabels);
        return CollectionUtils.isEmpty(targetLabels) ? defaultTargetLabels : targetLabels;
    }

    /**
     * Normalizes a rule before validation. Scopes without explicit targets get one built target,
     * and targets are filled by id from the full target tree. Rules that are not auto-resolved get
     * a 300-second resolve timeout. Every detect rule is fixed and the rule level is taken from
     * the first one. Missing detect rules are replaced by one default Event rule. Update copies
     * protected fields from the stored rule, while create starts with empty i18n maps.
     */
    @VisibleForTesting
    void fixRule(OcpAlarmRule rule, OcpAlarmRule currentRule) {
        // alarm target
        if (!AlarmTargetHelper.isContainsAlarmTargets(rule.getAppType(), rule.getScope())) {
            rule.setAlarmTargets(Collections.singletonList(AlarmTargetHelper.buildAlarmTarget(rule.getAppType(),
                    rule.getScope())));
        }
        AlarmTarget allAlarmTargets = alarmTargetService.getAlarmTarget(rule.getAppType(), rule.getScope());
        AlarmTargetHelper.fillAlarmTargetById(rule.getAlarmTargets(), allAlarmTargets);
        if (!rule.isAutoResolved()) {
            // 300 seconds lies inside the 60 to 10800 range that validateRule enforces, so
            // non-auto-resolved rules always pass that check.
            rule.setResolveTimeoutSeconds(300);
        }

        // detect rule
        List<OcpAlarmDetectRule> detectRules = rule.getAlarmDetectRules();
        if (!CollectionUtils.isEmpty(detectRules)) {
            for (OcpAlarmDetectRule detectRule : detectRules) {
                ocpAlarmDetectRuleService.fixAlarmDetectRule(rule, detectRule);
            }
            // Keeps the rule-level value consistent with the first detect rule, the same source
            // entityJpa2dtoAccordingLocale uses when reading.
            rule.setLevel(detectRules.get(0).getLevel());
        } else { // no detect rule, build a default event one with the rule's level
            // The resolve timeout copied here has already been forced to 300 above when the rule
            // is not auto-resolved.
            rule.setAlarmDetectRules(Collections.singletonList(OcpAlarmDetectRule.builder()
                    .alarmMetric("")
                    .alarmTemplateId(0L)
                    .durationSeconds(0)
                    .evaluationIntervalSeconds(rule.getEvaluationIntervalSeconds())
                    .resolveTimeoutSeconds(rule.getResolveTimeoutSeconds())
                    .level(rule.getLevel())
                    .alarmType(rule.getAlarmType())
                    .expression("")
                    .expressionType(ExpressionType.Event)
                    .isDefault(rule.getIsBuildIn())
                    .build()));
        }

        // other fields
        if (currentRule != null) {
            // Copying these over makes them read-only through update: whatever the request sends
            // for them is discarded.
            rule.setId(currentRule.getId());
            rule.setTargetLabels(currentRule.getTargetLabels());
            rule.setCreatedBy(currentRule.getCreatedBy());
            rule.setGmtCreate(currentRule.getGmtCreate());
            rule.setIsBuildIn(currentRule.getIsBuildIn());
            rule.setNameI18n(currentRule.getNameI18n());
            rule.setSummaryTemplateI18n(currentRule.getSummaryTemplateI18n());
            rule.setDescriptionTemplateI18n(currentRule.getDescriptionTemplateI18n());
            rule.setNameI18nKey(currentRule.getNameI18nKey());
            rule.setSummaryTemplateI18nKey(currentRule.getSummaryTemplateI18nKey());
            rule.setDescriptionTemplateI18nKey(currentRule.getDescriptionTemplateI18nKey());
        } else {
            // New rules start with empty maps, so description validation falls back to
            // calcEffectiveDescriptionTemplateI18n when no plain description template is given.
            rule.setNameI18n(new HashMap<>());
            rule.setSummaryTemplateI18n(new HashMap<>());
            rule.setDescriptionTemplateI18n(new HashMap<>());
        }
    }

    /**
     * Checks the templates, an alarm type shorter than 64 characters, an evaluation interval
     * within 0 to 3600 seconds, and a resolve timeout within 60 to 10800 seconds, all inclusive.
     * Detect rules are then validated, and every alarm metric they reference must have a meta.
     * Metric failures are raised through commons-lang3 Validate, which throws
     * IllegalArgumentException, or NullPointerException when the list is null, rather than
     * BadRequestException.
     */
    @VisibleForTesting
    protected void validateRule(OcpAlarmRule rule) {
        TemplateValidator.validate(TemplateName.ALARM_SUMMARY_TEMPLATE, rule.getSummaryTemplate());
        String descriptionTemplate = rule.getDescriptionTemplate();
        // With no plain description, the effective i18n text for the request locale is validated
        // instead.
        if (StringUtils.isEmpty(descriptionTemplate)) {
            descriptionTemplate = PropertyI18nHelper.getPropertyOrAnyDefault(rule.calcEffectiveDescriptionTemplateI18n(),
                    "description_template", LocaleContextHolder.getLocale());
        }
        TemplateValidator.validate(TemplateName.ALARM_DESCRIPTION_TEMPLATE, descriptionTemplate);

        if (rule.getAlarmType().length() >= 64) {
            throw new BadRequestException(ErrorCodes.ALARM_TYPE_TOO_LONG);
        }

        if (rule.getEvaluationIntervalSeconds() < 0 || rule.getEvaluationIntervalSeconds() > 60 * 60) {
            throw new BadRequestException(ErrorCodes.ALARM_EVALUATION_INTERVAL_NOT_IN_RANGE,
                    0, 60 * 60);
        }

        if (rule.getResolveTimeoutSeconds() < 60 || rule.getResolveTimeoutSeconds() > 3 * 60 * 60) {
            throw new BadRequestException(ErrorCodes.ALARM_RESOLVE_TIMEOUT_NOT_IN_RANGE, 60, 3 * 60 * 60);
        }

        if (!CollectionUtils.isEmpty(rule.getAlarmDetectRules())) {
            OcpAlarmDetectRuleHelper.validateAlarmDetectRules(rule.isAutoResolved(), rule.getAlarmDetectRules());

            // Only the first detect rule's interval is compared. Example: interval 60 and timeout
            // 60 fail because 60 >= 60, while timeout 300 passes.
            Integer evaluationIntervalSeconds = rule.getAlarmDetectRules().get(0).getEvaluationIntervalSeconds();
            if (rule.isAutoResolved()
                    && rule.getResolveTimeoutSeconds() != null && rule.getResolveTimeoutSeconds() > 0
                    && evaluationIntervalSeconds.compareTo(rule.getResolveTimeoutSeconds()) >= 0) {
                throw new BadRequestException(ErrorCodes.ALARM_RESOLVE_TIMEOUT_SHOULD_BE_LARGER_THAN_EVALUATION_INTERVAL);
            }

            // Metrics come only from detect rules that have a log alarm or an expression. Each
            // comma-separated field is trimmed and empties are dropped; example: "cpu, mem,,"
            // gives {cpu, mem}.
            Set<String> alarmMetrics = new HashSet<>();
            for (OcpAlarmDetectRule detectRule : rule.getAlarmDetectRules()) {
                if (detectRule.getLogAlarm() != null || detectRule.getAlarmExpression() != null) {
                    OcpAlarmDetectRuleHelper.validateLogAlarm(detectRule.getLogAlarm());
                    String alarmMetric = detectRule.getAlarmMetric();
                    alarmMetrics.addAll(Arrays.stream(alarmMetric.split(",")).map(String::trim)
                            .filter(org.apache.commons.lang3.StringUtils::isNotEmpty).collect(Collectors.toSet()));
                }
            }
            // Rules with no referenced metrics, such as event rules with an empty metric, skip the
            // meta lookup entirely.
            if (CollectionUtils.isEmpty(alarmMetrics)) {
                return;
            }
            List<OcpAlarmMetricMeta> alarmMetricMetas = ocpAlarmMetaService.findByAlarmMetrics(new ArrayList<>(alarmMetrics));
            // The empty check fails fast when none of the metrics is known; the loop below names
            // the first missing one.
            Validate.notEmpty(alarmMetricMetas, String.format("alarm metrics %s is not found", alarmMetrics));
            Map<String, OcpAlarmMetricMeta> alarmMetricMetasMap = alarmMetricMetas.stream()
                    .collect(Collectors.toMap(OcpAlarmMetricMeta::getAlarmMetric, t -> t));
            for (String alarmMetric : alarmMetrics) {
                Validate.isTrue(alarmMetricMetasMap.containsKey(alarmMetric),
                        String.format("alarm metric %s is not found", alarmMetric));
            }
        } else {
            // Without detect rules, the rule-level level is the only severity source, so it must
            // be set.
            Validate.notNull(rule.getLevel(), "alarm level should not be null");
        }
    }

    /**
     * Keeps only detect rules of the default template id before conversion. Example: rules with
     * template ids [0, 7, 0] keep the two with id 0 when that is the default id. A null or empty
     * list passes through unchanged.
     */
    OcpAlarmRule entityJpa2dtoWithZeroAlarmTemplateId(OcpAlarmRuleEntity entity,
                                                      List<OcpAlarmDetectRule> detectRules,
                                                      Locale locale) {
        if (!CollectionUtils.isEmpty(detectRules)) {
            List<OcpAlarmDetectRule> zeroTemplateIdDetectRules = detectRules.stream()
                    .filter(t -> t.getAlarmTemplateId().equals(AlarmConstants.DEFAULT_ALARM_TEMPLATE_ID))
                    .collect(Collectors.toList());
            return entityJpa2dtoAccordingLocale(entity, zeroTemplateIdDetectRules, locale);
        }
        return entityJpa2dtoAccordingLocale(entity, detectRules, locale);
    }

    /**
     * Returns null for a null entity. Fills targets by OB id from the current target tree and
     * attaches the given detect rules. When detect rules exist, level, evaluation interval,
     * resolve timeout and exclude keywords come from the first one and the duration is cleared.
     * Name, summary and description are resolved for the locale with PropertyI18nHelper's
     * fallback.
     */
    @VisibleForTesting
    OcpAlarmRule entityJpa2dtoAccordingLocale(OcpAlarmRuleEntity entity, List<OcpAlarmDetectRule> detectRules,
                                              Locale locale) {
        if (entity == null) {
            return null;
        }
        OcpAlarmRule dto = alarmModelConverter.entityJpa2dto(entity);
        AlarmTargetHelper.fillAlarmTargetByOBId(dto.getAlarmTargets(), alarmTargetService.getAlarmTarget(
                dto.getAppType(), dto.getScope()));
        dto.setAlarmDetectRules(detectRules);
        Integer level = dto.getLevel();
        if (!CollectionUtils.isEmpty(detectRules)) {
            // The first detect rule overrides the entity's stored level and timing, so readers see
            // detect rule values and not the entity columns.
            level = detectRules.get(0).getLevel();
            dto.setDurationSeconds(null);
            dto.setEvaluationIntervalSeconds(detectRules.get(0).getEvaluationIntervalSeconds());
            dto.setResolveTimeoutSeconds(detectRules.get(0).getResolveTimeoutSeconds());
            LogAlarm logAlarm = detectRules.get(0).getLogAlarm();
            if (logAlarm != null) {
                dto.setExcludeKeywords(logAlarm.getExcludeKeywords());
            }
        }
        dto.setLevel(level);
        // The description uses the effective i18n map, which lets a "{}" override stored by update
        // fall through to the default text.
        dto.setName(PropertyI18nHelper.getPropertyOrAnyDefault(dto.getNameI18n(), "name", locale));
        dto.setSummaryTemplate(
                PropertyI18nHelper.getPropertyOrAnyDefault(dto.getSummaryTemplateI18n(), "summary_template", locale));
        dto.setDescriptionTemplate(PropertyI18nHelper.getPropertyOrAnyDefault(dto.calcEffectiveDescriptionTemplateI18n(),
                "description_template", locale));
        return dto;
    }

    /**
     * Only agent-detected rules need it. The task targets every host under the LOG HOSTLOG target,
     * not just the rule's own targets. It returns null when the rule is not agent-detected or no
     * hosts exist; otherwise it returns a one-off system task that refreshes alarm filter config
     * on those hosts.
     */
    public TaskInstance createRefreshHostAgentConfigTask(OcpAlarmRule dto) {
        if (!isDetectedByOcpAgent(dto)) {
            log.info("alarm rule {}, no need to update agent config.", dto.getAlarmType());
            return null;
        }
        AlarmTarget allHostTargets = alarmTargetService.getAlarmTarget(OcpAppType.LOG, OcpAlarmScope.HOSTLOG);
        if (AlarmTargetHelper.isEmptyAlarmTarget(allHostTargets)) {
            return null;
        }
        // Host ids are flattened across every included target and sent as strings, which is the
        // form the task context list holds.
        List<String> allHostIds = allHostTargets.getIncludeTargets().stream()
                .map(t -> t.getHosts().stream()
                        .map(host -> host.getHostId().toString()).collect(Collectors.toList()))
                .flatMap(Collection::stream).collect(Collectors.toList());
        Context context = new Context();
        context.putList(ContextKey.HOST_IDS.getValue(), allHostIds);
        log.info("all hosts {}", allHostIds);
        // A single-step template whose step reads the host id list from the context under
        // HOST_IDS.
        TemplateBuilder templateBuilder = new TemplateBuilder()
                .name("Batch refresh all OCP agent config")
                .andThen(new RefreshAgentAlarmFiltersConfigTask(), ContextKey.HOST_IDS.getValue());
        // The task manager is looked up from the application context at call time instead of being
        // injected as a field.
        return BeanUtils.getBean(TaskInstanceManager.class)
                .submitTaskBySystem(TaskType.SYS_ONCE, templateBuilder.build(), context);
    }

    /**
     * A plain conversion: unlike the other readers it attaches no detect rules, fills no targets
     * and resolves no localized text.
     */
    public List<OcpAlarmRule> listByAlarmTypes(List<String> alarmTypes) {
        return ocpAlarmRuleRepository.findByAlarmTypes(alarmTypes).stream()
                .map(x -> alarmModelConverter.entityJpa2dto(x))
                .collect(Collectors.toList());
    }

}
