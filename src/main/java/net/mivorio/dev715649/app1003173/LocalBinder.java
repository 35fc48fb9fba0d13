/*
 * Carries a weak reference to a service across a local bind, so a client holding the binder does
 * not keep the service from being collected.
 */
package net.mivorio.dev715649.app1003173;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients. It holds the service weakly, so a client that
 * outlives the service gets null from serviceReference.get().
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
