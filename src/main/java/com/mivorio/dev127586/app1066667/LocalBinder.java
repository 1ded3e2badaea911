/*
 * Holds the service weakly, so a binder kept by a client never keeps the service alive on its own.
 */
package com.mivorio.dev127586.app1066667;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients in the same process.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
