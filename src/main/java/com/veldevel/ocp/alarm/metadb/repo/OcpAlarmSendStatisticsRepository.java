/*
 * Keeps the notification send rows used for rate limits. It counts a user's rows for one channel
 * and subscription since a window start. It also prunes rows older than a cut-off, either for one
 * user on one channel or for a set of channels. Both deletes are transactional bulk JPQL
 * statements that return the count removed.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface OcpAlarmSendStatisticsRepository extends JpaRepository<OcpAlarmSendStatisticsEntity, Long> {

    /**
     * Removes the user's rows on the channel sent strictly before the given time; returns the
     * number removed.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM OcpAlarmSendStatisticsEntity o WHERE o.uid=:uid AND o.channelId=:channelId"
            + " AND o.sentAt<:before")
    int deleteUserStats(@Param("uid") String uid, @Param("channelId") Long channelId,
            @Param("before") OffsetDateTime before);

    /**
     * Matches neither user nor subscription, so it removes every user's old rows on the listed
     * channels. For example, channels [3, 7] with before 10:00 remove a 09:59 row on channel 7 but
     * keep a 10:00 row.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM OcpAlarmSendStatisticsEntity o WHERE o.channelId IN (:channelIds) AND o.sentAt<:before")
    int deleteByChannelIds(@Param("channelIds") List<Long> channelIds, @Param("before") OffsetDateTime before);

    /**
     * Rows sent at or after since.
     */
    @Query("SELECT COUNT(o) FROM OcpAlarmSendStatisticsEntity o WHERE o.uid=:uid AND o.channelId=:channelId"
            + " AND o.subscriptionId=:subscriptionId AND o.sentAt>=:since")
    long countForUser(@Param("uid") String uid, @Param("channelId") Long channelId,
            @Param("subscriptionId") Long subscriptionId, @Param("since") OffsetDateTime since);
}
