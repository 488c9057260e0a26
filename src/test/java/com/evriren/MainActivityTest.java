/*
 * Launches MainActivity under Robolectric and checks the calls it makes into the engine, read as
 * text from EngineStub.calls, with their order compared through indexOf. The tests cover startup,
 * the loading screen and touch input, a failed backend check with retry, and forwarding of pause,
 * resume and back. They also cover ticks while stopped, a second instance waiting for the first,
 * and shutdown on destroy.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.widget.TextView;

import com.evriren.host.EngineStub;
import com.evriren.host.Launcher;
import com.evriren.host.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Returns the index of the first recorded call that starts with prefix, or -1. The calls are
     * copied to an array first because other threads may still be adding. A check such as
     * indexOf(a) < indexOf(b) fails when b is missing, since -1 is lowest.
     */
    public static int indexOf(String prefix) {
        List<String> calls = Arrays.asList(EngineStub.calls.toArray(new String[0]));
        for (int i = 0; i < calls.size(); i++) {
            if (calls.get(i).startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void launchRunsTheStartupSequenceIntoTheEngine() throws Exception {
        MainActivity activity = Launcher.launch();
        // init gets the app's files directory path as its second argument.
        assertTrue(indexOf("init(assets, " + activity.getFilesDir().getAbsolutePath()) >= 0);
        assertTrue(indexOf("init(") < indexOf("onActivate()"));
        assertTrue(Launcher.settleUntil(() -> indexOf("process()") > indexOf("onActivate()"), 2000));
        assertEquals(activity, AMTActivity.instance);
        assertTrue(activity.loadedLibraries.contains("game"));
        assertEquals("r1", ((TextView) activity.findViewById(R.id.versionCode)).getText().toString());
    }

    @Test
    public void loadingScreenShowsProgressThenHandsTouchesToTheGame() throws Exception {
        MainActivity activity = Launcher.launch();
        // A progress value of 4550 is expected to show as Loading 45%.
        Launcher.play("AMTRoot.onInitialLoadingProgress 4550");
        assertEquals("Loading 45%", ((TextView) activity.findViewById(R.id.loadingText)).getText().toString());
        Launcher.play("AMTRoot.setLaunchStepInfo \"Load assets\"");
        assertEquals("Load assets", ((TextView) activity.findViewById(R.id.launchStep)).getText().toString());

        // Until hideSplashScreen removes the loading views, taps are not passed to the engine.
        Launcher.play("tap 10 10");
        assertEquals(-1, indexOf("onInputEvent"));
        Launcher.play("AMTRoot.hideSplashScreen");
        assertNull(activity.findViewById(R.id.loadingText));
        Launcher.play("tap 10 10");
        assertTrue(Launcher.settleUntil(() -> indexOf("onInputEvent([10.0, 10.0") >= 0, 1000));
        activity.dispatchTouchEvent(pointers(MotionEvent.ACTION_DOWN, 0));
        // ACTION_POINTER_DOWN with pointer index 1 in the index bits, 5 | 256 = 261, so pointer id
        // 2 at (25, 25) goes down while id 0 stays at (5, 5).
        activity.dispatchTouchEvent(pointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 2));
        // The expected arrays hold an x,y pair at the slot of each pointer id, with -1 where
        // unused: the first has only id 2 at slot 2, the second has ids 0 and 2.
        assertTrue(Launcher.settleUntil(() -> indexOf("onInputEvent([-1.0, -1.0, -1.0, -1.0, 25.0, 25.0, -1.0, -1.0], 4, [5.0, 5.0, -1.0, -1.0, 25.0, 25.0") >= 0, 1000));
    }

    /** A touch event with one pointer for each id, pointer id N at (10N+5, 10N+5). */
    public static MotionEvent pointers(int action, int... ids) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = coords[i].y = 10 * ids[i] + 5;
        }
        // Both times are 0; after the coordinates come meta state, button state, x and y precision
        // of 1, device id, edge flags, source and flags.
        return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void failedBackendCheckShowsTheCodeAndRetryChecksAgain() throws Exception {
        // A 503 from the backend check stops startup before init and shows a dialog naming the
        // code.
        LocalServer.backendCode = 503;
        Launcher.launch();
        assertEquals(-1, indexOf("init("));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Shadows.shadowOf(dialog).getMessage().toString().contains("(Error code: 503)"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Retry while the backend still answers 503 reaches no init within 500 ms and leaves a new
        // dialog, which the next click uses once the code is 200.
        assertFalse(Launcher.settleUntil(() -> indexOf("init(") >= 0, 500));
        LocalServer.backendCode = 200;
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Launcher.settleUntil(() -> EngineStub.calls.contains("onActivate()"), 10000));
    }

    @Test
    public void lifecycleReachesTheEngineOnlyInBackgroundMode() throws Exception {
        Launcher.launch();
        // Before onInitialLoadingComplete, pause, resume and back do not reach the engine.
        Launcher.play("pause");
        Launcher.play("resume");
        Launcher.play("back");
        assertEquals(-1, indexOf("onDeactivate"));
        assertEquals(-1, indexOf("onBackBtnPressed"));

        Launcher.play("AMTRoot.onInitialLoadingComplete");
        EngineStub.calls.clear();
        Launcher.play("pause");
        Launcher.play("resume");
        Launcher.play("back");
        // Once loading is complete, pause asks multiplayerNeedRunInBg before onDeactivate, resume
        // sends onActivate, and back comes after that.
        assertTrue(indexOf("multiplayerNeedRunInBg()") >= 0);
        assertTrue(indexOf("multiplayerNeedRunInBg()") < indexOf("onDeactivate()"));
        assertTrue(indexOf("onDeactivate()") < indexOf("onActivate()"));
        assertTrue(indexOf("onBackBtnPressed()") > indexOf("onActivate()"));
    }

    @Test
    public void backgroundTicksKeepTheEngineRunningWhilePaused() throws Exception {
        Launcher.launch();
        Launcher.play("AMTRoot.onInitialLoadingComplete");
        Launcher.play("pause");
        Launcher.play("stop");
        EngineStub.calls.clear();
        // Real time passes without advancing the looper; with no answer given, no process call is
        // made while stopped.
        Thread.sleep(300);
        assertEquals(-1, indexOf("process()"));

        Launcher.play("start");
        // Answering 1 to multiplayerNeedRunInBg before the next pause keeps process calls coming
        // while stopped.
        Launcher.play("answer multiplayerNeedRunInBg 1");
        Launcher.play("pause");
        Launcher.play("stop");
        EngineStub.calls.clear();
        Thread.sleep(300);
        assertTrue(indexOf("process()") >= 0);
    }

    @Test
    public void restartWaitsForThePreviousInstanceToBeDestroyed() throws Exception {
        Launcher.launch();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).create();
        // A second activity created while the first is alive waits with restartPending set, and
        // takes AMTActivity.instance only after the first is destroyed.
        assertTrue(second.get().restartPending);
        assertFalse(Launcher.settleUntil(() -> AMTActivity.instance == second.get(), 500));
        Launcher.play("destroy");
        assertTrue(Launcher.settleUntil(() -> AMTActivity.instance == second.get(), 5000));
        assertFalse(second.get().restartPending);
    }

    @Test
    public void destroyShutsTheEngineDownThenTearsItDown() throws Exception {
        MainActivity activity = Launcher.launch();
        Launcher.play("destroy");
        assertTrue(Launcher.settleUntil(() -> AMTActivity.instance == null, 2000));
        // Destroy sends shutdown to the engine and clears AMTActivity.instance, AMTRoot.activity
        // and the activity's root.
        assertTrue(indexOf("shutdown()") >= 0);
        assertNull(AMTRoot.activity);
        assertNull(activity.root);
        assertTrue(activity.isShuttingDown());
    }
}
