package app.compat;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import lifecycle.LifecycleEntries;

/**
 * Dispatches menu callbacks to the registered menu providers.
 */
@SuppressWarnings("WeakerAccess")
public class MenuHostHelper {

  public final Runnable invalidateMenu;
  /**
   * Copy-on-write lets providers add or remove themselves during a callback. The running loop
   * keeps iterating its snapshot.
   */
  public final CopyOnWriteArrayList<MenuProvider> menuProviders = new CopyOnWriteArrayList<>();
  public final Map<MenuProvider, Object> providerLifecycles = new HashMap<>();

  /**
   * Lets each provider add its items to the menu.
   */
  public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
    for (MenuProvider menuProvider : menuProviders) {
      menuProvider.onCreateMenu(menu, menuInflater);
    }
  }

  /** Lets each provider prepare the menu. */
  public void onPrepareMenu(Menu menu) {
    for (MenuProvider menuProvider : menuProviders) {
      menuProvider.onPrepareMenu(menu);
    }
  }

  /**
   * Passes the selected item to the providers.
   *
   * @return true if the event was handled by one of the providers
   */
  public boolean onMenuItemSelected(MenuItem menuItem) {
    // Stops at the first provider that returns true, so registration order decides which one wins.
    for (MenuProvider menuProvider : menuProviders) {
      if (menuProvider.onMenuItemSelected(menuItem)) {
        return true;
      }
    }
    return false;
  }

  /** Notifies each provider that the menu was closed. */
  public void onMenuClosed(Menu menu) {
    for (MenuProvider menuProvider : menuProviders) {
      menuProvider.onMenuClosed(menu);
    }
  }

  /** @param invalidateMenu run whenever the menu is invalidated */
  public MenuHostHelper(Runnable invalidateMenu) {
    this.invalidateMenu = invalidateMenu;
  }

  /** Add a MenuProvider and invalidate the menu. */
  public void addMenuProvider(MenuProvider provider) {
    // Adding the same provider twice registers it twice. Each removal drops only its first
    // occurrence.
    menuProviders.add(provider);
    invalidateMenu.run();
  }

  /** Removes a MenuProvider, releases its lifecycle entry and invalidates the menu. */
  public void removeMenuProvider(MenuProvider provider) {
    // The menu is invalidated even if the provider was not registered.
    menuProviders.remove(provider);
    LifecycleEntries.release(providerLifecycles.remove(provider));
    invalidateMenu.run();
  }
}
