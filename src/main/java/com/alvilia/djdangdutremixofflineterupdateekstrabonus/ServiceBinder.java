package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import android.os.Binder;

/**
 * The binder a service returns from onBind; a caller in the same process gets the service back.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Only a caller in the same process gets this object back; elsewhere the cast to ServiceBinder
     * fails.
     */
    public T getService() {
        return service;
    }
}
