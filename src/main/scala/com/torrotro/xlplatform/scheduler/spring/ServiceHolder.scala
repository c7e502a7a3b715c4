package com.torrotro.xlplatform.scheduler.spring

import java.util.concurrent.atomic.AtomicReference

import com.torrotro.deployit.engine.tasker.TaskExecutionEngine
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * Puts the task engine in a static slot when Spring builds this bean, so listeners the engine
 * creates can reach it; null before that.
 */
@Component
class ServiceHolder @Autowired()(taskExecutionEngine: TaskExecutionEngine) {
  ServiceHolder.TaskExecutionEngineHolder.set(taskExecutionEngine)
}

object ServiceHolder {
  private val TaskExecutionEngineHolder = new AtomicReference[TaskExecutionEngine]()

  def getTaskExecutionEngine: TaskExecutionEngine = TaskExecutionEngineHolder.get
}
