package com.veldevel.ocp.service.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runs the annotated job on one server at a time: a call that cannot take the lock named
 * {@link #name()} is skipped. The lock lasts at most {@link #lockAtMostFor()} seconds and is kept
 * at least {@link #lockAtLeastFor()} seconds from the start of the call. Honoured by
 * {@link DistributedLockAspect}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DistributedLock {

    String name();

    long lockAtMostFor();

    long lockAtLeastFor();
}
