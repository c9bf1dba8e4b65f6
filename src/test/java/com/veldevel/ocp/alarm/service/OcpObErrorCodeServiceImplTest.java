/*
 * Checks that an alarm raised with an ob_error_code label gets the name of that code in its
 * ob_error_name label. The test inserts a fresh error code row, reloads the service's cached
 * names, raises an alarm through the fixtures and reads the label back, then checks the answer for
 * a code that has no name.
 */
package com.veldevel.ocp.alarm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.alarm.AlarmTestFixtures;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * Names of database error codes, which a raised alarm carries next to its code.
 */
@SpringBootTest
@ActiveProfiles("test")
class OcpObErrorCodeServiceImplTest {

    @Autowired
    private ApplicationContext ctx;

    @Autowired
    private OcpObErrorCodeServiceImpl errorCodeService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void raisedAlarmIsNamedAfterItsErrorCode() {
        // The remainder is below 1_000_000_000, so it always fits an int for parseInt; for
        // example, nanoTime 12_345_678_901_234 gives 678901234.
        String code = Long.toString(System.nanoTime() % 1_000_000_000L);
        jdbcTemplate.update("INSERT INTO ocp_ob_error_code (error_code, error_code_definition, error_code_description)"
                + " VALUES (?, ?, ?)", Integer.parseInt(code), "OB_ERR_" + code, "test code");
        // The names are cached at start; reloading picks up the new row.
        errorCodeService.init();
        AlarmTestFixtures fixtures = new AlarmTestFixtures(ctx);
        ObClusterOverviewEntity cluster = fixtures.cluster();
        // The returned rule type is passed to raise as the alarm type.
        String alarmType = fixtures.clusterRule(2, cluster);

        assertEquals("OB_ERR_" + code, fixtures.raise(alarmType, cluster, null, "ob_error_code", code)
                .getLabels().get("ob_error_name"));
        // An unknown code, here the negated one, yields the empty string and not null.
        assertEquals("", errorCodeService.getObErrorNameByCode("-" + code));
    }
}
