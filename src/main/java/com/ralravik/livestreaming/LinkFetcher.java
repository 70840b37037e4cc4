/*
 * Resolves a channel's stored stream entry into a playable URL and passes the result to a
 * callback. fetch chooses a strategy from the entry's integer token. Some tokens return the stored
 * URL unchanged. Others queue a Volley request on the shared queue, or start an AsyncTask that
 * downloads a page with Jsoup off the main thread and pulls a URL out of its markup or scripts.
 * Every branch ends in one FetchCallBack.done call, with "" standing for failure.
 */
package com.ralravik.livestreaming;

import android.content.Context;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class LinkFetcher {

    /**
     * Shared process-wide queue owned by LiveNetTV, so requests from every LinkFetcher instance go
     * through one Volley queue.
     */
    private RequestQueue requestQueue;

    /**
     * Reuses the queue that LiveNetTV creates in onCreate and builds it lazily if the static is
     * still null. It is built with the application context, so the process-wide queue does not
     * hold on to the calling Activity.
     */
    LinkFetcher(Context context) {
        if (LiveNetTV.globalRequestQueue == null) {
            LiveNetTV.globalRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        requestQueue = LiveNetTV.globalRequestQueue;
    }

    /**
     * Receives the resolved link for one fetch call, or "" when a request, parse or scrape fails;
     * callers must treat "" as "no stream".
     */
    interface FetchCallBack {
        void done(String link);
    }

    /**
     * The token picks the strategy. 0, 7 and any unlisted value (for example 8) return the stored
     * URL directly; 1, 5, 9 and 12 use Volley; 2, 3, 4, 6, 10, 11 and 13 use AsyncTasks. Volley
     * listeners and onPostExecute both run on the main thread, so done is always called there,
     * synchronously for the direct cases and later for the rest.
     */
    void fetch(final StreamUrl selectedStreamUrl, final FetchCallBack listener) {
        final int token = selectedStreamUrl.getToken();
        final String link = selectedStreamUrl.getUrl();
        // No extra resolution needed; the callback fires before fetch returns.
        if (token == 0) {
            listener.done(link);
        } else if (token == 1) {
            // GET to AppConfig.iptvPath; the response body is treated as a token suffix.
            StringRequest tokenRequest = new StringRequest(AppConfig.iptvPath, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    listener.done(link + response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.done("");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", AppConfig.creds2);

                    String referer = selectedStreamUrl.getReferer();
                    // The literal string "null" is treated like an empty value, so no Referer
                    // header is sent in either case.
                    if (!referer.equals("null") && !referer.isEmpty())
                        params.put("Referer", referer);

                    String userAgent = selectedStreamUrl.getUserAgent();
                    if (!userAgent.equals("null") && !userAgent.isEmpty())
                        params.put("User-agent", userAgent);

                    return params;
                }
            };
            requestQueue.add(tokenRequest);
        } else if (token == 2) {
            new FetchZopLink(selectedStreamUrl, listener).execute();
        } else if (token == 3) {
            new FetchStreamKangrooLink(selectedStreamUrl, listener).execute();
        } else if (token == 4) {
            new FetchP3gLink(selectedStreamUrl, listener).execute();
        } else if(token == 5) {
            // Same suffix-appending scheme as token 1, but a POST to AppConfig.geteAuthPath()
            // authorized with AppConfig.creds instead of creds2.
            StringRequest tokenRequest = new StringRequest(Request.Method.POST, AppConfig.geteAuthPath(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    listener.done(link + response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.done("");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", AppConfig.creds);

                    String referer = selectedStreamUrl.getReferer();
                    if (!referer.equals("null") && !referer.isEmpty())
                        params.put("Referer", referer);

                    String userAgent = selectedStreamUrl.getUserAgent();
                    if (!userAgent.equals("null") && !userAgent.isEmpty())
                        params.put("User-agent", userAgent);

                    return params;
                }
            };
            requestQueue.add(tokenRequest);
        }else if(token == 6){
            // Token 6 and token 7 below differ: 6 scrapes the page at the URL, while 7 hands back
            // the URL itself.
            new FetchLiveOnlineTvLink(selectedStreamUrl, listener).execute();
        } else if (token == 7) {
            listener.done(link);
        } else if (token == 9) {
            // The stored URL is a JSON API endpoint, not a stream; only Referer and User-agent
            // headers are added.
            StringRequest tokenRequest = new StringRequest(link, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // Any "code" other than 200, an empty "streams" array or a missing key
                        // ends in "". A missing key throws JSONException, which is caught below.
                        if (jsonResponse.getInt("code") == 200) {
                            JSONArray jsonArray = jsonResponse.getJSONObject("data").getJSONArray("streams");
                            if (jsonArray.length() > 0) {
                                // Only the first stream entry is used; any further entries are
                                // ignored.
                                String link = jsonArray.getJSONObject(0).getString("url");
                                listener.done(link);
                            } else {
                                listener.done("");
                            }
                        } else {
                            listener.done("");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.done("");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.done("");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    String referer = selectedStreamUrl.getReferer();
                    if (!referer.equals("null") && !referer.isEmpty())
                        params.put("Referer", referer);

                    String userAgent = selectedStreamUrl.getUserAgent();
                    if (!userAgent.equals("null") && !userAgent.isEmpty())
                        params.put("User-agent", userAgent);

                    return params;
                }
            };

            requestQueue.add(tokenRequest);
        } else if( token == 10){
            new FetchCricfreeLink(selectedStreamUrl,listener).execute();
        } else if(token == 11){
            new FetchDstreamLink(selectedStreamUrl,listener).execute();
        } else if(token == 12){
            // Parses the query string of the stored URL once; the header and body overrides below
            // both read their values from it.
            final UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(link);
            StringRequest linkRequest = new StringRequest(Request.Method.POST, link, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        // The stream URL is nested as msg.channel.http_stream; if any level is
                        // missing, JSONException leads to "".
                        String finalLink = jsonObj.getJSONObject("msg").getJSONObject("channel").getString("http_stream");
                        listener.done(finalLink);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.done("");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.done("");
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", AppConfig.creds2);
                    // The value of the "token" query parameter travels as the app-token header,
                    // not in the POST body.
                    params.put("app-token", sanitizer.getValue("token"));
                    String referer = selectedStreamUrl.getReferer();
                    if (!referer.equals("null") && !referer.isEmpty())
                        params.put("Referer", referer);

                    String userAgent = selectedStreamUrl.getUserAgent();
                    if (!userAgent.equals("null") && !userAgent.isEmpty())
                        params.put("User-agent", userAgent);

                    return params;
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    String username = sanitizer.getValue("username");
                    String channelId = sanitizer.getValue("channel_id");
                    if (username != null && channelId != null) {
                        params.put("username", username);
                        params.put("channel_id", channelId);
                    }
                    return params;
                }
            };

            requestQueue.add(linkRequest);
        }else if(token == 13){
            new FetchUnpackedLink(selectedStreamUrl,listener).execute();
        }
        else {
            // Unknown tokens fall back to the unresolved URL rather than "".
            listener.done(link);
        }
    }

    /**
     * Loads the page and returns the absolute src of its first source element. Any exception,
     * including the null from first() on a page with no source tag, leaves the link as "".
     */
    private class FetchZopLink extends AsyncTask<Void, Void, String> {
        StreamUrl selectedStreamUrl;
        FetchCallBack listener;

        FetchZopLink(StreamUrl selectedStreamUrl, FetchCallBack listener) {
            this.selectedStreamUrl = selectedStreamUrl;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String link = "";
            try {
                Connection jsoupConnection = Jsoup.connect(selectedStreamUrl.getUrl());
                String referer = selectedStreamUrl.getReferer();
                if (!referer.equals("null") && !referer.isEmpty())
                    jsoupConnection.referrer(referer);

                String userAgent = selectedStreamUrl.getUserAgent();
                if (!userAgent.equals("null") && !userAgent.isEmpty())
                    jsoupConnection.userAgent(userAgent);

                Document document = jsoupConnection.get();
                Elements sourceElements = document.getElementsByTag("source");
                link = sourceElements.first().absUrl("src");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i("myTag", "final link: " + link);
            return link;
        }

        @Override
        protected void onPostExecute(String s) {
            listener.done(s);
        }
    }

    private class FetchStreamKangrooLink extends AsyncTask<Void, Void, String> {
        StreamUrl selectedStreamUrl;
        FetchCallBack listener;

        FetchStreamKangrooLink(StreamUrl selectedStreamUrl, FetchCallBack listener) {
            this.selectedStreamUrl = selectedStreamUrl;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String link = "";
            try {
                Connection jsoupConnection = Jsoup.connect(selectedStreamUrl.getUrl());
                String referer = selectedStreamUrl.getReferer();
                if (!referer.equals("null") && !referer.isEmpty())
                    jsoupConnection.referrer(referer);

                String userAgent = selectedStreamUrl.getUserAgent();
                if (!userAgent.equals("null") && !userAgent.isEmpty())
                    jsoupConnection.userAgent(userAgent);

                Document document = jsoupConnection.get();
                Elements scriptElements = document.getElementsByTag("script");
                //scriptElements.last().html() contains the link
                String htmlSource = scriptElements.last().html();
                // The quotes are part of the match so that a URL ends at its closing quote. Space
                // is excluded as well.
                Pattern pattern = Pattern.compile("'http://[^' ]+'");
                Matcher m = pattern.matcher(htmlSource);
                List<String> matches = new ArrayList<>();
                while (m.find()) {
                    String match = m.group();
                    matches.add(match);
                    Log.i("myTag", "matched strings: " + match);
                }
                link = matches.get(matches.size() - 1).replace("'", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i("myTag", "final link streamgaroo: " + link);
            return link;
        }

        @Override
        protected void onPostExecute(String s) {
            listener.done(s);
        }
    }

    /**
     * Builds the URL from two scripts. A path beginning ":8088" comes from the script defining
     * setupVideo, and a host comes from a load-balancer URL found in another script.
     */
    private static class FetchP3gLink extends AsyncTask<Void, Void, String> {
        StreamUrl selectedStreamUrl;
        FetchCallBack listener;

        FetchP3gLink(StreamUrl selectedStreamUrl, FetchCallBack listener) {
            this.selectedStreamUrl = selectedStreamUrl;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String link = "";
            try {
                Connection jsoupConnection = Jsoup.connect(selectedStreamUrl.getUrl());
                String referer = selectedStreamUrl.getReferer();
                if (!referer.equals("null") && !referer.isEmpty())
                    jsoupConnection.referrer(referer);

                String userAgent = selectedStreamUrl.getUserAgent();
                if (!userAgent.equals("null") && !userAgent.isEmpty())
                    jsoupConnection.userAgent(userAgent);

                Document document = jsoupConnection.get();
                Elements scriptElements = document.getElementsByTag("script");
                Element linkScript = null, balancerScript = null, script;
                // Stops as soon as both scripts are known. Until then a later setupVideo script
                // replaces an earlier one, and a script matching "function setupVideo" is never
                // taken as the balancer script.
                for (int i = 0; i < scriptElements.size(); i++) {
                    script = scriptElements.get(i);
                    if(linkScript == null || balancerScript == null) {
                        if (script.html().contains("function setupVideo")) {
                            linkScript = script;
                        } else if(script.html().contains("loadbalancer")){
                            balancerScript = script;
                        }
                    }else {
                        break;
                    }
                }
                //fetch the link part
                if(linkScript!= null && balancerScript !=null) {
                    // Only the first quoted ":8088..." string is taken. The loop breaks after one
                    // find, so it acts as an if.
                    Pattern pattern = Pattern.compile("\":8088[^\" ]+\"");
                    Matcher m = pattern.matcher(linkScript.toString());
                    while (m.find()) {
                        link = m.group();
                        link = link.replace("\"", "");
                        Log.i("myTag", "initial link: " + link);
                        break;
                    }

                    //fetch the ip address
                    String loadBalancerLink = "";
                    pattern = Pattern.compile("\"http://[^\" ]+\"");
                    m = pattern.matcher(balancerScript.toString());
                    while (m.find()) {
                        loadBalancerLink = m.group();
                        break;
                    }
                    loadBalancerLink = loadBalancerLink.replace("\"", "");
                    Log.i("myTag", "balancer link: " + loadBalancerLink);

                    Document resultDocument = Jsoup.connect(loadBalancerLink).get();
                    String ip = resultDocument.body().html().split("=")[1];

                    link = "http://" + ip + link;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Resets the link because it may already hold the partial ":8088" path when the
                // balancer step fails.
                link = "";
            }
            Log.i("myTag", "final link: " + link);
            return link;
        }

        @Override
        protected void onPostExecute(String s) {
            listener.done(s);
        }
    }

    /**
     * Returns the raw href of the first anchor on the page, unresolved. A page with no anchor
     * makes first() return null, and the exception yields "".
     */
    private class FetchLiveOnlineTvLink extends AsyncTask<Void, Void, String> {
        StreamUrl selectedStreamUrl;
        FetchCallBack listener;

        FetchLiveOnlineTvLink(StreamUrl selectedStreamUrl, FetchCallBack listener) {
            this.selectedStreamUrl = selectedStreamUrl;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String link = "";
            try {
                Connection jsoupConnection = Jsoup.connect(selectedStreamUrl.getUrl());
                String referer = selectedStreamUrl.getReferer();
                if (!referer.equals("null") && !referer.isEmpty())
                    jsoupConnection.referrer(referer);

                String userAgent = selectedStreamUrl.getUserAgent();
                if (!userAgent.equals("null") && !userAgent.isEmpty())
                    jsoupConnection.userAgent(userAgent);

                Document document = jsoupConnection.get();
                Elements anchorElements = document.getElementsByTag("a");
                // attr returns the attribute text as written, so a relative href is returned
                // relative, unlike absUrl in FetchZopLink.
                link = anchorElements.first().attr("href");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i("myTag", "final link: " + link);
            return link;
        }

        @Override
        protected void onPostExecute(String s) {
            listener.done(s);
        }
    }

    private class FetchDstreamLink extends AsyncTask<Void, Void, String> {
        StreamUrl selectedStreamUrl;
        FetchCallBack listener;

        FetchDstreamLink(StreamUrl selectedStreamUrl, FetchCallBack listener) {
            this.selectedStreamUrl = selectedStreamUrl;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String link = "";
            try {
                Connection jsoupConnection = Jsoup.connect(selectedStreamUrl.getUrl());
                String referer = selectedStreamUrl.getReferer();
                if (!referer.equals("null") && !referer.isEmpty())
                    jsoupConnection.referrer(referer);

                String userAgent = selectedStreamUrl.getUserAgent();
                if (!userAgent.equals("null") && !userAgent.isEmpty())
                    jsoupConnection.userAgent(userAgent);

                Document document = jsoupConnection.get();

                //find the required script
                Elements scriptElements = document.getElementsByTag("script");
                Element requiredElement = null;
                for (int i = 0; i < scriptElements.size(); i++) {
                    Element script = scriptElements.get(i);
                    if (script.html().contains("videosrc")) {
                        requiredElement = script;
                        break;
                    }
                }

                if (requiredElement != null) {
                    // Reads getElementsByTag("script").last() again rather than requiredElement,
                    // so the URL comes from the final script even if "videosrc" appeared in an
                    // earlier one.
                    String htmlSource = document.getElementsByTag("script").last().html();
                    Pattern pattern = Pattern.compile("http://[^\" ]+");
                    Matcher m = pattern.matcher(htmlSource);
                    List<String> matches = new ArrayList<>();
                    while (m.find()) {
                        String match = m.group();
                        matches.add(match);
                        Log.i("myTag", "matched strings: " + match);
                    }
                    // A URL here ends at a quote or space only, so trailing punctuation such as
                    // ";" or ")" stays in the link.
                    link = matches.get(matches.size() - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i("myTag", "final link dstream: " + link);
            return link;
        }

        @Override
        protected void onPostExecute(String s) {
            listener.done(s);
        }
    }

    private static class FetchCricfreeLink extends AsyncTask<Void, Void, String> {
        StreamUrl selectedStreamUrl;
        FetchCallBack listener;

        FetchCricfreeLink(StreamUrl selectedStreamUrl, FetchCallBack listener) {
            this.selectedStreamUrl = selectedStreamUrl;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String link = "";
            try {
                Connection jsoupConnection = Jsoup.connect(selectedStreamUrl.getUrl());
                String referer = selectedStreamUrl.getReferer();
                if (!referer.equals("null") && !referer.isEmpty())
                    jsoupConnection.referrer(referer);

                String userAgent = selectedStreamUrl.getUserAgent();
                if (!userAgent.equals("null") && !userAgent.isEmpty())
                    jsoupConnection.userAgent(userAgent);

                Document document = jsoupConnection.get();

                //find the required script
                Elements scriptElements = document.getElementsByTag("script");
                String requiredSource = "";
                for (int i = 0; i < scriptElements.size(); i++) {
                    String htmlSource = scriptElements.get(i).html();
                    if (htmlSource.contains("jwplayer")) {
                        requiredSource = htmlSource;
                        Log.i("myTag", requiredSource);
                        break;
                    }
                }
                Pattern pattern = Pattern.compile("\"http://[^\" ]+\"");
                Matcher m = pattern.matcher(requiredSource);
                List<String> matches = new ArrayList<>();
                while (m.find()) {
                    String match = m.group();
                    matches.add(match);
                    Log.i("myTag", "matched strings: " + match);
                }
                link = matches.get(matches.size() - 1).replace('"', ' ').trim();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i("myTag", "final link: " + link);
            return link;
        }

        @Override
        protected void onPostExecute(String s) {
            listener.done(s);
        }
    }

    private static class FetchUnpackedLink extends AsyncTask<Void, Void, String> {
        StreamUrl selectedStreamUrl;
        FetchCallBack listener;

        FetchUnpackedLink(StreamUrl selectedStreamUrl, FetchCallBack listener) {
            this.selectedStreamUrl = selectedStreamUrl;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String link = "";
            try {
                Connection jsoupConnection = Jsoup.connect(selectedStreamUrl.getUrl());
                String referer = selectedStreamUrl.getReferer();
                if (!referer.equals("null") && !referer.isEmpty())
                    jsoupConnection.referrer(referer);

                String userAgent = selectedStreamUrl.getUserAgent();
                if (!userAgent.equals("null") && !userAgent.isEmpty())
                    jsoupConnection.userAgent(userAgent);

                Document document = jsoupConnection.get();

                //find the required script
                Elements scriptElements = document.getElementsByTag("script");
                String requiredSource = "";
                for (int i = 0; i < scriptElements.size(); i++) {
                    String htmlSource = scriptElements.get(i).html();
                    // Matches "eval" anywhere in the script text, so the first script that uses
                    // that word at all is chosen.
                    if (htmlSource.contains("eval")) {
                        requiredSource = htmlSource;
                        Log.i("myTag", requiredSource);
                        break;
                    }
                }
                String decoderLink = "http://stream.livedramaz.com/decoder.php";
                // The script text is posted as the form field "data". The response body HTML
                // replaces requiredSource, so the pattern below only sees decoder output. If no
                // eval script was found, an empty string is posted.
                requiredSource = Jsoup.connect(decoderLink)
                        .method(Connection.Method.POST)
                        .data("data", requiredSource)
                        .post()
                        .body()
                        .html();
                Log.i("myTag", requiredSource);
                Pattern pattern = Pattern.compile("http://[^\" ]+.mp4");
                Matcher m = pattern.matcher(requiredSource);
                List<String> matches = new ArrayList<>();
                while (m.find()) {
                    String match = m.group();
                    matches.add(match);
                    Log.i("myTag", "matched strings: " + match);
                }
                // The first match is used, unlike the other scrapers, which take the last; no
                // match throws, and the result is "".
                link = matches.get(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i("myTag", "final link: " + link);
            return link;
        }

        @Override
        protected void onPostExecute(String s) {
            // Always called on the main thread with "" or the found URL.
            listener.done(s);
        }


    }
}
