/*
 * Walks one module's event cursor through its three cases with a 30-minute expiry: created fresh,
 * pulled up when stored too long ago, and kept when recent. Each step writes the point through
 * updateEventProcessPoint and reads it back through initEventProcessPoint. Times are checked to
 * within 10 seconds.
 */
package com.veldevel.ocp.alarm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.metadb.repo.EventProcessPoint;
import com.veldevel.ocp.alarm.metadb.repo.EventProcessPointRepository;

import java.time.Duration;
import java.time.OffsetDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * The event cursor: a new module starts at the database's time, a stored point older than the
 * expiry is pulled up to it, a recent one is kept.
 */
@SpringBootTest
@ActiveProfiles("test")
class EventProcessPointServiceTest {

    @Autowired
    private EventProcessPointService eventProcessPointService;

    @Autowired
    private EventProcessPointRepository eventProcessPointRepository;

    @Test
    void cursorStartsNowAndIsPulledUpToTheExpiry() {
        // The nanoTime suffix gives a module with no stored point, so the first init has to create
        // one.
        String module = "cursor_" + System.nanoTime();

        // A new point starts with counter 0 and the current time, and the second check shows it is
        // stored at once.
        EventProcessPoint point = eventProcessPointService.initEventProcessPoint(module, 30);
        assertEquals(0L, point.getCounter());
        assertNear(OffsetDateTime.now(), point.getUpdateTime());
        assertNear(OffsetDateTime.now(), eventProcessPointRepository.fetchOneByModule(module).getUpdateTime());

        // Two hours back is past the 30-minute expiry, so the next init moves the time up to now
        // minus 30 minutes.
        point.setUpdateTime(OffsetDateTime.now().minusHours(2));
        point.setCounter(7L);
        eventProcessPointService.updateEventProcessPoint(point);
        EventProcessPoint pulled = eventProcessPointService.initEventProcessPoint(module, 30);
        assertNear(OffsetDateTime.now().minusMinutes(30), pulled.getUpdateTime());
        assertNear(OffsetDateTime.now().minusMinutes(30), eventProcessPointRepository.fetchOneByModule(module).getUpdateTime());
        // Pulling the point up changes only its time; the counter 7 survives.
        assertEquals(7L, pulled.getCounter());

        // Five minutes back lies within the 30-minute expiry, so init keeps the time as stored.
        pulled.setUpdateTime(OffsetDateTime.now().minusMinutes(5));
        eventProcessPointService.updateEventProcessPoint(pulled);
        assertNear(OffsetDateTime.now().minusMinutes(5), eventProcessPointService.initEventProcessPoint(module, 30).getUpdateTime());
    }

    /**
     * Times are compared to within 10 seconds in either direction, because now is read at
     * different moments than the service read it.
     */
    private static void assertNear(OffsetDateTime expected, OffsetDateTime actual) {
        assertTrue(Duration.between(expected, actual).abs().getSeconds() < 10, expected + " vs " + actual);
    }
}
