package com.quavaren.media;

import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A DFP ad announced by a stream's ad feed: the ad unit, its size and the cart that played it.
 * Equality depends on those three, not on time or stream.
 */
public class DfpAd extends PlaylistItem {
    private static final String TAG = "DfpAd";

    private final String _adUnit;
    private final String _size;
    private final String _cart;
    private final Date _playedAt;
    private final String _streamName;
    private final int _streamId;

    private DfpAd(String adUnit, String size, String cart, Date playedAt, String streamName, int streamId) {
        _adUnit = adUnit;
        _size = size;
        _cart = cart;
        _playedAt = playedAt;
        _streamName = streamName;
        _streamId = streamId;
    }

    /**
     * Reads what {@link #toJson()} writes; u and t are required.
     */
    DfpAd(JSONObject json) throws JSONException {
        // Size, cart and stream name come back null and the stream id 0 when absent.
        this(json.getString("u"), json.optString("z", null), json.optString("c", null),
                new Date(json.getLong("t")), json.optString("p", null), json.optInt("d", 0));
    }

    /**
     * The feed is a JSON object with "ad_unit" and optional "size" and "cart".
     *
     * @return the ad, or null for a null feed or one without an ad unit
     */
    public static DfpAd parseFeed(String response, String streamName, int streamId) {
        if (response == null) {
            return null;
        }
        try {
            JSONObject feed = new JSONObject(response);
            // Without a fallback an absent ad unit reads as empty, so the empty check rejects it.
            String adUnit = feed.optString("ad_unit");
            if (TextUtils.isEmpty(adUnit)) {
                return null;
            }
            // The played time is when the feed was parsed; the feed carries no time.
            return new DfpAd(adUnit, feed.optString("size", null), feed.optString("cart", null), new Date(), streamName, streamId);
        } catch (JSONException e) {
            Log.w(TAG, "Unusable DFP ad feed: " + e.getMessage());
            return null;
        }
    }

    public String getAdUnit() {
        return _adUnit;
    }

    public String getSize() {
        return _size;
    }

    public String getCart() {
        return _cart;
    }

    @Override
    public Date getPlayedAt() {
        return _playedAt;
    }

    @Override
    int getPlaylistItemType() {
        // Song returns 1.
        return 2;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // The keys must match the JSON constructor; putOpt leaves out nulls, which that
        // constructor restores as null.
        return new JSONObject()
                .put("u", _adUnit)
                .putOpt("z", _size)
                .putOpt("c", _cart)
                .put("t", _playedAt.getTime())
                .put("d", _streamId)
                .putOpt("p", _streamName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DfpAd dfpAd = (DfpAd) o;

        // The ad unit is compared with equals, so it must not be null.
        return _adUnit.equals(dfpAd._adUnit) && TextUtils.equals(_size, dfpAd._size) && TextUtils.equals(_cart, dfpAd._cart);
    }

    @Override
    public int hashCode() {
        // Uses only the ad unit, which equals always compares, so equal ads hash alike.
        return _adUnit.hashCode();
    }
}
