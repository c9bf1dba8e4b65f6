package com.veldevel.ocp;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.veldevel.ocp.alarm.service.OcpAlarmServiceImpl;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * The service starts against the MariaDB metadb.
 */
@SpringBootTest
@ActiveProfiles("test")
class OcpAlarmApplicationTest {

    @Autowired
    private OcpAlarmServiceImpl ocpAlarmService;

    @Test
    void contextStarts() {
        assertNotNull(ocpAlarmService);
    }
}
