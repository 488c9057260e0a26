package app.compat;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Interface to be implemented by components which provide menu items to a {@link MenuHostRegistry}.
 */
public interface MenuProvider {

  /** Adds this provider's items to the menu. */
  void onCreateMenu(Menu menu, MenuInflater menuInflater);
  /** Prepares this provider's items in the menu. */
  void onPrepareMenu(Menu menu);
  /**
   * Returning true consumes the selection, and MenuHostHelper then skips every later provider.
   */
  boolean onMenuItemSelected(MenuItem menuItem);
  void onMenuClosed(Menu menu);
}
