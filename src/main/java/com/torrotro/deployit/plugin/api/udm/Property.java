package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Makes a field of a configuration item type one of its properties.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {
    boolean required() default true;

    boolean password() default false;

    boolean asContainment() default false;

    boolean isTransient() default false;

    /**
     * Other names that the stored value may have.
     */
    String[] aliases() default {};
}
