package com.veldevel.ocp.core.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventEntity;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;

/**
 * Exceptions that carry an error code take their message from the bundle, formatted with their
 * arguments.
 */
class ErrorCodesTest {

    @Test
    void everyCodeHasAMessageInTheBundle() throws Exception {
        Properties bundle = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/messages.properties")) {
            bundle.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        for (ErrorCodes code : ErrorCodes.values()) {
            assertTrue(bundle.containsKey(code.getKey()), "no message for " + code);
        }
    }

    @Test
    void exceptionMessageIsTheCodesMessageWithItsArguments() {
        BadRequestException e = new BadRequestException(ErrorCodes.ALARM_DURATION_LESS_THAN_EVALUATION, 30, 60);
        assertEquals("The duration 30 s must not be less than the evaluation interval 60 s", e.getMessage());
        assertEquals(HttpStatus.BAD_REQUEST, e.getStatus());
        assertSame(ErrorCodes.ALARM_DURATION_LESS_THAN_EVALUATION, e.getErrorCode());

        // Without arguments the cause's message is the argument; a missing one leaves no trailing ": ".
        assertEquals("Illegal argument: bad json",
                new BadRequestException(new RuntimeException("bad json"), ErrorCodes.COMMON_ILLEGAL_ARGUMENT).getMessage());
        assertEquals("The alarm rule does not exist",
                new BadRequestException(ErrorCodes.ALARM_RULE_NOT_EXIST).getMessage());

        // A class is named by its simple name and a number is written without grouping; the
        // code's own status is used.
        OcpException notFound = assertThrows(OcpException.class, () -> ExceptionUtils.require(false,
                ErrorCodes.COMMON_NOT_FOUND, new Object[] {OcpAlarmEventEntity.class, 1234567L}));
        assertEquals("OcpAlarmEventEntity not found: 1234567", notFound.getMessage());
        assertEquals(HttpStatus.NOT_FOUND, notFound.getStatus());
    }
}
