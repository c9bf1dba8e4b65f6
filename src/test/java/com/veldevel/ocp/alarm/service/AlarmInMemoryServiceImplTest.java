package com.veldevel.ocp.alarm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.veldevel.ocp.alarm.AlarmTestFixtures;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmChannelRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmSubscriptionRepository;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.model.OcpNotification;
import com.veldevel.ocp.alarm.model.OcpSubscription;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

/**
 * Alarms kept in memory only, turned into notifications for the subscribed channels.
 */
@SpringBootTest
@ActiveProfiles("test")
class AlarmInMemoryServiceImplTest {

    @Autowired
    private ApplicationContext ctx;

    @Autowired
    private AlarmInMemoryServiceImpl inMemoryService;

    @Test
    void inMemoryAlarmBecomesANotificationOfTheSubscribedChannel() throws Exception {
        Queue<String> received = new ConcurrentLinkedQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        AlarmTestFixtures fixtures = new AlarmTestFixtures(ctx);
        String alarmType = "mem_" + AlarmTestFixtures.unique();
        Long groupId = fixtures.serviceRuleInNewGroup(alarmType, 2).getId();
        OcpChannel channel = fixtures.httpChannel("http://127.0.0.1:" + server.getAddress().getPort() + "/alarm");
        OcpSubscription subscription = fixtures.subscription(groupId, 2, channel.getId(), null);
        try {
            inMemoryService.refresh();
            OcpLabels labels = new OcpLabels();
            labels.put("svr_ip", "10.0.0.1");
            OcpAlarm alarm = new OcpAlarm();
            alarm.setAlarmType(alarmType);
            alarm.setStatus(OcpAlarmStatus.ACTIVE);
            alarm.setLabels(labels);
            inMemoryService.createAlarm(alarm);

            // The sender job drains the same buffer every 2 s: either this call takes the alarm, or
            // the job does and posts the message to the channel.
            String expected = "summary of " + alarmType;
            List<OcpNotification> notifications = new ArrayList<>();
            for (int i = 0; i < 150 && notifications.isEmpty() && !received.contains(expected); i++) {
                inMemoryService.getAndTruncateNotificationList().stream()
                        .filter(n -> alarmType.equals(n.getAlarmType())).forEach(notifications::add);
                Thread.sleep(notifications.isEmpty() ? 200 : 0);
            }
            if (notifications.isEmpty()) {
                assertTrue(received.contains(expected));
            } else {
                OcpNotification notification = notifications.get(0);
                assertEquals(List.of(expected, "admin", channel.getId(), true), List.of(notification.getMessage(),
                        notification.getRecipientUid(), notification.getChannelId(), notification.isInMemory()));
            }
        } finally {
            server.stop(0);
            ctx.getBean(OcpAlarmSubscriptionRepository.class).deleteById(subscription.getId());
            ctx.getBean(OcpAlarmChannelRepository.class).deleteById(channel.getId());
        }
    }
}
