package net.mivorio.dev715649.app1003173;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh request codes, so that PendingIntents made with flags 0 never replace one another. */
final class NotificationIds {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private NotificationIds() {
    }

    static int nextId() {
        return next.getAndIncrement();
    }
}
