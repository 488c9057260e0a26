/*
 * A GLSurfaceView that hosts the engine's renderer and feeds it touch input. configureEgl, run
 * from the constructor, requests an OpenGL ES 3 context with a GameRenderer. handleTouch keeps
 * per-pointer positions in touchPoints and queues a snapshot of them to the GL thread for
 * AMTRoot.onInputEvent. scheduleShutdown runs a callback on the GL thread. onDetachedFromWindow
 * postpones the real detach while that callback is pending, and destroy later completes it.
 */
package app.engine;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

public class GameView extends GLSurfaceView {
    public boolean attached;
    /**
     * Set when a detach was postponed; destroy reads it so the postponed detach runs once.
     */
    public boolean detachPending;
    public ContextFactory eglContextFactory;
    public GameRenderer renderer;
    public Runnable shutdownCallback;
    public SparseArray<PointF> touchPoints;

    public GameView(Context context) {
        super(context);
        this.attached = false;
        this.detachPending = false;
        configureEgl(context);
    }

    /**
     * Adds the time since AMTRoot.adRewardStartTime when that is positive: with a start of 1000
     * and an uptime of 1250, the event reads "surfaceCreated is waiting for onAdReward, elapsed:
     * 250ms".
     */
    public void logElapsed(String msg) {
        long elapsed = 0;
        if (AMTRoot.adRewardStartTime > 0) {
            elapsed = SystemClock.uptimeMillis() - AMTRoot.adRewardStartTime;
        }
        AMTActivity.trackEvent(msg + (elapsed > 0 ? " is waiting for onAdReward, elapsed: " + elapsed + "ms" : ""));
    }

    public boolean isReady() {
        if (this.eglContextFactory == null) {
            return false;
        }
        return this.eglContextFactory.isReady();
    }

