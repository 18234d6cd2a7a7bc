/*
 * Base type for queue entries whose equality and hash depend only on the media link, with two null
 * links counting as equal. Both methods are final, so subclasses cannot change this rule.
 */
package com.quavaren.media.queue;

public abstract class QueueItem {
    public abstract String getMediaLink();
    public abstract String getFileUri();
    public abstract String getName();
    public abstract String getImageLink();

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QueueItem)) return false;

        QueueItem queueItem = (QueueItem) o;

        return getMediaLink() != null ? getMediaLink().equals(queueItem.getMediaLink()) : queueItem.getMediaLink() == null;
    }

    @Override
    public final int hashCode() {
        return getMediaLink() != null ? getMediaLink().hashCode() : 0;
    }
}
