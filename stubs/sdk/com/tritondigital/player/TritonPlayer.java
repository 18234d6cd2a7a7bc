package com.tritondigital.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for the Triton Digital player (a renderer and a streaming service): it plays nothing.
 * play moves through CONNECTING to PLAYING, or to ERROR when the settings name no station mount;
 * stop gives STOPPED; each reaches the listener on the main looper. release gives RELEASED at once,
 * and no state after it.
 * Cue points come from the stream, which the stand-in does not have.
 */
public class TritonPlayer extends MediaPlayer {
    public static final int ERROR_NO_MOUNT = 1;

    private final Bundle _settings;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private int _state = STATE_STOPPED;
    private int _errorCode;

    public TritonPlayer(Context context, Bundle settings) {
        _settings = settings;
    }

    public static String debugErrorToStr(int errorCode) {
        return errorCode == ERROR_NO_MOUNT ? "No station mount" : "Unknown error " + errorCode;
    }

    public Bundle getSettings() {
        return _settings;
    }

    /** The listener hears the state later, on the main looper, unless the player is released by then. */
    private void setState(final int state) {
        _state = state;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_state != STATE_RELEASED && _stateListener != null) {
                    _stateListener.onStateChanged(TritonPlayer.this, state);
                }
            }
        });
    }

    @Override
    public void play() {
        if (_state == STATE_RELEASED) {
            return;
        }
        setState(STATE_CONNECTING);
        if (TextUtils.isEmpty(_settings.getString("station_mount"))) {
            _errorCode = ERROR_NO_MOUNT;
            setState(STATE_ERROR);
        } else {
            setState(STATE_PLAYING);
        }
    }

    @Override
    public void stop() {
        if (_state != STATE_RELEASED && _state != STATE_STOPPED) {
            setState(STATE_STOPPED);
        }
    }

    @Override
    public void release() {
        if (_state != STATE_RELEASED) {
            _state = STATE_RELEASED;
            if (_stateListener != null) {
                _stateListener.onStateChanged(this, STATE_RELEASED);
            }
        }
    }

    @Override
    public int getState() {
        return _state;
    }

    @Override
    public int getErrorCode() {
        return _errorCode;
    }

    /** Nothing plays, so the volume changes nothing. */
    @Override
    public void setVolume(float volume) {
    }
}
