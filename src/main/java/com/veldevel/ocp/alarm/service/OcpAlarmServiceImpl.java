/*
 * Turns incoming alarm reports into stored alarm events, moves them through status changes, and
 * reads them back enriched for display. An incoming alarm goes create → internalCreate, which adds
 * labels, target ids and tags, applies silencing, then either updates the event found by alarm
 * type and target or inserts a new one. Each stored change touches three stores: the current event
 * row, a history row per alarm that mirrors it, and an append-only list of records; an update that
 * keeps level and status only rewrites the newest record's labels. Reads pass through
 * mapEventToDto or mapRecordToDto, which fill derived fields and run the merge services and label
 * calculator. The @PostConstruct init builds the built-in rule set and the label calculator that
 * creation and every read depend on.
 */
package com.veldevel.ocp.alarm.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.veldevel.ocp.ai.ScenarioAnalyzer;
import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.OcpObErrorCodeService;
import com.veldevel.ocp.alarm.configuration.AlarmConfigurationManager;
import com.veldevel.ocp.alarm.configuration.AlarmPropertyManager;
import com.veldevel.ocp.alarm.configuration.LabelsConfiguration;
import com.veldevel.ocp.alarm.constants.AlarmConstants;
import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.core.detect.metrics.MetricExpressionParser;
import com.veldevel.ocp.alarm.core.match.EventMatchCondition;
import com.veldevel.ocp.alarm.core.match.EventMatcherBuilder;
import com.veldevel.ocp.alarm.core.match.IEventMatcher;
import com.veldevel.ocp.alarm.core.silence.GlobalSilencer;
import com.veldevel.ocp.alarm.helper.AlarmLabelsCalculator;
import com.veldevel.ocp.alarm.helper.AlarmReservedLabelProvider;
import com.veldevel.ocp.alarm.helper.AlarmTargetHelper;
import com.veldevel.ocp.alarm.helper.AlarmUnitHelper;
import com.veldevel.ocp.alarm.helper.LabelHelper;
import com.veldevel.ocp.alarm.helper.PropertyI18nHelper;
import com.veldevel.ocp.alarm.helper.ResourceTagResolver;
import com.veldevel.ocp.alarm.metadb.dao.dao.OcpAlarmManageDao;
import com.veldevel.ocp.alarm.metadb.dao.dao.OcpHelperDao;
import com.veldevel.ocp.alarm.metadb.repo.CombineAlarmDetectRuleDo;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventHistoryEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventHistoryRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventRecordEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventRecordRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventRepository;
import com.veldevel.ocp.alarm.model.AlarmAnalyzeParam;
import com.veldevel.ocp.alarm.model.AlarmLevel;
import com.veldevel.ocp.alarm.model.AlarmPromptPayload;
import com.veldevel.ocp.alarm.model.AlarmRecord;
import com.veldevel.ocp.alarm.model.AlarmRecoverDescription;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.ExpressionType;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmDetectRule;
import com.veldevel.ocp.alarm.model.OcpAlarmGroup;
import com.veldevel.ocp.alarm.model.OcpAlarmMenu;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMeta;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.model.RelatedTenantIP;
import com.veldevel.ocp.alarm.model.VPCTarget;
import com.veldevel.ocp.alarm.utils.StringSizeUtils;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.BatchUtils;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.monitor.constants.QueryRouteType;
import com.veldevel.ocp.monitor.model.MetricGroup;
import com.veldevel.ocp.monitor.model.MetricMeta;
import com.veldevel.ocp.monitor.model.TopMetricValue;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.MetricQueryStringParams;
import com.veldevel.ocp.selfcure.contingency.ContingencyService;

import jakarta.annotation.PostConstruct;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Flux;

/**
 * Spring service bean with field-injected collaborators; contingencyService is injected only when
 * such a bean exists, so code that uses it checks for null first.
 */
@Slf4j
@Service
public class OcpAlarmServiceImpl implements OcpAlarmService {

    @Autowired
    private AlarmModelConverter alarmModelConverter;
    @Autowired
    private OcpAlarmEventRecordRepository ocpAlarmEventRecordRepository;

    @Autowired
    private OcpAlarmManageDao ocpAlarmManageDao;

    @Autowired
    private OcpAlarmRuleService ocpAlarmRuleService;

    @Autowired
    private GlobalSilencer globalSilencer;

    @Autowired
    private OcpHelperDao ocpHelperDao;

    @Autowired
    private AlarmConfigurationManager alarmConfigurationManager;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private HostAlarmWrapperService hostAlarmWrapperService;

    @Autowired
    private MessageSource messageSource;

    /**
     * Alarm types whose rule is built in, filled once in init; updateLabels reads it to set the
     * alarm_is_build_in_rule label, and nothing in this class refreshes it afterwards.
     */
    private Set<String> buildInAlarmRuleSet;

    /**
     * Labels configuration read once in init and passed to initialAlarm on every create.
     */
    private LabelsConfiguration labelsConfiguration;

    /**
     * Built in init from the configuration manager, the merge services and the message source;
     * used when creating alarms and when enriching fetched ones.
     */
    private AlarmLabelsCalculator alarmLabelsCalculator;

    @Autowired
    private OcpObErrorCodeService ocpObErrorCodeService;

    @Autowired
    private OcpAlarmDetectRuleService ocpAlarmDetectRuleService;

    @Autowired
    private OcpAlarmMetaService ocpAlarmMetaService;

    @Autowired
    private OcpAlarmEventHistoryRepository ocpAlarmEventHistoryRepository;

    @Autowired
    private OcpAlarmEventRepository ocpAlarmEventRepository;

    @Autowired
    private AlarmTargetService alarmTargetService;

    @Autowired
    private OcpAlarmGroupService ocpAlarmGroupService;
    @Autowired
    private AlarmPropertyManager alarmPropertyManager;

    /**
     * Order matters: on update and on fetch only the first service that supports the alarm type
     * runs, because those loops break, while resolving calls finalizeBeforeResolve on every
     * service.
     */
    @Autowired
    private List<AlarmMergeService> alarmMergeServices = Collections.emptyList();

    @Autowired(required = false)
    private ContingencyService contingencyService;

    @Autowired
    private ResourceTagResolver resourceTagResolver;

    @Autowired
    private AlarmReservedLabelProvider reservedLabelProvider;

    @Resource
    private MetricService metricService;

    @Resource
    private ScenarioAnalyzer scenarioAnalyzer;

    private final String CONTINGENCY_PLAN_SOURCE_TYPE = "contingency_plan_source_type";

    /**
     * Source type value that makes fixLabelContingencyAlarmUrl link the alarm back to the alarm
     * that triggered the contingency plan.
     */
    private final String CONTINGENCY_PLAN_ALARM = "alarm";

    private final String CONTINGENCY_PLAN_SOURCE_ID = "contingency_plan_source_id";

    @PostConstruct
    public void init() {
        // Detect rules are loaded first because listAll needs them to assemble the full rule list.
        Map<String, List<OcpAlarmDetectRule>> detectRules = this.ocpAlarmDetectRuleService.getAllAlarmDetectRules();
        // Only rules flagged as built in contribute their alarm type to the set.
        this.buildInAlarmRuleSet = this.ocpAlarmRuleService.listAll(detectRules).stream()
                .filter(OcpAlarmRule::isIsBuildIn)
                .map(OcpAlarmRule::getAlarmType)
                .collect(Collectors.toSet());
        this.labelsConfiguration = this.alarmConfigurationManager.getLabelsConfiguration();
        // Created once here rather than per call, so it holds the merge service list as injected
        // at startup.
        this.alarmLabelsCalculator = AlarmLabelsCalculator.create(this.alarmConfigurationManager, this.alarmMergeServices,
                this.messageSource);
    }

