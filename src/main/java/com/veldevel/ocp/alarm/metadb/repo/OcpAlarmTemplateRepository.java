/*
 * Finds alarm templates that match optional filters and changes a template's enabled flag.
 * findAllByQueryParam runs the specification built by meetConditions, which adds one equality test
 * for each filter that is set and joins them with AND. updateStatusByAlarmTemplateId changes the
 * flag with a bulk JPQL update instead of loading the entity.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import com.google.common.collect.Lists;
import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmTemplateReq;
import com.veldevel.ocp.common.util.StringUtils;

import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface OcpAlarmTemplateRepository extends JpaRepository<OcpAlarmTemplateEntity, Long>,
        JpaSpecificationExecutor<OcpAlarmTemplateEntity> {

    default List<OcpAlarmTemplateEntity> findAllByQueryParam(QueryAlarmTemplateReq req) {

        return findAll(Specification.where(meetConditions(req)));
    }

    static Specification<OcpAlarmTemplateEntity> meetConditions(QueryAlarmTemplateReq req) {
        return (Specification<OcpAlarmTemplateEntity> & Serializable) (root, query, cb) -> {
            query.distinct(true);
            List<Predicate> predicates = Lists.newArrayList();
            // App type is filtered only when StringUtils.isNotEmpty accepts it, whereas enabled
            // and builtIn below are skipped only when null, so a false value still acts as a
            // filter.
            if (StringUtils.isNotEmpty(req.getAppType())) {
                predicates.add(cb.equal(root.get("appType").as(String.class), req.getAppType()));
            }
            if (req.getEnabled() != null) {
                predicates.add(cb.equal(root.get("enabled").as(Boolean.class), req.getEnabled()));
            }
            if (req.getBuiltIn() != null) {
                predicates.add(cb.equal(root.get("builtIn").as(Boolean.class), req.getBuiltIn()));
            }
            Predicate[] pred = new Predicate[predicates.size()];
            // With no filters set, cb.conjunction() is an always-true predicate, so every template
            // is returned.
            return predicates.isEmpty() ? cb.conjunction() : cb.and(predicates.toArray(pred));
        };
    }

    /**
     * flushAutomatically flushes pending entity changes before the bulk update runs, so they are
     * written first; the result is the number of rows changed, which is 0 for an unknown id.
     */
    @Transactional
    @Modifying(flushAutomatically = true)
    @Query("UPDATE OcpAlarmTemplateEntity o SET o.enabled=:enabled WHERE o.id=:alarmTemplateId")
    int updateStatusByAlarmTemplateId(@Param("alarmTemplateId") Long alarmTemplateId, @Param("enabled") Boolean enabled);

}
