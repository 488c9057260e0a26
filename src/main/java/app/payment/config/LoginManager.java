/*
 * Talks JSON over HTTP to the Enjoylix server: sign-in stores a bearer token, and request sends
 * that token with every later call. start and init each sign in on a new thread; start then runs a
 * Runnable on the UI thread, while init reports success to the engine on the game thread and keeps
 * the callback that refreshBalance reports with. doAction performs its request on the calling
 * thread. scope and secretKey are static and are overwritten by each construction.
 */
package app.payment.config;

import android.content.Context;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.R;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Enjoylix sign-in: signs the device in to the Enjoylix server (the startup step and the engine's
 * enjoylixInit), holds the bearer token that PurchaseManager2 pays with, reports the coin balance
 * and passes the engine's actions to the server. Its settings come from the app's resources.
 */
public class LoginManager
{
    /**
     * Static, so it is null until the first LoginManager is built and then holds the last
     * instance's values.
     */
    private static String scope;
    private static String secretKey;

    private final String baseUrl;
    private final String projectName;
    /**
     * Volatile because sign-in threads write it while other threads read it; while null, request
     * sends no Authorization header.
     */
    private volatile String token = null;
    /**
     * The engine callback given to init; refreshBalance reports with it. It is 0 before init and
     * after destroy.
     */
    private volatile long callback = 0;

    public LoginManager(Context context)
    {
        baseUrl = context.getString(R.string.enjoylix_base_url);
        projectName = context.getString(R.string.enjoylix_project_name);
        scope = context.getString(R.string.enjoylix_scope);
        secretKey = context.getString(R.string.enjoylix_secret_key);
    }

    public static String getScope()
    {
        return scope;
    }

    public static String getSecretKey()
    {
        return secretKey;
    }

    public String getToken()
    {
        return token;
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }

    public String getProjectName()
    {
        return projectName;
    }

    /**
     * Signs in with the project name and a creation time of 0. onFinished runs whether sign-in
     * succeeded or not, but not at all when no activity is running.
     */
    public void start(Runnable onFinished)
    {
        new Thread(() -> {
            signIn(projectName, 0);
            AMTActivity activity = AMTActivity.getRunningInstance();
            if (activity != null)
            {
                activity.runOnUiThread(onFinished);
            }
        }).start();
    }

    public void init(String appName, long callback, long creationTimeLow)
    {
        // Stored before the thread starts, so a refreshBalance call made during sign-in already
        // reports to this callback.
        this.callback = callback;
        new Thread(() -> {
            boolean success = signIn(appName, creationTimeLow);
            AMTActivity activity = AMTActivity.getRunningInstance();
            if (activity != null)
            {
                activity.runOnGameThread(() -> AMTRoot.onEnjoylixLoginResult(success, callback));
            }
        }).start();
    }

    public String doAction(int code, String param)
    {
        try
        {
            JSONObject body = new JSONObject();
            body.put("action", code);
            body.put("param", param);
            // Returns null when the response has no "result" field, and also on any failure.
            return request("POST", "/api/v1/action", body).optString("result", null);
        }
        catch (Exception ex)
        {
            AMTActivity.logDebug("amt_Bil", "Enjoylix: Action " + code + " failed: " + ex.getLocalizedMessage());
            return null;
        }
    }

    public void refreshBalance()
    {
        new Thread(() -> {
            try
            {
                // A missing "coins" field throws and is only logged; the engine is not told.
                int coins = request("GET", "/api/v1/balance", null).getInt("coins");
                AMTActivity activity = AMTActivity.getRunningInstance();
                if (activity != null)
                {
                    activity.runOnGameThread(() -> AMTRoot.onEnjoylixBalanceChanged(coins, callback));
                }
            }
            catch (Exception ex)
            {
                AMTActivity.logDebug("amt_Bil", "Enjoylix: Fail to refresh balance: " + ex.getLocalizedMessage());
            }
        }).start();
    }

    public void destroy(AMTActivity activity)
    {
        // Later requests go out without a token until the next sign-in.
        token = null;
        callback = 0;
    }

    private boolean signIn(String gameName, long creationTime)
    {
        try
        {
            AMTActivity activity = AMTActivity.getRunningInstance();
            JSONObject body = new JSONObject();
            // The device id comes from the running activity's app info; an empty value is sent
            // when there is none.
            body.put("device_id", activity != null ? activity.getAppInfo().deviceId : "");
            body.put("game_name", gameName);
            body.put("creation_time", creationTime);
            // The token changes only on success; a failed sign-in keeps the previous one.
            token = request("POST", "/api/v1/auth/login", body).getString("token");
            AMTActivity.logDebug("amt_Bil", "Enjoylix: Signed in to " + gameName);
            return true;
        }
        catch (Exception ex)
        {
            AMTActivity.logDebug("amt_Bil", "Enjoylix: Sign-in failed: " + ex.getLocalizedMessage());
            return false;
        }
    }

    private JSONObject request(String method, String path, JSONObject body) throws Exception
    {
        // The path is appended to baseUrl, so balance goes to baseUrl followed by
        // "/api/v1/balance".
        HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(baseUrl + path).openConnection());
        connection.setRequestMethod(method);
        if (token != null)
        {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // The body is written before getResponseCode, which is what sends the request and waits
        // for the answer.
        if (body != null)
        {
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            os.close();
        }

        try
        {
            int responseCode = connection.getResponseCode();
            // Any status except 200 becomes an IOException such as "HTTP 401", which every caller
            // catches and logs.
            if (responseCode != 200)
            {
                throw new IOException("HTTP " + responseCode);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Lines are joined without separators; the JSON parser below does not need them.
                response.append(line);
            }
            reader.close();
            return new JSONObject(response.toString());
        }
        finally
        {
            // Runs on success and on failure, so the connection is released either way.
            connection.disconnect();
        }
    }
}