    /**
     * Does nothing unless ob_error_code is present, and only fills ob_error_name when it is
     * missing or empty. The name comes from the error code service; when the lookup returns blank
     * the code itself is used, so code 1234 with no known name yields ob_error_name 1234.
     */
    @VisibleForTesting
    void fixLabelObErrorName(OcpLabels labels) {
        if (!labels.containsKey("ob_error_code")) {
            return;
        }
        String obErrorName = labels.get("ob_error_name");
        if (StringUtils.isEmpty(obErrorName)) {
            String obErrorCode = labels.get("ob_error_code");
            obErrorName = this.ocpObErrorCodeService.getObErrorNameByCode(obErrorCode);
            if (StringUtils.isNotBlank(obErrorName)) {
                labels.put("ob_error_name", obErrorName);
            } else {
                labels.put("ob_error_name", obErrorCode);
            }
        }
    }

    /**
     * Acts only when both contingency source labels exist. A source id that does not parse leaves
     * originalAlarmId at 0 and is only logged, yet the URL is still built from the raw text. Only
     * the source type "alarm" sets originalAlarmId and the original_alarm_url label. Runs both on
     * creation and on every fetch through fixOcpAlarm.
     */
    @VisibleForTesting
    void fixLabelContingencyAlarmUrl(OcpAlarm alarm, OcpLabels labels) {
        if (!(labels.containsKey("contingency_plan_source_type") && labels.containsKey("contingency_plan_source_id"))) {
            return;
        }
        String type = labels.get("contingency_plan_source_type");
        String alarmId = labels.get("contingency_plan_source_id");
        Long alarmIdLong = 0L;
        try {
            alarmIdLong = Long.parseLong(alarmId);
        } catch (Exception e) {
            log.info("parse {} to long failed", alarmId);
        }
        if (CONTINGENCY_PLAN_ALARM.equals(type)) {
            alarm.setOriginalAlarmId(alarmIdLong);
            labels.put("original_alarm_url", String.format("%s/alarm/event/%s", propertyManager.getOcpAddress(),
                    alarmId));
        }
    }

    /**
     * Validates the alarm type against its rule, then works out which alarm templates the report
     * belongs to and creates one event per template through internalCreate. Returns the last event
     * created, or a bare DISABLED alarm, not stored, when the rule is switched off.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public OcpAlarm create(OcpAlarm dto) {
        // All groups are loaded so the rule can carry the groups that list this alarm type.
        List<OcpAlarmGroup> groups = this.ocpAlarmGroupService.listAll();
        // check if alarm rule is exist
        OcpAlarmRule alarmRule = this.ocpAlarmRuleService.getByAlarmType(dto.getAlarmType());
        // An alarm type with no rule is rejected as a bad request instead of being stored.
        if (alarmRule == null) {
            throw new BadRequestException(ErrorCodes.ALARM_RULE_NOT_EXIST, dto.getAlarmType());
        }
        // A disabled rule short-circuits before anything is stored; the caller gets a new alarm
        // whose only set field is the DISABLED status.
        if (!alarmRule.isIsEnabled()) {
            log.warn("alarm type {} is not enabled", dto.getAlarmType());
            OcpAlarm disabledAlarm = new OcpAlarm();
            disabledAlarm.setStatus(OcpAlarmStatus.DISABLED);
            return disabledAlarm;
        }

        // Keeps only groups whose alarm type list contains this type; groups with empty or null
        // lists are skipped.
        List<OcpAlarmGroup> alarmTypeGroups = groups.stream().filter(group -> CollectionUtils.isNotEmpty(group.getAlarmTypes())
                && group.getAlarmTypes().contains(dto.getAlarmType())).collect(Collectors.toList());
        alarmRule.setAlarmGroups(alarmTypeGroups);

        // App type and scope always come from the rule, overriding whatever the report carried,
        // because target matching and target ids below depend on them.
        dto.setAppType(alarmRule.getAppType());
        dto.setScope(alarmRule.getScope());

        // 已指定告警模板时直接创建
        if (dto.getLabels().containsKey("alarm_template_id")) {
            // A caller that already names a template bypasses template selection, and the event is
            // created once at the rule's own level.
            return internalCreate(dto, alarmRule);
        }

        // Only enabled combined detect rules for this alarm type are considered when choosing
        // templates.
        List<CombineAlarmDetectRuleDo> combineAlarmDetectRules = this.ocpAlarmDetectRuleService.getEnabledCombineAlarmDetectRules();
        List<CombineAlarmDetectRuleDo> alarmDetectRules = combineAlarmDetectRules.stream().filter(t -> dto.getAlarmType().equals(t.getAlarmType())).collect(Collectors.toList());
        List<Long> alarmTemplateIds = alarmDetectRules.stream().map(t -> t.getAlarmTemplateId()).collect(Collectors.toList());
        // Maps template id to level; when two rules share a template id the first level wins.
        Map<Long, Integer> levels = alarmDetectRules.stream().collect(Collectors.toMap(t -> t.getAlarmTemplateId(), t -> t.getLevel(), (a, b) -> a));
        // Template id 0 stands for the rule itself and takes the rule's default level. For
        // example, templates 5 at level 2 and 7 at level 3 give {5:2, 7:3, 0:rule level}.
        levels.put(0L, alarmRule.getLevel());
        //构造告警类型下满足条件的告警模板
        Set<Long> createAlarmTemplateIds = new HashSet<>();
        // When this app type and scope have alarm targets, a template is kept only if its detect
        // rule's targets match the report; otherwise every template of the type is kept.
        if (AlarmTargetHelper.isContainsAlarmTargets(alarmRule.getAppType(), alarmRule.getScope())) {
            Map<String, List<List<OcpAlarmDetectRule>>> detectRulesByAlarmType = this.ocpAlarmDetectRuleService.getEffectCombineAlarmDetectRules(alarmDetectRules);
            // Flattens the grouped detect rules for this alarm type and keeps the first rule seen
            // for each template id.
            Map<Long, OcpAlarmDetectRule> rules = detectRulesByAlarmType.get(dto.getAlarmType()).stream()
                    .flatMap(e -> e.stream())
                    .collect(Collectors.toMap(t -> t.getAlarmTemplateId(), rule -> rule, (oldRule, newRule) -> oldRule));
            for (OcpAlarmDetectRule rule : rules.values()) {
                // alarmLabels is null, so matching compares only app type, scope and the rule's
                // targets.
                EventMatchCondition condition = EventMatchCondition.builder()
                        .appType(alarmRule.getAppType())
                        .scope(alarmRule.getScope())
                        .alarmTargets(rule.getAlarmTargets())
                        .alarmLabels(null)
                        .build();
                IEventMatcher matcher = new EventMatcherBuilder(condition).build();
                if (matcher.isMatched(dto)) {
                    createAlarmTemplateIds.add(rule.getAlarmTemplateId());
                }
            }
        } else {
            createAlarmTemplateIds = new HashSet<>(alarmTemplateIds);
        }
        // More than one candidate drops id 0 and any non-positive id, so the rule-level default is
        // used only when no specific template applies: {0, 5} becomes {5}, and an empty set
        // becomes {0}.
        if (createAlarmTemplateIds.size() > 1) {
            createAlarmTemplateIds = createAlarmTemplateIds.stream().filter(t -> t > 0L).collect(Collectors.toSet());
        } else if (createAlarmTemplateIds.size() == 0) {
            createAlarmTemplateIds.add(0L);
        }
        OcpAlarm created = null;
        // Each template gets its own event; iteration order of the HashSet is not fixed, so which
        // created event is returned is not fixed either when there are several.
        for (Long alarmTemplateId : createAlarmTemplateIds) {
            // Works on a JSON clone so the template id label set for one template does not leak
            // into the next iteration or back into the caller's object.
            OcpAlarm dtoClone = JsonUtils.clone(dto, OcpAlarm.class);
            dtoClone.getLabels().put("alarm_template_id", alarmTemplateId.toString());
            // The shared rule object's level is overwritten on each pass, so internalCreate sees
            // the level of the current template.
            alarmRule.setLevel(levels.get(alarmTemplateId));
            created = internalCreate(dtoClone, alarmRule);
        }
        return created;
    }

    /**
     * Builds the final alarm from the report and rule, then decides between ignoring it, updating
     * the existing event for the same alarm type and target, or inserting a new event.
     */
    @Transactional(rollbackFor = Exception.class)
    public OcpAlarm internalCreate(OcpAlarm dto, OcpAlarmRule alarmRule) {
        // A report without a status counts as a newly firing alarm.
        if (dto.getStatus() == null) {
            dto.setStatus(OcpAlarmStatus.ACTIVE);
        }

        String alarmType = dto.getAlarmType();

        // add label ob_error_name
        fixLabelObErrorName(dto.getLabels());

        // add original_alarm_url
        fixLabelContingencyAlarmUrl(dto, dto.getLabels());

        // fix host labels
        hostAlarmWrapperService.fixHostLabel(dto.getLabels());

        // Label fixes run before target ids are computed, since those ids and the tags below are
        // derived from the labels, including the svr_ip, tenant and cluster labels filled here.
        setRelatedTenantIP(dto);

        setVPCInfo(dto);

        // All known targets for the app type and scope are fetched so the report's labels can be
        // resolved to target ids, which are merged into the labels.
        AlarmTarget allTargets = alarmTargetService.getAlarmTarget(dto.getAppType(), dto.getScope());
        Map<String, String> ids = AlarmTargetHelper.getAlarmTargetIds(dto.getAppType(), dto.getScope(), dto.getLabels(),
                allTargets);
        dto.getLabels().putAll(ids);
        // Tags are resolved after the ids are in the labels because the resolver receives both.
        attachTags(dto, ids);

        // The calculator turns the report and rule into the alarm that is compared and stored from
        // here on.
        OcpAlarm alarm = this.alarmLabelsCalculator.initialAlarm(dto, alarmRule, labelsConfiguration);

        if (this.contingencyService != null) {
            // if this alarm contain contingency plan
            boolean containSelfcure = this.contingencyService.eventHasContingencyPlan(alarm.getAlarmType(),
                    AlarmLevel.fromLevel(alarm.getLevel()).toString(), alarm.getLabels());
            // contain_selfcure is set only when a contingency service exists: "1" when the alarm
            // type, level and labels have a contingency plan, else "0".
            alarm.getLabels().put("contain_selfcure", containSelfcure ? "1" : "0");
        }
        // auto_resolved
        alarm.getLabels().put("auto_resolved", alarmRule.isAutoResolved() ? "1" : "0");

        // An alarm that does not match the rule's targets is returned without being stored.
        if (!isAlarmMatchedRules(alarm, alarmRule)) {
            log.warn("alarm type {} is not matched with alarm rule", dto.getAlarmType());
            return alarm;
        }

        String target = alarm.getTarget();
        // An ACTIVE alarm under a global silence becomes SILENCED; a report that arrives SILENCED
        // but is no longer covered by a silence is turned back to ACTIVE.
        if (shouldSilence(alarm)) {
            alarm.setStatus(OcpAlarmStatus.SILENCED);
            log.info("alarm silenced, alarmType={}, target={}", alarmType, target);
        } else if (alarm.getStatus().equals(OcpAlarmStatus.SILENCED) && !globalSilencer.isSilenced(alarm)) {
            alarm.setStatus(OcpAlarmStatus.ACTIVE);

            log.info("alarm active, alarmType={}, target={}", alarmType, target);
        }

        // Looks up the stored event with the same alarm type and target; this pair decides whether
        // the report updates or inserts.
        OcpAlarm current = this.getByAlarmTypeAndTarget(alarmType, target);

        // 1. new event, 终止状态 不要插入
        if (current == null && AlarmConstants.TERMINATED_ALARM_STATUSES.contains(alarm.getStatus())) {
            log.info("alarm can not be resoled because alarm target is not found, alarmType={}, target={}",
                    alarmType, target);
            return alarm;
        }

        Long id = (current == null) ? null : current.getId();
        // Recreation applies only when an event exists, it is already in a terminated status, and
        // the new report is not terminated.
        boolean shouldRecreate = (current == null) ? false : shouldRecreate(current, alarm);

        // 2. update old event && status is not to recreate
        if (current != null && !shouldRecreate) {
            // Once the stored event has a contingency plan flag it stays set, even if this report
            // computed "0".
            if (current.getContainSelfcure()) {
                alarm.setContainSelfcure(true);
                alarm.getLabels().put("contain_selfcure", "1");
            }
            // Only the first merge service that manages this alarm type merges the stored and new
            // alarm.
            for (AlarmMergeService mergeService : alarmMergeServices) {
                if (mergeService.supportsManage(alarmType)) {
                    mergeService.mergeOnUpdate(current, alarm);
                    break;
                }
            }
            updateAlarm(current, alarm);
            // Re-reads the event so the caller gets the stored state after enrichment, not the
            // in-memory alarm.
            return getAlarm(id);
        }

        // 3. insert new event when shouldRecreate为true 或 id不存在
        return insert(id, shouldRecreate, alarm, alarmRule);
    }

