/*
 * Spring Data repository for SqlAggregateDataEntity that adds a timestamp-window lookup, a max-id
 * lookup and an id-cursor lookup to the standard CRUD and specification queries; two of the
 * lookups also filter on a substring of tags.
 */
package com.veldevel.ocp.alarm.monitordb;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SqlAggregateDataRepository extends JpaRepository<SqlAggregateDataEntity, Long>,
        JpaSpecificationExecutor<SqlAggregateDataEntity> {
    /**
     * The window is half-open, with the start inclusive and the end exclusive, and tags must
     * contain tagLikeWord anywhere because Spring Data wraps the bound value in % wildcards.
     */
    @Query("SELECT o FROM SqlAggregateDataEntity o WHERE o.timestamp>=:startTimestamp and o.timestamp<:endTimestamp and o.tags like %:tagLikeWord%")
    List<SqlAggregateDataEntity> findByTimestampRange(@Param("startTimestamp") Long startTimestamp, @Param("endTimestamp") Long endTimestamp, @Param("tagLikeWord") String tagLikeWord);
    /**
     * Returns null when no row has a timestamp at or after startTimestamp, because max over an
     * empty set is null.
     */
    @Query("SELECT max(o.id) FROM SqlAggregateDataEntity o WHERE timestamp>=:startTimestamp")
    Long findMaxId(@Param("startTimestamp") Long startTimestamp);
    /**
     * Native SQL that returns at most queryLimit rows with an id strictly above startId, largest
     * id first; when more rows match than the limit, the ones with ids closest above startId are
     * left out.
     */
    @Query(value = "SELECT * FROM sql_aggregate_data o WHERE o.id>:startId AND timestamp>=:startTimestamp and o.tags like %:tagLikeWord% order by id desc limit :queryLimit", nativeQuery = true)
    List<SqlAggregateDataEntity> findByIdLower(@Param("startId") Long startId, @Param("startTimestamp") Long startTimestamp, @Param("tagLikeWord") String tagLikeWord, @Param("queryLimit") Long queryLimit);
}
