/*
 * Converts between stored entities (metadb repository rows and monitordb aggregate rows) and the
 * alarm model objects used by services, covering events, records, history, detect rules,
 * templates, rules, filters, groups, channels, subscriptions, notifications, metric metadata and
 * tasks. Most methods first copy same-named properties with the shared Jackson ObjectMapper's
 * convertValue, then fill the fields stored as JSON or YAML text through AlarmJsonConverter or the
 * YAML mapper. Localized properties go through resolveI18n, which combines a stored JSON map, an
 * i18n key and the optional I18nFieldResolver bean. Reading picks one value for the caller's
 * locale; writing merges the edited value back into the stored map through PropertyI18nHelper.
 * Failures to parse inhibit-rule YAML or plain alarm expressions are logged, and the conversion
 * still returns its object.
 */
package com.veldevel.ocp.alarm.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.alarm.core.detect.parser.ParseException;
import com.veldevel.ocp.alarm.helper.AlarmExpressionHelper;
import com.veldevel.ocp.alarm.helper.AlarmI18nHelper;
import com.veldevel.ocp.alarm.helper.ConditionalExecutor;
import com.veldevel.ocp.alarm.helper.PropertyI18nHelper;
import com.veldevel.ocp.alarm.metadb.repo.AlarmMetricEntity;
import com.veldevel.ocp.alarm.metadb.repo.CombineAlarmDetectRuleDo;
import com.veldevel.ocp.alarm.metadb.repo.EventSnapshotEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmChannelEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmDetectRuleEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventHistoryEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventRecordEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmFilterEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmGroupEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmInhibitEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmMetricMetaEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmRuleEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmSubscriptionEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmTemplateEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpGlobalTaskEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpTemplateVariableMetaEntity;
import com.veldevel.ocp.alarm.metadb.repo.ScopeAlarmDetectRuleDo;
import com.veldevel.ocp.alarm.model.AlarmExpression;
import com.veldevel.ocp.alarm.model.AlarmRecord;
import com.veldevel.ocp.alarm.model.EventMetric;
import com.veldevel.ocp.alarm.model.EventSnapshot;
import com.veldevel.ocp.alarm.model.ExpressionType;
import com.veldevel.ocp.alarm.model.InhibitRule;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmDetectRule;
import com.veldevel.ocp.alarm.model.OcpAlarmFilter;
import com.veldevel.ocp.alarm.model.OcpAlarmGroup;
import com.veldevel.ocp.alarm.model.OcpAlarmInhibit;
import com.veldevel.ocp.alarm.model.OcpAlarmMessageType;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMeta;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpAlarmTemplate;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpBuildInLabels;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpEventSnapshot;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.model.OcpNotification;
import com.veldevel.ocp.alarm.model.OcpSubscription;
import com.veldevel.ocp.alarm.model.OcpTemplateVariableMeta;
import com.veldevel.ocp.alarm.model.OcpTestNotification;
import com.veldevel.ocp.alarm.model.SqlAggregateData;
import com.veldevel.ocp.alarm.monitordb.SqlAggregateDataEntity;
import com.veldevel.ocp.alarm.utils.task.TaskInfo;
import com.veldevel.ocp.common.json.JacksonFactory;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.ListUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.I18nFieldResolver;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring bean with no per-call state: the mappers and converter in its fields are reused by every
 * conversion, and only i18nFieldResolver comes from the container.
 */
@Component
@Slf4j
public class AlarmModelConverter {

    /**
     * Does the property-by-name copy in nearly every conversion. Fields whose stored form is JSON
     * text differ in type between entity and model, so each method sets those fields itself after
     * convertValue.
     */
    private ObjectMapper objectMapper = JacksonFactory.jsonMapper();

    /**
     * Built directly rather than injected. It handles every JSON text column here (labels,
     * targets, conditions, rules, i18n maps) in both directions.
     */
    private AlarmJsonConverter alarmJsonConverter = new AlarmJsonConverter();

    /**
     * Static and shared by all instances. Only the inhibit entity conversion reads with it.
     */
    private static ObjectMapper yamlMapper = JacksonFactory.yamlMapper();

    /**
     * Optional dependency: when no I18nFieldResolver bean exists this stays null, and
     * i18nMessageResolver then hands a null resolver to the helpers.
     */
    @Autowired(required = false)
    private I18nFieldResolver i18nFieldResolver;

    /**
     * 通用的 I18n 解析方法，根据 JSON 值和国际化资源键解析本地化值。
     *
     * @param jsonValue    原始 JSON 值
     * @param i18nKey      国际化资源键
     * @param propertyName 属性名称（如 "name"、"description" 等）
     * @return 国际化属性映射表
     */
    public Map<String, String> resolveI18n(String jsonValue, String i18nKey, String propertyName) {
        return AlarmI18nHelper.resolveI18nField(
                jsonValue, i18nKey, propertyName,
                i18nMessageResolver());
    }

    /**
     * Builds a localized property map from an i18n key alone, with no stored JSON to start from.
     * It uses the same optional resolver as resolveI18n.
     */
    public Map<String, String> buildI18nMapFromKey(String i18nKey, String propertyName) {
        return AlarmI18nHelper.buildI18nMapFromKey(i18nKey, propertyName, i18nMessageResolver());
    }

    /**
     * Adapts the resolver bean to the (key, locale) -> message function the helpers expect. It is
     * rebuilt on each call and is null when the bean is absent.
     */
    private BiFunction<String, Locale, String> i18nMessageResolver() {
        return i18nFieldResolver != null ? (key, locale) -> i18nFieldResolver.resolve(key, locale) : null;
    }

