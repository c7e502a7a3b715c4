/*
 * Holds search criteria in mutable fields set through chaining setters, each returning this, so a
 * query reads new SearchParameters().setType(t).setParent(p). RepositoryService's list, count and
 * listEntities take it. Nothing here validates values or relates one criterion to another, so they
 * reach the searching code exactly as set.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What to search the repository for. Unset criteria match everything; paging is off while
 * resultsPerPage is 0.
 */
public class SearchParameters {
    private Type type;
    private String parent;
    private String ancestor;
    private String name;
    private boolean exactNameSearch;
    private Calendar before;
    private Calendar after;
    /**
     * LinkedHashMap keeps properties in the order added; adding a name again replaces its value
     * but keeps its place.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();
    private long page;
    private long resultsPerPage;
    /**
     * Fixed at Integer.MAX_VALUE with no setter, so getDepth always asks for full depth.
     */
    private final int depth = Integer.MAX_VALUE;

    public Type getType() {
        return type;
    }

    /**
     * The type and its subtypes match.
     */
    public SearchParameters setType(Type type) {
        // Setters store null as given, which puts the criterion back to unset and matching
        // everything.
        this.type = type;
        return this;
    }

    public String getParent() {
        return parent;
    }

    public SearchParameters setParent(String parent) {
        this.parent = parent;
        return this;
    }

    public String getAncestor() {
        return ancestor;
    }

    public SearchParameters setAncestor(String ancestor) {
        this.ancestor = ancestor;
        return this;
    }

    public String getName() {
        return name;
    }

    /**
     * % is a wildcard unless escaped as \%.
     */
    public SearchParameters setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isExactNameSearch() {
        return exactNameSearch;
    }

    public SearchParameters setExactNameSearch(boolean exactNameSearch) {
        this.exactNameSearch = exactNameSearch;
        return this;
    }

    public Calendar getBefore() {
        return before;
    }

    /**
     * Last modified at or before.
     */
    public SearchParameters setBefore(Calendar before) {
        this.before = before;
        return this;
    }

    public Calendar getAfter() {
        return after;
    }

    /**
     * Last modified at or after.
     */
    public SearchParameters setAfter(Calendar after) {
        this.after = after;
        return this;
    }

    public Map<String, String> getProperties() {
        // The live map, not a copy, so entries put here count as added properties.
        return properties;
    }

    /**
     * The property must have the value; a % in it makes it a case-insensitive pattern.
     */
    public SearchParameters addProperty(String name, String value) {
        properties.put(name, value);
        return this;
    }

    public long getPage() {
        return page;
    }

    public SearchParameters setPage(long page) {
        this.page = page;
        return this;
    }

    public long getResultsPerPage() {
        return resultsPerPage;
    }

    public SearchParameters setResultsPerPage(long resultsPerPage) {
        this.resultsPerPage = resultsPerPage;
        return this;
    }

    public int getDepth() {
        return depth;
    }
}
