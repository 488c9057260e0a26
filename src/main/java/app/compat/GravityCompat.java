/*
 * Forwards to Gravity.getAbsoluteGravity, resolving start and end gravity for a layout direction.
 */
package app.compat;

import android.view.Gravity;

public abstract class GravityCompat {

  public static int getAbsoluteGravity(int gravity, int layoutDirection) {
    //noinspection ResourceType
    return Gravity.getAbsoluteGravity(gravity, layoutDirection);
  }
}
