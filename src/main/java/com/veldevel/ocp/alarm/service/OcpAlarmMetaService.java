/*
 * Spring service that reads and creates alarm metric metadata and template variable metadata
 * through JPA repositories, and turns stored alarm metrics into monitor metric groups. Read paths
 * load entities, convert them with the model converter and fill localized text from the current
 * request locale; the API path can also attach recommended default detect rules, grouped by alarm
 * metric. getMetricGroupByAlarmType goes from detect rules to alarm metric metas to monitor metric
 * metas, then lets the first merge service that supports the alarm type adjust the group.
 * createAlarmMetric checks a monitor metric, derives target labels from built-in metas of the same
 * metric, and saves an expression shaped key{app="..."}. Other methods parse that shape back by
 * cutting at the first brace.
 */
package com.veldevel.ocp.alarm.service;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.alarm.IOcpAlarmMetaService;
import com.veldevel.ocp.alarm.constants.AlarmConstants;
import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.enums.AlarmModifyMarkType;
import com.veldevel.ocp.alarm.helper.AlarmLabelHelper;
import com.veldevel.ocp.alarm.helper.AlarmLabelsCalculator;
import com.veldevel.ocp.alarm.helper.AlarmUnitHelper;
import com.veldevel.ocp.alarm.helper.LogAlarmLevelHelper;
import com.veldevel.ocp.alarm.helper.PaginationHelper;
import com.veldevel.ocp.alarm.helper.PropertyI18nHelper;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmDetectRuleEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmDetectRuleRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmMetricMetaEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmMetricMetaRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpTemplateVariableMetaEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpTemplateVariableMetaRepository;
import com.veldevel.ocp.alarm.model.LogAlarmLevel;
import com.veldevel.ocp.alarm.model.OcpAlarmDetectRule;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMeta;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMetaType;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMetas;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.model.OcpNewAlarmMetric;
import com.veldevel.ocp.alarm.model.OcpTemplateVariableMeta;
import com.veldevel.ocp.alarm.model.OcpTemplateVariableMetas;
import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nFieldResolver;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricDimension;
import com.veldevel.ocp.monitor.MetricMetaService;
import com.veldevel.ocp.monitor.constants.QueryRouteType;
import com.veldevel.ocp.monitor.model.AlarmMetricMeta;
import com.veldevel.ocp.monitor.model.MetricGroup;
import com.veldevel.ocp.monitor.model.MetricMeta;

import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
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
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.exception.ConstraintViolationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Stateless apart from injected collaborators and the fixed ignore set, so one instance can serve
 * concurrent requests as long as the injected beans allow it.
 */
@Slf4j
@Service
public class OcpAlarmMetaService implements IOcpAlarmMetaService {

    @Autowired
    private AlarmModelConverter alarmModelConverter;

    @Autowired
    private OcpTemplateVariableMetaRepository ocpTemplateVariableMetaRepository;

    @Autowired
    private MetricMetaService metricMetaService;

    @Autowired
    private OcpAlarmMetricMetaRepository ocpAlarmMetricMetaRepository;

    @Autowired
    private OcpAlarmDetectRuleRepository ocpAlarmDetectRuleRepository;

    @Autowired
    private LogAlarmLevelHelper logAlarmLevelHelper;

    /**
     * Turns i18n keys into text, both for template variable descriptions and for the per-locale
     * names and descriptions of newly created alarm metrics.
     */
    @Autowired
    private I18nFieldResolver i18nFieldResolver;

    /**
     * Optional beans; the empty-list default keeps the merge loop in getMetricGroupByAlarmType a
     * no-op when no AlarmMergeService bean exists.
     */
    @Autowired(required = false)
    private List<AlarmMergeService> alarmMergeServices = Collections.emptyList();

    /**
     * Labels dropped from an alarm metric's target labels before metric labels are calculated in
     * buildMetricGroupByAlarmMetricMetas; they still remain in the group-by string set there.
     */
    private Set<String> ignoreLabels = new HashSet<>(Arrays.asList("failed_reason"));

    /**
     * Passing an empty map means the result never carries recommended detect rules; every non-API
     * read uses this overload.
     */
    private OcpAlarmMetricMeta entity2dtoAccordingLocale(OcpAlarmMetricMetaEntity entity, Locale locale) {
        return entity2dtoAccordingLocale(entity, locale, Collections.emptyMap());
    }

