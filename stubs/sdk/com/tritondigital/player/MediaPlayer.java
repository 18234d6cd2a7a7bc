package com.tritondigital.player;

import android.os.Bundle;

/**
 * Stand-in for the Triton Digital player SDK's player (not served by any registry): its states and
 * listeners.
 */
public abstract class MediaPlayer {
    public static final int STATE_CONNECTING = 201;
    public static final int STATE_ERROR = 202;
    public static final int STATE_PLAYING = 203;
    public static final int STATE_RELEASED = 204;
    public static final int STATE_STOPPED = 205;

    public interface OnCuePointReceivedListener {
        void onCuePointReceived(MediaPlayer player, Bundle cuePoint);
    }

    public interface OnStateChangedListener {
        void onStateChanged(MediaPlayer player, int state);
    }

    protected OnCuePointReceivedListener _cuePointListener;
    protected OnStateChangedListener _stateListener;

    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {
        _cuePointListener = listener;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        _stateListener = listener;
    }

    public abstract void play();

    public abstract void stop();

    public abstract void release();

    public abstract int getState();

    public abstract int getErrorCode();

    public abstract void setVolume(float volume);
}
