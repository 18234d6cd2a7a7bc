package com.quavaren.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.testing.Waiting;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;

import java.lang.reflect.Field;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Plays the part of the system for MediaService: the intents the app starts the service with are
 * handed to it, and what it broadcasts is kept.
 */
class MediaServiceHost extends BroadcastReceiver {
	/**
	 * Only these actions are kept, each with the com.quavaren.media. prefix.
	 */
	static final String[] ACTIONS = {"BUFFERING", "PLAYING", "PAUSED", "STOPPED", "NEW_SONG", "TRITON_AD", "DFP_AD",
			"QUEUE_AUTOPLAY_ON", "QUEUE_AUTOPLAY_OFF"};

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A copy-on-write list, since await iterates it and removes from it while onReceive may add.
	 */
	final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
	private ServiceController<MediaService> _controller;

	MediaServiceHost() {
		// The static hook always reaches the newest host.
		SessionTransportControls.__host = this;
		IntentFilter filter = new IntentFilter();
		for (String action : ACTIONS) {
			filter.addAction("com.quavaren.media." + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		broadcasts.add(intent);
	}

	MediaService service() {
		return _controller.get();
	}

	/** Hands the service every intent the app started it with, creating it first. */
	MediaService deliver() {
		Intent intent;
		// Drains every start intent. The first creates the service with that intent.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (_controller == null) {
				_controller = Robolectric.buildService(MediaService.class, intent).create();
			}
			// Each start is given flags 0 and start id 1.
			_controller.withIntent(intent).startCommand(0, 1);
		}
		return _controller.get();
	}

	/**
	 * Looks only at fields declared on the object's own class, not inherited ones.
	 */
	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * What the system's media session service does for a controller's transport control: it calls
	 * the session's callback binder, e.g. "onPause".
	 */
	void sessionCommand(String command) throws ReflectiveOperationException {
		// Reads the framework session behind the compat session so its callback stub can be called
		// directly.
		MediaSession session = (MediaSession) ((MediaSessionCompat) field(service(), "_mediaSession")).getMediaSession();
		Object callbackStub = field(session, "mCbStub");
		callbackStub.getClass().getMethod(command, String.class, int.class, int.class)
				.invoke(callbackStub, RuntimeEnvironment.getApplication().getPackageName(), 1, 1000);
	}

	/**
	 * The system's link from a media controller's transport controls to the session (Robolectric
	 * has none): the controls of any controller reach the service's session. Tests that use it
	 * name it in their @Config.
	 */
	@Implements(MediaController.TransportControls.class)
	public static class SessionTransportControls {
		static MediaServiceHost __host;

		private static void send(String command) throws ReflectiveOperationException {
			__host.sessionCommand(command);
		}

		@Implementation
		protected void play() throws ReflectiveOperationException {
			send("onPlay");
		}

		@Implementation
		protected void pause() throws ReflectiveOperationException {
			send("onPause");
		}

		@Implementation
		protected void stop() throws ReflectiveOperationException {
			send("onStop");
		}

		@Implementation
		protected void skipToNext() throws ReflectiveOperationException {
			send("onNext");
		}

		@Implementation
		protected void skipToPrevious() throws ReflectiveOperationException {
			send("onPrevious");
		}
	}

	/**
	 * What the system does when the session's metadata changes: the notification's controller
	 * hears it (Robolectric's controllers do not hear their session).
	 */
	void forwardMetadata(String title) throws ReflectiveOperationException {
		MediaControllerCompat controller = (MediaControllerCompat) field(field(service(), "_mediaNotificationManager"), "_mediaController");
		MediaMetadata metadata = new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).build();
		// The metadata is set on the shadow before the callback fires, so a controller asked for
		// metadata inside the callback sees it.
		ShadowMediaController shadow = shadowOf((MediaController) controller.getMediaController());
		shadow.setMetadata(metadata);
		shadow.executeOnMetadataChanged(metadata);
	}

	void destroy() {
		if (_controller != null) {
			_controller.destroy();
			// Cleared so a second destroy does nothing and a later deliver creates a new service.
			_controller = null;
		}
	}

	/** The broadcast actions so far, without the package prefix. */
	List<String> actions() {
		List<String> actions = new CopyOnWriteArrayList<>();
		for (Intent intent : broadcasts) {
			actions.add(intent.getAction().replace("com.quavaren.media.", ""));
		}
		return actions;
	}

	Intent await(String action) {
		return await(action, intent -> true);
	}

	/** Waits for a broadcast of the action that passes the test, not counting earlier ones taken. */
	Intent await(String action, Predicate<Intent> test) {
		// A one-slot array lets the lambda hand back what it found.
		Intent[] found = new Intent[1];
		Waiting.until(() -> {
			for (Intent intent : broadcasts) {
				if (intent.getAction().equals("com.quavaren.media." + action) && test.test(intent)) {
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		// Only the found broadcast is removed. Earlier ones that failed the test stay for later
		// awaits.
		broadcasts.remove(found[0]);
		return found[0];
	}
}
