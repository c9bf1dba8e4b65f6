/*
 * Collects the uid, language and subscription id of every user whose check accepts a notification
 * on a given channel, keeping user list order; each user is tested on its own.
 */
package com.veldevel.ocp.alarm.core.distribute;

import com.veldevel.ocp.alarm.model.OcpNotification;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UserSubscribedJudger implements ISubscribedJudger {
    private final List<IUserSubscribed> userSubscribedList;

    public UserSubscribedJudger(List<IUserSubscribed> userSubscribedList) {
        this.userSubscribedList = userSubscribedList;
    }

    @Override
    public List<UidSubscribeLanguage> subscribedUids(Long channelId, OcpNotification ocpNotification) {
        List<UidSubscribeLanguage> subscribedUids = new ArrayList<>();

        for (IUserSubscribed userSubscribed : userSubscribedList) {
            if (userSubscribed.subscribed(channelId, ocpNotification)) {
                subscribedUids.add(userSubscribed.getUidSubscribeLanguage());
            }
        }
        // Logs only when at least one user matched; otherwise the empty list is returned silently.
        if (subscribedUids.size() > 0) {
            log.info("calc subscribed users, channelId={}, alarmIds={}, alarmType={}, subscribedUserCount={}", channelId,
                    ocpNotification.getAlarmIds(), ocpNotification.getAlarmType(), subscribedUids.size());
        }
        return subscribedUids;
    }
}
