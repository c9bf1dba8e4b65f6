/*
 * Runs the alarm pipeline end to end inside the test application. Each test creates a channel
 * through subscribe, raises an alarm of the new rule's type, then polls the notification table or
 * the local endpoint until the expected outcome appears. A JDK HttpServer on a loopback port
 * records every request body in a shared queue and answers 200 with the text ok. GreenMail serves
 * SMTP, and a temporary file catches the script's output. subscribe sets the alarmType field that
 * raiseAlarm and the in-memory test read, so it has to run first.
 */
package com.veldevel.ocp.alarm.core.notification;

import static com.veldevel.ocp.alarm.AlarmTestFixtures.alarm;
import static com.veldevel.ocp.alarm.AlarmTestFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;
import com.veldevel.ocp.alarm.AlarmTestFixtures;
import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.core.aggregate.AggregatorFactory;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationRepository;
import com.veldevel.ocp.alarm.model.EmailChannel;
import com.veldevel.ocp.alarm.model.HTTPChannel;
import com.veldevel.ocp.alarm.model.OcpAggregationRule;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpChannelSettings;
import com.veldevel.ocp.alarm.model.OcpChannelType;
import com.veldevel.ocp.alarm.model.OcpNotificationStatus;
import com.veldevel.ocp.alarm.model.OcpRecipientAddrSource;
import com.veldevel.ocp.alarm.model.OcpTestNotification;
import com.veldevel.ocp.alarm.model.ScriptChannel;
import com.veldevel.ocp.alarm.schedule.AlarmScheduledJobs;
import com.veldevel.ocp.alarm.service.AlarmInMemoryServiceImpl;
import com.veldevel.ocp.alarm.service.OcpAlarmChannelService;
import com.veldevel.ocp.alarm.utils.task.AlarmTaskManager;
import com.veldevel.ocp.core.exception.BadRequestException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

/**
 * The notification jobs from the start: a new alarm event of a subscribed alarm group becomes a
 * notification that the channel's sender delivers (HTTP, email, script), an in-memory alarm goes
 * the same way, a refusing endpoint ends FAILED after its retry, and a test message goes out
 * through NotificationSender.send.
 */
@SpringBootTest
@ActiveProfiles("test")
class NotificationJobsTest {

    /**
     * Up to a minute for the asynchronous jobs to pick up and finish a notification; awaitHttpBody
     * uses its own 20 seconds.
     */
    private static final long WAIT_MS = 60_000;

    /**
     * Shared by all tests through static setup. Bodies from earlier tests can stay queued, so
     * readers match on their own marker.
     */
    private static HttpServer httpServer;
    private static final LinkedBlockingQueue<String> httpBodies = new LinkedBlockingQueue<>();

    @Autowired
    private OcpAlarmService ocpAlarmService;
    @Autowired
    private ApplicationContext ctx;
    @Autowired
    private OcpAlarmChannelService ocpAlarmChannelService;
    @Autowired
    private OcpAlarmNotificationRepository ocpAlarmNotificationRepository;
    @Autowired
    private AggregatorFactory aggregatorFactory;
    @Autowired
    private AlarmTaskManager alarmTaskManager;
    @Autowired
    private NotificationSender notificationSender;
    @Autowired
    private AlarmInMemoryServiceImpl alarmInMemoryService;
    @Autowired
    private AlarmScheduledJobs alarmScheduledJobs;

