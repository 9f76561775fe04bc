package com.music.tonykakkarsongs;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the local services. Clients read the service through serviceReference;
 * the weak reference keeps a lingering connection from holding a destroyed service.
 */
public class ServiceBinder<T extends Service> extends Binder {
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
