/*
 * Handed to ExecutionStateListener.taskStateChanged with the task and its current state.
 * currentState().isExecutionHalted() tells EXECUTED, STOPPED, FAILED and ABORTED apart from the
 * other four states.
 */
package com.torrotro.deployit.engine.spi.execution;

import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.tasker.Task;

public class TaskExecutionStateEvent {
    private final Task task;
    private final TaskExecutionState currentState;

    public TaskExecutionStateEvent(Task task, TaskExecutionState currentState) {
        this.task = task;
        this.currentState = currentState;
    }

    public Task task() {
        return task;
    }

    public TaskExecutionState currentState() {
        return currentState;
    }
}
