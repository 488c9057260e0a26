/*
 * Downloads a URL in the background, resuming at a byte offset, and streams the data to the engine
 * block by block, waiting for the engine to accept each block before reading the next.
 * doInBackground does the transfer and leaves any exception text in error; onPostExecute then
 * tells the engine the download is complete, with that text or none. The session value goes with
 * every call to the engine.
 */
package app.engine;

import android.os.AsyncTask;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

public class UrlDataLoadTask extends AsyncTask<Void, Void, Void> {
    public String url;
    public long session;
    public long id;
    public long offset;
    public String mac;
    public String error;

    public UrlDataLoadTask(String inUrl, long inSession, long inId, long inOffset, String inMac) {
        this.url = inUrl;
        this.session = inSession;
        this.id = inId;
        this.offset = inOffset;
        this.mac = inMac;
    }

    /**
     * Reads the URL from offset on. Each block goes to onDownloadStreaming and then the progress
     * (counted from the start of the data) to onDownloadProgress, on the game thread; the next
     * block is read only when both answer true. An exception becomes the error text.
     */
    @Override
    public Void doInBackground(Void... unused) {
        try {
            URL serverUrl = new URL(this.url);
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(serverUrl.openConnection());
            // Asks the server for the data from offset to the end; an offset of 1000 sends
            // "bytes=1000-".
            connection.setRequestProperty("Range", "bytes=" + this.offset + "-");
            // The reported length covers only the remaining bytes, so offset is added: 1000 + 4000
            // gives a total of 5000.
            int total = (int) (this.offset + connection.getContentLength());
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[16384];
            int loaded = (int) this.offset;
            int read;
            while ((read = in.read(buffer)) != -1) {
                loaded += read;
                // The block is copied because the buffer is overwritten by the next read.
                byte[] data = Arrays.copyOf(buffer, read);
                int done = loaded;
                FutureTask<Boolean> step = new FutureTask<>(() -> AMTRoot.onDownloadStreaming(this.url, this.session, data, data.length)
                        && AMTRoot.onDownloadProgress(this.url, this.session, done, total));
                AMTActivity activity = AMTActivity.getRunningInstance();
                // step.get blocks this thread until the game thread has run the step, so only one
                // block is handed over at a time. A missing activity, a refused post or a false
                // answer ends the loop without an error, and completion is then reported with no
                // error.
                if (activity == null || !activity.runOnGameThread(step) || !step.get()) {
                    break;
                }
            }
            in.close();
            return null;
        } catch (Exception exc) {
            AMTActivity.logDebug("download", "UrlDataLoadTask exception '" + exc.toString() + "' for url: " + this.url);
            // Only the text is kept; completion is still reported in onPostExecute.
            this.error = exc.toString();
            return null;
        }
    }

    @Override
    public void onPostExecute(Void unused) {
        // onPostExecute runs on the UI thread, so the completion is posted again to the game
        // thread.
        AMTActivity activity = AMTActivity.getRunningInstance();
        if (activity != null) {
            activity.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    // No error text is handed on as null with length 0.
                    byte[] errorText = UrlDataLoadTask.this.error == null ? null : UrlDataLoadTask.this.error.getBytes(StandardCharsets.UTF_8);
                    AMTRoot.onDownloadComplete(UrlDataLoadTask.this.url, UrlDataLoadTask.this.session, errorText, errorText == null ? 0 : errorText.length);
                }
            });
        }
    }
}
