package com.dorrelia.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorrelia.api.callback.BooleanMessageCallback;
import com.dorrelia.api.callback.LicenseCallback;
import com.dorrelia.api.model.LicenseStatus;
import com.dorrelia.xnmvpntrial.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the licence key and the last LicenseStatus (its string form) in the default shared
 * preferences and asks the licence server to verify, evaluate and activate. Only the server's
 * answer sets the status.
 * <p>
 * The server's address is the preference {@link #KEY_SERVER_URL}, else the string resource
 * license_server_url. A request is a POST to {@code <address>/verify}, {@code /evaluate} or
 * {@code /activate} with the form {@code key=<key>}; the answer is text lines
 * {@code result=OK|REFUSED}, {@code message=<text>} and optionally
 * {@code status=<LicenseStatus string form>}. A server that cannot be reached is a refusal.
 */
public final class ConnectionService {

    private static final String KEY_LICENSE_KEY = "xnmvpn.api.license.key";
    private static final String KEY_LICENSE_STATUS = "xnmvpn.api.license.status";
    public static final String KEY_SERVER_URL = "xnmvpn.api.license.server";

    private static ConnectionService instance;
    private final Context context;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LicenseCallback> listeners = new CopyOnWriteArrayList<>();
    private BooleanMessageCallback evaluateCallback = null;
    private BooleanMessageCallback activateCallback = null;

    private ConnectionService(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * One instance around the application context; a new application context gets a new one.
     */
    public static synchronized ConnectionService getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app)
            instance = new ConnectionService(app);
        return instance;
    }

    /** Removes the stored licence key and status, so the state falls back to NONE. */
    void removeLicense() {
        prefs.edit().remove(KEY_LICENSE_KEY).remove(KEY_LICENSE_STATUS).commit();
    }

    public boolean hasLicenseKey() {
        return !prefs.getString(KEY_LICENSE_KEY, "").isEmpty();
    }

    /**
     * The last status the server gave; never null (state NONE before any answer).
     */
    public LicenseStatus getLicenseStatus() {
        LicenseStatus status = LicenseStatus.parse(prefs.getString(KEY_LICENSE_STATUS, null));
        return status != null ? status : new LicenseStatus();
    }

    public LicenseStatus getActivation() {
        return getLicenseStatus();
    }

    /** Replaces the listeners with this one. */
    public void setLicenseListener(LicenseCallback listener) {
        listeners.clear();
        listeners.add(listener);
    }

    public void addListener(LicenseCallback listener) {
        listeners.add(listener);
    }

    /** Checks the stored key; the answer goes to the listeners. */
    public void start() {
        verifyLicenseKey();
    }

    public void verifyLicenseKey() {
        request("verify", prefs.getString(KEY_LICENSE_KEY, ""), null, true);
    }

    /** Asks for an evaluation; the answer goes to the listeners. */
    public void startEvaluation() {
        request("evaluate", prefs.getString(KEY_LICENSE_KEY, ""), null, true);
    }

    public void setEvaluateCallback(BooleanMessageCallback callback) {
        evaluateCallback = callback;
    }

    /** Asks for an evaluation; the answer goes to the evaluate callback. */
    public void evaluate() {
        request("evaluate", prefs.getString(KEY_LICENSE_KEY, ""), evaluateCallback, false);
    }

    public void setActivateCallback(BooleanMessageCallback callback) {
        activateCallback = callback;
    }

    public void setActivationCallback(BooleanMessageCallback callback) {
        activateCallback = callback;
    }

    /** Activates the key; the server accepting it stores it. The answer goes to the activate callback. */
    public void activate(String key) {
        request("activate", key, activateCallback, false);
    }

    private String serverUrl() {
        return prefs.getString(KEY_SERVER_URL, context.getString(R.string.license_server_url));
    }

    /**
     * Runs the request in a background thread and posts the answer to the main thread: to the
     * listeners or to the callback, when one is set.
     */
    private void request(final String action, final String key, final BooleanMessageCallback callback,
                         final boolean toListeners) {
        new Thread(() -> {
            boolean success = false;
            String message;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl() + "/" + action).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(("key=" + URLEncoder.encode(key == null ? "" : key, "UTF-8")).getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                String result = null;
                String status = null;
                message = "";
                InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                if (in != null) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            int eq = line.indexOf('=');
                            if (eq < 0) continue;
                            String name = line.substring(0, eq).trim();
                            String value = line.substring(eq + 1).trim();
                            if (name.equals("result")) result = value;
                            else if (name.equals("message")) message = value;
                            else if (name.equals("status")) status = value;
                        }
                    }
                }
                conn.disconnect();
                success = code == HttpURLConnection.HTTP_OK && "OK".equals(result);
                if (!success && message.isEmpty())
                    message = "The licence server refused (HTTP " + code + ")";
                LicenseStatus answered = LicenseStatus.parse(status);
                SharedPreferences.Editor e = prefs.edit();
                if (answered != null) e.putString(KEY_LICENSE_STATUS, answered.toString());
                if (success && action.equals("activate")) e.putString(KEY_LICENSE_KEY, key);
                e.apply();
            } catch (IOException | RuntimeException ex) {
                message = "Cannot reach the licence server: " + ex.getMessage();
            }
            Log.i("xnvpn", "licence " + action + ": " + (success ? "OK " : "refused ") + message);
            final boolean ok = success;
            final String msg = message;
            final LicenseStatus current = getLicenseStatus();
            handler.post(() -> {
                if (toListeners) {
                    for (LicenseCallback listener : listeners) listener.onLicenseResult(ok, msg, current);
                } else if (callback != null) {
                    callback.onResult(ok, msg);
                }
            });
        }).start();
    }
}
