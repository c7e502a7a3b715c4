/*
 * Id and type pair of a configuration item, as queryV2 returns them; both are fixed at
 * construction.
 */
package com.torrotro.deployit.engine.api.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * The id and type of a configuration item.
 */
public class ConfigurationItemId {
    private final String id;
    private final Type type;

    public ConfigurationItemId(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    /**
     * Jackson writes the type as its toString text rather than as an object built from its
     * getters.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    public Type getType() {
        return type;
    }
}
