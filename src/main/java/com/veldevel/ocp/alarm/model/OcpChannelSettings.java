package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Settings of a channel; only the one of the channel's type is used.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpChannelSettings {

    private DingTalkChannel dingTalkChannel;
    private WeComChannel weComChannel;
    private FeishuChannel feishuChannel;
    private EmailChannel emailChannel;
    private HTTPChannel httpChannel;
    private ScriptChannel scriptChannel;
    private SlackChannel slackChannel;
}
