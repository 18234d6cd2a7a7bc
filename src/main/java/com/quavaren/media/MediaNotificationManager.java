/*
 * Keeps a media-style notification in step with a MediaService's session, and keeps the service in
 * the foreground while playback is active. The constructor gets a controller for the session token
 * and prepares one broadcast PendingIntent per transport action. startNotification registers the
 * controller callback and this object as a receiver for those actions, and stopNotification undoes
 * both. Every change to playback state or metadata rebuilds the notification under id 1. Album art
 * comes from a resource URI or the shared image cache, or is loaded later and patched in when it
 * arrives.
 */
package com.quavaren.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.newmedialibrary.R;
import com.quavaren.volley.QuavaRenVolley;

public class MediaNotificationManager extends BroadcastReceiver {
    private static final String TAG = MediaNotificationManager.class.getSimpleName();

    /**
     * Cleared after the first createNotification on Android O or later, so that method registers
     * the channel once per instance.
     */
    private boolean _createChannel = true;
    private final String _channelId;
    private final MediaService _mediaService;
    /**
     * Set once startForeground has run. It decides whether updateSessionToken reattaches the
     * callback and which branch setNotificationPlaybackState takes.
     */
    private boolean _started = false;
    /**
     * Set by stopNotification and cleared by the next startNotification, which therefore does
     * nothing on its first call after a stop.
     */
    private boolean _didStop = false;
    /**
     * True while the placeholder from createForegroundNotification is shown because metadata or
     * playback state was missing. It lets startNotification run again to replace the placeholder.
     */
    private boolean _forcedForeground = false;

    private int _notificationColor;
    private NotificationManagerCompat _notificationManager;
    private PendingIntent _pauseIntent;
    private PendingIntent _playIntent;
    private PendingIntent _stopIntent;
    private PendingIntent _closeIntent;
    private PendingIntent _nextIntent;
    private PendingIntent _previousIntent;

    private int _smallIconResource;

    private MediaControllerCompat _mediaController;
    private MediaMetadataCompat _mediaMetadata;
    private PlaybackStateCompat _playbackState;
    /**
     * Handle of the art download in flight, kept so it can be cancelled when the notification is
     * rebuilt or removed.
     */
    private ImageLoader.ImageContainer _imageContainer;
    private MediaSessionCompat.Token _sessionToken;
    private MediaControllerCompat.TransportControls _transportControls;

    private final MediaControllerCompat.Callback _mediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            updateSessionToken();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            Log.d(TAG, "onPlaybackStateChanged");
            _playbackState = state;
            int playbackState = (state != null) ? state.getState() : PlaybackStateCompat.STATE_NONE;

            boolean showNotification = playbackState == PlaybackStateCompat.STATE_PLAYING
                    || playbackState == PlaybackStateCompat.STATE_BUFFERING
                    || playbackState == PlaybackStateCompat.STATE_CONNECTING;

            // Inactive states leave the foreground with false, so the notification stays posted
            // and the notify call below updates it in place.
            if (!showNotification) {
                Log.d(TAG, "**** STOP FOREGROUND ****");
                _mediaService.stopForeground(false);
            }

