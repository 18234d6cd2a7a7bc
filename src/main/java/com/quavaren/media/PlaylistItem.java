package com.quavaren.media;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for played items. The natural order is newest first.
 */
public abstract class PlaylistItem implements Comparable<PlaylistItem> {
    /**
     * Implementing classes should use this method to get the date the PlaylistItem was played.
     * @return the date the PlaylistItem was played
     */
    public abstract Date getPlayedAt();

    /**
     * This should return the playlist item type: 1 for a song, 2 for a DFP ad
     * or 3 for a Triton ad.
     *
     * @return the constant value of the playlist item type
     */
    abstract int getPlaylistItemType();

    /**
     * Convert a {@link PlaylistItem} to JSON.
     *
     * @return The {@link PlaylistItem} as a {@link JSONObject}
     * @throws JSONException
     */
    abstract JSONObject toJson() throws JSONException;

    /**
     * Adds the type key that fromJson reads to pick the subclass.
     */
    final JSONObject toJsonWithType() throws JSONException {
        JSONObject object = toJson();
        object.put("playlist_item_type", getPlaylistItemType());
        return object;
    }

    static PlaylistItem fromJson(JSONObject json) {
        try {
            // Entries without a type key are read as songs.
            int type = 1;
            if (json.has("playlist_item_type")) {
                type = json.getInt("playlist_item_type");
            }

            // An unknown type or a JSONException yields null, so callers must handle null.
            switch (type) {
                case 1:
                    return new Song(json);
                case 2:
                    return new DfpAd(json);
                case 3:
                    return new TritonAd(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public int compareTo(PlaylistItem playlistItem) {
        // The negation reverses date order, so later play times sort first; a null date would
        // throw.
        return -getPlayedAt().compareTo(playlistItem.getPlayedAt());
    }
}