    /**
     * Value stored as the event's query target: the instance key of the first included target, or
     * the literal "Null" when the labels yield no target or no included targets.
     */
    private String buildAlarmTarget(OcpAlarm alarm) {
        AlarmTarget alarmTarget = AlarmTargetHelper.buildAlarmTarget(alarm.getAppType(), alarm.getScope(),
                alarm.getLabels());
        if (alarmTarget == null || CollectionUtils.isEmpty(alarmTarget.getIncludeTargets())) {
            return "Null";
        }
        // Fills the built target from the full target list for this app type and scope before its
        // key is taken.
        AlarmTargetHelper.fillAlarmTargetByOBId(alarmTarget,
                this.alarmTargetService.getAlarmTarget(alarm.getAppType(), alarm.getScope()));
        return AlarmTargetHelper.getAlarmTargetInstanceKey(alarmTarget.getIncludeTargets().get(0));
    }

    /**
     * Copies resource tags into the labels without overwriting reserved labels or labels already
     * present. Related tags are collected first and primary tags replace them on the same key, so
     * primary wins.
     */
    private void attachTags(OcpAlarm alarm, Map<String, String> targetIds) {
        ResourceTagResolver.ResolvedResourceTags tags =
                this.resourceTagResolver.resolveTags(alarm.getAppType(), alarm.getScope(), alarm.getLabels(), targetIds);
        Map<String, String> tagKvMap = toTagLabels(tags.getRelatedTags());
        tagKvMap.putAll(toTagLabels(tags.getPrimaryTags()));
        tagKvMap.forEach((key, value) -> {
            if (this.reservedLabelProvider.isReserved(key) || alarm.getLabels().containsKey(key)) {
                return;
            }
            alarm.getLabels().put(key, value);
        });
        // alarm_resource_tags holds only the primary tags and is written unconditionally,
        // replacing any earlier value.
        alarm.getLabels().put("alarm_resource_tags", ResourceTagResolver.formatTags(tags.getPrimaryTags()));
    }

    /**
     * Turns tags into key/value pairs, keeping the first value when keys repeat and using
     * getValueOrEmpty for the value.
     */
    private Map<String, String> toTagLabels(List<Tag> tags) {
        return tags.stream()
                .collect(Collectors.toMap(Tag::getKey, Tag::getValueOrEmpty, (first, ignored) -> first));
    }

    /**
     * Looks up cluster tenant and IP relations from the cluster name, cluster id and svr_ip
     * labels. An unparsable ob_cluster_id is logged and passed on as null; no relation found
     * leaves the labels untouched.
     */
    @VisibleForTesting
    void setRelatedTenantIP(OcpAlarm alarm) {
        Long obClusterId = null;
        if (StringUtils.isNotEmpty(alarm.getLabels().get("ob_cluster_id"))) {
            try {
                obClusterId = Long.parseLong(alarm.getLabels().get("ob_cluster_id"));
            } catch (Exception e) {
                log.error("parse ob_cluster_id {},", alarm.getLabels().get("ob_cluster_id"), e);
            }
        }
        RelatedTenantIP rel = this.alarmTargetService.getRelatedTenantIP(alarm.getLabels().get("ob_cluster_name"),
                obClusterId, alarm.getLabels().get("svr_ip"));
        if (rel == null) {
            return;
        }
        setRelatedTenantIP(alarm, rel);
    }

