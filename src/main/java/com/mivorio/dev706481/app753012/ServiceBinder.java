/*
 * Hands clients a weak reference to the service object, so they must check for null after get().
 */
package com.mivorio.dev706481.app753012;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a service of this process hands to its clients: they read the service itself
 * from it. The reference is weak so a held binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
