/*
 * Plays a stream full screen: onCreate parses the "streamUrl" extra into a StreamUrl, LinkFetcher
 * resolves it to a playable link, and loadVideo hands that link to the VideoView, which starts
 * once it is prepared. One CountDownTimer, shared by every control handler, hides the visible
 * overlay 2.5 s after the last interaction, and isLocked decides whether that overlay is the full
 * controls panel or only the unlock button. A playback error opens a dialog that either closes the
 * activity or posts a report to the server and closes after the reply. onDestroy restores a muted
 * volume and logs the watch time in seconds.
 */
package com.ralravik.livestreaming;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FullscreenCompatActivity extends AppCompatActivity {
    /**
     * Delay between hiding the action bar and hiding the system bars.
     */
    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * Runs both hide steps on the main thread, so pending posts can be replaced or cancelled by
     * removeCallbacks.
     */
    private final Handler mHideHandler = new Handler();
    private VideoView mContentView;
    private CountDownTimer countDownTimer;
    private RelativeLayout rlControls, rlUnlock;
    /**
     * isPrepared stays false until the VideoView reports prepared, and toggleControls does nothing
     * before that; isLocked switches touches and the back key from the controls panel to the
     * unlock button.
     */
    private boolean isPrepared = false, isMute = false, isLocked = false;
    /**
     * Stream volume saved when muting, so unmuting and onDestroy can put it back.
     */
    private int prevVolume;
    private ImageView ivPlayPause, ivVolume;
    /**
     * Start of viewing in whole seconds, set just before the link fetch and read in onDestroy.
     */
    private long startTime;
    private ProgressBar progressBar;
    private AudioManager audioManager;
    private FirebaseAnalytics firebaseAnalytics;
    private LinkFetcher linkFetcher;
    /**
     * Second hide step, posted UI_ANIMATION_DELAY ms after the action bar is hidden; the
     * immersive-sticky flag makes the bars return to hidden after the user swipes them in.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            mContentView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); //hide navigation buttons
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compat_fullscreen);
        mContentView = (VideoView) findViewById(R.id.fullscreen_content);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        ivPlayPause = (ImageView) findViewById(R.id.imageview_play_pause);
        rlControls = (RelativeLayout) findViewById(R.id.relativelayout_controls);
        ivVolume = (ImageView) findViewById(R.id.imageview_volume);
        ImageView ivLock = (ImageView) findViewById(R.id.imageview_lock);
        ImageView ivUnlock = (ImageView) findViewById(R.id.imageview_unlock);
        rlUnlock = (RelativeLayout) findViewById(R.id.relativelayout_unlock);

        // STREAM_MUSIC is the stream both the mute toggle and the hardware volume keys act on.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fires onFinish once, 2500 ms after start; each handler restarts it with cancel then
        // start, so the overlay hides 2.5 s after the last tap rather than the first.
        countDownTimer = new CountDownTimer(2500, 1000) {
            public void onTick(long millisUntilFinished) {
                // not used
            }

            public void onFinish() {
                // Hides only the overlay for the current mode; the other one is already gone.
                if (isLocked) rlUnlock.setVisibility(View.GONE);
                else rlControls.setVisibility(View.GONE);
            }
        };

        mContentView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so every touch on the video either shows the
                // overlay or extends its timer.
                toggleControls();
                return true;
            }
        });

        ivLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelled before toggleControls so the pending onFinish, which now sees isLocked
                // true, does not act on rlUnlock early; toggleControls then shows rlUnlock and
                // starts a fresh 2.5 s timer.
                countDownTimer.cancel();
                isLocked = true;
                rlControls.setVisibility(View.GONE);
                toggleControls();
            }
        });

        ivPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countDownTimer.cancel();
                countDownTimer.start();
                if (mContentView.isPlaying()) {
                    mContentView.pause();
                    // The icon shows the action the next tap will perform: play while paused,
                    // pause while playing.
                    ivPlayPause.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
                } else {
                    mContentView.start();
                    ivPlayPause.setImageResource(R.drawable.ic_pause_circle_filled_black_24dp);
                }
            }
        });

        ivVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countDownTimer.cancel();
                countDownTimer.start();
                if (isMute) {
                    // Puts back the level saved by the previous mute; the volume icon again shows
                    // the action of the next tap.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
                    ivVolume.setImageResource(R.drawable.ic_volume_off_black_24dp);
                    isMute = false;
                } else {
                    // Saves the current level before forcing it to 0; flag 0 changes the volume
                    // without showing the system volume panel.
                    prevVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    ivVolume.setImageResource(R.drawable.ic_volume_up_black_24dp);
                    isMute = true;
                }
            }
        });

        ivUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back to normal mode; toggleControls then shows the full controls panel in place
                // of the unlock button.
                isLocked = false;
                rlUnlock.setVisibility(View.GONE);
                toggleControls();
            }
        });

        mContentView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, final int what, final int extra) {
                try {
                    progressBar.setVisibility(View.GONE);
                    // When Connectivity.isConnected returns false, only a toast is shown and no
                    // dialog opens, so the activity stays open on the stalled video.
                    if (!Connectivity.isConnected(FullscreenCompatActivity.this)) { //check if connected to internet
                        Toast.makeText(FullscreenCompatActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                    } else {
                        // One-element array so the anonymous listeners can set and read a shared
                        // flag; it tells the dismiss listener whether a report is in flight.
                        final boolean[] isReported = {false};
                        new AlertDialog.Builder(FullscreenCompatActivity.this)
                                .setTitle("Sorry")
                                .setMessage("Either your internet connection is slow or the link is currently down. If your internet connection is ok then please try an alternate link (if available) or check again later.")
                                .setPositiveButton("OK", null)
                                .setNegativeButton("Report Link", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Set before the dialog dismisses itself, so onDismiss
                                        // leaves closing the activity to the request callbacks.
                                        isReported[0] = true;
                                        final ProgressDialog progressDialog = new ProgressDialog(FullscreenCompatActivity.this);
                                        progressDialog.setMessage("Please Wiat");
                                        // Not cancelable, so the user cannot leave the wait until
                                        // a response or an error arrives.
                                        progressDialog.setCancelable(false);
                                        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(FullscreenCompatActivity.this);
                                        // 0 is the value when no user_id was saved, and it is sent
                                        // as is.
                                        final int userId = sharedPreferences.getInt("user_id", 0);
                                        String url = AppConfig.getReportPath();
                                        Log.i("myTag", url);
                                        StringRequest reportChannelRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                progressDialog.dismiss();
                                                try {
                                                    // The server reply is read as JSON, and a "code" of
                                                    // 1 means the report was accepted; any other code
                                                    // shows the failure toast.
                                                    JSONObject jsonObject = new JSONObject(response);
                                                    int code = jsonObject.getInt("code");
                                                    if (code == 1) {
                                                        Toast.makeText(FullscreenCompatActivity.this, "Report submitted successfully", Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Toast.makeText(FullscreenCompatActivity.this, "Failed to submit report", Toast.LENGTH_SHORT).show();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    Log.i("myTag", "json parsing failed");
                                                }
                                                // Runs whether or not the reply parsed, so the
                                                // activity closes after any server response.
                                                finish();
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                progressDialog.dismiss();
                                                Toast.makeText(FullscreenCompatActivity.this, "Failed to submit report", Toast.LENGTH_SHORT).show();
                                                // Network or HTTP failures close the activity as
                                                // well, so a report always ends with finish.
                                                finish();
                                            }
                                        }) {
                                            @Override
                                            public Map<String, String> getHeaders() throws AuthFailureError {
                                                // Header values are sent with every report request;
                                                // Authorization comes from AppConfig.creds.
                                                Map<String, String> params = new HashMap<>();
                                                params.put("Authorization", AppConfig.creds);
                                                params.put("Referer", "http://www.streamvendor.example");
                                                return params;
                                            }

                                            @Override
                                            protected Map<String, String> getParams() throws AuthFailureError {
                                                Map<String, String> params = new HashMap<>();
                                                // Channel and stream ids come from the launching
                                                // intent and default to 0 when absent.
                                                params.put("c_id", String.valueOf(getIntent().getIntExtra("channelId", 0)));
                                                Log.i("myTag", "c_id: " + getIntent().getIntExtra("channelId", 0));
                                                params.put("s_id", String.valueOf(getIntent().getIntExtra("streamId", 0)));
                                                Log.i("myTag", "s_id: " + getIntent().getIntExtra("streamId", 0));
                                                // An empty comment is always sent with the report.
                                                params.put("comment", "");
                                                params.put("user_id", String.valueOf(userId));
                                                Log.i("myTag", "user_id: " + userId);
                                                // The MediaPlayer error codes are forwarded as
                                                // strings.
                                                params.put("what", String.valueOf(what));
                                                Log.i("myTag", "what: " + String.valueOf(what));
                                                params.put("extra", String.valueOf(extra));
                                                Log.i("myTag", "extra: " + String.valueOf(extra));
                                                return params;
                                            }
                                        };
                                        progressDialog.show();
                                        // The shared queue is created on first use, with the
                                        // application context so it does not hold this activity.
                                        if (LiveNetTV.globalRequestQueue == null) {
                                            LiveNetTV.globalRequestQueue = Volley.newRequestQueue(getApplicationContext());
                                        }
                                        LiveNetTV.globalRequestQueue.add(reportChannelRequest);
                                    }
                                })
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Closes the activity when the user taps OK or otherwise
                                        // dismisses the dialog without reporting.
                                        if (!isReported[0]) finish();
                                    }
                                })
                                .show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and does not call a completion listener.
                return true;
            }
        });
        try {
            String streamUrlJsonString = getIntent().getStringExtra("streamUrl");
            // Throws when the extra is missing or not valid JSON; the catch below only logs it, so
            // the spinner stays and nothing plays.
            StreamUrl selectedStreamUrl = StreamUrl.fromJSON(new JSONObject(streamUrlJsonString));
            // Milliseconds divided by 1000.0 and rounded, e.g. 1000400 ms gives 1000 s.
            startTime = Math.round(System.currentTimeMillis() / 1000.0);
            linkFetcher = new LinkFetcher(FullscreenCompatActivity.this);
            progressBar.setVisibility(View.VISIBLE);
            linkFetcher.fetch(selectedStreamUrl, new LinkFetcher.FetchCallBack() {
                @Override
                public void done(String finalLink) {
                    // An empty link means the fetch failed, so the activity closes at once without
                    // calling loadVideo.
                    if (finalLink.isEmpty()) {
                        Toast.makeText(FullscreenCompatActivity.this, "error fetching data", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    loadVideo(finalLink);
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate, onStart and onResume each request a hide 100 ms later, and delayedHide
        // keeps only the latest request.
        delayedHide(100);
    }

    @Override
    protected void onStart() {
        super.onStart();
        delayedHide(100);
    }

    @Override
    protected void onResume() {
        super.onResume();
        delayedHide(100);
    }

    private void hide() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar is hidden first; the system bars follow UI_ANIMATION_DELAY ms later
            // through mHidePart2Runnable.
            actionBar.hide();
        }
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private void delayedHide(int delayMillis) {
        // Removes any pending hide first, so repeated calls reset the delay instead of stacking
        // runnables.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    private void loadVideo(String streamUrl) {

        mContentView.setVideoPath(streamUrl);
        // The listener is set after the path; on prepare it unlocks toggleControls, drops the
        // spinner, shows the overlay with its timer and starts playback.
        mContentView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                isPrepared = true;
                progressBar.setVisibility(View.GONE);
                toggleControls();
                mContentView.start();
            }
        });
    }


    /**
     * Touches and key presses before the video is prepared are ignored; afterwards an overlay
     * already visible only gets its 2.5 s timer restarted, while a hidden one is shown and the
     * timer started.
     */
    private void toggleControls() {
        if (isPrepared) {
            if (isLocked) {
                if (rlUnlock.isShown()) {
                    countDownTimer.cancel();
                    countDownTimer.start();
                } else {
                    rlUnlock.setVisibility(View.VISIBLE);
                    countDownTimer.start();
                }
            } else {
                if (rlControls.isShown()) {
                    countDownTimer.cancel();
                    countDownTimer.start();
                } else {
                    rlControls.setVisibility(View.VISIBLE);
                    countDownTimer.start();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // Stops only a video that is playing; a paused or still-loading one is left as is.
        if (mContentView != null && mContentView.isPlaying()) {
            mContentView.stopPlayback();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Without this the system music volume would stay at 0 after leaving the player.
        if (isMute) { //unmute for next time
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
            ivVolume.setImageResource(R.drawable.ic_volume_off_black_24dp);
            isMute = false;
        }

        //log video analytics
        long endTime = Math.round(System.currentTimeMillis() / 1000.0);
        // Watch time in seconds; e.g. a start of 1000 s and an end of 1062.6 s rounded to 1063
        // give 63.
        long diff = endTime - startTime;
        Bundle bundle = new Bundle();
        // The "channelName" extra is the item id and the duration is sent as its string value.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, getIntent().getStringExtra("channelName"));
        bundle.putString(FirebaseAnalytics.Param.VALUE, String.valueOf(diff));
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While locked, Back only brings up the unlock button and never leaves the activity.
        if (isLocked) {
            toggleControls();
        } else {
            super.onBackPressed();
        }
    }
}
