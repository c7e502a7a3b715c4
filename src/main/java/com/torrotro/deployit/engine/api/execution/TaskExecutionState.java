package com.torrotro.deployit.engine.api.execution;

public enum TaskExecutionState {
    PENDING(false),
    EXECUTING(false),
    EXECUTED(true),
    STOPPED(true),
    FAILED(true),
    ABORTED(true),
    CANCELLED(false),
    ARCHIVED(false);

    /**
     * Halted: the execution has come to rest and the task waits to be archived, cancelled or
     * resumed; CANCELLED and ARCHIVED are final.
     */
    private final boolean executionHalted;

    TaskExecutionState(boolean executionHalted) {
        this.executionHalted = executionHalted;
    }

    public boolean isExecutionHalted() {
        return executionHalted;
    }
}
