package com.veldevel.ocp.service.task.business;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Subtask;

/**
 * A barrier between steps of a template: the step after it starts only when the steps before it
 * are done. The engine runs nodes one after another, so the wait itself passes the context on.
 */
public class WaitNode extends Node {

    public WaitNode() {
        super(new WaitSubtask());
    }

    private static class WaitSubtask implements Subtask {

        @Override
        public String getName() {
            return "Wait";
        }

        @Override
        public int getDefaultTimeout() {
            return 60;
        }

        @Override
        public Context run(Context c) {
            return c;
        }

        @Override
        public Context rollback(Context c) {
            return c;
        }

        @Override
        public void cancel() {
        }
    }
}
