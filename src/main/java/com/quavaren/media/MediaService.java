/*
 * Runs audio playback as a service that other components drive with action intents, which the
 * static helpers and PlayStreamCommandBuilder build and onStartCommand dispatches. Live streams
 * play through a SimpleExoPlayer, podcasts and files through a platform MediaPlayer, and triton
 * URIs through a TritonPlayer; each setup path releases the other player fields before it creates
 * its own. Callbacks from all three players update one shared set of flags (_isPreparing,
 * _isPaused, _pauseWhenPrepared, _isCancelled, _wasCompleted) and end in the broadcast methods,
 * which refresh the MediaSessionCompat playback state and send local broadcasts. Track metadata
 * comes from ICY data, triton cue points or a polled custom feed; it goes through onNewSong and
 * optional album-art and TuneGenie lookups, and ends in addToPlaylist and broadcastMetadata. Audio
 * focus, noisy-audio and connectivity receivers, wake locks and an AppSdk measurement session are
 * kept in step with these playback transitions.
 */
package com.quavaren.media;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.quavaren.media.companion.MediaCompanionApplication;
import com.quavaren.media.companion.MediaCompanionService;
import com.quavaren.media.exo.IcyHttpDataSourceFactory;
import com.quavaren.media.exo.IcyInputStream;
import com.quavaren.media.exo.PlaylistHttpDataSource;
import com.quavaren.media.exo.PlaylistHttpDataSourceFactory;
import com.quavaren.media.queue.PlayQueue;
import com.quavaren.media.queue.QueueItem;
import com.quavaren.media.volley.AlbumArtLinkRequest;
import com.quavaren.newmedialibrary.R;
import com.quavaren.volley.QuavaRenVolley;
import com.nielsen.app.sdk.AppSdk;
import com.tritondigital.player.TritonPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interfaces of the three players, Volley and the ICY stream, so every
 * callback lands on this one object. The player callbacks, receivers, Volley responses and handler
 * runnables all read and write the same fields declared below.
 */
