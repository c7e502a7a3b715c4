// Stand-in for the task engine (a host not here): keeps its tasks and what it archived or cancelled.
package com.torrotro.deployit.engine.tasker;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaskExecutionEngine {
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final List<Task> archived = new CopyOnWriteArrayList<>();
    private final List<Task> cancelled = new CopyOnWriteArrayList<>();

    public String register(Task task) {
        tasks.put(task.getId(), task);
        return task.getId();
    }

    public void archive(String taskId) {
        archived.add(take(taskId));
    }

    public void cancel(String taskId) {
        cancelled.add(take(taskId));
    }

    private Task take(String taskId) {
        Task task = tasks.remove(taskId);
        if (task == null) {
            throw new IllegalArgumentException("Unknown task " + taskId);
        }
        return task;
    }

    public Collection<Task> getTasks() {
        return tasks.values();
    }

    public List<Task> getArchived() {
        return archived;
    }

    public List<Task> getCancelled() {
        return cancelled;
    }
}