    /**
     * Takes a snapshot of an alarm's current level, status and labels as a new record. createTime
     * is the conversion time, not a time taken from the alarm. Labels are serialized to JSON, and
     * status uses toString, so status must be non-null.
     */
    public OcpAlarmEventRecordEntity alarm2recordEntity(OcpAlarm alarm) {
        return OcpAlarmEventRecordEntity.builder()
                .alarmId(alarm.getId())
                .level(alarm.getLevel())
                .status(alarm.getStatus().toString())
                .createTime(OffsetDateTime.now())
                .labelsJson(alarmJsonConverter.toJson(alarm.getLabels()))
                .build();
    }

    /**
     * Same record shape as alarm2recordEntity, built from a persisted event. The event's id
     * becomes alarmId, and labelsJson is copied as text without being parsed again.
     */
    public OcpAlarmEventRecordEntity event2recordEntity(OcpAlarmEventEntity event) {
        return OcpAlarmEventRecordEntity.builder()
                .alarmId(event.getId())
                .level(event.getLevel())
                .status(event.getStatus().toString())
                .createTime(OffsetDateTime.now())
                .labelsJson(event.getLabelsJson())
                .build();
    }

    public AlarmRecord entity2dto(OcpAlarmEventRecordEntity entity) {
        // Copies the scalar record fields. The labels JSON text cannot map onto the labels object
        // by name, so it is parsed separately below.
        AlarmRecord dto = objectMapper.convertValue(entity, AlarmRecord.class);
        ConditionalExecutor.ifNotNull(dto, t -> {
            dto.setLabels(alarmJsonConverter.toOcpLabels(entity.getLabelsJson()));
        });
        return dto;
    }

    /**
     * Reads an inhibit definition for display in the given locale. The stored rule is YAML text
     * and is parsed into InhibitRule. Name and description are each reduced to a single string for
     * the locale.
     */
    public OcpAlarmInhibit entity2dto(OcpAlarmInhibitEntity entity, Locale locale) {
        OcpAlarmInhibit dto = objectMapper.convertValue(entity, OcpAlarmInhibit.class);
        try {
            // On a parse failure the error is logged together with the whole entity. The
            // inhibitRule field then keeps whatever convertValue produced, and the method still
            // goes on to resolve the name and description.
            InhibitRule inhibitRule = yamlMapper.readValue(entity.getInhibitRuleYaml(), InhibitRule.class);
            dto.setInhibitRule(inhibitRule);
        } catch (JsonProcessingException e) {
            log.error("parse yaml {} got error", entity, e);
        }
        Map<String, String> names = resolveI18n(entity.getNameI18nJson(), entity.getNameI18nKey(), "name");
        // Picks the value for locale, falling back to another available value according to
        // getPropertyOrAnyDefault, so a missing translation does not leave the name empty when any
        // translation exists.
        String name = PropertyI18nHelper.getPropertyOrAnyDefault(names, "name", locale);
        dto.setName(name);
        Map<String, String> descs = resolveI18n(entity.getDescriptionI18nJson(), entity.getDescriptionI18nKey(),
                "description");
        String desc = PropertyI18nHelper.getPropertyOrAnyDefault(descs, "description", locale);
        dto.setDescription(desc);
        return dto;
    }

    /**
     * Writes the rule back through AlarmJsonConverter.toJson into the inhibitRuleYaml column. The
     * entity2dto above reads that column with the YAML mapper.
     */
    public OcpAlarmInhibitEntity dto2entity(OcpAlarmInhibit dto, Locale locale) {
        OcpAlarmInhibitEntity entity = objectMapper.convertValue(dto, OcpAlarmInhibitEntity.class);
        entity.setInhibitRuleYaml(alarmJsonConverter.toJson(dto.getInhibitRule()));
        return entity;
    }

    /**
     * Copies an active event into a history row. The event's own id is kept as alarmId, while id
     * is cleared so the history row does not reuse the event's primary key.
     */
    public OcpAlarmEventHistoryEntity event2History(OcpAlarmEventEntity entity) {
        OcpAlarmEventHistoryEntity history = objectMapper.convertValue(entity, OcpAlarmEventHistoryEntity.class);
        history.setAlarmId(entity.getId());
        history.setId(null);
        return history;
    }

    /**
     * Straight property-by-name copies. Both snapshot and metric types are converted without any
     * JSON column handling.
     */
    public EventSnapshot entity2Dto(EventSnapshotEntity entity) {
        return objectMapper.convertValue(entity, EventSnapshot.class);
    }

    public EventMetric entity2Dto(AlarmMetricEntity entity) {
        return objectMapper.convertValue(entity, EventMetric.class);
    }

    /**
     * Inverse of entity2dto(OcpAlarmEventRecordEntity): scalar fields are copied, then labels are
     * serialized back into labelsJson.
     */
    public OcpAlarmEventRecordEntity dto2entity(AlarmRecord dto) {
        OcpAlarmEventRecordEntity entity = objectMapper.convertValue(dto, OcpAlarmEventRecordEntity.class);
        ConditionalExecutor.ifNotNull(entity, t -> {
            entity.setLabelsJson(alarmJsonConverter.toJson(dto.getLabels()));
        });
        return entity;
    }

    public EventSnapshotEntity dto2entity(OcpEventSnapshot dto) {
        return objectMapper.convertValue(dto, EventSnapshotEntity.class);
    }

    /**
     * Loads an active event as an alarm. Labels come from labelsJson, and all other fields are
     * copied by property name.
     */
    public OcpAlarm entity2dto(OcpAlarmEventEntity entity) {
        OcpAlarm dto = objectMapper.convertValue(entity, OcpAlarm.class);
        ConditionalExecutor.ifNotNull(dto, t -> {
            dto.setLabels(alarmJsonConverter.toOcpLabels(entity.getLabelsJson()));
        });
        return dto;
    }

