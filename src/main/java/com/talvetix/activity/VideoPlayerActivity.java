/*
 * Plays one video in two ways. If the intent carries the ad flag set by createDfpVideoIntent, the
 * intent data string goes to a VideoPlayerController. Otherwise the intent URI is played directly
 * in the SimpleVideoPlayer, and this activity receives its prepare, completion, error and info
 * callbacks. _isInitialized records whether the controller's play() has run, so onResume and
 * audio-focus gain start playback once and afterwards only resume. Audio focus is requested in
 * onStart and abandoned in onStop. Completion always closes the screen, and an error closes it
 * only when the close-on-error extra is set.
 */
package com.talvetix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.quavaren.video.SimpleVideoPlayer;
import com.quavaren.video.VideoPlayerController;
import com.talvetix.webactivity.R;

public class VideoPlayerActivity extends Activity
		implements AudioManager.OnAudioFocusChangeListener,
					MediaPlayer.OnCompletionListener,
					MediaPlayer.OnErrorListener,
					MediaPlayer.OnInfoListener,
					MediaPlayer.OnPreparedListener,
					VideoPlayerController.ProgressController {

	private static final String TAG = VideoPlayerActivity.class.getSimpleName();

	private SimpleVideoPlayer _videoView;
	private View _progressContainer;
	private VideoPlayerController _videoPlayerController;
	private boolean _isDfpAd;
	/**
	 * Becomes true the first time play() is called on the controller, from onResume or a focus
	 * gain; it stays false on the direct path.
	 */
	private boolean _isInitialized;
	/**
	 * Read from an intent extra in onCreate; when false, onError leaves the activity open after
	 * showing its message.
	 */
	private boolean _closeOnError;

	/**
	 * Builds an explicit intent whose data is the ad tag URL and whose boolean extra makes
	 * onCreate take the controller path.
	 */
	public static Intent createDfpVideoIntent(Context context, String adTagUrl) {
		Intent returnValue = new Intent(Intent.ACTION_VIEW, Uri.parse(adTagUrl), context, VideoPlayerActivity.class);
		returnValue.putExtra("com.talvetix.IS_DFP_AD", true);
		return returnValue;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		// Volume keys then adjust the same music stream that onStart asks focus for.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Intent intent = getIntent();
		_isDfpAd = intent.getBooleanExtra("com.talvetix.IS_DFP_AD", false);
		_closeOnError = intent.getBooleanExtra("com.talvetix.CLOSE_ON_ERROR", false);

		_progressContainer = findViewById(R.id.progressContainer);
		// The spinner stays up until hideProgress, onPrepared or onError hides it.
		_progressContainer.setVisibility(View.VISIBLE);

		ViewGroup adContainer = findViewById(R.id.videoAdUiContainer);

		_videoView = findViewById(R.id.videoView);
		if (_isDfpAd) {
			//noinspection deprecation
			_videoPlayerController = new VideoPlayerController(this, this, _videoView, adContainer, intent.getDataString());
		} else {
			// The info listener is not set here; onPrepared attaches it to the MediaPlayer it
			// receives.
			_videoView.setVideoURI(getIntent().getData());
			_videoView.setOnCompletionListener(this);
			_videoView.setOnErrorListener(this);
			_videoView.setOnPreparedListener(this);
		}

		Button button = findViewById(R.id.videoButton);
		if (getIntent().hasExtra("com.talvetix.BUTTON_TEXT")) {
			button.setText(getIntent().getStringExtra("com.talvetix.BUTTON_TEXT"));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// RESULT_FIRST_USER lets the caller tell this button apart from the other
					// exits, none of which set a result.
					setResult(Activity.RESULT_FIRST_USER);
					finish();
				}
			});
		} else {
			button.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		// If focus is refused, playback is paused and the screen is closed instead of playing over
		// another app.
		if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
			if (_videoView != null) {
				_videoView.pause();
			}
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (_videoPlayerController != null) {
			// The first resume starts the controller with play(); later ones, such as returning
			// from the background, call resume().
			if (_isInitialized) {
				_videoPlayerController.resume();
			} else {
				_isInitialized = true;
				_videoPlayerController.play();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Nothing is paused before play() has started the controller.
		if (_isInitialized && _videoPlayerController != null) {
			_videoPlayerController.pause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only the direct path stops playback here; the controller path is left to its own pause
		// in onPause.
		if (! _isDfpAd && _videoView != null) {
			_videoView.stopPlayback();
		}
		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		// Pairs with the request in onStart, so focus is held only while the activity is started.
		audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onBackPressed() {
		// While a controller exists the back key does nothing, so the ad cannot be skipped with
		// it.
		if (_videoPlayerController == null) {
			super.onBackPressed();
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// All three kinds of loss pause playback; ducking is not tried.
				if (_isInitialized && _videoPlayerController != null) {
					_videoPlayerController.pause();
				} else if (_videoView != null && _videoView.isPlaying()) {
					_videoView.pause();
				}
				break;
			// Gaining focus follows the same first-play-then-resume rule as onResume.
			case AudioManager.AUDIOFOCUS_GAIN:
				if (_videoPlayerController != null) {
					if (_isInitialized) {
						_videoPlayerController.resume();
					} else {
						_isInitialized = true;
						_videoPlayerController.play();
					}
				} else if (_videoView != null) {
					_videoView.resume();
				}
				break;
		}
	}

	@Override
	public void hideProgress() {
		_progressContainer.setVisibility(View.GONE);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		_progressContainer.setVisibility(View.GONE);
		// From here on, buffering start and end events in onInfo toggle the spinner.
		mediaPlayer.setOnInfoListener(this);
		try {
			mediaPlayer.start();
		} catch (IllegalStateException e) {
			Log.e(TAG, "IllegalStateException when starting media player: " + e.getMessage(), e);
			Toast.makeText(this, R.string.video_player_error_during_playback, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		_progressContainer.setVisibility(View.GONE);
		Log.e(TAG, "onError: " + what + ", " + extra);
		Toast.makeText(this, R.string.video_player_error_during_playback, Toast.LENGTH_SHORT).show();
		if (_closeOnError) {
			finish();
		}
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion, which would finish the activity regardless of _closeOnError.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			_progressContainer.setVisibility(View.VISIBLE);
			return true;
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			_progressContainer.setVisibility(View.GONE);
			return true;
		}
		Log.d(TAG, "onInfo: " + what + ", " + extra);
		// Any other info code is only logged and reported as not handled.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		finish();
	}
}
