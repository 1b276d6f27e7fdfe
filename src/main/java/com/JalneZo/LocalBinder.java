/*
 * Being generic over the service type lets a client cast once to LocalBinder<T> and then get T
 * with no further cast.
 */
package com.JalneZo;

import android.os.Binder;

/**
 * The binder a local service returns from onBind, handing the service itself to the client.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T pService) {
        service = pService;
    }

    public T getService() {
        return service;
    }
}