    /**
     * Resolves vpc_name from the OBProxy cluster labels when obproxy_cluster is set, otherwise
     * from the OB cluster labels; both may stay null. The label is written only when a non-empty
     * VPC name is found.
     */
    private void setVPCInfo(OcpAlarm alarm) {
        // 优先级问题：如果是OBProxy级别，应取OBProxy.vpc_name，否则取OB的
        String clusterName = null;
        String obClusterId = null;
        if (StringUtils.isNotEmpty(alarm.getLabels().get("obproxy_cluster"))) {
            // obproxy
            clusterName = alarm.getLabels().get("obproxy_cluster");
            obClusterId = alarm.getLabels().get("obproxy_cluster_id");
        } else if (StringUtils.isNotEmpty(alarm.getLabels().get("ob_cluster_name"))) {
            clusterName = alarm.getLabels().get("ob_cluster_name");
            obClusterId = alarm.getLabels().get("ob_cluster_id");
        }
        String svrIp = alarm.getLabels().get("svr_ip");
        VPCTarget vpcTarget = alarmTargetService.getVPCTarget(clusterName, obClusterId, svrIp);
        if (vpcTarget != null && StringUtils.isNotEmpty(vpcTarget.getVpcName())) {
            alarm.getLabels().put("vpc_name", vpcTarget.getVpcName());
        }
    }

    /**
     * Fills related_svr_ips and related_tenant_names from whichever of tenant and svr_ip the alarm
     * already has. Neither set lists all IPs and tenants of the cluster; only a tenant lists that
     * tenant's IPs; only an IP lists the tenants on it; both present just echo them.
     */
    private void setRelatedTenantIP(OcpAlarm alarm, RelatedTenantIP rel) {
        String ip = alarm.getLabels().get("svr_ip");
        String tenant = alarm.getLabels().get("tenant_name");
        List<String> ips = null;
        List<String> tenants = null;
        if (StringUtils.isEmpty(tenant) && StringUtils.isEmpty(ip)) {
            ips = new ArrayList<>(rel.getIp2Tenants().keySet());
            tenants = new ArrayList<>(rel.getTenant2Ips().keySet());
        } else if (StringUtils.isNotEmpty(tenant) && StringUtils.isEmpty(ip)) {
            ips = rel.getTenant2Ips().get(tenant);
            tenants = Arrays.asList(tenant);
        } else if (StringUtils.isEmpty(tenant) && StringUtils.isNotEmpty(ip)) {
            // extract tenants
            List<RelatedTenantIP.Tenant> tenantList = rel.getIp2Tenants().get(ip);
            tenants = CollectionUtils.isEmpty(tenantList) ? Collections.emptyList() :
                    tenantList.stream().map( t -> t.getName()).collect(Collectors.toList());
            ips = Arrays.asList(ip);
        } else if (StringUtils.isNotEmpty(tenant) && StringUtils.isNotEmpty(ip)) {
            tenants = Arrays.asList(tenant);
            ips = Arrays.asList(ip);
        }
        // Lists longer than the configured limit are cut to their first entries: with a limit of
        // 3, five IPs give the first three joined by commas.
        int limit = this.alarmPropertyManager.getAlarmRelatedTenantIPLimitedSize();
        if (CollectionUtils.isNotEmpty(ips)) {
            ips = (ips.size() <= limit) ? ips : ips.subList(0, limit);
            alarm.getLabels().put("related_svr_ips", String.join(",", ips));
        }
        // An empty or null list writes no label, so a tenant with no known IPs gets no
        // related_svr_ips.
        if (CollectionUtils.isNotEmpty(tenants)) {
            tenants = (tenants.size() <= limit) ? tenants : tenants.subList(0, limit);
            alarm.getLabels().put("related_tenant_names", String.join(",", tenants));
        }
        // Cluster name and id labels are written whenever a relation exists, whichever branch ran.
        alarm.getLabels().put("related_ob_cluster_name", rel.getName());
        alarm.getLabels().put("related_ob_cluster_id", rel.getObClusterId().toString());
    }

    /**
     * A non-zero template id means create already matched the template's own targets, so the alarm
     * passes; otherwise the alarm is checked against the rule-level targets with no label
     * conditions.
     */
    @VisibleForTesting
    boolean isAlarmMatchedRules(OcpAlarm alarm, OcpAlarmRule alarmRule) {
        if (StringUtils.isNotEmpty(alarm.getLabels().get("alarm_template_id"))
                && !"0".equals(alarm.getLabels().get("alarm_template_id"))) {
            return true;
        }
        EventMatchCondition eventMatchCondition =
                EventMatchCondition.builder()
                        .appType(alarmRule.getAppType())
                        .scope(alarmRule.getScope())
                        .alarmTargets(alarmRule.getAlarmTargets())
                        .alarmLabels(null)
                        .build();
        IEventMatcher matcher = new EventMatcherBuilder(eventMatchCondition).build();
        return matcher.isMatched(alarm);
    }

    /**
     * Resolves alarms that have timed out together with alarms whose alarm type was deleted, in
     * chunks of 1000, returning the summed counts.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int resolveByTimeout() {
        List<Long> allAlarmIds = new ArrayList<>();
        allAlarmIds.addAll(ocpAlarmManageDao.findTimeoutAlarmIds());
        allAlarmIds.addAll(ocpAlarmManageDao.findAlarmTypeDeletedAlarmIds());
        // Nothing to resolve returns 0 without touching the merge services or the stores.
        if (CollectionUtils.isEmpty(allAlarmIds)) {
            return 0;
        }
        return BatchUtils.partitionExecute(allAlarmIds,
                1000,
                t -> {
                    log.info("resolvedSource={}, alarmIds {} will be resolved.", "alarmProcessor", t);
                    return resolveTimeoutAlarmIds(t);
                });
    }

    /**
     * Merge services finalize first so they see the events before their status changes; then
     * statuses become INACTIVE with records written, and the DAO resolves the history and event
     * rows. The return value is the count from the final DAO call.
     */
    @Override
    public int resolveTimeoutAlarmIds(List<Long> alarmIds) {
        for (AlarmMergeService mergeService : alarmMergeServices) {
            mergeService.finalizeBeforeResolve(alarmIds);
        }
        this.batchUpdateStatus(alarmIds, OcpAlarmStatus.INACTIVE);
        ocpAlarmManageDao.resolveHistoryByTimeout(alarmIds);
        return ocpAlarmManageDao.resolveByTimeout(alarmIds);
    }

    /**
     * Manual resolve: every merge service finalizes this alarm, then the event is moved to
     * RESOLVED with the comment stored in the manual_resolve_comment label.
     */
    public void resolveAlarm(Long alarmId, String comment) {
        for (AlarmMergeService mergeService : alarmMergeServices) {
            mergeService.finalizeBeforeResolve(List.of(alarmId));
        }

        // Two separate reads give independent objects, so changing the new one leaves the current
        // one intact for the level and status comparison in updateAlarm.
        OcpAlarm currentAlarm = getAlarm(alarmId);
        OcpAlarm newAlarm = getAlarm(alarmId);
        // 手动恢复
        newAlarm.setStatus(OcpAlarmStatus.RESOLVED);
        newAlarm.getLabels().put("manual_resolve_comment", comment);

        this.updateAlarm(currentAlarm, newAlarm);
    }

    /**
     * Only ACTIVE alarms are candidates for silencing; other statuses keep their status here.
     */
    private boolean shouldSilence(OcpAlarm alarm) {
        return OcpAlarmStatus.ACTIVE.equals(alarm.getStatus())
                && globalSilencer.isSilenced(alarm);
    }

    /**
     * True only for a terminated stored event receiving a non-terminated report, which
     * internalCreate turns into a fresh event instead of reviving the old one.
     */
    private boolean shouldRecreate(OcpAlarm currentAlarm, OcpAlarm newAlarm) {
        // 之前为终止状态，现在收到同一事件的非终止状态时记为新增事件
        return AlarmConstants.TERMINATED_ALARM_STATUSES.contains(currentAlarm
                .getStatus())
               && !AlarmConstants.TERMINATED_ALARM_STATUSES.contains(newAlarm
                .getStatus());
    }