    @BeforeAll
    static void startHttpServer() throws IOException {
        // Port 0 lets the system pick a free port, which hookUrl reads back. A backlog of 0 takes
        // the system default.
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpServer.createContext("/hook", exchange -> {
            // Every body sent to /hook is queued before the reply, whatever the method.
            httpBodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "ok".getBytes(StandardCharsets.UTF_8);
            // The fixed ok reply satisfies channels whose responseValidation is ok. The last test
            // expects JSON against this same reply.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        httpServer.start();
    }

    @AfterAll
    static void stopHttpServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        httpServer.stop(0);
    }

    @Test
    void alarmEventIsDeliveredToHttpEndpoint() throws Exception {
        String marker = unique("m");
        OcpChannel channel = httpChannel(hookUrl(), "ok", false);
        Long channelId = subscribe(channel);

        raiseAlarm(marker);

        // Waits for this channel's row in SUCCESS, whose stored channel response is the endpoint's
        // reply.
        OcpAlarmNotificationEntity sent = awaitNotification(channelId,
                t -> OcpNotificationStatus.SUCCESS.toString().equals(t.getStatus()));
        assertEquals("ok", sent.getChannelResponse());
        String body = awaitHttpBody(marker);
        // The template alarm ${marker} level ${alarm_level} is filled with level 2 from the rule.
        // Non-test HTTP channels post ${message}, which carries that rendered text.
        assertEquals("alarm " + marker + " level 2", body);
    }

    @Test
    void alarmEventIsMailedThroughSmtp() throws Exception {
        String marker = unique("m");
        // A free port per run. setUser provides the login the channel's settings use.
        GreenMail greenMail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.setUser("alarm@localhost", "alarm", "secret");
        greenMail.start();
        try {
            OcpChannel channel = baseChannel(OcpChannelType.EMAIL);
            // An aggregating channel with a short wait of its own.
            channel.setAggregationEnabled(true);
            channel.setAggregationRule(new OcpAggregationRule(1, 60));
            channel.setAggregationMessageTemplateI18n(
                    templates("aggregation_message_template", "alarms ${alarm_type}"));
            channel.setRepeatSendInterval(300);
            channel.setRepeatSendCount(1);
            channel.setChannelSettings(OcpChannelSettings.builder().emailChannel(EmailChannel.builder()
                    .smtpHost("127.0.0.1").smtpPort(greenMail.getSmtp().getPort()).useTLS(false)
                    .username("alarm").password("secret").fromEmail("alarm@localhost")
                    .toEMailList(List.of("ops@localhost")).build()).build());
            Long channelId = subscribe(channel);

            raiseAlarm(marker);

            awaitNotification(channelId, t -> OcpNotificationStatus.SUCCESS.toString().equals(t.getStatus()));
            MimeMessage[] mails = greenMail.getReceivedMessages();
            // The check runs right after the first SUCCESS row appears, and expects exactly one
            // mail to the configured recipient.
            assertEquals(1, mails.length);
            assertEquals("ops@localhost", mails[0].getAllRecipients()[0].toString());
            // The subject is the rule name, which eventRule builds as name of plus the alarm type.
            // The first body part holds the single alarm's message template, not the aggregation
            // template.
            assertEquals("name of " + alarmType, mails[0].getSubject());
            assertEquals("alarm " + marker + " level 2",
                    ((MimeMultipart) mails[0].getContent()).getBodyPart(0).getContent());
        } finally {
            // Stopped in finally so a failed assertion does not leave the SMTP server running.
            greenMail.stop();
        }
    }

    @Test
    void alarmEventRunsChannelScript() throws Exception {
        String marker = unique("m");
        // The script writes the rendered text from $message into this file and prints done.
        Path out = Files.createTempFile("alarm-script", ".txt");
        OcpChannel channel = baseChannel(OcpChannelType.SCRIPT);
        channel.setChannelSettings(OcpChannelSettings.builder().scriptChannel(ScriptChannel.builder()
                .scriptContentEnabled(true)
                .scriptContent("#!/bin/bash\nprintf '%s' \"$message\" > " + out + "\necho done\n").build()).build());
        Long channelId = subscribe(channel);

        raiseAlarm(marker);

        OcpAlarmNotificationEntity sent = awaitNotification(channelId,
                t -> OcpNotificationStatus.SUCCESS.toString().equals(t.getStatus()));
        // done is what echo printed. printf wrote the message without a trailing newline, so the
        // file equals the text exactly.
        assertEquals("done", sent.getChannelResponse());
        assertEquals("alarm " + marker + " level 2", Files.readString(out));
    }

    @Test
    void inMemoryAlarmIsDeliveredToHttpEndpoint() throws Exception {
        String marker = unique("m");
        // This path is checked only through the endpoint's body, not the notification table.
        subscribe(httpChannel(hookUrl(), "ok", false));
        // The scheduled refresh of the in-memory caches (channels, users, rules, distributors).
        alarmScheduledJobs.refreshAlarmInMemory();

        // Unlike raiseAlarm, the alarm sets its own app type, scope and status to match the OCP
        // SERVICE rule from subscribe, and goes straight to the in-memory service.
        OcpAlarm alarm = alarm(alarmType, "marker", marker, "svr_ip", "127.0.0.1");
        alarm.setAppType(OcpAppType.OCP);
        alarm.setScope(OcpAlarmScope.SERVICE);
        alarm.setStatus(OcpAlarmStatus.ACTIVE);
        alarmInMemoryService.createAlarm(alarm);

        assertEquals("alarm " + marker + " level 2", awaitHttpBody(marker));
    }

    @Test
    void refusingEndpointEndsFailedAfterRetry() throws Exception {
        // freePort returns a port whose socket was just closed, so nothing listens there and the
        // connection is refused.
        OcpChannel channel = httpChannel("http://127.0.0.1:" + freePort() + "/hook", "ok", false);
        Long channelId = subscribe(channel);

        raiseAlarm(unique("m"));

        // Requires FAILED with at least one retry, so a first failure still awaiting its retry
        // does not end the wait.
        OcpAlarmNotificationEntity failed = awaitNotification(channelId,
                t -> OcpNotificationStatus.FAILED.toString().equals(t.getStatus()) && t.getRetryTimes() >= 1);
        // The stored response carries the HTTP client's connection exception name; the full text
        // is the assertion message.
        assertTrue(failed.getChannelResponse().contains("HttpHostConnectException"), failed.getChannelResponse());
    }

    @Test
    void testNotificationIsSentThroughChannel() throws Exception {
        // The test flag switches the body template to ${alarm_summary}, which the test
        // notification fills with the fixed text awaited below.
        OcpChannel channel = httpChannel(hookUrl(), "ok", true);
        // Sent directly, with no subscription, alarm or notification row involved.
        OcpTestNotification result = notificationSender.send(channel, new OcpTestNotification());

        assertEquals(OcpNotificationStatus.SUCCESS, result.getStatus());
        assertEquals("ok", result.getChannelResponse());
        assertNotNull(result.getSentAt());
        assertNotNull(awaitHttpBody("This is a test message of the alarm channel."));
    }

    @Test
    void testNotificationWithUnexpectedReplyIsRefused() {
        // The expectation is JSON but the endpoint answers plain ok. Validation fails, and send
        // throws with the reply in its message.
        OcpChannel channel = httpChannel(hookUrl(), "{\"errcode\":0}", true);
        BadRequestException refused = assertThrows(BadRequestException.class,
                () -> notificationSender.send(channel, new OcpTestNotification()));
        assertTrue(refused.getMessage().contains("reply: ok"), refused.getMessage());
    }

    // ------------------------------------------------------------------ helpers

    private String alarmType;

    /**
     * Creates the channel, an alarm rule in a new alarm group, and the current user's subscription
     * of that group on the channel.
     */
    private Long subscribe(OcpChannel channel) {
        Long channelId = ocpAlarmChannelService.create(channel).getId();
        AlarmTestFixtures fixtures = new AlarmTestFixtures(ctx);
        // Each call picks a new alarm type, so one test's alarms never match another test's rule.
        // It overwrites the field that raiseAlarm reads.
        alarmType = unique("notify_test");
        // The rule and subscription are both at level 2, with no rate limit passed.
        fixtures.subscription(fixtures.serviceRuleInNewGroup(alarmType, 2).getId(), 2, channelId, null);
        // The scheduled jobs' own entry points: load the channel's aggregator and start the
        // global process task now rather than after their first delay.
        aggregatorFactory.refresh();
        alarmTaskManager.refresh();
        return channelId;
    }

    private void raiseAlarm(String marker) {
        // The marker label fills the message template, and svr_ip fills the rule's summary
        // template.
        ocpAlarmService.create(alarm(alarmType, "marker", marker, "svr_ip", "127.0.0.1"));
    }

    private OcpAlarmNotificationEntity awaitNotification(Long channelId, Predicate<OcpAlarmNotificationEntity> done)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        List<OcpAlarmNotificationEntity> own = List.of();
        // Reads every notification row and keeps this channel's, retrying every 500 ms until the
        // deadline. The last list read goes into the failure message.
        while (System.currentTimeMillis() < deadline) {
            own = ocpAlarmNotificationRepository.findAll().stream()
                    .filter(t -> channelId.equals(t.getChannelId())).collect(Collectors.toList());
            for (OcpAlarmNotificationEntity notification : own) {
                if (done.test(notification)) {
                    return notification;
                }
            }
            Thread.sleep(500);
        }
        throw new AssertionError("no finished notification for channel " + channelId + ": " + own);
    }

