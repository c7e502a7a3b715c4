/*
 * Registers a Descriptor in DescriptorRegistry for each class under com.torrotro that carries
 * @Metadata, found by a Spring class-path scan. boot is synchronized and guarded by a static flag,
 * so once a scan has finished, later calls return at once.
 */
package com.torrotro.deployit.booter.local;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Registers every class under com.torrotro that is annotated with @Metadata as a type.
 */
public class LocalBooter {
    private static final Logger logger = LoggerFactory.getLogger(LocalBooter.class);

    /**
     * Set only after every class is registered. If a registration throws, it stays false and the
     * next call scans from the start again.
     */
    private static boolean booted = false;

    /**
     * Only the first call scans the class path.
     */
    public static synchronized void boot() {
        if (booted) {
            return;
        }
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition definition) {
                // Accepts top-level and static nested classes, including interfaces and abstract
                // classes, which Spring's default check would reject.
                return definition.getMetadata().isIndependent();
            }
        };
        scanner.addIncludeFilter(new AnnotationTypeFilter(Metadata.class));
        for (BeanDefinition definition : scanner.findCandidateComponents("com.torrotro")) {
            // A class name that cannot be loaded throws IllegalArgumentException and ends the
            // scan.
            Class<?> clazz = ClassUtils.resolveClassName(definition.getBeanClassName(), ClassUtils.getDefaultClassLoader());
            DescriptorRegistry.register(new Descriptor(clazz));
            logger.debug("Registered type {}", Type.valueOf(clazz));
        }
        booted = true;
    }
}