    /**
     * Returns null for a null entity, otherwise a converted DTO with locale-specific display
     * fields and, when the map has an entry for its alarm metric, that entry's recommended rules.
     */
    private OcpAlarmMetricMeta entity2dtoAccordingLocale(OcpAlarmMetricMetaEntity entity,
            Locale locale,
            Map<String, List<OcpAlarmDetectRule>> alarmMetricToRulesMap
    ) {
        if (entity == null) {
            return null;
        }

        OcpAlarmMetricMeta dto = alarmModelConverter.entity2dto(entity);

        // Only these four locales fill name1, description1 and unit; any other locale, for example
        // Locale.UK, keeps whatever the converter set. Locale.equals compares language and
        // country, so a bare "zh" locale does not match Locale.CHINA.
        if (Locale.CHINA.equals(locale)) {
            dto.setName1(PropertyI18nHelper.getPropertyOrAnyDefault(dto.getNameI18n(), "name", Locale.CHINA));
            dto.setDescription1(
                    PropertyI18nHelper.getPropertyOrAnyDefault(dto.getDescriptionI18n(), "description", Locale.CHINA));
            dto.setUnit(PropertyI18nHelper.getPropertyOrAnyDefault(dto.getUnitI18n(), "unit", Locale.CHINA));
        } else if (Locale.US.equals(locale)) {
            dto.setName1(PropertyI18nHelper.getPropertyOrAnyDefault(dto.getNameI18n(), "name", Locale.US));
            dto.setDescription1(
                    PropertyI18nHelper.getPropertyOrAnyDefault(dto.getDescriptionI18n(), "description", Locale.US));
            dto.setUnit(PropertyI18nHelper.getPropertyOrAnyDefault(dto.getUnitI18n(), "unit", Locale.US));
        } else if (Locale.TAIWAN.equals(locale)) {
            dto.setName1(PropertyI18nHelper.getPropertyOrAnyDefault(dto.getNameI18n(), "name", Locale.TAIWAN));
            dto.setDescription1(
                    PropertyI18nHelper.getPropertyOrAnyDefault(dto.getDescriptionI18n(), "description", Locale.TAIWAN));
            dto.setUnit(PropertyI18nHelper.getPropertyOrAnyDefault(dto.getUnitI18n(), "unit", Locale.TAIWAN));
        } else if (Locale.JAPAN.equals(locale)) {
            dto.setName1(PropertyI18nHelper.getPropertyOrAnyDefault(dto.getNameI18n(), "name", Locale.JAPAN));
            dto.setDescription1(
                    PropertyI18nHelper.getPropertyOrAnyDefault(dto.getDescriptionI18n(), "description", Locale.JAPAN));
            dto.setUnit(PropertyI18nHelper.getPropertyOrAnyDefault(dto.getUnitI18n(), "unit", Locale.JAPAN));
        }

        String alarmMetric = dto.getAlarmMetric();
        // Covers both the non-API case, where the map is empty, and metrics with no surviving
        // default rules, which getRecommendDetectRuleMap leaves out of the map.
        if (MapUtils.isEmpty(alarmMetricToRulesMap) || !alarmMetricToRulesMap.containsKey(alarmMetric)) {
            return dto;
        }

        List<OcpAlarmDetectRule> ocpAlarmDetectRules = alarmMetricToRulesMap.get(alarmMetric);
        dto.setRecommendDetectRuleList(ocpAlarmDetectRules);
        return dto;

    }

    /**
     * Template variables only localize the description, resolved from the entity's i18n key for
     * the given locale.
     */
    private OcpTemplateVariableMeta entity2dtoAccordingLocale(OcpTemplateVariableMetaEntity entity, Locale locale) {
        if (entity == null) {
            return null;
        }
        OcpTemplateVariableMeta dto = alarmModelConverter.entity2dto(entity);
        dto.setDescription(i18nFieldResolver.resolve(entity.getDescriptionI18nKey(), locale));
        return dto;
    }

    /**
     * Keeps only metas whose metric expression names one of the given metrics. metrics must be
     * non-null, since HashSet's copy constructor throws on null.
     */
    @Override
    public List<OcpAlarmMetricMetaEntity> fetchAlarmMetricMetas(String appType, String scope, List<String> metrics) {
        Set<String> metricsSet = new HashSet<>(metrics);
        List<OcpAlarmMetricMetaEntity> alarmMetas = ocpAlarmMetricMetaRepository.findByAppTypeAndScope(appType, scope);
        return alarmMetas.stream()
                .filter(t -> {
                    // Expressions without a brace are dropped even when the whole expression
                    // equals a requested metric name.
                    if (!t.getMetricExpression().contains("{")) {
                        return false;
                    }
                    // The metric name is the text before the first brace, e.g. cpu_usage{app="X"}
                    // gives cpu_usage, matching the shape built in buildOcpAlarmMetricMeta.
                    String metricName = t.getMetricExpression().split("\\{")[0];
                    return metricsSet.contains(metricName);
                })
                .collect(Collectors.toList());
    }

