package com.veldevel.ocp.alarm.metadb.repo;

import com.google.common.collect.Lists;
import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmRuleReq;
import com.veldevel.ocp.common.util.StringUtils;

import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Alarm rules, one per alarm type. Levels, targets and keyword of a rule query are filtered by
 * the service on the converted rules; only the stored columns are filtered here.
 */
public interface OcpAlarmRuleRepository
        extends JpaRepository<OcpAlarmRuleEntity, Long>, JpaSpecificationExecutor<OcpAlarmRuleEntity> {

    @Query("SELECT o FROM OcpAlarmRuleEntity o WHERE o.alarmType=:alarmType")
    Optional<OcpAlarmRuleEntity> findByAlarmType(@Param("alarmType") String alarmType);

    @Query("SELECT o FROM OcpAlarmRuleEntity o WHERE o.alarmType IN (:alarmTypes)")
    List<OcpAlarmRuleEntity> findByAlarmTypes(@Param("alarmTypes") List<String> alarmTypes);

    default List<OcpAlarmRuleEntity> findAllByQueryParam(QueryAlarmRuleReq req) {
        return findAll(Specification.where(meetConditions(req)));
    }

    /**
     * Each set field adds an equality filter and all of them are ANDed; nothing set matches every
     * rule.
     */
    static Specification<OcpAlarmRuleEntity> meetConditions(QueryAlarmRuleReq req) {
        return (Specification<OcpAlarmRuleEntity> & Serializable) (root, query, cb) -> {
            List<Predicate> predicates = Lists.newArrayList();
            if (StringUtils.isNotEmpty(req.getAppType())) {
                predicates.add(cb.equal(root.get("appType").as(String.class), req.getAppType()));
            }
            if (StringUtils.isNotEmpty(req.getScope())) {
                predicates.add(cb.equal(root.get("scope").as(String.class), req.getScope()));
            }
            if (req.getIsBuildIn() != null) {
                predicates.add(cb.equal(root.get("isBuildIn").as(Boolean.class), req.getIsBuildIn()));
            }
            if (req.getIsEnabled() != null) {
                predicates.add(cb.equal(root.get("isEnabled").as(Boolean.class), req.getIsEnabled()));
            }
            return predicates.isEmpty() ? cb.conjunction() : cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
