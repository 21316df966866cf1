/*
 * Gives a bound screen its service; since the reference is weak, get() may return null, so callers
 * check it.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens by AudioService and AudioCacheService; it holds its service weakly.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    serviceReference = new WeakReference<>(service);
  }
}
