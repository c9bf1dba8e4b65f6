/*
 * Decides whether one user should receive a notification on a channel. A cluster read check runs
 * first, then each of the user's subscriptions is tried in turn with a matcher built from that
 * subscription and the group and template alarm-type lookups. One matching subscription is enough.
 * The user's uid, language and subscription id are returned unchanged for the judger to collect.
 */
package com.veldevel.ocp.alarm.core.distribute;

import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.model.OcpNotification;
import com.veldevel.ocp.alarm.model.OcpSubscription;
import com.veldevel.ocp.common.util.StringUtils;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class UserSubscribed implements IUserSubscribed {
    private final IGroupIdsToAlarmTypes iGroupIdsToAlarmTypes;
    private final IGroupIdsToAlarmTypes templateIdsToAlarmTypes;

    private final UidSubscribeLanguage uidSubscribeLanguage;
    private final List<OcpSubscription> subscriptions;
    private final UserResourcePrivileges userResourcePrivileges;

    /**
     * Passes null privileges, so the cluster read check always passes for this user.
     */
    UserSubscribed(IGroupIdsToAlarmTypes iGroupIdsToAlarmTypes,
            IGroupIdsToAlarmTypes templateIdsToAlarmTypes,
            UidSubscribeLanguage uidSubscribeLanguage, List<OcpSubscription> subscriptions) {
        this(iGroupIdsToAlarmTypes, templateIdsToAlarmTypes, uidSubscribeLanguage, subscriptions, null);
    }

    /**
     * uidSubscribeLanguage must be non-null with a non-empty uid, and subscriptions must be
     * non-null; a failed check throws from the constructor.
     */
    UserSubscribed(IGroupIdsToAlarmTypes iGroupIdsToAlarmTypes,
            IGroupIdsToAlarmTypes templateIdsToAlarmTypes,
            UidSubscribeLanguage uidSubscribeLanguage,
            List<OcpSubscription> subscriptions, UserResourcePrivileges userResourcePrivileges) {
        Validate.notNull(iGroupIdsToAlarmTypes, "iGroupIdsToAlarmTypes cannot be null");
        Validate.notEmpty(uidSubscribeLanguage.getUid(), "uid cannot be null");
        Validate.notNull(subscriptions, "subscriptions cannot be null");
        this.iGroupIdsToAlarmTypes = iGroupIdsToAlarmTypes;
        this.templateIdsToAlarmTypes = templateIdsToAlarmTypes;
        this.uidSubscribeLanguage = uidSubscribeLanguage;
        this.subscriptions = subscriptions;
        this.userResourcePrivileges = userResourcePrivileges;
    }

    @Override
    public UidSubscribeLanguage getUidSubscribeLanguage() {
        return uidSubscribeLanguage;
    }

    @Override
    public boolean subscribed(Long channelId, OcpNotification notification) {
        // Checked once before any subscription, so an unreadable cluster rejects the notification
        // whatever the subscriptions say; an empty subscription list yields false.
        if (!hasReadPrivilege(notification.getLabels())) {
            return false;
        }

        for (OcpSubscription subscription : subscriptions) {
            if (subscribed(channelId, notification, subscription)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Passes when there are no privileges, no ob_cluster_name label, or an empty readable set.
     * Otherwise the cluster must be listed. Labels must be non-null.
     */
    private boolean hasReadPrivilege(OcpLabels labels) {
        Validate.notNull(labels, "labels is null");
        String obCluster = labels.get("ob_cluster_name");
        // Example: label c1 with readable set {c2} gives false, while {c1} or an empty set gives
        // true.
        return Objects.isNull(userResourcePrivileges) || StringUtils.isEmpty(obCluster)
                || CollectionUtils.isEmpty(userResourcePrivileges.getReadableClusterNames())
                || userResourcePrivileges.getReadableClusterNames().contains(obCluster);
    }

    private boolean subscribed(Long channelId, OcpNotification notification, OcpSubscription subscription) {
        // A new matcher is built for every subscription on every check.
        SubscriptionMatcherBuilder matcher =
                new SubscriptionMatcherBuilder(subscription, iGroupIdsToAlarmTypes, templateIdsToAlarmTypes);
        // The channel id is written onto the notification object itself before matching, so the
        // caller's object keeps the last channel checked.
        notification.setChannelId(channelId);
        return matcher.build().isMatched(notification);
    }

}
