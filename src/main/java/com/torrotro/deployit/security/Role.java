package com.torrotro.deployit.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A role, with the principals (users and groups) and, for a local role, the roles whose members
 * hold it. A role without an id is new: the role service gives it one when writing it.
 */
public class Role {
    private String id;
    private final String name;
    private List<String> principals = new ArrayList<>();
    private List<String> roles = new ArrayList<>();

    public Role(String name) {
        this(null, name);
    }

    public Role(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public List<String> getPrincipals() {
        return principals;
    }

    /**
     * The names of the roles whose members hold this one.
     */
    public List<String> getRoles() {
        return roles;
    }

    public Role withPrincipals(String... principals) {
        this.principals = new ArrayList<>(Arrays.asList(principals));
        return this;
    }

    public Role withRoles(String... roles) {
        this.roles = new ArrayList<>(Arrays.asList(roles));
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Role && Objects.equals(id, ((Role) o).id) && Objects.equals(name, ((Role) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return name + "[" + id + "]";
    }
}
