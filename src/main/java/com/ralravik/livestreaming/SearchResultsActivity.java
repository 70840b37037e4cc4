/*
 * Lists channels from a JSON cache kept in the default shared preferences, filtered either by a
 * search query or by one channel id taken from the launching intent, and groups them by country in
 * a sticky-header grid. Tapping a channel picks one of its stream links, asking first when there
 * are several. playStream then chooses a player from a saved preference or a chooser dialog.
 * startPlayer either has LinkFetcher resolve the link and hands it to an external app through
 * ACTION_VIEW, or opens an in-app full-screen activity. Player codes 0 to 3 are stored as strings
 * under key_default_player, with "-1" meaning none has been chosen.
 */
package com.ralravik.livestreaming;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen serves both a search and a direct jump to one channel; both paths end in showResults,
 * which builds the grid and its click handling.
 */
public class SearchResultsActivity extends AppCompatActivity {
    /**
     * Created on the first startPlayer call and reused after that; it is shown while a link is
     * being fetched and dismissed in the fetch callback.
     */
    ProgressDialog progressDialog;
    /**
     * Built in onCreate before handleIntent runs, so it already exists when any grid tap reaches
     * startPlayer.
     */
    LinkFetcher linkFetcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        linkFetcher = new LinkFetcher(this);