    /**
     * Inverse of entity2dto(OcpAlarmEventEntity), used when saving an alarm as an event row.
     */
    public OcpAlarmEventEntity dto2entityJpa(OcpAlarm dto) {
        OcpAlarmEventEntity entity = objectMapper.convertValue(dto, OcpAlarmEventEntity.class);
        ConditionalExecutor.ifNotNull(entity, t -> {
            entity.setLabelsJson(alarmJsonConverter.toJson(dto.getLabels()));
        });
        return entity;
    }

    /**
     * Reads a history row back as an alarm. The history row's own id is replaced by alarmId, so
     * callers get the same alarm id whether the alarm was read from events or history. This
     * reverses the swap done in event2History.
     */
    public OcpAlarm entity2dto(OcpAlarmEventHistoryEntity entity) {
        OcpAlarm dto = objectMapper.convertValue(entity, OcpAlarm.class);
        ConditionalExecutor.ifNotNull(dto, t -> {
            dto.setLabels(alarmJsonConverter.toOcpLabels(entity.getLabelsJson()));
        });
        dto.setId(dto.getAlarmId());
        return dto;
    }

    /**
     * Copies an alarm into a history row with its labels serialized. Unlike event2History, id and
     * alarmId are left exactly as convertValue set them.
     */
    public OcpAlarmEventHistoryEntity dto2Jpaentity(OcpAlarm dto) {
        OcpAlarmEventHistoryEntity entity = objectMapper.convertValue(dto, OcpAlarmEventHistoryEntity.class);
        ConditionalExecutor.ifNotNull(entity, t -> {
            entity.setLabelsJson(alarmJsonConverter.toJson(dto.getLabels()));
        });
        return entity;
    }

    /**
     * Builds a detect rule from a joined rule-and-template row. Alarm targets come from the
     * template when a template is linked (id > 0). Otherwise they come from the rule's own
     * targets, and only if that JSON is non-empty. For example, with alarmTemplateId 7 the
     * template targets are used even when the rule row has its own targets, while with a null id
     * the id becomes 0 and the rule's targets are used.
     */
    public OcpAlarmDetectRule combineEntity2dto(CombineAlarmDetectRuleDo entity) {
        OcpAlarmDetectRule dto = getOcpAlarmDetectRule(entity);
        // A null template id is normalized to 0L. The comparison below needs this, because
        // unboxing a null Long there would throw.
        if (dto.getAlarmTemplateId() == null) {
            dto.setAlarmTemplateId(0L);
        }
        if (dto.getAlarmTemplateId() > 0L) {
            dto.setAlarmTargets(alarmJsonConverter.toAlarmTargets(entity.getTemplateAlarmTargetsJson()));
        } else {
            if (StringUtils.isNotEmpty(entity.getRuleAlarmTargetsJson())) {
                dto.setAlarmTargets(alarmJsonConverter.toAlarmTargets(entity.getRuleAlarmTargetsJson()));
            }
        }
        // The expression column holds different formats per type. LOG expressions are JSON decoded
        // into a log alarm, while METRIC and LOGSTAT expressions are plain text parsed into an
        // AlarmExpression. Any other type leaves both fields unset and keeps only the raw
        // expression.
        if (ExpressionType.LOG.equals(ExpressionType.fromValue(entity.getExpressionType()))) {
            dto.setLogAlarm(alarmJsonConverter.toLogAlarm(entity.getExpression()));
        } else if (ExpressionType.METRIC.equals(ExpressionType.fromValue(entity.getExpressionType())) ||
                ExpressionType.LOGSTAT.equals(ExpressionType.fromValue(entity.getExpressionType()))) {
            // A malformed expression is logged and skipped, so the rule is still returned with
            // alarmExpression unset rather than failing the whole load.
            try {
                AlarmExpression alarmExpr = AlarmExpressionHelper.parsePlainExpression(entity.getExpression());
                dto.setAlarmExpression(alarmExpr);
            } catch (ParseException e) {
                log.error("parse expr {} failed", entity.getExpression(), e);
            }
        }
        return dto;
    }

    /**
     * Maps the scalar columns of a joined row. Unlike the OcpAlarmDetectRuleEntity overload below,
     * it sets neither createTime nor modifyMark, and expressionType is converted from its stored
     * value through ExpressionType.fromValue.
     */
    public OcpAlarmDetectRule getOcpAlarmDetectRule(CombineAlarmDetectRuleDo entity) {
        return OcpAlarmDetectRule.builder()
                .id(entity.getId())
                .alarmType(entity.getAlarmType())
                .alarmTemplateId(entity.getAlarmTemplateId())
                .expressionType(ExpressionType.fromValue(entity.getExpressionType()))
                .expression(entity.getExpression())
                .alarmMetric(entity.getAlarmMetric())
                .level(entity.getLevel())
                .durationSeconds(entity.getDurationSeconds())
                .evaluationIntervalSeconds(entity.getEvaluationIntervalSeconds())
                .resolveTimeoutSeconds(entity.getResolveTimeoutSeconds())
                .isDefault(entity.getIsDefault())
                .updateTime(entity.getUpdateTime())
                .build();
    }

    /**
     * Same expression dispatch as combineEntity2dto. Here the base fields come from a by-name copy
     * of the scoped row, and no template/target selection is done.
     */
    public OcpAlarmDetectRule entityJpa2dto(ScopeAlarmDetectRuleDo entity) {
        OcpAlarmDetectRule dto = objectMapper.convertValue(entity, OcpAlarmDetectRule.class);
        if (ExpressionType.LOG.equals(ExpressionType.fromValue(entity.getExpressionType()))) {
            dto.setLogAlarm(alarmJsonConverter.toLogAlarm(entity.getExpression()));
        } else if (ExpressionType.METRIC.equals(ExpressionType.fromValue(entity.getExpressionType())) ||
                ExpressionType.LOGSTAT.equals(ExpressionType.fromValue(entity.getExpressionType()))) {
            try {
                AlarmExpression alarmExpr = AlarmExpressionHelper.parsePlainExpression(entity.getExpression());
                dto.setAlarmExpression(alarmExpr);
            } catch (ParseException e) {
                log.error("parse expr {} failed", entity.getExpression(), e);
            }
        }
        return dto;
    }

