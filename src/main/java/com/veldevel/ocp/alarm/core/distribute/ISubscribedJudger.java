/*
 * Returns the recipients, with language and subscription id, that should receive a notification on
 * a channel.
 */
package com.veldevel.ocp.alarm.core.distribute;

import com.veldevel.ocp.alarm.model.OcpNotification;

import java.util.List;

@FunctionalInterface
public interface ISubscribedJudger {
    List<UidSubscribeLanguage> subscribedUids(Long channelId, OcpNotification ntf);
}
