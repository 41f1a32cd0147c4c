package com.telrero.dev2;

import android.os.Binder;

/**
 * A Binder that hands its service back to a client in the same process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
