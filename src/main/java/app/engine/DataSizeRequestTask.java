/*
 * Asks a server for the size of a resource with a HEAD request on a background thread. It reports
 * that size to the engine on the game thread, together with the url and requestId it was created
 * with.
 */
package app.engine;

import android.os.AsyncTask;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.net.HttpURLConnection;
import java.net.URL;

public class DataSizeRequestTask extends AsyncTask<Void, Void, Void> {
    public int contentLength;
    public String url;
    public long requestId;

    public DataSizeRequestTask(String inUrl, long inRequestId) {
        this.url = inUrl;
        this.requestId = inRequestId;
    }

    @Override
    public Void doInBackground(Void... unused) {
        try {
            URL serverUrl = new URL(this.url);
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(serverUrl.openConnection());
            // HEAD returns only headers, so the length comes from Content-Length without the body
            // being downloaded.
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            // getContentLength gives -1 when the header is missing; if an exception is thrown
            // first, contentLength keeps its default of 0.
            this.contentLength = connection.getContentLength();
            connection.disconnect();
            return null;
        } catch (Exception exc) {
            AMTActivity.logDebug("download", "RequestDataSizeTask exception '" + exc.toString() + "' for url: " + this.url);
            return null;
        }
    }

    @Override
    public void onPostExecute(Void unused) {
        AMTActivity activity = AMTActivity.getRunningInstance();
        if (activity != null) {
            activity.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onRequestDataSizeComplete(DataSizeRequestTask.this.url, DataSizeRequestTask.this.requestId, DataSizeRequestTask.this.contentLength);
                }
            });
        }
    }
}
