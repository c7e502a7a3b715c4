package com.torrotro.xlplatform.scheduler

import scala.collection.JavaConverters._

import com.torrotro.deployit.engine.api.execution.TaskExecutionState._
import com.torrotro.deployit.engine.spi.execution.{ExecutionStateListener, StepExecutionStateEvent, TaskExecutionStateEvent}
import com.torrotro.deployit.engine.tasker.{Task, TaskExecutionEngine}
import com.torrotro.xlplatform.scheduler.spring.ServiceHolder

/**
 * Plays the task engine's part: registers the archive listener and tells it of its tasks' state changes.
 */
object TaskEngineExample {
  def main(args: Array[String]): Unit = {
    val engine = new TaskExecutionEngine
    new ServiceHolder(engine) // as Spring does when it builds the bean
    val listeners: Seq[ExecutionStateListener] = Seq(new TaskArchiveListener)

    for ((id, state) <- Seq("deploy-1" -> EXECUTED, "deploy-2" -> FAILED, "deploy-3" -> EXECUTING)) {
      val task = new Task(id)
      engine.register(task)
      listeners.foreach(_.stepStateChanged(new StepExecutionStateEvent(task)))
      listeners.foreach(_.taskStateChanged(new TaskExecutionStateEvent(task, state)))
      println(s"$id is $state")
    }
    def ids(tasks: java.util.Collection[Task]) = tasks.asScala.map(_.getId).mkString(", ")
    println(s"archived: ${ids(engine.getArchived)}; cancelled: ${ids(engine.getCancelled)}; still held: ${ids(engine.getTasks)}")
  }
}
