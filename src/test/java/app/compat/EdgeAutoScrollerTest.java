/*
 * Tests EdgeAutoScroller with its limits and velocities injected. The limit lookup copies the
 * mutable limits array, and each motion event takes the next velocity from a queue, so move feeds
 * one velocity per event. The host doubles velocities through its scroll scale, records each
 * scroll and each notice of a new direction, and accepts or refuses scrolls as the accept flag
 * says.
 */
package app.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EdgeAutoScrollerTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> calls = new ArrayList<>();
  private final ArrayDeque<Float> velocities = new ArrayDeque<>();
  /**
   * Minimum and maximum fling velocity handed to the scroller; tests replace the array to change
   * them.
   */
  private int[] limits = {100, 8000};
  private boolean accept = true;
  /**
   * The scale of 2 doubles every tracked velocity before it reaches acceptScroll, so 500 is
   * reported as 1000.0.
   */
  private final ScrollHost host = new ScrollHost() {
    public float getScrollScale() {
      return 2;
    }
    public boolean acceptScroll(float velocity) {
      calls.add("scroll " + velocity);
      return accept;
    }
    public void onDirectionChange() {
      calls.add("direction");
    }
  };
  private final EdgeAutoScroller scroller = new EdgeAutoScroller(context, host,
      (context, results, event, axis) -> System.arraycopy(limits, 0, results, 0, 2),
      (tracker, event, axis) -> velocities.remove());

  /**
   * Queues each velocity before its event, because the injected velocity function removes exactly
   * one per handled motion.
   */
  private void move(int source, float... trackedVelocities) {
    for (float velocity : trackedVelocities) {
      velocities.add(velocity);
      MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0);
      event.setSource(source);
      scroller.handleMotion(event, MotionEvent.AXIS_X);
    }
  }

  @Test
  public void limitsComeFromTheDevicesFlingVelocities() {
    shadowOf(context.getSystemService(InputManager.class)).addInputDevice(InputDeviceBuilder.newBuilder()
        .setId(5).addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_TOUCHSCREEN, 0, 1000, 0, 0, 1).build());
    // Device id 5 ties this event to the input device registered just above, with a range on
    // AXIS_X.
    MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 0, 0, 1, 0, 1, 1, 5, 0);
    event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
    EdgeAutoScroller defaults = new EdgeAutoScroller(context, host);
    defaults.handleMotion(event, MotionEvent.AXIS_X);
    ViewConfiguration config = ViewConfiguration.get(context);
    // Built without injected functions, the scroller takes its limits from ViewConfiguration's
    // scaled fling velocities.
    assertArrayEquals(new int[] {config.getScaledMinimumFlingVelocity(), config.getScaledMaximumFlingVelocity()},
        defaults.flingVelocityLimits);
    // The host is told once and gets no scroll from this single event.
    assertEquals(Arrays.asList("direction"), calls);
  }

  @Test
  public void disabledFlingingDropsTheTrackerAndSendsNothing() {
    // A minimum above the maximum means flinging is off: the existing tracker is dropped, and the
    // host hears nothing, not even a new direction.
    limits = new int[] {Integer.MAX_VALUE, 0};
    scroller.velocityTracker = VelocityTracker.obtain();
    move(InputDevice.SOURCE_TOUCHSCREEN, 500);
    assertNull(scroller.velocityTracker);
    assertEquals(Arrays.asList(), calls);
  }

  @Test
  public void velocitiesBelowTheMinimumAreDroppedAndOthersClamped() {
    // Limits are 100 and 8000. The first event brings new limits, but 40 is dropped below the
    // minimum. Then -4750 doubles to -9500 and is clamped to -8000. Then 1500 is a new direction
    // and doubles to 3000, inside the range.
    move(InputDevice.SOURCE_TOUCHSCREEN, 40, -4750, 1500);
    assertEquals(Arrays.asList("direction", "direction", "scroll -8000.0", "direction", "scroll 3000.0"), calls);
  }

  @Test
  public void hostHearsOfNewDirectionsAndNewLimits() {
    // 500 then 600 keep one direction, while -400 flips it and is announced first.
    move(InputDevice.SOURCE_TOUCHSCREEN, 500, 600, -400);
    // A new source brings new limits, so the host hears a new direction even though the sign did
    // not change.
    move(InputDevice.SOURCE_MOUSE, -450);
    assertEquals(Arrays.asList("direction", "scroll 1000.0", "scroll 1200.0", "direction", "scroll -800.0",
        "direction", "scroll -900.0"), calls);
  }

  @Test
  public void refusedScrollMakesTheNextVelocityANewDirection() {
    // A refused scroll resets the last fling velocity to 0, so 600 is announced as a new direction
    // even though it has the same sign as 500.
    accept = false;
    move(InputDevice.SOURCE_TOUCHSCREEN, 500, 600);
    assertEquals(Arrays.asList("direction", "scroll 1000.0", "direction", "scroll 1200.0"), calls);
    assertEquals(0, scroller.lastFlingVelocity, 0);
  }

  @Test
  public void isFromSourceNeedsEveryBitOfTheSource() {
    MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0);
    event.setSource(0x1002);
    // A source matches only when every bit of the asked source is present: 0x1002 holds 0x2 but
    // lacks the 0x4 of 0x1004.
    assertEquals(Arrays.asList(true, true, false), Arrays.asList(MotionEventCompat.isFromSource(event, 0x1002),
        MotionEventCompat.isFromSource(event, 0x2), MotionEventCompat.isFromSource(event, 0x1004)));
  }
}
