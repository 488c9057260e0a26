/*
 * Tests whether every bit of a source mask is set on an event.
 */
package app.compat;

import android.view.MotionEvent;

public abstract class MotionEventCompat {

  public static boolean isFromSource(MotionEvent event, int source) {
    // With source 0, the mask test always passes.
    return (event.getSource() & source) == source;
  }
}
