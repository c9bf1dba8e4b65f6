/*
 * Sends an alarm through the legacy common-alarm service rather than over HTTP. It fills the
 * channel's HTTP URL template with URL-encoded variables and parses the result back into
 * name/value pairs. The type, to_user, content and subject values are then passed to the service.
 * Service failures are caught and reported in the returned response instead of being thrown.
 */
package com.veldevel.ocp.alarm.core.notification;

import com.veldevel.ocp.alarm.helper.TemplateProcessor;
import com.veldevel.ocp.alarm.model.OcpChannelSettings;
import com.veldevel.ocp.alarm.utils.AlarmHttpClient;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.service.legacy.OcpCommonAlarm;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class LegacySenderImpl implements IMessageSender {

    private final OcpCommonAlarm ocpCommonAlarm;
    private final OcpChannelSettings channelSettings;

    public LegacySenderImpl(OcpCommonAlarm ocpCommonAlarm,
            OcpChannelSettings channelSettings) {
        this.ocpCommonAlarm = ocpCommonAlarm;
        this.channelSettings = channelSettings;
    }

    @Override
    public OcpAlarmSendResponse send(Map<String, String> variablesMap) {
        Validate.notNull(variablesMap);
        String httpUrl = TemplateProcessor.replaceVariables(
                channelSettings.getHttpChannel().getHttpUrlTemplate(),
                AlarmHttpClient.urlEncodeVariablesValue(variablesMap));
        // A repeated parameter name makes toMap throw IllegalStateException, and a name with no
        // value can make it throw NullPointerException; both happen before the try block, so they
        // reach the caller.
        Map<String, String> params = URLEncodedUtils.parse(httpUrl,
                StandardCharsets.UTF_8).stream()
                .collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue));
        String sendType = params.get("type");
        String toUser = params.get("to_user");
        String content = params.get("content");
        String subject = params.get("subject");
        String alarmIdStr = variablesMap.get("alarm_id");
        // The alarm id is read from the raw variables, not the parsed template; empty or absent
        // gives null, and a non-numeric value throws NumberFormatException outside the try.
        Long alarmId = StringUtils.isEmpty(alarmIdStr) ? null : Long.parseLong(alarmIdStr);

        Map<String, String> msg = new HashMap<>();
        msg.put("content", content);

        OcpAlarmSendResponse response = new OcpAlarmSendResponse();
        try {
            // The time is set before the call, so it marks when the attempt started, even if the
            // attempt fails.
            response.setSendTime(OffsetDateTime.now());
            ocpCommonAlarm.sendMsg(sendType, toUser, msg, subject, alarmId, null);
            response.setSuccessful(true);
        } catch (OcpException ex) {
            response.setSuccessful(false);
            // Only OcpException carries an error code; other runtime failures leave the code unset
            // and keep just the message.
            response.setCode(ex.getErrorCode().getCode());
            response.setMessage(ex.getMessage());
        } catch (RuntimeException ex) {
            response.setSuccessful(false);
            response.setMessage(ex.getMessage());
        }

        return response;
    }
}
