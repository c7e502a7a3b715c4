/*
 * Exposes the Spring application context to code that is not a Spring bean. When Spring creates
 * this component it calls setApplicationContext, which stores the context in a static atomic
 * reference that getApplicationContext reads. Callers must run after that injection, because
 * before it the getter returns null.
 */
package com.torrotro.xldeploy.rest;

import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Holder of application context that is injected{@link ApplicationContextAware#setApplicationContext(ApplicationContext)}
 */
@Component
public class SpringContextHolder implements ApplicationContextAware {

    /**
     * Static, so every instance and every static caller share one context, and a later injection
     * replaces the earlier one.
     */
    private static final AtomicReference<ApplicationContext> APPLICATION_CONTEXT = new AtomicReference<ApplicationContext>();

    public SpringContextHolder() {
        super();
    }

    /**
     * Spring will automatically inject {@link ApplicationContext}
     *
     * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        APPLICATION_CONTEXT.set(applicationContext);
    }

    public static ApplicationContext getApplicationContext() {
        return APPLICATION_CONTEXT.get();
    }
    
}
