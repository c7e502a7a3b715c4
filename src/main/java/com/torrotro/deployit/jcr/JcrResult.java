/*
 * Wraps one JCR query result row so it can be passed around as a repository Result.
 */
package com.torrotro.deployit.jcr;

import com.torrotro.deployit.repository.Result;

import javax.jcr.query.Row;

public class JcrResult  implements Result {
    private Row row;

    public JcrResult(Row row) {
        this.row = row;
    }

    public Row getRow() {
        return row;
    }
}
