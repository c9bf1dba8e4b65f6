package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.SqlAggregateData;

import java.util.List;

/**
 * Store of the SQL aggregate data that SQL alarms detect on.
 */
public interface ISqlAggregateDataService {

    List<SqlAggregateData> querySqlAggregateDataByTimestampRange(long startTimestamp, long endTimestamp,
            String tagLikeWord);

    List<SqlAggregateData> querySqlAggregateDataByIdLower(long startId, String tagLikeWord, Long queryLimit);

    Long querySqlAggregateMaxId();

    void batchSave(List<SqlAggregateData> data);
}
