/*
 * Static helpers for setting menu item features. Each setter checks whether the item implements
 * SupportMenuItem and, if so, calls its method. Otherwise, the framework MenuItem method is
 * reached through the nested MenuItemApi, whose members are one-line forwards. The exception is
 * setActionProvider, which has no framework path: a plain MenuItem is left unchanged, and a
 * warning is logged.
 */
package app.compat;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.MenuItem;

import androidx.core.internal.view.SupportMenuItem;
import androidx.core.view.ActionProvider;

/**
 * Helper for accessing features in {@link MenuItem}.
 */
@SuppressWarnings("WeakerAccess")
public abstract class MenuItemCompat {

  @SuppressWarnings("deprecation")
  public static MenuItem setActionProvider(
      MenuItem item, ActionProvider provider) {
    // Only SupportMenuItem accepts an androidx ActionProvider, and the item returned here comes
    // from its setter.
    if (item instanceof SupportMenuItem) {
      return ((SupportMenuItem) item).setSupportActionProvider(provider);
    }
    // On a plain MenuItem, nothing is set and the same item is returned, so callers cannot tell
    // from the result whether the provider was applied.
    Log.w("MenuItemCompat",
        "setActionProvider: item does not implement SupportMenuItem; ignoring");
    return item;
  }

  // --- setIconTintList -------------------------------------------------------
  public static void setIconTintList(
      MenuItem item, ColorStateList iconTintList) {
    // A SupportMenuItem gets the tint through its own method. Other items go through the framework
    // setter.
    if (item instanceof SupportMenuItem) {
      ((SupportMenuItem) item).setIconTintList(iconTintList);
    } else {
      MenuItemApi.setIconTintList(item, iconTintList);
    }
  }

  public static void setIconTintMode(MenuItem item, PorterDuff.Mode iconTintMode) {
    if (item instanceof SupportMenuItem) {
      ((SupportMenuItem) item).setIconTintMode(iconTintMode);
    } else {
      MenuItemApi.setIconTintMode(item, iconTintMode);
    }
  }

  /**
   * Modifiers are passed unchanged alongside the character on both paths.
   */
  public static void setNumericShortcut(MenuItem item, char numericChar, int numericModifiers) {
    if (item instanceof SupportMenuItem) {
      ((SupportMenuItem) item).setNumericShortcut(numericChar, numericModifiers);
    } else {
      MenuItemApi.setNumericShortcut(item, numericChar, numericModifiers);
    }
  }

  public static void setAlphabeticShortcut(
      MenuItem item, char alphaChar, int alphaModifiers) {
    if (item instanceof SupportMenuItem) {
      ((SupportMenuItem) item).setAlphabeticShortcut(alphaChar, alphaModifiers);
    } else {
      MenuItemApi.setAlphabeticShortcut(item, alphaChar, alphaModifiers);
    }
  }

  public static void setContentDescription(MenuItem item, CharSequence contentDescription) {
    if (item instanceof SupportMenuItem) {
      ((SupportMenuItem) item).setContentDescription(contentDescription);
    } else {
      MenuItemApi.setContentDescription(item, contentDescription);
    }
  }

  public static void setTooltipText(MenuItem item, CharSequence tooltipText) {
    if (item instanceof SupportMenuItem) {
      ((SupportMenuItem) item).setTooltipText(tooltipText);
    } else {
      MenuItemApi.setTooltipText(item, tooltipText);
    }
  }

  /**
   * Calls the matching framework MenuItem method and returns what it returns. The getters and
   * setShortcut read or set values directly on the item without the SupportMenuItem check.
   */
  public abstract static class MenuItemApi {
    public static MenuItem setIconTintList(MenuItem item, ColorStateList tint) {
      return item.setIconTintList(tint);
    }

    public static MenuItem setIconTintMode(MenuItem item, PorterDuff.Mode tintMode) {
      return item.setIconTintMode(tintMode);
    }

    public static MenuItem setNumericShortcut(MenuItem item, char numericChar, int numericModifiers) {
      return item.setNumericShortcut(numericChar, numericModifiers);
    }

    public static MenuItem setAlphabeticShortcut(MenuItem item, char alphaChar, int alphaModifiers) {
      return item.setAlphabeticShortcut(alphaChar, alphaModifiers);
    }

    public static CharSequence getTooltipText(MenuItem item) {
      return item.getTooltipText();
    }

    public static PorterDuff.Mode getIconTintMode(MenuItem item) {
      return item.getIconTintMode();
    }

    public static ColorStateList getIconTintList(MenuItem item) {
      return item.getIconTintList();
    }

    public static int getNumericModifiers(MenuItem item) {
      return item.getNumericModifiers();
    }

    public static CharSequence getContentDescription(MenuItem item) {
      return item.getContentDescription();
    }

    public static MenuItem setTooltipText(MenuItem item, CharSequence tooltipText) {
      return item.setTooltipText(tooltipText);
    }

    public static MenuItem setContentDescription(MenuItem item, CharSequence contentDescription) {
      return item.setContentDescription(contentDescription);
    }

    public static int getAlphabeticModifiers(MenuItem item) {
      return item.getAlphabeticModifiers();
    }

    /**
     * Sets the numeric and alphabetic shortcuts together, each with its own modifiers.
     */
    public static MenuItem setShortcut(MenuItem item, char numChar, char altChar, int numModifiers, int altModifiers) {
      return item.setShortcut(numChar, altChar, numModifiers, altModifiers);
    }
  }
}