    /**
     * Event types sent are 0 for a press, 1 for a move and 2 for a release; other actions send
     * nothing. inputEvent holds only the pointers this event changed, while touches holds the last
     * known position of pointers 0 to 3.
     */
    public boolean handleTouch(MotionEvent event) {
        // Up to four pointers are passed as x/y pairs; -1 marks an unused slot.
        float[] inputEvent = {-1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f};
        int eventType = 0;
        int removeId = -1;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                int pointerIndex = event.getActionIndex();
                int pointerId = event.getPointerId(pointerIndex);
                if (pointerId < 4) {
                    inputEvent[pointerId * 2] = event.getX(pointerIndex);
                    inputEvent[(pointerId * 2) + 1] = event.getY(pointerIndex);
                }
                // Pointers with id 4 or more are still tracked here, but only ids 0 to 3 reach the
                // engine.
                PointF point = new PointF();
                point.x = event.getX(pointerIndex);
                point.y = event.getY(pointerIndex);
                this.touchPoints.put(pointerId, point);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                int upIndex = event.getActionIndex();
                removeId = event.getPointerId(upIndex);
                if (removeId < 4) {
                    inputEvent[removeId * 2] = event.getX(upIndex);
                    inputEvent[(removeId * 2) + 1] = event.getY(upIndex);
                }
                // The lifted point is updated but not yet removed, so the snapshot below still
                // shows its final position.
                PointF upPoint = this.touchPoints.get(removeId);
                if (upPoint != null) {
                    upPoint.x = event.getX(upIndex);
                    upPoint.y = event.getY(upIndex);
                }
                eventType = 2;
                break;
            case MotionEvent.ACTION_MOVE:
                int pointerCount = event.getPointerCount();
                for (int i = 0; i < pointerCount; i++) {
                    int movedId = event.getPointerId(i);
                    // Unlike a press, a move of a pointer with id 4 or more changes nothing.
                    if (movedId < 4) {
                        PointF movedPoint = this.touchPoints.get(movedId);
                        if (movedPoint != null) {
                            movedPoint.x = event.getX(i);
                            movedPoint.y = event.getY(i);
                        }
                        inputEvent[movedId * 2] = event.getX(i);
                        inputEvent[(movedId * 2) + 1] = event.getY(i);
                    }
                }
                eventType = 1;
                break;
            case MotionEvent.ACTION_OUTSIDE:
            default:
                removeId = -1;
                eventType = -1;
                break;
        }
        if (eventType >= 0) {
            // Both arrays are filled here and then read only in the queued runnable, so the GL
            // thread sees the positions of this moment even after touchPoints changes.
            float[] touches = {-1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f};
            for (int i = 0; i < 4; i++) {
                PointF point = this.touchPoints.get(i);
                if (point != null) {
                    touches[i * 2] = point.x;
                    touches[(i * 2) + 1] = point.y;
                }
            }
            final int localEventType = eventType;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onInputEvent(inputEvent, 4, touches, 4, localEventType);
                }
            });
        }
        if (removeId >= 0) {
            this.touchPoints.remove(removeId);
        }
        // A final ACTION_UP ends the gesture, so any leftover pointers are cleared, including
        // those with id 4 or more.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            this.touchPoints.clear();
            return true;
        }
        return true;
    }

    public final void configureEgl(Context context) {
        AMTActivity activity = AMTActivity.getRunningInstance();
        // With no running activity nothing is set up, so renderer and touchPoints stay null.
        if (activity == null) {
            return;
        }
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        int glEsVersion = activityManager.getDeviceConfigurationInfo().reqGlEsVersion;
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 196608 is 3 << 16, that
        // is version 3.0; lower versions throw.
        if (glEsVersion >= 196608) {
            setEGLContextClientVersion(3);
            // Eight bits each for red, green, blue and alpha, a 16-bit depth buffer and an 8-bit
            // stencil buffer.
            setEGLConfigChooser(8, 8, 8, 8, 16, 8);
            this.eglContextFactory = new ContextFactory(3);
            setEGLContextFactory(this.eglContextFactory);
            setDebugFlags(DEBUG_CHECK_GL_ERROR | DEBUG_LOG_GL_CALLS);
            this.renderer = new GameRenderer();
            setRenderer(this.renderer);
            this.touchPoints = new SparseArray<>();
            // Asks to keep the EGL context across onPause, so GL resources need not be rebuilt on
            // resume where the device allows it.
            setPreserveEGLContextOnPause(true);
            return;
        }
        throw new RuntimeException("OpenGL ES 3 is not supported in manifest!");
    }

    public final void runShutdown() {
        // Runs on the GL thread through queueEvent. Clearing the field afterwards lets a later
        // detach go through at once and allows another scheduleShutdown.
        this.shutdownCallback.run();
        this.shutdownCallback = null;
    }

    public void destroy() {
        // Does nothing unless a detach was postponed, so the superclass detach runs only once.
        if (this.detachPending) {
            this.detachPending = false;
            AMTActivity.logDebug("MainView", "View detached manually");
            super.onDetachedFromWindow();
        }
    }

    public void onReadyToStart() {
        if (this.renderer != null) {
            this.renderer.markDirty();
        }
    }

    /**
     * Must be called while attached, since the callback needs the GL thread. It can be called
     * again only after the previous callback has run.
     */
    public void scheduleShutdown(Runnable onComplete) {
        if (!this.attached) {
            throw new RuntimeException("Fail to call shutdown in game thread! GLThread already detached!");
        }
        if (this.shutdownCallback != null) {
            throw new RuntimeException("Attempt to call shutdown callback twice!");
        }
        this.shutdownCallback = onComplete;
        queueEvent(() -> runShutdown());
    }

    public boolean isReadyToRender() {
        if (this.eglContextFactory == null) {
            return false;
        }
        return this.eglContextFactory.isContextLost();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.attached = true;
    }

    /**
     * While a shutdown callback is pending, the GL thread is kept alive by postponing the
     * superclass detach until destroy.
     */
    @Override
    public void onDetachedFromWindow() {
        AMTActivity.logDebug("MainView", "Try to detach view");
        this.attached = false;
        if (this.shutdownCallback == null) {
            AMTActivity.logDebug("MainView", "Detaching view immediately");
            super.onDetachedFromWindow();
        } else {
            AMTActivity.logDebug("MainView", "Detaching view delayed");
            this.detachPending = true;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        logElapsed("surfaceChanged");
        // The events before and after the superclass call show how long that call took.
        super.surfaceChanged(holder, format, width, height);
        AMTActivity.trackEvent("surfaceChanged ended");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        logElapsed("surfaceCreated");
        super.surfaceCreated(holder);
        AMTActivity.trackEvent("surfaceCreated ended");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        logElapsed("surfaceDestroyed");
        super.surfaceDestroyed(holder);
        AMTActivity.trackEvent("surfaceDestroyed ended");
    }
}
