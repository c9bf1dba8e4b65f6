package com.veldevel.ocp.core.sharding;

import com.veldevel.ocp.alarm.sharding.AlarmDetectByRuleShardingStrategy;
import com.veldevel.ocp.alarm.sharding.AlarmDetectByTargetIdShardingStrategy;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The consumers of alarm detection, by target id and by rule, with this server as their one
 * consumer under the name {@code alarmDetectConsumerName}.
 */
@Configuration
public class AlarmDetectShardingConfiguration {

    /**
     * This server's consumer name: its host name.
     */
    @Bean
    public String alarmDetectConsumerName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    @Bean
    public ShardingConsumers alarmDetectByTargetIdConsumers(
            @Qualifier("alarmDetectConsumerName") String alarmDetectConsumerName,
            AlarmDetectByTargetIdShardingStrategy strategy) {
        return new ShardingConsumers(alarmDetectConsumerName, strategy);
    }

    @Bean
    public ShardingConsumers alarmDetectByRuleConsumers(
            @Qualifier("alarmDetectConsumerName") String alarmDetectConsumerName,
            AlarmDetectByRuleShardingStrategy strategy) {
        return new ShardingConsumers(alarmDetectConsumerName, strategy);
    }
}
