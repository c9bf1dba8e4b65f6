package com.veldevel.ocp.alarm.core.distribute;

import com.veldevel.ocp.alarm.model.OcpNotification;

import java.util.List;

/**
 * Each distributor serves one channel; AllDistributors keys them by getChannelId.
 */
public interface IMessageDistributor {

    /**
     * 返回分配到的channelId
     * @return channelId
     */
    Long getChannelId();

    /**
     * 生成一组消息放入List<Notification>
     * @param ntf 原通知
     * @return 复制N份后的消息，分发到各个订阅用户上
     */
    List<OcpNotification> distribute(OcpNotification ntf);
}
