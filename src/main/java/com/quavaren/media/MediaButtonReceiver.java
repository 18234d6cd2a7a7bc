/*
 * Passes media-button broadcasts to the MediaService last stored in a static field. It drops them
 * while no service is set or when the action differs.
 */
package com.quavaren.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MediaButtonReceiver extends BroadcastReceiver {
    /**
     * This field is static so the receiver instance that the system creates can reach the service;
     * storing null stops forwarding.
     */
    private static MediaService __mediaService;

    public static void setMediaService(MediaService mediaService) {
        __mediaService = mediaService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(MediaButtonReceiver.class.getSimpleName(), "onReceive " + Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()));
        if (__mediaService != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            __mediaService.handleMediaKey(intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
        }
    }
}
