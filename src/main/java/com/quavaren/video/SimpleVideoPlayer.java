package com.quavaren.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The video view of the video player screen.
 */
public class SimpleVideoPlayer extends VideoView {
    public SimpleVideoPlayer(Context context) {
        super(context);
    }

    /**
     * This constructor lets the view be inflated from a layout.
     */
    public SimpleVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
