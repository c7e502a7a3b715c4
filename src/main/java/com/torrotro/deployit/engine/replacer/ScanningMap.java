package com.torrotro.deployit.engine.replacer;

import java.util.HashMap;

/**
 * A template context that holds every key looked up in it, each with an empty value.
 */
public class ScanningMap extends HashMap<String, Object> {

    @Override
    public boolean containsKey(Object key) {
        put((String) key, "");
        return true;
    }

    @Override
    public Object get(Object key) {
        put((String) key, "");
        return "";
    }
}