    /**
     * Writes the new state over the stored event and decides whether the change is worth a new
     * record.
     */
    private void updateAlarm(OcpAlarm currentAlarm, OcpAlarm newAlarm) {
        // A missing activeAt falls back to now, which makes the duration 0.
        OffsetDateTime activeAt = (currentAlarm.getActiveAt() == null) ? OffsetDateTime.now()
                : currentAlarm.getActiveAt();
        if (AlarmConstants.ACTIVED_ALARM_STATUSES.contains(newAlarm.getStatus())) {
            // Duration in whole seconds since activation for active statuses: activeAt 10:00:00
            // and now 10:05:00 give "300".
            newAlarm.getLabels().put("alarm_duration", String.format("%d", OffsetDateTime.now().toEpochSecond()
                                                                           - activeAt.toEpochSecond()));
        }

        // An inhibited event stays inhibited whatever status the report carried.
        if (currentAlarm.getStatus().equals(OcpAlarmStatus.INHIBITED)) {
            newAlarm.setStatus(OcpAlarmStatus.INHIBITED);
        }

        updateAlarm(currentAlarm.getId(),
                currentAlarm.getStatus(),
                newAlarm.getStatus(),
                newAlarm.getLevel(),
                newAlarm.getLabels(),
                newAlarm.getUpdatedAt());
        // The new alarm takes the stored id so the record written below points at the same event.
        newAlarm.setId(currentAlarm.getId());

        // 级别和状态不变时只变更标签，不记录历史事件
        if (currentAlarm.getLevel().equals(newAlarm.getLevel()) &&
            currentAlarm.getStatus().equals(newAlarm.getStatus())) {
            // With level and status unchanged no new record is added; the newest record's labels
            // are refreshed instead.
            syncLatestRecordLabels(currentAlarm.getId(), newAlarm);
        } else {
            // A level or status change appends a record built from the new alarm, which keeps the
            // event's timeline.
            OcpAlarmEventRecordEntity recordEntity = alarmModelConverter.alarm2recordEntity(newAlarm);
            log.info("alarm {} changed, level {} -> {}, status {} -> {}",
                    currentAlarm.getAlarmType(),
                    currentAlarm.getLevel(),
                    newAlarm.getLevel(),
                    currentAlarm.getStatus(),
                    newAlarm.getStatus());
            ocpAlarmEventRecordRepository.save(recordEntity);
        }
    }

    /**
     * Finds the newest record for the alarm by sorting on id descending with a page size of 1; an
     * alarm with no records is left as it is.
     */
    private void syncLatestRecordLabels(Long alarmId, OcpAlarm alarm) {
        Page<OcpAlarmEventRecordEntity> latestRecordPage = ocpAlarmEventRecordRepository.findAllByAlarmId(
                alarmId, PageRequest.of(0, 1, Sort.by(Sort.Direction.DESC, "id")));
        if (!latestRecordPage.isEmpty()) {
            OcpAlarmEventRecordEntity latestRecord = latestRecordPage.getContent().get(0);
            latestRecord.setLabelsJson(this.alarmModelConverter.alarmLabels2String(alarm.getLabels()));
            ocpAlarmEventRecordRepository.save(latestRecord);
        }
    }

    // update alarm status
    private void updateAlarm(Long id, OcpAlarmStatus currentStatus, OcpAlarmStatus status, Integer level,
                             OcpLabels labels,
                             OffsetDateTime updateAt) {
        // 已处于同一终止状态时(例如手动恢复), 不再更新
        if (AlarmConstants.TERMINATED_ALARM_STATUSES.contains(status) &&
            currentStatus.equals(status)) {
            return;
        }

        // Reaching this point means the status is not a repeat of the same terminated status. The
        // event row must exist, otherwise Validate throws IllegalArgumentException and the
        // surrounding transaction rolls back.
        Optional<OcpAlarmEventEntity> entity = this.ocpAlarmEventRepository.findById(id);
        Validate.isTrue(entity.isPresent(), "get event by id must not null");

        OcpAlarmEventEntity event = entity.get();

        // The resolve time comes from the database clock, while statusUpdatedAt below uses the
        // application clock.
        OffsetDateTime currentTimestamp = ocpHelperDao.currentTimestamp();
        // update
        event.setStatus(status.toString());
        event.setLevel(level);
        event.setLabelsJson(this.alarmModelConverter.alarmLabels2String(labels));

        event.setUpdatedAt(updateAt);

        // statusUpdatedAt moves only when the status value actually changes, so repeated reports
        // of the same status keep the original time.
        if (!currentStatus.getValue().equals(status.getValue())) {
            event.setStatusUpdatedAt(OffsetDateTime.now());
        }

        // Terminated statuses stamp resolvedAt; getAlarmRecoverDescription later measures its
        // query window from this time.
        if (AlarmConstants.TERMINATED_ALARM_STATUSES.contains(status)) {
            event.setResolvedAt(currentTimestamp);
            log.info("alarm is revoled, alarmId={}, status={}, labels={}", id, status, labels);
        }
        this.ocpAlarmEventRepository.save(event);

        // The per-alarm history row, when present, mirrors the event's status, level, labels and
        // timestamps so both stay in step.
        Optional<OcpAlarmEventHistoryEntity> history = this.ocpAlarmEventHistoryRepository.findByAlarmId(id);
        if (history.isPresent()) {
            OcpAlarmEventHistoryEntity historyEntity = history.get();
            historyEntity.setStatus(event.getStatus());
            historyEntity.setLevel(event.getLevel());
            historyEntity.setLabelsJson(event.getLabelsJson());
            historyEntity.setStatusUpdatedAt(event.getStatusUpdatedAt());
            historyEntity.setResolvedAt(event.getResolvedAt());
            historyEntity.setUpdatedAt(event.getUpdatedAt());
            this.ocpAlarmEventHistoryRepository.save(historyEntity);
        }

        log.debug("update event Done, id={}", id);
    }

    /**
     * Inserts the alarm as a new event, first deleting the old event when it is being recreated.
     */
    @Transactional(rollbackFor = Exception.class)
    public OcpAlarm insert(Long id, Boolean shouldRecreate, OcpAlarm alarm, OcpAlarmRule alarmRule) {
        // 需要重建时删除旧事件
        if (shouldRecreate) {
            this.ocpAlarmEventRepository.deleteById(id);
            // Flush sends the delete to the database before the replacement row with the same
            // alarm type and target is written.
            this.ocpAlarmEventRepository.flush();
            log.info("delete alarm event {}", id);
        }
        return insert(alarm);
    }

    /**
     * Writes a new event row, its history row and a first record, and returns the stored event as
     * a DTO.
     */
    private OcpAlarm insert(OcpAlarm dto) {
        // new event
        dto.setId(null);
        OcpAlarmEventEntity entity = alarmModelConverter.dto2entityJpa(dto);

        // 设置alarm_target
        entity.setQueryAlarmTarget(buildAlarmTarget(dto));

        // Missing activation and status-change times default to now; the DTO gets the status time
        // too so the record built from it carries it.
        if (entity.getActiveAt() == null) {
            entity.setActiveAt(OffsetDateTime.now());
        }
        if (entity.getStatusUpdatedAt() == null) {
            entity.setStatusUpdatedAt(OffsetDateTime.now());
            dto.setStatusUpdatedAt(OffsetDateTime.now());
        }

        // Serialized labels are checked against a 16 * 1024 = 16384 limit before the row is
        // written.
        String labelsJson = StringSizeUtils.labelsJsonErrorIfOverSize(entity.getLabelsJson(), 16 * 1024);
        entity.setLabelsJson(labelsJson);
        Long savedId = insertAlarm(entity);
        entity.setId(savedId);
        dto.setId(savedId);

        // Built after the DTO has the new id, so the first record points at the inserted event.
        OcpAlarmEventRecordEntity recordEntity = alarmModelConverter.alarm2recordEntity(dto);
        ocpAlarmEventRecordRepository.save(recordEntity);

        return alarmModelConverter.entity2dto(entity);
    }

