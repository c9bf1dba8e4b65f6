package com.veldevel.ocp.alarm.utils;

import com.veldevel.ocp.alarm.constants.AlarmConstants;

import java.time.DateTimeException;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

import org.apache.commons.lang3.StringUtils;

/**
 * Moves time texts of alarm labels into the system's default time zone.
 */
public class DateTimeConverter {

    private final ZoneId defaultZone;

    public DateTimeConverter(ZoneId defaultZone) {
        this.defaultZone = defaultZone;
    }

    /**
     * Re-writes a time text that carries an offset or zone in the default zone, in the format it
     * came in: ISO offset texts stay ISO, texts in the alarm date-time format stay in that format.
     * Text that parses as neither, or carries no zone, is returned unchanged.
     */
    public String adjustTextZone(String text) {
        if (StringUtils.isBlank(text)) {
            return text;
        }
        String trimmed = text.trim();
        try {
            OffsetDateTime time = OffsetDateTime.parse(trimmed, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            return time.atZoneSameInstant(defaultZone).toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } catch (DateTimeException e) {
            // not ISO, try the alarm format below
        }
        DateTimeFormatter formatter = AlarmConstants.DATE_TIME_FORMATTER;
        try {
            TemporalAccessor parsed = formatter.parse(trimmed);
            ZonedDateTime time = ZonedDateTime.from(parsed);
            return formatter.format(time.withZoneSameInstant(defaultZone));
        } catch (DateTimeException e) {
            return text;
        }
    }
}
