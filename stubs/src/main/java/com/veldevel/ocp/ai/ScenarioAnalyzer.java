package com.veldevel.ocp.ai;

import com.veldevel.ocp.alarm.model.AlarmPromptPayload;

import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

/**
 * Stand-in for the AI scenario analyser of the server, which is not part of this project. It answers every request
 * with one event that says no analyser is configured, naming the alarm it was asked about.
 */
@Component
public class ScenarioAnalyzer {

    public Flux<ServerSentEvent<String>> analyze(AlarmPromptPayload payload) {
        String text = String.format("AI analysis is not configured; alarm %s (%s) was not analysed.",
                payload.getAlarmName(), payload.getAlarmType());
        return Flux.just(ServerSentEvent.builder(text).build());
    }
}
