package com.torrotro.deployit.engine.spi.execution;

/**
 * Told by the task engine of each change in a task's or a step's execution state.
 */
public interface ExecutionStateListener {

    void stepStateChanged(StepExecutionStateEvent event);

    void taskStateChanged(TaskExecutionStateEvent event);
}