public class MediaService extends Service implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        Response.ErrorListener, Response.Listener<String>, Player.EventListener, IcyInputStream.IcyMetadataListener,
        com.tritondigital.player.MediaPlayer.OnCuePointReceivedListener,
        com.tritondigital.player.MediaPlayer.OnStateChangedListener {

    private static final String TAG = "MediaService";

    /**
     * True only below API 21. On those versions each audio focus request also registers
     * _mediaEventReceiver with AudioManager, and cleanup unregisters it. On newer versions media
     * buttons are left to the MediaSessionCompat, which handles them through its callback.
     */
    private static final boolean USE_MEDIA_BUTTONS = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

    /**
     * Static, so the bandwidth estimate is shared by both data source factories and the adaptive
     * track selection, and it persists across players and service instances in the process.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Process-wide cookie store behind the OkHttp client's JavaNetCookieJar, so cookies set during
     * one stream are sent again on later requests to the same host.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER = new CookieManager();
    static {
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent
        // them.
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Selects the player and the controls. LIVE_STREAM uses ExoPlayer, PODCAST uses MediaPlayer
     * and is the only type that pauses and seeks from most controls, and TRITON uses TritonPlayer.
     * The value travels through intents as name() and is read back with valueOf in onStartCommand.
     */
    public enum StreamType {
        LIVE_STREAM,
        PODCAST,
        TRITON
    }

    /**
     * Tries a plain startService first. On API 26 and later that call throws IllegalStateException
     * while the app is in the background, so the code retries with startForegroundService and adds
     * the FORCE_FOREGROUND extra that onStartCommand checks. Below API 26 the exception is
     * rethrown to the caller.
     */
    public static void safeStart(Context context) {
        try {
            context.startService(new Intent(context, MediaService.class));
            Log.d(TAG, "safeStart service started normal");
        } catch (IllegalStateException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Fall back to starting as a foreground service
                context.startForegroundService(
                        new Intent(context, MediaService.class)
                                .putExtra("com.quavaren.media.service.FORCE_FOREGROUND", true)
                );
                Log.d(TAG, "safeStart service started as foreground");
            } else {
                throw e;
            }
        }
    }

    /**
     * Same fallback for an intent the caller built. The retry copies the intent with new
     * Intent(intent), so the caller's own object does not gain the FORCE_FOREGROUND extra.
     */
    public static void safeStart(Context context, Intent intent) {
        try {
            context.startService(intent);
            Log.d(TAG, "safeStart service started normal");
        } catch (IllegalStateException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Fall back to starting as a foreground service
                context.startForegroundService(new Intent(intent)
                        .putExtra("com.quavaren.media.service.FORCE_FOREGROUND", true));
                Log.d(TAG, "safeStart service started as foreground");
            } else {
                throw e;
            }
        }
    }

    /**
     * Packs the four station fields into the scheme-specific part, separated by '/', and puts the
     * format in the fragment. createStationBundle splits that part back on '/' and requires
     * exactly four pieces, so a field that contains '/' gives a URI that playTriton ignores.
     */
    public static Uri buildTritonUri(String broadcaster, String stationName, String mountName,
                                     String callSign, String format) {
        return Uri.fromParts(
                "triton",
                String.format(Locale.getDefault(), "%1$s/%2$s/%3$s/%4$s", broadcaster, stationName,
                        mountName, callSign),
                format
        );
    }

    /**
     * Starts a triton stream with no measurement data. playStream still puts the two measurement
     * keys with null values, so hasExtra is true in onStartCommand; initializeNielsen then sees
     * null and clears any existing session.
     */
    public static void playTritonStream(Context context, String broadcaster, String stationName,
                                            String mountName, String callSign, int streamId,
                                            String streamName, String imageLink, String format) {
        playStream(
                context,
                buildTritonUri(broadcaster, stationName, mountName, callSign, format),
                streamId,
                streamName,
                imageLink,
                " - ",
                true,
                null, null, null
        );
    }

    /**
     * Variant that carries measurement app info and metadata JSON. Both strings must be non-null
     * and parse as JSON for initializeNielsen to keep or create an AppSdk.
     */
    public static void playTritonStream(Context context, String broadcaster,
                                            String stationName, String mountName,
                                            String callSign, int streamId,
                                            String streamName, String imageLink, String format,
                                            String nielsenAppInfo, String nielsenMetadataJson) {
        playStream(
                context,
                buildTritonUri(broadcaster, stationName, mountName, callSign, format),
                streamId,
                streamName,
                imageLink,
                " - ",
                true,
                null,
                nielsenAppInfo, nielsenMetadataJson
        );
    }

    /**
     * Builds the same intent as playTritonStream without sending it, so the caller decides how and
     * when the service is started.
     */
    public static Intent createTritonPlayIntent(Context context, String broadcaster,
                                                String stationName, String mountName,
                                                String callSign, int streamId,
                                                String streamName, String imageLink,
                                                String format) {
        return createTritonPlayIntent(context, broadcaster, stationName, mountName, callSign,
                streamId, streamName, imageLink, format, null, null);
    }

    /**
     * The intent says STREAM_TYPE LIVE_STREAM. onStartCommand checks the triton scheme first and
     * routes the intent to playTriton, which never reads that type.
     */
    public static Intent createTritonPlayIntent(Context context, String broadcaster,
                                                String stationName, String mountName,
                                                String callSign, int streamId,
                                                String streamName, String imageLink,
                                                String format, String nielsenAppInfo,
                                                String nielsenMetadataJson) {
        return createPlayIntent(
                context,
                buildTritonUri(broadcaster, stationName, mountName, callSign, format),
                streamId,
                streamName,
                imageLink,
                " - ",
                true,
                null,
                nielsenAppInfo,
                nielsenMetadataJson
        );
    }

    /**
     * Shortest live form: stream id 0, no image, ' - ' delimiter with artist first, no require
     * list and no measurement. Because the id is 0, addToPlaylist files songs under the stream
     * name instead of an id.
     */
    public static void playStream(Context context, Uri uri, String streamName) {
        playStream(
                context,
                uri,
                0,
                streamName,
                null, " - ",
                true,
                null, null, null
        );
    }

    /**
     * Builds the play intent and sends it through safeStart, so a start from the background falls
     * back to a foreground start on API 26 and later.
     */
    public static void playStream(Context context,
                                     Uri uri, int streamId, String streamName, String imageLink,
                                     String metadataDelimiter, boolean isArtistFirst,
                                     String[] metaRequireList,
                                     String nielsenAppInfo, String nielsenMetadataJson) {
        safeStart(context, createPlayIntent(context, uri, streamId, streamName, imageLink,
                metadataDelimiter, isArtistFirst, metaRequireList, nielsenAppInfo,
                nielsenMetadataJson));
    }

    /**
     * Live-stream PLAY intent with metadata capture and album-art lookup turned on. The URI
     * travels as intent data and is read back with getDataString. The intent has no
     * TUNE_GENIE_LINK or ADTS_STREAM extra, so onStartCommand clears the TuneGenie link and plays
     * the data URI itself.
     */
    public static Intent createPlayIntent(Context context,
                                  Uri uri, int streamId, String streamName, String imageLink,
                                  String metadataDelimiter, boolean isArtistFirst,
                                  String[] metaRequireList,
                                  String nielsenAppInfo, String nielsenMetadataJson) {
        return new Intent("com.quavaren.media.PLAY", uri, context, MediaService.class)
                .putExtra("com.quavaren.media.STREAM_ID", streamId)
                .putExtra("com.quavaren.media.STREAM_NAME", streamName)
                .putExtra("com.quavaren.media.STREAM_IMAGE_LINK", imageLink)
                .putExtra("com.quavaren.media.STREAM_TYPE", StreamType.LIVE_STREAM.name())
                .putExtra("com.quavaren.media.CAPTURE_METADATA", true)
                .putExtra("com.quavaren.media.LOAD_ALBUM_ART", true)
                .putExtra("com.quavaren.media.METADATA_DELIMITER", metadataDelimiter)
                .putExtra("com.quavaren.media.METADATA_ARTIST_FIRST", isArtistFirst)
                .putExtra("com.quavaren.media.META_REQUIRE_LIST", metaRequireList)
                .putExtra("com.quavaren.media.NIELSEN_APP_INFO", nielsenAppInfo)
                .putExtra("com.quavaren.media.NIELSEN_METADATA", nielsenMetadataJson);
    }

    /**
     * Podcast without an image link.
     */
    public static void playPodcast(Context context, Uri uri, String title) {
        playPodcast(context, uri, title, null);
    }

    /**
     * Podcast PLAY intent with metadata capture and album art turned off. It has no measurement
     * key, so onStartCommand calls clearNielsen. For a URI that contains .pls or .m3u, play
     * resolves the real URL in the background before it prepares anything.
     */
    public static void playPodcast(Context context, Uri uri, String title, String imageLink) {
        safeStart(
                context,
                new Intent("com.quavaren.media.PLAY", uri, context, MediaService.class)
                        .putExtra("com.quavaren.media.STREAM_NAME", title)
                        .putExtra("com.quavaren.media.STREAM_IMAGE_LINK", imageLink)
                        .putExtra("com.quavaren.media.STREAM_TYPE", StreamType.PODCAST.name())
                        .putExtra("com.quavaren.media.CAPTURE_METADATA", false)
                        .putExtra("com.quavaren.media.LOAD_ALBUM_ART", false)
        );
    }

    /**
     * Plays a local file as a podcast. The local path is the intent data, and remoteUri is kept in
     * _originalRemoteUrl beside it.
     */
    public static void playFile(Context context, Uri path, String remoteUri, String title, String imageLink) {
        safeStart(
                context,
                new Intent("com.quavaren.media.PLAY", path, context, MediaService.class)
                        .putExtra("com.quavaren.media.STREAM_NAME", title)
                        .putExtra("com.quavaren.media.STREAM_IMAGE_LINK", imageLink)
                        .putExtra("com.quavaren.media.STREAM_TYPE", StreamType.PODCAST.name())
                        .putExtra("com.quavaren.media.REMOTE_URI", remoteUri)
                        .putExtra("com.quavaren.media.CAPTURE_METADATA", false)
                        .putExtra("com.quavaren.media.LOAD_ALBUM_ART", false)
        );
    }

    /**
     * Plays the current item of the shared PlayQueue; the queue position is not moved here.
     */
    public static void playQueue(Context context) {
        Intent intent = new Intent(context, MediaService.class);
        intent.setAction("com.quavaren.media.PLAY_QUEUE");
        safeStart(context, intent);
    }

    /**
     * Asks the service to replay the last stream. Nothing happens if the running service has not
     * played any stream yet.
     */
    public static void restart(Context context) {
        safeStart(context, new Intent("com.quavaren.media.RESTART", null, context, MediaService.class));
    }

    /**
     * A stop request also goes through safeStart, so it can create the service if none is running;
     * onCreate then runs with no stream set.
     */
    public static void stop(Context context) {
        safeStart(context, new Intent("com.quavaren.media.STOP", null, context, MediaService.class));
    }

    /**
     * Pause request. Live streams without an ExoPlayer ignore it, and while a stream is preparing
     * the pause is held in _pauseWhenPrepared.
     */
    public static void pause(Context context) {
        safeStart(context, new Intent("com.quavaren.media.PAUSE", null, context, MediaService.class));
    }

    /**
     * Resume request. The service first requests audio focus again if it no longer holds it.
     */
    public static void resume(Context context) {
        safeStart(context, new Intent("com.quavaren.media.RESUME", null, context, MediaService.class));
    }

    /**
     * Turns queue autoplay on. The value is stored in this class's SharedPreferences, so it
     * survives service restarts.
     */
    public static void queueAutoplayOn(Context context) {
        safeStart(context, new Intent("com.quavaren.media.QUEUE_AUTOPLAY_ON", null, context, MediaService.class));
    }

    /**
     * Reports an error from outside. The service pauses a podcast or stops any other stream, then
     * puts the session in STATE_ERROR with this message.
     */
    public static void error(Context context, String errorMessage) {
        safeStart(
                context,
                new Intent("com.quavaren.media.ERROR", null, context, MediaService.class)
                        .putExtra("com.quavaren.media.ERROR_MESSAGE", errorMessage)
        );
    }
    
    /**
     * Returned from onBind, so clients in the same process can call the service's public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public MediaService getService() {
            return MediaService.this;
        }
    }

    private final LocalBinder _binder = new LocalBinder();

    /**
     * Built in onCreate with the shared cookie jar and, when a resource flag asks for it, HTTP/1.1
     * only. Both data source factories reuse this client.
     */
    private OkHttpClient _okHttpClient;
    private String _userAgent;
    /**
     * Serves ordinary stream URLs. buildMediaSource uses the playlist factory below instead when
     * PlaylistHttpDataSource.inferIsPlaylist accepts the URL's last path segment.
     */
    private DataSource.Factory _mediaDataSourceFactory;
    private DataSource.Factory _playlistDataSourceFactory;

    /**
     * Holds the CPU and Wi-Fi locks while streaming. play acquires them, and stop, errors and
     * completion release them.
     */
    private WakeLockManager _wakeLockManager;

    /**
     * Non-null only while a position thread started by startNielsen runs. stopNielsen interrupts
     * and clears it, so startNielsen never starts a second thread beside a running one.
     */
    private PlayerPositionUpdaterThread _playerPositionUpdaterThread;

    /**
     * Only one of these three player fields is filled per stream type; isPlaying,
     * getCurrentPosition and setVolume check them in turn.
     */
    private SimpleExoPlayer _exoPlayer;
    private MediaPlayer _mediaPlayer;
    private TritonPlayer _tritonPlayer;
    /**
     * Singleton that receives every song and ad passed to addToPlaylist.
     */
    private SongManager _songManager;
    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;
    /**
     * The pending album-art lookup. onResponse reads its song, and errors, stops and new songs
     * cancel it.
     */
    private AlbumArtLinkRequest _albumArtLinkRequest;
    private TuneGenieRequest _tuneGenieRequest;
    /**
     * Pending ad feed request started by a triton ad cue. New songs, stops and triton errors or
     * stops cancel and clear it.
     */
    private StringRequest _dfpAdRequest;

    private String _originalStreamUrl; // This is the original url before converting .pls or .m3u files
    private String _originalRemoteUrl;
    /**
     * The URL handed to the player. After .pls or .m3u resolution it differs from
     * _originalStreamUrl, and the restart paths replay this resolved URL.
     */
    private String _lastStreamUrl;
    /**
     * Last accepted ICY title. It is reset to an empty string whenever a new player or stream is
     * set up.
     */
    private String _lastMetadata = "";
    private String _lastStreamName;
    private String _lastStreamImageLink;
    /**
     * 0 means no id; addToPlaylist then keys items by stream name.
     */
    private int _lastStreamId = 0;
    /**
     * This field and the _last* fields below record the arguments of the last play call, so
     * restartLastStream, audio focus gain, media keys and network recovery can repeat it.
     */
    private StreamType _lastStreamType;
    private String _lastMetadataDelimiter = " - ";
    private boolean _lastMetadataArtistFirst = true;
    private Pattern _lastRequireMetaPattern;
    private boolean _lastCaptureMetadata = false;
    private boolean _lastLoadAlbumArt = false;
    private boolean _lastIsAdtsStream = false;
    /**
     * True from the start of play or playTriton until a player reports ready, playing or an error,
     * or until initializeMediaPlayer resets it. isPlaying counts it as playing, and stopNormal
     * uses it to cancel rather than stop.
     */
    private boolean _isPreparing = false;
    /**
     * Records a pause that arrived while preparing. The ready callbacks then broadcast paused
     * instead of playing and clear it.
     */
    private boolean _pauseWhenPrepared = false;
    private boolean _isPaused = false;
    /**
     * Set by a stop during preparation. Ready callbacks and the .pls and .m3u tasks check it and
     * drop their result.
     */
    private boolean _isCancelled = false;
    /**
     * Set when a stream ends without a queue advance. Any later buffering, ready or error callback
     * clears it.
     */
    private boolean _wasCompleted = false;

    private Song _lastSong;
    private PlaylistItem _lastAd;

    /**
     * Audio focus is requested only while this is false. AUDIOFOCUS_LOSS and a successful abandon
     * in cleanup clear it.
     */
    private boolean _hasAudioFocus = false;
    /**
     * Set when a transient focus loss paused or stopped playback. The next AUDIOFOCUS_GAIN resumes
     * or restarts and then clears it.
     */
    private boolean _wasPlayingBeforeAudioFocusLoss = false;
    /**
     * Set when playback was ducked to 0.1 volume. The next gain restores full volume.
     */
    private boolean _didDuckForAudioFocusLoss = false;

    private MediaNotificationManager _mediaNotificationManager;
    private MediaSessionCompat _mediaSession;
    /**
     * Optional handler that gets the first chance at play-from-id, play-from-search and
     * play-from-uri requests from the session.
     */
    private MediaSessionDelegate _mediaSessionDelegate;
    /**
     * Component of MediaButtonReceiver. It is given to the session and, below API 21, registered
     * with AudioManager.
     */
    private ComponentName _mediaEventReceiver;

    private NoisyAudioStreamReceiver _noisyAudioStreamReceiver;
    private ConnectivityActionReceiver _connectivityActionReceiver;
    /**
     * One listener instance serves every ad feed request.
     */
    private final DfpAdListener _dfpAdListener = new DfpAdListener();

    /**
     * Set by playQueue and cleared by every PLAY or INITIALIZE intent. Only while it is set do
     * broadcasts carry QUEUE_POSITION, the session offer skip actions and completion advance the
     * queue.
     */
    private boolean _isPlayingQueue = false;
    /**
     * Fetched lazily in playQueue. That method sets _isPlayingQueue first, so code that checks
     * _isPlayingQueue before using _queue finds it non-null.
     */
    private PlayQueue _queue;
    /**
     * Whether a finished queue item moves on to the next one. It is loaded in onCreate and changed
     * only through setQueueAutoplay.
     */
    private boolean _queueAutoplay;
    /**
     * The preferences file is named after this class, so its keys cannot mix with the app's other
     * preferences.
     */
    private static final String PREFS_NAME = MediaService.class.getName();

    /**
     * One listener instance receives all polled custom metadata responses and errors.
     */
    private final CustomMetadataListener _customMetadataListener = new CustomMetadataListener();
    /**
     * Created while the service object is constructed on the main thread, so every runnable posted
     * here runs on the main thread.
     */
    private final Handler _handler = new Handler();
    /**
     * Also works as the on/off switch for polling: responses schedule the next poll only while it
     * is non-null, and play, playTriton and stopNormal clear it.
     */
    private String _customMetadataUrl;
    private Live365Metadata.Live365MetadataRequest _customMetadataRequest;
    /**
     * Each run cancels the previous request before sending a new one, so at most one feed request
     * is in flight. The response listener schedules the next run with the refresh interval the
     * feed returns.
     */
    private final Runnable _customMetadataHandler = new Runnable() {
        @Override
        public void run() {
            if (_customMetadataRequest != null) {
                _customMetadataRequest.cancel();
            }
            if (_customMetadataUrl != null && _requestQueue != null) {
                _customMetadataRequest = new Live365Metadata.Live365MetadataRequest(_customMetadataUrl, // Url
                        _customMetadataListener, // Listener
                        _customMetadataListener); // Error Listener
                _requestQueue.add(_customMetadataRequest);
            }
        }
    };

    /**
     * Set when the companion service connects and cleared when it disconnects or this service is
     * destroyed.
     */
    private MediaCompanionService _companionService;
    /**
     * Kept for the service's lifetime so onDestroy can unbind with the same connection object.
     */
    private ServiceConnection _companionServiceConnection;

    /**
     * _nielsen is the active AppSdk, _nielsenAppInfo the JSON string it was built from (compared
     * to avoid rebuilding it), and _nielsenMetadata the content metadata loaded on each start.
     */
    private AppSdk _nielsen;
    private String _nielsenAppInfo;
    private JSONObject _nielsenMetadata;

    @Override
    public void onCreate() {
        super.onCreate();

        _wakeLockManager = new WakeLockManager();

        // Every ExoPlayer network load goes through this one client, so all loads share the cookie
        // store and connection pool.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().cookieJar(new JavaNetCookieJar(DEFAULT_COOKIE_MANAGER));
        if (getResources().getBoolean(R.bool.com_quavaren_media_service_only_http_1_1)) {
            builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        }
        _okHttpClient = builder.build();
        // The user agent built from the app name is passed to both data source factories.
        _userAgent = Util.getUserAgent(this, getString(R.string.app_name));
        // Bandwidth metering is turned on here, so the factories report transfers to
        // BANDWIDTH_METER, which in turn feeds adaptive track selection.
        buildDataSourceFactory(true);

        // The same queue carries album-art, TuneGenie, ad and custom metadata requests; the image
        // loader uses it together with the shared image cache.
        _requestQueue = QuavaRenVolley.newRequestQueue(this);
        _imageLoader = new ImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());

        _mediaEventReceiver = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());

        // The session must exist before the launch intent is attached to it and before any play
        // call sets metadata on it.
        createMediaSession();

        // Tapping the session opens the app's launch activity; CLEAR_TOP brings an existing
        // instance forward by closing the activities above it.
        Intent activityIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (activityIntent != null) {
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_UPDATE_CURRENT reuses any earlier PendingIntent with request code 0 and
            // replaces its extras.
            _mediaSession.setSessionActivity(PendingIntent.getActivity(getApplicationContext(), 0,
                    activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        _mediaNotificationManager = new MediaNotificationManager(this);
        _songManager = SongManager.getInstance(this);

        // Both receivers are registered here and unregistered in cleanup, so they live exactly as
        // long as the service.
        _noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
        IntentFilter audioNoisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(_noisyAudioStreamReceiver, audioNoisyFilter);

        _connectivityActionReceiver = new ConnectivityActionReceiver();
        IntentFilter connectivityActionFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(_connectivityActionReceiver, connectivityActionFilter);

        // Autoplay defaults to true when no value has ever been saved.
        _queueAutoplay = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean("queue_autoplay", true);

        // A companion service is bound only when the Application implements
        // MediaCompanionApplication.
        if (getApplication() instanceof MediaCompanionApplication) {
            MediaCompanionApplication application = (MediaCompanionApplication) getApplication();
            initializeCompanionService(application);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (_companionService != null) {
            _companionService.onMediaServiceDestroyed(this);
            _companionService = null;
        }
        // Unbound even when the companion never connected or has disconnected.
        if (_companionServiceConnection != null) {
            unbindService(_companionServiceConnection);
        }

        cleanup();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public boolean onUnbind(@NonNull Intent intent) {
        if (!isPlaying()) {
            _mediaNotificationManager.stopNotification();
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.quavaren.media.PLAY_QUEUE":
                        playQueue();
                        break;

                    case "com.quavaren.media.PLAY":
                        // A direct play leaves queue mode, so finishing this stream does not
                        // advance the queue.
                        _isPlayingQueue = false;

                        // Key presence decides, not the value. The helpers that put this key with
                        // a null value still reach initializeNielsen, which clears the session for
                        // them.
                        if (intent.hasExtra("com.quavaren.media.NIELSEN_APP_INFO")) {
                            initializeNielsen(
                                    intent.getStringExtra("com.quavaren.media.NIELSEN_APP_INFO"),
                                    intent.getStringExtra("com.quavaren.media.NIELSEN_METADATA")
                            );
                        } else {
                            clearNielsen();
                        }

                        // The TuneGenie link is set or cleared on every play, so the previous
                        // station's link is never reused.
                        if (intent.hasExtra("com.quavaren.media.TUNE_GENIE_LINK")) {
                            _lastTuneGenieLink = intent.getStringExtra("com.quavaren.media.TUNE_GENIE_LINK");
                        } else {
                            _lastTuneGenieLink = null;
                        }

                        _originalRemoteUrl = intent.getStringExtra("com.quavaren.media.REMOTE_URI");

                        // Triton URIs skip play entirely, so the stream type, metadata and
                        // album-art extras are ignored for them.
                        if (intent.getData() != null && "triton".equals(intent.getData().getScheme())) {
                            playTriton(
                                    intent.getData(),
                                    intent.getIntExtra("com.quavaren.media.STREAM_ID", 0),
                                    intent.getStringExtra("com.quavaren.media.STREAM_NAME"),
                                    intent.getStringExtra("com.quavaren.media.STREAM_IMAGE_LINK")
                            );
                        } else {
                            // A non-empty ADTS_STREAM extra replaces the data URI as the URL to
                            // play. The data URI is then kept as the remote URL unless REMOTE_URI
                            // already supplied one.
                            String adtsStream = intent.getStringExtra("com.quavaren.media.ADTS_STREAM");
                            boolean isAdtsStream = !TextUtils.isEmpty(adtsStream);
                            if (isAdtsStream) {
                                if (TextUtils.isEmpty(_originalRemoteUrl)) {
                                    _originalRemoteUrl = intent.getDataString();
                                }
                            }
                            // Non-triton PLAY intents must carry STREAM_TYPE; Enum.valueOf throws
                            // if it is missing or names no constant. setOriginalUrl is true, so
                            // the URL given here becomes _originalStreamUrl.
                            play(
                                    isAdtsStream ? adtsStream : intent.getDataString(),
                                    StreamType.valueOf(intent.getStringExtra("com.quavaren.media.STREAM_TYPE")),
                                    intent.getIntExtra("com.quavaren.media.STREAM_ID", 0),
                                    intent.getStringExtra("com.quavaren.media.STREAM_NAME"),
                                    intent.getStringExtra("com.quavaren.media.STREAM_IMAGE_LINK"),
                                    intent.getBooleanExtra("com.quavaren.media.CAPTURE_METADATA", false),
                                    intent.getBooleanExtra("com.quavaren.media.LOAD_ALBUM_ART", false),
                                    intent.getStringExtra("com.quavaren.media.METADATA_DELIMITER"),
                                    intent.getBooleanExtra("com.quavaren.media.METADATA_ARTIST_FIRST", true),
                                    buildRequireMetaPattern(intent.getStringArrayExtra("com.quavaren.media.META_REQUIRE_LIST")),
                                    isAdtsStream,
                                    true
                            );
                        }
                        break;

                    case "com.quavaren.media.STOP":
                        _connectivityActionReceiver.reset();
                        stop();
                        break;

                    case "com.quavaren.media.PAUSE":
                        pause();
                        break;

                    case "com.quavaren.media.RESUME":
                        resume();
                        break;

                    case "com.quavaren.media.RESTART":
                        // Uses the recorded _last* fields; nothing happens if no stream was ever
                        // played.
                        restartLastStream();
                        break;

                    case "com.quavaren.media.QUEUE_AUTOPLAY_OFF":
                        setQueueAutoplay(false);
                        break;

                    case "com.quavaren.media.QUEUE_AUTOPLAY_ON":
                        setQueueAutoplay(true);
                        break;

                    // Replies with the current autoplay setting as a local broadcast, without
                    // changing it.
                    case "com.quavaren.media.QUEUE_AUTOPLAY_INFO":
                        broadcastQueueAutoPlay();
                        break;

                    // Records a stream without starting a player: current playback stops,
                    // measurement and links are set as for PLAY, and initializeOnly stores the
                    // stream and resolves .pls or .m3u URLs in the background.
                    case "com.quavaren.media.INITIALIZE":
                        stop();
                        _isPlayingQueue = false;

                        if (intent.hasExtra("com.quavaren.media.NIELSEN_APP_INFO")) {
                            initializeNielsen(
                                    intent.getStringExtra("com.quavaren.media.NIELSEN_APP_INFO"),
                                    intent.getStringExtra("com.quavaren.media.NIELSEN_METADATA")
                            );
                        } else {
                            clearNielsen();
                        }

                        if (intent.hasExtra("com.quavaren.media.TUNE_GENIE_LINK")) {
                            _lastTuneGenieLink = intent.getStringExtra("com.quavaren.media.TUNE_GENIE_LINK");
                        } else {
                            _lastTuneGenieLink = null;
                        }

                        _originalRemoteUrl = intent.getStringExtra("com.quavaren.media.REMOTE_URI");

                        String adtsStream = intent.getStringExtra("com.quavaren.media.ADTS_STREAM");
                        boolean isAdtsStream = !TextUtils.isEmpty(adtsStream);
                        if (isAdtsStream) {
                            if (TextUtils.isEmpty(_originalRemoteUrl)) {
                                _originalRemoteUrl = intent.getDataString();
                            }
                        }
                        // Same argument mapping as the PLAY branch, so a later restart plays
                        // exactly what a PLAY intent would have played.
                        initializeOnly(
                                isAdtsStream ? adtsStream : intent.getDataString(),
                                StreamType.valueOf(intent.getStringExtra("com.quavaren.media.STREAM_TYPE")),
                                intent.getIntExtra("com.quavaren.media.STREAM_ID", 0),
                                intent.getStringExtra("com.quavaren.media.STREAM_NAME"),
                                intent.getStringExtra("com.quavaren.media.STREAM_IMAGE_LINK"),
                                intent.getBooleanExtra("com.quavaren.media.CAPTURE_METADATA", false),
                                intent.getBooleanExtra("com.quavaren.media.LOAD_ALBUM_ART", false),
                                intent.getStringExtra("com.quavaren.media.METADATA_DELIMITER"),
                                intent.getBooleanExtra("com.quavaren.media.METADATA_ARTIST_FIRST", true),
                                buildRequireMetaPattern(intent.getStringArrayExtra("com.quavaren.media.META_REQUIRE_LIST")),
                                isAdtsStream, true
                        );
                        break;

                    case "com.quavaren.media.ERROR":
                        // The message ends up in the session's error state after the stream is
                        // paused or stopped.
                        error(intent.getStringExtra("com.quavaren.media.ERROR_MESSAGE"));
                        break;
                }
            }
            if (intent.getBooleanExtra("com.quavaren.media.service.FORCE_FOREGROUND", false)) {
                // Used to start foreground from safeStart
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _mediaNotificationManager.startNotification();
                    }
                });
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error loading album art link: " + error.getMessage(), error);
        onResponse(null);
    }

    @Override
    public void onResponse(String link) {
        Song song = _albumArtLinkRequest.getSong();
        if (!TextUtils.isEmpty(_lastTuneGenieLink)) {
            if (!TextUtils.isEmpty(link)) {
                song.setImageLink(link);
            }
            getTuneGenieInfo(song);
        } else {
            song.setImageLink(TextUtils.isEmpty(link) ? _lastStreamImageLink : link);
            addToPlaylist(song);
            broadcastMetadata(song);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "onAudioFocusChange: gain");
                // A podcast resumes in place; triton and live streams are replayed with
                // setOriginalUrl false, so the URL the caller first gave is kept.
                if (_wasPlayingBeforeAudioFocusLoss) {
                    _wasPlayingBeforeAudioFocusLoss = false;
                    if (_lastStreamType == StreamType.PODCAST) {
                        resume();
                    } else if (_lastStreamType == StreamType.TRITON) {
                        playTriton(
                                Uri.parse(_lastStreamUrl),
                                _lastStreamId,
                                _lastStreamName,
                                _lastStreamImageLink
                        );
                    } else {
                        play(_lastStreamUrl,
                                _lastStreamType,
                                _lastStreamId,
                                _lastStreamName,
                                _lastStreamImageLink,
                                _lastCaptureMetadata,
                                _lastLoadAlbumArt,
                                _lastMetadataDelimiter,
                                _lastMetadataArtistFirst,
                                _lastRequireMetaPattern,
                                _lastIsAdtsStream,
                                false
                        );
                    }
                } else if (_didDuckForAudioFocusLoss) {
                    // Restores full volume only when the last event was a duck and no restart was
                    // pending.
                    _didDuckForAudioFocusLoss = false;
                    setVolume(1.0f);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d(TAG, "onAudioFocusChange: transient can duck");
                // The duck is recorded only if something was playing, so a later gain leaves the
                // volume alone otherwise.
                if (isPlaying()) {
                    _didDuckForAudioFocusLoss = true;
                    setVolume(0.1f);
                } else {
                    _didDuckForAudioFocusLoss = false;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d(TAG, "onAudioFocusChange: transient");
                // The restore flag is set only if something was playing, so a gain after a loss
                // while idle does not start playback.
                if (isPlaying()) {
                    _wasPlayingBeforeAudioFocusLoss = true;
                    if (_lastStreamType == StreamType.PODCAST) {
                        pause();
                    } else {
                        stop();
                    }
                } else {
                    _wasPlayingBeforeAudioFocusLoss = false;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG, "onAudioFocusChange: loss");
                // Both restore flags are cleared, so any later gain changes nothing until the user
                // plays again.
                _wasPlayingBeforeAudioFocusLoss = false;
                _didDuckForAudioFocusLoss = false;
                if (_lastStreamType == StreamType.PODCAST) {
                    pause();
                } else {
                    stop();
                }
                // The volume is reset in case this loss came after a duck.
                setVolume(1.0f);
                // The next play, playTriton or resume must request focus again.
                _hasAudioFocus = false;
                break;
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        _wasCompleted = false;
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                broadcastBuffering();
                return true;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                broadcastPlaying();
                return true;
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        _wasCompleted = false;
        broadcastBufferingUpdate(percent);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        updatePlaybackState();
        int duration = getDuration();
        if (duration > 0) {
            setMetadataDuration(duration);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "MediaPlayer error: " + what + ":" + extra);
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        _isPreparing = false;
        _isPaused = false;
        _wasCompleted = false;
        broadcastStopped(false, true);
        stopNielsen();
        _wakeLockManager.release();
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        _isPreparing = false;
        _wasCompleted = false;

        try {
            if (!_isCancelled) {
                int duration = getDuration();
                if (duration > 0) {
                    // The duration becomes known only once the player is prepared, so it is
                    // published here.
                    setMetadataDuration(duration);
                }
                if (_pauseWhenPrepared) {
                    _pauseWhenPrepared = false;
                    broadcastPaused();
                } else {
                    _isPaused = false;
                    mp.start();
                    broadcastPlaying();
                    startNielsen();
                }
            } else {
                _isPaused = false;
                mp.stop();
                // stopForeground(true) also removes the notification.
                stopForeground(true);
                broadcastStopped(false, false);
                mp.reset();
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException after on prepared.", e);
            broadcastStopped(false, true);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        if (_isPlayingQueue && _queueAutoplay && _queue.hasNext()) {
            if (!_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
                _queue.moveToNext();
                playQueue();
            }
        } else {
            _wasCompleted = true;
            if (!_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
                broadcastStopped(true, false);
            }
            stopNielsen();
            _wakeLockManager.release();
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        // Unused
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Unused
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Unused
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // Unused
    }

    @Override
    public void onSeekProcessed() {
        // Unused
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        updatePlaybackState();
    }

    // Exoplayer Callbacks

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                _wasCompleted = false;
                broadcastBuffering();
                break;

            case Player.STATE_ENDED:
                if (_albumArtLinkRequest != null) {
                    _albumArtLinkRequest.cancel();
                }
                if (_isPlayingQueue && _queueAutoplay && _queue.hasNext()) {
                    if (!_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
                        _queue.moveToNext();
                        playQueue();
                    }
                } else {
                    _wasCompleted = true;
                    if (!_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
                        broadcastStopped(true, false);
                    }
                    stopNielsen();
                    _wakeLockManager.release();
                }
                break;

            // The player was prepared with playWhenReady true, so unlike onPrepared no start call
            // is needed here.
            case Player.STATE_READY:
                _isPreparing = false;
                _wasCompleted = false;

                try {
                    if (!_isCancelled) {
                        int duration = getDuration();
                        if (duration > 0) {
                            setMetadataDuration(duration);
                        }
                        if (_pauseWhenPrepared) {
                            _pauseWhenPrepared = false;
                            broadcastPaused();
                        } else {
                            _isPaused = false;
                            broadcastPlaying();
                            startNielsen();
                        }
                    } else {
                        // A stop that arrived during preparation stops the player as soon as it is
                        // ready.
                        _isPaused = false;
                        _exoPlayer.stop();
                        broadcastStopped(false, false);
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "IllegalStateException after on prepared.", e);
                    broadcastStopped(false, true);
                }
                break;

            // IDLE follows a stop or an error; any album-art lookup is dropped because no stream
            // is playing.
            case Player.STATE_IDLE:
                if (_albumArtLinkRequest != null) {
                    _albumArtLinkRequest.cancel();
                }
                break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        _isPreparing = false;
        _isPaused = false;
        _wasCompleted = false;
        broadcastStopped(false, true);
        stopNielsen();
        _wakeLockManager.release();
    }

    // Icy Metadata Callback

    @Override
    public void onMetadataReceived(String metadata, Map<String, String> fullMetadata) {
        _fullMetadata = fullMetadata;
        String[] metaParts = metadata.split("~");
        // The pattern is matched against the raw title, before the '~' fields are joined.
        if (_lastRequireMetaPattern == null || _lastRequireMetaPattern.matcher(metadata).find()) {
            if (metaParts.length > 1) {
                metadata = metaParts[0] + " - " + metaParts[1];
            }
            if (!metadata.contains("BREAK -") && !metadata.contains("TARGETED -") &&
                    !metadata.contains("ENDBREAK -") && !metadata.contains("TARGETSPOT -") &&
                    !metadata.contains("NORMAL -")) {
                try {
                    // URL decoding also turns '+' into a space.
                    metadata = URLDecoder.decode(metadata, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "UnsupportedEncodingException decoding metadata.", e);
                    metadata = "";
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "IllegalArgumentException decoding metadata: " + e.getMessage(), e);
                }
            } else {
                metadata = "";
            }
        } else {
            metadata = "";
        }

        if (metadata.length() > 0 && !metadata.equals(" - ")) {
            _lastMetadata = metadata;
            // _lastMetadata is always updated, but a Song is announced only while something is
            // playing.
            if (isPlaying()) {
                onNewSong(Song.createFromMetadata(metadata, _lastStreamId, _lastStreamName,
                        _lastMetadataDelimiter, _lastMetadataArtistFirst));
            }
        } else {
            onNewSong(null);
        }
    }

    // Triton Callbacks

    @Override
    public void onStateChanged(com.tritondigital.player.MediaPlayer player, int state) {
        switch (state) {
            case TritonPlayer.STATE_CONNECTING:
                _wasCompleted = false;
                broadcastBuffering();
                break;

            case TritonPlayer.STATE_PLAYING:
                _isPreparing = false;
                _wasCompleted = false;

                if (!_isCancelled) {
                    int duration = getDuration();
                    if (duration > 0) {
                        setMetadataDuration(duration);
                    }
                    // A pause that arrived while connecting stops the player, because this class
                    // only ever stops and plays TritonPlayer; resume calls play on it again.
                    if (_pauseWhenPrepared) {
                        _pauseWhenPrepared = false;
                        broadcastPaused();
                        player.stop();
                    } else {
                        _isPaused = false;
                        broadcastPlaying();
                        startNielsen();
                    }
                } else {
                    _isPaused = false;
                    player.stop();
                    broadcastStopped(false, false);
                }
                break;

            case TritonPlayer.STATE_ERROR:
                // The code is logged both as a number and as TritonPlayer's debug text for it.
                Log.e(TAG, "TritonPlayer error: " + player.getErrorCode() + " - " +
                        TritonPlayer.debugErrorToStr(player.getErrorCode()));
                if (_albumArtLinkRequest != null) {
                    _albumArtLinkRequest.cancel();
                }
                // A pending ad feed fetch is dropped, because its result belongs to a stream that
                // has ended.
                if (_dfpAdRequest != null) {
                    _dfpAdRequest.cancel();
                    _dfpAdRequest = null;
                }
                _isPreparing = false;
                _isPaused = false;
                _wasCompleted = false;
                broadcastStopped(false, true);
                stopNielsen();
                break;

            case TritonPlayer.STATE_STOPPED:
                if (_albumArtLinkRequest != null) {
                    _albumArtLinkRequest.cancel();
                }
                if (_dfpAdRequest != null) {
                    _dfpAdRequest.cancel();
                    _dfpAdRequest = null;
                }
                broadcastStopped(false, false);
                stopNielsen();
                break;

            case TritonPlayer.STATE_RELEASED:
                // After release the old player is unusable, so the field is cleared and isPlaying,
                // setVolume and pause skip it.
                _tritonPlayer = null;
                break;
        }
    }

    @Override
    public void onCuePointReceived(com.tritondigital.player.MediaPlayer player, Bundle bundle) {
        if (bundle == null) {
            Log.w(TAG, "TritonPlayer sent null cue point.");
            return;
        }
        String cueType = bundle.getString("cue_type");
        // A switch on a null String throws NullPointerException, so a missing type is mapped to
        // 'unknown' and falls into the default branch.
        if (cueType == null) {
            cueType = "unknown";
        }
        switch (cueType) {
            case "ad":
                String adType = bundle.getString("ad_type");
                // An 'endbreak' cue only marks the end of an ad break, so it produces no ad.
                if (!"endbreak".equals(adType)) {
                    String customScast = bundle.getString("custom_scast_1");
                    if (customScast != null && !customScast.isEmpty()) {
                        if (_dfpAdRequest != null) {
                            _dfpAdRequest.cancel();
                        }
                        _dfpAdRequest = new StringRequest(customScast, _dfpAdListener,
                                _dfpAdListener);
                        _requestQueue.add(_dfpAdRequest);
                    } else {
                        addToPlaylist(new TritonAd(bundle, _lastStreamName, _lastStreamId));
                        broadcastTritonAd(bundle);
                    }
                }
                break;

            case "track":
                // Track cues carry artist, title and cover URL; a non-empty cover skips the
                // album-art lookup in onNewSong.
                onNewSong(
                        new Song(
                                // Build Song from bundle
                                bundle.getString("track_artist_name"),
                                bundle.getString("cue_title"),
                                bundle.getString("track_cover_url"),
                                _lastStreamId,
                                _lastStreamName
                        )
                );
                break;

            default:
                // This calls broadcastMetadata directly, so unlike onNewSong(null) it leaves
                // pending lookups running.
                broadcastMetadata(null);
                break;
        }
    }

    /**
     * Image loader for bound clients, backed by the service's request queue and the shared image
     * cache.
     */
    public ImageLoader getImageLoader() {
        return _imageLoader;
    }

    /**
     * Acts only on the first ACTION_DOWN of a key, ignoring repeats and ACTION_UP, so each press
     * acts once. Play/pause toggles: a playing podcast pauses and any other stream stops, a paused
     * stream resumes, otherwise the last stream replays. Previous and next move through the queue
     * only in queue mode. Returns true for every listed key code even when nothing changed, and
     * false otherwise.
     */
    public boolean handleMediaKey(@Nullable KeyEvent event) {
        if (event != null) {
            Log.d(TAG, "handleMediaKey: " + event.getKeyCode() +
                    (event.getAction() == KeyEvent.ACTION_DOWN ? " down" : " not down"));
        }
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (isPlaying()) {
                        if (_lastStreamType == StreamType.PODCAST) {
                            pause();
                        } else {
                            stop();
                        }
                    } else if (isPaused()) {
                        resume();
                    } else if (_lastStreamUrl != null) {
                        if (_lastStreamType == StreamType.TRITON) {
                            playTriton(
                                    Uri.parse(_lastStreamUrl),
                                    _lastStreamId,
                                    _lastStreamName,
                                    _lastStreamImageLink
                            );
                        } else {
                            play(
                                    _lastStreamUrl,
                                    _lastStreamType,
                                    _lastStreamId,
                                    _lastStreamName,
                                    _lastStreamImageLink,
                                    _lastCaptureMetadata,
                                    _lastLoadAlbumArt,
                                    _lastMetadataDelimiter,
                                    _lastMetadataArtistFirst,
                                    _lastRequireMetaPattern,
                                    _lastIsAdtsStream,
                                    false
                            );
                        }
                    }
                    return true;

                // Stop and pause keys act alike: only podcasts pause, every other type stops.
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (_lastStreamType == StreamType.PODCAST) {
                        pause();
                    } else {
                        stop();
                    }
                    return true;

                // Play starts only; unlike play/pause it never stops a stream that is already
                // playing.
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (isPaused()) {
                        resume();
                    } else if (_lastStreamUrl != null) {
                        if (_lastStreamType == StreamType.TRITON) {
                            playTriton(
                                    Uri.parse(_lastStreamUrl),
                                    _lastStreamId,
                                    _lastStreamName,
                                    _lastStreamImageLink
                            );
                        } else {
                            play(
                                    _lastStreamUrl,
                                    _lastStreamType,
                                    _lastStreamId,
                                    _lastStreamName,
                                    _lastStreamImageLink,
                                    _lastCaptureMetadata,
                                    _lastLoadAlbumArt,
                                    _lastMetadataDelimiter,
                                    _lastMetadataArtistFirst,
                                    _lastRequireMetaPattern,
                                    _lastIsAdtsStream,
                                    false
                            );
                        }
                    }
                    return true;

                // Outside queue mode, or at the first item, the key is still reported as handled.
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (_isPlayingQueue && _queue.hasPrevious()) {
                        _queue.moveToPrevious();
                        playQueue();
                    }
                    return true;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (_isPlayingQueue && _queue.hasNext()) {
                        _queue.moveToNext();
                        playQueue();
                    }
                    return true;
            }
        }

        return false;
    }

    /**
     * Null only before createMediaSession runs in onCreate.
     */
    public MediaSessionCompat.Token getSessionToken() {
        if (_mediaSession != null) {
            return _mediaSession.getSessionToken();
        }
        return null;
    }

    /**
     * Pass null to send those requests back to the default session handling.
     */
    public void setMediaSessionDelegate(@Nullable MediaSessionDelegate mediaSessionDelegate) {
        _mediaSessionDelegate = mediaSessionDelegate;
    }

    /**
     * The resolved URL the player uses; for .pls or .m3u input it differs from
     * getOriginalStreamUrl.
     */
    public String getStreamUrl() {
        return _lastStreamUrl;
    }

    public String getOriginalStreamUrl() {
        return _originalStreamUrl;
    }

    public StreamType getStreamType() {
        return _lastStreamType;
    }

    public Song getSong() {
        return _lastSong;
    }

    /**
     * True while a player exists and is still preparing, unless a pause is pending or in effect.
     * During a .pls or .m3u lookup with no player yet, isPlaying reports true but this reports
     * false.
     */
    public boolean isBuffering() {
        return !_pauseWhenPrepared && !_isPaused && (_exoPlayer != null || _mediaPlayer != null || _tritonPlayer != null) && _isPreparing;
    }

    /**
     * Reports the intent to play rather than audible output. Preparing counts as playing; a
     * pending or active pause does not; ExoPlayer counts in READY or BUFFERING; MediaPlayer and
     * TritonPlayer use their own state. An IllegalStateException from a player in a bad state
     * gives false.
     */
    public boolean isPlaying() {
        if (!_pauseWhenPrepared && !_isPaused && (_isPreparing || _exoPlayer != null || _mediaPlayer != null || _tritonPlayer != null)) {
            if (_isPreparing) {
                return true;
            }

            try {
                if (_mediaPlayer != null) {
                    return _mediaPlayer.isPlaying();
                }

                if (_exoPlayer != null) {
                    return _exoPlayer.getPlaybackState() == Player.STATE_READY || _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING;
                }

                // Reached only when the two fields above are null, and the guard then ensures
                // _tritonPlayer is not.
                return _tritonPlayer.getState() == TritonPlayer.STATE_PLAYING;
            } catch (IllegalStateException e) {
                Log.w(TAG, "IllegalStateException while checking if playing.", e);
            }
        }
        return false;
    }

    /**
     * Below API 21 this pushes artwork to the RemoteControlClient behind the session, passing an
     * immutable copy rather than the caller's bitmap. On API 21 and later it does nothing.
     */
    protected void newMetadataBitmap(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Object rcc = _mediaSession.getRemoteControlClient();
            if (rcc != null) {
                Log.d(TAG, "newMetadataBitmap");
                Bitmap copy = bitmap.copy(bitmap.getConfig(), false);
                ((RemoteControlClient) rcc).editMetadata(false)
                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, copy)
                        .apply();
            }
        }
    }

    public boolean isPaused() {
        return _isPaused;
    }

    /**
     * True once any stream has been played; it is the same check restartLastStream makes.
     */
    public boolean canRestart() {
        return _lastStreamUrl != null;
    }

    /**
     * Milliseconds. Live ExoPlayer streams and TritonPlayer report 0.
     */
    public int getCurrentPosition() {
        if (_mediaPlayer != null) {
            return _mediaPlayer.getCurrentPosition();
        } else if (_exoPlayer != null) {
            return _lastStreamType == StreamType.PODCAST ? (int) _exoPlayer.getCurrentPosition() : 0;
        } else {
            return 0;
        }
    }

    /**
     * MediaPlayer is asked only when no ExoPlayer exists. For a stream with no known length
     * MediaPlayer can return -1, which callers filter out with their positive check.
     */
    public int getDuration() {
        if (_exoPlayer != null) {
            // Duration is 0 while preparing, because neither player has a valid duration yet.
            // Callers only publish positive values. An unknown ExoPlayer duration (C.TIME_UNSET)
            // is negative and comes out 0 here.
            return !_isPreparing ? (int) Math.max(_exoPlayer.getDuration(), 0) : 0;
        } else if (!_isPreparing && _mediaPlayer != null) {
            return _mediaPlayer.getDuration();
        } else {
            return 0;
        }
    }

    /**
     * Milliseconds. With only a TritonPlayer the call is ignored.
     */
    public void seekTo(int position) {
        if (_exoPlayer != null) {
            _exoPlayer.seekTo(position);
        } else if (_mediaPlayer != null) {
            try {
                _mediaPlayer.seekTo(position);
            } catch (IllegalStateException e) {
                Log.e(TAG, "IllegalStateException while seeking to position.", e);
            }
        }
    }

    /**
     * Applied to every player that exists; the duck path passes 0.1 and the restore paths 1.0.
     */
    public void setVolume(float volume) {
        if (_mediaPlayer != null) {
            _mediaPlayer.setVolume(volume, volume);
        }
        if (_exoPlayer != null) {
            _exoPlayer.setVolume(volume);
        }
        if (_tritonPlayer != null) {
            _tritonPlayer.setVolume(volume);
        }
    }

    /**
     * apply() writes the preference asynchronously; the new value is then broadcast to listeners.
     */
    private void setQueueAutoplay(boolean autoplay) {
        _queueAutoplay = autoplay;
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean("queue_autoplay", autoplay).apply();
        broadcastQueueAutoPlay();
    }

    private void broadcastQueueAutoPlay() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                _queueAutoplay ? "com.quavaren.media.QUEUE_AUTOPLAY_ON" : "com.quavaren.media.QUEUE_AUTOPLAY_OFF"
        ));
    }

    /**
     * Tears down what onCreate and playback set up: pending requests and polling, both receivers,
     * the session, all three players, measurement, media-button and focus registrations, the
     * notification and the locks. It runs only from onDestroy; unregisterReceiver throws for a
     * receiver that is not registered, so the receivers must not be unregistered anywhere else.
     */
    private void cleanup() {
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        if (_dfpAdRequest != null) {
            _dfpAdRequest.cancel();
        }

        _handler.removeCallbacks(_customMetadataHandler);
        if (_customMetadataRequest != null) {
            _customMetadataRequest.cancel();
        }

        unregisterReceiver(_noisyAudioStreamReceiver);
        _connectivityActionReceiver.reset();
        unregisterReceiver(_connectivityActionReceiver);

        _mediaSession.release();

        if (_tritonPlayer != null) {
            _tritonPlayer.release();
            _tritonPlayer = null;
        }

        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }

        if (_exoPlayer != null) {
            _exoPlayer.release();
            _exoPlayer = null;
        }

        if (_nielsen != null) {
            stopNielsen();
            // close() runs on a NielsenCloserThread instead of the calling thread; clearing the
            // field at once also ends the position thread's loop.
            new NielsenCloserThread(_nielsen).start();
            _nielsen = null;
        }

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            if (USE_MEDIA_BUTTONS) {
                audioManager.unregisterMediaButtonEventReceiver(_mediaEventReceiver);
            }

            // _hasAudioFocus is cleared only if the abandon request was granted.
            if (audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                _hasAudioFocus = false;
            }
        }

        if (_mediaNotificationManager != null) {
            _mediaNotificationManager.stopNotification();
        }

        _wakeLockManager.release();
    }

    /**
     * Measures only live and triton streams, and only when an AppSdk exists. It calls play with
     * the channel name, loads the stored content metadata and starts a position thread if none
     * runs. It runs on every transition to playing, so play and loadMetadata can repeat for one
     * stream.
     */
    private void startNielsen() {
        if ((_lastStreamType == StreamType.LIVE_STREAM || _lastStreamType == StreamType.TRITON) && _nielsen != null) {
            Log.d(TAG, "Nielsen - startNielsen");
            try {
                _nielsen.play(new JSONObject().put("channelName", _lastStreamName));
                _nielsen.loadMetadata(_nielsenMetadata);
                if (_playerPositionUpdaterThread == null) {
                    _playerPositionUpdaterThread = new PlayerPositionUpdaterThread();
                    _playerPositionUpdaterThread.start();
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException creating channel info object: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Always ends the position thread, but calls AppSdk.stop only for live and triton streams,
     * matching startNielsen. It reads _lastStreamType when called, so callers must call it before
     * they switch the type to a new stream.
     */
    private void stopNielsen() {
        if (_playerPositionUpdaterThread != null) {
            _playerPositionUpdaterThread.interrupt();
            _playerPositionUpdaterThread = null;
        }

        if ((_lastStreamType == StreamType.LIVE_STREAM || _lastStreamType == StreamType.TRITON) && _nielsen != null) {
            Log.d(TAG, "Nielsen - stopNielsen");
            _nielsen.stop();
        }
    }

    /**
     * Keeps the current AppSdk when the app info string is unchanged and only swaps the content
     * metadata; a different string closes the old SDK and builds a new one. Both strings must be
     * non-null, otherwise everything is cleared. If either string fails to parse, any SDK is
     * closed and dropped.
     */
    private void initializeNielsen(String nielsenAppInfoJson, String nielsenMetadataJson) {
        if (nielsenAppInfoJson == null || nielsenMetadataJson == null) {
            clearNielsen();
            return;
        }

        try {
            _nielsenMetadata = new JSONObject(nielsenMetadataJson);
            if (_nielsen == null || !nielsenAppInfoJson.equals(_nielsenAppInfo)) {
                if (_nielsen != null) {
                    stopNielsen();
                    new NielsenCloserThread(_nielsen).start();
                }
                Log.d(TAG, "Nielsen - initializeNielsen");
                _nielsenAppInfo = nielsenAppInfoJson;
                _nielsen = new AppSdk(this, new JSONObject(nielsenAppInfoJson), null);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException creating Nielsen metadata or app info: " + e.getMessage(), e);
            if (_nielsen != null) {
                stopNielsen();
                new NielsenCloserThread(_nielsen).start();
                _nielsen = null;
            }
        }
    }

    /**
     * Forgets both JSON values and closes any AppSdk in the background.
     */
    private void clearNielsen() {
        _nielsenAppInfo = null;
        _nielsenMetadata = null;
        if (_nielsen != null) {
            stopNielsen();
            new NielsenCloserThread(_nielsen).start();
            _nielsen = null;
        }
    }

    /**
     * Plays the queue's current item as a podcast. A downloaded item plays its file URI and keeps
     * the media link as the remote URL; otherwise the media link streams directly. Metadata
     * capture and album art are off. An empty queue (current() null) leaves queue mode and plays
     * nothing.
     */
    private void playQueue() {
        _isPlayingQueue = true;
        if (_queue == null) {
            _queue = PlayQueue.getInstance();
        }
        QueueItem item = _queue.current();
        if (item != null) {
            if (TextUtils.isEmpty(item.getFileUri())) {
                _originalRemoteUrl = null;
                play(
                        item.getMediaLink(),
                        StreamType.PODCAST,
                        0,
                        item.getName(),
                        item.getImageLink(),
                        false,
                        false,
                        null,
                        false,
                        null,
                        false,
                        true
                );
            } else {
                _originalRemoteUrl = item.getMediaLink();
                play(
                        item.getFileUri(),
                        StreamType.PODCAST,
                        0,
                        item.getName(),
                        item.getImageLink(),
                        false,
                        false,
                        null,
                        false,
                        null,
                        false,
                        true
                );
            }
        } else {
            _isPlayingQueue = false;
        }
    }

    /**
     * Starts a TritonPlayer for a triton URI. Any MediaPlayer or ExoPlayer is released first, and
     * a URI without four parts returns with nothing playing. If the same station is already
     * connecting or playing, only that state is broadcast again; otherwise the old TritonPlayer is
     * released and a new one is created once audio focus is held.
     */
    private void playTriton(Uri uri, int streamId, String streamName, String imageLink) {
        _connectivityActionReceiver.reset();
        // Triton streams never poll the custom feed.
        _customMetadataUrl = null;

        _pauseWhenPrepared = false;
        _isPaused = false;

        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }

        if (_exoPlayer != null) {
            _exoPlayer.release();
            _exoPlayer = null;
        }

        Bundle bundle = createStationBundle(uri);
        if (bundle == null) {
            return;
        }

        if (_tritonPlayer != null) {
            // Compares the new settings with those the running player was built from. A mount
            // ending in ':HLS' adds a transport key, so the HLS and plain variants of one mount
            // never compare equal.
            if (equalBundles(bundle, _tritonPlayer.getSettings())) {
                int state = _tritonPlayer.getState();
                if (state == TritonPlayer.STATE_CONNECTING) {
                    broadcastBuffering();
                    return;
                } else if (state == TritonPlayer.STATE_PLAYING) {
                    broadcastPlaying();
                    return;
                }
            }
            _tritonPlayer.release();
        }

        // New stream or stream not playing
        _lastMetadata = null;
        _lastSong = null;
        _lastAd = null;

        // Focus is requested only when not already held. A refusal shows a toast and ends with an
        // error stop; if AudioManager is unavailable, focus is assumed.
        if (!_hasAudioFocus) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                if (USE_MEDIA_BUTTONS) {
                    audioManager.registerMediaButtonEventReceiver(_mediaEventReceiver);
                }

                if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Toast.makeText(this, R.string.mediaplayer_audiofocus_request_failed, Toast.LENGTH_LONG).show();
                    broadcastStopped(false, true);
                    return;
                }
            }

            _hasAudioFocus = true;
        }

        _tritonPlayer = new TritonPlayer(this, bundle);
        _tritonPlayer.setOnCuePointReceivedListener(this);
        _tritonPlayer.setOnStateChangedListener(this);

        // Both URL fields hold the same string for triton; the restart paths parse it back into a
        // Uri.
        _originalStreamUrl = _lastStreamUrl = uri.toString();
        _lastStreamId = streamId;
        _lastStreamName = streamName;
        _lastStreamImageLink = imageLink;
        _lastStreamType = StreamType.TRITON;

        // Stays true until onStateChanged sees PLAYING or ERROR, or a stop resets it.
        _isPreparing = true;
        _isCancelled = false;
        _mediaSession.setMetadata(buildGenericMetadata());
        if (!_mediaSession.isActive()) {
            _mediaSession.setActive(true);
        }
        _tritonPlayer.play();
        broadcastBuffering();
    }

    /**
     * Central entry for ExoPlayer and MediaPlayer playback. If a player already exists for the
     * same stream and it is preparing or playing, only that state is broadcast again. Otherwise
     * the request is recorded in the _last* fields, and either a background task resolves a
     * non-live .pls or .m3u URL and calls play again, or focus is acquired and a new player starts
     * preparing. setOriginalUrl is false for replays and resolved URLs, so _originalStreamUrl
     * keeps the caller's URL.
     */
    private void play(String streamUrl, final StreamType streamType, final int streamId,
                      final String streamName, final String streamImageLink,
                      final boolean captureMetadata, final boolean loadAlbumArt,
                      final String metadataDelimiter, final boolean isArtistFirst,
                      final Pattern requireMetaPattern, final boolean isAdtsStream,
                      boolean setOriginalUrl) {

        _connectivityActionReceiver.reset();

        _pauseWhenPrepared = false;
        _isPaused = false;

        // Matching either field catches both forms: a podcast started from .pls URL P that
        // resolved to S matches play(P) through _originalStreamUrl and play(S) through
        // _lastStreamUrl.
        if ((_mediaPlayer != null || _exoPlayer != null) && _lastStreamUrl != null && (_originalStreamUrl.equals(streamUrl) ||
                _lastStreamUrl.equals(streamUrl))) {
            // Same stream
            if (streamType == StreamType.LIVE_STREAM && useCustomMetadataHandler(streamUrl)) {
                startCustomMetadataHandler(streamUrl);
            }

            if (_isPreparing) {
                broadcastBuffering();
                return;
            }

            try {
                // A paused or finished stream with the same URL falls through to this point and is
                // set up again from scratch.
                if (_mediaPlayer != null && _mediaPlayer.isPlaying() || _exoPlayer != null && _exoPlayer.getPlayWhenReady() &&
                        (_exoPlayer.getPlaybackState() == Player.STATE_READY || _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING)) {
                    broadcastPlaying();
                    return;
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "IllegalStateException while checking if stream should play.", e);
            }
        }

        // New stream or stream not playing
        _customMetadataUrl = null;
        _lastMetadata = "";
        _lastSong = null;
        _lastAd = null;
        // Called before _lastStreamType is overwritten, so measurement stops under the type of the
        // old stream.
        stopNielsen();

        if (setOriginalUrl) {
            _originalStreamUrl = streamUrl;
        }
        _lastStreamUrl = streamUrl;
        _lastStreamId = streamId;
        _lastStreamName = streamName;
        _lastStreamImageLink = streamImageLink;
        _lastStreamType = streamType;
        _lastMetadataDelimiter = metadataDelimiter;
        _lastMetadataArtistFirst = isArtistFirst;
        _lastRequireMetaPattern = requireMetaPattern;
        _lastCaptureMetadata = captureMetadata;
        _lastLoadAlbumArt = loadAlbumArt;
        _lastIsAdtsStream = isAdtsStream;

        // Set before the background lookup too, so isPlaying reports true during it, and a stop in
        // that time sets _isCancelled, which the task checks before it calls play again.
        _isPreparing = true;
        _isCancelled = false;
        _mediaSession.setMetadata(buildGenericMetadata());
        if (!_mediaSession.isActive()) {
            _mediaSession.setActive(true);
        }

        // Only non-live types are resolved here. Live URLs go straight to ExoPlayer, where
        // buildMediaSource picks the playlist data source instead. A failed .pls or .m3u read
        // gives an empty string, which is passed back to play.
        if (streamType != StreamType.LIVE_STREAM && streamUrl.contains(".pls")) {
            new LoadPlsTask() {
                @Override
                protected void onPostExecute(String url) {
                    if (!_isCancelled) {
                        play(
                                url,
                                streamType,
                                streamId,
                                streamName,
                                streamImageLink,
                                captureMetadata,
                                loadAlbumArt,
                                metadataDelimiter,
                                isArtistFirst,
                                requireMetaPattern,
                                isAdtsStream,
                                false
                        );
                    }
                }
            }.execute(streamUrl);
        } else if (streamType != StreamType.LIVE_STREAM && streamUrl.contains(".m3u")) {
            new LoadM3uTask() {
                @Override
                protected void onPostExecute(String url) {
                    if (!_isCancelled) {
                        play(
                                url,
                                streamType,
                                streamId,
                                streamName,
                                streamImageLink,
                                captureMetadata,
                                loadAlbumArt,
                                metadataDelimiter,
                                isArtistFirst,
                                requireMetaPattern,
                                isAdtsStream,
                                false
                        );
                    }
                }
            }.execute(streamUrl);
        } else {
            // Same focus handling as in playTriton: a refusal ends with an error stop and no
            // player is created.
            if (!_hasAudioFocus) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (audioManager != null) {
                    if (USE_MEDIA_BUTTONS) {
                        audioManager.registerMediaButtonEventReceiver(_mediaEventReceiver);
                    }

                    if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        Toast.makeText(this, R.string.mediaplayer_audiofocus_request_failed, Toast.LENGTH_LONG).show();
                        broadcastStopped(false, true);
                        return;
                    }
                }

                _hasAudioFocus = true;
            }

            // Releases every player and resets the flags, including _isPreparing, which is why the
            // flag is set again right after.
            initializeMediaPlayer(streamType);

            _isPreparing = true;

            // Polling starts only for live streams with metadata capture on and a URL that
            // useCustomMetadataHandler accepts.
            if (captureMetadata && streamType == StreamType.LIVE_STREAM && useCustomMetadataHandler(streamUrl)) {
                startCustomMetadataHandler(streamUrl);
            }

            // Live streams prepare with playWhenReady true, so ExoPlayer starts by itself at
            // READY; MediaPlayer prepares asynchronously and is started in onPrepared.
            if (streamType == StreamType.LIVE_STREAM) {
                _wakeLockManager.acquire();
                _exoPlayer.prepare(buildMediaSource(Uri.parse(streamUrl)));
                _exoPlayer.setPlayWhenReady(true);
            } else {
                try {
                    _mediaPlayer.setDataSource(streamUrl);
                    _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    _mediaPlayer.setLooping(false);
                    _mediaPlayer.prepareAsync();
                    // The locks are taken only after prepareAsync was accepted; a setDataSource
                    // failure never takes them.
                    _wakeLockManager.acquire();
                } catch (IOException e) {
                    Log.e(TAG, "IOException while starting media player: " + e.getMessage(), e);
                    broadcastStopped(false, true);
                    return;
                }
            }
        }

        broadcastBuffering();
    }

    /**
     * Records a stream as current and puts the session into a preparing state, without creating a
     * player or requesting focus, so a later restart plays it. For non-live .pls or .m3u URLs, the
     * resolved URL replaces _lastStreamUrl when the background lookup returns; setOriginalUrl
     * false keeps the first URL as the original.
     */
    private void initializeOnly(String streamUrl, final StreamType streamType,
                                final int streamId, final String streamName,
                                final String streamImageLink,
                                final boolean captureMetadata, final boolean loadAlbumArt,
                                final String metadataDelimiter, final boolean isArtistFirst,
                                final Pattern requireMetaPattern, final boolean isAdtsStream,
                                final boolean setOriginalUrl) {

        _connectivityActionReceiver.reset();

        _pauseWhenPrepared = false;
        _isPaused = false;

        _customMetadataUrl = null;
        _lastMetadata = "";
        _lastSong = null;
        _lastAd = null;
        stopNielsen();

        if (setOriginalUrl) {
            _originalStreamUrl = streamUrl;
        }
        _lastStreamUrl = streamUrl;
        _lastStreamId = streamId;
        _lastStreamName = streamName;
        _lastStreamImageLink = streamImageLink;
        _lastStreamType = streamType;
        _lastMetadataDelimiter = metadataDelimiter;
        _lastMetadataArtistFirst = isArtistFirst;
        _lastRequireMetaPattern = requireMetaPattern;
        _lastCaptureMetadata = captureMetadata;
        _lastLoadAlbumArt = loadAlbumArt;
        _lastIsAdtsStream = isAdtsStream;

        _isPreparing = true;
        _isCancelled = false;
        _mediaSession.setMetadata(buildGenericMetadata());
        if (!_mediaSession.isActive()) {
            _mediaSession.setActive(true);
        }

        if (streamType != StreamType.LIVE_STREAM) {
            if  (streamUrl.contains(".pls")) {
                new LoadPlsTask() {
                    @Override
                    protected void onPostExecute(String url) {
                        if (!_isCancelled) {
                            initializeOnly(
                                    url,
                                    streamType,
                                    streamId,
                                    streamName,
                                    streamImageLink,
                                    captureMetadata,
                                    loadAlbumArt,
                                    metadataDelimiter,
                                    isArtistFirst,
                                    requireMetaPattern,
                                    isAdtsStream,
                                    false
                            );
                        }
                    }
                }.execute(streamUrl);
            } else if (streamUrl.contains(".m3u")) {
                new LoadM3uTask() {
                    @Override
                    protected void onPostExecute(String url) {
                        if (!_isCancelled) {
                            initializeOnly(
                                    url,
                                    streamType,
                                    streamId,
                                    streamName,
                                    streamImageLink,
                                    captureMetadata,
                                    loadAlbumArt,
                                    metadataDelimiter,
                                    isArtistFirst,
                                    requireMetaPattern,
                                    isAdtsStream,
                                    false
                            );
                        }
                    }
                }.execute(streamUrl);
            }
        }
    }

    /**
     * The full stop used by user, focus and network paths: stop with a broadcast, then release the
     * wake and Wi-Fi locks.
     */
    private void stop() {
        stopNormal(true);
        _wakeLockManager.release();
    }

    /**
     * While preparing, the players are replaced with fresh idle ones for _lastStreamType and
     * _isCancelled is set, so a pending prepare callback or .pls/.m3u task drops its result.
     * Otherwise every player is stopped and released and the song state is cleared. The stopped
     * broadcast is skipped while the connectivity receiver waits to restart, since it broadcasts
     * buffering for that case.
     */
    private void stopNormal(boolean broadcast) {
        _customMetadataUrl = null;
        _isPaused = false;

        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        if (_dfpAdRequest != null) {
            _dfpAdRequest.cancel();
            _dfpAdRequest = null;
        }

        if (_isPreparing) {
            initializeMediaPlayer(_lastStreamType);
            // Set after initializeMediaPlayer, because that call resets _isCancelled to false.
            _isCancelled = true;
            broadcastStopped(false, false);
            return;
        }

        try {
            // Each player is stopped and released in turn; if one throws, the players after it are
            // left as they are.
            if (_tritonPlayer != null) {
                _tritonPlayer.stop();
                _tritonPlayer.release();
                _tritonPlayer = null;
            }

            if (_mediaPlayer != null) {
                _mediaPlayer.stop();
                _mediaPlayer.release();
                _mediaPlayer = null;
            }

            if (_exoPlayer != null) {
                _exoPlayer.stop();
                _exoPlayer.release();
                _exoPlayer = null;
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException while stopping stream.", e);
        }

        _lastMetadata = "";
        _lastSong = null;
        _lastAd = null;

        // A caller can pass false to stop without telling listeners.
        if (broadcast && !_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
            broadcastStopped(false, false);
        }
        stopNielsen();
    }

    /**
     * Live streams with no ExoPlayer have nothing to pause. While preparing, the pause is recorded
     * and applied at ready. Otherwise MediaPlayer pauses, ExoPlayer drops playWhenReady and
     * TritonPlayer is stopped; if a player throws, _isPaused is reset. Measurement stops on every
     * path that passes the early returns.
     */
    private void pause() {
        if (_lastStreamType == MediaService.StreamType.LIVE_STREAM && _exoPlayer == null) {
            return ;
        }

        if (_isPreparing) {
            _pauseWhenPrepared = true;
            _isPaused = true;
            return;
        }

        try {
            if (_tritonPlayer != null) {
                _tritonPlayer.stop();
            }

            if (_mediaPlayer != null) {
                _mediaPlayer.pause();
            }

            if (_exoPlayer != null) {
                _exoPlayer.setPlayWhenReady(false);
            }

            _isPaused = true;
            broadcastPaused();
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException while pausing stream.", e);
            _isPaused = false;
        }
        stopNielsen();
    }

    /**
     * Requests audio focus again if it was lost, then lifts a pending or active pause. During
     * preparation it only clears the deferred pause, so the ready callback starts playback. A
     * failure while starting a player ends with an error stop.
     */
    private void resume() {
        if (!_hasAudioFocus) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                if (USE_MEDIA_BUTTONS) {
                    audioManager.registerMediaButtonEventReceiver(_mediaEventReceiver);
                }

                if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Toast.makeText(this, R.string.mediaplayer_audiofocus_request_failed, Toast.LENGTH_LONG).show();
                    // With focus refused, the pause flags stay set, so the stream still shows as
                    // paused.
                    return;
                }
            }

            _hasAudioFocus = true;
        }

        _pauseWhenPrepared = false;
        _isPaused = false;

        if (_isPreparing) {
            return;
        }

        if (_lastStreamType == MediaService.StreamType.LIVE_STREAM && _exoPlayer == null) {
            return ;
        }

        try {
            if (_tritonPlayer != null) {
                _tritonPlayer.play();
            }

            if (_mediaPlayer != null) {
                _mediaPlayer.start();
            }

            if (_exoPlayer != null) {
                _exoPlayer.setPlayWhenReady(true);
            }

            broadcastPlaying();
            startNielsen();
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException while resuming stream.", e);
            broadcastStopped(false, true);
        }
    }

    /**
     * A podcast keeps its position by pausing, while other streams stop; either way the session
     * ends in STATE_ERROR.
     */
    private void error(String errorMessage) {
        if (_lastStreamType == StreamType.PODCAST) {
            pause();
        } else {
            stop();
        }
        setErrorPlaybackState(errorMessage);
    }

    /**
     * Replays the recorded stream through the path for its type, with setOriginalUrl false so the
     * caller's first URL is kept. For a non-triton stream that is already playing, play only
     * broadcasts playing again.
     */
    private void restartLastStream() {
        if (_lastStreamUrl != null) {
            if (_lastStreamType == StreamType.TRITON) {
                playTriton(
                        Uri.parse(_lastStreamUrl),
                        _lastStreamId,
                        _lastStreamName,
                        _lastStreamImageLink
                );
            } else {
                play(
                        _lastStreamUrl,
                        _lastStreamType,
                        _lastStreamId,
                        _lastStreamName,
                        _lastStreamImageLink,
                        _lastCaptureMetadata,
                        _lastLoadAlbumArt,
                        _lastMetadataDelimiter,
                        _lastMetadataArtistFirst,
                        _lastRequireMetaPattern,
                        _lastIsAdtsStream,
                        false
                );
            }
        }
    }

    /**
     * Songs become _lastSong and any other item becomes _lastAd; the item is then given to
     * SongManager, keyed by stream id or, when the id is 0, by stream name.
     */
    private void addToPlaylist(PlaylistItem item) {
        if (item instanceof Song) {
            _lastSong = (Song) item;
            Log.d(TAG, "Adding " + _lastSong.getByLine() + " to play list.");
        } else {
            _lastAd = item;
            Log.d(TAG, "Adding " + item.getClass().getSimpleName() + " to play list.");
        }
        if (_songManager != null) {
            if (_lastStreamId != 0) {
                _songManager.addToPlaylist(
                        _lastStreamId,
                        item
                );
            } else {
                _songManager.addToPlaylist(
                        _lastStreamName,
                        item
                );
            }
        }
    }

    /**
     * Placeholder session metadata for the time before a song is known: the app label as title,
     * the stream name as subtitle, and the stream image if there is one.
     */
    private MediaMetadataCompat buildGenericMetadata() {
        MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getPackageManager().
                        getApplicationLabel(getApplicationInfo()).toString())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, _lastStreamName);
        if (!TextUtils.isEmpty(_lastStreamImageLink)) {
            metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, _lastStreamImageLink);
        }
        return metaDataBuilder.build();
    }

    /**
     * Each state broadcast first refreshes the session playback state, then sends a local
     * broadcast with the original URL, stream name and type, plus the queue position in queue
     * mode.
     */
    private void broadcastBuffering() {
        Log.d(TAG, "broadcastBuffering");
        updatePlaybackState();
        Intent intent = new Intent("com.quavaren.media.BUFFERING")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null);
        if (_isPlayingQueue) {
            intent.putExtra("com.quavaren.media.QUEUE_POSITION", _queue.getPosition());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sent for every MediaPlayer buffering percentage, without the session update the state
     * broadcasts do.
     */
    private void broadcastBufferingUpdate(int percent) {
        Intent intent = new Intent("com.quavaren.media.BUFFERING_UPDATE")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null)
                .putExtra("com.quavaren.media.BUFFERING_PERCENT", percent);
        if (_isPlayingQueue) {
            intent.putExtra("com.quavaren.media.QUEUE_POSITION", _queue.getPosition());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastPlaying() {
        Log.d(TAG, "broadcastPlaying");
        updatePlaybackState();
        Intent intent = new Intent("com.quavaren.media.PLAYING")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null);
        if (_isPlayingQueue) {
            intent.putExtra("com.quavaren.media.QUEUE_POSITION", _queue.getPosition());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Also removes the scheduled custom metadata poll, so polling ends with every stop, error or
     * completion. wasCompleted and wasError let receivers tell those three cases apart.
     */
    private void broadcastStopped(boolean wasCompleted, boolean wasError) {
        Log.d(TAG, "broadcastStopped");
        _handler.removeCallbacks(_customMetadataHandler);
        updatePlaybackState();
        Intent intent = new Intent("com.quavaren.media.STOPPED")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null)
                .putExtra("com.quavaren.media.WAS_COMPLETED", wasCompleted)
                .putExtra("com.quavaren.media.WAS_ERROR", wasError);
        if (_isPlayingQueue) {
            intent.putExtra("com.quavaren.media.QUEUE_POSITION", _queue.getPosition());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Used both for a real pause and for a pause that was deferred until the player was ready.
     */
    private void broadcastPaused() {
        Log.d(TAG, "broadcastPaused");
        updatePlaybackState();
        Intent intent = new Intent("com.quavaren.media.PAUSED")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null);
        if (_isPlayingQueue) {
            intent.putExtra("com.quavaren.media.QUEUE_POSITION", _queue.getPosition());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sets the session metadata from the song, or the generic metadata for null, then adds the
     * duration back when positive, since a new builder does not carry it. NEW_SONG is then
     * broadcast with the song, which may be null.
     */
    private void broadcastMetadata(Song song) {
        Log.d(TAG, "broadcastMetadata");
        if (song != null) {
            MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.getStreamName())
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.getArtistName())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.getTitle());
            if (!TextUtils.isEmpty(song.getImageLink())) {
                metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, song.getImageLink());
            }
            _mediaSession.setMetadata(metaDataBuilder.build());
        } else {
            _mediaSession.setMetadata(buildGenericMetadata());
        }
        int duration = getDuration();
        if (duration > 0) {
            setMetadataDuration(duration);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quavaren.media.NEW_SONG")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null)
                .putExtra("com.quavaren.media.SONG", song));
    }

    /**
     * Forwards the raw cue-point bundle so receivers can read the ad fields themselves.
     */
    private void broadcastTritonAd(Bundle bundle) {
        Log.d(TAG, "broadcastTritonAd");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quavaren.media.TRITON_AD")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null)
                .putExtra("com.quavaren.media.TRITON_CUE_POINT", bundle));
    }

    /**
     * Carries the ad unit, size and cart that DfpAdListener parsed from the feed.
     */
    private void broadcastDfpAd(String adUnit, String size, String cart) {
        Log.d(TAG, "broadcastDfpAd");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quavaren.media.DFP_AD")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null)
                .putExtra("com.quavaren.media.DFP_AD_UNIT", adUnit)
                .putExtra("com.quavaren.media.DFP_SIZE", size)
                .putExtra("com.quavaren.media.DFP_CART", cart));
    }

    /**
     * Single entry for song changes from ICY, cue points and the custom feed. Pending ad and
     * album-art requests are cancelled first, so their results are not delivered for the old song.
     * A song without an image gets an album-art lookup when that is enabled; otherwise it goes to
     * TuneGenie when a link is set, or straight to the playlist and broadcast. Null clears the
     * metadata.
     */
    private void onNewSong(@Nullable Song song) {
        if (_dfpAdRequest != null) {
            _dfpAdRequest.cancel();
            _dfpAdRequest = null;
        }
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        if (song != null) {
            if (_lastLoadAlbumArt && TextUtils.isEmpty(song.getImageLink())) {
                _albumArtLinkRequest = new AlbumArtLinkRequest(
                        song, // Song
                        MediaService.this, // Listener
                        MediaService.this // ErrorListener
                );
                _requestQueue.add(_albumArtLinkRequest);
            } else {
                if (!TextUtils.isEmpty(_lastTuneGenieLink)) {
                    getTuneGenieInfo(song);
                } else {
                    addToPlaylist(song);
                    broadcastMetadata(song);
                }
            }
        } else {
            broadcastMetadata(null);
        }
    }

    /**
     * Set by each PLAY or INITIALIZE intent. When non-empty, every non-null song goes through a
     * TuneGenieRequest before it is broadcast.
     */
    private String _lastTuneGenieLink;

    /**
     * Two-step lookup for one song. The first response is searched for the song; on a match the
     * song gets an info link, and if album art is wanted and missing, a second request fetches the
     * track artwork. Every path except cancellation ends in one call to finish, which adds the
     * song to the playlist and broadcasts it.
     */
    private class TuneGenieRequest implements Response.ErrorListener, Response.Listener<JSONObject> {

        private JsonObjectRequest _request;
        private final Song _song;
        /**
         * The two responses have different layouts, and this flag tells onResponse which one to
         * parse.
         */
        private boolean _isFirstRequest = true;

        TuneGenieRequest(Song song) {
            _song = song;
            // Without a link the request stays null, and add() finishes at once with the song as
            // it is.
            if (TextUtils.isEmpty(_lastTuneGenieLink)) {
                _request = null;
            } else {
                _request = new JsonObjectRequest(
                        Request.Method.GET,
                        _lastTuneGenieLink,
                        null,
                        this,
                        this
                );
            }
        }

        void add() {
            if (_request == null) {
                finish();
            } else {
                _requestQueue.add(_request);
            }
        }

        void cancel() {
            if (_request != null) {
                _request.cancel();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.w(TAG, "Error getting info from Tune Genie: " + error.getMessage(), error);
            finish();
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                if (_isFirstRequest) {
                    _isFirstRequest = false; // Next Response will be different format
                    // Only the first entry of the response array is compared. Matching is
                    // case-insensitive containment in either field; for example a found artist
                    // 'the band feat. x' matches the artist 'the band'.
                    String baseUrl = response.getJSONObject("meta").getString("base_url");
                    JSONObject result = response.getJSONArray("response").getJSONObject(0);
                    String foundArtist = result.getString("artist").toLowerCase(Locale.US);
                    String foundSong = result.getString("song").toLowerCase(Locale.US);
                    if (foundArtist.contains(_song.getArtistName()
                            .toLowerCase(Locale.US)) ||
                            foundSong.contains(_song.getTitle()
                            .toLowerCase(Locale.US))) {
                        _song.setInfoLink(baseUrl + "/mx" + result.getString("songlink"));
                        if (_lastLoadAlbumArt && TextUtils.isEmpty(_song.getImageLink())) {
                            // The second request reuses the query string of the configured link
                            // and adds the sslg and aslg values of the match.
                            Uri uri = Uri.parse("http://api.tunegenie.com/v1/music/track/").buildUpon()
                                    .encodedQuery(Uri.parse(_lastTuneGenieLink).getEncodedQuery())
                                    .appendQueryParameter("sslg", result.getString("sslg"))
                                    .appendQueryParameter("aslg", result.getString("aslg")).build();
                            _request = new JsonObjectRequest(
                                    Request.Method.GET,
                                    uri.toString(),
                                    null,
                                    this,
                                    this
                            );
                            _requestQueue.add(_request);
                            return;
                        }
                    }
                } else {
                    String artwork = response.getJSONObject("response")
                            .getString("artwork");
                    // A value that does not start with 'http' is ignored, so the song keeps any
                    // image it had.
                    if (artwork.startsWith("http")) {
                        _song.setImageLink(artwork);
                    }
                }
            }  catch (JSONException e) {
                Log.w(TAG, "JSONException parsing Tune Genie info response: " + e.getMessage(),
                        e);
            }
            finish();
        }

        private void finish() {
            addToPlaylist(_song);
            broadcastMetadata(_song);
        }

    }

    /**
     * At most one lookup runs at a time; a new song cancels the previous lookup, whose song then
     * is not broadcast.
     */
    private void getTuneGenieInfo(Song song) {
        if (_tuneGenieRequest != null) {
            _tuneGenieRequest.cancel();
        }
        _tuneGenieRequest = new TuneGenieRequest(song);
        _tuneGenieRequest.add();
    }

    /**
     * Both factories share one ICY-aware HTTP factory built from the OkHttp client, user agent,
     * optional bandwidth meter, handler and this service. The playlist factory wraps it in
     * PlaylistHttpDataSourceFactory, and DefaultDataSourceFactory also serves non-HTTP URIs such
     * as local files.
     */
    private void buildDataSourceFactory(boolean useBandWidth) {
        IcyHttpDataSourceFactory icyHttpDataSourceFactory = new IcyHttpDataSourceFactory(
                _okHttpClient, _userAgent, useBandWidth ? BANDWIDTH_METER : null, _handler, this);
        _mediaDataSourceFactory = new DefaultDataSourceFactory(this,
                useBandWidth ? BANDWIDTH_METER : null,
                icyHttpDataSourceFactory
        );
        _playlistDataSourceFactory = new DefaultDataSourceFactory(this,
                useBandWidth ? BANDWIDTH_METER : null,
                new PlaylistHttpDataSourceFactory(_okHttpClient, _userAgent,
                        icyHttpDataSourceFactory)
        );
    }

    /**
     * Binds with BIND_AUTO_CREATE so the companion is created if needed. The reference is set on
     * connect and cleared on disconnect, and the system may connect the same callback again later.
     */
    private void initializeCompanionService(MediaCompanionApplication application) {
        _companionServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                _companionService = ((MediaCompanionService.MediaCompanionBinder) service).getCompanionService();
                _companionService.onBoundToMediaService(MediaService.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                _companionService = null;
            }
        };
        bindService(
                application.getMediaCompanionIntent(),
                _companionServiceConnection,
                BIND_AUTO_CREATE
        );
    }

    /**
     * Turns a triton URI into the TritonPlayer settings bundle. The scheme-specific part must have
     * exactly four "/"-separated parts (broadcaster/station/mount/callsign), matching
     * buildTritonUri; otherwise this returns null and playTriton quietly returns. Only the
     * broadcaster (part 0) and the mount (part 2) are read.
     */
    private static Bundle createStationBundle(Uri uri) {
        String[] parts = uri.getSchemeSpecificPart().split("/");
        if (parts.length != 4) {
            return null;
        }
        // The 6 is only a capacity hint; three or four keys are put.
        Bundle bundle = new Bundle(6);
        bundle.putString("station_broadcaster", parts[0]);
        String mount = parts[2];
        // A ':HLS' suffix selects HLS transport and is cut from the mount. For example the mount
        // 'ABCAAC:HLS' gives station_mount 'ABCAAC', station_name 'ABC' and transport 'hls'.
        if (mount.endsWith(":HLS")) {
            mount = mount.substring(0, mount.length() - 4);
            bundle.putString("transport", "hls");
        }
        bundle.putString("station_name", mount.replaceAll("AAC$", ""));
        bundle.putString("station_mount", mount);
        return bundle;
    }

    /**
     * Downloads and parses a .pls file off the main thread. The anonymous subclasses in play and
     * initializeOnly supply onPostExecute, which runs on the main thread.
     */
    private static class LoadPlsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return parsePls(params[0]);
        }

    }

    /**
     * The .m3u counterpart of LoadPlsTask, used the same way.
     */
    private static class LoadM3uTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return parseM3u(params[0]);
        }

    }

    /**
     * Handles the polled feed. A response builds a Song and schedules the next poll after
     * getRefresh() seconds, but only while polling is still on. An error is only logged and
     * schedules nothing, so polling stays stopped until startCustomMetadataHandler runs again.
     */
    private class CustomMetadataListener implements Response.ErrorListener, Response.Listener<Live365Metadata> {

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Error loading custom metadata: " + error.getMessage(), error);
        }

        @Override
        public void onResponse(Live365Metadata response) {
            if (response != null && _customMetadataUrl != null) {
                onNewSong(new Song(
                        // Build Song from LiveMetadata
                        response.getArtist(),
                        response.getTitle(),
                        response.getAlbumArtLink(),
                        _lastStreamId,
                        _lastStreamName
                ));
                // Multiplying by 1000L does the arithmetic in long; a refresh of 30 gives a delay
                // of 30,000 ms.
                _handler.postDelayed(_customMetadataHandler, response.getRefresh() * 1000L);
            }
        }
    }

    /**
     * Closes one AppSdk off the calling thread. It keeps its own reference, so the service field
     * can be reassigned at once.
     */
    private class NielsenCloserThread extends Thread {

        private final AppSdk _nielsen;

        NielsenCloserThread(AppSdk nielsen) {
            super("NielsenCloserThread");
            _nielsen = nielsen;
            Log.d(TAG, "NielsenCloserThread created");
        }

        @Override
        public void run() {
            Log.d(TAG, "NielsenCloserThread started");
            _nielsen.close();
            Log.d(TAG, "NielsenCloserThread ended");
        }

    }

    /**
     * Reports the wall-clock time in whole seconds as the playhead every 2 seconds; a millisecond
     * count of 12,345 is sent as 12. An interrupt during sleep ends it through the caught
     * exception, and an interrupt between rounds ends it through isInterrupted.
     */
    private class PlayerPositionUpdaterThread extends Thread {

        PlayerPositionUpdaterThread() {
            super("PlayerPositionUpdater");
        }

        @Override
        public void run() {
            AppSdk nielsen;
            // The field is read once a round, since the main thread may clear it at any time.
            while (!isInterrupted() && (nielsen = _nielsen) != null) {
                long position = new Date().getTime() / 1000;
                nielsen.setPlayheadPosition(position);
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

    }

    /**
     * Routes session transport controls into the same methods that intents and keys use: podcasts
     * pause and resume, while other types stop and restart. Play-from requests go to the delegate
     * first and fall back to the default handling when it declines or is absent.
     */
    private class ServiceMediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // The key event is read from EXTRA_KEY_EVENT; a null intent counts as unhandled.
            return mediaButtonEvent != null && handleMediaKey(
                    mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
            );
        }

        @Override
        public void onPlay() {
            if (_lastStreamType == StreamType.PODCAST) {
                resume();
            } else {
                // For live and triton streams, play means replaying the recorded stream from the
                // start.
                restartLastStream();
            }
        }

        @Override
        public void onPause() {
            Log.d(TAG, "MediaSession onPause");
            if (_lastStreamType == StreamType.PODCAST) {
                pause();
            } else {
                // The connectivity reset keeps a pending network restart from undoing this stop.
                _connectivityActionReceiver.reset();
                stop();
            }
        }

        @Override
        public void onSkipToNext() {
            if (_isPlayingQueue && _queue.hasNext()) {
                _queue.moveToNext();
                playQueue();
            } else {
                super.onSkipToNext();
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (_isPlayingQueue && _queue.hasPrevious()) {
                _queue.moveToPrevious();
                playQueue();
            } else {
                super.onSkipToPrevious();
            }
        }

        @Override
        public void onStop() {
            Log.d(TAG, "MediaSession onStop");
            if (_lastStreamType == StreamType.PODCAST) {
                pause();
            } else {
                _connectivityActionReceiver.reset();
                stop();
            }
        }

        @Override
        public void onSeekTo(long pos) {
            // The position is narrowed to int milliseconds, which holds up to about 24.8 days.
            seekTo((int) pos);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            if (_mediaSessionDelegate == null ||
                    !_mediaSessionDelegate.onPlayFromMediaId(mediaId, extras)) {
                super.onPlayFromMediaId(mediaId, extras);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            if (_mediaSessionDelegate == null ||
                    !_mediaSessionDelegate.onPlayFromSearch(query, extras)) {
                super.onPlayFromSearch(query, extras);
            }
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            if (_mediaSessionDelegate == null ||
                    !_mediaSessionDelegate.onPlayFromUri(uri, extras)) {
                super.onPlayFromUri(uri, extras);
            }
        }

    }

    /**
     * Latest full header map from onMetadataReceived, replaced on every call.
     */
    private Map<String, String> _fullMetadata;

    /**
     * Fluent builder for PLAY or INITIALIZE intents with every extra the service reads; unlike
     * createPlayIntent it can also carry TUNE_GENIE_LINK and ADTS_STREAM. Its defaults match
     * createPlayIntent: id 0, metadata and album art on, ' - ' delimiter with artist first, and
     * LIVE_STREAM.
     */
    public static class PlayStreamCommandBuilder {

        private final Context _context;
        private final Uri _streamUri;
        private final String _streamName;

        private int _streamId = 0;
        private String _imageLink;
        private String _nielsenAppInfo;
        private String _nielsenMetadata;
        private boolean _captureMetadata = true;
        private boolean _loadAlbumArt = true;
        private String _metadataDelimiter = " - ";
        private boolean _isArtistFirst = true;
        private String _tuneGenieLink;
        private String[] _metaRequireList;
        private StreamType _streamType = StreamType.LIVE_STREAM;
        private String _adtsStream;
        private boolean _initializeOnly = false;

        public PlayStreamCommandBuilder(Context context, Uri uri, String streamName) {
            _context = context;
            _streamUri = uri;
            _streamName = streamName;
        }

        public PlayStreamCommandBuilder setStreamId(int streamId) {
            _streamId = streamId;
            return this;
        }

        public PlayStreamCommandBuilder setImageLink(String imageLink) {
            _imageLink = imageLink;
            return this;
        }

        /**
         * Both strings must be set for measurement; if either is null, initializeNielsen clears
         * the session.
         */
        public PlayStreamCommandBuilder setNeilsenInfo(String nielsenAppInfo, String nielsenMetaData) {
            _nielsenAppInfo = nielsenAppInfo;
            _nielsenMetadata = nielsenMetaData;
            return this;
        }

        public PlayStreamCommandBuilder setCaptureMetadata(boolean captureMetadata) {
            _captureMetadata = captureMetadata;
            return this;
        }

        public PlayStreamCommandBuilder setLoadAlbumArt(boolean loadAlbumArt) {
            _loadAlbumArt = loadAlbumArt;
            return this;
        }

        /**
         * The delimiter and the artist-first flag are passed to Song.createFromMetadata to split
         * ICY titles.
         */
        public PlayStreamCommandBuilder setMetadataDelimiter(String metadataDelimiter,
                                                             boolean isArtistFirst) {
            _metadataDelimiter = metadataDelimiter;
            _isArtistFirst = isArtistFirst;
            return this;
        }

        public PlayStreamCommandBuilder setTuneGenieLink(String tuneGenieLink) {
            _tuneGenieLink = tuneGenieLink;
            return this;
        }

        /**
         * When non-empty this URL is played instead of the data URI, and the data URI is kept as
         * the remote URL.
         */
        public PlayStreamCommandBuilder setAdtsStream(String adtsStream) {
            _adtsStream = adtsStream;
            return this;
        }

        /**
         * Each entry becomes a ~entry~ alternative in buildRequireMetaPattern.
         */
        public PlayStreamCommandBuilder setMetaRequireList(String[] metaRequireList) {
            _metaRequireList = metaRequireList;
            return this;
        }

        /**
         * When true, build produces an INITIALIZE intent that records the stream without starting
         * playback.
         */
        public PlayStreamCommandBuilder setInitializeOnly(boolean initializeOnly) {
            _initializeOnly = initializeOnly;
            return this;
        }

        /**
         * Every extra is put even when its value is null, so the hasExtra checks in onStartCommand
         * always see the measurement and TuneGenie keys.
         */
        public Intent build() {
            return new Intent(
                    _initializeOnly ? "com.quavaren.media.INITIALIZE" : "com.quavaren.media.PLAY",
                    _streamUri,
                    _context,
                    MediaService.class
            )
                    .putExtra("com.quavaren.media.STREAM_ID", _streamId)
                    .putExtra("com.quavaren.media.STREAM_NAME", _streamName)
                    .putExtra("com.quavaren.media.STREAM_IMAGE_LINK", _imageLink)
                    .putExtra("com.quavaren.media.STREAM_TYPE", _streamType.name())
                    .putExtra("com.quavaren.media.CAPTURE_METADATA", _captureMetadata)
                    .putExtra("com.quavaren.media.LOAD_ALBUM_ART", _loadAlbumArt)
                    .putExtra("com.quavaren.media.METADATA_DELIMITER", _metadataDelimiter)
                    .putExtra("com.quavaren.media.METADATA_ARTIST_FIRST", _isArtistFirst)
                    .putExtra("com.quavaren.media.META_REQUIRE_LIST", _metaRequireList)
                    .putExtra("com.quavaren.media.NIELSEN_APP_INFO", _nielsenAppInfo)
                    .putExtra("com.quavaren.media.NIELSEN_METADATA", _nielsenMetadata)
                    .putExtra("com.quavaren.media.TUNE_GENIE_LINK", _tuneGenieLink)
                    .putExtra("com.quavaren.media.ADTS_STREAM", _adtsStream);
        }

        /**
         * Starts through ContextCompat.startForegroundService, which uses startForegroundService
         * on API 26 and later and startService below, without the safeStart fallback.
         */
        public void execute() {
            ContextCompat.startForegroundService(_context, build());
        }

    }

    /**
     * Builds an alternation of '~'-wrapped items; for example {"music", "talk"} becomes
     * ~music~|~talk~, which is matched with find() against the raw title. Items are inserted as
     * regex source, so regex characters in them act as operators. A null or empty list gives null,
     * meaning no filter.
     */
    private static Pattern buildRequireMetaPattern(String[] requireList) {
        if (requireList == null || requireList.length == 0) {
            return null;
        }

        StringBuilder requireMetaPatternBuilder = new StringBuilder("~");
        requireMetaPatternBuilder.append(requireList[0]);
        requireMetaPatternBuilder.append("~");

        for (int i = 1; i < requireList.length; i++) {
            requireMetaPatternBuilder.append("|~");
            requireMetaPatternBuilder.append(requireList[i]);
            requireMetaPatternBuilder.append("~");
        }

        return Pattern.compile(requireMetaPatternBuilder.toString());
    }

    /**
     * Case-insensitive substring check on the whole URL; a match turns on the polled custom feed
     * for live streams.
     */
    private static boolean useCustomMetadataHandler(String url) {
        return url.toLowerCase(Locale.US).contains("live365.com");
    }

    /**
     * When output is about to become noisy, for example when headphones are unplugged, a playing
     * live stream stops and any other type pauses.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && isPlaying()) {
                if (_lastStreamType == StreamType.LIVE_STREAM) {
                    stop();
                } else {
                    pause();
                }
            }
        }

    }

    /**
     * Handles the ad feed fetched for a cue point. An error passes null to onResponse. The reply
     * is parsed by DfpAd.parseFeed and, if that gives an ad, the ad is recorded and broadcast with
     * its unit, size and cart.
     */
    private class DfpAdListener implements Response.ErrorListener, Response.Listener<String> {

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Error loading DFP ad link: " + error.getMessage(), error);
            onResponse(null);
        }

        @Override
        public void onResponse(String response) {
            // Cleared first, so the ad is no longer treated as pending once any reply has arrived.
            _dfpAdRequest = null;
            DfpAd ad = DfpAd.parseFeed(response, _lastStreamName, _lastStreamId);
            if (ad != null) {
                addToPlaylist(ad);
                broadcastDfpAd(ad.getAdUnit(), ad.getSize(), ad.getCart());
            }
        }
    }

    /**
     * Restarts non-podcast streams across network changes. While playing, a switch to a different
     * connected network type stops the stream, broadcasts buffering and restarts it 250 ms later.
     * Losing the connection stops it and waits 10 s; _clearRestartRunnable then gives up with a
     * stopped broadcast. Any connected event during the wait restarts the stream at once.
     */
    private class ConnectivityActionReceiver extends BroadcastReceiver {

        /**
         * -1 stands for no active network.
         */
        private int _lastNetworkType = -1;
        private ConnectivityManager _connectivityManager;
        private boolean _wasPlayingBeforeNetworkAction = false;

        public boolean wasPlayingBeforeNetworkAction() {
            return _wasPlayingBeforeNetworkAction;
        }

        /**
         * Called by explicit user actions, new plays and cleanup, so that a pending network
         * restart or give-up timer cannot override what the user chose. The 250 ms restart
         * runnable is not removed here, but it finds the flag cleared and does nothing.
         */
        public void reset() {
            _handler.removeCallbacks(_clearRestartRunnable);
            _wasPlayingBeforeNetworkAction = false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (_connectivityManager == null) {
                _connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            }
            NetworkInfo info = _connectivityManager.getActiveNetworkInfo();

            if (_wasPlayingBeforeNetworkAction) {
                if (info != null && info.isConnected()) {
                    _handler.removeCallbacks(_clearRestartRunnable);
                    _wasPlayingBeforeNetworkAction = false;
                    restartLastStream();
                }
            } else if (_lastStreamType != StreamType.PODCAST && isPlaying()) {
                if (info != null && info.isConnected()) {
                    if (info.getType() != _lastNetworkType) {
                        // The flag is set before stop(), so stopNormal skips its stopped broadcast
                        // and buffering is broadcast instead.
                        _wasPlayingBeforeNetworkAction = true;
                        stop();
                        broadcastBuffering();

                        _handler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (_wasPlayingBeforeNetworkAction) {
                                            restartLastStream();
                                        }
                                    }
                                },
                                250L
                        );
                    }
                } else {
                    _wasPlayingBeforeNetworkAction = true;
                    stop();

                    // 1000 * 10 ms gives the connection 10 seconds to return before the restart is
                    // abandoned.
                    _handler.postDelayed(_clearRestartRunnable, 1000 * 10);
                    broadcastBuffering();
                }
            }

            // Updated on every event, so the next event compares against the network seen last.
            _lastNetworkType = info != null ? info.getType() : -1;
        }

        private Runnable _clearRestartRunnable = new Runnable() {
            @Override
            public void run() {
                _wasPlayingBeforeNetworkAction = false;
                broadcastStopped(false, false);
            }
        };
    }

    /**
     * Holds a partial CPU wake lock and a full Wi-Fi lock together while streaming. Both locks are
     * reference-counted by default, so acquire and release check isHeld to keep the count at one.
     */
    private class WakeLockManager {
        private final PowerManager.WakeLock _powerLock;
        private final WifiManager.WifiLock _wifiLock;

        WakeLockManager() {
            Context context = getApplicationContext();
            PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
            _powerLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            _wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        }

        /**
         * Acquired without a timeout; the locks stay held until release is called.
         */
        @SuppressLint("WakelockTimeout")
        void acquire() {
            if (!_powerLock.isHeld()) {
                _powerLock.acquire();
            }

            if (!_wifiLock.isHeld()) {
                _wifiLock.acquire();
            }
        }

        void release() {
            if (_powerLock.isHeld()) {
                _powerLock.release();
            }

            if (_wifiLock.isHeld()) {
                _wifiLock.release();
            }
        }
    }

    /**
     * Chooses the data source by the URL's last path segment: names that look like playlists use
     * the playlist factory, others the ICY factory. An HLS extension, such as a segment
     * 'live.m3u8', gives an HlsMediaSource; anything else gives an ExtractorMediaSource that
     * detects the container format.
     */
    private MediaSource buildMediaSource(Uri uri) {
        String lastPathSegment = uri.getLastPathSegment();
        DataSource.Factory dataSourceFactory = PlaylistHttpDataSource.inferIsPlaylist(lastPathSegment) ? _playlistDataSourceFactory : _mediaDataSourceFactory;
        if (lastPathSegment != null && Util.inferContentType(lastPathSegment) == C.TYPE_HLS) {
            return new HlsMediaSource(uri, dataSourceFactory, _handler, null);
        } else {
            return new ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory(),
                    _handler, null);
        }
    }

    /**
     * Releases all three players, then creates a fresh ExoPlayer for live streams or a MediaPlayer
     * for podcasts; triton gets none, since playTriton builds its own. The flags and song fields
     * are reset, which is why play sets _isPreparing and stopNormal sets _isCancelled after
     * calling it.
     */
    private void initializeMediaPlayer(final StreamType streamType) {
        if (_tritonPlayer != null) {
            _tritonPlayer.release();
            _tritonPlayer = null;
        }

        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }

        if (_exoPlayer != null) {
            _exoPlayer.release();
            _exoPlayer = null;
        }

        if (streamType == StreamType.LIVE_STREAM) {
            TrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
            _exoPlayer = ExoPlayerFactory.newSimpleInstance(
                    new DefaultRenderersFactory(this),
                    new DefaultTrackSelector(trackSelectionFactory),
                    new DefaultLoadControl()
            );
            _exoPlayer.addListener(this);
        } else if (streamType != StreamType.TRITON) {
            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setOnBufferingUpdateListener(this);
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnErrorListener(this);
            _mediaPlayer.setOnInfoListener(this);
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnSeekCompleteListener(this);
            // setWakeMode keeps the CPU awake while this MediaPlayer plays, in addition to
            // WakeLockManager.
            _mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        }

        _isPaused = false;
        _isCancelled = false;
        _isPreparing = false;
        _lastMetadata = "";
        _lastSong = null;
        _lastAd = null;
    }

    /**
     * Copies the session's current metadata, or the generic metadata if there is none, and adds
     * the duration in milliseconds, so the title fields are kept.
     */
    private void setMetadataDuration(long duration) {
        MediaMetadataCompat current = _mediaSession.getController().getMetadata();
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder(
                current != null ? current : buildGenericMetadata()
        )
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .build();
        _mediaSession.setMetadata(metadata);
    }

    /**
     * Only podcasts report a position; live and triton streams report PLAYBACK_POSITION_UNKNOWN.
     */
    private long getPlaybackStatePosition() {
        if (_lastStreamType == StreamType.PODCAST) {
            if (_mediaPlayer != null) {
                return _mediaPlayer.getCurrentPosition();
            } else if (_exoPlayer != null) {
                return _exoPlayer.getCurrentPosition();
            }
        }

        return PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
    }

    /**
     * Derives the session state from the flags. Playing, or waiting for a network restart, shows
     * BUFFERING or PLAYING with Pause for podcasts and Stop for other types. Otherwise Play is
     * offered, plus Pause or Stop while a focus restore is pending. Queue mode adds the skip
     * actions.
     */
    private void updatePlaybackState() {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();

        long queueControls = _isPlayingQueue ?
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS : 0;

        if (isPlaying() || _connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
            builder.setActions(queueControls |
                    (_lastStreamType != StreamType.PODCAST ? PlaybackStateCompat.ACTION_STOP : PlaybackStateCompat.ACTION_PAUSE));
            builder.setState(
                    isBuffering() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PLAYING,
                    getPlaybackStatePosition(),
                    1.0f
            );
        } else {
            builder.setActions(queueControls |
                    PlaybackStateCompat.ACTION_PLAY |
                    (_wasPlayingBeforeAudioFocusLoss ?
                            _lastStreamType == StreamType.PODCAST ?
                                    PlaybackStateCompat.ACTION_PAUSE :
                                    PlaybackStateCompat.ACTION_STOP :
                            0)
            );
            // A paused podcast on API 28 shows STATE_PAUSED, a stopped one STATE_STOPPED; below
            // API 21 both show STATE_PAUSED.
            builder.setState(
                    !isPaused() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                            PlaybackStateCompat.STATE_STOPPED :
                            PlaybackStateCompat.STATE_PAUSED,
                    getPlaybackStatePosition(),
                    1.0f
            );
        }

        PlaybackStateCompat playbackState = builder.build();
        _mediaSession.setPlaybackState(playbackState);

        // The notification is started for playing, buffering and paused states and left as it is
        // for stopped.
        switch (playbackState.getState()) {
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_PAUSED:
                _mediaNotificationManager.startNotification();
                break;
        }
    }

    /**
     * Sets STATE_ERROR with error code -1 and the caller's message, with Play still offered as an
     * action and the skip actions kept in queue mode.
     */
    private void setErrorPlaybackState(String errorMessage) {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();

        long queueControls = _isPlayingQueue ?
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS : 0;

        builder.setActions(queueControls | PlaybackStateCompat.ACTION_PLAY);
        builder.setState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        builder.setErrorMessage(-1, errorMessage);

        PlaybackStateCompat playbackState = builder.build();
        _mediaSession.setPlaybackState(playbackState);
    }

    /**
     * The session gets the media button receiver component, handles buttons and transport controls
     * through ServiceMediaSessionCallback, and MediaButtonReceiver is handed this service through
     * setMediaService.
     */
    private void createMediaSession() {
        _mediaSession = new MediaSessionCompat(this, TAG, _mediaEventReceiver, null);
        _mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        _mediaSession.setCallback(new ServiceMediaSessionCallback());
        MediaButtonReceiver.setMediaService(this);
    }

    private static String parseM3u(String url) {
        StringBuilder textBuilder = new StringBuilder();
        try {
            URL connectUrl = new URL(url);
            URLConnection conn = connectUrl.openConnection();
            conn.connect();
            try (InputStream in = conn.getInputStream()) {
                int next;
                boolean inComment = false;
                next = in.read();
                while (next != -1) {
                    char character = (char) next;
                    if (character == '#') {
                        inComment = true;
                    }
                    if (!inComment) {
                        textBuilder.append(character);
                    }
                    // A comment runs to the end of its line; its newline is not kept, so comment
                    // lines leave no empty lines behind.
                    if (character == '\n') {
                        inComment = false;
                    }
                    next = in.read();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception parsing M3U.", e);
        }
        if (textBuilder.length() > 0) {
            return textBuilder.toString().split("\n")[0].trim();
        } else {
            return "";
        }
    }

    private static String parsePls(String url) {
        String streamUrl = "";

        try {
            URL plsUrl = new URL(url);
            URLConnection connection = plsUrl.openConnection();
            connection.connect();
            StringBuilder contentBuilder = new StringBuilder();
            try (InputStream inputStream = connection.getInputStream()) {
                int next = inputStream.read();
                while (next != -1) {
                    char character = (char) next;
                    contentBuilder.append(character);
                    next = inputStream.read();
                }
            }

            String[] content = contentBuilder.toString().split("File1=");
            streamUrl = content[1].split("\n")[0].trim();
        } catch (Exception e) {
            Log.e(TAG, "Exception parsing PLS: " + e.getMessage(), e);
        }
        return streamUrl;
    }

    /**
     * Drops any scheduled poll, builds the feed URL from a format resource and the stream URL's
     * last path segment, and posts an immediate poll. A URL with no path segment posts nothing and
     * leaves _customMetadataUrl as it was.
     */
    private void startCustomMetadataHandler(String streamUrl) {
        _handler.removeCallbacks(_customMetadataHandler);
        Uri uri = Uri.parse(streamUrl);
        String streamIdentifier = uri.getLastPathSegment();
        if (streamIdentifier != null) {
            _customMetadataUrl = getString(R.string.mediaplayer_custom_meta_feed_format,
                    streamIdentifier);
            _handler.post(_customMetadataHandler);
        }
    }

    /**
     * Recursive comparison of settings bundles: equal sizes, then an equal value in the second
     * bundle for every key of the first, with nested bundles compared the same way. For example
     * {station_mount: X} and {station_mount: X, transport: hls} differ by size alone.
     */
    private static boolean equalBundles(Bundle bundle1, Bundle bundle2) {
        if (bundle1.size() != bundle2.size()) {
            return false;
        }

        for (String key : bundle1.keySet()) {
            Object v1 = bundle1.get(key);
            Object v2 = bundle2.get(key);

            if (v1 instanceof Bundle && v2 instanceof Bundle) {
                if (!equalBundles((Bundle) v1, (Bundle) v2)) {
                    return false;
                }
            } else if (v1 == null && v2 != null) {
                return false;
            } else if (v1 == null || !v1.equals(v2)) {
                return false;
            }
        }

        return true;
    }

}
