/*
 * A task known only by its id string, fixed at construction.
 */
package com.torrotro.deployit.engine.tasker;

public class Task {
    private final String id;

    public Task(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
