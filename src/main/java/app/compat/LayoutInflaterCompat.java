/*
 * Installs a Factory2 on an inflater by calling setFactory2 directly.
 */
package app.compat;

import android.view.LayoutInflater;

public abstract class LayoutInflaterCompat {

  public static void setFactory(LayoutInflater inflater, LayoutInflater.Factory2 factory) {
    inflater.setFactory2(factory);
  }
}
