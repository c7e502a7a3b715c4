/*
 * Archives a task once its state becomes EXECUTED and cancels it when its execution halts, using
 * the engine fetched from ServiceHolder on each event; step-level events are ignored.
 */
package com.torrotro.xlplatform.scheduler

import com.torrotro.deployit.engine.api.execution.TaskExecutionState
import com.torrotro.deployit.engine.spi.execution.{ExecutionStateListener, StepExecutionStateEvent, TaskExecutionStateEvent}
import com.torrotro.xlplatform.scheduler.spring.ServiceHolder

class TaskArchiveListener extends ExecutionStateListener {

  override def stepStateChanged(event: StepExecutionStateEvent): Unit = {
  }

  override def taskStateChanged(event: TaskExecutionStateEvent) {
    val taskExecutionEngine = ServiceHolder.getTaskExecutionEngine
    // EXECUTED is tested first, so archiving wins even if that state also counts as halted.
    if (event.currentState() == TaskExecutionState.EXECUTED) {
      taskExecutionEngine.archive(event.task().getId)
    } else if (event.currentState().isExecutionHalted) {
      taskExecutionEngine.cancel(event.task().getId)
    }
  }
}
