/*
 * Saves three aggregated SQL rows for a fresh tenant and reads them back in two ways: by a
 * timestamp range and by an id lower bound limited to recent rows. Every row carries a tenant_name
 * tag, and both queries filter on the tenant, which keeps the rows of other tests out of the
 * results.
 */
package com.veldevel.ocp.alarm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.AlarmTestFixtures;
import com.veldevel.ocp.alarm.model.SqlAggregateData;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * The store of aggregated SQL statistics that SQL alarms are detected on.
 */
@SpringBootTest
@ActiveProfiles("test")
class SqlAggregateDataServiceTest {

    @Autowired
    private SqlAggregateDataService sqlAggregateDataService;

    @Test
    void savedRowsAreReadByTimeRangeAndRecentIds() {
        String tenant = AlarmTestFixtures.unique("t");
        long now = OffsetDateTime.now().toEpochSecond();
        // Timestamps are epoch seconds: one hour old, one minute old and current.
        sqlAggregateDataService.batchSave(List.of(row(tenant, now - 3600, 1.0), row(tenant, now - 60, 2.0),
                row(tenant, now, 3.0)));

        // The range includes its start and excludes its end.
        List<SqlAggregateData> range = sqlAggregateDataService.querySqlAggregateDataByTimestampRange(now - 3600,
                now, tenant);
        // Sorted, because the test does not rely on the order of the range query. With now =
        // 1_000_000, the rows at 996_400 and 999_940 fall inside and the one at 1_000_000 does
        // not, which gives cnt 1.0 and 2.0.
        assertEquals(List.of(1.0, 2.0), range.stream().map(d -> d.getFields().get("cnt")).sorted()
                .collect(Collectors.toList()));
        assertEquals(Map.of("tenant_name", tenant), range.get(0).getTags());

        // Only the last ten minutes, newest id first.
        List<SqlAggregateData> recent = sqlAggregateDataService.querySqlAggregateDataByIdLower(0, tenant, 10L);
        // An id bound of 0 admits every id, so the hour-old row is left out by time alone. The
        // current row comes first, so the rows got ids in batchSave order.
        assertEquals(List.of(3.0, 2.0), recent.stream().map(d -> d.getFields().get("cnt"))
                .collect(Collectors.toList()));
        // The bound is at least, not equal, since other tests may have saved rows with higher ids.
        assertTrue(sqlAggregateDataService.querySqlAggregateMaxId() >= recent.get(0).getId());
    }

    /**
     * Builds a row with only a timestamp, one tenant tag and one cnt field; the id is assigned on
     * save.
     */
    private static SqlAggregateData row(String tenant, long timestamp, double count) {
        return SqlAggregateData.builder().timestamp(timestamp).tags(Map.of("tenant_name", tenant))
                .fields(Map.of("cnt", count)).build();
    }
}
