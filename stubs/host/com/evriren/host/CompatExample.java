package com.evriren.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import app.compat.EdgeAutoScroller;
import app.compat.MenuHostHelper;
import app.compat.MenuProvider;
import app.compat.ScrollHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;

/**
 * Example of the app.compat library pieces, run under Robolectric with
 * `mvn -q test -Dtest=CompatExample`: a MenuHostHelper with two menu providers (create, prepare,
 * select, close, remove) and an EdgeAutoScroller fed with touch moves, printing what they did.
 * The device's part: a touchscreen input device is registered so the platform fling limits apply,
 * and since Robolectric's VelocityTracker computes only getXVelocity (getAxisVelocity answers 0),
 * the scroller's velocity computer reads that.
 */
@RunWith(RobolectricTestRunner.class)
public class CompatExample {

    static MenuProvider provider(String name, String item) {
        return new MenuProvider() {
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                menu.add(item);
                System.out.println("  " + name + " adds \"" + item + "\"");
            }
            public void onPrepareMenu(Menu menu) {
                System.out.println("  " + name + " prepares a menu of " + menu.size() + " items");
            }
            public boolean onMenuItemSelected(MenuItem menuItem) {
                boolean mine = item.contentEquals(menuItem.getTitle());
                System.out.println("  " + name + " asked about \"" + menuItem.getTitle() + "\": " + (mine ? "consumed" : "not mine"));
                return mine;
            }
            public void onMenuClosed(Menu menu) {
                System.out.println("  " + name + " sees the menu closed");
            }
        };
    }

    @Test
    public void run() {
        Application context = RuntimeEnvironment.getApplication();
        MenuHostHelper helper = new MenuHostHelper(() -> System.out.println("  (menu invalidated)"));
        MenuProvider edit = provider("edit provider", "Copy");
        MenuProvider share = provider("share provider", "Share");
        System.out.println("add both providers:");
        helper.addMenuProvider(edit);
        helper.addMenuProvider(share);
        Menu menu = new PopupMenu(context, new View(context)).getMenu();
        System.out.println("create:");
        helper.onCreateMenu(menu, null);
        System.out.println("prepare:");
        helper.onPrepareMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("select \"" + menu.getItem(i).getTitle() + "\":");
            System.out.println("  handled: " + helper.onMenuItemSelected(menu.getItem(i)));
        }
        System.out.println("close:");
        helper.onMenuClosed(menu);
        System.out.println("remove edit provider:");
        helper.removeMenuProvider(edit);
        System.out.println("  providers left: " + helper.menuProviders.size());

        shadowOf(context.getSystemService(InputManager.class)).addInputDevice(InputDeviceBuilder.newBuilder()
            .setId(1).setSources(InputDevice.SOURCE_TOUCHSCREEN)
            .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_TOUCHSCREEN, 0, 1920, 0, 0, 1).build());
        ScrollHost host = new ScrollHost() {
            public float getScrollScale() {
                return 1;
            }
            public boolean acceptScroll(float velocity) {
                System.out.println("  host scrolls at " + velocity + " px/s");
                return true;
            }
            public void onDirectionChange() {
                System.out.println("  host told: limits or direction changed");
            }
        };
        EdgeAutoScroller scroller = new EdgeAutoScroller(context, host, EdgeAutoScroller::computeLimits,
            (tracker, event, axis) -> {
                tracker.addMovement(event);
                tracker.computeCurrentVelocity(1000);
                System.out.println("  tracked velocity " + tracker.getXVelocity() + " px/s");
                return tracker.getXVelocity();
            });
        float[] xs = {0, 0.2f, 0.4f, 100, 500, 900, 600, 100, -400, -900};
        for (int i = 0; i < xs.length; i++) {
            MotionEvent event = MotionEvent.obtain(0, i * 10, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                xs[i], 100, 1, 1, 0, 1, 1, 1, 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            System.out.println("touch at x=" + xs[i] + ", t=" + i * 10 + " ms:");
            scroller.handleMotion(event, MotionEvent.AXIS_X);
        }
        System.out.println("fling limits: min " + scroller.flingVelocityLimits[0] + ", max " + scroller.flingVelocityLimits[1]
            + " px/s; last velocity sent: " + scroller.lastFlingVelocity);
    }
}
