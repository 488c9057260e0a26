/*
 * Uploads a byte array as one multipart form part in an HTTP POST on a background thread and hands
 * the reply back to the engine. doInBackground builds the request by hand and keeps the response
 * bytes in resBody only for status 200. It logs any exception instead of throwing it.
 * onPostExecute then runs on the UI thread and posts AMTRoot.onSendComplete to the game thread
 * with the bytes, their count and the same requestId, or does nothing when no activity is running.
 */
package app.engine;

import android.os.AsyncTask;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class DataSendTask extends AsyncTask<Void, Void, Void> {
    public byte[] body;
    public byte[] resBody;
    public String url;
    public long requestId;

    public DataSendTask(String inUrl, byte[] inBody, long inRequestId) {
        this.url = inUrl;
        this.body = inBody;
        this.requestId = inRequestId;
    }

    @Override
    public Void doInBackground(Void... unused) {
        try {
            URL serverUrl = new URL(this.url);
            // The connection is wrapped by Firebase Performance Monitoring so the request is
            // measured, and it is still used as a plain HttpURLConnection.
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(serverUrl.openConnection());
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            // The boundary declared here must match the ones written below, which add two leading
            // dashes, and the last one also two trailing dashes.
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.writeBytes("--*****" + "\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"userfile\";filename=\"fuckedsomething\"" + "\r\n");
            out.writeBytes("\r\n");
            // The body goes out raw, with no encoding, as the content of the single part.
            out.write(this.body, 0, this.body.length);
            out.writeBytes("\r\n");
            out.writeBytes("--*****" + "--" + "\r\n");
            out.flush();
            int code = connection.getResponseCode();
            // The response is read only for status 200, into a buffer sized by Content-Length. With
            // no length (a chunked answer) the buffer grows as it fills and is cut to what came.
            if (code == HttpURLConnection.HTTP_OK) {
                int length = connection.getContentLength();
                // A Content-Length of 0 gives an empty array, so the loop does not run and resBody
                // ends up empty rather than null.
                this.resBody = new byte[length < 0 ? 4096 : length];
                InputStream in = connection.getInputStream();
                int total = 0;
                while (total < this.resBody.length) {
                    int read = in.read(this.resBody, total, this.resBody.length - total);
                    if (read == -1) {
                        break;
                    }
                    total += read;
                    if (length < 0 && total == this.resBody.length) {
                        this.resBody = Arrays.copyOf(this.resBody, total * 2);
                    }
                }
                if (length < 0) {
                    this.resBody = Arrays.copyOf(this.resBody, total);
                }
                in.close();
            }
            out.close();
            connection.disconnect();
            return null;
        } catch (Exception exc) {
            AMTActivity.logDebug("SendTask", "SendTask exception '" + exc.toString());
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
                    // resSize stays 0 when resBody is null, which is the case for any status other
                    // than 200 or an exception before the read.
                    int resSize = 0;
                    if (DataSendTask.this.resBody != null) {
                        resSize = DataSendTask.this.resBody.length;
                    }
                    AMTRoot.onSendComplete(DataSendTask.this.resBody, resSize, DataSendTask.this.requestId);
                }
            });
        }
    }
}
