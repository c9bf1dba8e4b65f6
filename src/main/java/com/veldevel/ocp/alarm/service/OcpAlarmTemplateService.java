/*
 * Manages alarm templates: keyword search, create, update, delete, target assignment and enable
 * status. Each write goes through the template repository and the detect-rule service. It then
 * reloads the template with getAlarmTemplate, so the caller gets resolved targets and scope alarm
 * rules. Finally it submits a system task that refreshes agent alarm filter config on every host
 * in the LOG/HOSTLOG target, but only when the template is detected by the agent. Create and
 * update first check name uniqueness and normalize log detect rules, and afterwards copy changed
 * auto-resolved flags onto the shared alarm rules keyed by alarm type.
 */
package com.veldevel.ocp.alarm.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.converter.AlarmJsonConverter;
import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.helper.AlarmTargetHelper;
import com.veldevel.ocp.alarm.helper.OcpAlarmDetectRuleHelper;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmDetectRuleEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmDetectRuleRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmRuleEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmRuleRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmTemplateEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmTemplateRepository;
import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmTemplateReq;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.OcpAlarmDetectRule;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmTemplate;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.ScopeAlarmRule;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.task.business.host.RefreshAgentAlarmFiltersConfigTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class OcpAlarmTemplateService {

    /**
     * Built directly rather than injected, and used only to serialize targets into the template's
     * targets JSON in setAlarmTemplateTargets.
     */
    private AlarmJsonConverter alarmJsonConverter = new AlarmJsonConverter();
    @Autowired
    private AlarmModelConverter alarmModelConverter;
    @Autowired
    private OcpAlarmTemplateRepository ocpAlarmTemplateRepository;
    @Autowired
    private OcpAlarmDetectRuleRepository ocpAlarmDetectRuleRepository;
    @Autowired
    private OcpAlarmRuleRepository ocpAlarmRuleRepository;
    @Autowired
    private OcpAlarmDetectRuleService ocpAlarmDetectRuleService;
    @Autowired
    private AlarmTargetService alarmTargetService;

    /**
     * Templates are ordered newest first by descending id before keyword filtering. Every alarm
     * rule is loaded once, so the filter can look up rule text for each detect rule without
     * further queries. Conversion to DTOs uses the locale of the current request.
     */
    public List<OcpAlarmTemplate> queryAlarmTemplates(QueryAlarmTemplateReq req) {
        List<OcpAlarmTemplateEntity> templates = ocpAlarmTemplateRepository.findAllByQueryParam(req);
        List<OcpAlarmRuleEntity> alarmRules = ocpAlarmRuleRepository.findAll();

        List<OcpAlarmTemplateEntity> sortedTemplates = templates.stream()
                .sorted(Comparator.comparing(OcpAlarmTemplateEntity::getId).reversed()).collect(Collectors.toList());
        List<OcpAlarmTemplateEntity> filteredTemplates = filterTemplates(req, sortedTemplates, alarmRules);
        List<OcpAlarmTemplate> alarmTemplates = filteredTemplates.stream()
                .map(entity -> alarmModelConverter.entity2dto(entity, LocaleContextHolder.getLocale()))
                .collect(Collectors.toList());

        return alarmTemplates;
    }

    /**
     * Maps.uniqueIndex throws IllegalArgumentException when two alarm rules share an alarm type.
     * The index is built before the keyword check, so that failure happens even for a query
     * without a keyword.
     */
    @VisibleForTesting
    List<OcpAlarmTemplateEntity> filterTemplates(QueryAlarmTemplateReq req, List<OcpAlarmTemplateEntity> templates,
                                                 List<OcpAlarmRuleEntity> alarmRules) {
        ImmutableMap<String, OcpAlarmRuleEntity> uniqueAlarmType =
                Maps.uniqueIndex(alarmRules, OcpAlarmRuleEntity::getAlarmType);
        // A null or empty keyword returns the sorted list unchanged; validateTemplate relies on
        // this to see every template.
        if (StringUtils.isEmpty(req.getKeyword())) {
            return templates;
        }

        // Matching is a case-sensitive substring test. For names and descriptions it runs against
        // the JSON string of the resolved i18n values, not against one plain text.
        return templates.stream().filter((tpl) -> {
            String templateNameI18nJson = JsonUtils.toJsonString(alarmModelConverter.resolveI18n(
                    tpl.getNameI18nJson(), tpl.getNameI18nKey(), "name"));
            String templateDescriptionI18nJson = JsonUtils.toJsonString(alarmModelConverter.resolveI18n(
                    tpl.getDescriptionI18nJson(), tpl.getDescriptionI18nKey(), "description"));

            boolean keywordMatched = false;

            // A template with no detect rules never matches. The template's own name, description
            // and targets are tested only inside the branch for a detect rule whose alarm type has
            // a known alarm rule. If every detect rule refers to an unknown type, only detect-rule
            // expressions can produce a match.
            for (OcpAlarmDetectRuleEntity detectRule : tpl.getAlarmDetectRules()) {
                // The flag is OR-accumulated across detect rules, so once one rule matches the
                // template stays matched.
                keywordMatched = keywordMatched
                        || (StringUtils.isNotEmpty(detectRule.getExpression()) && detectRule.getExpression().contains(req.getKeyword()));

                OcpAlarmRuleEntity alarmRule = uniqueAlarmType.get(detectRule.getAlarmType());
                if (alarmRule != null) {
                    String alarmNameI18n = JsonUtils.toJsonString(alarmModelConverter.resolveI18n(
                            alarmRule.getNameI18n(), alarmRule.getNameI18nKey(), "name"));
                    String alarmSummaryTemplateI18n = JsonUtils.toJsonString(alarmModelConverter.resolveI18n(
                            alarmRule.getSummaryTemplateI18n(), alarmRule.getSummaryTemplateI18nKey(), "summary_template"));
                    String alarmDescriptionTemplateI18n = JsonUtils.toJsonString(alarmModelConverter.resolveI18n(
                            alarmRule.getDescriptionTemplateI18n(), alarmRule.getDescriptionTemplateI18nKey(), "description_template"));

                    keywordMatched = keywordMatched
                            || templateNameI18nJson.contains(req.getKeyword())
                            || templateDescriptionI18nJson.contains(req.getKeyword())
                            || StringUtils.isNotEmpty(tpl.getAlarmTargetsJson()) && tpl.getAlarmTargetsJson().contains(req.getKeyword())
                            || alarmRule.getAlarmType().contains(req.getKeyword())
                            || StringUtils.isNotEmpty(alarmRule.getExpression()) && alarmRule.getExpression().contains(req.getKeyword())
                            || alarmNameI18n.contains(req.getKeyword())
                            || alarmSummaryTemplateI18n.contains(req.getKeyword())
                            || alarmDescriptionTemplateI18n.contains(req.getKeyword());
                }
            }

            return keywordMatched;
        }).collect(Collectors.toList());
    }


    /**
     * Runs as one transaction that rolls back on any exception. User-created templates are forced
     * to non-built-in, whatever the DTO says.
     */
    @Transactional(rollbackFor = Exception.class)
    public OcpAlarmTemplate createAlarmTemplate(OcpAlarmTemplate template) {
        this.validateTemplate(template);
        this.fixLogAlarmRule(template);

        OcpAlarmTemplateEntity entity = alarmModelConverter.dto2entity(template, null, LocaleContextHolder.getLocale());
        entity.setBuiltIn(false);
        OcpAlarmTemplateEntity saved = ocpAlarmTemplateRepository.save(entity);

        // Detect rules are saved only after the template row exists, because they are stored under
        // the generated template id.
        ocpAlarmDetectRuleService.saveAlarmTemplateDetectRules(saved.getId(), template.getAppType().toString(), template.getSocpeAlarmRules());
        this.syncUpdateAlarmRule(template);
        // Reloaded rather than converted from the saved entity, so the result carries filled
        // targets and the stored scope rules.
        OcpAlarmTemplate savedTemplate = getAlarmTemplate(saved.getId());
        this.createRefreshHostAgentConfigTask(savedTemplate);
        return savedTemplate;
    }

    /**
     * Update cannot change the built-in flag or the targets: both are copied from the stored
     * entity after conversion. Targets change only through setAlarmTemplateTargets.
     */
    @Transactional(rollbackFor = Exception.class)
    public OcpAlarmTemplate updateAlarmTemplate(OcpAlarmTemplate template) {
        Optional<OcpAlarmTemplateEntity> currentTemplate = ocpAlarmTemplateRepository.findById(template.getId());
        if (!currentTemplate.isPresent()) {
            throw new BadRequestException(ErrorCodes.ALARM_TEMPLATE_NOT_EXISTS, template.getId());
        }

        // Runs after the existence check so that a missing id reports not-exists rather than a
        // name clash.
        this.validateTemplate(template);
        this.fixLogAlarmRule(template);

        OcpAlarmTemplateEntity entity = alarmModelConverter.dto2entity(template, currentTemplate.get(), LocaleContextHolder.getLocale());

        entity.setBuiltIn(currentTemplate.get().getBuiltIn());
        entity.setAlarmTargetsJson(currentTemplate.get().getAlarmTargetsJson());

        OcpAlarmTemplateEntity saved = ocpAlarmTemplateRepository.save(entity);
        ocpAlarmDetectRuleService.saveAlarmTemplateDetectRules(saved.getId(), template.getAppType().toString(), template.getSocpeAlarmRules());
        // sync auto resolved flag to alarm rules, agent config is refreshed once for the whole template
        this.syncUpdateAlarmRule(template);
        OcpAlarmTemplate savedTemplate = getAlarmTemplate(template.getId());
        this.createRefreshHostAgentConfigTask(savedTemplate);
        return savedTemplate;
    }

    /**
     * Flattens the scope rules from every scope. For each alarm type that has a stored rule with a
     * different auto-resolved value, it sets the new value and collects the rule. All collected
     * rules are saved in one batch. The flag lives on the alarm rule for the type, not on the
     * template. For example, a stored true and a template value of false results in false being
     * saved.
     */
    private void syncUpdateAlarmRule(OcpAlarmTemplate template) {
        ImmutableMap<String, OcpAlarmRuleEntity> rules = Maps.uniqueIndex(ocpAlarmRuleRepository.findAll(), OcpAlarmRuleEntity::getAlarmType);
        List<OcpAlarmRuleEntity> updatedRules = new ArrayList<>();

        template.getSocpeAlarmRules().values().stream().flatMap(e -> e.stream()).forEach(t -> {
            OcpAlarmRuleEntity rule = rules.get(t.getAlarmType());
            if (rule != null && t.isAutoResolved() != rule.getAutoResolved()) {
                rule.setAutoResolved(t.isAutoResolved());
                // Looks up the same instance as rule; if a type appears twice, later entries
                // compare against the value already updated.
                updatedRules.add(rules.get(t.getAlarmType()));
            }
        });

        if (CollectionUtils.isNotEmpty(updatedRules)) {
            ocpAlarmRuleRepository.saveAll(updatedRules);
        }
    }

    /**
     * Mutates the template in place before conversion. A null or empty scope map returns at once.
     */
    @VisibleForTesting
    void fixLogAlarmRule(OcpAlarmTemplate template) {
        if (org.springframework.util.CollectionUtils.isEmpty(template.getSocpeAlarmRules())) {
            return;
        }

        for (String key : template.getSocpeAlarmRules().keySet()) {
            List<ScopeAlarmRule> scopeAlarmRules = template.getSocpeAlarmRules().get(key);
            for (ScopeAlarmRule scopeAlarmRule : scopeAlarmRules) {
                for (OcpAlarmDetectRule ocpAlarmDetectRule : scopeAlarmRule.getAlarmDetectRules()) {
                    if (ocpAlarmDetectRule.getLogAlarm() != null) {
                        // Each scope rule's exclude keywords are copied onto its log alarm detect
                        // rules, then the log alarm is validated with them.
                        ocpAlarmDetectRule.getLogAlarm().setExcludeKeywords(scopeAlarmRule.getExcludeKeywords());
                        OcpAlarmDetectRuleHelper.validateLogAlarm(ocpAlarmDetectRule.getLogAlarm());
                    }
                }

                // Scope rules that do not auto-resolve get a 300-second resolve timeout, which
                // overrides any value sent by the caller.
                if (!scopeAlarmRule.isAutoResolved()) {
                    scopeAlarmRule.setResolveTimeoutSeconds(300);
                }
            }
        }
    }

    /**
     * Loads every template through an empty-keyword query. On create (id null), any template with
     * an equal name counts. On update, the template's own id is excluded. For example, updating id
     * 7 to name "cpu" passes if only id 7 has that name, and fails if id 9 has it too.
     */
    private void validateTemplate(OcpAlarmTemplate template) {
        // query all
        List<OcpAlarmTemplate> templates = this.queryAlarmTemplates(QueryAlarmTemplateReq.builder().build());
        long sameNameCount = templates.stream().filter(t -> (template.getId() == null && template.getName().equals(t.getName())) ||
                (template.getId() != null && !template.getId().equals(t.getId()) && template.getName().equals(t.getName())))
                .count();
        // not same alarm template name
        if (sameNameCount > 0) {
            throw new BadRequestException(ErrorCodes.ALARM_TEMPLATE_SAME_NAME_EXISTS, template.getName());
        }
    }


    /**
     * Throws not-exists for an unknown id. Each stored target is filled from the full target set
     * for its app type and scope with fillAlarmTargetByOBId. The scope alarm rules come from the
     * detect-rule service, not from the entity conversion.
     */
    public OcpAlarmTemplate getAlarmTemplate(Long alarmTemplateId) {
        Optional<OcpAlarmTemplateEntity> entity = ocpAlarmTemplateRepository.findById(alarmTemplateId);
        if (!entity.isPresent()) {
            throw new BadRequestException(ErrorCodes.ALARM_TEMPLATE_NOT_EXISTS, alarmTemplateId);
        }
        OcpAlarmTemplate template = alarmModelConverter.entity2dto(entity.get(), LocaleContextHolder.getLocale());
        for (AlarmTarget alarmTarget : template.getAlarmTargets()) {
            AlarmTarget allAlarmTargets = alarmTargetService.getAlarmTarget(alarmTarget.getAppType(), alarmTarget.getScope());
            AlarmTargetHelper.fillAlarmTargetByOBId(java.util.Arrays.asList(alarmTarget), allAlarmTargets);
        }
        Map<String, List<ScopeAlarmRule>> scopeAlarmRules = ocpAlarmDetectRuleService.getAlarmDetectRulesByTemplateId(alarmTemplateId);
        template.setSocpeAlarmRules(scopeAlarmRules);
        return template;
    }

    /**
     * getAlarmTemplate runs first: it fails fast for a missing id, and it captures the DTO that
     * the refresh task needs after the row is gone. Built-in templates cannot be deleted.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteAlarmTemplate(Long alarmTemplateId) {
        OcpAlarmTemplate alarmTemplate = this.getAlarmTemplate(alarmTemplateId);
        Optional<OcpAlarmTemplateEntity> currentTemplate = ocpAlarmTemplateRepository.findById(alarmTemplateId);
        if (!currentTemplate.isPresent()) {
            throw new BadRequestException(ErrorCodes.ALARM_TEMPLATE_NOT_EXISTS);
        }
        if (currentTemplate.get().getBuiltIn()) {
            throw new BadRequestException(ErrorCodes.ALARM_CANNOT_DELETE_BUILT_IN_RULE, currentTemplate.get().getId());
        }

        // Each detect rule is detached from the template and saved before the bulk delete by
        // template id and the template delete.
        for (OcpAlarmDetectRuleEntity rule : currentTemplate.get().getAlarmDetectRules()) {
            rule.setAlarmTemplate(null);
            ocpAlarmDetectRuleRepository.save(rule);
        }
        ocpAlarmDetectRuleRepository.deleteByAlarmTemplateId(alarmTemplateId);
        ocpAlarmTemplateRepository.deleteById(alarmTemplateId);
        this.createRefreshHostAgentConfigTask(alarmTemplate);
    }

    /**
     * Targets are filled from the full target set by id before the template lookup, so this work
     * also runs when the id is unknown. They are then checked against the template's stored app
     * type, serialized and saved.
     */
    public OcpAlarmTemplate setAlarmTemplateTargets(Long alarmTemplateId, List<AlarmTarget> alarmTargets) {
        for (AlarmTarget alarmTarget : alarmTargets) {
            AlarmTarget allAlarmTargets = alarmTargetService.getAlarmTarget(alarmTarget.getAppType(), alarmTarget.getScope());
            AlarmTargetHelper.fillAlarmTargetById(java.util.Arrays.asList(alarmTarget), allAlarmTargets);
        }

        Optional<OcpAlarmTemplateEntity> entity = ocpAlarmTemplateRepository.findById(alarmTemplateId);
        if (!entity.isPresent()) {
            throw new BadRequestException(ErrorCodes.ALARM_TEMPLATE_NOT_EXISTS, alarmTemplateId);
        }
        validateAlarmTargets(entity.get().getAppType(), alarmTargets);

        entity.get().setAlarmTargetsJson(alarmJsonConverter.toJson(alarmTargets));
        ocpAlarmTemplateRepository.save(entity.get());
        OcpAlarmTemplate template = getAlarmTemplate(alarmTemplateId);
        this.createRefreshHostAgentConfigTask(template);
        return template;
    }

    /**
     * Updates the status without an existence check. getAlarmTemplate afterwards throws not-exists
     * when the id is unknown.
     */
    public OcpAlarmTemplate setAlarmTemplateStatus(Long alarmTemplateId, Boolean enabled) {
        ocpAlarmTemplateRepository.updateStatusByAlarmTemplateId(alarmTemplateId, enabled);
        OcpAlarmTemplate template = getAlarmTemplate(alarmTemplateId);
        this.createRefreshHostAgentConfigTask(template);
        return template;
    }

    /**
     * Every target's app type must equal the template's app type string. Exclude targets are only
     * allowed on "all" or "instance all" targets. A target with specific includes and a non-empty
     * exclude list is rejected. An empty list passes.
     */
    void validateAlarmTargets(String appType, List<AlarmTarget> alarmTargets) {
        for (AlarmTarget alarmTarget : alarmTargets) {
            if (!appType.equals(alarmTarget.getAppType().toString())) {
                throw new BadRequestException(ErrorCodes.ALARM_TARGETS_APPTYPE_NOT_MATCH);
            }
            if (!AlarmTargetHelper.isAllAlarmTarget(alarmTarget) && !AlarmTargetHelper.isInstanceAllAlarmTarget(alarmTarget)
                    && CollectionUtils.isNotEmpty(alarmTarget.getExcludeTargets())) {
                throw new BadRequestException(ErrorCodes.ALARM_TARGETS_INVALID);
            }
        }
    }

    /**
     * Returns null and submits nothing when the template is not detected by the agent, or when the
     * HOSTLOG target is empty. Otherwise it returns the submitted task instance. The task manager
     * is fetched through BeanUtils at call time.
     */
    public TaskInstance createRefreshHostAgentConfigTask(OcpAlarmTemplate alarmTemplate) {
        if (!OcpAlarmRuleService.isDetectedByOcpAgent(alarmTemplate)) {
            log.info("alarm template no need to update agent config.");
            return null;
        }

        AlarmTarget allHostTargets =
                alarmTargetService.getAlarmTarget(OcpAppType.LOG, OcpAlarmScope.HOSTLOG);
        if (AlarmTargetHelper.isEmptyAlarmTarget(allHostTargets)) {
            return null;
        }

        // Flattens the hosts of every include target into id strings. A host listed under two
        // include targets appears twice.
        List<String> allHostIds = allHostTargets.getIncludeTargets().stream().map(t -> t.getHosts().stream()
                        .map(host -> host.getHostId().toString()).collect(Collectors.toList()))
                .flatMap(e -> e.stream())
                .collect(Collectors.toList());

        Context context = new Context();
        context.putList(ContextKey.HOST_IDS.getValue(), allHostIds);
        log.info("all hosts {}", allHostIds);

        // Builds a single-step task that reads the host ids from the context key set above.
        TemplateBuilder templateBuilder = new TemplateBuilder()
                .name("Batch refresh all OCP agent config")
                .andThen(new RefreshAgentAlarmFiltersConfigTask(), ContextKey.HOST_IDS.getValue());
        return BeanUtils.getBean(TaskInstanceManager.class).submitTaskBySystem(templateBuilder.build(), context);
    }
}
