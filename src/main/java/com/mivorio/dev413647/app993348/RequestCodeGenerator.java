/*
 * Codes start at 1001 and rise by one per call; the atomic counter keeps concurrent callers from
 * getting the same code.
 */
package com.mivorio.dev413647.app993348;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out PendingIntent request codes, each one once per process. */
public class RequestCodeGenerator {

    private static final AtomicInteger last = new AtomicInteger(1000);

    public static int next() {
        return last.incrementAndGet();
    }
}
