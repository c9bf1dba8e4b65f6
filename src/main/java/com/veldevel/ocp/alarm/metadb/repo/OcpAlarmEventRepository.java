package com.veldevel.ocp.alarm.metadb.repo;

import com.google.common.collect.Lists;
import com.veldevel.ocp.alarm.model.EventSearchCondition;
import com.veldevel.ocp.alarm.model.OcpAlarmOverviewSubTopInfo;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.common.sql.SqlUtils;
import com.veldevel.ocp.common.util.StringUtils;

import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * batchUpdateStatus skips rows already in the target status, so its count covers only rows that
 * actually changed. For getListByActiveAtAndLimit, pass the last id of the previous page as minId;
 * the active time range there is half-open, [start, end).
 */
public interface OcpAlarmEventRepository extends
    JpaRepository<OcpAlarmEventEntity, Long>, JpaSpecificationExecutor<OcpAlarmEventEntity> {
    /**
     * Native MySQL-style DELETE that removes at most 1000 rows per call. The return value is the
     * number removed, so a result of 1000 means more rows may remain. Status strings are matched
     * literally.
     */
    @Transactional
    @Modifying
    @Query(value = "DELETE FROM ocp2_alarm_event WHERE status IN ('Inactive', 'Expired', 'Resolved') LIMIT 1000",
            nativeQuery = true)
    int deleteInactiveAlarmEvents();

    /**
     * Query alarm events based on the ids list.
     * 
     * @param ids List<Long> The id list of the alarm events.
     * @return List<OcpAlarmEventEntity> The alarm event list.
     */
    @Query(value = "SELECT o FROM OcpAlarmEventEntity o WHERE o.id IN (:ids)")
    List<OcpAlarmEventEntity> getAlarmEventsByIds(@Param("ids") List<Long> ids);

    /**
     * Query alarm events based on unique alarmType and target.
     * 
     * @param alarmType String The type of the alarm.
     * @param target String The target of the alarm.
     * @return OcpAlarmEventEntity The alarm event.
     */
    @Query(value = "SELECT o FROM OcpAlarmEventEntity o WHERE o.alarmType=:alarmType and o.target=:target")
    OcpAlarmEventEntity fetchAlarmsByUK(@Param("alarmType") String alarmType, @Param("target") String target);

    /**
     * Query the alarm events which are modified at or after the gmtModified.
     * 
     * @param gmtModified The start time.
     * @return The alarm list which are updated at or after the gmtModified.
     */
    @Query(value = "SELECT o FROM OcpAlarmEventEntity o WHERE o.gmtModified>=:gmtModified")
    List<OcpAlarmEventEntity> getAlarmsAfterTime(@Param("gmtModified") OffsetDateTime gmtModified);

    /**
     * Count the active backup alarms grouped by alarmType and target.
     * 
     * @return AlarmTarget count info
     */
    @Query(value = "select new com.veldevel.ocp.alarm.metadb.repo.AlarmTargetStat(o.alarmType,o.target,count(1)) "
            + "from OcpAlarmEventEntity o where o.appType='OCP' and o.scope='Backup' "
            + "and o.status in ('Active', 'Silenced', 'Inhibited') group by o.alarmType,o.target")
    List<AlarmTargetStat> queryBackupAlarmTargetStat();

    /**
     * Batch update the status of alarm events.
     * 
     * @param ids List<Long> The id list of the alarm events.
     * @param status String The status of the alarm events to be updated.
     * @param updatedAt OffsetDateTime The statusUpdated time.
     * @return Update number
     */
    @Transactional
    @Modifying
    @Query(value = "UPDATE OcpAlarmEventEntity o SET o.status=:status, o.statusUpdatedAt=:updatedAt "
            + "WHERE o.id IN (:ids) and o.status<>:status")
    int batchUpdateStatus(@Param("ids") List<Long> ids, @Param("status") String status,
            @Param("updatedAt") OffsetDateTime updatedAt);

    /**
     * Page query for the alarm events after the minId whose active time is within [start, end).
     * 
     * @param minId The id from where the page is fetched.
     * @param limitSize The length of a page.
     * @param start The start active time of alarm.
     * @param end The end active time of alarm.
     * @return The alarm events in the page.
     */
    @Query(value = "SELECT o FROM OcpAlarmEventEntity o WHERE o.id > :minId and :start <= o.activeAt and o.activeAt < :end "
            + "ORDER BY o.id ASC limit :limitSize")
    List<OcpAlarmEventEntity> getListByActiveAtAndLimit(@Param("minId") Long minId,
                                                        @Param("limitSize") Integer limitSize,
                                                        @Param("start") OffsetDateTime start,
                                                        @Param("end") OffsetDateTime end);

    /**
     * Query for alarm distribution groupby level.
     *
     * @param activeStatusSet query parameter conditions of alarm statuses
     * @return alarm count of each level
     */
    @Query(value = "SELECT NEW com.veldevel.ocp.alarm.model."
            + "OcpAlarmOverviewSubTopInfo(o.level, count(1)) "
            + "FROM OcpAlarmEventEntity o where o.status in (:activeStatusSet) GROUP BY o.level")
    List<OcpAlarmOverviewSubTopInfo> getTopListGroupByLevel(@Param("activeStatusSet") Set<String> activeStatusSet);

    /**
     * Paginated query must contain all content that meets the criteria.
     * 
     * @param req query parameter conditions
     * @param pageable paging
     * @return content of one page
     */
    default Page<OcpAlarmEventEntity> findAllByQueryParam(EventSearchCondition req, Pageable pageable) {
        // Sorting and paging come from the Pageable; meetConditions only adds the WHERE clause.
        return this.findAll(Specification.where(meetConditions(req)), pageable);
    }

    /**
     * Every non-empty field of req adds one predicate, and all of them are ANDed. req is read when
     * the query is built, so a null req fails there rather than here.
     */
    static Specification<OcpAlarmEventEntity> meetConditions(EventSearchCondition req) {
        // The return type of the lambda expression must be Serializable when the
        // implementation object of the lambda expression needs to be serialized.
        return (Specification<OcpAlarmEventEntity> & Serializable) (root, query, cb) -> {
            List<Predicate> predicates = Lists.newArrayList();
            if (StringUtils.isNotEmpty(req.getAlarmType())) {
                predicates.add(cb.equal(root.get("alarmType").as(String.class), req.getAlarmType()));
            }
            // This is applied on top of the single alarmType above; when both are set, a row must
            // satisfy both.
            if (!CollectionUtils.isEmpty(req.getAlarmTypes())) {
                predicates.add(root.get("alarmType").as(String.class).in(req.getAlarmTypes()));
            }
            if (req.getAppType() != null) {
                // Enum values are compared through toString, so the stored column text must equal
                // that output.
                predicates.add(cb.equal(root.get("appType").as(String.class), req.getAppType().toString()));
            }
            if (req.getScope() != null) {
                predicates.add(cb.equal(root.get("scope").as(String.class), req.getScope().toString()));
            }
            // Both ends of the activeAt range are inclusive here.
            if (req.getActiveAtStart() != null) {
                predicates.add(cb.greaterThanOrEqualTo(root.get("activeAt").as(OffsetDateTime.class),
                        req.getActiveAtStart()));
            }
            if (req.getActiveAtEnd() != null) {
                predicates.add(cb.lessThanOrEqualTo(root.get("activeAt").as(OffsetDateTime.class),
                        req.getActiveAtEnd()));
            }
            // Statuses are converted to strings to match the string column.
            if (!CollectionUtils.isEmpty(req.getStatuses())) {
                Expression<String> parentExpression = root.get("status").as(String.class);
                Predicate in = parentExpression.in(
                        req.getStatuses().stream().map(OcpAlarmStatus::toString).collect(Collectors.toList()));
                predicates.add(in);
            }
            if (!CollectionUtils.isEmpty(req.getLevels())) {
                Expression<Integer> parentExpression = root.get("level").as(Integer.class);
                Predicate in = parentExpression.in(req.getLevels());
                predicates.add(in);
            }
            if (!CollectionUtils.isEmpty(req.getAlarmTargetList())) {
                // Exact match on queryAlarmTarget, with no pattern matching.
                Expression<String> parentExpression = root.get("queryAlarmTarget").as(String.class);
                Predicate in = parentExpression.in(req.getAlarmTargetList());
                predicates.add(in);
            }
            if (!CollectionUtils.isEmpty(req.getReadableClusterNames())) {
                Predicate[] orLikes = new Predicate[req.getReadableClusterNames().size()];
                for (int i = 0; i < req.getReadableClusterNames().size(); i++) {
                    // The trailing "-" keeps names from matching by prefix. For name "c1", the
                    // pattern "Cluster_c1-%" matches "Cluster_c1-..." but not "Cluster_c10-...".
                    orLikes[i] = cb.like(root.get("queryAlarmTarget").as(String.class),
                            "Cluster_" + SqlUtils.escapeWildcards(req.getReadableClusterNames().get(i)) + "-%", '\\');
                }
                // Arbitration alarms and alarms outside OceanBase clusters stay visible; the rest must
                // target one of the readable clusters.
                Predicate readableClusterCB =
                        cb.or(
                                cb.equal(root.get("scope").as(String.class), OcpAlarmScope.ARBITRATION.toString()),
                                cb.and(
                                        cb.notEqual(root.get("appType").as(String.class),
                                                OcpAppType.OCEANBASE.toString()),
                                        cb.notEqual(root.get("scope").as(String.class),
                                                OcpAlarmScope.OCEANBASELOG.toString())),
                                cb.or(orLikes));
                // This is ANDed with the other filters, so the cluster restriction holds
                // regardless of the other fields.
                predicates.add(readableClusterCB);
            }
            if (!CollectionUtils.isEmpty(req.getReadableBackupClusterNames())) {
                Predicate[] orLikes = new Predicate[req.getReadableBackupClusterNames().size()];
                for (int i = 0; i < req.getReadableBackupClusterNames().size(); i++) {
                    // Matches "ob_cluster=<name>-" anywhere in target. For "c1", the pattern
                    // "%ob_cluster=c1-%" does not match "ob_cluster=c10-".
                    orLikes[i] = cb.like(root.get("target").as(String.class),
                            "%" + "ob_cluster=" + SqlUtils.escapeWildcards(req.getReadableBackupClusterNames().get(i))
                                    + "-%", '\\');

                }
                // Because this is ANDed with everything else, a non-empty backup cluster list
                // limits the results to OCP Backup alarms of those clusters only.
                Predicate readableBackupCluster = cb.and(
                        cb.equal(root.get("appType").as(String.class), OcpAppType.OCP.toString()),
                        cb.equal(root.get("scope").as(String.class), OcpAlarmScope.BACKUP.toString()), cb.or(orLikes));
                predicates.add(readableBackupCluster);
            }
            if (StringUtils.isNotEmpty(req.getKeyword())) {
                // Wildcards typed by the user are escaped, so "%" and "_" in the keyword match
                // themselves. The escape character passed to like below must be the one
                // escapeWildcards inserts.
                String keyword = SqlUtils.escapeWildcards(req.getKeyword());
                predicates.add(cb.or(cb.like(root.get("labelsJson").as(String.class), "%" + keyword + "%",
                        '\\')));
            }
            Predicate[] pred = new Predicate[predicates.size()];
            // No filters gives cb.conjunction(), which is always true, so every row matches.
            return predicates.isEmpty() ? cb.conjunction() : cb.and(predicates.toArray(pred));
        };
    }
}
