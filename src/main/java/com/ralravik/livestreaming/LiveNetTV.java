/*
 * Application subclass that sets up process-wide services in onCreate. These are crash reporting,
 * the Backendless client, an Otto event bus, the shared Volley queue and a static application
 * context. Other classes read them through the public static fields.
 */
package com.ralravik.livestreaming;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.backendless.Backendless;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Bus;

import io.fabric.sdk.android.Fabric;

public class LiveNetTV extends Application {

    public static Bus bus;
    /**
     * Set in onCreate; LinkFetcher also creates it if it is still null.
     */
    public static RequestQueue globalRequestQueue;
    public static Context staticContext;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        String APPLICATION_ID = "YOUR_BACKENDLESS_APP_ID";
        String API_KEY = "YOUR_BACKENDLESS_API_KEY";
        Backendless.initApp(this, APPLICATION_ID, API_KEY, "v1");
        bus = new Bus();
        globalRequestQueue = Volley.newRequestQueue(this);
        staticContext = this;
    }

}