    /**
     * Saves the event and creates its history row from the same entity, returning the generated
     * id; a null save result becomes a bad request error.
     */
    private Long insertAlarm(OcpAlarmEventEntity entity) {
        OcpAlarmEventEntity saved = this.ocpAlarmEventRepository.save(entity);
        if (saved == null) {
            throw new BadRequestException(ErrorCodes.ALARM_FAILED_TO_CREATE_ALARM_EVENT, entity.getId());
        }
        log.info("create alarm event Done, id={}", saved.getId());
        // 新建一份历史数据
        Long alarmId = saved.getId();

        OcpAlarmEventHistoryEntity eventHistory = this.alarmModelConverter.event2History(entity);

        this.ocpAlarmEventHistoryRepository.save(eventHistory);

        return alarmId;
    }

    /**
     * Rejects a null or empty id list or a null status, then updates in chunks of 1000 and returns
     * the summed event row counts.
     */
    @Override
    public int batchUpdateStatus(List<Long> ids, OcpAlarmStatus status) {
        Validate.notEmpty(ids, "ids cannot be empty");
        Validate.notNull(status, "status cannot be null");

        return BatchUtils.partitionExecute(ids, 1000,
                t -> this.batchUpdateStatusWithLimit(t, status));
    }

    /**
     * Menu settings for the alarm UI; only the channel-modify flag is set, from the OCP property
     * manager.
     */
    public OcpAlarmMenu fetchAlarmMenus() {
        OcpAlarmMenu menu = new OcpAlarmMenu();
        menu.setChannelModifyEnabled(this.propertyManager.isAlarmChannelEnabled());
        return menu;
    }

    /**
     * Records are written before the rows change, so each record copies the event as stored but
     * with the new status. Both event and history rows are updated, yet only the event row count
     * is returned.
     */
    private int batchUpdateStatusWithLimit(List<Long> ids, OcpAlarmStatus status) {

        batchRecordAlarmEvents(ids, status);

        Validate.isTrue(ids.size() <= 1000, "batch limit violation");
        int affectRow = this.ocpAlarmEventRepository.batchUpdateStatus(ids, status.toString(), OffsetDateTime.now());
        int historyAffectRow =
                this.ocpAlarmEventHistoryRepository.batchUpdateStatus(ids, status.toString(), OffsetDateTime.now());
        log.info("batchUpdateStatusWithLimit done, status={}, tryUpdate={}, affectRow={}, affectRowHistory={}",
                 status, ids.size(), affectRow, historyAffectRow);
        return affectRow;
    }

    /**
     * Each event becomes a new record: the id is cleared so saveAll inserts, and the status is
     * overwritten with the target status.
     */
    private void batchRecordAlarmEvents(List<Long> ids, OcpAlarmStatus status) {
        List<OcpAlarmEventEntity> events = ocpAlarmEventRepository.getAlarmEventsByIds(ids);
        List<OcpAlarmEventRecordEntity> records = events.stream()
                .map(t -> this.alarmModelConverter.event2recordEntity(t)).collect(Collectors.toList());
        for (OcpAlarmEventRecordEntity record : records) {
            record.setStatus(status.toString());
            record.setId(null);
        }
        ocpAlarmEventRecordRepository.saveAll(records);
    }

    /**
     * Looks in current events first and falls back to the history row, so resolved alarms no
     * longer in the event table can still be read. autoResolved comes from the rule when it still
     * exists, otherwise from the stored auto_resolved label.
     */
    public OcpAlarm getAlarmOrRecord(Long id) {
        Map<String, List<String>> alarmGroups = buildAlarmGroups();
        Optional<OcpAlarmEventEntity> entity = this.ocpAlarmEventRepository.findById(id);

        if (entity.isPresent()) {
            OcpAlarm event = this.mapEventToDto(entity.get());
            fixOcpAlarm(event);
            event.setAlarmGroups(alarmGroups.get(event.getAlarmType()));
            OcpAlarmRule rule = ocpAlarmRuleService.tryGetByAlarmType(event.getAlarmType());
            event.setAutoResolved(rule != null
                    ? rule.isAutoResolved()
                    : "1".equals(event.getLabels().get("auto_resolved")));
            return event;
        }

        // 历史中查询
        Optional<OcpAlarmEventHistoryEntity> entityHistory = this.ocpAlarmEventHistoryRepository.findByAlarmId(id);
        if (entityHistory.isPresent()) {
            OcpAlarm record = this.mapRecordToDto(entityHistory.get());
            fixOcpAlarm(record);
            record.setAlarmGroups(alarmGroups.get(record.getAlarmType()));
            OcpAlarmRule rule = ocpAlarmRuleService.tryGetByAlarmType(record.getAlarmType());
            record.setAutoResolved(rule != null
                    ? rule.isAutoResolved()
                    : "1".equals(record.getLabels().get("auto_resolved")));
            return record;
        }

        // Neither store has the id, so the caller gets a not-exist error carrying the id.
        throw new BadRequestException(ErrorCodes.ALARM_ALARM_NOT_EXIST, id);
    }

    /**
     * Maps each alarm type to the names of the groups that list it; groups {A: x, y} and {B: y}
     * give x → [A] and y → [A, B].
     */
    Map<String, List<String>> buildAlarmGroups() {
        List<OcpAlarmGroup> groups = this.ocpAlarmGroupService.listAll();
        Map<String, List<String>> alarmGroups = new HashMap<>();
        groups.forEach(t -> t.getAlarmTypes().forEach(alarmType -> {
            alarmGroups.computeIfAbsent(alarmType, alarmType1 -> new ArrayList<>());
            alarmGroups.get(alarmType).add(t.getName());
        }));
        return alarmGroups;
    }

    /**
     * Sets both the alarm's own target and its OB cluster target, each completed from the full
     * target list for its app type and scope.
     */
    @VisibleForTesting
    void setAlarmTarget(OcpAlarm alarm) {
        AlarmTarget target = AlarmTargetHelper.buildAlarmTarget(alarm.getAppType(), alarm.getScope(), alarm.getLabels());
        AlarmTargetHelper.fillAlarmTargetByOBId(target,
                this.alarmTargetService.getAlarmTarget(alarm.getAppType(), alarm.getScope()));
        alarm.setAlarmTarget(target);

        AlarmTarget obCluster = AlarmTargetHelper.buildAlarmTarget(OcpAppType.OCEANBASE,
                OcpAlarmScope.CLUSTER, alarm.getLabels());
        AlarmTargetHelper.fillAlarmTargetByOBId(obCluster,
                this.alarmTargetService.getAlarmTarget(OcpAppType.OCEANBASE, OcpAlarmScope.CLUSTER));
        alarm.setObCluster(obCluster);
    }

    /**
     * Adds detail fields used by single-alarm views: the metric group for the template, level and
     * labels, labels merged with the target, the template id, the targets, and the original alarm
     * URL.
     */
    @VisibleForTesting
    void fixOcpAlarm(OcpAlarm event) {
        Long alarmTemplateId = LabelHelper.getAlarmTemplateId(event.getLabels());
        MetricGroup metricGroup = this.ocpAlarmMetaService.getMetricGroupByAlarmType(alarmTemplateId, event.getAlarmType(),
                event.getLabels(), event.getLevel());
        event.setMetricGroup(metricGroup);
        OcpLabels labels = new OcpLabels();
        Map<String, String> merged = AlarmLabelsCalculator
                .getLabels(event.getTarget(), event.getLabels());
        labels.putAll(merged);
        event.setTargetLabels(labels);

        event.setAlarmTemplateId(alarmTemplateId);

        setAlarmTarget(event);
        // fill original_alarm_url from contingency_plan_source_id
        fixLabelContingencyAlarmUrl(event, event.getLabels());
    }

    private Long getAlarmTemplateId(OcpLabels labels) {
        String templateIdRaw = labels.get("alarm_template_id");
        Long alarmTemplateId = 0L;
        try {
            alarmTemplateId = StringUtils.isEmpty(templateIdRaw) ? 0L : Long.parseLong(templateIdRaw);
        } catch (Exception e) {
            log.warn("invalid templateId");
        }
        return alarmTemplateId;
    }

    /**
     * Shared read path for current events: converts, fixes derived fields, then enriches labels.
     */
    @VisibleForTesting
    OcpAlarm mapEventToDto(OcpAlarmEventEntity entity) {
        OcpAlarm alarm = this.alarmModelConverter.entity2dto(entity);
        fixAlarm(alarm);
        return updateLabels(alarm);
    }