            Notification notification = createNotification();
            if (notification != null) {
                if (showNotification) {
                    Log.d(TAG, "**** START FOREGROUND ****");
                    _mediaService.startForeground(1, notification);
                } else {
                    _notificationManager.notify(1, notification);
                }
            }
        }

        // A metadata change only reposts the notification; foreground status is left to
        // onPlaybackStateChanged.
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            Log.d(TAG, "onMetadataChanged");
            _mediaMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                _notificationManager.notify(1, notification);
            }
        }
    };

    public MediaNotificationManager(MediaService mediaService) {
        _mediaService = mediaService;
        _channelId = _mediaService.getString(R.string.mediaplayer_notification_channel_id);
        updateSessionToken();

        _notificationColor = Color.DKGRAY;
        _notificationManager = NotificationManagerCompat.from(_mediaService);

        String pkg = _mediaService.getPackageName();

        // All six intents share request code 112 but stay distinct PendingIntents because their
        // actions differ. FLAG_CANCEL_CURRENT replaces any matching intent left from before, and
        // setPackage keeps each broadcast inside this app.
        _pauseIntent = PendingIntent.getBroadcast(_mediaService, 112, new Intent("com.quavaren.media.PAUSE").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        _playIntent = PendingIntent.getBroadcast(_mediaService, 112, new Intent("com.quavaren.media.PLAY").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        _stopIntent = PendingIntent.getBroadcast(_mediaService, 112, new Intent("com.quavaren.media.STOP").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        _closeIntent = PendingIntent.getBroadcast(_mediaService, 112, new Intent("com.quavaren.media.CLOSE").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        _nextIntent = PendingIntent.getBroadcast(_mediaService, 112, new Intent("com.quavaren.media.NEXT").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        _previousIntent = PendingIntent.getBroadcast(_mediaService, 112, new Intent("com.quavaren.media.PREVIOUS").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        _smallIconResource = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_launcher : R.drawable.ic_notification_playing;

        // Removes every notification this app has posted before any is built here.
        _notificationManager.cancelAll();
    }

    /**
     * The full path needs both metadata and playback state from the controller. Without them, a
     * placeholder keeps the service in the foreground and a later call tries again.
     */
    public void startNotification() {
        // Runs on the first start or to replace the placeholder, except on the first call after
        // stopNotification.
        if ((!_started || _forcedForeground) && !_didStop) {
            _mediaMetadata = _mediaController.getMetadata();
            _playbackState = _mediaController.getPlaybackState();

            Notification notification = createNotification();
            if (notification != null) {
                // The callback and receiver are registered only on this full path.
                _mediaController.registerCallback(_mediaControllerCallback);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.quavaren.media.PAUSE");
                filter.addAction("com.quavaren.media.PLAY");
                filter.addAction("com.quavaren.media.STOP");
                filter.addAction("com.quavaren.media.CLOSE");
                filter.addAction("com.quavaren.media.NEXT");
                filter.addAction("com.quavaren.media.PREVIOUS");

                _mediaService.registerReceiver(this, filter);

                Log.d(TAG, "**** START FOREGROUND ****");
                _mediaService.startForeground(1, notification);
                _started = true;
                _forcedForeground = false;
            } else {
                // The placeholder path registers no callback or receiver, so a later
                // stopNotification relies on the caught IllegalArgumentException when it
                // unregisters.
                Notification foregroundNotification = createForegroundNotification();
                Log.d(TAG, "**** START FOREGROUND NOT PLAYING ****");
                _mediaService.startForeground(1, foregroundNotification);
                _started = true;
                _forcedForeground = true;
            }
        }
        // Cleared on every call, so the skip after a stop lasts for exactly one call.
        _didStop = false;
    }

    /**
     * Acts only after a start. It sets _didStop so that the next startNotification call is
     * skipped.
     */
    public void stopNotification() {
        if (_started) {
            _started = false;
            _didStop = true;
            // Art still loading would post the notification again after it is gone.
            if (_imageContainer != null) {
                _imageContainer.cancelRequest();
                _imageContainer = null;
            }
            _mediaController.unregisterCallback(_mediaControllerCallback);
            // cancel runs before unregisterReceiver, so the notification is removed even when
            // unregistering throws for a receiver that was never registered.
            try {
                _notificationManager.cancel(1);
                _mediaService.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                // receiver was not registered
            }

            Log.d(TAG, "**** STOP FOREGROUND ****");
            _mediaService.stopForeground(true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive: " + action);
        // Each action becomes a call on the current transport controls. Only CLOSE also removes
        // the notification and leaves the foreground.
        switch (action) {
            case "com.quavaren.media.PAUSE":
                _transportControls.pause();
                break;
            case "com.quavaren.media.PLAY":
                _transportControls.play();
                break;
            case "com.quavaren.media.STOP":
                _transportControls.stop();
                break;
            case "com.quavaren.media.CLOSE":
                _transportControls.stop();
                stopNotification();
                break;
            case "com.quavaren.media.NEXT":
                _transportControls.skipToNext();
                break;
            case "com.quavaren.media.PREVIOUS":
                _transportControls.skipToPrevious();
                break;
            default:
                Log.w(TAG, "Unknown action ignored: " + action);
        }
    }

    /**
     * Recreates the controller when the service reports a different session token, moving the
     * callback from the old controller to the new one. The callback is reattached only once
     * started, because otherwise startNotification registers it itself.
     */
    private void updateSessionToken() {
        MediaSessionCompat.Token freshToken = _mediaService.getSessionToken();
        // In the constructor the token field is still null, so this always builds the first
        // controller there.
        if (_sessionToken == null || !_sessionToken.equals(freshToken)) {
            if (_mediaController != null) {
                _mediaController.unregisterCallback(_mediaControllerCallback);
            }

            _sessionToken = freshToken;

            try {
                _mediaController = new MediaControllerCompat(_mediaService, _sessionToken);
                _transportControls = _mediaController.getTransportControls();
                if (_started) {
                    _mediaController.registerCallback(_mediaControllerCallback);
                }
            } catch (RemoteException e) {
                // On failure the previous controller and transport controls stay in place (null in
                // the constructor), while _sessionToken already holds the new token.
                Log.e(TAG, "Exception getting media controller: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Reopens the app's launch activity, bringing an existing task forward with CLEAR_TOP. It
     * returns null when the package has no launch intent, which leaves the notification without a
     * tap action.
     */
    private PendingIntent createContentIntent() {
        Intent openUI = _mediaService.getPackageManager().getLaunchIntentForPackage(_mediaService.getPackageName());
        PendingIntent pendingIntent = null;
        if (openUI != null) {
            openUI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pendingIntent = PendingIntent.getActivity(_mediaService.getApplicationContext(), 112, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return pendingIntent;
    }

    /**
     * Builds a notification titled with the app label, with no actions and no compact-view slots;
     * startNotification uses it when createNotification returns null. The channel is created on
     * each call here, without checking the _createChannel flag.
     */
    private Notification createForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        PackageManager packageManager = _mediaService.getPackageManager();
        ApplicationInfo appInfo = _mediaService.getApplicationInfo();

        String appName = packageManager.getApplicationLabel(appInfo).toString();

        return new NotificationCompat.Builder(_mediaService, _channelId)
                .setStyle(new MediaStyle().setMediaSession(_sessionToken).setShowActionsInCompactView())
                .setColor(_notificationColor)
                .setSmallIcon(_smallIconResource)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setUsesChronometer(false)
                .setShowWhen(false)
                .setContentIntent(createContentIntent())
                .setContentTitle(appName)
                .build();
    }

    /**
     * Returns null until both metadata and playback state are known, and callers skip posting in
     * that case.
     */
    private Notification createNotification() {
        if (_mediaMetadata == null || _playbackState == null) {
            return null;
        }

        if (_createChannel && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            _createChannel = false;
            createChannel();
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(_mediaService, _channelId);

        // This action is at index 0, which setShowActionsInCompactView(0) below keeps in the
        // collapsed view; before Lollipop the close action follows at index 1.
        addPlayPauseStopAction(notificationBuilder);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // For versions before android-21 we need to manually add
            // a close/cancel button
            notificationBuilder.addAction(
                R.drawable.ic_mediaservice_action_cancel,
                _mediaService.getString(R.string.mediaplayer_notification_label_close),
                _closeIntent);
        }

        MediaDescriptionCompat description = _mediaMetadata.getDescription();

        String fetchArtUrl = null;
        Bitmap art = null;

        // A rebuild abandons any art still loading for the previous notification, so a late image
        // cannot overwrite this one.
        if (_imageContainer != null) {
            _imageContainer.cancelRequest();
            _imageContainer = null;
        }

        if (description.getIconUri() != null) {
            String artUrl = description.getIconUri().toString();

            Uri iconUri = description.getIconUri();
            // An android.resource URI is expected to end in a numeric resource id. A non-numeric
            // segment is logged and falls back to the launcher icon.
            if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(iconUri.getScheme())) {
                try {
                    int resourceId = Integer.parseInt(iconUri.getLastPathSegment());
                    art = BitmapFactory.decodeResource(_mediaService.getResources(), resourceId);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "NumberFormatException with android resource URI: " + iconUri.toString());
                }
            } else {
                // use a cached bitmap if there is one, otherwise fetch it asynchronously
                art = QuavaRenVolley.getSharedImageCache().getBitmap(QuavaRenVolley.getCacheKey(artUrl, 0, 0, ImageView.ScaleType.CENTER_INSIDE));
                // The cache key uses width and height 0 with CENTER_INSIDE, so only a bitmap
                // cached under those same parameters is found. On a miss, the image is fetched
                // once the builder is set up.
                if (art == null) {
                    fetchArtUrl = artUrl;
                }
            }
        }

        if (art == null) {
            art = BitmapFactory.decodeResource(_mediaService.getResources(), R.drawable.ic_launcher);
        }

        notificationBuilder.setStyle(new MediaStyle().setMediaSession(_sessionToken).setShowActionsInCompactView(0))
            .setColor(_notificationColor)
            .setSmallIcon(_smallIconResource)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setUsesChronometer(false)
            .setShowWhen(false)
            .setContentIntent(createContentIntent())
            .setContentTitle(description.getTitle())
            .setContentText(description.getSubtitle())
            .setLargeIcon(art)
            .extend(new NotificationCompat.WearableExtender().setBackground(art));

        // Sets ongoing only while playing, so a paused notification can be dismissed; the case
        // before a start is handled inside that method.
        setNotificationPlaybackState(notificationBuilder);

        // The loader keeps this same builder and reposts it under id 1 with the real art.
        if (fetchArtUrl != null) {
            loadImageUrl(fetchArtUrl, notificationBuilder);
        }

        // The service gets the placeholder art now and, if a download succeeds, the real bitmap
        // later.
        _mediaService.newMetadataBitmap(art);
        return notificationBuilder.build();
    }

    /**
     * When not started, this takes the service out of the foreground and removes its notification.
     * startNotification builds its first notification before setting _started, so this branch runs
     * then, just before startForeground is called.
     */
    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        if (_playbackState != null && _started) {
            int state = _playbackState.getState();
            builder.setOngoing(state == PlaybackStateCompat.STATE_PLAYING);
        } else {
            Log.d(TAG, "**** STOP FOREGROUND ****");
            _mediaService.stopForeground(true);
        }
    }

    /**
     * Adds the single primary button. For example, playing with actions ACTION_PLAY|ACTION_STOP
     * (4|1 = 5) gives 5 & ACTION_PAUSE (2) = 0, so a stop button appears; with pause supported it
     * shows pause. Any state other than playing, buffering included, shows play.
     */
    private void addPlayPauseStopAction(NotificationCompat.Builder builder) {
        String label;
        int resource;
        PendingIntent intent;

        if (_playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            if ((_playbackState.getActions() & PlaybackStateCompat.ACTION_PAUSE) != 0) {
                label = _mediaService.getString(R.string.mediaplayer_notification_label_pause);
                resource = R.drawable.ic_mediaservice_action_pause;
                intent = _pauseIntent;
            } else {
                label = _mediaService.getString(R.string.mediaplayer_notification_label_stop);
                resource = R.drawable.ic_mediaservice_action_stop;
                intent = _stopIntent;
            }
        } else {
            label = _mediaService.getString(R.string.mediaplayer_notification_label_play);
            resource = R.drawable.ic_mediaservice_action_play;
            intent = _playIntent;
        }

        builder.addAction(resource, label, intent);
    }

    /**
     * The request handle goes into _imageContainer so a later rebuild or stopNotification can
     * cancel it.
     */
    private void loadImageUrl(final String fetchArtUrl, final NotificationCompat.Builder builder) {
        ImageLoader imageLoader = _mediaService.getImageLoader();
        _imageContainer = imageLoader.get(fetchArtUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                Bitmap bitmap = imageContainer.getBitmap();
                // The image is applied only while the current metadata still points at the same
                // URL, so art for a track that has since changed is dropped. A null bitmap, as an
                // immediate cache-miss response carries, is ignored.
                if (bitmap != null && _mediaMetadata != null && _mediaMetadata.getDescription() != null
                    && fetchArtUrl.equals(_mediaMetadata.getDescription().getIconUri().toString())) {
                    // If the media is still the same, update the notification:
                    builder.setLargeIcon(bitmap)
                        .extend(new NotificationCompat.WearableExtender().setBackground(bitmap));
                    _notificationManager.notify(1, builder.build());
                    _mediaService.newMetadataBitmap(bitmap);
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, "Error loading image bitmap for " + fetchArtUrl + ":" + volleyError.getMessage(), volleyError);
            }
        });
    }

    /**
     * Low importance keeps the channel silent, badges are off, and the lock screen shows full
     * content. Nothing is created when the system service is unavailable.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void createChannel() {
        NotificationManager notificationManager = (NotificationManager)_mediaService.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            NotificationChannel notificationChannel = new NotificationChannel(_channelId,
                _mediaService.getString(R.string.mediaplayer_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(_mediaService.getString(R.string.mediaplayer_notification_channel_description));

            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
