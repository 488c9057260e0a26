/*
 * Creates a WindowInsets.Builder that starts from the values of existing insets.
 */
package app.compat;

import android.view.WindowInsets;

public abstract class WindowInsetsBuilderCompat {
    public static WindowInsets.Builder createBuilder(WindowInsets windowInsets) {
        return new WindowInsets.Builder(windowInsets);
    }
}
