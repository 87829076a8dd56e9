/*
 * Binder that returns the service object to a client in the same process.
 */
package com.teltelio.songs.lasthits;

import android.os.Binder;

/**
 * Hands a client bound in the same process the service itself.
 */
final class ServiceBinder<T> extends Binder {
  private final T service;

  ServiceBinder(T service) {
    this.service = service;
  }

  T getService() {
    return service;
  }
}
