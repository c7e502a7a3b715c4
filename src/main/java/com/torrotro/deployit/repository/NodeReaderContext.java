package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The CIs read so far, by node identifier, so one read hands out one instance per node. get()
 * gives this thread's context: it is kept while held and emptied when the last hold is released.
 */
public class NodeReaderContext {
    private static final ThreadLocal<NodeReaderContext> current = ThreadLocal.withInitial(NodeReaderContext::new);

    private final Map<String, ConfigurationItem> items = new HashMap<>();
    private int holds;

    public static NodeReaderContext get() {
        return current.get();
    }

    public NodeReaderContext hold() {
        holds++;
        return this;
    }

    public void release() {
        if (--holds == 0) {
            items.clear();
        }
    }

    boolean hasItem(String identifier) {
        return items.containsKey(identifier);
    }

    ConfigurationItem get(String identifier) {
        return items.get(identifier);
    }

    void put(String identifier, ConfigurationItem item) {
        items.put(identifier, item);
    }
}
