/*
 * Receives the scale, fling velocities and direction changes from EdgeAutoScroller.
 */
package app.compat;

public interface ScrollHost {

    float getScrollScale();

    boolean acceptScroll(float velocity);

    void onDirectionChange();
}
