/*
 * Hands out one request code per call, counting up from 1000, with no two callers on any thread
 * getting the same code.
 */
package net.mivorio.dev715649.app1003173;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh request codes, so that PendingIntents made with flags 0 never replace one another. */
final class PendingRequestIds {
    private static final AtomicInteger counter = new AtomicInteger(1000);

    private PendingRequestIds() {
    }

    static int next() {
        return counter.getAndIncrement();
    }
}
