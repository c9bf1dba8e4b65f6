package com.veldevel.ocp.selfcure.contingency;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the server's self-cure module, which runs contingency plans against the managed clusters and hosts
 * and is not part of this project. The alarm types listed in {@code ocp.stub.selfcure.alarm-types} have a plan;
 * creating one logs what it would run and returns it.
 */
@Slf4j
@Component
public class ContingencyServiceStub implements ContingencyService {

    @Value("${ocp.stub.selfcure.alarm-types:}")
    private List<String> alarmTypes;

    @Override
    public boolean eventHasContingencyPlan(String alarmType, String level, Map<String, String> labels) {
        return alarmTypes.contains(alarmType);
    }

    @Override
    public List<Plan> createPlansByEvent(String eventId, String alarmType, String level, Map<String, String> labels) {
        if (!eventHasContingencyPlan(alarmType, level, labels)) {
            return Collections.emptyList();
        }
        log.info("self-cure module absent, would run the contingency plan of event {}, type {}, level {}, labels {}",
                eventId, alarmType, level, labels);
        return List.of(new Plan());
    }
}
