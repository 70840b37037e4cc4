/*
 * Rebuilds app data from a channel-list JSON string stored under "channelCache" in the default
 * shared preferences. getChannelList turns the whole cache into Channel objects, each with its own
 * Category, Country and StreamUrl list. getStreamUrlList walks the same structure but keeps only
 * the streams of one channel id. Both use the same per-stream rules: only stream_url is required
 * and the other fields fall back to defaults. Both return an empty list when nothing is cached,
 * and neither writes the cache except that getChannelList clears it on a parse failure.
 */
package com.ralravik.livestreaming;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public static List<Channel> getChannelList(Context context) {
        String mJsonString;
        List<Channel> channelList = new ArrayList<>();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A null result means nothing is cached, so parsing is skipped and the empty list is
        // returned.
        mJsonString = preferences.getString("channelCache", null);

        if (mJsonString != null) {
            try {

                // Setting up json parser instance
                JSONObject mJsonObject = new JSONObject(mJsonString);

                // The top level must be an object with a "channels_list" array. Each channel needs
                // c_id, c_name, logo_url, cat_id, cat_name, country_id, country_name and
                // stream_list, and a missing one ends parsing through the outer catch.
                JSONArray mJsonArray = mJsonObject.getJSONArray("channels_list");

                for (int i = 0; i < mJsonArray.length(); i++) {
                    JSONObject mJsonChannelObject = mJsonArray.getJSONObject(i);

                    int channelId = mJsonChannelObject.getInt("c_id");
                    String channelName = mJsonChannelObject.getString("c_name");
                    String channelImageUrl = mJsonChannelObject.getString("logo_url");
                    int categoryId = mJsonChannelObject.getInt("cat_id");
                    String categoryName = mJsonChannelObject.getString("cat_name");
                    int countryId = mJsonChannelObject.getInt("country_id");
                    String countryName = mJsonChannelObject.getString("country_name");

                    JSONArray mJsonStreamArray = mJsonChannelObject.getJSONArray("stream_list");

                    List<StreamUrl> streamList = new ArrayList<>();

                    for (int j = 0; j < mJsonStreamArray.length(); j++) {

                        JSONObject mJsonStreamObject = mJsonStreamArray.getJSONObject(j);

                        // Each optional field is read in its own try so that a missing key only
                        // keeps its default. For example, a stream object holding only stream_url
                        // becomes StreamUrl(0, url, 0, "null", "", "").
                        int streamId = 0;
                        try {
                            streamId =  mJsonStreamObject.getInt("stream_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // stream_url has no fallback, so a stream without it aborts the rest of
                        // the channel list.
                        String streamUrl = mJsonStreamObject.getString("stream_url");

                        // The fallback is the text "null", not a Java null.
                        String quality = "null";
                        try {
                            quality =  mJsonStreamObject.getString("quality");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        int token = 0;
                        try {
                            token =  mJsonStreamObject.getInt("token");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String referer = "";
                        try {
                            referer =  mJsonStreamObject.getString("referer");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String userAgent = "";
                        try {
                            userAgent =  mJsonStreamObject.getString("user_agent");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        StreamUrl stream = new StreamUrl(streamId, streamUrl, token, quality, referer, userAgent);

                        streamList.add(stream);
                    }

                    // Category and Country are built per channel from the flat cat_* and country_*
                    // fields, so channels in the same category get separate instances with the
                    // same id and name.
                    Category category = new Category(categoryId, categoryName);
                    Country country = new Country(countryId, countryName);
                    Channel channel = new Channel(channelId, channelName, channelImageUrl, streamList, category, country);

                    channelList.add(channel);
                }

            } catch (JSONException e) {
                // Channels added before the failure stay in the returned list. The cache is
                // cleared so the next call finds nothing and returns empty, and the restart
                // message is shown through the static LiveNetTV context rather than the one passed
                // in.
                e.printStackTrace();
                preferences.edit().putString("channelCache", null).apply();
                Toast.makeText(LiveNetTV.staticContext, "please restart the app", Toast.LENGTH_LONG).show();
            }
        }
        return channelList;
    }

    /**
     * Returns the streams of the channel whose c_id equals channel_id, or an empty list when there
     * is no cache or no match. Here a parse failure is only logged: the cache is kept and any
     * streams read before the failure are still returned.
     */
    public static List<StreamUrl> getStreamUrlList(Context context, int channel_id) {

        String mJsonString;
        List<StreamUrl> streamList = new ArrayList<>();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mJsonString = preferences.getString("channelCache", null);

        if (mJsonString != null) {
            try {

                // Setting up json parser instance
                JSONObject mJsonObject = new JSONObject(mJsonString);

                JSONArray mJsonArray = mJsonObject.getJSONArray("channels_list");

                for (int i = 0; i < mJsonArray.length(); i++) {
                    JSONObject mJsonChannelObject = mJsonArray.getJSONObject(i);

                    int channelId = mJsonChannelObject.getInt("c_id");

                    // stream_list is read for every channel before the id check, so a channel
                    // lacking it ends the search even when it is not the requested one.
                    JSONArray mJsonStreamArray = mJsonChannelObject.getJSONArray("stream_list");

                    // The loop does not stop after a match, so if two channels share the id, their
                    // streams are appended in order.
                    if(channelId ==  channel_id) {
                        for (int j = 0; j < mJsonStreamArray.length(); j++) {

                            JSONObject mJsonStreamObject = mJsonStreamArray.getJSONObject(j);

                            // These defaults match getChannelList, and the two parsers must stay
                            // in step when a field changes.
                            int streamId = 0;
                            try {
                                streamId =  mJsonStreamObject.getInt("stream_id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            String streamUrl = mJsonStreamObject.getString("stream_url");

                            String quality = "null";
                            try {
                                quality =  mJsonStreamObject.getString("quality");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            int token = 0;
                            try {
                                token =  mJsonStreamObject.getInt("token");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            String referer = "";
                            try {
                                referer =  mJsonStreamObject.getString("referer");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            String userAgent = "";
                            try {
                                userAgent =  mJsonStreamObject.getString("user_agent");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            StreamUrl stream = new StreamUrl(streamId, streamUrl, token, quality, referer, userAgent);

                            streamList.add(stream);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return streamList;

    }
}
