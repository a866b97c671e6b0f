package com.zenrelor.el.jaylani.sonlikaer;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services hand to their in-process clients. It only carries the service,
 * weakly, so a connection left open does not keep a destroyed service alive.
 */
public class LocalBinder extends Binder
{
    public final WeakReference<Service> serviceReference;

    public LocalBinder(Service service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