        // Get the intent, verify the action and get the query
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    /**
     * ACTION_SEARCH gives a text query with cid 0. Any other action must carry data whose string
     * form is a decimal integer channel id; missing data or a non-numeric value throws before
     * anything is shown.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            // A cid of 0 is what puts showResults into name-matching mode; any non-zero cid
            // switches it to exact id matching.
            showResults(query, 0);
        } else {
            int cid = Integer.parseInt(intent.getData().toString());

            showResults(null, cid);
        }
    }

    /**
     * Rebuilds channelList from the cached JSON on each call. If no cache is stored, the method
     * does nothing and shows no message. A parse failure anywhere clears the cache and skips
     * setting up the grid.
     */
    private void showResults(String query, int cid) {
        final List<Channel> channelList = new ArrayList<>();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String channelCache = sharedPreferences.getString("channelCache", null);

        if (channelCache != null) {
            try {
                JSONObject channelCacheJsonObject = new JSONObject(channelCache);
                // The cache must be an object holding a "channels_list" array. A missing required
                // key anywhere throws JSONException and ends up in the outer catch.
                JSONArray channelArray = channelCacheJsonObject.getJSONArray("channels_list");

                for (int i = 0; i < channelArray.length(); i++) {
                    JSONObject channelJsonObject = channelArray.getJSONObject(i);
                    String channelName = channelJsonObject.getString("c_name");
                    int channelId = channelJsonObject.getInt("c_id");

                    // Name mode matches case-insensitively on a substring: query "spo" becomes
                    // "SPO" and matches "Sports 1" through "SPORTS 1". An empty query therefore
                    // matches every channel.
                    if (cid == 0) {
                        if ( !(channelName.toUpperCase().contains(query.toUpperCase())) ) { continue; }
                    } else {
                        // Filtering happens before the remaining fields are read, so only the
                        // channels that match need logo_url, cat_name, country and stream_list to
                        // be present.
                        if ( channelId != cid ) { continue; }
                    }

                    String channelLogoUrl = channelJsonObject.getString("logo_url");
                    String categoryName = channelJsonObject.getString("cat_name");
                    int countryId = channelJsonObject.getInt("country_id");
                    int categoryId = channelJsonObject.getInt("cat_id");
                    String countryName = channelJsonObject.getString("country_name");
                    JSONArray streamArray = channelJsonObject.getJSONArray("stream_list");

                    List<StreamUrl> streamUrlList = new ArrayList<>();

                    for (int j = 0; j < streamArray.length(); j++) {
                        JSONObject streamUrlJsonObject = streamArray.getJSONObject(j);
                        // Each optional stream field gets its own try block with a default:
                        // stream_id 0, quality "null", token 0, referer "" and user_agent "". A
                        // missing optional key therefore keeps the stream instead of dropping it
                        // or the whole parse.
                        int streamUrlId = 0;

                        try {
                            streamUrlId = streamUrlJsonObject.getInt("stream_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // stream_url has no fallback; if it is missing, the JSONException reaches
                        // the outer catch and the cache is cleared.
                        String streamUrl = streamUrlJsonObject.getString("stream_url");
                        // The literal text "null" is the marker that the click handler checks to
                        // leave the quality out of the link label.
                        String streamQuality = "null";

                        try {
                            streamQuality = streamUrlJsonObject.getString("quality");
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

                        StreamUrl streamUrlObject = new StreamUrl(streamUrlId, streamUrl, token, streamQuality,referer,userAgent );

                        streamUrlList.add(streamUrlObject);
                    }

                    Channel channel = new Channel(channelId, channelName, channelLogoUrl, streamUrlList,
                            new Category(categoryId, categoryName), new Country(countryId, countryName));
                    channelList.add(channel);
                }

                // When nothing matches, the grid is hidden and the text view shows the message; no
                // adapter or click listener is attached.
                if (channelList.size() == 0) {
                    TextView tvError = (TextView) findViewById(R.id.textview_1);

                    tvError.setText("No results found for \"" + query + "\"");
                    findViewById(R.id.gridview_channels).setVisibility(View.GONE);

                    return;
                }

                // Sorting by ascending country id makes each country's channels contiguous, which
                // getCountryList depends on. Collections.sort is stable, so channels within one
                // country keep their cache order.
                Collections.sort(channelList, new Comparator<Channel>() {
                    public int compare(Channel obj1, Channel obj2) {
                        return (obj1.getCountry().getCountryId() - obj2.getCountry().getCountryId());
                    }
                });

                // One Country per run of equal ids, in the same order as the sorted channelList;
                // both lists go to the adapter together.
                final List<Country> countryList = getCountryList(channelList);

                ChannelsAdapter channelsAdapter = new ChannelsAdapter(this, channelList, countryList);
                final StickyGridHeadersGridView gvChannels = (StickyGridHeadersGridView) findViewById(R.id.gridview_channels);
                // Headers scroll away with the content instead of pinning to the top.
                gvChannels.setAreHeadersSticky(false);
                gvChannels.setAdapter(channelsAdapter);
                gvChannels.setVisibility(View.VISIBLE);
                gvChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Negative positions are rejected before channelList is indexed, and the
                        // user is asked to restart.
                        if (position < 0) {
                            Toast.makeText(SearchResultsActivity.this, "please restart app", Toast.LENGTH_SHORT).show();

                            return;
                        }

                        gvChannels.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                        // The position is used directly as an index into the same sorted list that
                        // was given to the adapter.
                        final Channel selectedChannel = channelList.get(position);
                        final List<StreamUrl> streamList = selectedChannel.getStreamUrlList();

                        // With several links, each label is "Link n" plus the quality when one is
                        // known. For example, qualities ["HD", "null", ""] give "Link 1 (HD)",
                        // "Link 2", "Link 3".
                        if (streamList.size() > 1) {
                            String[] items = new String[streamList.size()];

                            for (int i = 0; i < streamList.size(); i++) {
                                String label = "Link " + (i + 1);

                                String quality = streamList.get(i).getQuality();

                                if (!(quality.equals("null") || quality.isEmpty())) {
                                    label += (" (" + quality + ")");
                                }

                                items[i] = label;
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(SearchResultsActivity.this);

                            builder.setTitle("We have got multiple links for " + selectedChannel.getName() + ". Please select one")
                                    .setItems(items, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The index of the tapped item equals the stream index
                                            // because the labels were built in streamList order.
                                            playStream(selectedChannel, streamList.get(which));
                                        }
                                    })
                                    .show();
                        } else if (streamList.size() == 1){
                            playStream(selectedChannel, streamList.get(0));
                        } else {
                            Toast.makeText(SearchResultsActivity.this, "no links available", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (JSONException e) {
                // Clearing the cache keeps the same malformed JSON from being parsed again; the
                // user is told to restart, and the grid is left unset.
                e.printStackTrace();
                sharedPreferences.edit().putString("channelCache", null).apply();
                Toast.makeText(this, "please restart the app", Toast.LENGTH_LONG).show();

                return;
            }
        }
    }

    /**
     * Collapses runs of equal country ids into one entry each; it relies on the list already being
     * sorted. For example, ids [1, 1, 3, 3, 3, 7] yield the countries 1, 3 and 7.
     */
    private List<Country> getCountryList(List<Channel> channelList) {
        List<Country> countryList = new ArrayList<>();
        int prevCountryId = 0;

        for (int i = 0; i < channelList.size(); i++) {
            Country country = channelList.get(i).getCountry();

            if (country.getCountryId() != prevCountryId) {
                countryList.add(country);

                prevCountryId = country.getCountryId();
            }
        }

        return countryList;
    }

    /**
     * A saved code goes straight to startPlayer. "-1" opens a chooser whose "Always" button saves
     * the choice and whose "Just Once" button does not. A NullPointerException while reading the
     * preference ends the method without playing.
     */
    private void playStream(final Channel selectedChannel, final StreamUrl selectedStreamUrl) {
        String player;

        try {
            player = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_default_player), "-1");
        } catch (NullPointerException e) {
            e.printStackTrace();

            return;
        }

        if (player.equals("-1")) {
            // A one-element array lets the anonymous listeners change the choice; it stays -1
            // until an icon is tapped.
            final int[] selectedPlayer = {-1};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Choose Player")
                    .setMessage("Select the player that you love");
            View alertView = View.inflate(this, R.layout.player_selector_layout, null);
            final ImageView  ivMx = (ImageView) alertView.findViewById(R.id.imageview_1);
            final ImageView  ivVlc = (ImageView) alertView.findViewById(R.id.imageview_2);
            final ImageView  ivAndroid = (ImageView) alertView.findViewById(R.id.imageview_3);
            final ImageView  ivExo = (ImageView) alertView.findViewById(R.id.imageview_4);
            // Highlights the tapped icon, clears the other three and records its code: imageview_1
            // gives 0, imageview_2 gives 1, imageview_3 gives 2 and imageview_4 gives 3.
            View.OnClickListener playerClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = view.getId();
                    if (id == R.id.imageview_1) {
                        ivMx.setBackgroundColor(Color.LTGRAY);
                        ivVlc.setBackgroundColor(Color.TRANSPARENT);
                        ivAndroid.setBackgroundColor(Color.TRANSPARENT);
                        ivExo.setBackgroundColor(Color.TRANSPARENT);
                        selectedPlayer[0] = 0;
                    } else if (id == R.id.imageview_2) {
                        ivMx.setBackgroundColor(Color.TRANSPARENT);
                        ivVlc.setBackgroundColor(Color.LTGRAY);
                        ivAndroid.setBackgroundColor(Color.TRANSPARENT);
                        ivExo.setBackgroundColor(Color.TRANSPARENT);
                        selectedPlayer[0] = 1;
                    } else if (id == R.id.imageview_3) {
                        ivMx.setBackgroundColor(Color.TRANSPARENT);
                        ivVlc.setBackgroundColor(Color.TRANSPARENT);
                        ivAndroid.setBackgroundColor(Color.LTGRAY);
                        ivExo.setBackgroundColor(Color.TRANSPARENT);
                        selectedPlayer[0] = 2;
                    } else if (id == R.id.imageview_4) {
                        ivMx.setBackgroundColor(Color.TRANSPARENT);
                        ivVlc.setBackgroundColor(Color.TRANSPARENT);
                        ivAndroid.setBackgroundColor(Color.TRANSPARENT);
                        ivExo.setBackgroundColor(Color.LTGRAY);
                        selectedPlayer[0] = 3;
                    }
                }
            };
            ivMx.setOnClickListener(playerClickListener);
            ivVlc.setOnClickListener(playerClickListener);
            ivAndroid.setOnClickListener(playerClickListener);
            ivExo.setOnClickListener(playerClickListener);
            // The buttons get null listeners here and real ones in onShow. Buttons given a
            // listener through the builder dismiss the dialog on every click, while replacing the
            // button's own click listener after show lets the dialog stay open when no player is
            // selected yet.
            builder.setView(alertView)
                    .setPositiveButton("Always", null)
                    .setNegativeButton("Just Once", null);

            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // getButton only returns the buttons once the dialog is shown, which is why
                    // the listeners are attached in onShow.
                    Button btnAlways = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button btnJustOnce = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    btnAlways.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Saves the code as a string so that later playStream calls skip this
                            // dialog, then starts playback and closes the dialog.
                            if (selectedPlayer[0] == -1) {
                                Toast.makeText(SearchResultsActivity.this, "please select a player", Toast.LENGTH_SHORT).show();
                            } else {
                                PreferenceManager.getDefaultSharedPreferences(SearchResultsActivity.this).edit().
                                        putString(getString(R.string.key_default_player), String.valueOf(selectedPlayer[0])).
                                        apply();

                                Toast.makeText(SearchResultsActivity.this, "video player can be changed in the app settings", Toast.LENGTH_LONG).show();

                                startPlayer(selectedPlayer[0], selectedChannel, selectedStreamUrl);

                                alertDialog.dismiss();
                            }
                        }
                    });

