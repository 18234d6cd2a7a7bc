package com.nielsen.app.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the Nielsen App SDK (audience measurement, not served by any registry): it
 * measures nothing and logs, under the tag "AppSdk", each call it gets.
 */
public class AppSdk {
    private static final String TAG = "AppSdk";

    public AppSdk(Context context, JSONObject appInfo, IAppNotifier notifier) {
        Log.i(TAG, "created: " + appInfo);
    }

    public void play(JSONObject channelInfo) {
        Log.i(TAG, "play: " + channelInfo);
    }

    public void loadMetadata(JSONObject metadata) {
        Log.i(TAG, "loadMetadata: " + metadata);
    }

    public void setPlayheadPosition(long position) {
        Log.i(TAG, "setPlayheadPosition: " + position);
    }

    public void stop() {
        Log.i(TAG, "stop");
    }

    public void close() {
        Log.i(TAG, "close");
    }
}