    /**
     * Internal callers take this overload, so fromApi is false and no recommended rules are
     * attached.
     */
    @Override
    public OcpAlarmMetricMetas fetchAlarmMetricsMetas(String appType, String scope, String metricName) {
        return fetchAlarmMetricsMetas(appType, scope, metricName, false);
    }

    @Override
    public OcpAlarmMetricMetas fetchAlarmMetricsMetas(String appType,
            String scope,
            String metricName,
            boolean fromApi) {
        // Empty or null filters are skipped by the specification, so calling with all three empty
        // returns every stored meta.
        Specification<OcpAlarmMetricMetaEntity> spec = buildQueryAlarmMetaSpec(appType, scope, metricName);
        List<OcpAlarmMetricMetaEntity> entities = ocpAlarmMetricMetaRepository.findAll(spec);
        // The locale is read once from the current thread's Spring locale context and reused for
        // every entity.
        Locale locale = LocaleContextHolder.getLocale();

        Map<String, List<OcpAlarmDetectRule>> recommendDetectRuleMap = getRecommendDetectRuleMap(fromApi);

        List<OcpAlarmMetricMeta> dtoList = entities.stream()
                .map(entity -> entity2dtoAccordingLocale(entity, locale, recommendDetectRuleMap))
                .collect(Collectors.toList());
        OcpAlarmMetricMetas dtos = new OcpAlarmMetricMetas().contents(dtoList);
        // No real paging happens: the whole list is returned and the page metadata is computed
        // from its size alone.
        dtos.page(PaginationHelper.calcPage(dtoList.size(), 0, dtoList.size(), dtoList.size()));
        return dtos;
    }

    /**
     * Builds a map from alarm metric to recommended rules; it is empty for non-API calls, and
     * metrics whose rules are all filtered out get no key, so no value list is ever empty.
     */
    public Map<String, List<OcpAlarmDetectRule>> getRecommendDetectRuleMap(boolean fromApi) {
        //仅对外接口返回推荐告警规则
        if (!fromApi) {
            return Collections.emptyMap();
        }

        //查询默认模板(id 为 0)下的默认告警规则
        long alarmTemplateId = 0;
        // Passed as an int flag to the repository; only rules stored with this flag under template
        // 0 are considered.
        int isDefault = 1;
        List<OcpAlarmDetectRuleEntity> ruleEntityList = ocpAlarmDetectRuleRepository
                .findListByAlarmTemplateIdAndIsDefault(alarmTemplateId, isDefault);
        List<OcpAlarmDetectRule> detectRuleList = ruleEntityList.stream()
                .map(alarmModelConverter::entity2dto)
                .collect(Collectors.toList());

        //获取每个告警监控项下所有的告警规则
        //按照告警监控项的维度分类
        Map<String, List<OcpAlarmDetectRule>> alarmMetricToRulesMap = detectRuleList.stream()
                .filter(x -> StringUtils.isNotBlank(x.getAlarmMetric()))
                .collect(Collectors.groupingBy(OcpAlarmDetectRule::getAlarmMetric));

        Map<String, List<OcpAlarmDetectRule>> resultMap = new HashMap<>();
        //同一告警监控项下，只保留修改标记大于 ALL 的规则，并按修改标记降序排列
        for (Map.Entry<String, List<OcpAlarmDetectRule>> entry : alarmMetricToRulesMap.entrySet()) {
            String key = entry.getKey();
            List<OcpAlarmDetectRule> ruleList = entry.getValue();
            if (CollectionUtils.isEmpty(ruleList)) {
                continue;
            }
            // Example: if ALL has value v, rules marked v+1, null, v and v+3 become [v+3, v+1];
            // null and v fail the filter.
            List<OcpAlarmDetectRule> sortRuleList = ruleList.stream()
                    .filter(
                            x -> x.getModifyMark() != null && x.getModifyMark() > AlarmModifyMarkType.ALL.getValue())
                    .sorted(Comparator.comparingLong(OcpAlarmDetectRule::getModifyMark).reversed())
                    .collect(Collectors.toList());

            if (CollectionUtils.isEmpty(sortRuleList)) {
                continue;
            }
            resultMap.put(key, sortRuleList);
        }
        return resultMap;
    }

