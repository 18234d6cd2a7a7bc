/*
 * Holds the four values it was constructed with and never changes them; the three-argument
 * constructor leaves the file URI null. Equality comes from QueueItem, so items with the same
 * media link are equal whatever their names or images.
 */
package com.quavaren.media.queue;

public class SimpleQueueItem extends QueueItem {
    private final String mediaLink;
    private final String fileUri;
    private final String name;
    private final String imageLink;

    public SimpleQueueItem(String mediaLink, String name, String imageLink) {
        this(mediaLink, null, name, imageLink);
    }

    public SimpleQueueItem(String mediaLink, String fileUri, String name,
                           String imageLink) {
        this.mediaLink = mediaLink;
        this.fileUri = fileUri;
        this.name = name;
        this.imageLink = imageLink;
    }

    @Override
    public String getMediaLink() {
        return mediaLink;
    }

    @Override
    public String getFileUri() {
        return fileUri;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getImageLink() { return imageLink; }
}
