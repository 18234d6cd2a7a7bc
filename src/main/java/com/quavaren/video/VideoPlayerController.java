/*
 * Plays a video ad in a SimpleVideoPlayer. play starts a background thread that downloads the ad
 * tag URL and parses it with a SAX handler that collects MediaFile values under MediaFiles. The
 * result is posted back to the main looper, where the controller registers itself as the player's
 * prepared, completion and error listener and sets the video URI. Preparation starts playback and
 * hides the progress; completion, a playback error or a failed fetch finishes the hosting
 * activity. pause and resume pass straight to the player.
 */
package com.quavaren.video;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import javax.xml.parsers.SAXParserFactory;

/**
 * Plays a DFP video ad: fetches the ad tag URL (a VAST document), plays its first media file in
 * the player, hides the progress once playback starts and finishes the activity when the ad ends
 * or fails.
 */
public class VideoPlayerController implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = VideoPlayerController.class.getSimpleName();
    private static final ValueIdentifier VAST_MEDIA_FILE = new ValueIdentifier("MediaFile");

    public interface ProgressController {
        void hideProgress();
    }

    private final Context _context;
    private final ProgressController _progressController;
    private final SimpleVideoPlayer _player;
    private final String _adTagUrl;
    /**
     * Bound to the main looper, so the result of the fetch thread reaches the view on the UI
     * thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    /**
     * @deprecated the ad UI container is not used: the ad shows in the player
     */
    @Deprecated
    public VideoPlayerController(Context context, ProgressController progressController, SimpleVideoPlayer player, ViewGroup adUiContainer, String adTagUrl) {
        _context = context;
        _progressController = progressController;
        _player = player;
        _adTagUrl = adTagUrl;
    }

    public void play() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String mediaFile = fetchMediaFile();
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaFile == null) {
                            finish();
                        } else {
                            // The listeners are set before setVideoURI, which begins preparing the
                            // video, so onPrepared cannot be missed.
                            _player.setOnPreparedListener(VideoPlayerController.this);
                            _player.setOnCompletionListener(VideoPlayerController.this);
                            _player.setOnErrorListener(VideoPlayerController.this);
                            _player.setVideoURI(Uri.parse(mediaFile));
                        }
                    }
                });
            }
        }, TAG).start();
    }

    public void pause() {
        _player.pause();
    }

    public void resume() {
        _player.start();
    }

    private String fetchMediaFile() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(_adTagUrl).openConnection();
            GenericXmlItemHandler handler = new GenericXmlItemHandler("MediaFiles", Collections.singletonList(VAST_MEDIA_FILE));
            try (InputStream in = connection.getInputStream()) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.newSAXParser().parse(in, handler);
            } finally {
                connection.disconnect();
            }
            // The first value is read only when at least one MediaFile was found. Any failure in
            // connecting, reading or parsing lands in the catch and returns null, which play turns
            // into finish.
            return handler.size() > 0 ? handler.getValueForIndex(0, VAST_MEDIA_FILE) : null;
        } catch (Exception e) {
            Log.e(TAG, "Could not load the ad " + _adTagUrl + ": " + e.getMessage(), e);
            return null;
        }
    }

    private void finish() {
        // Only an Activity context can be finished. With any other context the controller just
        // stops, and the screen stays as it is.
        if (_context instanceof Activity) {
            ((Activity) _context).finish();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        _player.start();
        _progressController.hideProgress();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        finish();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e(TAG, "Ad playback error: " + what + ", " + extra);
        finish();
        // Returning true tells VideoView the error is handled, so it shows no error dialog of its
        // own.
        return true;
    }
}
