/*
 * One subscriber key plus a test of whether it wants a given notification on a channel.
 */
package com.veldevel.ocp.alarm.core.distribute;

import com.veldevel.ocp.alarm.model.OcpNotification;

public interface IUserSubscribed {
    UidSubscribeLanguage getUidSubscribeLanguage();

    boolean subscribed(Long channelId, OcpNotification ntf);
}