    /**
     * Builds an AND of equality predicates on appType, scope and metricName, one per non-empty
     * argument; with no predicates the conjunction matches all rows.
     */
    private Specification<OcpAlarmMetricMetaEntity> buildQueryAlarmMetaSpec(String appType,
            String scope,
            String metricName
    ) {
        // The intersection cast makes the lambda Serializable as well as a Specification.
        return (Specification<OcpAlarmMetricMetaEntity> & Serializable) (root, query, criteriaBuilder) -> {
            List<Predicate> predicatesList = new ArrayList<>();
            if (StringUtils.isNotEmpty(appType)) {
                predicatesList.add(criteriaBuilder.equal(root.get("appType"), appType));
            }

            if (StringUtils.isNotEmpty(scope)) {
                predicatesList.add(criteriaBuilder.equal(root.get("scope"), scope));
            }

            if (StringUtils.isNotEmpty(metricName)) {
                predicatesList.add(criteriaBuilder.equal(root.get("metricName"), metricName));
            }

            Predicate[] predicates = new Predicate[predicatesList.size()];
            return predicatesList.isEmpty() ? criteriaBuilder.conjunction()
                    : criteriaBuilder.and(predicatesList.toArray(predicates));
        };
    }

    /**
     * Returns null when no detect rule exists for the alarm type and template or when no metric
     * meta could be resolved; otherwise a metric group, possibly customized by a merge service.
     */
    @Override
    public MetricGroup getMetricGroupByAlarmType(Long alarmTemplateId,
            String alarmType,
            OcpLabels labels,
            Integer alarmLevel
    ) {
        List<OcpAlarmDetectRuleEntity> detectRules = ocpAlarmDetectRuleRepository
                .findByAlarmTypeAndAlarmTemplateId(alarmType, alarmTemplateId);
        if (CollectionUtils.isEmpty(detectRules)) {
            return null;
        }

        // A rule's alarm metric may be a comma-separated list; e.g. rules with "a,b" and "b,c"
        // yield the set {a, b, c}. Parts are not trimmed, so "a, b" yields "a" and " b".
        Set<String> alarmMetrics = detectRules.stream()
                .map(t -> Arrays.asList(t.getAlarmMetric().split(",")))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        List<OcpAlarmMetricMetaEntity> alarmMetricMetas =
                ocpAlarmMetricMetaRepository.findByAlarmMetrics(new ArrayList<>(alarmMetrics));

        MetricGroup metricGroup = buildMetricGroupByAlarmMetricMetas(alarmMetricMetas, labels);
        // A null group is returned as is, so merge services are only consulted when at least one
        // metric meta resolved.
        if (metricGroup == null || CollectionUtils.isEmpty(alarmMergeServices)) {
            return metricGroup;
        }

        // Only the first service in list order that supports the alarm type is used; a null from
        // it keeps the original group rather than trying later services.
        for (AlarmMergeService mergeService : alarmMergeServices) {
            if (!mergeService.supportsManage(alarmType)) {
                continue;
            }
            MetricGroup customized = mergeService.customizeMetricGroupForMergedAlarm(alarmType, labels, metricGroup);
            return customized == null ? metricGroup : customized;
        }
        return metricGroup;
    }