    /**
     * Loads a stored detect rule. The scalar fields come from the builder overload below, then the
     * expression is decoded by type as in the other detect-rule readers.
     */
    public OcpAlarmDetectRule entity2dto(OcpAlarmDetectRuleEntity entity) {
        OcpAlarmDetectRule dto = getOcpAlarmDetectRule(entity);
        if (ExpressionType.LOG.equals(ExpressionType.fromValue(entity.getExpressionType()))) {
            dto.setLogAlarm(alarmJsonConverter.toLogAlarm(entity.getExpression()));
        } else if (ExpressionType.METRIC.equals(ExpressionType.fromValue(entity.getExpressionType())) ||
                ExpressionType.LOGSTAT.equals(ExpressionType.fromValue(entity.getExpressionType()))) {
            try {
                AlarmExpression alarmExpr = AlarmExpressionHelper.parsePlainExpression(entity.getExpression());
                dto.setAlarmExpression(alarmExpr);
            } catch (ParseException e) {
                log.error("parse expr {} failed", entity.getExpression(), e);
            }
        }
        return dto;
    }

    /**
     * Also copies createTime and modifyMark, which the CombineAlarmDetectRuleDo overload leaves
     * out.
     */
    public OcpAlarmDetectRule getOcpAlarmDetectRule(OcpAlarmDetectRuleEntity entity) {
        return OcpAlarmDetectRule.builder()
                .id(entity.getId())
                .alarmType(entity.getAlarmType())
                .alarmTemplateId(entity.getAlarmTemplateId())
                .expressionType(ExpressionType.fromValue(entity.getExpressionType()))
                .expression(entity.getExpression())
                .alarmMetric(entity.getAlarmMetric())
                .level(entity.getLevel())
                .durationSeconds(entity.getDurationSeconds())
                .evaluationIntervalSeconds(entity.getEvaluationIntervalSeconds())
                .resolveTimeoutSeconds(entity.getResolveTimeoutSeconds())
                .isDefault(entity.getIsDefault())
                .createTime(entity.getCreateTime())
                .updateTime(entity.getUpdateTime())
                .modifyMark(entity.getModifyMark())
                .build();
    }

    /**
     * Prepares a detect rule for saving. For LOG rules, the expression column is overwritten with
     * the log alarm serialized to JSON, which is the format the readers above decode with
     * toLogAlarm. Other types keep the expression copied by name.
     */
    public OcpAlarmDetectRuleEntity dto2entity(OcpAlarmDetectRule dto) {
        OcpAlarmDetectRuleEntity entity = objectMapper.convertValue(dto, OcpAlarmDetectRuleEntity.class);
        if (ExpressionType.LOG.equals(dto.getExpressionType())) {
            entity.setExpression(alarmJsonConverter.toJson(alarmJsonConverter.toLogAlarm(dto.getLogAlarm())));
        }
        // Every rule saved through this method is stored as non-default, whatever the incoming
        // isDefault value.
        entity.setIsDefault(false);
        return entity;
    }

    /**
     * Reads a template for the given locale. The name and description are each chosen by walking
     * the requested locale, then US, CHINA, TAIWAN and JAPAN. The chosen value is then written
     * back into the map under the requested locale, so the returned i18n maps contain an entry for
     * that locale whenever a value was found.
     */
    public OcpAlarmTemplate entity2dto(OcpAlarmTemplateEntity entity, Locale locale) {
        OcpAlarmTemplate dto = objectMapper.convertValue(entity, OcpAlarmTemplate.class);
        ConditionalExecutor.ifNotNull(dto, t -> {
            dto.setAlarmTargets(alarmJsonConverter.toAlarmTargets(entity.getAlarmTargetsJson()));
            // name
            Map<String, String> nameI18n = resolveI18n(entity.getNameI18nJson(), entity.getNameI18nKey(), "name");
            String name = PropertyI18nHelper.getPropertyOrAnyDefault(nameI18n, "name",
                    Arrays.asList(locale, Locale.US, Locale.CHINA, Locale.TAIWAN, Locale.JAPAN));
            PropertyI18nHelper.updateProperties(nameI18n, "name", name, locale);
            dto.setNameI18n(nameI18n);
            dto.setName(name);
            // Alarm types are the distinct types of the template's detect rules. They are
            // collected through a Set, so duplicates collapse and the list order is not defined. A
            // null or empty rule collection gives an empty list.
            dto.setAlarmTypes(CollectionUtils.isEmpty(entity.getAlarmDetectRules()) ? Collections.emptyList() :
                    new ArrayList<>(entity.getAlarmDetectRules().stream()
                            .map(detectRule -> detectRule.getAlarmType()).collect(Collectors.toSet())));
            // description
            Map<String, String> descriptionI18n = resolveI18n(entity.getDescriptionI18nJson(),
                    entity.getDescriptionI18nKey(), "description");
            String description = PropertyI18nHelper.getPropertyOrAnyDefault(descriptionI18n, "description",
                    Arrays.asList(locale, Locale.US, Locale.CHINA, Locale.TAIWAN, Locale.JAPAN));
            PropertyI18nHelper.updateProperties(descriptionI18n, "description", description, locale);
            dto.setDescriptionI18n(descriptionI18n);
            dto.setDescription(description);
        });
        return dto;
    }

