/*
 * Builds scheduled tasks from a TaskInfo by converting its interval from seconds to milliseconds
 * and resolving its type name to an AlarmTaskType. Only AlarmProcess yields a task; every other
 * type throws.
 */
package com.veldevel.ocp.alarm.core.task;

import com.veldevel.ocp.alarm.core.process.AlarmProcessor;
import com.veldevel.ocp.alarm.utils.task.ITask;
import com.veldevel.ocp.alarm.utils.task.ITaskFactory;
import com.veldevel.ocp.alarm.utils.task.TaskInfo;

import io.micrometer.core.instrument.MeterRegistry;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "ocp.alarm.enabled", havingValue = "true", matchIfMissing = true)
public class AlarmTaskFactory implements ITaskFactory {

    @Autowired
    private AlarmProcessor alarmProcessor;

    @Autowired
    private MeterRegistry meterRegistry;

    @Override
    public ITask create(TaskInfo taskInfo) {
        Validate.notNull(taskInfo, "taskInfo cannot be null");
        Integer intervalSeconds = taskInfo.getIntervalSeconds();
        Validate.notNull(intervalSeconds, "intervalSeconds cannot be null");
        // The 1000L literal makes the multiplication long, so large second counts cannot overflow
        // int; for example, 30 seconds becomes 30000.
        long intervalMillis = intervalSeconds * 1000L;
        // valueOf matches names exactly and case-sensitively, and throws IllegalArgumentException
        // for an unknown name.
        AlarmTaskType alarmTaskType = AlarmTaskType.valueOf(taskInfo.getTaskType());
        switch (alarmTaskType) {
            case AlarmProcess:
                return new AlarmProcessTask(intervalMillis, alarmProcessor, meterRegistry);
            // AlarmDetect also lands here, because this factory builds no detect task.
            default:
                throw new RuntimeException("taskType no supported");
        }
    }
}
