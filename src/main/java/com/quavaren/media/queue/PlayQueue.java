/*
 * Holds one process-wide queue of items and a cursor into it. setItems replaces the whole queue
 * with a copy and a starting index. Navigation and reads lock on the instance so the list and
 * position are always seen together. Before the first setItems the position is -1 and current
 * returns null.
 */
package com.quavaren.media.queue;

import java.util.ArrayList;
import java.util.List;

public class PlayQueue {
    private static volatile PlayQueue instance;

    public static PlayQueue getInstance() {
        if (instance == null) {
            synchronized (PlayQueue.class) {
                if (instance == null) {
                    instance = new PlayQueue();
                }
            }
        }
        return instance;
    }

    private List<QueueItem> _items;
    private int _position = -1;

    private PlayQueue() {
    }

    /**
     * The index is checked before locking and must fall within the list, so an empty list is
     * always rejected. The copy keeps later changes to the caller's list out of the queue.
     */
    public void setItems(int position, List<QueueItem> items) {
        if (position < 0 || position >= items.size()) {
            throw new IllegalArgumentException("Invalid start position");
        }
        synchronized (this) {
            _items = new ArrayList<>(items);
            _position = position;
        }
    }

    public int getPosition() {
        synchronized (this) {
            return _position;
        }
    }

    /**
     * False at the last item or before any items were set.
     */
    public boolean hasNext() {
        synchronized (this) {
            return _items != null && _position < _items.size() - 1;
        }
    }

    public boolean hasPrevious() {
        synchronized (this) {
            return _items != null && _items.size() > 0 && _position > 0;
        }
    }

    /**
     * Advances one step only when hasNext would be true; otherwise the position is left unchanged.
     */
    public boolean moveToNext() {
        synchronized (this) {
            if (_items != null && _position < _items.size() - 1) {
                _position++;
                return true;
            } else {
                return false;
            }
        }
    }

    public boolean moveToPrevious() {
        synchronized (this) {
            if (_items != null && _items.size() > 0 && _position > 0) {
                _position--;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns null when no queue is set; otherwise returns the item at the cursor.
     */
    public QueueItem current() {
        synchronized (this) {
            return _items != null && _position >= 0 && _position < _items.size() ?
                    _items.get(_position) : null;
        }
    }
}
