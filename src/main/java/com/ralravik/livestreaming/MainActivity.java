/*
 * Runs the main screen of a live TV channel browser. It loads remote settings from Backendless
 * into AppConfig, registers the device for push and with the server, then posts to the server for
 * the channel catalogue and caches the raw JSON in shared preferences under channelCache. Each
 * category in that JSON becomes a tab. SectionsPagerAdapter and every PlaceholderFragment read the
 * static categoryList, and fragments rebuild their channel grid from the cached JSON, with a fresh
 * catalogue announced to resumed fragments over the LiveNetTV bus. After each fetch a chain of
 * dialogs checks for an app update, then general news, then personal news, while fragments let the
 * user pick a link and player, fetch the final link, and report broken channels.
 */
package com.ralravik.livestreaming;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.DeviceRegistration;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.otto.Subscribe;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the drawer listener itself, so onNavigationItemSelected receives every drawer menu
 * click.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static so the static nested PlaceholderFragment can read it. Each onCreate replaces it with
     * a new empty list, and setUpTabs clears and refills it. Tab position p maps to
     * categoryList.get(p), and fragment section number p + 1 maps back to the same entry.
     */
    private static List<Category> categoryList;

    /**
     * Null-checked and created on demand before every add in this file, so a request never goes to
     * a null queue.
     */
    private static RequestQueue requestQueue;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Becomes true after the saved default tab has been applied once, so later catalogue refreshes
     * through setUpTabs don't move the user off the tab they are on.
     */
    private boolean tabSet = false;

    /**
     * Shown only while a channel request is being submitted; both the response and the error
     * listener dismiss it.
     */
    private ProgressDialog progressDialog;

    /**
     * Suggestion adapter for the search view; populateAdapter swaps its cursor as the query
     * changes. Built in onCreateOptionsMenu, so it is null until the menu exists.
     */
    private SimpleCursorAdapter mAdapter;

    /**
     * True until a catalogue response is parsed. It is saved in onSaveInstanceState, so a
     * recreated activity, for example after rotation, skips push registration and the refetch; it
     * also decides whether the status strip shows.
     */
    private boolean updateRequired = true;
    private SharedPreferences sharedPreferences;
    /**
     * Holds the category id parsed from the first-tab preference; -1 means no default tab.
     */
    private int defaultCategoryId = -1;

    /**
     * rlStatus is the strip shown while refreshing over cached tabs, progressBar the full loader
     * when no cache exists, and tvError the message shown only when loading fails with no tabs at
     * all.
     */
    private RelativeLayout rlStatus;
    private ProgressBar progressBar;
    private TextView tvError;

    /**
     * Gates on the tutorial, binds views, builds tabs from the cache when present, then loads
     * remote config. The network fetch starts only from the config callback, because AppConfig
     * must be filled first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A saved state restores updateRequired; without one it stays true and the catalogue is
        // fetched.
        if (savedInstanceState != null) {
            updateRequired = savedInstanceState.getBoolean("updateRequired", true);
        }

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Until the tutorial flag is set, the intro screen opens and this activity finishes, so
        // none of the views below are bound on that path.
        if (!sharedPreferences.getBoolean("tutorial-a", false)) {
            Intent tutorialIntent = new Intent(this, IntroActivity.class);
            startActivity(tutorialIntent);
            finish();
        } else {
            setContentView(R.layout.activity_main);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            rlStatus = (RelativeLayout) findViewById(R.id.relativelayout_status);
            progressBar = (ProgressBar) findViewById(R.id.progressbar);
            tvError = (TextView) findViewById(R.id.textview_error);

            mViewPager = (ViewPager) findViewById(R.id.container);

            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

            progressDialog = new ProgressDialog(this);
            // Not cancellable, so the user can't dismiss it while a channel request is pending.
            progressDialog.setMessage("Pleasw Wait");
            progressDialog.setCancelable(false);

            // The queue is static: made on the first create and shared by every later instance.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(this);
            }

            // Reset before the adapter is built, so the pager starts with zero pages until
            // setUpTabs fills the list from the cache or the server.
            categoryList = new ArrayList<>();

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            // addDrawerListener is tried first, with setDrawerListener as the fallback if that
            // call throws.
            if (drawer != null) {
                try {
                    drawer.addDrawerListener(toggle);
                } catch (Exception e) {
                    drawer.setDrawerListener(toggle);
                }
            }
            // syncState matches the toolbar icon to the drawer's current open or closed state.
            toggle.syncState();

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            if (navigationView != null) {
                navigationView.setNavigationItemSelectedListener(this);
                // Marks the first drawer item as checked at start.
                navigationView.getMenu().getItem(0).setChecked(true);
            }

            // Create the adapter that will return a fragment for each category.
            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

            // Set up the ViewPager with the sections adapter.
            if (mViewPager != null) {
                mViewPager.setAdapter(mSectionsPagerAdapter);
            }
            if (tabLayout != null) {
                tabLayout.setupWithViewPager(mViewPager);
            }

            // A cached catalogue builds tabs at once, before any network call; a parse failure
            // leaves the pager empty. With no cache, the full-screen progress bar shows until the
            // fetch ends.
            if (sharedPreferences.getString("channelCache", null) != null) {
                try {
                    setUpTabs(new JSONObject(sharedPreferences.getString("channelCache", null)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }

            // The count is nonzero only if the cache built tabs above, so the thin status strip
            // shows only when cached tabs are about to be refreshed.
            if (mSectionsPagerAdapter.getCount() > 0 && updateRequired) {
                ProgressBar progressBar2 = (ProgressBar) findViewById(R.id.progressbar_2);
                if (progressBar2 != null && progressBar2.getIndeterminateDrawable() != null) {
                    progressBar2.getIndeterminateDrawable().setColorFilter(
                            Color.WHITE, PorterDuff.Mode.SRC_IN);
                }
                rlStatus.setVisibility(View.VISIBLE);
            }

            // Reads the AppConfig table from Backendless; its first row supplies the base URL,
            // credentials and links as static AppConfig fields. Every server path is built from
            // these, so registration and the catalogue fetch start only inside this callback.
            Backendless.Persistence.of("AppConfig").find(new AsyncCallback<BackendlessCollection<Map>>() {
                @Override
                public void handleResponse(BackendlessCollection<Map> mapBackendlessCollection) {
                    try {
                        // An empty result set makes get(0) throw. The catch below then reports
                        // it as a fault, and no fetch happens on that path.
                        Map appConfigMap = mapBackendlessCollection.getData().get(0);

                        // A key absent from the row makes get return null, so toString throws and
                        // the catch reports it as a fault.
                        AppConfig.basePath = appConfigMap.get("baseUrl").toString();
                        AppConfig.creds = appConfigMap.get("creds1").toString();
                        AppConfig.creds2 = appConfigMap.get("creds2").toString();
                        AppConfig.iptvPath = appConfigMap.get("iptvPath").toString();
                        AppConfig.fbPath = appConfigMap.get("fbPath").toString();
                        AppConfig.website = appConfigMap.get("website").toString();

                        // Skipped when a saved state says the catalogue was already loaded, so
                        // rotating the screen does not refetch.
                        if (updateRequired) {
                            registerUserForPush();
                            fetchDataFromServer();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Passing null reuses the fault handler's UI reset; that handler never
                        // reads its argument.
                        handleFault(null);
                    }
                }

                @Override
                public void handleFault(BackendlessFault backendlessFault) {
                    // On a fault both progress bars are hidden, and the error text shows when no
                    // tabs exist.
                    rlStatus.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    if (mSectionsPagerAdapter.getCount() == 0) {
                        tvError.setVisibility(View.VISIBLE);
                    }
                    // This toast shows on every fault, even when cached tabs remain usable.
                    Toast.makeText(MainActivity.this, "error fetching data", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated instance knows whether the catalogue still needs fetching.
        outState.putBoolean("updateRequired", updateRequired);
    }

    /**
     * Registers this device with the server once. A stored nonzero user_id skips the request, and
     * a reply with a nonzero user_id is stored so later launches skip it too. deviceId comes from
     * the push registration in registerUserForPush.
     */
    private void registerUserIfNeeded(final String deviceId) {
        final int userId = sharedPreferences.getInt("user_id", 0);
        final int apiLevel = Build.VERSION.SDK_INT;
        final String deviceName = DeviceName.getDeviceName();
        // fetchGmail returns an empty string without the accounts permission and null when no
        // Google account exists.
        final String gmail = fetchGmail();
        final String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        if (userId != 0) {
            // A stored id means this device registered on an earlier run.
            Log.i("myTag", "local user id found: " + userId);
        } else {
            // The path is built from AppConfig, which is filled in the Backendless callback before
            // registerUserForPush can be reached.
            String regUrl = AppConfig.getAddUserInfoPath();
            Log.i("myTag", "reg url: " + regUrl);
            StringRequest registerDeviceRequest = new StringRequest(Request.Method.POST,
                    regUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // A non-JSON reply or a missing user_id is logged and nothing is
                                // stored.
                                JSONObject responseJson = new JSONObject(response);
                                int user_id = responseJson.getInt("user_id");
                                // A zero user_id in the reply is not stored, so registration is
                                // tried again on a later run.
                                if (user_id != 0) {
                                    sharedPreferences
                                            .edit()
                                            .putInt("user_id", user_id)
                                            .apply();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // Errors are ignored; with no id stored, the next run that reaches push
                        // registration tries again.
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // The same two headers go with every server request in this file: the
                    // Authorization value from AppConfig.creds and a fixed Referer.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", AppConfig.creds);
                    params.put("Referer", "http://www.streamapp.example");
                    return params;
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    // getParams runs when the queue sends the request, using values captured when
                    // the request was built.
                    params.put("device_id", deviceId);
                    Log.i("myTag", "device_id: " + deviceId);
                    params.put("device_name", deviceName);
                    Log.i("myTag", "device_name: " + deviceName);
                    params.put("api_level", String.valueOf(apiLevel));
                    Log.i("myTag", "api_level: " + apiLevel);
                    // Sends the version as "2.4 (19)"; 19 also appears as the version code in
                    // fetchDataFromServer and checkAppUpdate.
                    String buildInfo = "2.4 (" + String.valueOf(19) + ")";
                    params.put("version", buildInfo);
                    Log.i("myTag", "version: " + buildInfo);

                    // Only null values are left out, so the empty string from a missing permission
                    // is still sent as gmail.
                    if (gmail != null) {
                        params.put("gmail", gmail);
                    }
                    if (androidId != null) {
                        params.put("android_id", androidId);
                    }
                    return params;
                }
            };


            Log.i("myTag", "going to register");
            // Built from the application context if no queue exists yet.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(getApplicationContext());
            }
            // Tagged with the activity so the request can be cancelled by tag.
            registerDeviceRequest.setTag(this);
            requestQueue.add(registerDeviceRequest);
        }
    }

    /**
     * Registers for push with Backendless, then reads the registration back for its device id,
     * stores it as device_id and starts server registration with it. Faults in either step are
     * ignored, so server registration just doesn't happen on that run.
     */
    private void registerUserForPush() {
        try {
            Backendless.Messaging.registerDevice("YOUR_GCM_SENDER_ID", new AsyncCallback<Void>() {
                @Override
                public void handleResponse(Void aVoid) {
                    // The device id is read only after registration succeeds.
                    Backendless.Messaging.getDeviceRegistration(new AsyncCallback<DeviceRegistration>() {
                        @Override
                        public void handleResponse(DeviceRegistration deviceRegistration) {
                            // Stored under device_id in the default preferences before server
                            // registration starts.
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                    .edit()
                                    .putString("device_id", deviceRegistration.getDeviceId())
                                    .apply();
                            registerUserIfNeeded(deviceRegistration.getDeviceId());
                        }

                        @Override
                        public void handleFault(BackendlessFault backendlessFault) {

                        }
                    });
                }

                @Override
                public void handleFault(BackendlessFault backendlessFault) {

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the first Google account name. Without GET_ACCOUNTS granted the empty block keeps
     * the empty string; with the permission but no accounts the result is null.
     */
    private String fetchGmail() {
        String gmail = "";
        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
        } else {
            Account[] list = AccountManager.get(MainActivity.this).getAccountsByType("com.google");
            if (list.length > 0) {
                gmail = list[0].name;
            } else {
                gmail = null;
            }
        }
        return gmail;
    }

    /**
     * Posts for the full catalogue: categories_list and channels_list, plus optional app_version,
     * news and personal_news objects read by the dialog chain.
     */
    private void fetchDataFromServer() {
        String url = AppConfig.getMainPath();

        // Read once here and captured by getParams, which runs later when the queue sends the
        // request.
        final int userId = sharedPreferences.getInt("user_id", 0);

        Log.i("myTag", "url: " + url);

        StringRequest channelsRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String stringResponse) {
                        // Both loaders hide on any successful reply, including an empty one.
                        rlStatus.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        // An empty body only hides the loaders; tabs, cache and updateRequired
                        // stay as they were, so a recreated activity fetches again.
                        if (!stringResponse.equals("")) {
                            try {
                                // Parsing comes before the cache write, so a body that is not
                                // valid JSON never replaces the existing cache.
                                JSONObject response = new JSONObject(stringResponse);
                                // The cache must be written before the bus post, because fragments
                                // rebuild by rereading channelCache in getChannelList, not from
                                // the posted object.
                                sharedPreferences.edit().putString("channelCache", stringResponse).apply();
                                // Rebuilding tabs first refills the static categoryList, so each
                                // fragment's update check against its size sees the new count.
                                setUpTabs(response);
                                checkAppUpdate(response);
                                // Otto delivers this synchronously to the update method of each
                                // registered fragment, which checks its section against the
                                // refreshed categoryList.
                                LiveNetTV.bus.post(response);
                                // Cleared only after every step above succeeded; a thrown
                                // JSONException or OutOfMemoryError skips it.
                                updateRequired = false;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                                Toast.makeText(MainActivity.this, "Out of memory. Please free some RAM space by closing other applications running in background"
                                        , Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure both loaders hide, and the error text shows only when no
                        // cached tabs exist, so stale tabs stay usable.
                        rlStatus.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        if (mSectionsPagerAdapter.getCount() == 0) {
                            tvError.setVisibility(View.VISIBLE);
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("Authorization", AppConfig.creds);
                params.put("Referer", "http://www.streamapp.example");
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // user_id is left out until registration has stored one.
                if (userId != 0) {
                    params.put("user_id", String.valueOf(userId));
                    Log.i("myTag", "user_id: " + userId);
                }
                params.put("version", String.valueOf(19));
                Log.i("myTag", "version: 19");
                params.put("check", "1");
                Log.i("myTag", "check: 1");
                return params;
            }
        };

        // 10000 ms timeout, one retry and backoff multiplier 1.0; Volley adds timeout times
        // multiplier before the retry, so the second attempt waits up to 20000 ms.
        channelsRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                1,
                1.0f));
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        channelsRequest.setTag(this);
        requestQueue.add(channelsRequest);
    }

    /**
     * Compares the server's version_code with this build's 19; for example 20 shows a
     * non-cancellable update dialog. "Later" continues to the news checks, while "Update Now"
     * opens the store page and does not. An equal or lower code goes straight to checkNews, and a
     * missing app_version throws, so the catch ends the chain with no news dialogs.
     */
    private void checkAppUpdate(final JSONObject response) {
        try {
            int version_code = response.getJSONObject("app_version").getInt("version_code");
            if (19 < version_code) {
                new AlertDialog.Builder(this)
                        .setTitle("Update Available")
                        .setMessage("A new version of Live NetTV is available on Google Play Store. Please update to enjoy latest features")
                        .setCancelable(false)
                        .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String appPackageName = getPackageName();
                                try {
                                    // The market scheme opens the store app; when no app handles
                                    // it, ActivityNotFoundException falls back to the web page for
                                    // the same package.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                    startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                                    startActivity(intent);
                                }
                            }
                        }).setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        checkNews(response);
                    }
                }).show();
            } else {
                checkNews(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows general news once per id: the flag key is "news" plus n_id, so n_id 7 uses news7.
     * Pressing OK stores the flag, moves on to personal news and tells the server the item was
     * seen. Already seen news, or a missing or malformed news object, goes straight to personal
     * news.
     */
    private void checkNews(final JSONObject response) {
        try {
            JSONObject newsObject = response.getJSONObject("news");
            final int newsId = newsObject.getInt("n_id");
            String title = newsObject.getString("title");
            String text = newsObject.getString("text");
            boolean newsSeen = sharedPreferences.getBoolean("news" + newsId, false);

            if (!newsSeen) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(title)
                        .setMessage(text)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The local flag is set before the server call, so this item stays
                                // hidden even if the update request fails.
                                sharedPreferences.edit().putBoolean("news" + newsId, true).apply();
                                checkPersonalNews(response);
                                // The server update is fire-and-forget: its reply and any error
                                // are only logged.
                                String updateNewsUrl = AppConfig.getNewsUpdatePath();
                                StringRequest updateRequest = new StringRequest(Request.Method.POST,
                                        updateNewsUrl,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                Log.i("myTag", response);
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                Log.i("myTag", "error: " + error.getMessage());
                                            }
                                        }) {
                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        HashMap<String, String> params = new HashMap<>();
                                        params.put("Authorization", AppConfig.creds);
                                        params.put("Referer", "http://www.streamapp.example");
                                        return params;
                                    }

                                    @Override
                                    protected Map<String, String> getParams() throws AuthFailureError {
                                        Map<String, String> params = new HashMap<>();
                                        params.put("n_id", String.valueOf(newsId));
                                        Log.i("myTag", "n_id: " + newsId);
                                        return params;
                                    }
                                };
                                Log.i("myTag", "going to update");
                                if (requestQueue == null) {
                                    requestQueue = Volley.newRequestQueue(getApplicationContext());
                                }
                                updateRequest.setTag(MainActivity.this);
                                requestQueue.add(updateRequest);
                            }
                        }).show();
            } else {
                // Personal news is checked whether general news was already seen, missing or
                // broken, as the catch below also shows.
                checkPersonalNews(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkPersonalNews(response);
        }


    }

    /**
     * Works like checkNews but for personal_news, with the pnews prefix, for example pnews12. It
     * ends the dialog chain, and any exception only logs.
     */
    private void checkPersonalNews(final JSONObject response) {
        try {
            JSONObject newsObject = response.getJSONObject("personal_news");
            final int newsId = newsObject.getInt("n_id");
            Log.i("myTag", "n id: " + newsId);
            String title = newsObject.getString("title");
            String text = newsObject.getString("text");
            boolean newsSeen = sharedPreferences.getBoolean("pnews" + newsId, false);

            if (!newsSeen) {
                Log.i("myTag", "news not seen");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(title)
                        .setMessage(text)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Stored before the request, so the dialog won't return even if
                                // the server update fails.
                                sharedPreferences.edit().putBoolean("pnews" + newsId, true).apply();
                                String updateNewsUrl = AppConfig.getPersonalNewsUpdatePath();
                                StringRequest updateRequest = new StringRequest(Request.Method.POST,
                                        updateNewsUrl,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                Log.i("myTag", response);
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                Log.i("myTag", "error: " + error.getMessage());
                                            }
                                        }) {
                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        HashMap<String, String> params = new HashMap<>();
                                        params.put("Authorization", AppConfig.creds);
                                        params.put("Referer", "http://www.streamapp.example");
                                        return params;
                                    }

                                    @Override
                                    protected Map<String, String> getParams() throws AuthFailureError {
                                        Map<String, String> params = new HashMap<>();
                                        params.put("n_id", String.valueOf(newsId));
                                        Log.i("myTag", "n_id: " + newsId);
                                        return params;
                                    }
                                };
                                Log.i("myTag", "going to update");
                                if (requestQueue == null) {
                                    requestQueue = Volley.newRequestQueue(getApplicationContext());
                                }
                                updateRequest.setTag(MainActivity.this);
                                requestQueue.add(updateRequest);
                            }
                        }).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Each branch handles one drawer item; afterwards the drawer closes and true is returned so
     * the item shows as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Asks for a store rating; the link uses the same market-then-web fallback as the update
        // dialog.
        if (id == R.id.nav_feedback) {
            try {
                new AlertDialog.Builder(this)
                        .setTitle("Feedback")
                        .setMessage("Your feedback is very valuable for us, as it helps us to make Live NetTv better and better so that you get the best experience possible. Please follow the link to Google Play Store and rate our app along with your comments.")
                        .setPositiveButton("Go To Play Store", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String appPackageName = getPackageName();
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                    startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                                    startActivity(intent);
                                }
                            }
                        })
                        .setNegativeButton("Not Now", null)
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_copyrights) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The about layout is inflated fresh for each dialog.
                View alertView = View.inflate(this, R.layout.fragment_about, null);

                WebView wvContent = (WebView) alertView.findViewById(R.id.webview_content);
                String htmlData = "<body style='background-color:#FFFFFF'><h2 style='text-align:center; margin-top:40px'>DISCLAIMER</h2><p style='text-align:justify'>This application only contains 3rd party links Which are freely available on the World Wide Web. We are not affiliated in any way with the broadcasting channels nor responsible for their content. All content is copyright of the respective owners.</p></body>";
                // loadData shows the inline HTML string; nothing is fetched from the network.
                wvContent.loadData(htmlData, "text/html", "utf-8");

                builder.setView(alertView)
                        .setPositiveButton("OK", null)
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_share) {
            // Builds a plain-text share intent whose text ends with a store link to this package.
            Intent shareIntent = ShareCompat.IntentBuilder.from(this)
                    .setText("Hi. I am using an awesome app \"Live NetTV\" to watch Live TV Channels anywhere any time. You should try it too\n" +
                            "https://play.google.com/store/apps/details?id=" + getPackageName())
                    .setType("text/plain")
                    .setSubject("Sharing Live NetTV app")
                    .getIntent();
            startActivity(shareIntent);
        } else if (id == R.id.nav_about) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View alertView = View.inflate(this, R.layout.fragment_about, null);

                WebView wvContent = (WebView) alertView.findViewById(R.id.webview_content);
                String htmlData = "<body style='background-color:#FFFFFF'><h3>App Description</h3><p style='text-align:justify'>Live NetTv, the most comprehensive LIVE TV app that aims to provide best quality services to its users. The app is Ad-free. We do not provide any fake streaming links. Live NetTV provides 100+ live TV channels in 7 categories which are: Entertainment, News, Sports, Religious, Cooking, Music and Kids. We try our best to keep links up to date. If you are unable to stream a link then make sure your internet is OK and that you are able to stream other links, then report the link to us and we will fix that as soon as possible.</p><p style='text-align:justify'>We claim to be one of the very few genuine TV apps available on the Google Play Store. We hope you will enjoy our services. </p></body>";
                wvContent.loadData(htmlData, "text/html", "utf-8");

                builder.setView(alertView)
                        .setPositiveButton("OK", null)
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.request_channel) {
            // The positive listener is null here and set in onShow, because a listener given to
            // the builder would always close the dialog; this way an empty name keeps it open.
            final AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("Channel Request")
                    .setMessage("Just provide the name of channel you want. We will try to add it as soon as possible.")
                    .setView(R.layout.request_channel_layout)
                    .setPositiveButton("Submit", null)
                    .setNegativeButton("Cancel", null)
                    .create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // getButton returns the button only once the dialog is shown, which is why
                    // this runs in onShow.
                    final Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    final EditText etChannelName = (EditText) ((Dialog) dialog).findViewById(R.id.edittext_1);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Whitespace-only names count as empty.
                            if (etChannelName.getText().toString().trim().isEmpty()) {
                                Toast.makeText(MainActivity.this, "please enter channel name", Toast.LENGTH_SHORT).show();
                            } else {
                                // The input dialog closes before the request; progressDialog
                                // covers the wait.
                                alertDialog.dismiss();
                                // An unregistered user sends user_id 0.
                                final int userId = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getInt("user_id", 0);
                                String requestUrl = AppConfig.getRequestPath();
                                Log.i("myTag", requestUrl);
                                StringRequest channelRequest = new StringRequest(Request.Method.POST,
                                        requestUrl,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                // The wait dialog is dismissed before parsing, so a
                                                // malformed reply only logs and shows no toast.
                                                progressDialog.dismiss();
                                                Log.i("myTag", "response: " + response);
                                                try {
                                                    JSONObject respObj = new JSONObject(response);
                                                    // Reply code 1 means accepted; any other code is
                                                    // reported as failure.
                                                    if (respObj.getInt("code") == 1) {
                                                        Toast.makeText(MainActivity.this, "Request submitted successfully", Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Toast.makeText(MainActivity.this, "Failed to submit request", Toast.LENGTH_SHORT).show();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    Log.i("myTag", "json parsing failed");
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                progressDialog.dismiss();
                                                Toast.makeText(MainActivity.this, "Failed to submit request", Toast.LENGTH_SHORT).show();
                                            }
                                        }) {
                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        HashMap<String, String> params = new HashMap<>();
                                        params.put("Authorization", AppConfig.creds);
                                        params.put("Referer", "http://www.streamapp.example");
                                        return params;
                                    }

                                    @Override
                                    protected Map<String, String> getParams() throws AuthFailureError {
                                        Map<String, String> params = new HashMap<>();
                                        // The untrimmed text is sent; trimming served only the
                                        // empty check.
                                        params.put("c_name", etChannelName.getText().toString());
                                        params.put("user_id", String.valueOf(userId));
                                        return params;
                                    }
                                };
                                // Shown before the request is queued, so it is up before any reply
                                // can dismiss it.
                                progressDialog.show();
                                if (requestQueue == null) {
                                    requestQueue = Volley.newRequestQueue(getApplication());
                                }
                                channelRequest.setTag(MainActivity.this);
                                requestQueue.add(channelRequest);
                            }
                        }
                    });
                }
            });
            try {
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.report_channel) {
            try {
                // Reporting itself is a long press in the channel grid, handled in
                // PlaceholderFragment.
                new AlertDialog.Builder(this)
                        .setTitle("Channel Reporting")
                        .setMessage("In order to report a channel that is not streaming properly, long press on that particular channel icon.")
                        .setPositiveButton("OK", null)
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.nav_facebook) {
            try {
                // Parsing or launch failures for the configured link are caught and logged.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.fbPath)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_website) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.website)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs for every item, including those that started another activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    /**
     * Rebuilds categoryList from categories_list and refreshes the pager. On the first call that
     * finds a first-tab preference other than -1, it looks up that category's name and selects the
     * tab with that title; for saved 4 and categories (2 News, 4 Sports) it selects index 1.
     */
    private void setUpTabs(JSONObject jsonObject) {
        // Cleared before parsing, so a parse failure leaves only the entries read before it.
        categoryList.clear();
        try {

            JSONArray categoryArray = jsonObject.getJSONArray("categories_list");
            for (int i = 0; i < categoryArray.length(); i++) {
                JSONObject catJsonObject = categoryArray.getJSONObject(i);
                int catId = catJsonObject.getInt("cat_id");
                String catName = catJsonObject.getString("cat_name");
                categoryList.add(new Category(catId, catName));
            }
            // Notified after the list changes so the pager and tab layout pick up the new count
            // and titles.
            mSectionsPagerAdapter.notifyDataSetChanged();

            // The preference holds the category id as a string; -1 disables the default tab.
            String firstTab = sharedPreferences.getString(getString(R.string.key_first_tab), null);
            if (firstTab != null) {
                defaultCategoryId = Integer.parseInt(firstTab);
                if (defaultCategoryId != -1) {
                    if (!tabSet) {
                        // If no category has the saved id, the name stays empty, no title matches,
                        // the pager stays on its current page, and tabSet is still set.
                        String defaultCategoryName = "";
                        for (int i = 0; i < categoryList.size(); i++) {
                            if (categoryList.get(i).getCategoryId() == defaultCategoryId) {
                                defaultCategoryName = categoryList.get(i).getCategoryName();
                                break;
                            }
                        }

                        // Titles come from the same categoryList, so the matching index equals the
                        // category's list index.
                        for (int i = 0; i < mViewPager.getAdapter().getCount(); i++) {
                            if (mViewPager.getAdapter().getPageTitle(i).equals(defaultCategoryName)) {
                                mViewPager.setCurrentItem(i);
                                break;
                            }
                        }
                        tabSet = true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Pages come straight from the static categoryList; each page is a PlaceholderFragment whose
     * section number is position + 1.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it has no fragment for the position;
            // existing fragments refresh through the bus instead.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            return categoryList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return categoryList.get(position).getCategoryName();
        }
    }

    /**
     * Shows one category's channels in a grid, rebuilt from the cached catalogue, passing the
     * channels and their runs of countries to ChannelsAdapter. It finds its category through the
     * static categoryList using its section number. A click picks a link and player and plays it;
     * a long press reports the channel.
     */
    public static class PlaceholderFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";
        private StickyGridHeadersGridView gvChannels;
        private ChannelsAdapter channelsAdapter;
        /**
         * Wait dialog for link fetching in startPlayer, created lazily and dismissed in onDestroy
         * if still showing.
         */
        private ProgressDialog progressDialog;

        /**
         * Turns a stored stream entry into the final playable link asynchronously. Created in
         * onCreateView, so startPlayer relies on the view having been built.
         */
        private LinkFetcher linkFetcher;

        /**
         * Both lists belong to this fragment and go to ChannelsAdapter once; they are cleared and
         * refilled in place, never replaced, so the adapter keeps seeing them.
         */
        private List<Channel> channelList;
        private List<Country> countryList;
        /**
         * Set in onCreateView and used by startPlayer to log each play.
         */
        FirebaseAnalytics firebaseAnalytics;

        public PlaceholderFragment() {
            channelList = new ArrayList<>();
            countryList = new ArrayList<>();
        }

        /**
         * Section numbers are 1-based: tab position 0 gets 1, which setUpChannels maps back to
         * categoryList index 0.
         */
        static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_main, container, false);

            gvChannels = (StickyGridHeadersGridView) rootView.findViewById(R.id.gridview_channels);
            gvChannels.setAreHeadersSticky(false);

            // The adapter gets the fragment's own lists, which later refreshes change in place.
            channelsAdapter = new ChannelsAdapter(getActivity(), channelList, countryList);
            gvChannels.setAdapter(channelsAdapter);

            firebaseAnalytics=FirebaseAnalytics.getInstance(getActivity());

            // Fills the grid from the cache now; the bus subscription handles later refreshes.
            setUpChannels();

            linkFetcher = new LinkFetcher(getActivity());

            return rootView;
        }

        /**
         * The bus subscription lasts from onResume to onPause, so only resumed fragments refresh
         * when a catalogue is posted; others rebuild the next time their view is created.
         */
        @Override
        public void onResume() {
            super.onResume();
            LiveNetTV.bus.register(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Otto throws when unregistering an object that isn't registered, so this must stay
            // paired with the register call in onResume.
            LiveNetTV.bus.unregister(this);
        }

        @Subscribe
        public void update(JSONObject response) {
            // A tab past the end of the new category list has no category left to show.
            if (getArguments().getInt(ARG_SECTION_NUMBER) <= categoryList.size()) {
                setUpChannels();
            }
        }

        /**
         * Clears and refills channelList and countryList in place from the cache for this tab's
         * category, notifies the adapter, then installs the click and long-press handlers. The
         * handlers read channelList at click time, so they see the latest list.
         */
        private void setUpChannels() {
            channelList.clear();
            countryList.clear();
            int position = getArguments().getInt(ARG_SECTION_NUMBER);
            // Throws if categoryList has fewer entries than the section number, which update
            // guards against before calling here.
            int currentCategoryId = categoryList.get(position - 1).getCategoryId();
            getChannelList(currentCategoryId);
            // Must run after getChannelList, since countries come from the channel order just
            // loaded.
            getCountryList(channelList);
            // One notify after both lists are rebuilt.
            channelsAdapter.notifyDataSetChanged();

            gvChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    // A negative position gets a toast and no list lookup.
                    if (position < 0) {
                        Toast.makeText(getActivity(), "please restart app", Toast.LENGTH_SHORT).show();
                    } else {
                        gvChannels.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        // The grid position indexes channelList directly.
                        final Channel selectedChannel = channelList.get(position);

                        // With several links the user picks from labels such as "Link 1", or "Link
                        // 2 (HD)" when quality is neither the string "null" nor empty; one link
                        // plays directly, none shows a toast.
                        final List<StreamUrl> streamList = selectedChannel.getStreamUrlList();
                        //noinspection ConstantConditions
                        if (streamList.size() > 1) {
                            String[] items = new String[streamList.size()];
                            for (int i = 0; i < streamList.size(); i++) {
                                String label = "Link " + (i + 1);
                                String quality = streamList.get(i).getQuality();
                                if (!quality.equals("null") && !quality.isEmpty()) {
                                    label += " (" + quality + ")";
                                }
                                items[i] = label;
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("We have got multiple links for " + selectedChannel
                                            .getName() + ". Please select one")
                                    .setItems(items, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // The chosen index is the link's index in streamList.
                                            playStream(selectedChannel, streamList.get(i));
                                        }
                                    })
                                    .show();
                        } else if (streamList.size() == 1) {
                            playStream(selectedChannel, streamList.get(0));
                        } else {
                            Toast.makeText(getActivity(), "no links available", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            // Long press opens a report dialog for the channel; returning true consumes the press
            // so the normal click does not also fire.
            gvChannels.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    if (position >= 0) {
                        // A local wait dialog, separate from the fragment field, covers only this
                        // report request.
                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage("Please Wait");
                        progressDialog.setCancelable(false);
                        final Channel selectedChannel = channelList.get(position);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Report Channel: " + selectedChannel.getName())
                                .setMessage("Add some description about your problem or simply tap on submit");
                        View alertView = View.inflate(getActivity(), R.layout.report_channel_layout, null);
                        final List<StreamUrl> streamUrlList = selectedChannel.getStreamUrlList();
                        TextView textView = (TextView) alertView.findViewById(R.id.textview_1);
                        final Spinner spLinks = (Spinner) alertView.findViewById(R.id.spinner_1);
                        // The link spinner is shown and filled only for channels with more than
                        // one link.
                        if (streamUrlList.size() > 1) {
                            textView.setVisibility(View.VISIBLE);
                            spLinks.setVisibility(View.VISIBLE);
                            // Spinner labels follow the click dialog's "Link 1" pattern, adding
                            // quality unless it is the string "null".
                            String[] linksArray = new String[streamUrlList.size()];
                            for (int i = 0; i < streamUrlList.size(); i++) {
                                linksArray[i] = "Link " + (i + 1);
                                if (!streamUrlList.get(i).getQuality().equals("null")) {
                                    linksArray[i] += " (" + streamUrlList.get(i).getQuality() + ")";
                                }
                            }
                            ArrayAdapter<String> streamUrlArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, linksArray);
                            streamUrlArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spLinks.setAdapter(streamUrlArrayAdapter);
                        }

                        builder.setView(alertView)
                                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        final EditText etDescription = (EditText) ((Dialog) dialogInterface).findViewById(R.id.edittext_1);

                                        // Only with more than one link is the stream id taken from
                                        // the spinner. Otherwise the first link is used, and a
                                        // channel with no links reports stream id 0.
                                        final int streamId;
                                        if (streamUrlList.size() > 1) {
                                            streamId = streamUrlList.get(spLinks.getSelectedItemPosition()).getStreamId();
                                        } else {
                                            streamId = streamUrlList.isEmpty() ? 0 : streamUrlList.get(0).getStreamId();
                                        }

                                        final int userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("user_id", 0);
                                        String reportUrl = AppConfig.getReportPath();
                                        Log.i("myTag", reportUrl);
                                        StringRequest reportChannelRequest = new StringRequest(Request.Method.POST,
                                                reportUrl,
                                                new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String response) {
                                                        progressDialog.dismiss();
                                                        // The orientation lock set before sending is
                                                        // released in both listeners.
                                                        lockOrientation(false);
                                                        try {
                                                            JSONObject respObj = new JSONObject(response);
                                                            if (respObj.getInt("code") == 1) {
                                                                Toast.makeText(getActivity(), "Report submitted successfully", Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                Toast.makeText(getActivity(), "Failed to submit report", Toast.LENGTH_SHORT).show();
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            Log.i("myTag", "json parsing failed");
                                                        }
                                                    }
                                                },
                                                new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        progressDialog.dismiss();
                                                        lockOrientation(false);
                                                        Toast.makeText(getActivity(), "Failed to submit report", Toast.LENGTH_SHORT).show();
                                                    }
                                                }) {
                                            @Override
                                            public Map<String, String> getHeaders() throws AuthFailureError {
                                                HashMap<String, String> params = new HashMap<>();
                                                params.put("Authorization", AppConfig.creds);
                                                params.put("Referer", "http://www.streamapp.example");
                                                return params;
                                            }

                                            @Override
                                            protected Map<String, String> getParams() throws AuthFailureError {
                                                Map<String, String> params = new HashMap<>();
                                                // c_id and s_id identify the channel and the chosen
                                                // link; comment may be empty, since submit works
                                                // without text.
                                                params.put("c_id", String.valueOf(selectedChannel.getChannelId()));
                                                Log.i("myTag", "c_id: " + selectedChannel.getChannelId());
                                                params.put("s_id", String.valueOf(streamId));
                                                Log.i("myTag", "s_id: " + streamId);
                                                params.put("comment", etDescription.getText().toString());
                                                Log.i("myTag", "comment: " + etDescription.getText().toString());
                                                params.put("user_id", String.valueOf(userId));
                                                Log.i("myTag", "user_id: " + userId);
                                                return params;
                                            }
                                        };
                                        // Locks the screen to its current rotation so the activity
                                        // isn't recreated by rotation while the wait dialog shows.
                                        lockOrientation(true);
                                        progressDialog.show();
                                        if (requestQueue == null) {
                                            requestQueue = Volley.newRequestQueue(getActivity().getApplicationContext());
                                        }
                                        requestQueue.add(reportChannelRequest);
                                    }
                                })
                                .setNegativeButton("Cancel", null)
                                .show();
                    }
                    return true;
                }
            });

        }

        /**
         * Chooses the player from the key_default_player preference. "-1" means unset, so a dialog
         * lets the user pick one of four players for this play or for always; any other value is
         * parsed and passed straight to startPlayer. The value is stored as a string, for example
         * "1".
         */
        private void playStream(final Channel selectedChannel, final StreamUrl selectedStreamUrl) {
            String player;
            try {
                // A NullPointerException here, for example from a null activity, returns without
                // playing.
                player = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.key_default_player), "-1");
            } catch (NullPointerException e) {
                e.printStackTrace();
                return;
            }

            if (player.equals("-1")) {
                // A one-element array so the click listeners can change the choice; -1 means
                // nothing picked yet, and 0 to 3 match the four images in order.
                final int[] selectedPlayer = {-1};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Choose Player").setMessage("Select the player that you love");

                View alertView = View.inflate(getActivity(), R.layout.player_selector_layout, null);
                final ImageView ivMx = (ImageView) alertView.findViewById(R.id.imageview_1);
                final ImageView ivVlc = (ImageView) alertView.findViewById(R.id.imageview_2);
                final ImageView ivAndroid = (ImageView) alertView.findViewById(R.id.imageview_3);
                final ImageView ivExo = (ImageView) alertView.findViewById(R.id.imageview_4);
                View.OnClickListener playerClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Highlights the tapped image, clears the other three and records its
                        // index.
                        switch (view.getId()) {
                            case R.id.imageview_1:
                                ivMx.setBackgroundColor(Color.LTGRAY);
                                ivVlc.setBackgroundColor(Color.TRANSPARENT);
                                ivAndroid.setBackgroundColor(Color.TRANSPARENT);
                                ivExo.setBackgroundColor(Color.TRANSPARENT);
                                selectedPlayer[0] = 0;
                                break;

                            case R.id.imageview_2:
                                ivMx.setBackgroundColor(Color.TRANSPARENT);
                                ivVlc.setBackgroundColor(Color.LTGRAY);
                                ivAndroid.setBackgroundColor(Color.TRANSPARENT);
                                ivExo.setBackgroundColor(Color.TRANSPARENT);
                                selectedPlayer[0] = 1;
                                break;

                            case R.id.imageview_3:
                                ivMx.setBackgroundColor(Color.TRANSPARENT);
                                ivVlc.setBackgroundColor(Color.TRANSPARENT);
                                ivAndroid.setBackgroundColor(Color.LTGRAY);
                                ivExo.setBackgroundColor(Color.TRANSPARENT);
                                selectedPlayer[0] = 2;
                                break;

                            case R.id.imageview_4:
                                ivMx.setBackgroundColor(Color.TRANSPARENT);
                                ivVlc.setBackgroundColor(Color.TRANSPARENT);
                                ivAndroid.setBackgroundColor(Color.TRANSPARENT);
                                ivExo.setBackgroundColor(Color.LTGRAY);
                                selectedPlayer[0] = 3;
                                break;
                        }
                    }
                };
                ivMx.setOnClickListener(playerClickListener);
                ivVlc.setOnClickListener(playerClickListener);
                ivAndroid.setOnClickListener(playerClickListener);
                ivExo.setOnClickListener(playerClickListener);

                // Null listeners here, replaced in onShow, so a tap with no player chosen shows a
                // toast and leaves the dialog open.
                builder
                        .setView(alertView)
                        .setPositiveButton("Always", null)
                        .setNegativeButton("Just Once", null);
                // Created rather than shown, so the button listeners can be set in onShow.
                final AlertDialog alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button btnAlways = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        Button btnJustOnce = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                        btnAlways.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (selectedPlayer[0] == -1) {
                                    Toast.makeText(getActivity(), "please select a player", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Stores the index as a string, the same form playStream reads
                                    // back and parses.
                                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                                            .edit()
                                            .putString(getString(R.string.key_default_player), String.valueOf(selectedPlayer[0]))
                                            .apply();
                                    // The choice is saved before starting the player, so the next
                                    // play skips this dialog.
                                    Toast.makeText(getActivity(), "video player can be changed in the app settings", Toast.LENGTH_LONG).show();
                                    startPlayer(selectedPlayer[0], selectedChannel, selectedStreamUrl);
                                    alertDialog.dismiss();
                                }
                            }
                        });

                        btnJustOnce.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (selectedPlayer[0] == -1) {
                                    Toast.makeText(getActivity(), "please select a player", Toast.LENGTH_SHORT).show();
                                } else {
                                    startPlayer(selectedPlayer[0], selectedChannel, selectedStreamUrl);
                                    alertDialog.dismiss();
                                }
                            }
                        });
                    }
                });
                try {
                    // Showing can throw if the activity window is no longer valid; the exception
                    // is logged and nothing plays.
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Values 0 and 1 go to external players; any other value starts an in-app
                // activity, as startPlayer shows.
                startPlayer(Integer.parseInt(player), selectedChannel, selectedStreamUrl);
            }
        }

        /**
         * Only toasts when offline. Player 0 tries two external package names in turn and player 1
         * one package; for each, the stream link is fetched first and the player launched with it
         * as an HLS intent, while a missing package opens a dialog offering install, settings or
         * cancel. Player 3 opens FullscreenActivity and any other value FullscreenCompatActivity.
         * Every online call logs a select-content analytics event, even when only the install
         * dialog appears.
         */
        private void startPlayer(int player, final Channel selectedChannel, final StreamUrl selectedStreamUrl) {
            if (!Connectivity.isConnected(getActivity())) {
                Toast.makeText(getActivity(), "no internet connection", Toast.LENGTH_SHORT).show();
            } else {
                final Intent videoPlayIntent = new Intent(Intent.ACTION_VIEW);
                // Initial data only; setDataAndType replaces it with the fetched link before
                // launch. The extras go to whichever external player handles the intent.
                videoPlayIntent.setData(Uri.parse("http://streamer.example/xtv/playlist.m3u8"));
                videoPlayIntent.putExtra("title", selectedChannel.getName());
                videoPlayIntent.putExtra("secure_uri", true);
                videoPlayIntent.putExtra("position", 0);
                videoPlayIntent.putExtra("video_zoom", 0);
                videoPlayIntent.putExtra("sticky", false);

                PackageManager packageManager = getActivity().getPackageManager();

                // Created once per fragment and reused for later plays.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getActivity());
                }
                progressDialog.setMessage("Please Wait");
                progressDialog.setCancelable(false);

                if (player == 0) {
                    // setPackage narrows the intent to one package, and resolveActivity returns
                    // null when that package can't handle it. The next branch overwrites the
                    // package, so the launched intent targets whichever one resolved.
                    if (videoPlayIntent.setPackage("com.mxtech.videoplayer.pro").resolveActivity(packageManager) != null) {
                        lockOrientation(true);
                        // The lock and the wait dialog are released in done, once the link
                        // arrives.
                        progressDialog.show();
                        linkFetcher.fetch(selectedStreamUrl, new LinkFetcher.FetchCallBack() {
                            @Override
                            public void done(String finalLink) {
                                // The callback may arrive after the activity is gone, so it
                                // continues only while the activity exists, is not destroyed
                                // (checked from API 17, where isDestroyed exists) and is not
                                // finishing.
                                if (getActivity() != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !getActivity().isDestroyed()) && !getActivity().isFinishing()) {
                                    try {
                                        progressDialog.dismiss();
                                    }catch (IllegalArgumentException e){
                                        return;
                                    }
                                    lockOrientation(false);
                                    // An empty link from the fetcher means the fetch failed.
                                    if (finalLink.isEmpty()) {
                                        Toast.makeText(getActivity(), "error fetching data", Toast.LENGTH_SHORT).show();
                                    } else {
                                        videoPlayIntent.setDataAndType(Uri.parse(finalLink), "application/x-mpegURL");
                                        // Starting an activity from a fragment needs it attached,
                                        // so a detached fragment skips the launch.
                                        if (isAdded()) {
                                            try {
                                                startActivity(videoPlayIntent);
                                            } catch (ActivityNotFoundException e) {
                                                Toast.makeText(getActivity(), "unable to start player. please try some other player", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }

                                }
                            }
                        });
                    } else if (videoPlayIntent.setPackage("com.mxtech.videoplayer.ad").resolveActivity(packageManager) != null) {
                        lockOrientation(true);
                        progressDialog.show();
                        linkFetcher.fetch(selectedStreamUrl, new LinkFetcher.FetchCallBack() {
                            @Override
                            public void done(String finalLink) {
                                if (getActivity() != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !getActivity().isDestroyed()) && !getActivity().isFinishing()) {
                                    try {
                                        progressDialog.dismiss();
                                    }catch (IllegalArgumentException e){
                                        return;
                                    }
                                    lockOrientation(false);
                                    if (finalLink.isEmpty()) {
                                        Toast.makeText(getActivity(), "error fetching data", Toast.LENGTH_SHORT).show();
                                    } else {
                                        videoPlayIntent.setDataAndType(Uri.parse(finalLink), "application/x-mpegURL");
                                        if (isAdded()) {
                                            try {
                                                startActivity(videoPlayIntent);
                                            } catch (ActivityNotFoundException e) {
                                                Toast.makeText(getActivity(), "unable to start player. please try some other player", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        // The message depends on whether a default player is saved; "-1" means
                        // this player was chosen just once.
                        String defaultPlayer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.key_default_player), "-1");
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Important");
                        if (defaultPlayer.equals("-1")) {
                            builder.setMessage("MX Player is not installed. We recommend you to install it. BUT if you do not want to use MX player then you can select any other player. If you face issues such as no video/audio, continuous buffering etc then please try MX or VLC player.");
                        } else {
                            builder.setMessage("MX Player is selected as the default player but it is not installed in your device. We recommend you to install it. BUT if you do not want to use MX player then you can select any other player. If you face issues such as no video/audio, continuous buffering etc then please try MX or VLC player.");
                        }

                        builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mxtech.videoplayer.ad"));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                    startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad"));
                                    startActivity(intent);
                                }
                            }
                        })
                                .setNegativeButton("Cancel", null)
                                .setNeutralButton("Go to settings", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        startActivity(new Intent(getActivity(), SettingsActivity.class));
                                    }
                                })
                                .show();
                    }
                } else if (player == 1) {
                    // Player 1 has only one package to try.
                    if (videoPlayIntent.setPackage("org.videolan.vlc").resolveActivity(packageManager) != null) {
                        lockOrientation(true);
                        progressDialog.show();
                        linkFetcher.fetch(selectedStreamUrl, new LinkFetcher.FetchCallBack() {
                            @Override
                            public void done(String finalLink) {
                                try {
                                    // Returns without dismissing when the activity is destroyed or
                                    // finishing; any exception, such as from a null activity, also
                                    // returns.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getActivity().isDestroyed() || getActivity().isFinishing()) {
                                        return;
                                    } else {
                                        progressDialog.dismiss();
                                    }
                                }catch (Exception e){
                                    return;
                                }

                                lockOrientation(false);
                                if (finalLink.isEmpty()) {
                                    Toast.makeText(getActivity(), "error fetching data", Toast.LENGTH_SHORT).show();
                                } else {
                                    videoPlayIntent.setDataAndType(Uri.parse(finalLink), "application/x-mpegURL");
                                    if (isAdded()) {
                                        try {
                                            startActivity(videoPlayIntent);
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(getActivity(), "unable to start player. please try some other player", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        String defaultPlayer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.key_default_player), "-1");
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Important");
                        if (defaultPlayer.equals("-1")) {
                            builder.setMessage("VLC Player is not installed. We recommend you to install it. BUT if you do not want to use VLC player then you can select any other player. If you face issues such as no video/audio, continuous buffering etc then please try MX or VLC player.");
                        } else {
                            builder.setMessage("VLC Player is selected as the default player but it is not installed in your device. We recommend you to install it. BUT if you do not want to use VLC player then you can select any other player. If you face issues such as no video/audio, continuous buffering etc then please try MX or VLC player.");
                        }

                        builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.videolan.vlc"));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                    startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.videolan.vlc"));
                                    startActivity(intent);
                                }
                            }
                        })
                                .setNegativeButton("Cancel", null)
                                .setNeutralButton("Go to settings", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        startActivity(new Intent(getActivity(), SettingsActivity.class));
                                    }
                                })
                                .show();
                    }
                } else {
                    Intent playerIntent;
                    // 3 picks FullscreenActivity; 2 and any other value pick
                    // FullscreenCompatActivity. Both get channel id, name, stream id and the
                    // stream serialized by toJSON.
                    if (player == 3) {
                        playerIntent = new Intent(getActivity(), FullscreenActivity.class);
                    } else {
                        playerIntent = new Intent(getActivity(), FullscreenCompatActivity.class);
                    }
                    try {
                        playerIntent.putExtra("channelId", selectedChannel.getChannelId())
                                .putExtra("channelName", selectedChannel.getName())
                                .putExtra("streamId", selectedStreamUrl.getStreamId())
                                .putExtra("streamUrl", selectedStreamUrl.toJSON().toString());
                    } catch (JSONException e) {
                        // If serialization fails the activity still starts, with only the extras
                        // added before the failure.
                        e.printStackTrace();
                    }
                    startActivity(playerIntent);
                }
                Bundle bundle = new Bundle();
                // Uses the channel name as item id and its category name as content type.
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(selectedChannel.getName()));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, selectedChannel.getCategory().getCategoryName());
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        }

        /**
         * true locks to the current physical rotation; false gives control back to the user's
         * rotation setting.
         */
        private void lockOrientation(boolean lock) {
            if (lock) {
                lockScreenOrientation();
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        }

        /**
         * Turns the current rotation into a fixed orientation. A device counts as portrait-natural
         * when it is taller than wide at rotation 0 or 180, or wider than tall at 90 or 270. For
         * example rotation 90 at 1920 by 1080 is portrait-natural and locks LANDSCAPE, while a
         * landscape-natural device at rotation 90 locks PORTRAIT.
         */
        private void lockScreenOrientation() {
            int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;

            int orientation;
            // if the device's natural orientation is portrait:
            if ((rotation == Surface.ROTATION_0
                    || rotation == Surface.ROTATION_180) && height > width ||
                    (rotation == Surface.ROTATION_90
                            || rotation == Surface.ROTATION_270) && width > height) {
                switch (rotation) {
                    case Surface.ROTATION_0:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case Surface.ROTATION_90:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Surface.ROTATION_180:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    case Surface.ROTATION_270:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    default:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            }
            // if the device's natural orientation is landscape or if the device
            // is square:
            else {
                switch (rotation) {
                    case Surface.ROTATION_0:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Surface.ROTATION_90:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case Surface.ROTATION_180:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    case Surface.ROTATION_270:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    default:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
            }

            getActivity().setRequestedOrientation(orientation);
        }

        @Override
        public void onDestroy() {
            // Dismissing a dialog whose window is already detached throws
            // IllegalArgumentException, which is caught so destruction continues.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                }catch (IllegalArgumentException e){
                    e.printStackTrace();
                }
            }
            super.onDestroy();
        }

        /**
         * Parses the cached catalogue and adds every channel whose cat_id matches, keeping the
         * order of channels_list. Per stream, stream_id, quality, token, referer and user_agent
         * are optional and default to 0, the string "null", 0, "" and ""; stream_url and the
         * channel fields are required. No cache leaves the list empty.
         */
        private void getChannelList(int categoryId) {
            Country country;

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The fragment reads the same cache the activity writes after each successful fetch.
            String channelCache = sharedPreferences.getString("channelCache", null);

            if (channelCache != null) {
                try {
                    JSONObject jsonObject = new JSONObject(channelCache);
                    JSONArray channelArray = jsonObject.getJSONArray("channels_list");
                    for (int i = 0; i < channelArray.length(); i++) {
                        JSONObject channelJsonObject = channelArray.getJSONObject(i);
                        // cat_id is read first, so channels of other categories are skipped
                        // without reading their other fields.
                        if (channelJsonObject.getInt("cat_id") == categoryId) {
                            int channelId = channelJsonObject.getInt("c_id");
                            String channelName = channelJsonObject.getString("c_name");
                            String channelImagePath = channelJsonObject.getString("logo_url");
                            String categoryName = channelJsonObject.getString("cat_name");

                            int countryId = channelJsonObject.getInt("country_id");
                            String countryName = channelJsonObject.getString("country_name");
                            // Each channel gets its own Country object, even when ids repeat.
                            country = new Country(countryId, countryName);


                            // Streams keep their stream_list order, which is the order shown as
                            // Link 1, Link 2 and so on.
                            JSONArray streamArray = channelJsonObject.getJSONArray("stream_list");
                            List<StreamUrl> streamUrlList = new ArrayList<>();
                            for (int j = 0; j < streamArray.length(); j++) {
                                JSONObject streamUrlJsonObject = streamArray.getJSONObject(j);
                                // A missing stream_id defaults to 0, the same value a report sends
                                // for a channel without links.
                                int streamId = 0;
                                try {
                                    streamId = streamUrlJsonObject.getInt("stream_id");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String streamUrlPath = streamUrlJsonObject.getString("stream_url");
                                // The literal string "null" marks an unknown quality; the link
                                // labels check for it.
                                String quality = "null";
                                try {
                                    quality = streamUrlJsonObject.getString("quality");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                int token = 0;
                                try {
                                    token = streamUrlJsonObject.getInt("token");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                String referer = "";
                                try {
                                    referer = streamUrlJsonObject.getString("referer");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                String userAgent = "";
                                try {
                                    userAgent = streamUrlJsonObject.getString("user_agent");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                StreamUrl streamUrl = new StreamUrl(streamId, streamUrlPath, token, quality, referer, userAgent);
                                streamUrlList.add(streamUrl);
                            }
                            // The Category is built from the requested id and the channel's own
                            // cat_name.
                            Channel channel = new Channel(channelId, channelName, channelImagePath, streamUrlList, new Category(categoryId, categoryName), country);
                            channelList.add(channel);
                        }
                    }
                } catch (JSONException e) {
                    // A missing required field anywhere removes the cache, since putString with
                    // null removes the key, and asks for a restart; channels added before the
                    // failure stay in the list.
                    e.printStackTrace();
                    sharedPreferences.edit().putString("channelCache", null).apply();
                    Toast.makeText(getActivity(), "please restart the app", Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Adds a country each time the country id differs from the previous channel's, so it
         * records runs of consecutive channels: ids 3, 3, 5, 3 give 3, 5, 3. Starting from 0, a
         * first channel with country id 0 adds nothing.
         */
        private void getCountryList(List<Channel> channelList) {
            int prevCountryId = 0;
            for (int i = 0; i < channelList.size(); i++) {
                Country country = channelList.get(i).getCountry();
                if (country.getCountryId() != prevCountryId) {
                    countryList.add(country);
                    prevCountryId = country.getCountryId();
                }
            }
        }
    }

    /**
     * Sets up search: suggestions come from a cursor adapter mapping the channelName column onto
     * text1, refilled by populateAdapter as the query grows.
     */
    @SuppressLint("InflateParams")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        String[] from = new String[]{"channelName"};
        int[] to = new int[]{R.id.text1};
        // No cursor at first; the adapter stays empty until the first query long enough to search.
        mAdapter = new SimpleCursorAdapter(this, R.layout.search_list_item, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        searchView.setSuggestionsAdapter(mAdapter);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submission to the SearchView's default handling with the
                // searchable info set above.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Queries of one character or fewer keep the previous suggestions; "s" does
                // nothing, "sp" refreshes them.
                if(s.length()>1) {
                    populateAdapter(s);
                }
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Matches channel names from the cache by case-insensitive prefix across all categories; each
     * match adds a row of id, name and the id again as the suggestion's intent data. changeCursor
     * closes the previous cursor.
     */
    private void populateAdapter(String query) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String channelCache = sharedPreferences.getString("channelCache", null);

        if (channelCache != null) {
            try {
                JSONObject jsonObject = new JSONObject(channelCache);
                JSONArray channelArray = jsonObject.getJSONArray("channels_list");
                // Cursor adapters require the _ID column; it holds the channel id.
                final MatrixCursor c = new MatrixCursor(new String[]{BaseColumns._ID, "channelName", SearchManager.SUGGEST_COLUMN_INTENT_DATA});
                for (int i = 0; i < channelArray.length(); i++) {
                    JSONObject channelJsonObject = channelArray.getJSONObject(i);
                    String name = channelJsonObject.getString("c_name");
                    int cid = channelJsonObject.getInt("c_id");
                    // For example the query "sp" matches "Sports One" but not "Daily Sports".
                    if(name.toUpperCase().startsWith(query.toUpperCase())) {
                        c.addRow(new Object[]{cid, name, cid});
                    }
                }

                mAdapter.changeCursor(c);
            } catch (JSONException e) {
                e.printStackTrace();
                // An unparseable cache is removed, as in getChannelList.
                sharedPreferences.edit().putString("channelCache", null).apply();
                Toast.makeText(this, "please restart the app", Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item opens SettingsActivity; every item, search included, then goes to the
        // super call.
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.search) {

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels requests tagged with this activity in the queue held by LiveNetTV when the
        // activity stops.
        LiveNetTV.globalRequestQueue.cancelAll(this);
    }
}
