package com.veldevel.ocp.service.common;

import com.veldevel.ocp.core.distributed.lock.LockManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Honours {@link DistributedLock}: a call runs only when it takes the named lease of the
 * {@link LockManager} (for {@code lockAtMostFor} seconds), and is skipped otherwise. When the call
 * ends before {@code lockAtLeastFor} seconds have passed, the lease is renewed for the rest of that
 * time; otherwise it is released.
 */
@Slf4j
@Aspect
@Component
public class DistributedLockAspect {

    @Autowired
    private LockManager jdbcLockManager;

    @Around("@annotation(distributedLock)")
    public Object runLocked(ProceedingJoinPoint joinPoint, DistributedLock distributedLock) throws Throwable {
        String name = distributedLock.name();
        Lock lock = jdbcLockManager.obtain(name, (int) distributedLock.lockAtMostFor());
        if (!lock.tryLock()) {
            log.debug("lock {} is held elsewhere, {} skipped", name, joinPoint.getSignature().toShortString());
            return null;
        }
        long start = System.nanoTime();
        try {
            return joinPoint.proceed();
        } finally {
            long leftMillis = TimeUnit.SECONDS.toMillis(distributedLock.lockAtLeastFor())
                    - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            try {
                if (leftMillis > 0) {
                    // The same thread renews its own lease, now ending when lockAtLeastFor is over.
                    jdbcLockManager.obtain(name, (int) ((leftMillis + 999) / 1000)).tryLock();
                } else {
                    lock.unlock();
                }
            } catch (RuntimeException e) {
                log.warn("lock {} not released, it expires by itself: {}", name, e.getMessage());
            }
        }
    }
}