    /**
     * Maps each alarm metric meta to a monitor MetricMeta carrying calculated labels and group-by
     * labels, and wraps them in a group; returns null when none resolves.
     */
    @VisibleForTesting
    protected MetricGroup buildMetricGroupByAlarmMetricMetas(List<OcpAlarmMetricMetaEntity> alarmMetricMetas,
            OcpLabels labels
    ) {
        List<MetricMeta> metricMetas = new ArrayList<>();
        for (OcpAlarmMetricMetaEntity alarmMetricMeta : alarmMetricMetas) {
            // Metas missing class, group or metric name cannot be looked up in the monitor
            // metadata, so they are logged and skipped.
            if (alarmMetricMeta == null || !containsMetricMeta(alarmMetricMeta)) {
                log.info("alarmType {}, detectRule's alarmMetric {} is not supported",
                        alarmMetricMeta.getAppType(),
                        alarmMetricMeta.getAlarmMetric()
                );
                continue;
            }

            // If the expression has no brace, split returns the whole expression, so the full
            // string becomes the metric.
            String metric = alarmMetricMeta.getMetricExpression().split("\\{")[0];
            MetricMeta metricMeta;
            // Metrics listed in REGEX_METRICS are looked up by the stored metric name with the
            // original lookup; all others use the V2 lookup with the name cut from the expression.
            if (AlarmConstants.REGEX_METRICS.contains(metric)) {
                // 如果告警表完应对的监控项是这个的话，使用正则匹配
                metricMeta = metricMetaService.getMetricMetaByUniqueKey(alarmMetricMeta.getMetricClassName(),
                        alarmMetricMeta.getMetricGroupName(),
                        alarmMetricMeta.getMetricName(),
                        MetricDimension.EMPTY);
            } else {
                // 通过 metric 精准匹配
                metricMeta = metricMetaService.getMetricMetaByUniqueKeyV2(alarmMetricMeta.getMetricClassName(),
                        alarmMetricMeta.getMetricGroupName(),
                        metric,
                        MetricDimension.EMPTY);
            }
            // A meta with no monitor match is skipped rather than failing the whole group.
            if (metricMeta == null) {
                log.error(
                        "get metricMeta result is null, class_name={}, group_name={},metric_name={}, alarm_metric={}",
                        alarmMetricMeta.getMetricClassName(),
                        alarmMetricMeta.getMetricGroupName(),
                        alarmMetricMeta.getMetricName(),
                        alarmMetricMeta.getAlarmMetric()
                );
                continue;
            }

            // 取得该监控项的所有属性 labels，去掉空格，去掉忽略的标签
            List<String> targetLabels =
                    Arrays.asList(alarmMetricMeta.getTargetLabels().split(",")).stream().map(String::trim)
                            .filter(t -> !ignoreLabels
                                    .contains(t)).collect(Collectors.toList());
            // Labels are calculated from the filtered target labels, the meta's expression and the
            // caller's labels, then merged into one string for the metric.
            String metricLabels = AlarmLabelHelper
                    .mergeMetricLabels(AlarmLabelHelper
                            .calculateMetricLabels(targetLabels,
                                    alarmMetricMeta.getMetricExpression(),
                                    labels));

            metricMeta.setLabels(metricLabels);
            // 如果是聚合场景，需要配置 group by 标签
            metricMeta.setGroupBy(alarmMetricMeta.getTargetLabels());
            metricMetas.add(metricMeta);
        }

        // An empty result becomes null so callers can test one value for "no group".
        if (CollectionUtils.isEmpty(metricMetas)) {
            return null;
        }

        return buildMetricGroup(metricMetas);
    }

    /**
     * True only when class name, group name and metric name are all non-empty; these three form
     * the monitor lookup key.
     */
    @VisibleForTesting
    protected boolean containsMetricMeta(OcpAlarmMetricMetaEntity entity) {
        return StringUtils.isNotEmpty(entity.getMetricClassName()) && StringUtils.isNotEmpty(
                entity.getMetricGroupName()) && StringUtils.isNotEmpty(entity.getMetricName());
    }

    /**
     * Requires a non-empty list, since the single-key case reads element 0.
     */
    @VisibleForTesting
    protected MetricGroup buildMetricGroup(List<MetricMeta> metricMetas) {
        MetricGroup metricGroup = new MetricGroup();
        metricGroup.setMetrics(metricMetas);
        // 存在多个不同指标时 description/name/key 使用 "metrics"，否则使用第一个指标的值
        boolean allSameKey = metricMetas.stream().map(MetricMeta::getKey).distinct().count() <= 1L;
        String desc = metricMetas.size() > 1 && !allSameKey ? "metrics" : metricMetas.get(0).getDescription();
        String name = metricMetas.size() > 1 && !allSameKey ? "metrics" : metricMetas.get(0).getName();
        String key = metricMetas.size() > 1 && !allSameKey ? "metrics" : metricMetas.get(0).getKey();
        metricGroup.setDescription(desc);
        metricGroup.setName(name);
        metricGroup.setKey(key);
        // Always marks the group as label-bearing, since each metric received a labels string
        // above.
        metricGroup.setWithLabel(true);
        return metricGroup;
    }

    /**
     * Returns null when no meta matches; the DTO is localized but never has recommended rules.
     */
    @Override
    public OcpAlarmMetricMeta getAlarmMetricMetaByAlarmMetric(String alarmMetric) {
        OcpAlarmMetricMetaEntity entity = ocpAlarmMetricMetaRepository.findByAlarmMetric(alarmMetric);
        return entity == null ? null : entity2dtoAccordingLocale(entity, LocaleContextHolder.getLocale());
    }

    /**
     * Returns an empty list rather than null when nothing matches.
     */
    @Override
    public List<OcpAlarmMetricMeta> findByAlarmMetrics(List<String> alarmMetrics) {
        List<OcpAlarmMetricMetaEntity> entities = ocpAlarmMetricMetaRepository.findByAlarmMetrics(alarmMetrics);
        if (CollectionUtils.isEmpty(entities)) {
            return Collections.emptyList();
        }
        // The locale is re-read for each entity from the current thread's context.
        return entities.stream()
                .map(t -> entity2dtoAccordingLocale(t, LocaleContextHolder.getLocale()))
                .collect(Collectors.toList());
    }

