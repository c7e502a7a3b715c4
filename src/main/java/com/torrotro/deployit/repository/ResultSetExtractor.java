package com.torrotro.deployit.repository;

/**
 * Turns one query result row into a value; a null value leaves the row out.
 */
public interface ResultSetExtractor<T, R extends Result> {
    T extractData(R result);
}