    /**
     * Prepares a template for saving. The dto's i18n maps are replaced in place: with the stored
     * translations of currentEntity when one is given, or with empty maps for a new template. The
     * edited name and description are then merged in under locale. The caller's dto is therefore
     * modified as a side effect.
     */
    public OcpAlarmTemplateEntity dto2entity(OcpAlarmTemplate dto, OcpAlarmTemplateEntity currentEntity, Locale locale) {
        OcpAlarmTemplateEntity entity = objectMapper.convertValue(dto, OcpAlarmTemplateEntity.class);
        entity.setAlarmTargetsJson(alarmJsonConverter.toJson(dto.getAlarmTargets()));
        if (currentEntity != null) {
            dto.setNameI18n(
                    resolveI18n(currentEntity.getNameI18nJson(), currentEntity.getNameI18nKey(), "name"));
            dto.setDescriptionI18n(
                    resolveI18n(currentEntity.getDescriptionI18nJson(),
                            currentEntity.getDescriptionI18nKey(), "description"));
        } else {
            dto.setNameI18n(new HashMap<>());
            dto.setDescriptionI18n(new HashMap<>());
        }
        // updatePropertiesJson receives the previously stored translations plus the new value for
        // locale, so translations for other locales are passed along with the edit rather than
        // dropped.
        entity.setNameI18nJson(PropertyI18nHelper.updatePropertiesJson(dto.getNameI18n(), "name", dto.getName(), locale));
        entity.setDescriptionI18nJson(
                PropertyI18nHelper.updatePropertiesJson(dto.getDescriptionI18n(), "description", dto.getDescription(), locale));
        return entity;
    }

    /**
     * Loads an alarm rule with its three localized text properties kept as maps rather than
     * reduced to one locale. The JSON property keys used here (name, summary_template,
     * description_template) must match those written by dto2entityJpa.
     */
    public OcpAlarmRule entityJpa2dto(OcpAlarmRuleEntity entity) {
        OcpAlarmRule dto = objectMapper.convertValue(entity, OcpAlarmRule.class);
        ConditionalExecutor.ifNotNull(dto, t -> {
            dto.setTargetLabels(alarmJsonConverter.toStringList(entity.getTargetLabelsJson()));
            dto.setAlarmTargets(alarmJsonConverter.toAlarmTargets(entity.getAlarmTargets()));
        });
        dto.setNameI18n(resolveI18n(entity.getNameI18n(), entity.getNameI18nKey(), "name"));
        dto.setSummaryTemplateI18n(resolveI18n(entity.getSummaryTemplateI18n(),
                entity.getSummaryTemplateI18nKey(), "summary_template"));
        dto.setDescriptionTemplateI18n(resolveI18n(entity.getDescriptionTemplateI18n(),
                entity.getDescriptionTemplateI18nKey(), "description_template"));
        return dto;
    }

    /**
     * Prepares an alarm rule for saving. The match conditions are always stored as an empty JSON
     * array, whatever the dto holds. Each localized property is rebuilt from the dto's own i18n
     * map and key, then the chosen text is merged in under locale.
     */
    public OcpAlarmRuleEntity dto2entityJpa(OcpAlarmRule dto, Locale locale) {
        OcpAlarmRuleEntity entity = objectMapper.convertValue(dto, OcpAlarmRuleEntity.class);
        ConditionalExecutor.ifNotNull(entity, t -> {
            entity.setTargetLabelsJson(alarmJsonConverter.toJson(dto.getTargetLabels()));
            entity.setAlarmTargets(alarmJsonConverter.toJson(dto.getAlarmTargets()));
            entity.setMatchConditionsJson("[]");
        });
        Map<String, String> nameI18n =
                resolveI18n(JsonUtils.toJsonString(dto.getNameI18n()), dto.getNameI18nKey(), "name");
        Map<String, String> summaryTemplateI18n =
                resolveI18n(JsonUtils.toJsonString(dto.getSummaryTemplateI18n()),
                        dto.getSummaryTemplateI18nKey(), "summary_template");
        Map<String, String> descriptionTemplateI18n =
                resolveI18n(JsonUtils.toJsonString(dto.getDescriptionTemplateI18n()),
                        dto.getDescriptionTemplateI18nKey(), "description_template");
        // Name fallback: name when non-empty, else name1. Summary fallback: summaryTemplate, then
        // summaryTemplate1, then the fixed "${alarm_target} ${alarm_name}" template. Description
        // fallback: descriptionTemplate, else descriptionTemplate1, with no fixed default.
        entity.setNameI18n(PropertyI18nHelper.updatePropertiesJson(nameI18n, "name",
                !StringUtils.isEmpty(dto.getName()) ? dto.getName() : dto.getName1(), locale));
        entity.setSummaryTemplateI18n(PropertyI18nHelper.updatePropertiesJson(summaryTemplateI18n, "summary_template",
                StringUtils.isNotEmpty(dto.getSummaryTemplate()) ? dto.getSummaryTemplate()
                        : (StringUtils.isNotEmpty(dto.getSummaryTemplate1()) ? dto.getSummaryTemplate1()
                                : "${alarm_target} ${alarm_name}"),
                locale));
        entity.setDescriptionTemplateI18n(PropertyI18nHelper.updatePropertiesJson(descriptionTemplateI18n, "description_template",
                !StringUtils.isEmpty(dto.getDescriptionTemplate()) ? dto.getDescriptionTemplate()
                        : dto.getDescriptionTemplate1(),
                locale));
        return entity;
    }

