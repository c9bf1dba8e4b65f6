/*
 * Reads and writes SQL aggregate records through the repository, with the converter turning
 * entities into model objects and back. The two ID-based queries bound their search with a cutoff
 * ten minutes before the current clock, recomputed on each call. The range query takes both bounds
 * from the caller.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.ISqlAggregateDataService;
import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.model.SqlAggregateData;
import com.veldevel.ocp.alarm.monitordb.SqlAggregateDataEntity;
import com.veldevel.ocp.alarm.monitordb.SqlAggregateDataRepository;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class SqlAggregateDataService implements ISqlAggregateDataService {

    @Autowired
    private SqlAggregateDataRepository sqlAggregateDataReppsitory;

    @Autowired
    private AlarmModelConverter alarmModelConverter;

    @Override
    public List<SqlAggregateData> querySqlAggregateDataByTimestampRange(long startTimestamp, long endTimestamp,
            String tagLikeWord) {
        List<SqlAggregateDataEntity> entities = sqlAggregateDataReppsitory.
                findByTimestampRange(startTimestamp, endTimestamp, tagLikeWord);
        // Each entity maps to exactly one model object, so the result keeps the repository's order
        // and size, and an empty repository result gives an empty list.
        return entities.stream().map(alarmModelConverter::entity2dto).collect(Collectors.toList());
    }

    @Override
    public List<SqlAggregateData> querySqlAggregateDataByIdLower(long startId, String tagLikeWord, Long queryLimit) {
        // Lower time bound in epoch seconds, ten minutes before now; for example, if now is 5000 s
        // this is 4400 s.
        long startTime = OffsetDateTime.now().minusMinutes(10L).toInstant().getEpochSecond();
        List<SqlAggregateDataEntity> entities = sqlAggregateDataReppsitory.findByIdLower(startId, startTime,
                tagLikeWord, queryLimit);
        return entities.stream().map(alarmModelConverter::entity2dto).collect(Collectors.toList());
    }

    @Override
    public Long querySqlAggregateMaxId() {
        long startTime = OffsetDateTime.now().minusMinutes(10L).toInstant().getEpochSecond();
        // Uses the same ten-minute cutoff as querySqlAggregateDataByIdLower, recomputed here from
        // the clock.
        return sqlAggregateDataReppsitory.findMaxId(startTime);
    }

    @Override
    public void batchSave(List<SqlAggregateData> data) {
        List<SqlAggregateDataEntity> entities = data.stream().map(alarmModelConverter::dto2entity)
                .collect(Collectors.toList());
        sqlAggregateDataReppsitory.saveAll(entities);
    }

}
