/*
 * Submits task templates built from logging subtasks to TaskInstanceManager, then polls
 * TaskInstanceRepository until the instance leaves RUNNING and checks its end state against the
 * shared log. Each subtask made by step appends to that log when it runs or rolls back, so the
 * log's order is the order in which the engine called them. JUnit creates a fresh instance for
 * each test method, so the log starts empty in each test; the split test clears the log itself
 * before its second run.
 */
package com.veldevel.ocp.core.task.engine.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * The task engine: nodes run in order and hand the context on; a failing subtask is rolled back and
 * ends the instance FAILED; a node with a split key runs once per value.
 */
@SpringBootTest
@ActiveProfiles("test")
class TaskInstanceManagerTest {

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private TaskInstanceRepository taskInstanceRepository;

    /**
     * What the subtasks did, in order: "run:NAME", "rollback:NAME" and what they saw.
     */
    private final Queue<String> log = new ConcurrentLinkedQueue<>();

    @Test
    void nodesRunInOrderAndHandTheContextOn() throws Exception {
        TemplateBuilder builder = new TemplateBuilder().name("engine-order")
                .addNode(new Node(step("a", c -> {
                    c.putList("carry", List.of("from_a"));
                    return c;
                })))
                .andThen(new Node(step("b", c -> null)))
                .andThen(new Node(step("c", c -> {
                    // Seeing from_a shows that b's null return did not wipe what a put in, and the
                    // id part checks that the engine put the instance id into the context.
                    log.add("saw:" + c.getList("carry") + "," + c.get(ContextKey.TASK_INSTANCE_ID));
                    return c;
                })));

        long id = run(builder, new Context());

        // If the instance is still RUNNING after 30 s, awaitEnd returns RUNNING and this assertion
        // fails.
        assertEquals(TaskState.SUCCESSFUL.getValue(), awaitEnd(id));
        // The exact list fixes the order, and step logs each run entry before applying its action,
        // so saw comes after run:c.
        assertEquals(List.of("run:a", "run:b", "run:c", "saw:[from_a]," + id), new ArrayList<>(log));
    }

    @Test
    void failingSubtaskIsRolledBackAndStopsTheInstance() throws Exception {
        TemplateBuilder builder = new TemplateBuilder().name("engine-failure")
                .addNode(new Node(step("a", c -> c)))
                .andThen(new Node(step("b", c -> {
                    throw new IllegalStateException("b fails");
                })))
                .andThen(new Node(step("c", c -> c)));

        assertEquals(TaskState.FAILED.getValue(), awaitEnd(run(builder, new Context())));
        // Only b is rolled back: a, which succeeded, gets no rollback, and c never runs.
        assertEquals(List.of("run:a", "run:b", "rollback:b"), new ArrayList<>(log));
    }

    @Test
    void splitNodeRunsOncePerValueAndFailsWithItsFailingPart() throws Exception {
        Context context = new Context();
        context.putList("hosts", List.of("h1", "h2", "h3"));
        TemplateBuilder builder = new TemplateBuilder().name("engine-split")
                .andThen(step("each", c -> {
                    log.add("part:" + c.getList("hosts"));
                    return c;
                }), "hosts")
                .andThen(new Node(step("after", c -> {
                    log.add("after:" + c.getList("hosts"));
                    return c;
                })));

        assertEquals(TaskState.SUCCESSFUL.getValue(), awaitEnd(run(builder, context)));
        // The first six entries are three run:each and three part entries in no fixed order, so
        // they are compared as a set, which folds the three run:each into one: 6 entries give 4
        // set members.
        assertEquals(Set.of("run:each", "part:[h1]", "part:[h2]", "part:[h3]"), Set.copyOf(new ArrayList<>(log).subList(0, 6)));
        // Entries 6 and 7 show that the next node runs only after all parts, and that it sees the
        // whole list again.
        assertEquals(List.of("run:after", "after:[h1, h2, h3]"), new ArrayList<>(log).subList(6, 8));

        log.clear();
        TemplateBuilder failing = new TemplateBuilder().name("engine-split-failure")
                .andThen(step("each", c -> {
                    if (c.getList("hosts").contains("h2")) {
                        throw new IllegalStateException("h2 fails");
                    }
                    return c;
                }), "hosts")
                .andThen(new Node(step("after", c -> c)));

        assertEquals(TaskState.FAILED.getValue(), awaitEnd(run(failing, context)));
        // The count of run:each entries is not checked, so they are dropped, and exactly one
        // rollback:each must remain.
        assertEquals(List.of("rollback:each"), log.stream().filter(s -> !s.equals("run:each")).toList());
    }

    /**
     * A subtask that logs its run, then applies the action, and logs its rollback.
     */
    private Subtask step(String name, UnaryOperator<Context> action) {
        return new Subtask() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public int getDefaultTimeout() {
                return 10;
            }

            @Override
            public Context run(Context c) {
                // Logged before the action, so a throwing action still leaves its run entry.
                log.add("run:" + name);
                return action.apply(c);
            }

            @Override
            public Context rollback(Context c) {
                log.add("rollback:" + name);
                return c;
            }

            @Override
            public void cancel() {
            }
        };
    }

    private long run(TemplateBuilder builder, Context context) {
        return taskInstanceManager.submitTaskBySystem(builder.build(), context).getId();
    }

    /**
     * The state the instance ends in, waiting at most 30 s.
     */
    private String awaitEnd(long id) throws InterruptedException {
        String state = TaskState.RUNNING.getValue();
        // 300 polls of 100 ms give the 30 s limit, and the loop stops at the first state other
        // than RUNNING.
        for (int i = 0; i < 300 && TaskState.RUNNING.getValue().equals(state); i++) {
            Thread.sleep(100);
            state = taskInstanceRepository.findById(id).orElseThrow().getState();
        }
        return state;
    }
}
