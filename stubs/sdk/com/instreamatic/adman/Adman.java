package com.instreamatic.adman;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.instreamatic.adman.event.AdmanEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Instreamatic's Adman SDK (not served by any registry): plays no ad. preload answers
 * READY and start answers STARTED then COMPLETED, each through the registered listeners on the main
 * looper; skip drops what is pending. It keeps the modules bound to it.
 */
public class Adman {
    private final List<AdmanEvent.Listener> _listeners = new ArrayList<>();
    private final List<Object> _modules = new ArrayList<>();
    private final Handler _handler = new Handler(Looper.getMainLooper());

    public Adman(Context context, AdmanRequest request) {
    }

    public void addListener(AdmanEvent.Listener listener) {
        _listeners.add(listener);
    }

    public void bindModule(Object module) {
        _modules.add(module);
    }

    public void unbindModule(Object module) {
        _modules.remove(module);
    }

    public void preload() {
        send(AdmanEvent.Type.READY);
    }

    public void sendCanShow() {
        // nothing is shown, so nothing waits for this
    }

    public void start() {
        send(AdmanEvent.Type.STARTED);
        send(AdmanEvent.Type.COMPLETED);
    }

    public void skip() {
        _handler.removeCallbacksAndMessages(null);
    }

    public void reset() {
        // no ad state is kept beyond the pending events
    }

    private void send(final AdmanEvent.Type type) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                for (AdmanEvent.Listener listener : new ArrayList<>(_listeners)) {
                    listener.onAdmanEvent(new AdmanEvent(type));
                }
            }
        });
    }
}
