/*
 * Tests MenuHostHelper with two providers. Each provider adds its own item, records when it is
 * prepared, asked or closed, and consumes only the item whose title matches its own. The counter
 * given to the helper counts invalidations. A lifecycle entry is planted by hand to check that
 * removing a provider also releases its observer.
 */
package app.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuHostHelperTest {
  private final List<String> calls = new ArrayList<>();

  /**
   * Each provider consumes only the item titled with its own name, so the order in which providers
   * are asked shows in calls.
   */
  private MenuProvider provider(String item) {
    return new MenuProvider() {
      public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
        menu.add(item);
      }
      public void onPrepareMenu(Menu menu) {
        calls.add("prepare " + item);
      }
      public boolean onMenuItemSelected(MenuItem menuItem) {
        calls.add(item + " asked");
        return item.contentEquals(menuItem.getTitle());
      }
      public void onMenuClosed(Menu menu) {
        calls.add("closed " + item);
      }
    };
  }

  @Test
  public void providersBuildTheMenuAndTheFirstConsumerTakesTheSelection() {
    int[] invalidated = {0};
    MenuHostHelper helper = new MenuHostHelper(() -> invalidated[0]++);
    MenuProvider copy = provider("Copy");
    helper.addMenuProvider(copy);
    helper.addMenuProvider(provider("Share"));
    Context context = RuntimeEnvironment.getApplication();
    Menu menu = new PopupMenu(context, new View(context)).getMenu();
    helper.onCreateMenu(menu, null);
    helper.onPrepareMenu(menu);
    assertEquals(2, menu.size());
    // The first item is taken by Copy at once, so only Copy is asked.
    assertTrue(helper.onMenuItemSelected(menu.getItem(0)));
    // For the Share item, Copy is asked first and declines, and Share then consumes it; this makes
    // "Copy asked" appear twice.
    assertTrue(helper.onMenuItemSelected(menu.getItem(1)));
    helper.onMenuClosed(menu);
    assertEquals(Arrays.asList("prepare Copy", "prepare Share", "Copy asked", "Copy asked", "Share asked",
        "closed Copy", "closed Share"), calls);

    // createUnsafe skips the main-thread checks, so observers can be added and removed directly in
    // the test.
    LifecycleRegistry lifecycle = LifecycleRegistry.createUnsafe(() -> null);
    LifecycleEventObserver observer = (source, event) -> { };
    lifecycle.addObserver(observer);
    // The entry pairs the lifecycle with its observer, which is the shape the helper releases on
    // removal.
    helper.providerLifecycles.put(copy, new AbstractMap.SimpleEntry<>(lifecycle, observer));
    helper.removeMenuProvider(copy);
    assertEquals(0, lifecycle.getObserverCount());
    // Removing the same provider again leaves the other provider in place.
    helper.removeMenuProvider(copy);
    assertEquals(1, helper.menuProviders.size());
    // Invalidation ran four times across the two additions and the two removals.
    assertEquals(4, invalidated[0]);
  }
}
