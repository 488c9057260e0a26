package com.evriren.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

/**
 * Starts the app under Robolectric and does the device's part, no more: builds MainActivity through
 * create/start/resume, reports OpenGL ES 3, runs the main looper through the startup sequence, calls
 * the game view's renderer on the game thread as the GL thread would (with a plain GL10 stand-in),
 * and prints what the screen shows. It then plays the script named by -Dscript: engine lines
 * ("AMTRoot.method arg ...") are called on the game thread as the engine would; the other lines are
 * the device's (see README). Run alone: mvn -q test -Dtest=Launcher -Dscript=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Every GL10 call on this proxy does nothing and returns null, unlike a real GL context. The
     * renderer's calls are accepted, but nothing is drawn.
     */
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> null);
    public static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|\\[([^\\]]*)\\]|(\\S+)");
    /** Prints each screen that the app opens (another app's activity) as the device would show it. */
    public static final Instrumentation.ActivityMonitor OPENED = new Instrumentation.ActivityMonitor() {
        @Override
        public Instrumentation.ActivityResult onStartActivity(Intent intent) {
            Intent shown = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            List<String> extras = new ArrayList<>();
            Bundle bundle = shown.getExtras();
            for (String key : bundle == null ? new TreeSet<String>() : new TreeSet<>(bundle.keySet())) {
                Object value = bundle.get(key);
                extras.add(key + "=" + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
            }
            System.out.println("opened " + shown.getAction() + (shown.getData() == null ? "" : " " + shown.getData()) + " " + extras);
            return null;
        }
    };
    public static Instrumentation watched;
    public static ActivityController<MainActivity> controller;
    public static Set<String> screen = new LinkedHashSet<>();
    public static boolean surfaceReady = false;
    public static int logged = 0;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "");
        List<String> lines = script.isEmpty() ? new ArrayList<>() : Files.readAllLines(Paths.get(script));
        if (!lines.contains("launch")) {
            lines.add(0, "launch");
        }
        for (String line : lines) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                System.out.println("> " + line);
                play(line);
            }
        }
        settle(500);
    }

    /** Builds the activity as the device would and runs the startup until the engine is active. */
    public static MainActivity launch() throws Exception {
        reset();
        LocalServer.start();
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        if (watched != InstrumentationRegistry.getInstrumentation()) {
            watched = InstrumentationRegistry.getInstrumentation();
            watched.addMonitor(OPENED);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settleUntil(() -> EngineStub.calls.contains("onActivate()") || ShadowDialog.getLatestDialog() != null, 10000);
        return controller.get();
    }

    /** Clears what a previous run in this JVM left in the static slots. */
    public static void reset() {
        AMTActivity.instance = null;
        AMTRoot.activity = null;
        EngineStub.calls.clear();
        EngineStub.answers.clear();
        screen.clear();
        surfaceReady = false;
    }

    public static void settle(long millis) {
        settleUntil(() -> false, millis);
    }

    /** The first call the engine received that starts with the prefix, waiting up to 10 s for it; null if none came. */
    public static String await(String prefix) {
        String[] found = {null};
        settleUntil(() -> {
            for (String call : EngineStub.calls.toArray(new String[0])) {
                if (call.startsWith(prefix)) {
                    found[0] = call;
                    return true;
                }
            }
            return false;
        }, 10000);
        return found[0];
    }

    /** Runs the main looper and the game view's frames for up to the given time, until done. */
    public static boolean settleUntil(BooleanSupplier done, long millis) {
        for (long time = 0; time < millis; time += 10) {
            if (done.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (controller != null && controller.get().getWindow() != null) {
                // The window's focused view is what the activity reports as focused on a device.
                shadowOf(controller.get()).setCurrentFocus(controller.get().getWindow().getCurrentFocus());
            }
            drawFrame();
            showScreen();
            showLog();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return done.getAsBoolean();
    }

    /** The GL thread's part: the surface once, then one frame while the activity is started (visible). */
    public static void drawFrame() {
        AMTActivity activity = controller == null ? null : controller.get();
        if (activity == null || !activity.isStarted() || activity.gameView == null || activity.gameView.renderer == null) {
            return;
        }
        if (!surfaceReady) {
            surfaceReady = true;
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            activity.gameView.queueEvent(() -> {
                activity.gameView.renderer.onSurfaceCreated(GL, null);
                activity.gameView.renderer.onSurfaceChanged(GL, metrics.widthPixels, metrics.heightPixels);
            });
        }
        activity.gameView.queueEvent(() -> activity.gameView.renderer.onDrawFrame(GL));
    }

    /** Prints the texts, buttons and pages that came onto the screen or left it. */
    public static void showScreen() {
        Set<String> now = new LinkedHashSet<>();
        if (controller != null && controller.get().getWindow() != null) {
            collect(controller.get().getWindow().getDecorView(), "", now);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                collect(dialog.getWindow().getDecorView(), "dialog ", now);
            }
        }
        for (String line : now) {
            if (!screen.contains(line)) {
                System.out.println("screen + " + line);
            }
        }
        for (String line : screen) {
            if (!now.contains(line)) {
                System.out.println("screen - " + line);
            }
        }
        screen = now;
    }

    public static void showLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = logged; i < logs.size(); i++) {
            if (logs.get(i).type >= Log.INFO) {
                System.out.println("log " + logs.get(i).tag + ": " + logs.get(i).msg);
            }
        }
        logged = logs.size();
    }

    public static void collect(View view, String where, Set<String> into) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() != View.NO_ID ? "#" + idName(view) : "";
        if (view instanceof WebView && ((WebView) view).getUrl() != null) {
            into.add(where + "page " + ((WebView) view).getUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.add(where + view.getClass().getSimpleName() + name + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), where, into);
            }
        }
    }

    public static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }

    public static void play(String line) throws Exception {
        List<String> args = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(line);
        while (matcher.find()) {
            args.add(matcher.group(1) != null ? "\"" + matcher.group(1) : matcher.group(2) != null
                    ? "[" + matcher.group(2) : matcher.group(3));
        }
        String command = args.remove(0);
        MainActivity activity = controller == null ? null : controller.get();
        switch (command) {
            case "launch":
                launch();
                break;
            case "wait":
                settle(Long.parseLong(args.get(0)));
                return;
            case "backend":
                LocalServer.backendCode = Integer.parseInt(args.get(0));
                return;
            case "answer":
                EngineStub.answers.put(args.get(0), value(Object.class, args.get(1)));
                return;
            case "tap":
                touch(activity, MotionEvent.ACTION_DOWN, args);
                touch(activity, MotionEvent.ACTION_UP, args);
                break;
            case "click":
                click(text(args.get(0)));
                break;
            case "type":
                ((TextView) activity.getCurrentFocus()).setText(text(args.get(0)));
                break;
            case "done":
                ((TextView) activity.getCurrentFocus()).onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            case "back":
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.onBackPressed();
                } else if (!backBeforeIme(activity)) {
                    activity.onBackPressed();
                }
                break;
            case "allow":
            case "deny":
                permission(activity, command.equals("allow"));
                break;
            case "alarm":
                AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
                break;
            case "notification":
                NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                controller.newIntent(shadowOf(shadowOf(notifications).getNotification(Integer.parseInt(args.get(0))).contentIntent).getSavedIntent());
                break;
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            case "stop":
                controller.stop();
                break;
            case "start":
                controller.restart();
                break;
            case "destroy":
                activity.finish();
                controller.pause().stop();
                settle(300);
                controller.destroy();
                break;
            default:
                engine(activity, command, args);
        }
        settle(300);
    }

    public static void touch(AMTActivity activity, int action, List<String> args) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, Float.parseFloat(args.get(0)), Float.parseFloat(args.get(1)), 0);
        activity.dispatchTouchEvent(event);
    }

    /** The input stages' first step: the Back key (down, then up) offered to the focused view; true if it took it. */
    public static boolean backBeforeIme(AMTActivity activity) {
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            return false;
        }
        boolean down = focused.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return focused.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)) || down;
    }

    /** Answers the permission request on the screen, as the user would. */
    public static void permission(AMTActivity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    public static void click(String label) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        roots.add(controller.get().getWindow().getDecorView());
        for (View root : roots) {
            for (View view : root.getRootView().getTouchables()) {
                if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
                    view.performClick();
                    return;
                }
            }
        }
        System.out.println("no button \"" + label + "\" on the screen");
    }

    /** Calls the AMTRoot static method named by the line on the game thread, as the engine does. */
    public static void engine(AMTActivity activity, String command, List<String> args) throws Exception {
        String name = command.substring(command.indexOf('.') + 1);
        Method method = null;
        for (Method candidate : AMTRoot.class.getMethods()) {
            if (candidate.getName().equals(name) && candidate.getParameterCount() == args.size()) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("No AMTRoot." + name + " with " + args.size() + " arguments");
        }
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = value(method.getParameterTypes()[i], args.get(i));
        }
        Method target = method;
        CountDownLatch finished = new CountDownLatch(1);
        Runnable call = () -> {
            try {
                Object result = target.invoke(null, values);
                if (target.getReturnType() != void.class) {
                    System.out.println("AMTRoot." + name + " = " + EngineStub.show(result));
                }
            } catch (Exception e) {
                System.out.println("AMTRoot." + name + " threw " + e.getCause());
            }
            finished.countDown();
        };
        if (activity == null || !activity.runOnGameThread(call)) {
            call.run();
        }
        settleUntil(() -> finished.getCount() == 0, 10000);
    }

    public static Object value(Class<?> type, String token) {
        if (token.equals("null")) {
            return null;
        }
        if (token.startsWith("\"")) {
            String text = token.substring(1);
            return type == byte[].class ? text.getBytes(StandardCharsets.UTF_8) : text;
        }
        if (token.startsWith("[")) {
            String[] items = token.substring(1).isEmpty() ? new String[0] : token.substring(1).split(",");
            Object array = java.lang.reflect.Array.newInstance(type.getComponentType(), items.length);
            for (int i = 0; i < items.length; i++) {
                java.lang.reflect.Array.set(array, i, value(type.getComponentType(), items[i].trim()));
            }
            return array;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(token);
        }
        if (type == long.class || type == Long.class) {
            return Long.parseLong(token);
        }
        if (type == float.class) {
            return Float.parseFloat(token);
        }
        if (type == double.class) {
            return Double.parseDouble(token);
        }
        if (type == boolean.class || token.equals("true") || token.equals("false")) {
            return Boolean.parseBoolean(token);
        }
        if (type == String.class) {
            return token;
        }
        return token.matches("-?\\d+") ? (Object) Integer.parseInt(token) : token;
    }

    public static String text(String token) {
        return token.startsWith("\"") ? token.substring(1) : token;
    }
}
