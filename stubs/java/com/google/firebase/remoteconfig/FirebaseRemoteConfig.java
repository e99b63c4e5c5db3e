/*
 * Stand-in for Firebase Remote Config (not served here): fetchAndActivate reads the values, a flat
 * JSON object of strings, from the backend stand-in at https://www.appserver.example/remote-config
 * on a background thread, and completes its Task on the main thread. A failed fetch (I/O error,
 * status other than 200, body that is not JSON) fails the Task with that exception.
 */
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class FirebaseRemoteConfig {

    private static final String CONFIG_URL = "https://www.appserver.example/remote-config";
    private static FirebaseRemoteConfig instance;

    // Touched on the main thread only: the fetch hands its values over there.
    private final Map<String, String> values = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {

        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {

        this.settings = settings;
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {

        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                Map<String, String> fetched = fetch();
                mainHandler.post(() -> {
                    values.clear();
                    values.putAll(fetched);
                    source.setResult(true);
                });
            } catch (Exception e) {
                mainHandler.post(() -> source.setException(e));
            }
        }, "remote-config-fetch").start();
        return source.getTask();
    }

    // Empty for a key the server did not send, as for a key with no value.
    public String getString(String key) {

        String value = values.get(key);
        return value == null ? "" : value;
    }

    private static Map<String, String> fetch() throws Exception {

        HttpsURLConnection connection = (HttpsURLConnection) new URL(CONFIG_URL).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Remote config fetch answered HTTP " + code);
            }
            JSONObject json;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                json = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            }
            Map<String, String> fetched = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                fetched.put(key, json.getString(key));
            }
            return fetched;
        } finally {
            connection.disconnect();
        }
    }
}