    /**
     * Loads a filter and decodes its JSON columns.
     */
    public OcpAlarmFilter entity2dto(OcpAlarmFilterEntity entity) {
        OcpAlarmFilter dto = objectMapper.convertValue(entity, OcpAlarmFilter.class);
        ConditionalExecutor.ifNotNull(dto, t -> {
            dto.setMatchConditions(alarmJsonConverter.toOcpMatchCondition(entity.getMatchConditionsJson()));
            dto.setAlarmTargets(alarmJsonConverter.toAlarmTargets(entity.getAlarmTargetsJson()));
            dto.setAlarmLabels(alarmJsonConverter.toOcpLabels(entity.getAlarmLabelsJson()));
            dto.setAlarmTypes(alarmJsonConverter.toStringList(entity.getAlarmTypesJson()));
            // Status is derived, not stored: a filter whose untilAt is earlier than the moment of
            // conversion reads as EXPIRED, otherwise VALID. The same entity can therefore convert
            // differently at different times. untilAt must be set for this line.
            dto.setStatus(t.getUntilAt().isBefore(OffsetDateTime.now()) ? OcpAlarmFilter.AlarmFilterStatus.EXPIRED
                    : OcpAlarmFilter.AlarmFilterStatus.VALID);
            dto.setFilterTimeRange(alarmJsonConverter.toOcpAlarmFilterTimeRanges(entity.getFilterTimeRangeJson()));
        });
        return dto;
    }

    /**
     * Serializes each structured filter field back into its JSON column. The time range is written
     * with "{}" as the default passed to toJsonByDefault.
     */
    public OcpAlarmFilterEntity dto2entity(OcpAlarmFilter dto) {
        OcpAlarmFilterEntity entity = objectMapper.convertValue(dto, OcpAlarmFilterEntity.class);
        ConditionalExecutor.ifNotNull(entity, t -> {
            entity.setMatchConditionsJson(alarmJsonConverter.toJson(dto.getMatchConditions()));
            entity.setAlarmTargetsJson(alarmJsonConverter.toJson(dto.getAlarmTargets()));
            entity.setAlarmLabelsJson(alarmJsonConverter.toJson(dto.getAlarmLabels()));
            entity.setAlarmTypesJson(alarmJsonConverter.toJson(dto.getAlarmTypes()));
            entity.setFilterTimeRangeJson(alarmJsonConverter.toJsonByDefault(dto.getFilterTimeRange(), "{}"));
        });
        return entity;
    }

    /**
     * Builds a group for the given locale. Alarm types are supplied by the caller rather than
     * decoded from the entity. The audit fields are set one by one after the builder.
     */
    public OcpAlarmGroup entity2dto(OcpAlarmGroupEntity entity, List<String> alarmTypes, Locale locale) {
        OcpAlarmGroup dto = OcpAlarmGroup.builder()
                .id(entity.getId())
                .name(entity.getName())
                .isBuildIn(entity.getIsBuildIn())
                .build();
        dto.setGmtCreate(entity.getGmtCreate());
        dto.setGmtModified(entity.getGmtModified());
        dto.setCreatedBy(entity.getCreatedBy());
        dto.setModifiedBy(entity.getModifiedBy());
        // originalName keeps the stored name, with null turned into an empty string by
        // defaultString. The localized name below only replaces name when it is non-empty, so a
        // group with no translations still shows its stored name.
        dto.setOriginalName(StringUtils.defaultString(entity.getName()));
        Map<String, String> names = resolveI18n(entity.getNameI18nJson(), entity.getNameI18nKey(), "name");
        String name = PropertyI18nHelper.getPropertyOrAnyDefault(names, "name", locale);
        dto.setNameI18n(names);
        if (StringUtils.isNotEmpty(name)) {
            dto.setName(name);
        }
        ConditionalExecutor.ifNotNull(dto, t -> {
            dto.setAlarmTypes(alarmTypes);
        });
        return dto;
    }

    /**
     * Prepares a group for saving, using the same in-place merge as the template dto2entity. The
     * stored translations of currentEntity, or an empty map for a new group, are combined with the
     * edited name for locale.
     */
    public OcpAlarmGroupEntity dto2entity(OcpAlarmGroup dto, OcpAlarmGroupEntity currentEntity, Locale locale) {
        OcpAlarmGroupEntity entity = objectMapper.convertValue(dto, OcpAlarmGroupEntity.class);
        entity.setAlarmTypesJson(alarmJsonConverter.toJson(dto.getAlarmTypes()));
        if (currentEntity != null) {
            dto.setNameI18n(resolveI18n(currentEntity.getNameI18nJson(), currentEntity.getNameI18nKey(), "name"));
        } else {
            dto.setNameI18n(new HashMap<>());
        }
        entity.setNameI18nJson(
                PropertyI18nHelper.updatePropertiesJson(dto.getNameI18n(), "name", dto.getName(), locale));
        return entity;
    }

    /**
     * Loads a channel with every localized property kept as a full map. The four per-locale
     * property maps start empty, so callers receive empty maps instead of nulls there.
     */
    public OcpChannel entity2dto(OcpAlarmChannelEntity entity) {
        OcpChannel dto = objectMapper.convertValue(entity, OcpChannel.class);
        ConditionalExecutor.ifNotNull(dto, t -> {
            dto.setAggregationEnabled(entity.getAggregationEnabled());
            dto.setRecoverAggregationEnabled(entity.getRecoverAggregationEnabled());
            dto.setAggregationRule(alarmJsonConverter.toOcpAggregationRule(entity.getAggregationRuleJson()));
            dto.setRecoverAggregationRule(
                    alarmJsonConverter.toOcpAggregationRule(entity.getRecoverAggregationRuleJson()));
            dto.setChannelSettings(alarmJsonConverter.toOcpChannelSettings(entity.getChannelSettingsJson()));
            dto.setNameI18n(resolveI18n(entity.getNameI18nJson(), entity.getNameI18nKey(), "name"));
            dto.setMessageTemplateI18n(resolveI18n(entity.getMessageTemplateI18nJson(),
                    entity.getMessageTemplateI18nKey(), "message_template"));
            dto.setAggregationMessageTemplateI18n(resolveI18n(entity.getAggregationMessageTemplateI18nJson(),
                    entity.getAggregationMessageTemplateI18nKey(), "aggregation_message_template"));
            dto.setRecoverMessageTemplateI18n(resolveI18n(entity.getRecoverMessageTemplateI18nJson(),
                    entity.getRecoverMessageTemplateI18nKey(), "recover_message_template"));
            dto.setRecoverAggregationMessageTemplateI18n(
                    resolveI18n(entity.getRecoverAggregationMessageTemplateI18nJson(),
                            entity.getRecoverAggregationMessageTemplateI18nKey(), "recover_aggregation_message_template"));
            dto.setPropertiesOfZhCN(new HashMap<>());
            dto.setPropertiesOfZhTW(new HashMap<>());
            dto.setPropertiesOfEnUS(new HashMap<>());
            dto.setPropertiesOfJaJP(new HashMap<>());
        });
        return dto;
    }

