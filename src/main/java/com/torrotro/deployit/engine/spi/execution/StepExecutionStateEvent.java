/*
 * Handed to ExecutionStateListener.stepStateChanged; it carries only the task, with no step or
 * state of its own.
 */
package com.torrotro.deployit.engine.spi.execution;

import com.torrotro.deployit.engine.tasker.Task;

public class StepExecutionStateEvent {
    private final Task task;

    public StepExecutionStateEvent(Task task) {
        this.task = task;
    }

    public Task task() {
        return task;
    }
}