    private String awaitHttpBody(String expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            // poll waits up to 500 ms. Bodies without the expected text are taken from the queue
            // and dropped.
            String body = httpBodies.poll(500, TimeUnit.MILLISECONDS);
            if (body != null && body.contains(expected)) {
                return body;
            }
        }
        throw new AssertionError("endpoint got no body with " + expected);
    }

    /**
     * The test flag selects the body template: ${alarm_summary} for test messages, ${message} for
     * alarm deliveries.
     */
    private OcpChannel httpChannel(String url, String responseValidation, boolean test) {
        OcpChannel channel = baseChannel(OcpChannelType.HTTP);
        channel.setResponseValidation(responseValidation);
        channel.setChannelSettings(OcpChannelSettings.builder().httpChannel(HTTPChannel.builder()
                .httpUrlTemplate(url).httpMethod("POST")
                .httpBodyTemplate(test ? "${alarm_summary}" : "${message}").build()).build());
        return channel;
    }

    private OcpChannel baseChannel(OcpChannelType type) {
        OcpChannel channel = new OcpChannel();
        channel.setName(unique("channel"));
        channel.setNameI18n(new HashMap<>());
        channel.setChannelType(type);
        // Unlike the fixtures' channel, this one is enabled, takes recipients by UID, and has both
        // kinds of aggregation off.
        channel.setRecipientAddrSource(OcpRecipientAddrSource.UID);
        channel.setIsEnabled(true);
        channel.setAggregationEnabled(false);
        channel.setRecoverAggregationEnabled(false);
        channel.setMessageTemplateI18n(templates("message_template", "alarm ${marker} level ${alarm_level}"));
        return channel;
    }

    private static Map<String, String> templates(String property, String template) {
        Map<String, String> templates = new HashMap<>();
        // One entry per locale, keyed as the property plus the language, for example
        // message_template_en_US.
        for (String language : List.of("zh_CN", "en_US", "zh_TW", "ja_JP")) {
            templates.put(property + "_" + language, template);
        }
        return templates;
    }

    private static String hookUrl() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/hook";
    }

    /**
     * Binds port 0, reads the assigned port and closes the socket. Another process could take the
     * port before the test uses it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
