/*
 * Drives the native engine from the GL thread of a GLSurfaceView. Starting the engine waits until
 * markDirty has set surfaceDirty and an activity is running. onSurfaceCreated and onDrawFrame both
 * try to start it, and whichever succeeds clears the flag. Sizes that arrive before the start are
 * held in pendingWidth and pendingHeight and applied right after it; later ones are applied at
 * once. Once started, each frame runs AMTRoot.process while the activity is not shutting down.
 */
package app.engine;

import app.analytics.AnalyticsProvider;

import android.opengl.GLSurfaceView;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {
    public boolean initialized = false;
    public int pendingWidth = 0;
    public int pendingHeight = 0;
    public boolean surfaceDirty = false;

    /**
     * Returns true only on the call that starts native code, and false when the engine has already
     * started or no activity is running.
     */
    public final boolean initEngine() {
        if (!this.initialized) {
            AMTActivity activity = AMTActivity.getRunningInstance();
            if (activity != null) {
                activity.startNative();
                this.initialized = true;
                return true;
            }
            return false;
        }
        return false;
    }

    public void markDirty() {
        this.surfaceDirty = true;
    }

    public final void applySize(int width, int height) {
        AMTActivity activity = AMTActivity.getRunningInstance();
        if (activity != null) {
            if (activity.hasAppPermissions()) {
                // With app permissions the larger side goes first, otherwise second. A 1080 by
                // 1920 surface is passed as 1920, 1080 in the first case and as 1080, 1920 in the
                // second.
                if (width > height) {
                    AMTRoot.onSurfaceChanged(width, height);
                } else {
                    AMTRoot.onSurfaceChanged(height, width);
                }
            } else if (height > width) {
                AMTRoot.onSurfaceChanged(width, height);
            } else {
                AMTRoot.onSurfaceChanged(height, width);
            }
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (gl == null) {
            return;
        }
        if (!this.initialized) {
            if (!this.surfaceDirty) {
                return;
            }
            if (initEngine()) {
                this.surfaceDirty = false;
                // A size of zero means onSurfaceChanged has not run yet, so nothing is applied.
                if (this.pendingWidth > 0 && this.pendingHeight > 0) {
                    applySize(this.pendingWidth, this.pendingHeight);
                }
            }
        }
        AMTActivity activity = AMTActivity.getRunningInstance();
        if (activity != null && !activity.isShuttingDown()) {
            AMTRoot.process();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (gl == null) {
            return;
        }
        AMTActivity activity = AMTActivity.getRunningInstance();
        if (activity == null) {
            return;
        }
        String displayRes = width + "x" + height;
        // The resolution is reported on every change, as in "1080x1920", even before the engine
        // has started.
        AMTRoot.analyticsSetCustomParam(AnalyticsProvider.ProviderId.Firebase.ordinal(), "display_resolution", displayRes);
        if (!this.initialized) {
            this.pendingWidth = width;
            this.pendingHeight = height;
        } else {
            applySize(width, height);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (!this.initialized && this.surfaceDirty && initEngine()) {
            this.surfaceDirty = false;
        }
    }
}
