package com.torrotro.deployit.repository;

/**
 * One row of a query result.
 */
public interface Result {
}
