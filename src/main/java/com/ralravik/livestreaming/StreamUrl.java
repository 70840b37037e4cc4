/*
 * Holds one playable stream of a channel: its id, address, an integer token, a quality label, and
 * the referer and user-agent values that go with it. Utils builds instances from the cached
 * channel JSON. toJSON and fromJSON convert an instance to and from a flat JSON object with
 * camelCase keys, which differ from the snake_case keys used in that cache.
 */
package com.ralravik.livestreaming;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamUrl {

    /**
     * These defaults apply only through the no-argument constructor, and quality alone starts as
     * null rather than empty.
     */
    private int streamId = 0;
    private String url = "";
    private int token = 0;
    private String quality;
    private String referer = "";
    private String userAgent = "";

    public StreamUrl() {
    }

    public StreamUrl(int streamId, String url, int token, String quality, String referer, String userAgent) {
        this.streamId = streamId;
        this.url = url;
        this.token = token;
        this.quality = quality;
        this.referer = referer;
        this.userAgent = userAgent;
    }

    public int getStreamId() {
        return streamId;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getToken() {
        return token;
    }

    public void setToken(int token) {
        this.token = token;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Writes all six fields under the keys that fromJSON reads. org.json drops a key whose value
     * is null, so an instance with a null quality yields an object without "quality".
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("streamId", streamId);
        jsonObject.put("url", url);
        jsonObject.put("token", token);
        jsonObject.put("quality", quality);
        jsonObject.put("referer", referer);
        jsonObject.put("userAgent", userAgent);

        return jsonObject;
    }

    /**
     * Every key is required here: getInt and getString throw JSONException when a key is missing,
     * so the object passed in must carry all six fields.
     */
    public static StreamUrl fromJSON(JSONObject jsonObject) throws JSONException {
        StreamUrl streamUrl = new StreamUrl();

        streamUrl.setStreamId(jsonObject.getInt("streamId"));
        streamUrl.setUrl(jsonObject.getString("url"));
        streamUrl.setToken(jsonObject.getInt("token"));
        streamUrl.setQuality(jsonObject.getString("quality"));
        streamUrl.setReferer(jsonObject.getString("referer"));
        streamUrl.setUserAgent(jsonObject.getString("userAgent"));

        return streamUrl;
    }
}
