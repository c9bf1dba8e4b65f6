package com.veldevel.ocp.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to the Spring beans, for objects that are not beans themselves (tasks, detectors).
 * The application context is captured when this component is created.
 */
@Component
public class BeanUtils implements ApplicationContextAware {

    private static volatile ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    /**
     * The single bean of the type.
     *
     * @throws IllegalStateException before the application context is up
     */
    public static <T> T getBean(Class<T> type) {
        ApplicationContext context = applicationContext;
        if (context == null) {
            throw new IllegalStateException("Application context is not available, cannot get bean " + type.getName());
        }
        return context.getBean(type);
    }
}
