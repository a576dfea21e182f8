package nl.talrimex.apps;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it gives them the service itself.
 */
public class LocalBinder<T> extends Binder {

  /**
   * The reference is weak, so a client keeping the binder does not keep the service alive; get()
   * may return null.
   */
  public final WeakReference<T> serviceRef;

  public LocalBinder(T service) {
    serviceRef = new WeakReference<>(service);
  }
}
