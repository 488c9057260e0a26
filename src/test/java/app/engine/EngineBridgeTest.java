/*
 * Exercises the engine bridge in a launched activity. Engine calls are made on AMTRoot directly or
 * scripted through Launcher.play, and the engine's callbacks are awaited as text among the stub's
 * recorded calls. The tests cover text fields, text rendering and line layout, HTTP downloads and
 * uploads, game-server requests, platform queries, intents and dialogs. The URL points at a local
 * server that the download test expects to answer with the 10 bytes "local data".
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

import com.evriren.AMTRoot;
import com.evriren.MainActivity;
import com.evriren.host.EngineStub;
import com.evriren.host.Launcher;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class EngineBridgeTest {
    static final String URL = "http://127.0.0.1:8631/data";
    MainActivity activity;

    @Before
    public void launch() throws Exception {
        activity = Launcher.launch();
    }

    /** Renders on the calling thread and answers [width, height] from onRenderTextComplete. */
    static int[] render(String text, int wrapWidth, int height, boolean truncate) {
        // Clearing the recorded calls first makes await find this render's completion and not an
        // earlier one.
        EngineStub.calls.clear();
        assertTrue(AMTRoot.renderText(text.getBytes(StandardCharsets.UTF_8), false, wrapWidth, "DejaVuSans", 20, 0xffffff, 0, height, false, false, truncate, false));
        String call = Launcher.await("onRenderTextComplete");
        // The back-references require the width and height passed after the bitmap to equal the
        // bitmap's own size.
        Matcher done = Pattern.compile("onRenderTextComplete\\(Bitmap\\((\\d+)x(\\d+)\\), \\1, \\2\\)").matcher(call);
        assertTrue(call, done.matches());
        return new int[] {Integer.parseInt(done.group(1)), Integer.parseInt(done.group(2))};
    }

    @Test
    public void textFieldTakesTypedTextAndIsRemovedOnRequest() throws Exception {
        // The field sits at 10,20, sized 300 by 60, in green text (-16711936 is 0xff00ff00,
        // checked below), holding "hi", limited to 8 characters, with id 77.
        Launcher.play("AMTRoot.createTextField 10 20 300 60 \"DejaVuSans\" 48 -16711936 \"hi\" 8 77 0 false false false false");
        InputFocusView field = InputFocusView.activeInstance;
        assertSame(activity.getMainLayout(), field.getParent());
        assertEquals(10, ((RelativeLayout.LayoutParams) field.getLayoutParams()).leftMargin);
        assertEquals(0xff00ff00, field.getCurrentTextColor());
        // The length limit is installed as the first input filter.
        assertEquals(8, ((InputFilter.LengthFilter) field.getFilters()[0]).getMax());
        field.setText("typed");
        // Done reports the text, the id and true, and takes the field out of the layout.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("onTextEntered(typed, 77, true)", Launcher.await("onTextEntered"));
        assertNull(field.getParent());
        Launcher.play("AMTRoot.createTextField 10 20 300 60 \"DejaVuSans\" 48 -1 \"\" 8 78 0 false false false false");
        field = InputFocusView.activeInstance;
        // Forced removal drops the field and the active instance without reporting field 78.
        Launcher.play("AMTRoot.removeTextFieldForced");
        assertNull(field.getParent());
        assertNull(InputFocusView.activeInstance);
        assertFalse(EngineStub.calls.stream().anyMatch(call -> call.endsWith("78, false)")));
        // Masking keeps only the class and variation bits, so other input flags do not affect the
        // checks.
        int classAndVariation = InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION;
        Launcher.play("AMTRoot.createTextField 10 20 300 60 \"DejaVuSans\" 48 -1 \"\" 8 79 4 false false false false");
        // Type 4 gives a URI text field.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, InputFocusView.activeInstance.getInputType() & classAndVariation);
        Launcher.play("AMTRoot.createTextField 10 20 300 60 \"DejaVuSans\" 48 -1 \"\" 8 80 2 false false true false");
        // Type 2 with the third flag set gives a password field.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, InputFocusView.activeInstance.getInputType() & classAndVariation);
    }

    @Test
    public void renderTextHandsTwoLinesToTheEngineAsABitmap() {
        // Renders once with underlining first, so the next check shows that the setting does not
        // carry into a later render.
        assertTrue(AMTRoot.renderText("under".getBytes(StandardCharsets.UTF_8), false, 0, "DejaVuSans", 20, 0xffffff, 1, 0, false, false, false, false));
        int[] size = render("one\ntwo", 0, 0, false);
        assertFalse(AMTRoot.textPaint.isUnderlineText());
        // Two lines give a height of ceil(2 × font spacing).
        assertEquals((int) Math.ceil(2 * AMTRoot.textPaint.getFontSpacing()), size[1]);
        // lineInfo keeps three slots per line, beginning with its start and end. In "one\ntwo",
        // line one spans 0 to 3, the newline at 3 is skipped, and line two spans 4 to 7.
        assertEquals(Arrays.asList(0, 3, 4, 7), Arrays.asList(AMTRoot.lineInfo[0], AMTRoot.lineInfo[1], AMTRoot.lineInfo[3], AMTRoot.lineInfo[4]));
    }

    @Test
    public void renderTextWrapsAtSpacesOrMidWordAndTruncatesWithDots() {
        // The unwrapped width of "aaa bbb" serves as a reference; one pixel less forces a wrap.
        int full = render("aaa bbb", 0, 0, false)[0];
        int line = (int) Math.ceil(AMTRoot.textPaint.getFontSpacing());
        render("aaa   bbb", full - 1, 0, false);
        // The wrap happens at the spaces and they are skipped: line one is 0 to 3, and line two
        // starts after the three spaces at 6 and ends at 9.
        assertEquals(Arrays.asList(0, 3, 6, 9), Arrays.asList(AMTRoot.lineInfo[0], AMTRoot.lineInfo[1], AMTRoot.lineInfo[3], AMTRoot.lineInfo[4]));
        int half = render("aaaabbbb", full / 2, 0, false)[1];
        // With no space to wrap at, half the width breaks the word inside, and the result is
        // taller than one line.
        assertTrue(AMTRoot.lineInfo[1] > 0 && AMTRoot.lineInfo[1] < 8 && half > line);
        int[] cut = render("aaa bbb ccc ddd", full - 1, line, true);
        // With truncation and room for one line, the first line's third slot goes negative, and
        // the height stays within one line.
        assertTrue(AMTRoot.lineInfo[2] < 0 && cut[1] <= line);
    }

    @Test
    public void httpTasksReportDataSizeAndAnswer() throws Exception {
        Launcher.play("AMTRoot.loadDataFromURLAsync \"" + URL + "\" 5 1 0 \"\"");
        assertEquals("onDownloadComplete(" + URL + ", 5, null, 0)", Launcher.await("onDownloadComplete"));
        // The data came through onDownloadStreaming with its progress as 10 of 10, and the
        // completion itself carries null and 0.
        assertTrue(EngineStub.calls.containsAll(Arrays.asList("onDownloadStreaming(" + URL + ", 5, local data, 10)", "onDownloadProgress(" + URL + ", 5, 10, 10)")));
        Launcher.play("AMTRoot.requestDataSizeFromURLAsync \"" + URL + "\" 6");
        assertEquals("onRequestDataSizeComplete(" + URL + ", 6, 10)", Launcher.await("onRequestDataSizeComplete"));
        Launcher.play("AMTRoot.sendDataAsync \"" + URL + "\" \"ping\" 7");
        String answer = Launcher.await("onSendComplete");
        // The answer contains the posted text in a multipart body closed by the --*****--
        // boundary, and ends with the callback id 7.
        assertTrue(answer, answer.contains("\r\n\r\nping\r\n--*****--\r\n") && answer.endsWith(", 7)"));
        // Port 0 lets the system pick a free port for a second server.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", exchange -> {
            // A length of 0 makes HttpServer send the answer chunked, with no Content-Length, so
            // the client has to read to the end: "chunked answer" is 14 bytes.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("chunked answer".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        chunked.start();
        Launcher.play("AMTRoot.sendDataAsync \"http://127.0.0.1:" + chunked.getAddress().getPort() + "/\" \"ping\" 8");
        assertEquals("onSendComplete(chunked answer, 14, 8)", Launcher.await("onSendComplete(chunked"));
        chunked.stop(0);
    }

    @Test
    public void downloadStopsOnAFalseAnswerAndReportsErrors() throws Exception {
        // The stub now answers false to onDownloadStreaming, which stops the download before any
        // progress is reported, though completion still arrives.
        Launcher.play("answer onDownloadStreaming false");
        Launcher.play("AMTRoot.loadDataFromURLAsync \"" + URL + "\" 5 1 0 \"\"");
        assertEquals("onDownloadComplete(" + URL + ", 5, null, 0)", Launcher.await("onDownloadComplete"));
        assertFalse(EngineStub.calls.stream().anyMatch(call -> call.startsWith("onDownloadProgress")));
        Launcher.play("AMTRoot.loadDataFromURLAsync \"http://127.0.0.1:8631/none\" 6 1 0 \"\"");
        // A missing path shows up in the completion as the FileNotFoundException that
        // HttpURLConnection throws for an error status.
        assertTrue(Launcher.await("onDownloadComplete(http://127.0.0.1:8631/none, 6, java.io.FileNotFoundException") != null);
    }

    @Test
    public void gameServerAnswerReachesTheCallbackParsed() {
        Map[] got = new Map[1];
        assertTrue(GameServicesCallbacks.queueRequest("/proto_gs_api/enjoylix/available_items", "x|coins_small", 0, (ok, data, status, message) -> got[0] = data));
        // The answer arrives asynchronously, so the test waits up to 5000 ms for the callback to
        // fill got.
        Launcher.settleUntil(() -> got[0] != null, 5000);
        // The plist answer arrives as nested maps, keyed first by item and then by field.
        assertEquals("Small coin pack", ((Map) got[0].get("coins_small")).get("title"));
    }

    @Test
    public void responsesForUnknownIdsAreDroppedAndBadOrFailedOnesGiveEmptyMaps() {
        List<String> got = new ArrayList<>();
        GameServicesCallbacks.ResponseCallback callback = (ok, data, status, message) -> got.add(ok + " " + data + " " + status + message);
        String plist = "<plist version=\"1.0\"><dict><key>k</key><string>v</string></dict></plist>";
        GameServicesCallbacks.pendingCallbacks.put(901L, callback);
        GameServicesCallbacks.pendingCallbacks.put(903L, callback);
        // Id 902 has no pending callback, so its answer is dropped.
        GameServicesCallbacks.onRequestFinished(902L, true, plist, 200, "");
        // A plist that does not parse still answers its callback, with ok true, an empty map and
        // the status.
        GameServicesCallbacks.onRequestFinished(901L, true, "<plist><dict><key>", 200, "");
        // This second answer for 901 is dropped: got ends with two entries, so 901's callback was
        // removed by its first answer.
        GameServicesCallbacks.onRequestFinished(901L, true, plist, 200, "");
        // A failed request gives an empty map with its status and message.
        GameServicesCallbacks.onRequestFinished(903L, false, plist, 500, "down");
        // Callbacks are delivered on the main looper, so it is idled before the results are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("true {} 200", "false {} 500down"), got);
    }

    @Test
    public void platformQueriesAnswer() throws Exception {
        ShadowBuild.setModel("Phone (X)");
        // Parentheses in the model name are replaced with square brackets.
        assertEquals("Phone [X]", AMTRoot.getPlatformParam(0));
        assertEquals("androidOS", AMTRoot.getPlatformParam(1));
        assertTrue(AMTRoot.getPlatformParam(4).matches("[+-]\\d+"));
        assertEquals("en_US", AMTRoot.getPlatformParam(5));
        assertEquals("com.evriren", AMTRoot.getPlatformParam(6));
        assertEquals(activity.getAppInfo().deviceId, AMTRoot.getTrackingUID());
        assertEquals(AMTRoot.NetworkType.nt3G.ordinal(), AMTRoot.getNetType());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // A total of 2048 × 1024 bytes is reported as 2048 kB.
        memory.totalMem = 2048L * 1024;
        shadowOf((ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(2048, AMTRoot.getTotalRAMkB());
        ShadowStatFs.registerStats("/storage/game", 100, 20, 10);
        // Available space is 10 available blocks times ShadowStatFs's block size of 4096, which is
        // 40960 bytes.
        assertEquals(10L * 4096, AMTRoot.getAvailableStorageSpace("/storage/game"));
        assertEquals(0, AMTRoot.obtainAssetDirs("fonts").length);
        assertTrue(AMTRoot.copyTextToClipboard("copied"));
        assertEquals("copied", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        // Each call gives a fresh UUID.
        assertNotEquals(UUID.fromString(AMTRoot.getUUID()), UUID.fromString(AMTRoot.getUUID()));
        assertEquals("en", AMTRoot.getLanguage());
    }

    @Test
    public void intentsStartAndDialogsAnswer() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        AMTRoot.openURL(URL);
        assertEquals(URL, shadow.getNextStartedActivity().getDataString());
        assertTrue(AMTRoot.openSettings());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.getNextStartedActivity().getAction());
        assertTrue(AMTRoot.openDownloads());
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadow.getNextStartedActivity().getAction());
        assertTrue(AMTRoot.sendEmail("a@b.c", "subject", "body"));
        // The email is started through a chooser, so its subject sits in the wrapped EXTRA_INTENT.
        assertEquals("subject", ((Intent) shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(AMTRoot.openShareDialog("shared"));
        assertEquals("shared", ((Intent) shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        Launcher.play("AMTRoot.showMessageBox \"Title\" \"Text\" 9");
        // Clicking OK closes the box and reports its id, 9.
        Launcher.play("click \"OK\"");
        assertEquals("onMessageBoxClosed(9)", Launcher.await("onMessageBoxClosed"));
        Launcher.play("AMTRoot.setWaitDialogVisible true");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Launcher.play("AMTRoot.setWaitDialogVisible false");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
