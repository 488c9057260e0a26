/*
 * Checks the analytics layer from the outside. What reached the tracker is read from the log under
 * the "Analytics" tag, and what reached the engine is counted from the stub's recorded calls.
 * Conversion data is held until the engine sets its callback, and then delivered per type.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evriren.MainActivity;
import com.evriren.host.EngineStub;
import com.evriren.host.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsCenterTest {
    /**
     * Returns the messages logged under the Analytics tag, in the order they were logged.
     */
    public static List<String> tracked() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static int sent() {
        int count = 0;
        // Counts over a toArray snapshot of the recorded calls, taking only those that begin with
        // onAnalyticsConversionData.
        for (String call : EngineStub.calls.toArray(new String[0])) {
            count += call.startsWith("onAnalyticsConversionData") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void engineEventsPropertiesAndLaunchStepsReachTheTracker() throws Exception {
        Launcher.launch();
        assertTrue(tracked().contains("Tracker started"));
        // Launch steps become user properties named launch_step_ plus the step lowercased, with
        // spaces as underscores: "Load Assets" turns into launch_step_load_assets below.
        assertTrue(tracked().contains("User property: launch_step_start_native"));
        Launcher.play("AMTRoot.crashlyticsLogMessage \"boss_killed\"");
        Launcher.play("AMTRoot.crashlyticsSetParams \"level=3\"");
        Launcher.play("AMTRoot.setLaunchStepInfo \"Load Assets\"");
        assertTrue(tracked().contains("Event: boss_killed"));
        assertTrue(tracked().contains("User property: level=3"));
        assertTrue(tracked().contains("User property: launch_step_load_assets"));
    }

    @Test
    public void conversionsWaitForTheCallbackThenReachTheEngineOncePerType() throws Exception {
        MainActivity activity = Launcher.launch();
        AnalyticsCenter analytics = activity.getAnalytics();
        // Two conversions of the same type are queued before any callback exists, so nothing can
        // be sent yet.
        analytics.queueConversion(AnalyticsProvider.ConversionType.values()[0], "{\"old\":1}");
        analytics.queueConversion(AnalyticsProvider.ConversionType.values()[0], "{\"new\":1}");
        Launcher.settle(100);
        assertEquals(0, sent());

        Launcher.play("AMTRoot.analyticsSetConversionDataCallback 7");
        // Only the newer payload arrives once the callback is set: a later conversion of a type
        // replaces the one still waiting.
        assertEquals("onAnalyticsConversionData(0, {\"new\":1}, 7)", Launcher.await("onAnalyticsConversionData"));
        assertEquals(1, sent());
        // With the callback already set, a new conversion goes out without waiting.
        analytics.queueConversion(AnalyticsProvider.ConversionType.values()[0], "{\"later\":1}");
        assertNotNull(Launcher.await("onAnalyticsConversionData(0, {\"later\":1}, 7)"));
    }
}
