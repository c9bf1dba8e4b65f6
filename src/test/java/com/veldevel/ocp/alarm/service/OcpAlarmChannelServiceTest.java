/*
 * Drives the channel service against the metadb. The tests cover the create, read, update, fetch
 * and delete cycle, rejection of duplicate names, reuse of a stored email password, and refusal to
 * delete a default or subscribed channel. Failures are checked by error code. The locale is pinned
 * to US English for each test and reset afterwards. Names and SMTP hosts get unique suffixes so
 * rows left by other tests do not collide.
 */
package com.veldevel.ocp.alarm.service;

import static com.veldevel.ocp.alarm.AlarmTestFixtures.channel;
import static com.veldevel.ocp.alarm.AlarmTestFixtures.httpChannel;
import static com.veldevel.ocp.alarm.AlarmTestFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.alarm.core.notification.NotificationSender;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationEntity;
import com.veldevel.ocp.alarm.model.EmailChannel;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpChannelSettings;
import com.veldevel.ocp.alarm.model.OcpChannelType;
import com.veldevel.ocp.alarm.model.OcpLevelChannels;
import com.veldevel.ocp.alarm.model.OcpSubscription;
import com.veldevel.ocp.alarm.model.OcpSubscriptionCondition;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * Managing notification channels through the service, against the metadb.
 */
@SpringBootTest
@ActiveProfiles("test")
class OcpAlarmChannelServiceTest {

    @Autowired
    private OcpAlarmChannelService channelService;

    @Autowired
    private OcpAlarmSubscriptionService subscriptionService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private NotificationSender notificationSender;

    @BeforeEach
    void requestInEnglish() {
        // Pins the thread's locale so localized behaviour does not depend on the JVM default.
        LocaleContextHolder.setLocale(Locale.US);
    }

    @AfterEach
    void resetLocale() {
        // Clears the locale so it does not leak into later tests on the same thread.
        LocaleContextHolder.resetLocaleContext();
    }

    /**
     * Builds an email channel with one recipient on port 25. An empty password triggers the reuse
     * checked in newEmailChannelWithoutPasswordTakesTheStoredOne.
     */
    private static OcpChannel emailChannel(String name, String smtpHost, String password) {
        return channel(name, OcpChannelType.EMAIL, OcpChannelSettings.builder()
                .emailChannel(EmailChannel.builder().smtpHost(smtpHost).smtpPort(25).username("alarm")
                        .password(password).fromEmail("alarm@localhost").toEMailList(List.of("ops@localhost")).build())
                .build());
    }

    @Test
    void createGetUpdateFetchAndDelete() {
        String name = unique("channel");
        OcpChannel created = channelService.create(httpChannel(name));
        assertEquals(name, channelService.getShouldExists(created.getId()).getName());

        // Reads the channel back, then renames it and points it at a new URL before updating it.
        OcpChannel changed = channelService.get(created.getId(), true);
        changed.setName(name + "_renamed");
        changed.getChannelSettings().getHttpChannel().setHttpUrlTemplate("http://127.0.0.1:9/renamed");
        channelService.update(changed);

        // fetch returns one page sorted DESC, so the channel is picked out by id among up to 1000
        // channels.
        OcpChannel fetched = channelService.fetch("DESC", PageRequest.of(0, 1000)).stream()
                .filter(t -> t.getId().equals(created.getId())).findFirst().orElseThrow();
        assertEquals(name + "_renamed", fetched.getName());
        assertEquals("http://127.0.0.1:9/renamed", fetched.getChannelSettings().getHttpChannel().getHttpUrlTemplate());

        // The sender is refreshed while the channel still exists, so the not-exist result below
        // follows from the delete itself.
        notificationSender.refresh();
        channelService.delete(created.getId());
        // After a delete, get returns null rather than throwing.
        assertNull(channelService.get(created.getId(), true));
        // A stored notification of the deleted channel is not sent through it.
        assertEquals(ErrorCodes.ALARM_CHANNEL_NOT_EXIST.getCode(), notificationSender.send(
                OcpAlarmNotificationEntity.builder().id(-1L).channelId(created.getId()).labelsJson("{}").build())
                .getCode());
    }

    @Test
    void sameNameIsRefused() {
        String name = unique("channel");
        channelService.create(httpChannel(name));
        // Channel names must be unique, so the second create with the same name throws.
        OcpException ex = assertThrows(OcpException.class,
                () -> channelService.create(httpChannel(name)));
        assertEquals(ErrorCodes.ALARM_CHANNEL_SAME_NAME_EXISTS, ex.getErrorCode());
    }

    @Test
    void newEmailChannelWithoutPasswordTakesTheStoredOne() {
        // Both channels share this SMTP host, and the second one, created with an empty password,
        // ends up with the first one's password.
        String smtpHost = unique("smtp");
        channelService.create(emailChannel(unique("mail"), smtpHost, "secret"));
        OcpChannel second = channelService.create(emailChannel(unique("mail"), smtpHost, ""));

        // The object returned by create keeps the empty password, while reading the channel back
        // with false returns the stored secret.
        assertEquals("", second.getChannelSettings().getEmailChannel().getPassword());
        assertEquals("secret",
                channelService.get(second.getId(), false).getChannelSettings().getEmailChannel().getPassword());
    }

    @Test
    void defaultOrSubscribedChannelIsNotDeleted() {
        OcpChannel byDefault = channelService.create(httpChannel(unique("channel")));
        // The default flag is set directly in the table.
        jdbcTemplate.update("UPDATE ocp2_alarm_channel SET is_default = 1 WHERE id = ?", byDefault.getId());
        OcpException ex = assertThrows(OcpException.class, () -> channelService.delete(byDefault.getId()));
        assertEquals(ErrorCodes.ALARM_CANNOT_DELETE_DEFAULT_CHANNEL, ex.getErrorCode());

        OcpChannel subscribed = channelService.create(httpChannel(unique("channel")));
        // A disabled subscription to all groups that sends level 1 alarms through the channel is
        // enough to block its delete.
        OcpSubscription subscription = subscriptionService.create(OcpSubscription.builder().enabled(false)
                .appTypes(List.of(OcpAppType.OCP)).condition(OcpSubscriptionCondition.builder().subscribeAll(true)
                        .subscriptionType(OcpSubscriptionCondition.SubscriptionType.GROUP).build())
                .levelChannelsSettings(List.of(OcpLevelChannels.builder().level(1)
                        .channelIds(List.of(subscribed.getId())).build()))
                .build());
        // The subscription is removed in finally, so it never outlives the test, even when an
        // assertion fails.
        try {
            ex = assertThrows(OcpException.class, () -> channelService.delete(subscribed.getId()));
            assertEquals(ErrorCodes.ALARM_SUBSCRIBE_REFER_CHANNEL, ex.getErrorCode());
            // The refused delete leaves the channel in place.
            assertNotNull(channelService.get(subscribed.getId(), true));
        } finally {
            subscriptionService.delete(subscription.getId());
        }
    }
}