    /**
     * An empty or null category returns all template variables; otherwise only that category.
     */
    @Override
    public OcpTemplateVariableMetas fetchAlarmTemplateVariableMetas(String category) {
        List<OcpTemplateVariableMetaEntity> entityList;
        if (StringUtils.isEmpty(category)) {
            entityList = ocpTemplateVariableMetaRepository.findAll();
        } else {
            entityList = ocpTemplateVariableMetaRepository.findByCategory(category);
        }
        Locale locale = LocaleContextHolder.getLocale();

        List<OcpTemplateVariableMeta> dtoList = entityList.stream()
                .map(entity -> entity2dtoAccordingLocale(entity, locale))
                .collect(Collectors.toList());
        OcpTemplateVariableMetas dtos = new OcpTemplateVariableMetas().contents(dtoList);
        // As in fetchAlarmMetricsMetas, the whole list comes back with page metadata derived from
        // its size.
        dtos.page(PaginationHelper.calcPage(dtoList.size(), 0, dtoList.size(), dtoList.size()));
        return dtos;
    }

    /**
     * Steps must run in order: the monitor metric must exist and be alarm-enabled before labels
     * are recommended and the DTO is built, since both read that metric's key, labels, interval
     * and unit.
     */
    @Override
    public OcpAlarmMetricMeta createAlarmMetric(OcpNewAlarmMetric newAlarmMetric) {
        AlarmMetricMeta metricMeta = metricMetaService.getAlarmMetricMeta(newAlarmMetric.getMetricMetaId());
        if (metricMeta == null) {
            throw new BadRequestException(ErrorCodes.ALARM_METRIC_ID_NOT_EXISTS, newAlarmMetric.getMetricMetaId());
        }
        if (!metricMeta.isAlarmEnabled()) {
            throw new BadRequestException(ErrorCodes.ALARM_METRIC_DISABLED, metricMeta.getKey());
        }

        // 告警标签推荐逻辑: 1. 预置表中查找同一指标下标签 2. 求交集，派生出新的标签 3. 无结果时使用默认标签
        List<OcpAlarmMetricMetaEntity> builtInMetas = ocpAlarmMetricMetaRepository.findByBuiltInByMetricId(
                newAlarmMetric.getAppType().toString(),
                newAlarmMetric.getScope().toString(),
                newAlarmMetric.getMetricMetaId());
        String targetLabels = getRecommendTargetLabels(newAlarmMetric.getAppType(),
                newAlarmMetric.getScope(),
                builtInMetas,
                metricMeta);

        OcpAlarmMetricMeta ocpAlarmMetricMeta = buildOcpAlarmMetricMeta(newAlarmMetric, metricMeta, targetLabels);

        try {
            // The saved entity is converted with the plain converter, so the returned DTO has no
            // locale fields such as name1 filled in.
            OcpAlarmMetricMetaEntity savedEntity =
                    ocpAlarmMetricMetaRepository.save(alarmModelConverter.dto2entityJpa(ocpAlarmMetricMeta));
            return alarmModelConverter.entity2dto(savedEntity);
        } catch (DataIntegrityViolationException | ConstraintViolationException exp) {
            throw new BadRequestException(ErrorCodes.ALARM_METRIC_META_SAME_NAME_EXISTS, metricMeta.getKey());
        }
    }

    /**
     * Returns the comma-joined labels the calculator derives from built-in metas, falling back to
     * the default built from the metric's own labels when there are no metas or the result is
     * empty.
     */
    @VisibleForTesting
    protected String getRecommendTargetLabels(OcpAppType appType,
            OcpAlarmScope scope,
            List<OcpAlarmMetricMetaEntity> metas,
            MetricMeta metricMeta
    ) {
        // 默认内建标签
        String defaultTargetLabels = AlarmLabelHelper
                .buildAlarmMetricTarget(appType,
                        scope,
                        Arrays.stream(metricMeta.getLabels().split(",")).collect(Collectors.toSet())
                );

        if (CollectionUtils.isEmpty(metas)) {
            return defaultTargetLabels;
        }

        // 取得内建的需要配置的 label 求解
        List<List<String>> allTargetLabels = metas.stream()
                .map(t -> Arrays.stream(t.getTargetLabels().split(",")).map(String::trim).collect(Collectors.toList()))
                .collect(Collectors.toList());
        List<String> commonTargetLabels = AlarmLabelsCalculator.getGreatestCommonDivisorLabels(allTargetLabels);
        return CollectionUtils.isEmpty(commonTargetLabels) ? defaultTargetLabels : String.join(",", commonTargetLabels);
    }