    /**
     * Same pipeline as mapEventToDto, applied to history rows.
     */
    @VisibleForTesting
    OcpAlarm mapRecordToDto(OcpAlarmEventHistoryEntity entity) {
        OcpAlarm alarm = this.alarmModelConverter.entity2dto(entity);
        fixAlarm(alarm);
        return updateLabels(alarm);
    }

    /**
     * Fills fields that are stored only as labels: template id, the selfcure flag, which is true
     * only for label value "1", and the manual resolve comment.
     */
    private void fixAlarm(OcpAlarm alarm) {
        alarm.setAlarmTemplateId(LabelHelper.getAlarmTemplateId(alarm.getLabels()));
        // fall back to updatedAt when statusUpdatedAt is missing
        if (alarm.getStatusUpdatedAt() == null) {
            alarm.setStatusUpdatedAt(alarm.getUpdatedAt());
        }
        alarm.setContainSelfcure(alarm.getLabels().containsKey("contain_selfcure") &&
                alarm.getLabels().get("contain_selfcure").equals("1"));
        alarm.setResolveComment(alarm.getLabels().get("manual_resolve_comment"));
    }

    /**
     * Returns current events after the given time, each passed through the full read pipeline; a
     * null time is rejected.
     */
    @Override
    public List<OcpAlarm> listCurrentAfter(OffsetDateTime from) {
        Validate.notNull(from, "from cannot be null");
        List<OcpAlarmEventEntity> entityList = this.ocpAlarmEventRepository.getAlarmsAfterTime(from);
        return entityList.stream().map(this::mapEventToDto).collect(Collectors.toList());
    }

    /**
     * Runs on every read: the first merge service that supports the type fills its description,
     * then the calculator enriches labels, and the built-in flag is added as the string "true" or
     * "false".
     */
    private OcpAlarm updateLabels(OcpAlarm alarm) {
        for (AlarmMergeService mergeService : alarmMergeServices) {
            if (mergeService.supports(alarm.getAlarmType())) {
                mergeService.ensureDescriptionWhenFetch(alarm);
                break;
            }
        }
        // enrich labels
        this.alarmLabelsCalculator.updateLabelsWhenFetch(alarm);
        // 标记是否内置报警规则
        String isBuildIn = buildInAlarmRuleSet.contains(alarm.getAlarmType()) ? "true" : "false";
        alarm.getLabels().put("alarm_is_build_in_rule", isBuildIn);
        return alarm;
    }

    /**
     * History counterpart of listCurrentAfter, mapped through mapRecordToDto.
     */
    @Override
    public List<OcpAlarm> listHistoryAfter(OffsetDateTime from) {
        Validate.notNull(from, "from cannot be null");
        List<OcpAlarmEventHistoryEntity> entityList = this.ocpAlarmEventHistoryRepository.getAlarmsAfterTime(from);
        return entityList.stream().map(this::mapRecordToDto).collect(Collectors.toList());
    }

    /**
     * Reads a current event only; a missing one raises the not-exist error without the id.
     */
    private OcpAlarm getAlarm(Long id) {
        Optional<OcpAlarmEventEntity> entity = ocpAlarmEventRepository.findById(id);
        if (!entity.isPresent()) {
            throw new BadRequestException(ErrorCodes.ALARM_ALARM_NOT_EXIST);
        }
        return this.mapEventToDto(entity.get());
    }

    /**
     * Returns null rather than throwing when no event has this alarm type and target, which
     * internalCreate treats as a new event.
     */
    private OcpAlarm getByAlarmTypeAndTarget(String alarmType, String target) {
        OcpAlarmEventEntity entity = ocpAlarmEventRepository.fetchAlarmsByUK(alarmType, target);
        if (entity != null) {
            return this.mapEventToDto(entity);
        }
        return null;
    }

    /**
     * Ids with no event are simply absent from the result; a null list is rejected.
     */
    @Override
    public List<OcpAlarm> getByAlarmIds(List<Long> alarmIds) {
        Validate.notNull(alarmIds, "alarmIds cannot be null");
        List<OcpAlarmEventEntity> entityList = this.ocpAlarmEventRepository.getAlarmEventsByIds(alarmIds);
        return entityList.stream().map(this::mapEventToDto).collect(Collectors.toList());
    }

    /**
     * Passes paging by minimum id and limit straight to the history repository.
     */
    public List<Long> getAlarmHistoryIds(Long minId, Long limit) {
        return this.ocpAlarmEventHistoryRepository.getAlarmHistoryIds(minId, limit);
    }

    /**
     * Converts history rows through the full read pipeline; a null list is rejected.
     */
    public List<OcpAlarm> getAlarmHistoryByIds(List<Long> ids) {
        Validate.notNull(ids, "ids cannot be null");
        List<OcpAlarmEventHistoryEntity> entityList = this.ocpAlarmEventHistoryRepository.getAlarmHistoryByIds(ids);
        return entityList.stream().map(this::mapRecordToDto).collect(Collectors.toList());
    }

    /**
     * Maps one page of records to DTOs, then fills missing levels within that page's content only.
     */
    public Page<AlarmRecord> getAlarmRecords(Long alarmId, Pageable pageable) {
        Page<OcpAlarmEventRecordEntity> entities =
                ocpAlarmEventRecordRepository.findAllByAlarmId(alarmId, pageable);
        Page<AlarmRecord> dtos = entities.map(t -> this.alarmModelConverter.entity2dto(t));
        fixAlarmRecord(dtos.getContent());
        return dtos;
    }

    /**
     * Returns label keys of the alarm except locale-specific variants, reading from a freshly
     * built DTO so removing keys does not affect stored data.
     */
    public List<String> listFilterLabels(Long alarmId) {
        OcpAlarm ocpAlarm = getAlarmOrRecord(alarmId);
        OcpLabels labels = ocpAlarm.getLabels();
        labels.keySet().removeIf(this::isi18Label);
        return new ArrayList<>(labels.keySet());
    }

    /**
     * Matches keys ending in _zh_cn, _en_us or _zh_tw.
     */
    private boolean isi18Label(String labelKey) {
        return (
                labelKey.endsWith("_zh_cn") ||
                labelKey.endsWith("_en_us") ||
                labelKey.endsWith("_zh_tw")
        );
    }

    /**
     * Fills a missing or zero level from the record after it, walking from the end of the list
     * backwards. Levels [null, 0, 3] become [3, 3, 3]; the last record is never changed, and lists
     * of zero or one record are returned as is.
     */
    @VisibleForTesting
    void fixAlarmRecord(List<AlarmRecord> records) {
        if (records.size() <= 1) {
            return;
        }

        // 缺失级别时沿用后一条记录的级别
        Integer preLevel = records.get(records.size() - 1).getLevel();
        for (int i = records.size() - 2;i >= 0; i--) {
            if ((records.get(i).getLevel() == null || records.get(i).getLevel().equals(0))
                    && preLevel != null) {
                records.get(i).setLevel(preLevel);
            }
            preLevel = records.get(i).getLevel();
        }
    }

    /**
     * Repairs up to 1000 history rows with an empty query target by rebuilding it from their
     * labels and saving in batches of 100.
     */
    public void fixAlarmTarget() {
        List<OcpAlarmEventHistoryEntity> alarms = this.ocpAlarmEventHistoryRepository.getEmptyAlarmTargetAlarms(1000L);
        if (CollectionUtils.isEmpty(alarms)) {
            return;
        }
        log.info("fix alarm target, alarms size {}", alarms.size());

        // Indexes rows by alarm id so each mapped DTO finds its entity; Guava's uniqueIndex throws
        // if two rows share an alarm id.
        ImmutableMap<Long, OcpAlarmEventHistoryEntity> uniqueAlarms =
                Maps.uniqueIndex(alarms, OcpAlarmEventHistoryEntity::getAlarmId);

        List<OcpAlarmEventHistoryEntity> modifiedAlarms = alarms.stream()
                .map(this::mapRecordToDto)
                .map(t -> {
                           OcpAlarmEventHistoryEntity alarm = uniqueAlarms.get(t.getAlarmId());
                           alarm.setQueryAlarmTarget(buildAlarmTarget(t));
                           return alarm;
                       }
                )
                .collect(Collectors.toList());

        BatchUtils.partitionExecute(modifiedAlarms, 100,
                t -> {
                    this.ocpAlarmEventHistoryRepository.saveAll(t);
                    return 1;
                });
    }

