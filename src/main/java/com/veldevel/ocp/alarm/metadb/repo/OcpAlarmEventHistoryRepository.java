/*
 * Spring Data JPA repository for alarm history rows that combines id-cursor batch reads, window
 * counts and grouped statistics, a bulk status update, and a paged search built as a Criteria
 * Specification. Batch readers pair getAlarmHistoryIds with getAlarmHistoryByIds, feeding back the
 * last id of each batch as the next minId. The aggregate queries use a half-open activeAt window
 * [start, end), while the search's activeAt bounds are inclusive at both ends.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import com.google.common.collect.Lists;
import com.veldevel.ocp.alarm.dto.AlarmOverviewTopSimpleDTO;
import com.veldevel.ocp.alarm.model.EventSearchCondition;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.common.sql.SqlUtils;
import com.veldevel.ocp.common.util.StringUtils;

import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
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

public interface OcpAlarmEventHistoryRepository extends
    JpaRepository<OcpAlarmEventHistoryEntity, Long>,
    JpaSpecificationExecutor<OcpAlarmEventHistoryEntity> {

    /**
     * Keyset paging returns up to limit ids strictly above minId, in ascending order. For example,
     * with ids 3, 5 and 9, minId 3 and limit 2, it returns 5 and 9, and the next call passes minId
     * 9.
     */
    @Query(value = "SELECT id FROM ocp2_alarm_event_history o WHERE o.id>:minId order by id asc limit :limit",
        nativeQuery = true)
    List<Long> getAlarmHistoryIds(@Param("minId") Long minId, @Param("limit") Long limit);

    /**
     * Loads the full entities for one id batch; the query sets no ordering.
     */
    @Query(value = "SELECT o FROM OcpAlarmEventHistoryEntity o WHERE o.id IN (:ids)")
    List<OcpAlarmEventHistoryEntity> getAlarmHistoryByIds(@Param("ids") List<Long> ids);

    /**
     * Matches only rows whose alarm_target equals the empty string, not rows where it is NULL.
     * With no ORDER BY, the database picks which rows fill the limit.
     */
    @Query(value = "SELECT * FROM ocp2_alarm_event_history WHERE alarm_target='' limit :limit", nativeQuery = true)
    List<OcpAlarmEventHistoryEntity> getEmptyAlarmTargetAlarms(@Param("limit") Long limit);

    /**
     * Spring Data raises an error when more than one row shares the alarmId;
     * findAllByAlarmIdEquals returns every match instead.
     */
    @Query(value = "SELECT o FROM OcpAlarmEventHistoryEntity o WHERE o.alarmId=:alarmId")
    Optional<OcpAlarmEventHistoryEntity> findByAlarmId(@Param("alarmId") Long alarmId);

    /**
     * The bound is inclusive, and the newest ids come first.
     */
    @Query(value = "SELECT o FROM OcpAlarmEventHistoryEntity o WHERE o.gmtModified>=:gmtModified order by o.id DESC")
    List<OcpAlarmEventHistoryEntity> getAlarmsAfterTime(@Param("gmtModified") OffsetDateTime gmtModified);

    /**
     * Counts OCP backup alarms in Inactive or Expired status per (alarmType, target); count(1) is
     * passed to the AlarmTargetStat constructor as a Long.
     */
    @Query(value = "select new com.veldevel.ocp.alarm.metadb.repo"
        + ".AlarmTargetStat(o.alarmType,o.target,count(1)) from OcpAlarmEventHistoryEntity o "
        + "where o.appType='OCP' and o.scope='Backup' "
        + "and o.status in ('Inactive', 'Expired') group by o.alarmType,o.target")
    List<AlarmTargetStat> queryBackupAlarmTargetStat();

    List<OcpAlarmEventHistoryEntity> findAllByAlarmIdEquals(Long alarmId);

    List<OcpAlarmEventHistoryEntity> findByAlarmIdIn(List<Long> alarmIds);

    /**
     * Rows already in the requested status are skipped, so their statusUpdatedAt is kept, and the
     * returned count covers only rows actually changed. For example, with three rows for alarmIds
     * [1, 2], one already Inactive, setting Inactive returns 2. As a bulk JPQL update it bypasses
     * the persistence context, so entities loaded earlier keep their old values.
     */
    @Transactional
    @Modifying
    @Query("UPDATE OcpAlarmEventHistoryEntity o SET o.status=:status, o.statusUpdatedAt=:currentTime "
        + "WHERE o.alarmId IN (:alarmIds) and o.status<>:status")
    int batchUpdateStatus(
        @Param("alarmIds") List<Long> alarmIds,
        @Param("status") String status,
        @Param("currentTime") OffsetDateTime currentTime);


    /**
     * Combines the id cursor with the half-open window [start, end), so an event at exactly end
     * goes to the next window.
     */
    @Query(value = "SELECT o FROM OcpAlarmEventHistoryEntity o WHERE o.id > :minId "
        + "and :start <= o.activeAt and o.activeAt < :end ORDER BY o.id ASC limit :limitSize")
    List<OcpAlarmEventHistoryEntity> getListByActiveAtAndLimit(@Param("minId") Long minId,
                                                               @Param("limitSize") Integer limitSize,
                                                               @Param("start") OffsetDateTime start,
                                                               @Param("end") OffsetDateTime end);

    /**
     * All three grouped queries fill the same DTO class, but through different constructors whose
     * argument order follows each SELECT.
     */
    @Query(value = "SELECT new com.veldevel.ocp.alarm.dto.AlarmOverviewTopSimpleDTO(o.alarmType,o.level,count(1))"
        + " FROM OcpAlarmEventHistoryEntity o WHERE :start <= o.activeAt and o.activeAt < :end"
        + " group by o.alarmType,o.level")
    List<AlarmOverviewTopSimpleDTO> getListByActiveAtGroupByAlarmTypeLevel(@Param("start") OffsetDateTime start,
                                                                           @Param("end") OffsetDateTime end);

    /**
     * Groups by the alarm_target column (queryAlarmTarget), not by target.
     */
    @Query(value = "SELECT new com.veldevel.ocp.alarm.dto.AlarmOverviewTopSimpleDTO(o.queryAlarmTarget,o.alarmType,count(1))"
        + " FROM OcpAlarmEventHistoryEntity o WHERE :start <= o.activeAt and o.activeAt < :end"
        + " group by o.queryAlarmTarget,o.alarmType")
    List<AlarmOverviewTopSimpleDTO> getListByActiveAtGroupByAlarmTargetType(@Param("start") OffsetDateTime start,
                                                                            @Param("end") OffsetDateTime end);

    @Query(value = "SELECT new com.veldevel.ocp.alarm.dto.AlarmOverviewTopSimpleDTO(o.appType,o.scope,"
        + "o.queryAlarmTarget,o.level,count(1))"
        + " FROM OcpAlarmEventHistoryEntity o WHERE :start <= o.activeAt and o.activeAt < :end"
        + " group by o.appType,o.scope,o.queryAlarmTarget,o.level")
    List<AlarmOverviewTopSimpleDTO> getListByActiveAtGroupByAppTypeScopeTargetLevel(@Param("start") OffsetDateTime start,
                                                                                    @Param("end") OffsetDateTime end);

    @Query(value = "SELECT COUNT(1) FROM OcpAlarmEventHistoryEntity o WHERE :start <= o.activeAt and o.activeAt < :end")
    long getCountByStartTimeAndEndTime(@Param("start") OffsetDateTime start,
                                       @Param("end") OffsetDateTime end);

    /**
     * Native SQL, so each element of statusSet is compared with the stored status text as given.
     */
    @Query(value = "select count(1) from ocp2_alarm_event_history where status in (:statusSet) "
        + "and :start <= active_at and active_at < :end", nativeQuery = true)
    long getCountByStatusSetAndStartTimeAndEndTime(@Param("statusSet") Set<String> statusSet,
                                                   @Param("start") OffsetDateTime start,
                                                   @Param("end") OffsetDateTime end);


    /**
     * Paging and sorting come entirely from the pageable, and the filter from meetConditions.
     */
    default Page<OcpAlarmEventHistoryEntity> findAllByQueryParam(EventSearchCondition req, Pageable pageable) {
        return this.findAll(Specification.where(meetConditions(req)), pageable);
    }

    /**
     * Each filter is added only when its request field is non-null or non-empty, and all added
     * predicates are ANDed. A request with no filters yields cb.conjunction(), which matches every
     * row.
     */
    static Specification<OcpAlarmEventHistoryEntity> meetConditions(EventSearchCondition req) {
        return (root, query, cb) -> {
            List<Predicate> predicates = Lists.newArrayList();
            if (StringUtils.isNotEmpty(req.getAlarmType())) {
                predicates.add(cb.equal(root.get("alarmType").as(String.class), req.getAlarmType()));
            }
            // Can be combined with the single alarmType above, in which case both must hold.
            if (!CollectionUtils.isEmpty(req.getAlarmTypes())) {
                predicates.add(root.get("alarmType").as(String.class).in(req.getAlarmTypes()));
            }
            // Compares the enum's toString() with the stored text, so the two must spell values
            // the same way.
            if (req.getAppType() != null) {
                predicates.add(cb.equal(root.get("appType").as(String.class), req.getAppType().toString()));
            }
            if (req.getScope() != null) {
                predicates.add(cb.equal(root.get("scope").as(String.class), req.getScope().toString()));
            }
            // Both activeAt bounds are inclusive here, unlike the half-open windows of the
            // aggregate queries.
            if (req.getActiveAtStart() != null) {
                predicates.add(
                    cb.greaterThanOrEqualTo(root.get("activeAt").as(OffsetDateTime.class), req.getActiveAtStart()));
            }
            if (req.getActiveAtEnd() != null) {
                predicates.add(cb.lessThanOrEqualTo(root.get("activeAt").as(OffsetDateTime.class), req.getActiveAtEnd()));
            }
            if (!CollectionUtils.isEmpty(req.getStatuses())) {
                Expression<String> parentExpression = root.get("status").as(String.class);
                Predicate in = parentExpression
                    .in(req.getStatuses().stream().map(OcpAlarmStatus::toString).collect(Collectors.toList()));
                predicates.add(in);
            }
            if (!CollectionUtils.isEmpty(req.getLevels())) {
                Expression<Integer> parentExpression = root.get("level").as(Integer.class);
                Predicate in = parentExpression.in(req.getLevels());
                predicates.add(in);
            }
            if (!CollectionUtils.isEmpty(req.getAlarmTargetList())) {
                Expression<String> parentExpression = root.get("queryAlarmTarget").as(String.class);
                Predicate in = parentExpression.in(req.getAlarmTargetList());
                predicates.add(in);
            }
            // A row passes if its scope is arbitration, or it is neither an OceanBase app row nor
            // an OceanBase-log scope row, or its alarm_target begins with "Cluster_" + name + "-"
            // for one of the names. Each name passes through SqlUtils.escapeWildcards, with
            // backslash declared as the LIKE escape character.
            if (!CollectionUtils.isEmpty(req.getReadableClusterNames())) {
                Predicate[] orLikes = new Predicate[req.getReadableClusterNames().size()];
                for (int i = 0; i < req.getReadableClusterNames().size(); i++) {
                    orLikes[i] = cb.like(root.get("queryAlarmTarget").as(String.class),
                        "Cluster_" + SqlUtils.escapeWildcards(req.getReadableClusterNames().get(i)) + "-%", '\\');
                }
                Predicate ARBITRATION = cb.equal(root.get("scope").as(String.class), OcpAlarmScope.ARBITRATION.toString());
                Predicate other = cb.and(
                    cb.notEqual(root.get("appType").as(String.class), OcpAppType.OCEANBASE.toString()),
                    cb.notEqual(root.get("scope").as(String.class), OcpAlarmScope.OCEANBASELOG.toString()));
                // ORs one LIKE per readable cluster name, so a target matching any single name is
                // enough.
                Predicate OCEANBASECond = cb.or(orLikes);
                // ARBITRATION OR other OR OCEANBASECond
                Predicate readableClusterCB = cb.or(ARBITRATION, other, OCEANBASECond);
                predicates.add(readableClusterCB);
            }
            // Unlike the cluster filter, this condition has no alternative branch. Once backup
            // cluster names are given, only OCP app rows in Backup scope whose target contains
            // "ob_cluster=" + name + "-" for some name remain.
            if (!CollectionUtils.isEmpty(req.getReadableBackupClusterNames())) {
                Predicate[] orLikes = new Predicate[req.getReadableBackupClusterNames().size()];
                for (int i = 0; i < req.getReadableBackupClusterNames().size(); i++) {
                    orLikes[i] = cb.like(root.get("target").as(String.class),
                        "%ob_cluster=" + SqlUtils.escapeWildcards(req.getReadableBackupClusterNames().get(i)) + "-%", '\\');
                }
                Predicate ocpBackupCond = cb.and(cb.equal(root.get("appType").as(String.class), OcpAppType.OCP.toString()),
                    cb.equal(root.get("scope").as(String.class), OcpAlarmScope.BACKUP.toString()), cb.or(orLikes));
                predicates.add(ocpBackupCond);
            }
            // Substring search over the label JSON text; the single-argument or() is equivalent to
            // the LIKE alone.
            if (StringUtils.isNotEmpty(req.getKeyword())) {
                String keyword = SqlUtils.escapeWildcards(req.getKeyword());
                predicates.add(cb.or(cb.like(root.get("labelsJson").as(String.class), "%" + keyword + "%", '\\')));
            }

            // The array is sized to the list so that toArray fills it in place.
            Predicate[] pred = new Predicate[predicates.size()];
            return predicates.isEmpty() ? cb.conjunction() : cb.and(predicates.toArray(pred));
        };
    }
}
