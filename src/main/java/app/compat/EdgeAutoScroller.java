/*
 * Turns motion events into fling velocities for a ScrollHost. Each event first refreshes the
 * minimum and maximum fling limits, which are cached per source, device and axis. The event is
 * then fed to a lazily obtained VelocityTracker, and the velocity is scaled by the host. Direction
 * changes are reported, and velocities at or above the minimum are clamped and offered to the
 * host.
 */
package app.compat;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import androidx.core.view.VelocityTrackerCompat;
import androidx.core.view.ViewConfigurationCompat;

public class EdgeAutoScroller {

  /**
   * Obtained on first use in getCurrentVelocity. It is recycled and set to null whenever the
   * limits disable flinging.
   */
  public VelocityTracker velocityTracker;
  /**
   * Holds the last clamped velocity the host accepted, or 0 after a rejection. Only its sign is
   * compared when detecting a direction change.
   */
  public float lastFlingVelocity;
  /**
   * The starting values of -1 make the first refreshLimits call compute limits, unless the event's
   * source, device id and axis are all -1.
   */
  public int lastAxis = -1;
  public int lastSource = -1;
  public int lastDeviceId = -1;
  /** Minimum and maximum fling velocity; a minimum of Integer.MAX_VALUE disables flinging. */
  public final int[] flingVelocityLimits = {Integer.MAX_VALUE, 0};
  public final Context context;
  public final ScrollHost scrollHost;
  public final LimitsComputer limitsComputer;
  public final VelocityComputer velocityComputer;

  /** Computes valid fling velocity range for specific view configuration. */
  public interface LimitsComputer {
    void computeLimits(Context context, int[] results, MotionEvent motionEvent, int axis);
  }

  /** Computes new fling velocity for the view. */
  public interface VelocityComputer {
    float computeVelocity(VelocityTracker velocityTracker, MotionEvent motionEvent, int axis);
  }

  /** Creates a scroller with the given limit and velocity computers. */
  public EdgeAutoScroller(
      Context context,
      ScrollHost scrollHost,
      LimitsComputer limitsComputer,
      VelocityComputer velocityComputer) {
    this.context = context;
    this.scrollHost = scrollHost;
    this.limitsComputer = limitsComputer;
    this.velocityComputer = velocityComputer;
  }

  /** Creates a scroller with the default limit and velocity computers. */
  public EdgeAutoScroller(Context context, ScrollHost scrollHost) {
    this(context, scrollHost, EdgeAutoScroller::computeLimits,
        EdgeAutoScroller::computeVelocity
    );
  }

/** Writes the minimum and maximum fling velocity for the event's device and source into results. */
  public static void computeLimits(Context context, int[] results, MotionEvent motionEvent, int axis) {
    ViewConfiguration config = ViewConfiguration.get(context);
    results[0] = ViewConfigurationCompat.getScaledMinimumFlingVelocity(
        context, config, motionEvent.getDeviceId(), axis, motionEvent.getSource());
    results[1] = ViewConfigurationCompat.getScaledMaximumFlingVelocity(
        context, config, motionEvent.getDeviceId(), axis, motionEvent.getSource());
  }

  public static float computeVelocity(VelocityTracker velocityTracker, MotionEvent motionEvent, int axis) {
    VelocityTrackerCompat.addMovement(velocityTracker, motionEvent);
    // Units of 1000 give velocity in pixels per second.
    VelocityTrackerCompat.computeCurrentVelocity(velocityTracker, 1000);
    return VelocityTrackerCompat.getAxisVelocity(velocityTracker, axis);
  }

  /** Recomputes the limits when source, device or axis changed; returns whether they did. */
  public final boolean refreshLimits(MotionEvent motionEvent, int axis) {
    int source = motionEvent.getSource();
    int deviceId = motionEvent.getDeviceId();
    // The cached limits stay valid while the source, device and axis all match.
    if (lastSource == source && lastDeviceId == deviceId && lastAxis == axis) {
      return false;
    }
    limitsComputer.computeLimits(context, flingVelocityLimits, motionEvent, axis);
    lastSource = source;
    lastDeviceId = deviceId;
    lastAxis = axis;
    return true;
  }

  public final float getCurrentVelocity(MotionEvent motionEvent, int axis) {
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    }
    return velocityComputer.computeVelocity(velocityTracker, motionEvent, axis);
  }

  public void handleMotion(MotionEvent motionEvent, int axis) {
    boolean limitsChanged = refreshLimits(motionEvent, axis);
    // A minimum of Integer.MAX_VALUE means no fling is possible here, so the tracker is released
    // instead of accumulating movement.
    if (flingVelocityLimits[0] == Integer.MAX_VALUE) {
      if (velocityTracker != null) {
        velocityTracker.recycle();
        velocityTracker = null;
      }
      return;
    }
    float velocity = getCurrentVelocity(motionEvent, axis) * scrollHost.getScrollScale();
    float direction = Math.signum(velocity);
    // Because && binds tighter than ||, this fires when the limits changed, or when the new
    // direction is nonzero and differs from the last fling's sign. For example, a last velocity of
    // 0 and a new velocity of 5 notifies the host.
    if (limitsChanged || direction != Math.signum(lastFlingVelocity) && direction != 0.0F) {
      scrollHost.onDirectionChange();
    }
    // Slow motion leaves lastFlingVelocity unchanged.
    if (Math.abs(velocity) < flingVelocityLimits[0]) {
      return;
    }
    int maxVelocity = flingVelocityLimits[1];
    // The velocity is clamped into [-max, max]. For example, with a max of 8000, a velocity of
    // -9500 becomes -8000.
    float clamped = Math.max(-maxVelocity, Math.min(velocity, maxVelocity));
    lastFlingVelocity = scrollHost.acceptScroll(clamped) ? clamped : 0.0F;
  }
}