    /**
     * Describes metric values just before an alarm recovered. Returns null unless the alarm is
     * INACTIVE, has a metric group, was resolved at most 8 whole days ago, still has a rule, and
     * that rule has metric detect rules with metric metadata.
     */
    public AlarmRecoverDescription getAlarmRecoverDescription(Long alarmId) {
        AlarmRecoverDescription alarmRecoverDescription = new AlarmRecoverDescription();
        //存放每个指标metric和data
        List<AlarmRecoverDescription.AlarmRecoverMetric> metricList = new ArrayList<>();
        // only inactive alarms resolved within 8 days
        OcpAlarm ocpAlarm = this.getAlarmOrRecord(alarmId);
        if (!OcpAlarmStatus.INACTIVE.equals(ocpAlarm.getStatus())) {
            return null;
        }
        if (ocpAlarm.getMetricGroup() == null) {
            return null;
        }
        // DAYS.between counts whole days only, so a resolve time 8 days and 23 hours ago still
        // passes.
        if (ChronoUnit.DAYS.between(ocpAlarm.getResolvedAt(), OffsetDateTime.now()) > 8) {
            return null;
        }
        //配置告警名称
        alarmRecoverDescription.setAlarmName(ocpAlarm.getName());
        OcpAlarmRule alarmRule = ocpAlarmRuleService.tryGetByAlarmType(ocpAlarm.getAlarmType());
        if (alarmRule == null) {
            return null;
        }
        Map<String, OcpAlarmMetricMeta> metricMetas = new HashMap<>();
        // Keys metadata by the metric name parsed from its expression; a later entry with the same
        // name replaces an earlier one.
        for (OcpAlarmDetectRule alarmDetectRule : alarmRule.getAlarmDetectRules()) {
            if (ExpressionType.METRIC.equals(alarmDetectRule.getExpressionType())) {
                List<OcpAlarmMetricMeta> ocpAlarmMetricMetas =
                        this.ocpAlarmMetaService.findByAlarmMetrics(alarmDetectRule.getAlarmMetrics());
                ocpAlarmMetricMetas.forEach(alarmMetricMeta -> metricMetas.put(MetricExpressionParser
                        .parse(alarmMetricMeta.getMetricExpression()).getName(), alarmMetricMeta));
            }
        }
        if (metricMetas.isEmpty()) {
            return null;
        }
        // Each metric is queried in real time over the 10 minutes ending at resolvedAt, with at
        // most 5 top values.
        for (String metric : metricMetas.keySet()) {
            OcpAlarmMetricMeta alarmMetricMeta = metricMetas.get(metric);
            MetricQueryStringParams queryStringParams = buildMetricQueryStringParams(ocpAlarm, alarmMetricMeta);
            // 恢复前最近 10 分钟
            MetricQueryParams param = MetricQueryParams.builder()
                    .startTime(ocpAlarm.getResolvedAt().minusMinutes(10L))
                    .endTime(ocpAlarm.getResolvedAt())
                    .interval(1L)
                    .minStep(0L)
                    .limit(5)
                    .maxPoints(360)
                    .queryAsync(true)
                    .routeType(QueryRouteType.NOT_ROUTED)
                    .build()
                    .fromQueryStringParams(queryStringParams);
            // 如果没找到返回 0.0
            List<TopMetricValue> topMetricValues = this.metricService.queryRealtimeTopMetrics(param);
            // Regex metrics are matched by their configured metric name, others by the parsed
            // name; the first match supplies the value, 0.0 when none.
            Double value =  topMetricValues.stream().filter(x -> {
                if (AlarmConstants.REGEX_METRICS.contains(alarmMetricMeta.getMetric())) {
                    return x.getMetric().equals(metricMetas.get(metric).getMetricName());
                }
                return x.getMetric().equals(metric);
            }).map(TopMetricValue::getData).findFirst().orElse(0.0);
            OcpAlarmMetricMeta metricMeta = metricMetas.get(metric);
            // 单指标名字
            String metricName = PropertyI18nHelper.getPropertyOrAnyDefault(metricMeta.getNameI18n(),
                    "name", LocaleContextHolder.getLocale());
            // The unit is looked up in its English form, while the name and display value follow
            // the request locale.
            String enUnitName = PropertyI18nHelper.getProperty(metricMeta.getUnitI18n(), "unit", Locale.US);
            String lang = PropertyI18nHelper.getLocaleLanguage(LocaleContextHolder.getLocale());
            String displayValue = AlarmUnitHelper.getShownValue(enUnitName, lang, value);
            metricList.add(AlarmRecoverDescription.AlarmRecoverMetric.builder()
                    .metric(metric).metricName(metricName).metricValue(value).displayValue(displayValue).build());
        }
        alarmRecoverDescription.setMetricList(metricList);
        return alarmRecoverDescription;
    }

    /**
     * Builds a prompt payload from the alarm's history row and the caller's content, and streams
     * the analyzer's server-sent events. A missing history row raises a not-found error; with
     * several rows the first is used.
     */
    public Flux<ServerSentEvent<String>> analyzeAlarm(Long alarmId, AlarmAnalyzeParam param) {
        List<OcpAlarmEventHistoryEntity> ocpAlarms = this.ocpAlarmEventHistoryRepository.findAllByAlarmIdEquals(alarmId);
        ExceptionUtils.require(CollectionUtils.isNotEmpty(ocpAlarms),
                ErrorCodes.COMMON_NOT_FOUND, new Object[] {OcpAlarmEventEntity.class, alarmId});
        OcpAlarm alarm = mapRecordToDto(ocpAlarms.get(0));

        AlarmPromptPayload payload = new AlarmPromptPayload(param.getContent());
        payload.setAlarmType(alarm.getAlarmType());
        payload.setAlarmName(alarm.getName());
        payload.setAlarmTarget(alarm.getTarget());
        payload.setAlarmLevel(String.valueOf(alarm.getLevel()));
        payload.setAlarmScope(alarm.getScope().name());
        payload.setAlarmDescription(alarm.getDescription());
        return this.scenarioAnalyzer.analyze(payload);
    }

    /**
     * Builds metric, group-by and label strings for the recovery query. Regex metrics query by
     * their metric name and others by the metric; group-by and labels come from the alarm's metric
     * group entry whose key equals that name, or an empty string when there is none.
     */
    private MetricQueryStringParams buildMetricQueryStringParams(OcpAlarm ocpAlarm,
                                                                 OcpAlarmMetricMeta alarmMetricMeta) {
        final String metric = alarmMetricMeta.getMetric();
        if (AlarmConstants.REGEX_METRICS.contains(metric)) {
            return MetricQueryStringParams.builder()
                    .metricsStr(alarmMetricMeta.getMetricName())
                    .groupByLabelsStr(ocpAlarm.getMetricGroup().getMetrics().stream().filter(
                            x -> x.getKey().equals(alarmMetricMeta.getMetricName())
                    ).map(MetricMeta::getGroupBy).findFirst().orElse(
                            ""))
                    .labelsStr(ocpAlarm.getMetricGroup().getMetrics().stream().filter(
                            x -> x.getKey().equals(alarmMetricMeta.getMetricName())
                    ).map(MetricMeta::getLabels).findFirst().orElse(
                            ""))
                    .build();
        }

        return MetricQueryStringParams.builder()
                .metricsStr(metric)
                .groupByLabelsStr(ocpAlarm.getMetricGroup().getMetrics().stream().filter(
                        x -> x.getKey().equals(metric)).map(MetricMeta::getGroupBy).findFirst().orElse(
                        ""))
                .labelsStr(ocpAlarm.getMetricGroup().getMetrics().stream().filter(
                        x -> x.getKey().equals(metric)).map(MetricMeta::getLabels).findFirst().orElse(
                        ""))
                .build();
    }
}
