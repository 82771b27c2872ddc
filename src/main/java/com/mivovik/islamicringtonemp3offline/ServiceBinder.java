/*
 * Wraps a service instance in a Binder, so a bound client in the same process calls getService and
 * uses the service object directly.
 */
package com.mivovik.islamicringtonemp3offline;

import android.os.Binder;

/**
 * The Binder a service returns from onBind: a client in this process takes the service from it.
 * @param <T> the service's class
 */
public class ServiceBinder<T> extends Binder {

    private final T service;


    public ServiceBinder(final T service) {
        this.service = service;
    }


    public T getService() {
        return service;
    }
}
