package com.miritix.tatiana;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids that differ within one run of the app, such as PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return next.getAndIncrement();
    }
}