    /**
     * Unlike the template and group writers, the i18n maps are serialized exactly as the dto holds
     * them. No locale merge and no stored translations are involved.
     */
    public OcpAlarmChannelEntity dto2entity(OcpChannel dto) {
        OcpAlarmChannelEntity entity = objectMapper.convertValue(dto, OcpAlarmChannelEntity.class);
        ConditionalExecutor.ifNotNull(entity, t -> {
            entity.setAggregationEnabled(dto.getAggregationEnabled());
            entity.setRecoverAggregationEnabled(dto.getRecoverAggregationEnabled());
            entity.setAggregationRuleJson(alarmJsonConverter.toJson(dto.getAggregationRule()));
            entity.setRecoverAggregationRuleJson(alarmJsonConverter.toJson(dto.getRecoverAggregationRule()));
            entity.setChannelSettingsJson(alarmJsonConverter.toJson(dto.getChannelSettings()));
            entity.setNameI18nJson(alarmJsonConverter.toJson(dto.getNameI18n()));
            entity.setMessageTemplateI18nJson(alarmJsonConverter.toJson(dto.getMessageTemplateI18n()));
            entity.setAggregationMessageTemplateI18nJson(alarmJsonConverter.toJson(dto.getAggregationMessageTemplateI18n()));
            entity.setRecoverMessageTemplateI18nJson(alarmJsonConverter.toJson(dto.getRecoverMessageTemplateI18n()));
            entity.setRecoverAggregationMessageTemplateI18nJson(alarmJsonConverter.toJson(dto.getRecoverAggregationMessageTemplateI18n()));
        });
        return entity;
    }

    /**
     * Loads a subscription. The condition is decoded through a static AlarmJsonConverter method,
     * whereas the other fields use the instance.
     */
    public OcpSubscription entity2dto(OcpAlarmSubscriptionEntity entity) {
        OcpSubscription dto = objectMapper.convertValue(entity, OcpSubscription.class);
        ConditionalExecutor.ifNotNull(dto, t -> {
            dto.setCondition(AlarmJsonConverter.toOcpSubscriptionCondition(entity.getConditionJson()));
            dto.setLevelChannelsSettings(
                    alarmJsonConverter.toOcpLevelChannelsList(entity.getLevelChannelsSettingsJson()));
            dto.setChannelsRateLimit(alarmJsonConverter.toChannelsRateLimit(entity.getChannelsRateLimitJson()));
            // isLimitEnabled is derived here and is true exactly when the decoded rate-limit
            // collection is non-empty.
            dto.setIsLimitEnabled(!CollectionUtils.isEmpty(dto.getChannelsRateLimit()));
            // appTypeList is a comma-separated list and must be non-null. Each piece goes through
            // OcpAppType.fromValue, and any piece it does not recognize (returns null for) is
            // dropped rather than failing the load.
            String[] appTypes = entity.getAppTypeList().split(",");
            dto.setAppTypes(ListUtils.listOf(appTypes).stream()
                    .map(OcpAppType::fromValue)
                    .filter(appType -> appType != null) // ignore invalid appType
                    .collect(Collectors.toList()));
        });
        return dto;
    }

    /**
     * Inverse of entity2dto(OcpAlarmSubscriptionEntity). App types are joined with commas to match
     * the split on read, and appTypes must be non-null.
     */
    public OcpAlarmSubscriptionEntity dto2entity(OcpSubscription dto) {
        OcpAlarmSubscriptionEntity entity = objectMapper.convertValue(dto, OcpAlarmSubscriptionEntity.class);
        ConditionalExecutor.ifNotNull(entity, t -> {
            entity.setConditionJson(alarmJsonConverter.toJson(dto.getCondition()));
            entity.setLevelChannelsSettingsJson(alarmJsonConverter.toJson(dto.getLevelChannelsSettings()));
            entity.setChannelsRateLimitJson(alarmJsonConverter.toJson(dto.getChannelsRateLimit()));
            // Values are written with toString but read back with fromValue. A type survives a
            // round trip only if fromValue accepts its toString form; otherwise it is silently
            // dropped on the next read.
            entity.setAppTypeList(dto.getAppTypes().stream()
                    .map(OcpAppType::toString)
                    .collect(Collectors.joining(","))
            );
        });
        return entity;
    }

    /**
     * Loads a notification. The message type is switched to RECOVERY whenever the labels JSON text
     * contains "alarm_resolved_at" anywhere, as a key or inside a value. Otherwise the type copied
     * by name is kept.
     */
    public OcpNotification entity2dto(OcpAlarmNotificationEntity entity) {
        OcpNotification dto = objectMapper.convertValue(entity, OcpNotification.class);
        ConditionalExecutor.ifNotNull(dto, t -> {
            if (entity.getLabelsJson().contains("alarm_resolved_at")) {
                dto.setMessageType(OcpAlarmMessageType.RECOVERY);
            }
            dto.setLabels(alarmJsonConverter.toOcpLabels(entity.getLabelsJson()));
            dto.setAlarmIds(alarmJsonConverter.toIdList(entity.getAlarmIdsJson()));
            dto.setIsAggregated(entity.getAggregated());
        });
        return dto;
    }

