/*
 * Queries and deletes detection rules, usually by alarm type or template id. Several queries join
 * ocp2_alarm_rule or OcpAlarmRuleEntity on alarmType. They return either raw target label JSON or
 * flat CombineAlarmDetectRuleDo and ScopeAlarmDetectRuleDo projections.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface OcpAlarmDetectRuleRepository
        extends JpaRepository<OcpAlarmDetectRuleEntity, Long>,
        JpaSpecificationExecutor<OcpAlarmDetectRuleEntity> {

    @Query(value =
            "SELECT o FROM OcpAlarmDetectRuleEntity o WHERE o.alarmType=:alarmType AND o.alarmTemplateId=:alarmTemplateId")
    List<OcpAlarmDetectRuleEntity> findByAlarmTypeAndAlarmTemplateId(
            @Param(value = "alarmType") String alarmType, @Param(value = "alarmTemplateId") Long alarmTemplateId);

    /**
     * FIND_IN_SET is a MySQL function. A metric "a" matches a stored "a,b" but not "ab". Only
     * built-in alarm rules (is_build_in=1) return their target_labels_json.
     */
    @Query(nativeQuery = true, value =
            "SELECT target_labels_json FROM ocp2_alarm_rule r INNER JOIN ocp_alarm_detect_rule dr"
                    + " ON r.alarm_type = dr.alarm_type WHERE FIND_IN_SET(:alarmMetric, dr.alarm_metric) AND r.is_build_in=1")
    List<String> findBuiltInRuleTargetLabelsByAlarmMetric(@Param(value = "alarmMetric") String alarmMetric);

    /**
     * Removes only the non-default rules of one alarm type within one template, and returns the
     * number of rows deleted.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM OcpAlarmDetectRuleEntity o WHERE o.alarmType=:alarmType AND o.alarmTemplateId=:alarmTemplateId AND o.isDefault=false")
    int deleteDefinedByAlarmType(@Param(value = "alarmType") String alarmType, @Param(
            value = "alarmTemplateId") Long alarmTemplateId);

    /**
     * AND binds tighter than OR, so a row passes when it has (no joined template and template id
     * 0) or an enabled template. The join condition drops templates whose alarmTargetsJson is
     * null. For example, a rule on template 5 whose JSON is null gets a null t.enabled and is
     * excluded. A rule on template 0 is kept. The inner join drops rules that have no alarm rule
     * with the same alarmType.
     */
    @Query("SELECT new com.veldevel.ocp.alarm.metadb.repo.CombineAlarmDetectRuleDo(dr.id, dr.alarmTemplateId, dr.alarmType, dr.alarmMetric, r.appType,"
            + " r.scope, dr.isDefault, dr.expressionType, dr.expression, dr.level, dr.durationSeconds, dr.evaluationIntervalSeconds,"
            + " dr.resolveTimeoutSeconds, r.alarmTargets, r.isEnabled, t.alarmTargetsJson,dr.updateTime) FROM OcpAlarmDetectRuleEntity dr"
            + " INNER JOIN OcpAlarmRuleEntity r ON dr.alarmType=r.alarmType"
            + " LEFT JOIN OcpAlarmTemplateEntity t ON t.id=dr.alarmTemplateId AND t.alarmTargetsJson IS NOT NULL"
            + " WHERE t.enabled IS NULL AND dr.alarmTemplateId = 0 OR t.enabled=true")
    List<CombineAlarmDetectRuleDo> findCombineAlarmDetectRules();

    /**
     * Unlike the method above, this removes rules of this alarm type in every template, default or
     * not.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM OcpAlarmDetectRuleEntity o WHERE o.alarmType=:alarmType")
    int deleteByAlarmType(@Param(value = "alarmType") String alarmType);


    @Query("SELECT new com.veldevel.ocp.alarm.metadb.repo.ScopeAlarmDetectRuleDo(dr.id,"
            + " dr.alarmTemplateId, dr.alarmType, r.nameI18n,r.nameI18nKey, r.scope, dr.alarmMetric, dr.expressionType,"
            + " dr.expression, dr.level, dr.durationSeconds, dr.evaluationIntervalSeconds, dr.resolveTimeoutSeconds, dr.isDefault, dr.modifyMark)"
            + " FROM OcpAlarmRuleEntity r INNER JOIN OcpAlarmDetectRuleEntity dr ON r.alarmType = dr.alarmType WHERE dr.alarmTemplateId=:alarmTemplateId")
    List<ScopeAlarmDetectRuleDo> findAlarmDetectRuleByAlarmTemplateId(@Param(value = "alarmTemplateId") Long alarmTemplateId);

    /**
     * Native SQL, so defaultValue is compared as an int, for example 1 for default rules.
     */
    @Query(nativeQuery = true, value = "select * from ocp_alarm_detect_rule where alarm_template_id=:alarmTemplateId and is_default=:defaultValue")
    List<OcpAlarmDetectRuleEntity> findListByAlarmTemplateIdAndIsDefault(@Param(value = "alarmTemplateId") long alarmTemplateId, @Param(value = "defaultValue") int defaultValue);

    /**
     * Removes every rule of the template, including defaults.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM OcpAlarmDetectRuleEntity o WHERE o.alarmTemplateId=:alarmTemplateId")
    int deleteByAlarmTemplateId(@Param(value = "alarmTemplateId") Long alarmTemplateId);

    /**
     * A derived Like query does not add wildcards. Callers must include % in the value, for
     * example "%cpu%".
     */
    List<OcpAlarmDetectRuleEntity> findByAlarmMetricLike(String alarmMetric);
}
