package com.mivorio.dev127586.app1066667;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