    /**
     * Serializes labels and alarm ids, and maps the isAggregated flag onto the entity's aggregated
     * column.
     */
    public OcpAlarmNotificationEntity dto2entity(OcpNotification dto) {
        OcpAlarmNotificationEntity entity = objectMapper.convertValue(dto, OcpAlarmNotificationEntity.class);
        ConditionalExecutor.ifNotNull(entity, t -> {
            entity.setLabelsJson(alarmJsonConverter.toJson(dto.getLabels()));
            entity.setAlarmIdsJson(alarmJsonConverter.toJson(dto.getAlarmIds()));
            entity.setAggregated(dto.isIsAggregated());
        });
        return entity;
    }

    /**
     * Performs exactly the same conversion as dto2entity(OcpNotification).
     */
    public OcpAlarmNotificationEntity dto2entityJpa(OcpNotification dto) {
        OcpAlarmNotificationEntity entity = objectMapper.convertValue(dto, OcpAlarmNotificationEntity.class);
        ConditionalExecutor.ifNotNull(entity, t -> {
            entity.setLabelsJson(alarmJsonConverter.toJson(dto.getLabels()));
            entity.setAlarmIdsJson(alarmJsonConverter.toJson(dto.getAlarmIds()));
            entity.setAggregated(dto.isIsAggregated());
        });
        return entity;
    }

    /**
     * Turns a test notification into a regular one by matching property names, so only fields that
     * share a name carry over.
     */
    public OcpNotification dto2dto(OcpTestNotification dto) {
        return objectMapper.convertValue(dto, OcpNotification.class);
    }

    /**
     * Metric metadata keeps its name, unit and description as full i18n maps, each resolved from
     * its JSON column and i18n key.
     */
    public OcpAlarmMetricMeta entity2dto(OcpAlarmMetricMetaEntity entity) {
        OcpAlarmMetricMeta dto = objectMapper.convertValue(entity, OcpAlarmMetricMeta.class);
        dto.setNameI18n(resolveI18n(entity.getNameI18nJson(), entity.getNameI18nKey(), "name"));
        dto.setUnitI18n(resolveI18n(entity.getUnitI18nJson(), entity.getUnitI18nKey(), "unit"));
        dto.setDescriptionI18n(resolveI18n(entity.getDescriptionI18nJson(),
                entity.getDescriptionI18nKey(), "description"));
        return dto;
    }

    /**
     * Writes the three i18n maps back as JSON directly. The i18n key columns are left as
     * convertValue set them.
     */
    public OcpAlarmMetricMetaEntity dto2entityJpa(OcpAlarmMetricMeta dto) {
        OcpAlarmMetricMetaEntity entity = objectMapper.convertValue(dto, OcpAlarmMetricMetaEntity.class);
        entity.setNameI18nJson(alarmJsonConverter.toJson(dto.getNameI18n()));
        entity.setDescriptionI18nJson(alarmJsonConverter.toJson(dto.getDescriptionI18n()));
        entity.setUnitI18nJson(alarmJsonConverter.toJson(dto.getUnitI18n()));
        return entity;
    }

    /**
     * Template variable metadata has no JSON columns, so both directions are a by-name copy.
     */
    public OcpTemplateVariableMeta entity2dto(OcpTemplateVariableMetaEntity entity) {
        return objectMapper.convertValue(entity, OcpTemplateVariableMeta.class);
    }

    public OcpTemplateVariableMetaEntity dto2entity(OcpTemplateVariableMeta dto) {
        return objectMapper.convertValue(dto, OcpTemplateVariableMetaEntity.class);
    }

    /**
     * Built field by field, without convertValue. Tags are stored as JSON and decoded as string
     * pairs; fields are decoded as string-to-double pairs.
     */
    public SqlAggregateData entity2dto(SqlAggregateDataEntity entity) {
        SqlAggregateData data = new SqlAggregateData();
        data.setId(entity.getId());
        data.setTimestamp(entity.getTimestamp());
        data.setTags(alarmJsonConverter.toStringPair(entity.getTags()));
        data.setFields(alarmJsonConverter.toStringDoublePair(entity.getFields()));
        return data;
    }

    /**
     * Inverse of the method above: tags and fields are serialized back to JSON text, and id and
     * timestamp are copied as they are.
     */
    public SqlAggregateDataEntity dto2entity(SqlAggregateData dto) {
        SqlAggregateDataEntity data = new SqlAggregateDataEntity();
        data.setId(dto.getId());
        data.setTimestamp(dto.getTimestamp());
        data.setTags(alarmJsonConverter.toJson(dto.getTags()));
        data.setFields(alarmJsonConverter.toJson(dto.getFields()));
        return data;
    }

    /**
     * Switches between the general labels type and the built-in labels type by matching property
     * names. The JSON text form of labels goes through AlarmJsonConverter in the two methods
     * below.
     */
    public OcpBuildInLabels labels2BuildIndLabels(OcpLabels labels) {
        return objectMapper.convertValue(labels, OcpBuildInLabels.class);
    }

    public String alarmLabels2String(OcpLabels labels) {
        return alarmJsonConverter.toJson(labels);
    }

    public OcpLabels string2AlarmLabels(String labelsJson) {
        return alarmJsonConverter.toOcpLabels(labelsJson);
    }

    public OcpLabels buildIndLabels2Labels(OcpBuildInLabels buildInLabels) {
        return objectMapper.convertValue(buildInLabels, OcpLabels.class);
    }

    /**
     * Task records and TaskInfo are converted both ways by matching property names only.
     */
    public TaskInfo entity2dto(OcpGlobalTaskEntity entity) {
        return objectMapper.convertValue(entity, TaskInfo.class);
    }

    public OcpGlobalTaskEntity dto2entity(TaskInfo dto) {
        return objectMapper.convertValue(dto, OcpGlobalTaskEntity.class);
    }
}
