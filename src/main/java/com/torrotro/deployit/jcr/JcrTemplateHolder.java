/*
 * Makes the Spring-injected JcrTemplate reachable through a static accessor for code that cannot
 * have it injected.
 */
package com.torrotro.deployit.jcr;

import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JcrTemplateHolder {
    private final static AtomicReference<JcrTemplate> TEMPLATE_HOLDER = new AtomicReference<JcrTemplate>(); // NOSONAR

    @Autowired
    public JcrTemplateHolder(JcrTemplate template) {
        // Each new holder replaces the shared template; get() returns null until this constructor
        // has run once.
        TEMPLATE_HOLDER.getAndSet(template);
    }

    public static JcrTemplate get() {
        return TEMPLATE_HOLDER.get();
    }
}
