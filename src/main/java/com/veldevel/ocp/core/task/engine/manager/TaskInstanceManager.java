package com.veldevel.ocp.core.task.engine.manager;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.runtime.Template;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs task templates in this server. A submitted template gets a task instance row in RUNNING;
 * its nodes then run one after another on a pool, each subtask limited to its own timeout. The
 * row ends SUCCESSFUL, or FAILED once the failing subtask has been rolled back.
 */
@Slf4j
@Component
public class TaskInstanceManager {

    @Autowired
    private TaskInstanceRepository taskInstanceRepository;

    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Drives each submitted template from its first node to its last.
     */
    private final ExecutorService templateExecutor = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("task-instance-%d").setDaemon(true).build());

    /**
     * Runs the subtasks themselves, so that the template thread can stop waiting at the timeout.
     */
    private final ExecutorService subtaskExecutor = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("task-subtask-%d").setDaemon(true).build());

    /**
     * Instances run only inside the server that submitted them, so a RUNNING row found at start was
     * cut off by a stop and will never end by itself.
     */
    @PostConstruct
    void failInterruptedInstances() {
        int count = taskInstanceRepository.updateState(TaskState.RUNNING.getValue(), TaskState.FAILED.getValue(),
                OffsetDateTime.now());
        if (count > 0) {
            log.info("{} task instances left RUNNING by an earlier start set to FAILED", count);
        }
    }

    @PreDestroy
    void shutdown() {
        templateExecutor.shutdownNow();
        subtaskExecutor.shutdownNow();
    }

    public TaskInstance submitTaskBySystem(Template template, Context context) {
        return submitTaskBySystem(TaskType.SYS_ONCE, template, context);
    }

    /**
     * Records the instance (committed at once, apart from any transaction of the caller), puts its
     * id into the context and starts the run; returns without waiting for it.
     */
    public TaskInstance submitTaskBySystem(TaskType type, Template template, Context context) {
        TaskInstanceEntity entity = new TaskInstanceEntity();
        entity.setName(template.getName());
        entity.setType(type.name());
        entity.setState(TaskState.RUNNING.getValue());
        entity.setStartTime(OffsetDateTime.now());
        TransactionTemplate newTransaction = new TransactionTemplate(transactionManager);
        newTransaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        TaskInstanceEntity saved = newTransaction.execute(status -> taskInstanceRepository.save(entity));
        Long id = saved.getId();
        context.put(ContextKey.TASK_INSTANCE_ID, String.valueOf(id));
        log.info("task instance {} '{}' submitted", id, template.getName());
        templateExecutor.execute(() -> execute(id, template, context));
        return TaskInstance.builder().id(id).build();
    }

    private void execute(Long id, Template template, Context context) {
        TaskState state = TaskState.SUCCESSFUL;
        Context current = context;
        for (Node node : template.getNodes()) {
            try {
                current = runNode(node, current);
            } catch (Exception e) {
                log.warn("task instance {} '{}' failed at subtask '{}'", id, template.getName(),
                        node.getSubtask().getName(), e);
                state = TaskState.FAILED;
                break;
            }
        }
        try {
            TaskInstanceEntity entity = taskInstanceRepository.findById(id).orElse(null);
            if (entity != null) {
                entity.setState(state.getValue());
                entity.setEndTime(OffsetDateTime.now());
                taskInstanceRepository.save(entity);
            }
        } catch (Exception e) {
            log.warn("task instance {} could not be set to {}", id, state, e);
        }
        log.info("task instance {} '{}' ended {}", id, template.getName(), state);
    }

    /**
     * Runs a node and returns the context for the next one. A node with a split key runs its subtask
     * once per value of that context list, in parallel, each on a copy of the context in which the
     * key holds only that value (as the single string and as a one-element list); the context passed
     * on is then the one the node got.
     */
    private Context runNode(Node node, Context context) throws Exception {
        Subtask subtask = node.getSubtask();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(subtask.getDefaultTimeout());
        String splitKey = node.getSplitKey();
        if (splitKey == null) {
            Future<Context> future = subtaskExecutor.submit(() -> subtask.run(context));
            Context result = await(subtask, future, context, deadline);
            return result == null ? context : result;
        }

        List<String> values = context.getList(splitKey);
        List<Context> parts = new ArrayList<>();
        List<Future<Context>> futures = new ArrayList<>();
        for (String value : values == null ? Collections.<String>emptyList() : values) {
            Context part = context.copy();
            part.put(splitKey, value);
            part.putList(splitKey, new ArrayList<>(Collections.singletonList(value)));
            parts.add(part);
            futures.add(subtaskExecutor.submit(() -> subtask.run(part)));
        }
        Exception failure = null;
        for (int i = 0; i < futures.size(); i++) {
            try {
                await(subtask, futures.get(i), parts.get(i), deadline);
            } catch (Exception e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
        return context;
    }

    /**
     * Waits for a subtask run until the deadline. On a timeout the subtask is cancelled; on any
     * failure it is rolled back with the context it ran on, and the failure is thrown.
     */
    private Context await(Subtask subtask, Future<Context> future, Context context, long deadline)
            throws Exception {
        try {
            return future.get(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        } catch (TimeoutException | InterruptedException e) {
            future.cancel(true);
            subtask.cancel();
            rollback(subtask, context);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw e;
        } catch (ExecutionException e) {
            rollback(subtask, context);
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private void rollback(Subtask subtask, Context context) {
        try {
            subtask.rollback(context);
        } catch (Exception e) {
            log.warn("rollback of subtask '{}' failed", subtask.getName(), e);
        }
    }
}
