/*
 * Checks how TaskArchiveListener turns task state events into engine bookkeeping: an executed task
 * is archived, while stopped, failed and aborted tasks are cancelled. Tasks in any other state,
 * and step events, must leave the engine's registered tasks untouched.
 */
package com.torrotro.xlplatform.scheduler

import com.torrotro.deployit.engine.api.execution.TaskExecutionState
import com.torrotro.deployit.engine.api.execution.TaskExecutionState._
import com.torrotro.deployit.engine.spi.execution.{StepExecutionStateEvent, TaskExecutionStateEvent}
import com.torrotro.deployit.engine.tasker.{Task, TaskExecutionEngine}
import com.torrotro.xlplatform.scheduler.spring.ServiceHolder
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.JavaConverters._

class TaskArchiveListenerTest {
  val engine = new TaskExecutionEngine
  // The instance is never kept; only what its constructor does with the engine matters.
  new ServiceHolder(engine)
  val listener = new TaskArchiveListener

  /**
   * Registers a fresh task named after the state, such as task-EXECUTED, then fires the event
   * straight at the listener.
   */
  private def changeTo(state: TaskExecutionState): Task = {
    val task = new Task(s"task-$state")
    engine.register(task)
    listener.taskStateChanged(new TaskExecutionStateEvent(task, state))
    task
  }

  @Test
  def executedTaskIsArchivedAndHaltedOnesCancelled(): Unit = {
    val executed = changeTo(EXECUTED)
    val halted = Seq(STOPPED, FAILED, ABORTED).map(changeTo)

    assertEquals(Seq(executed), engine.getArchived.asScala)
    // Compared as ordered sequences, so the cancelled list must follow the order STOPPED, FAILED,
    // ABORTED.
    assertEquals(halted, engine.getCancelled.asScala)
    assertEquals(0, engine.getTasks.size)
  }

  @Test
  def otherStatesAndStepChangesLeaveTheTask(): Unit = {
    val others = Seq(PENDING, EXECUTING, CANCELLED, ARCHIVED).map(changeTo)
    // A step event on a registered task must not move it.
    listener.stepStateChanged(new StepExecutionStateEvent(others.head))

    assertEquals(others.toSet, engine.getTasks.asScala.toSet)
    assertEquals(0, engine.getArchived.size + engine.getCancelled.size)
  }
}
