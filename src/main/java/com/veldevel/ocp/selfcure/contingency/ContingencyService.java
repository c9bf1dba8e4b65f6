package com.veldevel.ocp.selfcure.contingency;

import java.util.List;
import java.util.Map;

/**
 * The self-cure module's contingency plans for alarm events. Optional: the alarm module works without an
 * implementation.
 */
public interface ContingencyService {

    boolean eventHasContingencyPlan(String alarmType, String level, Map<String, String> labels);

    List<Plan> createPlansByEvent(String eventId, String alarmType, String level, Map<String, String> labels);
}
