package com.veldevel.ocp.service.legacy;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the legacy message gateway (SendMonitorMsg) of the server, which is not part of this project. As the
 * gateway is absent, every send fails visibly.
 */
@Component
public class OcpCommonAlarm {

    public void sendMsg(String type, String toUser, Map<String, String> msg, String subject, Long alarmId,
            Map<String, String> extra) {
        throw new IllegalStateException("legacy SendMonitorMsg gateway is not available, message type " + type
                + " to " + toUser + " not sent");
    }
}
