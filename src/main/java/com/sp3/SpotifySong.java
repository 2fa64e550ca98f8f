/*
 * Holds one track's isrc, uri, duration and artwork list, parsed from a track JSON object, and
 * converts it into a React Native map. The result has the shape {attributes: {isrc, uri,
 * durationInMillis, artwork: [{width, height, url}]}}.
 */
package com.sp3;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotifySong {
    public JSONArray artwork;
    public String isrc;
    public String uri;
    public int durationInMillis;

    SpotifySong(String isrc, String uri, int durationInMillis, JSONArray artwork) {
        this.isrc = isrc;
        this.uri = uri;
        this.durationInMillis = durationInMillis;
        this.artwork = artwork;
    }

    /**
     * A missing "uri" or "duration_ms" throws JSONException. The duration is read as a string and
     * then parsed, so 215000 becomes "215000" and then 215000. A fractional value such as 215000.5
     * makes parseInt throw NumberFormatException instead.
     */
    SpotifySong(String isrc, JSONObject track) throws JSONException {
        this(isrc,
                track.getString("uri"),
                Integer.parseInt(track.getString("duration_ms")),
                null
        );

        // A missing "album" or "images" key leaves artwork null.
        try {
            artwork = track.getJSONObject("album").getJSONArray("images");
        } catch (JSONException ex) {
            // album images are optional
        }
    }

    /**
     * Builds a fresh map on every call and never changes the fields.
     */
    public WritableMap getWritableMap() {
        WritableMap attributes = new WritableNativeMap();
        attributes.putString("isrc", isrc);
        attributes.putString("uri", uri);
        attributes.putInt("durationInMillis", durationInMillis);

        WritableArray artworkMapArray = new WritableNativeArray();
        JSONObject artworkInfo;
        if (artwork != null) {
            for (int i = 0; i < artwork.length(); i++) {
                try {
                    // An image entry that lacks width, height or url is dropped whole rather than
                    // pushed half-filled.
                    artworkInfo = artwork.getJSONObject(i);
                    WritableMap artworkMap = new WritableNativeMap();
                    artworkMap.putInt("width", artworkInfo.getInt("width"));
                    artworkMap.putInt("height", artworkInfo.getInt("height"));
                    artworkMap.putString("url", artworkInfo.getString("url"));
                    artworkMapArray.pushMap(artworkMap);
                } catch (Exception ignored) {}
            }
        }
        // Always present; it is empty when artwork is null or every entry was skipped.
        attributes.putArray("artwork", artworkMapArray);

        WritableMap ret = new WritableNativeMap();
        ret.putMap("attributes", attributes);

        return ret;
    }
}
