/*
 * Integration tests of the subscription service against the metadb. They run one subscription
 * through create, read, update, keyword fetch, lookup by channel and delete, and check that fetch
 * filters by scope. They also check that a condition naming neither groups nor templates is
 * refused. Each test builds subscriptions with the subscription helper and creates its own channel
 * with a unique name, so that a keyword search on that name finds only its own subscription.
 */
package com.veldevel.ocp.alarm.service;

import static com.veldevel.ocp.alarm.AlarmTestFixtures.httpChannel;
import static com.veldevel.ocp.alarm.AlarmTestFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmSubscriptionRequest;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpLevelChannels;
import com.veldevel.ocp.alarm.model.OcpSubscription;
import com.veldevel.ocp.alarm.model.OcpSubscriptionCondition;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * Managing alarm subscriptions through the service, against the metadb.
 */
@SpringBootTest
@ActiveProfiles("test")
class OcpAlarmSubscriptionServiceTest {

    @Autowired
    private OcpAlarmSubscriptionService subscriptionService;

    @Autowired
    private OcpAlarmChannelService channelService;

    /**
     * Builds a disabled subscription for the OCP app type in en_US that sends level-2 alarms to
     * the one given channel, with the given condition.
     */
    private static OcpSubscription subscription(OcpSubscriptionCondition condition, Long channelId) {
        return OcpSubscription.builder().enabled(false).appTypes(List.of(OcpAppType.OCP)).condition(condition)
                .messageLanguage("en_US")
                .levelChannelsSettings(List.of(OcpLevelChannels.builder().level(2)
                        .channelIds(List.of(channelId)).build()))
                .build();
    }

    @Test
    void createGetUpdateFetchAndDelete() {
        // A channel of its own, so that the keyword search finds this subscription by channel name.
        String channelName = unique("sub_channel");
        // A uniquely named channel from the shared fixture; its id is what the subscription points
        // at.
        Long channelId = channelService.create(httpChannel(channelName)).getId();

        OcpSubscription created = subscriptionService.create(subscription(OcpSubscriptionCondition.builder()
                .subscriptionType(OcpSubscriptionCondition.SubscriptionType.GROUP).subscribeAll(true).build(),
                channelId));
        // No uid is set in the builder, so the stored uid is the one the service fills in, which
        // is admin under the test profile.
        assertEquals("admin", subscriptionService.get(created.getId()).getUid());

        // Updates a copy read back from the service, changing only the message language.
        OcpSubscription changed = subscriptionService.get(created.getId());
        changed.setMessageLanguage("zh_CN");
        subscriptionService.update(created.getId(), changed);

        // The channel name is unique, so the keyword matches exactly this subscription, and the
        // result shows the updated language.
        List<OcpSubscription> found = subscriptionService.fetch(
                QueryAlarmSubscriptionRequest.builder().keyword(channelName).build(), 1, 10).getContents();
        assertEquals(1, found.size());
        assertEquals(created.getId(), found.get(0).getId());
        assertEquals("zh_CN", found.get(0).getMessageLanguage());
        // The channel lookup finds the subscription through its level-channel settings.
        assertEquals(created.getId(), subscriptionService.querySubscriptionByChannelId(channelId).get(0).getId());

        subscriptionService.delete(created.getId());
        // After deletion the subscription is gone from listAll, and get fails with
        // ALARM_SUBSCRIBE_NOT_EXISTS.
        assertFalse(subscriptionService.listAll().stream().anyMatch(t -> t.getId().equals(created.getId())));
        OcpException ex = assertThrows(OcpException.class, () -> subscriptionService.get(created.getId()));
        assertEquals(ErrorCodes.ALARM_SUBSCRIBE_NOT_EXISTS, ex.getErrorCode());
    }

    @Test
    void fetchByScopeAloneFindsSubscriptionsWithTargetsOfThatScope() {
        String channelName = unique("sub_channel");
        Long channelId = channelService.create(httpChannel(channelName)).getId();
        // A subscription to all groups that also carries one OCP SERVICE-scope target, which is
        // what the scope filter matches on.
        OcpSubscription created = subscriptionService.create(subscription(OcpSubscriptionCondition.builder()
                .subscriptionType(OcpSubscriptionCondition.SubscriptionType.GROUP).subscribeAll(true)
                .alarmTargets(List.of(new AlarmTarget(OcpAppType.OCP, OcpAlarmScope.SERVICE, new ArrayList<>(),
                        new ArrayList<>()))).build(), channelId));

        try {
            // Scope and keyword together must return this subscription and nothing else.
            List<OcpSubscription> found = subscriptionService.fetch(QueryAlarmSubscriptionRequest.builder()
                    .scope(OcpAlarmScope.SERVICE.toString()).keyword(channelName).build(), 1, 10).getContents();
            assertEquals(List.of(created.getId()), found.stream().map(OcpSubscription::getId).toList());
        } finally {
            // A subscription to all groups would keep other tests from deleting their groups.
            subscriptionService.delete(created.getId());
        }
    }

    @Test
    void subscriptionWithoutGroupOrTemplateIsRefused() {
        // With subscribeAll false and no group or template ids, creation is refused with
        // ALARM_SUBSCRIBE_INVALID_GROUP_TEMPLATE.
        OcpException ex = assertThrows(OcpException.class, () -> subscriptionService.create(subscription(
                OcpSubscriptionCondition.builder().subscribeAll(false).build(), 1L)));
        assertEquals(ErrorCodes.ALARM_SUBSCRIBE_INVALID_GROUP_TEMPLATE, ex.getErrorCode());
    }
}
