/*
 * Builds a new JcrQueryTemplate for each query string, per call.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.jcr.JcrQueryTemplate;

public class JcrQueryTemplateFactory {
    public JcrQueryTemplate createTemplate(String queryString) {
        return new JcrQueryTemplate(queryString);
    }
}
