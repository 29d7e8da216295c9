package com.mivorio.dev704580.app868486;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The local binder AudioService and AudioCacheService return from onBind. Clients in this process
 * take the service from serviceReference; the weak reference keeps a leaked binder from holding
 * a destroyed service.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
