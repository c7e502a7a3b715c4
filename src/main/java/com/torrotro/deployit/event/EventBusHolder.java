package com.torrotro.deployit.event;

import com.google.common.eventbus.EventBus;

/**
 * The one event bus of the server: changes publish their events here, and subscribers (objects
 * with @Subscribe methods) register here. Events are handed out on the publishing thread.
 */
public class EventBusHolder {
    private static final EventBus eventBus = new EventBus("deployit");

    public static void register(Object subscriber) {
        eventBus.register(subscriber);
    }

    public static void publish(Object event) {
        eventBus.post(event);
    }
}
