package lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;

import java.util.Map;

/**
 * A menu provider's lifecycle entry is a Map.Entry of the Lifecycle it follows and the observer it
 * added there.
 */
public final class LifecycleEntries {

  /** Removes the entry's observer from its lifecycle; null (no entry) does nothing. */
  public static void release(Object entry) {
    if (entry != null) {
      // A non-null entry that is not a Map.Entry of a Lifecycle and a LifecycleObserver throws
      // ClassCastException.
      Map.Entry<?, ?> lifecycleEntry = (Map.Entry<?, ?>) entry;
      ((Lifecycle) lifecycleEntry.getKey()).removeObserver((LifecycleObserver) lifecycleEntry.getValue());
    }
  }
}
