/*
 * Checks each MenuItemCompat helper on two kinds of item. A dynamic proxy implementing
 * SupportMenuItem records every method name with its arguments, showing which support method each
 * helper calls. A real PopupMenu item shows that the values reach a platform item and can be read
 * back.
 */
package app.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.core.internal.view.SupportMenuItem;
import androidx.core.view.ActionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuItemCompatTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final ActionProvider provider = new ActionProvider(context) {
    public View onCreateActionView() {
      return null;
    }
  };
  /**
   * A fixed green tint, so the same instance can be checked by identity after it is set.
   */
  private final ColorStateList tint = ColorStateList.valueOf(0xff00ff00);

  private void setAll(MenuItem item) {
    MenuItemCompat.setIconTintList(item, tint);
    MenuItemCompat.setIconTintMode(item, PorterDuff.Mode.SRC_IN);
    MenuItemCompat.setNumericShortcut(item, '7', 2);
    MenuItemCompat.setAlphabeticShortcut(item, 'q', 4);
    MenuItemCompat.setContentDescription(item, "desc");
    MenuItemCompat.setTooltipText(item, "tip");
  }

  @Test
  public void settersReachSupportMenuItemsAndPlatformItems() {
    List<String> calls = new ArrayList<>();
    MenuItem support = (MenuItem) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {SupportMenuItem.class}, (proxy, method, args) -> {
          calls.add(method.getName() + Arrays.toString(args));
          return proxy;
        });
    // The same item comes back from setActionProvider.
    assertSame(support, MenuItemCompat.setActionProvider(support, provider));
    setAll(support);
    // Each helper reached the support method of the same name, with setActionProvider going to
    // setSupportActionProvider, in the order setAll calls them.
    assertEquals(Arrays.asList("setSupportActionProvider[" + provider + "]", "setIconTintList[" + tint + "]",
        "setIconTintMode[SRC_IN]", "setNumericShortcut[7, 2]", "setAlphabeticShortcut[q, 4]",
        "setContentDescription[desc]", "setTooltipText[tip]"), calls);

    // This item comes from a platform menu, so the helpers act on it through the plain MenuItem
    // path.
    MenuItem item = new PopupMenu(context, new View(context)).getMenu().add("x");
    assertSame(item, MenuItemCompat.setActionProvider(item, provider));
    setAll(item);
    assertSame(tint, item.getIconTintList());
    assertEquals(PorterDuff.Mode.SRC_IN, item.getIconTintMode());
    // Shortcuts read back as character and modifier pairs: '7' with 2, and 'q' with 4.
    assertEquals("7 2 q 4", item.getNumericShortcut() + " " + item.getNumericModifiers() + " "
        + item.getAlphabeticShortcut() + " " + item.getAlphabeticModifiers());
    assertEquals("desc tip", item.getContentDescription() + " " + item.getTooltipText());
  }
}
