package com.urbanairship;

import android.os.Handler;
import android.os.Looper;

import com.urbanairship.push.PushManager;

/**
 * Stand-in for the Urban Airship SDK (not served by any registry): one shared instance that is
 * ready at once and answers on the main looper, with a push manager that keeps the device's tags.
 */
public class UAirship {
    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static final UAirship __shared = new UAirship();

    private final PushManager _pushManager = new PushManager();

    public static void shared(final OnReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAirshipReady(__shared);
            }
        });
    }

    public static UAirship shared() {
        return __shared;
    }

    public PushManager getPushManager() {
        return _pushManager;
    }
}