                    btnJustOnce.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Starts playback with the chosen code without saving it, so the
                            // chooser appears again next time.
                            if (selectedPlayer[0] == -1) {
                                Toast.makeText(SearchResultsActivity.this, "please select a player", Toast.LENGTH_SHORT).show();
                            } else {
                                startPlayer(selectedPlayer[0], selectedChannel, selectedStreamUrl);

                                alertDialog.dismiss();
                            }
                        }
                    });
                }
            });

            // If showing the dialog throws, the exception is printed and nothing plays.
            try {
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Codes 0 and 1 launch external apps, 3 opens FullscreenActivity, and any other value,
            // including 2, opens FullscreenCompatActivity.
            startPlayer(Integer.parseInt(player), selectedChannel, selectedStreamUrl);
        }
    }

    private void startPlayer(int player, final Channel selectedChannel, final StreamUrl selectedStreamUrl) {
        // With no connection, only a toast is shown and no dialog or activity starts.
        if (!Connectivity.isConnected(this)) {
            Toast.makeText(this, "no internet connection", Toast.LENGTH_SHORT).show();
        } else {
            // The data set here is what resolveActivity matches against when the handler apps are
            // checked. Before an external app is started, the fetched link replaces it through
            // setDataAndType; the extras pass the title and start options along.
            final Intent videoPlayIntent = new Intent(Intent.ACTION_VIEW);
            videoPlayIntent.setData(Uri.parse("http://streamer.xyz.com/xtv/playlist.m3u8"));
            videoPlayIntent.putExtra("title", selectedChannel.getName());
            videoPlayIntent.putExtra("secure_uri", true);
            videoPlayIntent.putExtra("position", 0);
            videoPlayIntent.putExtra("video_zoom", 0);
            videoPlayIntent.putExtra("sticky", false);

            final PackageManager packageManager = getPackageManager();

            // Created once and reused across taps, so repeated calls do not pile up dialog
            // instances.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }

            progressDialog.setMessage("Please Wait");
            progressDialog.setCancelable(false);

            if (player == 0) { //mx player
                // setPackage returns the same intent, so each check asks whether that package can
                // handle it. The first package is tried, then the second, and the install dialog
                // appears only when neither resolves.
                if (videoPlayIntent.setPackage("com.mxtech.videoplayer.pro").resolveActivity(packageManager) != null) {
                    progressDialog.show();

                    linkFetcher.fetch(selectedStreamUrl, new LinkFetcher.FetchCallBack() {
                        @Override
                        public void done(String finalLink) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                if (isDestroyed() || isFinishing()) {
                                    return;
                                }
                            } else if (isFinishing()) {
                                return;
                            }
                            try {
                                progressDialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                return;
                            }

                            if (finalLink.isEmpty()) {
                                Toast.makeText(SearchResultsActivity.this, "error fetching data", Toast.LENGTH_SHORT).show();
                            } else {
                                // Replaces the earlier data with the resolved link and sets the
                                // HLS playlist MIME type before the chosen package is launched.
                                videoPlayIntent.setDataAndType(Uri.parse(finalLink), "application/x-mpegURL");
                                startActivity(videoPlayIntent);
                            }
                        }
                    });
                } else if (videoPlayIntent.setPackage("com.mxtech.videoplayer.ad").resolveActivity(packageManager) != null) {
                    progressDialog.show();

                    linkFetcher.fetch(selectedStreamUrl, new LinkFetcher.FetchCallBack() {
                        @Override
                        public void done(String finalLink) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                if (isDestroyed() || isFinishing()) {
                                    return;
                                }
                            } else if (isFinishing()) {
                                return;
                            }
                            try {
                                progressDialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                return;
                            }

                            if (finalLink.isEmpty()) {
                                Toast.makeText(SearchResultsActivity.this, "error fetching data", Toast.LENGTH_SHORT).show();
                            } else {
                                videoPlayIntent.setDataAndType(Uri.parse(finalLink), "application/x-mpegURL");
                                startActivity(videoPlayIntent);
                            }
                        }
                    });
                } else {
                    // The message differs by whether a default is saved. "-1" means the user
                    // reached this point through "Just Once"; otherwise the saved default names
                    // this player.
                    String defaultPlayer = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_default_player), "-1");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
                                // Tries the store app through a market: URI first; if no activity
                                // handles it, the web store page opens instead. The flags open it
                                // in its own task with no history entry.
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mxtech.videoplayer.ad"));
                                marketIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_NO_HISTORY);
                                startActivity(marketIntent);
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad")));
                            }
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .setNeutralButton("Go to settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Settings is where the saved default player can be changed.
                            startActivity(new Intent(SearchResultsActivity.this, SettingsActivity.class));
                        }
                    })
                    .show();
                }
            } else if (player == 1) { //vlc player
                if (videoPlayIntent.setPackage("org.videolan.vlc").resolveActivity(packageManager) != null) {
                    progressDialog.show();

                    linkFetcher.fetch(selectedStreamUrl, new LinkFetcher.FetchCallBack() {
                        @Override
                        public void done(String finalLink) {
                            // Unlike the branches for code 0, the lifecycle checks and the dismiss
                            // are guarded by a catch of any Exception; any failure drops the
                            // result.
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    if (isDestroyed() || isFinishing()) {
                                        return;
                                    }
                                } else if (isFinishing()) {
                                    return;
                                }
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                return;
                            }

                            if (finalLink.isEmpty()) {
                                Toast.makeText(SearchResultsActivity.this, "error fetching data", Toast.LENGTH_SHORT).show();
                            } else {
                                videoPlayIntent.setDataAndType(Uri.parse(finalLink), "application/x-mpegURL");
                                startActivity(videoPlayIntent);
                            }
                        }
                    });
                } else {
                    String defaultPlayer = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_default_player), "-1");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.videolan.vlc"));
                                marketIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_NO_HISTORY);
                                startActivity(marketIntent);
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=org.videolan.vlc")));
                            }
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .setNeutralButton("Go to settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startActivity(new Intent(SearchResultsActivity.this, SettingsActivity.class));
                        }
                    })
                    .show();
                }
            } else if (player == 3) {
                // The stream is passed as its toJSON string. If serializing throws, the streamUrl
                // extra is left out but the activity still starts.
                Intent playerIntent = new Intent(this, FullscreenActivity.class);

                try {
                    playerIntent
                        .putExtra("channelId", selectedChannel.getChannelId())
                        .putExtra("channelName", selectedChannel.getName())
                        .putExtra("streamId", selectedStreamUrl.getStreamId())
                        .putExtra("streamUrl", selectedStreamUrl.toJSON().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                startActivity(playerIntent);
            } else {
                // Used for code 2 and any other unlisted code; it receives the same extras as
                // FullscreenActivity.
                Intent playerIntent = new Intent(this, FullscreenCompatActivity.class);

                try {
                    playerIntent
                            .putExtra("channelId", selectedChannel.getChannelId())
                            .putExtra("channelName", selectedChannel.getName())
                            .putExtra("streamId", selectedStreamUrl.getStreamId())
                            .putExtra("streamUrl", selectedStreamUrl.toJSON().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                startActivity(playerIntent);
            }
        }
    }
}
