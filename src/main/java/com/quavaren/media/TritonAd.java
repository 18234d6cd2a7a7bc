/*
 * Represents an ad cue point received as an Android Bundle, stamped with the time it played and
 * the stream it came from. It round-trips through JSON with short keys: c for the cue point
 * converted key by key, t for epoch milliseconds, p for the stream name and d for the stream id.
 * Equality rests on cue point contents alone, which SongManager relies on when it skips a repeat
 * at the head of a list or removes an ad. Static helpers convert bundles to and from JSON and
 * compare them deeply.
 */
package com.quavaren.media;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.collection.ArraySet;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TritonAd extends PlaylistItem {

    private static final String TAG = "TritonAd";

    private final Bundle _cuePoint;
    private final Date _playedAt;
    private final String _streamName;
    private final int _streamId;

    /**
     * Stamps the ad with the current time.
     */
    public TritonAd(Bundle cuePoint, String streamName, int streamId) {
        this(cuePoint, new Date(), streamName, streamId);
    }


    public TritonAd(Bundle cuePoint, Date playedAt, String streamName, int streamId) {
        _cuePoint = cuePoint;
        _playedAt = playedAt;
        _streamName = streamName;
        _streamId = streamId;
    }

    /**
     * Restores an ad written by toJson. A missing c, t or p key throws JSONException, while a
     * missing d gives stream id 0.
     */
    TritonAd(JSONObject json) throws JSONException {
        this(jsonToBundle(json.getJSONObject("c")), new Date(json.getLong("t")),
                json.getString("p"), json.optInt("d", 0));
    }

    @Override
    int getPlaylistItemType() {
        return 3;
    }

    public Bundle getCuePoint() {
        return _cuePoint;
    }

    @Override
    public Date getPlayedAt() {
        return _playedAt;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("c", bundleToJson(_cuePoint))
                .put("t", _playedAt.getTime())
                .put("d", _streamId)
                .put("p", _streamName);
    }

    /**
     * Played time, stream name and stream id are ignored, so the same cue point heard twice counts
     * as one ad.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TritonAd tritonAd = (TritonAd) o;

        return equalBundles(_cuePoint, tritonAd._cuePoint);
    }

    @Override
    public int hashCode() {
        // Equal cue points hold the same keys, so equal ads hash alike.
        return _cuePoint.keySet().hashCode();
    }

    private static JSONObject bundleToJson(Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();
        // From KitKat on, the platform's JSONObject.wrap is used; older releases use the local
        // wrap below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            for (String key : bundle.keySet()) {
                json.put(key, JSONObject.wrap(bundle.get(key)));
            }
        } else {
            for (String key : bundle.keySet()) {
                // When wrap returns null for a value, put with a null value leaves that key out of
                // the object.
                json.put(key, wrap(bundle.get(key)));
            }
        }
        return json;
    }

    /**
     * Rebuilds a flat bundle. Numbers become an int when they are whole and fit an int, otherwise
     * a double. Every other value is stored as its string form, so nested objects come back as
     * strings.
     */
    private static Bundle jsonToBundle(JSONObject json) {
        Bundle bundle = new Bundle(json.length());
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Double doubleValue = json.optDouble(key);
            int intValue = json.optInt(key, Integer.MIN_VALUE);
            String stringValue = json.optString(key);
            Log.d(TAG, "jsonToBundle " + key + ": " + stringValue + " / " + doubleValue + " / " + intValue);
            // optDouble yields NaN for values that are not numbers, which sends them to the string
            // branch.
            if (!doubleValue.isNaN()) {
                // Example: 5 gives int 5 and double 5.0, so putInt. 2.5 gives int 2, so putDouble
                // 2.5. 1e10 casts to a different int, so it stays a double.
                if (intValue == doubleValue) {
                    bundle.putInt(key, intValue);
                } else {
                    bundle.putDouble(key, doubleValue);
                }
            } else if (stringValue != null) {
                bundle.putString(key, stringValue);
            }
        }
        return bundle;
    }

    /**
     * Checks that the sizes match, then that every key of either bundle is present in both with
     * equal values. Nested bundles are compared recursively, and a null matches only null.
     */
    private static boolean equalBundles(Bundle one, Bundle two) {
        if (one.size() != two.size())
            return false;

        // Iterating the union of both key sets catches a key present on one side only.
        Set<String> keys = new ArraySet<>(one.keySet());
        keys.addAll(two.keySet());
        for (String key : keys) {
            if (one.containsKey(key) && two.containsKey(key)) {
                Object valueOne = one.get(key);
                Object valueTwo = two.get(key);
                // nested bundles are compared by content, not by identity
                if (valueOne instanceof Bundle && valueTwo instanceof Bundle) {
                    if (!equalBundles((Bundle) valueOne, (Bundle) valueTwo)) {
                        return false;
                    }
                } else if (valueOne == null) {
                    if (valueTwo != null) {
                        return false;
                    }
                } else if (!valueOne.equals(valueTwo)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts a value for JSON on older API levels. Null becomes JSONObject.NULL; JSON values,
     * boxed primitives and strings pass through; collections and maps are converted; other java.*
     * objects become their toString. Anything else, or a conversion that throws, yields null.
     */
    private static Object wrap(Object o) {
        if (o == null) {
            return JSONObject.NULL;
        }
        if (o instanceof JSONArray || o instanceof JSONObject) {
            return o;
        }
        if (o.equals(JSONObject.NULL)) {
            return o;
        }
        try {
            if (o instanceof Collection) {
                return new JSONArray((Collection) o);
            } else if (o instanceof Map) {
                return new JSONObject((Map) o);
            } else if (o instanceof Boolean ||
                    o instanceof Byte ||
                    o instanceof Character ||
                    o instanceof Double ||
                    o instanceof Float ||
                    o instanceof Integer ||
                    o instanceof Long ||
                    o instanceof Short ||
                    o instanceof String) {
                return o;
            } else if (o.getClass().getPackage().getName().startsWith("java.")) {
                return o.toString();
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
