/*
 * Spring Data repository for alarm filter rows, with one query built on the fly from an
 * optional-field request and one fixed JPQL query by expiry time. findAllByQueryParam hands the
 * Specification from meetConditions to the inherited findAll, so every filled-in request field
 * narrows the result and unfilled ones are ignored.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import com.google.common.collect.Lists;
import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmFilterRequest;
import com.veldevel.ocp.common.sql.SqlUtils;
import com.veldevel.ocp.common.util.StringUtils;

import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OcpAlarmFilterRepository
    extends JpaRepository<OcpAlarmFilterEntity, Long>, JpaSpecificationExecutor<OcpAlarmFilterEntity> {

    /**
     * Specification.where wraps the single specification so the criteria-based findAll from
     * JpaSpecificationExecutor runs it.
     */
    default List<OcpAlarmFilterEntity> findAllByQueryParam(QueryAlarmFilterRequest req) {
        return this.findAll(Specification.where(meetConditions(req)));
    }

    static Specification<OcpAlarmFilterEntity> meetConditions(QueryAlarmFilterRequest req) {
        // The intersection cast makes the lambda serializable as well as a Specification.
        return (Specification<OcpAlarmFilterEntity> & Serializable) (root, query, cb) -> {
            List<Predicate> predicates = Lists.newArrayList();

            // isNotEmpty skips both null and empty strings, so a blank appType or scope applies no
            // filter.
            if (StringUtils.isNotEmpty(req.getAppType())) {
                predicates.add(cb.equal(root.get("appType").as(String.class), req.getAppType()));
            }

            if (StringUtils.isNotEmpty(req.getScope())) {
                predicates.add(cb.equal(root.get("scope").as(String.class), req.getScope()));
            }

            if (StringUtils.isNotEmpty(req.getKeyword())) {
                // The keyword goes through escapeWildcards, gets % added on both sides, and each
                // LIKE names backslash as its escape character. For appType "x" and keyword "cpu",
                // the result is appType = 'x' AND (any of the four columns LIKE '%cpu%').
                String keyword = SqlUtils.escapeWildcards(req.getKeyword());
                predicates.add(cb.or(
                    cb.like(root.get("alarmTypesJson").as(String.class), "%" + keyword + "%", '\\'),
                    cb.like(root.get("description").as(String.class), "%" + keyword + "%", '\\'),
                    cb.like(root.get("alarmTargetsJson").as(String.class), "%" + keyword + "%", '\\'),
                    cb.like(root.get("alarmLabelsJson").as(String.class), "%" + keyword + "%", '\\')
                ));
            }

            // Only null is skipped here, so an empty createdBy still filters for an exact empty
            // value.
            if (req.getCreatedBy() != null) {
                predicates.add(cb.equal(root.get("createdBy").as(String.class), req.getCreatedBy()));
            }

            Predicate[] pred = new Predicate[predicates.size()];
            // With no predicates, cb.conjunction() is an always-true condition, so every row is
            // returned.
            return predicates.isEmpty() ? cb.conjunction() : cb.and(predicates.toArray(pred));
        };
    }

    /**
     * The comparison is strict: a row whose untilAt equals now, or is NULL, is excluded.
     */
    @Query(value = "SELECT o FROM OcpAlarmFilterEntity o WHERE o.untilAt > :now")
    List<OcpAlarmFilterEntity> findAllAfterTime(@Param("now") OffsetDateTime now);
}
