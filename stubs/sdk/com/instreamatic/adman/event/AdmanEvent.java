package com.instreamatic.adman.event;

/**
 * Stand-in for Instreamatic's ad events.
 */
public class AdmanEvent {
    public enum Type {
        NONE,
        READY,
        FAILED,
        STARTED,
        COMPLETED,
    }

    public interface Listener {
        void onAdmanEvent(AdmanEvent event);
    }

    private final Type _type;

    public AdmanEvent(Type type) {
        _type = type;
    }

    public Type getType() {
        return _type;
    }
}
