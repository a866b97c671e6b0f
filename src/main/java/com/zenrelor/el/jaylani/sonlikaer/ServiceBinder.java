package com.zenrelor.el.jaylani.sonlikaer;

import android.app.Service;

/**
 * The typed name under which AudioCacheService returns its binder. The screen casts every binder
 * to LocalBinder, so this is the same binder.
 */
public class ServiceBinder<T extends Service> extends LocalBinder
{
    /**
     * Adds no state; the type parameter only names the service held.
     */
    public ServiceBinder(T service)
    {
        super(service);
    }
}
