/*
 * Plays one stream full screen: onCreate parses the "streamUrl" extra into a StreamUrl,
 * LinkFetcher resolves it, and loadVideo starts playback once the resolved link is prepared. Taps
 * and buttons show a control overlay that one shared CountDownTimer hides 2.5 seconds later. A
 * lock mode swaps that overlay for an unlock panel and makes Back only reveal that panel. On a
 * playback error while online, a dialog offers to post a report with channel, stream, user and
 * MediaPlayer error codes, and the activity finishes whether or not the report is sent. onStop
 * pauses, onStart resumes once prepared, and onDestroy restores a muted volume and logs watch time
 * in seconds to Firebase Analytics.
 */
package com.ralravik.livestreaming;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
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

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.devbrackets.android.exomedia.EMVideoView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FullscreenActivity extends AppCompatActivity {
    private final Handler mHideHandler = new Handler();
    /**
     * Second hiding stage: it applies the immersive sticky flags so the status and navigation bars
     * disappear. hide() posts it UI_ANIMATION_DELAY ms after hiding the action bar.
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
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };
    private EMVideoView mContentView;
    private ProgressBar progressBar;
    /**
     * Set only in onPrepared. Until it is true, toggleControls does nothing and onStart does not
     * restart playback.
     */
    private boolean isPrepared = false;
    private ImageView ivPlayPause, ivVolume;
    private RelativeLayout rlControls, rlUnlock;
    /**
     * While isLocked is true, taps and Back show rlUnlock instead of rlControls. isMute records
     * whether prevVolume holds a volume still to be restored.
     */
    private boolean isMute = false, isLocked = false;
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    /**
     * Music-stream volume saved at the moment of muting; it is restored on unmute and in
     * onDestroy.
     */
    private int prevVolume;
    private LinkFetcher linkFetcher;
    private CountDownTimer countDownTimer;
    private AudioManager audioManager;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Start of viewing in whole seconds, rounded to nearest. It is set only after the stream JSON
     * parses successfully.
     */
    private long startTime;
    private static final int UI_ANIMATION_DELAY = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);

        mContentView = (EMVideoView) findViewById(R.id.fullscreen_content);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        ivPlayPause = (ImageView) findViewById(R.id.imageview_play_pause);
        rlControls = (RelativeLayout) findViewById(R.id.relativelayout_controls);
        ivVolume = (ImageView) findViewById(R.id.imageview_volume);
        ImageView ivLock = (ImageView) findViewById(R.id.imageview_lock);
        ImageView ivUnlock = (ImageView) findViewById(R.id.imageview_unlock);
        rlUnlock = (RelativeLayout) findViewById(R.id.relativelayout_unlock);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Hardware volume keys then adjust STREAM_MUSIC, the same stream the mute button sets to
        // zero.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // One 2500 ms timer serves both panels, and ticks are ignored. onFinish hides whichever
        // panel matches the lock state at that moment.
        countDownTimer = new CountDownTimer(2500, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                if (isLocked) {
                    rlUnlock.setVisibility(View.GONE);
                } else {
                    rlControls.setVisibility(View.GONE);
                }
            }
        };

        // Every touch event on the video calls toggleControls, which either shows the panel or
        // restarts its countdown. Returning true consumes the event.
        mContentView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toggleControls();
                return true;
            }
        });

        // Cancelling first stops a pending onFinish from acting on the old panel. With isLocked
        // now true, toggleControls shows rlUnlock in place of the controls.
        ivLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countDownTimer.cancel();
                isLocked = true;
                rlControls.setVisibility(View.GONE);
                toggleControls();
            }
        });

        ivPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarting the countdown keeps the controls visible for a full 2.5 s after each
                // tap.
                countDownTimer.cancel();
                countDownTimer.start();
                if (mContentView.isPlaying()) {
                    mContentView.pause();
                    ivPlayPause.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
                } else {
                    mContentView.start();
                    ivPlayPause.setImageResource(R.drawable.ic_pause_circle_filled_black_24dp);
                }
            }
        });

        ivVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Muting saves the current volume before zeroing it, and unmuting writes it back.
                // For example, volume 7 is saved, the stream goes to 0, and a later tap restores 7
                // even if the keys changed it meanwhile.
                if (isMute) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
                    ivVolume.setImageResource(R.drawable.ic_volume_off_black_24dp);
                    isMute = false;
                } else {
                    prevVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    ivVolume.setImageResource(R.drawable.ic_volume_up_black_24dp);
                    isMute = true;
                }
            }
        });

        // The countdown is not cancelled here. toggleControls restarts it for rlControls, since
        // isLocked is now false.
        ivUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isLocked = false;
                rlUnlock.setVisibility(View.GONE);
                toggleControls();
            }
        });

        mContentView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, final int what, final int extra) {
                try{
                    progressBar.setVisibility(View.GONE);
                    // When offline, only a toast is shown; the activity stays open with no video.
                    if(!Connectivity.isConnected(FullscreenActivity.this)){
                        Toast.makeText(FullscreenActivity.this,"No internet connection",Toast.LENGTH_SHORT).show();
                    }else{
                        // A one-element array lets the report button's listener set a flag that
                        // the dismiss listener can read. When it is set, finishing is left to the
                        // report callbacks.
                        final boolean[] isReported = {false};

                        // The OK button has no listener, so it only dismisses the dialog, and
                        // onDismiss then finishes the activity.
                        new AlertDialog.Builder(FullscreenActivity.this)
                                .setTitle("Sorry")
                                .setMessage("Either your internet connection is slow or the link is currently down. " +
                                        "If your internet connection is ok then please try an alternate link (if available) " +
                                        "or check again later.")
                                .setPositiveButton("OK", null)
                                .setNegativeButton("Report Link", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        isReported[0] = true;
                                        final ProgressDialog progressDialog = new ProgressDialog(FullscreenActivity.this);
                                        progressDialog.setMessage("Please Wiat");
                                        progressDialog.setCancelable(false);
                                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(FullscreenActivity.this);
                                        // A missing stored user id is sent as 0.
                                        final int userId = settings.getInt("user_id", 0);
                                        String url = AppConfig.getReportPath();
                                        Log.i("myTag",url);
                                        // The success and error callbacks both close the progress
                                        // dialog and finish the activity, so the player closes
                                        // after any report attempt.
                                        StringRequest reportChannelRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                progressDialog.dismiss();
                                                try {
                                                    JSONObject jsonObject = new JSONObject(response);
                                                    // Success requires a JSON "code" equal to 1. If
                                                    // parsing fails, it is only logged, no toast
                                                    // appears, and finish still runs below.
                                                    if(jsonObject.getInt("code")==1){
                                                        Toast.makeText(FullscreenActivity.this,"Report submitted successfully",Toast.LENGTH_SHORT).show();
                                                    }else{
                                                        Toast.makeText(FullscreenActivity.this,"Failed to submit report",Toast.LENGTH_SHORT).show();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    Log.i("myTag", "json parsing failed");
                                                }
                                                finish();
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                progressDialog.dismiss();
                                                Toast.makeText(FullscreenActivity.this,"Failed to submit report",Toast.LENGTH_SHORT).show();
                                                finish();
                                            }
                                        }) {
                                            @Override
                                            public Map<String, String> getHeaders() throws AuthFailureError {
                                                HashMap<String, String> params = new HashMap<>();
                                                params.put("Authorization", AppConfig.creds);
                                                params.put("Referer", AppConfig.raddixRef);
                                                return params;
                                            }

                                            @Override
                                            protected Map<String, String> getParams() throws AuthFailureError {
                                                Map<String, String> params = new HashMap<>();
                                                params.put("c_id", String.valueOf(getIntent().getIntExtra("channelId",0)));
                                                Log.i("myTag", "c_id: " + getIntent().getIntExtra("channelId",0));
                                                params.put("s_id", String.valueOf(getIntent().getIntExtra("streamId",0)));
                                                Log.i("myTag", "s_id: " + getIntent().getIntExtra("streamId",0));
                                                params.put("comment", "");
                                                params.put("user_id", String.valueOf(userId));
                                                Log.i("myTag", "user_id: " + userId);
                                                params.put("what", String.valueOf(what));
                                                Log.i("myTag", "what: " + what);
                                                params.put("extra", String.valueOf(extra));
                                                Log.i("myTag", "extra: " + extra);
                                                return params;
                                            }
                                        };

                                        progressDialog.show();
                                        // The shared queue is created lazily, on first use, with
                                        // the application context.
                                        if (LiveNetTV.globalRequestQueue == null) {
                                            LiveNetTV.globalRequestQueue = Volley.newRequestQueue(getApplicationContext());
                                        }
                                        LiveNetTV.globalRequestQueue.add(reportChannelRequest);
                                    }
                                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                if(!isReported[0]){
                                    finish();
                                }
                            }
                        }).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Returning true reports the error as handled to the media player, including when
                // an exception was caught above.
                return true;
            }
        });

        try {
            // The extra carries a StreamUrl serialized as JSON. If parsing or setup throws, it is
            // only logged and the activity stays open with nothing loading.
            String streamUrlJsonString = getIntent().getStringExtra("streamUrl");
            StreamUrl selectedStreamUrl = StreamUrl.fromJSON(new JSONObject(streamUrlJsonString));
            startTime = Math.round(System.currentTimeMillis() / 1000.0);
            linkFetcher = new LinkFetcher(this);
            progressBar.setVisibility(View.VISIBLE);
            // An empty link means resolution failed: the user sees a toast and the activity
            // closes. Any other link goes to loadVideo.
            linkFetcher.fetch(selectedStreamUrl, new LinkFetcher.FetchCallBack() {
                @Override
                public void done(String finalLink) {
                    if (finalLink.isEmpty()) {
                        Toast.makeText(FullscreenActivity.this,"error fetching data",Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    loadVideo(finalLink);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // delayedHide cancels any pending hide. So this call and the ones in onStart and onResume
        // collapse into a single hide 100 ms after the latest call.
        delayedHide(100);
    }

    @Override
    protected void onResume() {
        super.onResume();
        delayedHide(100);
    }

    @Override
    protected void onStart() {
        super.onStart();
        delayedHide(100);
        // Restarts playback after onStop paused it. Before preparation completes, onPrepared
        // starts playback instead.
        if (isPrepared) {
            if (mContentView != null) {
                if (!mContentView.isPlaying()) {
                    mContentView.start();
                }
            }
        }
    }

    /**
     * Hides in two stages: the action bar now, then the system bars after UI_ANIMATION_DELAY.
     */
    private void hide() {
        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * Removing the queued runnable first means only the most recent delay takes effect.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /**
     * Once the stream is prepared, the listener marks it ready, hides the spinner, shows the
     * controls with their countdown and starts playback.
     */
    private void loadVideo(String streamUrl) {
        mContentView.setVideoURI(Uri.parse(streamUrl));
        mContentView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                isPrepared = true;
                progressBar.setVisibility(View.GONE);
                toggleControls();
                mContentView.start();
            }
        });
    }


    /**
     * Shows the panel that matches the lock state, or only restarts the 2.5 s countdown if that
     * panel is already visible. Before preparation it does nothing, so touches while loading show
     * no controls.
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
        // Playback is paused here so audio does not continue in the background; onStart resumes
        // it if it was prepared.
        if (mContentView != null) {
            if (mContentView.isPlaying()) {
                mContentView.pause();
            }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Leaving while muted puts back the saved volume, so the system music volume is not left
        // at 0.
        if (isMute) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
            ivVolume.setImageResource(R.drawable.ic_volume_off_black_24dp);
            isMute = false;
        }

        mContentView.release();

        // Duration is the difference of rounded seconds. For example, a start at 1000.4 s rounds
        // to 1000 and an end at 1095.6 s rounds to 1096, giving 96. That value is logged as the
        // view_item VALUE, with the channel name as ITEM_ID.
        long endTime = Math.round(System.currentTimeMillis() / 1000.0);
        long duration = endTime - startTime;

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, getIntent().getStringExtra("channelName"));
        bundle.putString(FirebaseAnalytics.Param.VALUE, String.valueOf(duration));
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While locked, Back cannot leave the screen; it only reveals the unlock panel.
        if (isLocked) {
            toggleControls();
        } else {
            super.onBackPressed();
        }
    }
}
