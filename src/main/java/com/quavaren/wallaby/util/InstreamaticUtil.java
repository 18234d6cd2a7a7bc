/*
 * Wraps one Adman ad instance so a caller can preload a voice ad, ask for it to play at any
 * moment, and learn through InstreamaticListener whether an ad ran. setSettings builds the request
 * and starts a preload. Adman events then reach onAdmanEvent, which records in adLoaded and
 * lastEvent whether a result is waiting. playAd consumes that result, or sets playWhenLoaded so
 * that the next result plays it. A completed, empty or failed result starts a new preload, a
 * permanent loss of audio focus skips the ad and preloads again, and onDestroy tears everything
 * down.
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.instreamatic.adman.Adman;
import com.instreamatic.adman.AdmanRequest;
import com.instreamatic.adman.Region;
import com.instreamatic.adman.Type;
import com.instreamatic.adman.event.AdmanEvent;
import com.instreamatic.adman.view.generic.DefaultAdmanView;
import com.instreamatic.adman.voice.AdmanVoice;
import com.quavaren.wallaby.data.InstreamaticSettings;

import java.util.Locale;

public class InstreamaticUtil implements AudioManager.OnAudioFocusChangeListener, AdmanEvent.Listener {
    private static final String TAG = InstreamaticUtil.class.getSimpleName();

    public interface InstreamaticListener {
        /**
         * played is true when an ad completed or the server returned no ad (NONE). It is false
         * when no Adman instance exists or loading FAILED.
         */
        void onInstreamaticComplete(boolean played);
    }

    private final Context context;
    /**
     * Decides whether setSettings binds a DefaultAdmanView alongside the voice module.
     */
    private final boolean canShowView;
    private Adman adman;
    private AdmanVoice admanVoice;
    private DefaultAdmanView admanView;

    private InstreamaticSettings settings;

    /**
     * True once a preload has produced a result (READY, NONE or FAILED) that playAd has not yet
     * consumed; STARTED clears it.
     */
    private boolean adLoaded;
    /**
     * A play request made before any result existed, served from onAdmanEvent.
     */
    private boolean playWhenLoaded;
    /**
     * playAd branches on this to decide whether to start, report an empty result or report a
     * failure.
     */
    private AdmanEvent.Type lastEvent;

    private final InstreamaticListener listener;

    public InstreamaticUtil(Context context, boolean canShowView, InstreamaticListener listener) {
        Log.d(TAG, "created canShowView = " + canShowView);
        this.context = context;
        this.canShowView = canShowView;
        this.listener = listener;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        String focusName = "";
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusName = "AUDIOFOCUS_GAIN";
                break;
            // Only a permanent loss acts: the ad is skipped, the instance reset and a fresh ad
            // preloaded. Transient losses are only logged.
            case AudioManager.AUDIOFOCUS_LOSS:
                focusName = "AUDIOFOCUS_LOSS";
                adman.skip();
                adman.reset();
                adman.preload();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusName = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusName = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;
        }
        Log.d(TAG, "onAudioFocusChange: " + focusName + " (" + focusChange + ")");
    }

    @Override
    public void onAdmanEvent(AdmanEvent event) {
        Log.d(TAG, "onAdmanEvent: " + event.getType().name());
        lastEvent = event.getType();
        switch (event.getType()) {
            case NONE:
                adLoaded = true;
                break;
            case READY:
                adLoaded = true;
                break;
            case FAILED:
                adLoaded = true;
                break;
            case STARTED:
                adLoaded = false;
                break;
            // STARTED already cleared adLoaded, so this preload is what makes a later playAd
            // possible.
            case COMPLETED:
                if (listener != null) {
                    listener.onInstreamaticComplete(true);
                }
                adman.preload();
                break;
        }
        // Example: playAd during a preload sets playWhenLoaded. The later READY sets adLoaded, so
        // this branch clears the flag and calls playAd, which starts the ad.
        if (playWhenLoaded && adLoaded) {
            playWhenLoaded = false;
            playAd();
        }
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (adman != null) {
            adman.skip();
            adman.reset();
            // The ad is skipped and reset before its modules are unbound. Nulling adman makes
            // later playAd calls report false.
            adman.unbindModule(admanVoice);
            if (admanView != null) {
                admanView.close();
                adman.unbindModule(admanView);
                admanView = null;
            }
            adman = null;
            admanVoice = null;
        }
        // Clearing settings lets a later setSettings with equal values rebuild instead of
        // returning early.
        settings = null;
    }

    public void playAd() {
        if (adman == null) {
            Log.d(TAG, "playAd adman = null");
            if (listener != null) {
                listener.onInstreamaticComplete(false);
            }
        } else {
            Log.d(TAG, "playAd loaded = " + adLoaded);
            if (adLoaded) {
                // Marks the result as used, so a second call before the next preload waits for a
                // new event.
                adLoaded = false;
                switch (lastEvent) {
                    case READY:
                        adman.sendCanShow();
                        adman.start();
                        break;
                    case NONE:
                        adman.sendCanShow();
                        if (listener != null) {
                            listener.onInstreamaticComplete(true);
                        }
                        adman.preload();
                        break;
                    case FAILED:
                        if (listener != null) {
                            listener.onInstreamaticComplete(false);
                        }
                        adman.preload();
                        break;
                }
            } else {
                playWhenLoaded = true;
            }
        }
    }

    public void setSettings(InstreamaticSettings settings) {
        // Equal settings keep the current instance and any preloaded ad.
        if (this.settings != null && this.settings.equals(settings)) {
            Log.d(TAG, "setSettings matched existing settings");
            return;
        }

        Log.d(TAG, "setSettings new settings");
        this.settings = settings;
        if (adman != null) {
            // The old instance is torn down, but admanVoice and admanView are kept and rebound to
            // the new one.
            adLoaded = false;
            adman.skip();
            adman.reset();
            adman.unbindModule(admanVoice);
            if (admanView != null) {
                admanView.close();
                adman.unbindModule(admanView);
            }
            adman = null;
        }
        try {
            // A null siteId becomes a non-numeric string, so Integer.valueOf throws
            // NumberFormatException, an IllegalArgumentException caught below; adman then stays
            // null and playAd reports false. adType is upper-cased with Locale.US so the device
            // locale cannot change its letters.
            AdmanRequest request = new AdmanRequest.Builder()
                    .setSiteId(Integer.valueOf(settings.siteId != null ? settings.siteId : "bad site id"))
                    .setRegion(Region.valueOf(settings.region != null ? settings.region : "GLOBAL"))
                    .setType(Type.valueOf(settings.adType != null ? settings.adType.toUpperCase(Locale.US) : "VOICE"))
                    .build();

            adman = new Adman(context, request);
            if (admanVoice == null) {
                admanVoice = new AdmanVoice(context);
            }
            adman.bindModule(admanVoice);
            if (canShowView) {
                if (admanView == null) {
                    admanView = new DefaultAdmanView(context);
                }
                adman.bindModule(admanView);
            }
            // The listener is added before preload so that this preload's result reaches
            // onAdmanEvent.
            adman.addListener(this);
            adman.preload();
        } catch (IllegalArgumentException e) {
            // site ID or region malformed
            Log.w(TAG, "Error created adman", e);
        }
    }
}
