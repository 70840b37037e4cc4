/*
 * Stand-in for the Backendless SDK (its cloud can't be had here, and its push registration needs
 * Google's services). It does the same work against this machine: Persistence.of(table).find GETs
 * <backendless.url>/data/<table>, where backendless.url is a Java system property, and hands back
 * the JSON array of rows as Maps; Messaging.registerDevice gives this device an id that
 * getDeviceRegistration returns. Every callback arrives on the main thread.
 */
package com.backendless;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backendless {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * This stub ignores every argument. The SDK's initApp records the application id and key that
     * later calls send. Here, find takes its address only from the backendless.url system
     * property.
     */
    public static void initApp(Context context, String applicationId, String secretKey, String version) {
    }

    private static <T> void respond(final AsyncCallback<T> callback, final T response, final boolean failed) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (failed) {
                    // The fault carries no message or code, unlike the SDK's faults.
                    callback.handleFault(new BackendlessFault());
                } else {
                    callback.handleResponse(response);
                }
            }
        });
    }

    public static final class Persistence {
        public static DataStore of(String table) {
            return new DataStore(table);
        }
    }

    public static final class DataStore {
        private final String table;

        DataStore(String table) {
            this.table = table;
        }

        public void find(final AsyncCallback<BackendlessCollection<Map>> callback) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(
                                System.getProperty("backendless.url") + "/data/" + table).openConnection();
                        if (connection.getResponseCode() != 200) {
                            throw new Exception("HTTP " + connection.getResponseCode());
                        }
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            body.write(buffer, 0, n);
                        }
                        JSONArray rows = new JSONArray(body.toString("UTF-8"));
                        List<Map> data = new ArrayList<>();
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.getJSONObject(i);
                            Map<String, Object> map = new HashMap<>();
                            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                                String key = keys.next();
                                map.put(key, row.get(key));
                            }
                            data.add(map);
                        }
                        respond(callback, new BackendlessCollection<>(data), false);
                    } catch (Exception e) {
                        respond(callback, null, true);
                    }
                }
            }).start();
        }
    }

    public static final class Messaging {
        private static String deviceId;

        public static void registerDevice(String senderId, AsyncCallback<Void> callback) {
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
            }
            respond(callback, null, false);
        }

        public static void getDeviceRegistration(AsyncCallback<DeviceRegistration> callback) {
            if (deviceId == null) {
                respond(callback, null, true);
            } else {
                respond(callback, new DeviceRegistration(deviceId), false);
            }
        }
    }
}