    /**
     * Assembles an unsaved, non-built-in alarm metric DTO from the request and its monitor metric,
     * with localized unit, name and description maps and a route type.
     */
    private OcpAlarmMetricMeta buildOcpAlarmMetricMeta(OcpNewAlarmMetric newAlarmMetric,
            AlarmMetricMeta metricMeta,
            String targetLabels
    ) {
        String alarmMetricName = AlarmLabelHelper.buildCustomAlarmMetric(newAlarmMetric.getAppType(),
                newAlarmMetric.getScope(),
                metricMeta.getKey()
        );

        // A plain substring test: any target label string containing one of these four names, e.g.
        // "tenant_name,foo", makes the metric ROUTED; otherwise NOT_ROUTED.
        boolean containTargets = targetLabels.contains("svr_ip") || targetLabels.contains("tenant_name")
                || targetLabels.contains("ob_cluster_name")
                || targetLabels.contains("obproxy_cluster");
        OcpAlarmMetricMeta ocpAlarmMetricMeta = new OcpAlarmMetricMeta();
        ocpAlarmMetricMeta.setAlarmMetric(alarmMetricName);
        ocpAlarmMetricMeta.setAppType(newAlarmMetric.getAppType());
        ocpAlarmMetricMeta.setMetaType(OcpAlarmMetricMetaType.METRIC);

        String appType = AlarmLabelHelper.buildApp(newAlarmMetric.getAppType(),
                newAlarmMetric.getScope(),
                metricMeta.getKey()
        );
        // Example: key cpu_usage and app value X give cpu_usage{app="X"}; fetchAlarmMetricMetas
        // and buildMetricGroupByAlarmMetricMetas recover cpu_usage by cutting at the brace.
        ocpAlarmMetricMeta.setMetricExpression(metricMeta.getKey() + String.format("{app=\"%s\"}", appType));
        // Metrics sampled more often than once a minute get a 10-second window, e.g. interval 15
        // gives 10 and interval 60 gives 60.
        ocpAlarmMetricMeta.setWindowSizeSeconds(metricMeta.getInterval() < 60 ? 10L : 60L);
        ocpAlarmMetricMeta.setMetricInterval((long) metricMeta.getInterval());
        ocpAlarmMetricMeta.setScope(newAlarmMetric.getScope());
        ocpAlarmMetricMeta.setTargetLabels(targetLabels);

        // The unit is trimmed before lookup; getUnit must be non-null. Each locale map translates
        // known units and otherwise keeps the raw unit.
        String unit = metricMeta.getUnit().trim();
        String unitZHCN = AlarmUnitHelper.ZH_CN_UNITS.containsKey(unit) ? AlarmUnitHelper.ZH_CN_UNITS.get(unit) : unit;
        String unitENUS = AlarmUnitHelper.EN_US_UNITS.containsKey(unit) ? AlarmUnitHelper.EN_US_UNITS.get(unit) : unit;
        String unitZHTW = AlarmUnitHelper.ZH_TW_UNITS.containsKey(unit) ? AlarmUnitHelper.ZH_TW_UNITS.get(unit) : unit;
        String unitJAJP = AlarmUnitHelper.JA_JP_UNITS.containsKey(unit) ? AlarmUnitHelper.JA_JP_UNITS.get(unit) : unit;

        // The unit name always uses the US English form when one exists.
        ocpAlarmMetricMeta
                .setUnitName(AlarmUnitHelper.EN_US_UNITS.containsKey(unit) ? AlarmUnitHelper.EN_US_UNITS.get(unit)
                        : unit);
        Map<String, String> unitI18n = new HashMap<>();
        PropertyI18nHelper.updateProperties(unitI18n, "unit", unitZHCN, Locale.CHINA);
        PropertyI18nHelper.updateProperties(unitI18n, "unit", unitENUS, Locale.US);
        PropertyI18nHelper.updateProperties(unitI18n, "unit", unitZHTW, Locale.TAIWAN);
        PropertyI18nHelper.updateProperties(unitI18n, "unit", unitJAJP, Locale.JAPAN);
        ocpAlarmMetricMeta.setUnitI18n(unitI18n);

        Map<String, String> nameI18n = new HashMap<>();
        // With an i18n key, each locale's name is resolved from that key; without one, the stored
        // Chinese, English and Traditional Chinese names are used, and Japanese reuses the English
        // name.
        if (StringUtils.isNotBlank(metricMeta.getNameI18nKey())) {
            PropertyI18nHelper.updateProperties(nameI18n,
                    "name",
                    i18nFieldResolver.resolve(metricMeta.getNameI18nKey(), Locale.CHINA),
                    Locale.CHINA
            );
            PropertyI18nHelper.updateProperties(nameI18n,
                    "name",
                    i18nFieldResolver.resolve(metricMeta.getNameI18nKey(), Locale.US),
                    Locale.US
            );
            PropertyI18nHelper.updateProperties(nameI18n,
                    "name",
                    i18nFieldResolver.resolve(metricMeta.getNameI18nKey(), Locale.TAIWAN),
                    Locale.TAIWAN
            );
            PropertyI18nHelper.updateProperties(nameI18n,
                    "name",
                    i18nFieldResolver.resolve(metricMeta.getNameI18nKey(), Locale.JAPAN),
                    Locale.JAPAN
            );
        } else {
            PropertyI18nHelper.updateProperties(nameI18n, "name", metricMeta.getNameCn(), Locale.CHINA);
            PropertyI18nHelper.updateProperties(nameI18n, "name", metricMeta.getNameEn(), Locale.US);
            PropertyI18nHelper.updateProperties(nameI18n, "name", metricMeta.getNameTw(), Locale.TAIWAN);
            PropertyI18nHelper.updateProperties(nameI18n, "name", metricMeta.getNameEn(), Locale.JAPAN);
        }
        ocpAlarmMetricMeta.setNameI18n(nameI18n);

        Map<String, String> descriptionI18 = new HashMap<>();
        // Descriptions follow the same rule as names: resolve the key per locale when present,
        // else use stored text with English standing in for Japanese.
        if (StringUtils.isNotBlank(metricMeta.getDescriptionI18nKey())) {
            PropertyI18nHelper.updateProperties(descriptionI18,
                    "description",
                    i18nFieldResolver.resolve(metricMeta.getDescriptionI18nKey(), Locale.CHINA),
                    Locale.CHINA
            );
            PropertyI18nHelper.updateProperties(descriptionI18,
                    "description",
                    i18nFieldResolver.resolve(metricMeta.getDescriptionI18nKey(), Locale.US),
                    Locale.US
            );
            PropertyI18nHelper.updateProperties(descriptionI18,
                    "description",
                    i18nFieldResolver.resolve(metricMeta.getDescriptionI18nKey(), Locale.TAIWAN),
                    Locale.TAIWAN
            );
            PropertyI18nHelper.updateProperties(descriptionI18,
                    "description",
                    i18nFieldResolver.resolve(metricMeta.getDescriptionI18nKey(), Locale.JAPAN),
                    Locale.JAPAN
            );
        } else {
            PropertyI18nHelper
                    .updateProperties(descriptionI18, "description", metricMeta.getDescriptionCn(), Locale.CHINA);
            PropertyI18nHelper.updateProperties(descriptionI18, "description", metricMeta.getDescriptionEn(), Locale.US);
            PropertyI18nHelper
                    .updateProperties(descriptionI18, "description", metricMeta.getDescriptionTw(), Locale.TAIWAN);
            PropertyI18nHelper.updateProperties(descriptionI18, "description", metricMeta.getDescriptionEn(),
                    Locale.JAPAN
            );
        }
        ocpAlarmMetricMeta.setDescriptionI18n(descriptionI18);
        ocpAlarmMetricMeta.setMetricInterval((long) metricMeta.getInterval());
        ocpAlarmMetricMeta.setMetricMetaId(newAlarmMetric.getMetricMetaId());
        ocpAlarmMetricMeta.setMetricClassName(metricMeta.getClassName());
        ocpAlarmMetricMeta.setMetricGroupName(metricMeta.getGroupName());
        ocpAlarmMetricMeta.setMetricName(metricMeta.getName());
        ocpAlarmMetricMeta.setIsBuiltIn(false);
        ocpAlarmMetricMeta.setRouteType(containTargets ? QueryRouteType.ROUTED : QueryRouteType.NOT_ROUTED);
        return ocpAlarmMetricMeta;
    }

    /**
     * Delegates to the helper; this service adds nothing to the list.
     */
    @Override
    public List<LogAlarmLevel> getLogAlarmLevels() {
        return logAlarmLevelHelper.getLogAlarmLevels();
    }

    public void findByAppType(String appType) {}

    /**
     * Converts every meta with the given metric name using the current locale, without recommended
     * rules.
     */
    public List<OcpAlarmMetricMeta> findByMetricName(String metricName) {
        List<OcpAlarmMetricMetaEntity> entities = ocpAlarmMetricMetaRepository.findByMetricName(metricName);
        return entities.stream()
                .map(t -> entity2dtoAccordingLocale(t, LocaleContextHolder.getLocale()))
                .collect(Collectors.toList());
    }

    /**
     * Returns the int result the repository reports for the delete.
     */
    public int deleteByMetricName(String metricName) {
        return ocpAlarmMetricMetaRepository.deleteByMetricName(metricName);
    }

}
