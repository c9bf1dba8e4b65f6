/*
 * Interval task of type AlarmProcess that runs AlarmProcessor.process on each tick and records how
 * long each run takes in a distribution summary. The processor is initialized once, in the
 * constructor, before any run.
 */
package com.veldevel.ocp.alarm.core.task;

import com.veldevel.ocp.alarm.core.process.AlarmProcessor;
import com.veldevel.ocp.alarm.utils.task.AbstractIntervalTask;
import com.veldevel.ocp.common.meter.MeterUtils;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AlarmProcessTask extends AbstractIntervalTask {

    private final AlarmProcessor alarmProcessor;
    private final DistributionSummary processDuration;

    AlarmProcessTask(long intervalMillis, AlarmProcessor alarmProcessor, MeterRegistry meterRegistry) {
        super(AlarmTaskType.AlarmProcess.toString(), intervalMillis);
        this.alarmProcessor = alarmProcessor;
        // AlarmTaskFactory passes the same injected processor to every task it builds, so each new
        // task calls init on that shared instance again.
        this.alarmProcessor.init();
        this.processDuration = DistributionSummary.builder("ocp_alarm_process_duration")
                .baseUnit("ms")
                .description("Alarm process duration")
                .register(meterRegistry);
        log.info("AlarmProcessTask created");
    }

    @Override
    protected void processOnce(AtomicBoolean shouldStop) {
        // The stop flag is ignored, so every run lets process finish.
        MeterUtils.time(processDuration, alarmProcessor::process);
    }

}
