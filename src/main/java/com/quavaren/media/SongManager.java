/*
 * Keeps a history of played items for each station and stores each station's list as a JSON array
 * string in private shared preferences, keyed by station id. The constructor loads and sorts every
 * stored list once and deletes entries that fail to parse. After that, reads come from the
 * in-memory map. Each add or removal rewrites that station's entry through savePlaylist. Adds put
 * the newest item at the head, cap the list at 25 and announce the change with a local broadcast;
 * a service-pack id of 0 means all stations for reads and removals.
 */
package com.quavaren.media;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SongManager {

    private static final String TAG = "SongManager";

    private static volatile SongManager instance;

    /**
     * Uses double-checked locking on the volatile field, and only the first call's context builds
     * the instance; later context arguments are ignored.
     */
    public static SongManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SongManager.class) {
                if (instance == null) {
                    instance = new SongManager(context);
                }
            }
        }
        return instance;
    }

    private final LocalBroadcastManager _broadcastManager;
    private final SharedPreferences _playlistPreferences;

    /**
     * Maps station id to its item list. getPlaylistItems(String) hands out these same list
     * objects, so a caller that changes one changes the cache.
     */
    private final HashMap<String, ArrayList<PlaylistItem>> _playlists;

    private SongManager(Context context) {
        _broadcastManager = LocalBroadcastManager.getInstance(context);
        _playlistPreferences = context.getSharedPreferences("playlist", Context.MODE_PRIVATE);
        ArrayList<String> invalid = new ArrayList<String>();
        Map<String,?> prefs = _playlistPreferences.getAll();
        _playlists = new HashMap<String, ArrayList<PlaylistItem>>(prefs.size());
        for (String key: prefs.keySet()) {
            // Each stored value is read as a string, which is the form savePlaylist writes.
            String value = (String) prefs.get(key);
            try {
                JSONArray array = new JSONArray(value);
                ArrayList<PlaylistItem> items = new ArrayList<PlaylistItem>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    PlaylistItem item = PlaylistItem.fromJson(array.getJSONObject(i));
                    // Items that fromJson could not build are dropped instead of failing the whole
                    // station.
                    if (item != null) {
                        items.add(item);
                    }
                }
                Collections.sort(items);
                _playlists.put(key, items);
            } catch (JSONException e) {
                // A station whose JSON cannot be parsed is not loaded; its key is deleted from
                // storage below, in one editor apply after the loop.
                invalid.add(key);
            }
        }
        if (invalid.size() > 0) {
            SharedPreferences.Editor editor = _playlistPreferences.edit();
            for (String key: invalid) {
                editor.remove(key);
            }
            editor.apply();
        }
    }

    public ArrayList<PlaylistItem> getPlaylistItems(String stationId) {
        return _playlists.containsKey(stationId) ?
                _playlists.get(stationId) : new ArrayList<PlaylistItem>(0);
    }

    /**
     * Zero merges every station into a new sorted list. Any other id reads that station's list,
     * keyed by the id's decimal string.
     */
    public ArrayList<PlaylistItem> getPlaylistItems(int servicePackId) {
        if (servicePackId != 0) {
            return getPlaylistItems(String.valueOf(servicePackId));
        }
        ArrayList<PlaylistItem> union = new ArrayList<PlaylistItem>();
        for (ArrayList<PlaylistItem> items: _playlists.values()) {
            union.addAll(items);
        }
        Collections.sort(union);
        return union;
    }

    public void addToPlaylist(String stationId, PlaylistItem item) {
        ArrayList<PlaylistItem> list = _playlists.get(stationId);
        if (list == null) {
            // Capacity 26 leaves room for the insert that happens before trimming.
            list = new ArrayList<PlaylistItem>(26);
            _playlists.put(stationId, list);
        }
        // Only the current head is compared. The same item played twice in a row is stored once,
        // but it can reappear after something else plays.
        if (list.size() == 0 || !item.equals(list.get(0))) {
            list.add(0, item);
            // Trims from the tail, which is the oldest end: with 25 items, inserting a 26th and
            // then removing index 25 drops the last one.
            while (list.size() > 25) {
                list.remove(25);
            }
            savePlaylist(stationId, list);
            Log.d(TAG, "About to broadcast: " + Uri.fromParts("quavaren-playlist", stationId, null));
            // Receivers get this action with a quavaren-playlist URI whose scheme-specific part is
            // the station id; nothing is saved or sent when the item matches the head.
            _broadcastManager.sendBroadcast(new Intent("com.quavaren.media.ACTION_PLAYLIST_CHANGED",
                    Uri.fromParts("quavaren-playlist", stationId, null)));
        }
    }

    public void addToPlaylist(int servicePackId, PlaylistItem item) {
        addToPlaylist(String.valueOf(servicePackId), item);
    }

    /**
     * Only TritonAd or DfpAd items are removed. list.remove drops the first entry equal to the
     * item, and the station is saved only when one was found.
     */
    public boolean removeEmptyAd(String stationId, PlaylistItem item) {
        if (item instanceof TritonAd || item instanceof DfpAd) {
            ArrayList<PlaylistItem> list = _playlists.get(stationId);
            if (list != null && list.remove(item)) {
                Log.d(TAG, "removing empty ad from stream " + stationId + ": " + item.getPlayedAt());
                savePlaylist(stationId, list);
                return true;
            }
        }
        Log.d(TAG, "did not remove empty ad from stream " + stationId + ": " + item.getPlayedAt());
        return false;
    }

    public void removeEmptyAd(int servicePackId, PlaylistItem item) {
        if (servicePackId != 0) {
            removeEmptyAd(String.valueOf(servicePackId), item);
        } else {
            // With id 0, stations are tried in map order and the search stops after the first
            // removal.
            for (String id: _playlists.keySet()) {
                if (removeEmptyAd(id, item)) return;
            }
        }
    }

    private void savePlaylist(String stationId, ArrayList<PlaylistItem> list) {
        JSONArray array = new JSONArray();
        for (PlaylistItem item: list) {
            try {
                // An item that fails to serialize is left out of the stored array instead of
                // aborting the save.
                array.put(item.toJsonWithType());
            } catch (JSONException e) {
            }
        }
        _playlistPreferences.edit()
                .putString(stationId, array.toString()).apply();
    }
}
