/*
 * Builds a Volley GET request to the iTunes search API for a song's artist and title, and turns
 * the JSON reply into an album-art link for the listener. A reply that is not an object with a
 * results array becomes a ParseError for the error listener. getSong lets the caller match a reply
 * to its song.
 */
package com.quavaren.media.volley;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.media.Song;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up an album-art link for a song's artist and title in the iTunes search API. The link is
 * null when nothing is found.
 */
public class AlbumArtLinkRequest extends Request<String> {
    private static final String SEARCH_URL = "http://itunes.apple.com/search";

    private final Song _song;
    private final Response.Listener<String> _listener;

    public AlbumArtLinkRequest(Song song, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The term joins artist and title with a space, so a song with no artist gives a term that
        // starts with a space. limit=1 asks for a single result.
        super(Method.GET, Uri.parse(SEARCH_URL).buildUpon()
                .appendQueryParameter("term", song.getArtistName() + " " + song.getTitle())
                .appendQueryParameter("entity", "song")
                .appendQueryParameter("limit", "1")
                .build().toString(), errorListener);
        _song = song;
        _listener = listener;
    }

    public Song getSong() {
        return _song;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            JSONArray results = new JSONObject(new String(response.data, StandardCharsets.UTF_8)).getJSONArray("results");
            // An empty results array, or a first result without artworkUrl100, gives a null link
            // that is still delivered as a success. The HTTP cache headers are kept so Volley can
            // cache the reply.
            String link = results.length() == 0 ? null : results.getJSONObject(0).optString("artworkUrl100", null);
            return Response.success(link, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        _listener.onResponse(response);
    }
}
