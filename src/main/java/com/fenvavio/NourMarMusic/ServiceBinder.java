package com.fenvavio.NourMarMusic;

import android.os.Binder;

/**
 * The Binder a bound service returns: it gives the client in this process the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
