package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

/**
 * Stand-in for the subtask that asks the agent on a host to collect a diagnostic snapshot for the alarm. Host agents are not part of
 * this project: the subtask logs what it would ask and hands the context on.
 */
@Slf4j
public class CollectAlarmSnapshotTask implements Subtask {

    @Override
    public String getName() {
        return "Collect alarm snapshot";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context c) {
        log.info("host agent absent, would ask it to collect a diagnostic snapshot for the alarm; context {}", c);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {
        // nothing is running on the agent
    }
}
