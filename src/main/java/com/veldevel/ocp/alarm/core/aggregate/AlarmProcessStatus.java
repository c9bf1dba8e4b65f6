package com.veldevel.ocp.alarm.core.aggregate;

import com.veldevel.ocp.alarm.model.OcpAlarm;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Send state of one alarm in an aggregator: when it was last seen, when it was last sent and how
 * many times.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmProcessStatus {

    private Long alarmId;

    private OcpAlarm alarm;

    private OffsetDateTime lastAlarmGenerateAt;

    private OffsetDateTime lastSentAt;

    private int sentCount;

    /**
     * An alarm never sent may be sent. After that it is sent again only when both repeat settings
     * are set: at most repeatSendCount more times, each at least repeatSendInterval seconds after
     * the last send.
     */
    public boolean isAbleToSent0(OffsetDateTime now, Integer repeatSendInterval, Integer repeatSendCount) {
        if (lastSentAt == null) {
            return true;
        }
        if (repeatSendInterval == null || repeatSendCount == null || repeatSendInterval <= 0) {
            return false;
        }
        if (sentCount > repeatSendCount) {
            return false;
        }
        return !now.isBefore(lastSentAt.plusSeconds(repeatSendInterval));
    }

    public void markSentSuccess(OffsetDateTime now) {
        this.lastSentAt = now;
        this.sentCount++;
    }
}
