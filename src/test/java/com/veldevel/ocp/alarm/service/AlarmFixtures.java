package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.model.HTTPChannel;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpChannelSettings;
import com.veldevel.ocp.alarm.model.OcpChannelType;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.model.OcpRecipientAddrSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Channels, rules and alarms for the tests of the alarm jobs: unique names per test, made through
 * the services as a caller would.
 */
final class AlarmFixtures {

    private static final long STARTED_AT = System.currentTimeMillis();

    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private AlarmFixtures() {}

    /**
     * The prefix with the start time of this run and a number of fixed width, so names differ between
     * runs too and none contains another.
     */
    static String unique(String prefix) {
        return String.format("%s_%s_%04d", prefix, Long.toString(STARTED_AT, 36), SEQUENCE.incrementAndGet());
    }

    /**
     * An address no other test uses, so the alarm's target is new.
     */
    static String uniqueIp() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return String.format("10.%d.%d.%d", random.nextInt(100, 250), random.nextInt(256), random.nextInt(1, 255));
    }

    /**
     * A disabled channel of the type with a message template in every locale.
     */
    static OcpChannel channel(String name, OcpChannelType type, OcpChannelSettings settings) {
        Map<String, String> templates = new HashMap<>();
        for (String locale : List.of("zh_CN", "en_US", "zh_TW", "ja_JP")) {
            templates.put("message_template_" + locale, "${alarm_summary}");
        }
        OcpChannel channel = new OcpChannel();
        channel.setName(name);
        channel.setNameI18n(new HashMap<>());
        channel.setChannelType(type);
        channel.setRecipientAddrSource(OcpRecipientAddrSource.NONE);
        channel.setResponseValidation("ok");
        channel.setIsEnabled(false);
        channel.setMessageTemplateI18n(templates);
        channel.setChannelSettings(settings);
        return channel;
    }

    static OcpChannel httpChannel(String name) {
        return channel(name, OcpChannelType.HTTP, OcpChannelSettings.builder().httpChannel(HTTPChannel.builder()
                .httpUrlTemplate("http://127.0.0.1:9/alarm").httpBodyTemplate("${alarm_summary}")
                .httpMethod("POST").build()).build());
    }

    /**
     * An enabled event rule (no metric) of level 3 that is not resolved automatically.
     */
    static OcpAlarmRule eventRule(String alarmType, OcpAppType appType, OcpAlarmScope scope) {
        OcpAlarmRule rule = new OcpAlarmRule();
        rule.setAlarmType(alarmType);
        rule.setAppType(appType);
        rule.setScope(scope);
        rule.setName("name of " + alarmType);
        rule.setSummaryTemplate("summary ${svr_ip}");
        rule.setDescriptionTemplate("description of " + alarmType);
        rule.setLevel(3);
        rule.setEvaluationIntervalSeconds(60);
        rule.setIsEnabled(true);
        rule.setIsBuildIn(false);
        return rule;
    }

    static OcpAlarm raise(OcpAlarmService alarmService, String alarmType, OcpAlarmStatus status, String... labels) {
        OcpAlarm alarm = new OcpAlarm();
        alarm.setAlarmType(alarmType);
        alarm.setStatus(status);
        OcpLabels alarmLabels = new OcpLabels();
        for (int i = 0; i < labels.length; i += 2) {
            alarmLabels.put(labels[i], labels[i + 1]);
        }
        alarm.setLabels(alarmLabels);
        return alarmService.create(alarm);
    }
}
