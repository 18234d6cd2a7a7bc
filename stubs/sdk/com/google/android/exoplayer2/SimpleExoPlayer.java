package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for ExoPlayer 2's player (a renderer and a device): prepare opens the media source's
 * DataSource, made by its factory, on a background thread and reads the stream through it, so the
 * app's own data sources do the reading. Listeners hear BUFFERING, then READY once data comes,
 * ENDED at the end of the data and onPlayerError on any failure of the source, on the thread
 * that made the player. No audio is rendered: the position is the time spent ready and playing.
 */
public class SimpleExoPlayer implements Player {
    private final Handler _handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final CopyOnWriteArraySet<EventListener> _listeners = new CopyOnWriteArraySet<>();
    private int _state = STATE_IDLE;
    private boolean _playWhenReady;
    private int _generation;
    private Thread _loader;
    private long _positionMs;
    private long _playingSinceNanos = -1;

    SimpleExoPlayer() {
    }

    @Override
    public void addListener(EventListener listener) {
        _listeners.add(listener);
    }

    public void prepare(final MediaSource mediaSource) {
        stopLoading();
        _positionMs = 0;
        setState(STATE_BUFFERING);
        final int generation = _generation;
        final DataSource dataSource = mediaSource.getDataSourceFactory().createDataSource();
        _loader = new Thread("SimpleExoPlayer") {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    dataSource.open(new DataSpec(mediaSource.getUri()));
                    boolean ready = false;
                    while (!isInterrupted() && dataSource.read(buffer, 0, buffer.length) != C.RESULT_END_OF_INPUT) {
                        if (!ready) {
                            ready = true;
                            // READY comes with the first bytes read, where ExoPlayer waits until
                            // enough media is buffered to play.
                            post(generation, STATE_READY, null);
                        }
                    }
                    if (!isInterrupted()) {
                        post(generation, STATE_ENDED, null);
                    }
                } catch (IOException | RuntimeException e) {
                    post(generation, STATE_IDLE, e);
                } finally {
                    try {
                        dataSource.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        };
        _loader.start();
    }

    private void post(final int generation, final int state, final Exception error) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != _generation) {
                    return;
                }
                if (error != null) {
                    setState(STATE_IDLE);
                    for (EventListener listener : _listeners) {
                        listener.onPlayerError(new ExoPlaybackException(error));
                    }
                } else {
                    setState(state);
                }
            }
        });
    }

    /** The position moves on while ready and playing. */
    private void updateClock(boolean playing) {
        if (_playingSinceNanos >= 0) {
            _positionMs += (System.nanoTime() - _playingSinceNanos) / 1000000;
        }
        _playingSinceNanos = playing ? System.nanoTime() : -1;
    }

    private void setState(int state) {
        updateClock(state == STATE_READY && _playWhenReady);
        if (state != _state) {
            _state = state;
            for (EventListener listener : _listeners) {
                listener.onPlayerStateChanged(_playWhenReady, state);
            }
        }
    }

    private void stopLoading() {
        _generation++;
        // The loading thread stops at its next read and closes its data source
        if (_loader != null) {
            _loader.interrupt();
            _loader = null;
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady != _playWhenReady) {
            _playWhenReady = playWhenReady;
            updateClock(_state == STATE_READY && playWhenReady);
            for (EventListener listener : _listeners) {
                listener.onPlayerStateChanged(playWhenReady, _state);
            }
        }
    }

    public boolean getPlayWhenReady() {
        return _playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return _state;
    }

    public long getCurrentPosition() {
        return _positionMs + (_playingSinceNanos >= 0 ? (System.nanoTime() - _playingSinceNanos) / 1000000 : 0);
    }

    /** Live streams have no duration. */
    public long getDuration() {
        // Always unset here, even for finite media, whose duration ExoPlayer reports once it is
        // known.
        return C.TIME_UNSET;
    }

    /**
     * Only the clock moves and the stream reads on, whereas ExoPlayer rebuffers from the new
     * position.
     */
    public void seekTo(long positionMs) {
        _positionMs = positionMs;
        if (_playingSinceNanos >= 0) {
            _playingSinceNanos = System.nanoTime();
        }
    }

    /** No audio is rendered, so the volume changes nothing. */
    public void setVolume(float volume) {
    }

    public void stop() {
        stopLoading();
        setState(STATE_IDLE);
    }

    public void release() {
        stopLoading();
        _listeners.clear();
        _state = STATE_IDLE;
    }
}
